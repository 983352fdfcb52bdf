/*
 * Owns the MIDlet's lifecycle and the objects the other classes reach through static fields.
 * startApp builds the display, text renderer, entry form and main canvas and shows the menu.
 * startGame loads the looping MIDI music and starts a 40 ms timer that steps the race when it is
 * on screen and otherwise repaints the current canvas. startMusic and stopMusic check the player's
 * state before acting. pauseApp and destroyApp stop the music, and destroyApp also cancels the
 * timer.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the shared objects, runs the game timer and plays the looping music.
 */
public final class GMIDlet extends MIDlet
{
    public static GMIDlet midlet;
    public static Display display;
    public static MainCanvas menuCanvas;
    public static RaceCanvas raceCanvas;
    public static HighScoreScreen highScores;
    public static EntryScreen entryScreen;
    public static TextRenderer font;
    public static Timer gameTimer;
    /**
     * Runs from 0 to 5 in the menu tests and becomes a player level in steps of 20.
     */
    public static int volume = 3;
    public static VolumeControl volumeControl;
    private static Player music;

    protected void startApp() {
        // startApp is called again when the MIDlet resumes after pauseApp; the guard keeps a
        // resume from rebuilding the shared objects and losing their state.
        if (midlet != null) {
            return;
        }
        midlet = this;
        display = Display.getDisplay(this);
        font = new TextRenderer();
        entryScreen = new EntryScreen();
        menuCanvas = new MainCanvas();
        display.setCurrent(menuCanvas);
    }

    public void startGame() {
        try {
            music = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
            // A loop count of -1 repeats the tune until the player is stopped.
            music.setLoopCount(-1);
            volumeControl = (VolumeControl)music.getControl("VolumeControl");
            // Example: volume 3 sets level 60; 5 sets the maximum of 100.
            volumeControl.setLevel(volume * 20);
        }
        catch (Exception ex) {
            // If the music can't be made, music or volumeControl may stay null; startMusic and
            // stopMusic check music for null.
            System.out.println(new StringBuffer("music: ").append(ex).toString());
        }
        gameTimer = new Timer();
        // The splash bar, the countdown and the high-score table only move when repainted, so
        // whatever canvas is shown is repainted on every tick; the race also runs its step.
        gameTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                final Displayable current = display.getCurrent();
                if (current != null && current == raceCanvas) {
                    raceCanvas.update();
                }
                else if (current instanceof Canvas) {
                    ((Canvas)current).repaint();
                }
            }
        }, 0, 40);
    }

    public static void startMusic() {
        try {
            // Plays only with sound switched on, and doesn't call start on a player that is
            // already started.
            if (menuCanvas.soundOn && music != null && music.getState() != Player.STARTED) {
                music.start();
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("startMusic: ").append(ex).toString());
        }
    }

    public static void stopMusic() {
        try {
            if (music != null && music.getState() == Player.STARTED) {
                music.stop();
            }
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("stopMusic: ").append(ex).toString());
        }
    }

    protected void pauseApp() {
        stopMusic();
    }

    public void destroyApp(final boolean unconditional) {
        stopMusic();
        if (gameTimer != null) {
            gameTimer.cancel();
            // Setting it to null after cancelling is what ExitTest checks to see that the game
            // ended.
            gameTimer = null;
        }
    }
}
