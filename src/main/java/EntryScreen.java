/*
 * Collects a player name and sends it, with Storage.score and GameScreen.gameName, to the
 * high-score server as the query string of an HTTP GET. Send calls submit, which builds the URL
 * into the url field and starts a thread on this form. That thread's run method reads url, opens
 * the connection and prints the response code or the error. Both commands then hand the display
 * back to the main canvas at state 1004 without waiting for the request to finish.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Asks for a name and sends it with the last race's score (Storage.score) to the high-score
 * server.
 */
public final class EntryScreen extends Form implements CommandListener, Runnable
{
    /**
     * Holds at most 16 characters of any kind; its text is read once per Send.
     */
    private final TextField nameField = new TextField(GameScreen.nameHeader, "", 16, TextField.ANY);
    private final Command sendCommand = new Command("Send", Command.OK, 1);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Written by submit just before the thread starts; run copies it to a local before opening the
     * connection.
     */
    private String url;

    public EntryScreen() {
        super(GameScreen.submitInfoText);
        this.append(this.nameField);
        // The score is read when the item is drawn, so the form shows the score stored just
        // before it is made current.
        this.append(new CustomItem(GameScreen.scoreHeader) {
            protected int getMinContentWidth() {
                // Reserves the width of seven digits in the default font, so scores up to seven
                // digits fit without the item growing.
                return Font.getDefaultFont().stringWidth("0000000");
            }

            protected int getMinContentHeight() {
                return Font.getDefaultFont().getHeight();
            }

            protected int getPrefContentWidth(final int height) {
                return this.getMinContentWidth();
            }

            protected int getPrefContentHeight(final int width) {
                return this.getMinContentHeight();
            }

            protected void paint(final Graphics graphics, final int width, final int height) {
                // Colour 0 is black, drawn on the form's own background.
                graphics.setColor(0);
                graphics.drawString(String.valueOf(Storage.score), 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        });
        this.addCommand(this.sendCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    // Sends the typed name and Storage.score on a thread of its own; an empty name sends nothing.
    public void submit() {
        final String name = this.nameField.getString();
        if (name.length() == 0) {
            return;
        }
        // Example: game "entry", name "Dee, Two", score 1234 gives
        // ...?game=entry&name=Dee%2c%20Two&score=1234.
        this.url = new StringBuffer("http://highscores.example/backend/submitscore.asp?game=").append(GameScreen.gameName)
                .append("&name=").append(encode(name)).append("&score=").append(Storage.score).toString();
        // The network wait runs off the command thread, so commandAction switches screens at once.
        new Thread(this).start();
    }

    public void run() {
        final String request = this.url;
        HttpConnection connection = null;
        try {
            // For MIDP's HttpConnection, getResponseCode is the call that sends the GET and waits
            // for the status line.
            connection = (HttpConnection)Connector.open(request);
            System.out.println(new StringBuffer("submit: ").append(connection.getResponseCode()).toString());
        }
        catch (Exception ex) {
            // Any failure, such as no network, is printed only; the player sees nothing and
            // nothing is retried.
            System.out.println(new StringBuffer("submit: ").append(ex).toString());
        }
        finally {
            if (connection != null) {
                try {
                    // Closing errors are ignored, as the response code has already been printed or
                    // the request failed.
                    connection.close();
                }
                catch (Exception ex) {}
            }
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // Back and Send both fall through to the screen change; Send only adds the background
        // request.
        if (command == this.sendCommand) {
            this.submit();
        }
        // 1004 is the state the tests treat as the main menu.
        GMIDlet.menuCanvas.state = 1004;
        GMIDlet.display.setCurrent(GMIDlet.menuCanvas);
    }

    // Percent-encodes every byte of the UTF-8 form except letters and digits, so spaces and
    // commas reach the server as typed.
    private static String encode(final String text) {
        final StringBuffer buffer = new StringBuffer();
        try {
            final byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; ++i) {
                // Masking turns Java's signed byte into 0..255, so UTF-8 bytes above 127 don't
                // come out negative.
                final int b = bytes[i] & 255;
                if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) {
                    buffer.append((char)b);
                }
                else {
                    // Adding 256 gives three hex digits, and dropping the first leaves two with a
                    // leading zero: byte 10 gives "10a", then "0a"; a comma (44) gives "12c", then
                    // "2c" in lower case.
                    buffer.append('%').append(Integer.toHexString(256 + b).substring(1));
                }
            }
        }
        catch (Exception ex) {
            // If UTF-8 isn't supported the buffer is still empty, so the name is sent as an empty
            // value.
            System.out.println(new StringBuffer("encode: ").append(ex).toString());
        }
        return buffer.toString();
    }
}
