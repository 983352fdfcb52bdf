/*
 * Fetches a global high-score table over HTTP on a background thread that the constructor starts,
 * parses it into entries, and paints up to five name and score rows over the menu background. The
 * thread's run() reads the whole body into response and then calls parseEntries, which fills
 * entries and sets entryCount last, so paint draws only the header and bands until parsing ends.
 * On any failure, and on the exit keys in keyPressed, control returns to the shared menu canvas in
 * state 1004. Music starts and stops with the screen's visibility.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen extends Canvas implements Runnable
{
    /**
     * Holds the raw body built up in run; parseEntries then cuts entries off its front, so
     * afterwards it holds only the text after the last separator.
     */
    private String response;
    /**
     * Non-null only while a fetch is open; run's finally block clears it.
     */
    private HttpConnection connection;
    /**
     * Stays 0 until parseEntries finishes; paint loops up to this value.
     */
    private int entryCount;
    private String[] entries;
    /**
     * The fetch thread; keyPressed only clears this reference.
     */
    private Thread worker;
    
    public HighScoreScreen() {
        // The thread starts here, so the fetch begins as soon as the screen is built, before it is
        // shown.
        this.setFullScreenMode(true);
        (this.worker = new Thread(this)).start();
    }
    
    // The response holds entries separated by "~~", followed by '{' and the entry count.
    private void parseEntries() throws Exception {
        try {
            // Parses everything after the first '{' as the declared count; with no '{' the whole
            // response goes to parseInt, which throws.
            final int declared = Integer.parseInt(this.response.substring(this.response.indexOf('{') + 1, this.response.length()));
            int available = 0;
            // Searching again from pos + 2 skips the matched pair, so "~~~~" counts as two
            // separators.
            for (int pos = this.response.indexOf("~~"); pos != -1; pos = this.response.indexOf("~~", pos + 2)) {
                ++available;
            }
            // For example, a declared 10 with 3 separators gives 3 slots, and a negative declared
            // count gives 0.
            final int count = Math.max(0, Math.min(declared, available));
            this.entries = new String[count];
            int index = 0;
            // Runs once per separator left in the text, not once per slot.
            while (count > 0 && this.response.indexOf("~~") != -1) {
                this.entries[index] = this.response.substring(0, this.response.indexOf("~~"));
                this.response = this.response.substring(this.response.indexOf("~~") + 2);
                // The index stops at the last slot, so with more separators than the declared
                // count each further entry overwrites that slot: entries A, B, C with count 2 give
                // [A, C].
                if (index < count - 1) {
                    ++index;
                }
            }
            // Counted only once every slot is filled, so a paint never meets an empty slot.
            this.entryCount = count;
        }
        catch (Exception ex) {
            // run() prints it and returns to the menu.
            throw ex;
        }
    }
    
    public final void run() {
        InputStream inputStream = null;
        try {
            this.response = "";
            // The query adds GameScreen.gameName and a fixed series value.
            this.connection = (HttpConnection)Connector.open(new StringBuffer("http://highscores.example/backend/globalhighscore1.asp?game=").append(GameScreen.gameName).append("&series=N240_320").toString());
            inputStream = this.connection.openInputStream();
            int read;
            // Each byte becomes one char with no charset decoding.
            while ((read = inputStream.read()) != -1) {
                this.response = new StringBuffer(this.response).append((char)read).toString();
            }
            this.parseEntries();
        }
        catch (Exception ex) {
            // Any network or parse failure returns to the main canvas in state 1004, the same
            // state the exit keys use, and drops this table as they do, so the next visit fetches.
            GMIDlet.menuCanvas.state = 1004;
            GMIDlet.highScores = null;
            GMIDlet.menuCanvas.setFullScreenMode(true);
            try {
                // The display is looked up on first use.
                if (GMIDlet.display == null) {
                    GMIDlet.display = Display.getDisplay(GMIDlet.midlet);
                }
                GMIDlet.display.setCurrent(GMIDlet.menuCanvas);
            }
            catch (Exception ex2) {}
            ex.printStackTrace();
        }
        finally {
            // Closes the stream and the connection on every path; the field is cleared, so
            // keyPressed closes only a fetch still open.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex4) {}
            }
            if (this.connection != null) {
                try {
                    this.connection.close();
                }
                catch (Exception ex3) {}
                this.connection = null;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        if (GMIDlet.menuCanvas.menuBackground == null) {
            GMIDlet.menuCanvas.menuBackground = GameScreen.loadImage("/menu.png");
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(GMIDlet.menuCanvas.menuBackground, 0, 0, 20);
        // Draws six alternating grey 22-pixel bands from y 47 to 179: for i = 1 they sit at y 91
        // and 113.
        for (int i = 0; i < 3; ++i) {
            graphics.setColor(4079166);
            graphics.fillRect(GameScreen.centerX - 72, 47 + (i * 22 << 1), 144, 22);
            graphics.setColor(2763306);
            graphics.fillRect(GameScreen.centerX - 72, 47 + 22 * (1 + (i << 1)), 144, 22);
        }
        graphics.setColor(16777215);
        // A one-pixel white divider at centerX spans all six bands.
        graphics.fillRect(GameScreen.centerX, 47, 1, 132);
        GMIDlet.font.drawText(graphics, GameScreen.nameHeader, GameScreen.centerX - 35, 60, 3);
        GMIDlet.font.drawText(graphics, GameScreen.scoreHeader, GameScreen.centerX + 35, 60, 3);
        // Row j sits at y = 60 + 22 * (j + 1), so j = 0 lands in the second band at 82. Only five
        // rows fit under the header, which takes the first band.
        for (int j = 0; j < this.entryCount; ++j) {
            if (j < 5) {
                // The name is the text before the first ',' if there is one, else before the first
                // '-'; the score is the text after the first '-'. For example, "ANN,UK-1200" gives
                // "ANN" and "1200".
                if (this.entries[0].indexOf(",") != -1) {
                    if (this.entries[j].indexOf(",") != -1) {
                        GMIDlet.font.drawText(graphics, this.entries[j].substring(0, this.entries[j].indexOf(",")), GameScreen.centerX - 35, 60 + 22 * (j + 1), 3);
                    }
                    else {
                        GMIDlet.font.drawText(graphics, this.entries[j].substring(0, this.entries[j].indexOf("-")), GameScreen.centerX - 35, 60 + 22 * (j + 1), 3);
                    }
                    GMIDlet.font.drawText(graphics, this.entries[j].substring(this.entries[j].indexOf("-") + 1), GameScreen.centerX + 35, 60 + 22 * (j + 1), 3);
                }
                else {
                    if (this.entries[j].indexOf(",") != -1) {
                        GMIDlet.font.drawText(graphics, this.entries[j].substring(0, this.entries[j].indexOf(",")), GameScreen.centerX - 35, 60 + 22 * (j + 1), 3);
                    }
                    else {
                        GMIDlet.font.drawText(graphics, this.entries[j].substring(0, this.entries[j].indexOf("-")), GameScreen.centerX - 35, 60 + 22 * (j + 1), 3);
                    }
                    GMIDlet.font.drawText(graphics, this.entries[j].substring(this.entries[j].indexOf("-") + 1), GameScreen.centerX + 35, 60 + 22 * (j + 1), 3);
                }
            }
        }
        MainCanvas.drawFooter(graphics);
    }
    
    public final void keyPressed(final int keyCode) {
        // Either soft key or # leaves the screen.
        if (keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.SOFT_RIGHT || keyCode == Canvas.KEY_POUND) {
            try {
                GMIDlet.menuCanvas.state = 1004;
                GMIDlet.menuCanvas.setFullScreenMode(true);
                GMIDlet.display.setCurrent(GMIDlet.menuCanvas);
                // Closes a fetch that is still open.
                if (this.connection != null) {
                    this.connection.close();
                }
                if (this.worker != null) {
                    this.worker = null;
                }
                if (GMIDlet.highScores != null) {
                    GMIDlet.highScores = null;
                }
                System.gc();
            }
            catch (Exception ex) {}
        }
    }
    
    protected final void showNotify() {
        GMIDlet.startMusic();
    }
    
    protected final void hideNotify() {
        GMIDlet.stopMusic();
    }
}
