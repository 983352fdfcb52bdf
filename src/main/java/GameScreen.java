/*
 * Holds the game's shared static data: the screen size and centre, the session strings, and the
 * name sent to the high-score server. It also holds every label, menu and help text the screens
 * draw, plus the per-car rating tables. loadImage loads a resource image and turns any failure
 * into a printed message and a null result.
 */
import javax.microedition.lcdui.Image;

/**
 * Screen size and centre (set by MainCanvas.paint each frame), image loading, the saved session
 * fields and the game's texts.
 */
public final class GameScreen
{
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static String sessionId = "";
    public static String sessionKey = "";

    /**
     * Sent as the game parameter of the score URL; the online tests assign their own names so
     * their entries stay apart on the server.
     */
    public static String gameName = "roadracer";
    public static String nameHeader = "Name";
    public static String scoreHeader = "Score";
    public static String footerRight = "Back";
    public static String soundFooterLeft = "No";
    public static String soundFooterRight = "Yes";
    public static String soundOnLabel = "Sound: on";
    public static String soundOffLabel = "Sound: off";
    /**
     * Seven items; MenuTest expects index 2 to be the sound item, whose label is swapped between
     * soundOnLabel and soundOffLabel.
     */
    public static String[] mainMenu = { "Play", "Help", soundOnLabel, "Records", "Controls", "About", "Exit" };
    /**
     * Long enough to take more than one page, as MenuTest checks when it turns the help pages.
     */
    public static String helpText = "Race eight rivals over three laps of the desert track. Hold the throttle to gain speed and steer through the curves: "
            + "the road pushes you outward, harder the faster you go. Touching a car or the edge of the road costs speed, and every fourth hit "
            + "wears out a tyre. With four tyres gone the race is over. Watch the fuel bar at the bottom left. "
            + "Your score grows with your speed, and your place at the finish adds a bonus.";
    /**
     * The \n characters mark where a line breaks.
     */
    public static String controlsText = "Up or 2: accelerate.\nDown or 8: brake.\nLeft, right, 4, 6: steer.\n1, 3: accelerate and steer.\n7, 9: brake and steer.\n"
            + "Right soft or #: pause.\nLeft soft or *: race menu.\nRight soft on this page: online high scores.";
    public static String aboutText = "A road racing game for MIDP 2.0 phones. Version 1.0.";
    public static String submitInfoText = "Send your score to the online high-score table?";
    public static String rankHeader = "Rank";
    public static String recordsScoreHeader = "Score";
    public static String helpFooterLeft = "Back";
    /**
     * The menu offered during a race.
     */
    public static String[] optionsMenu = { "Resume", "New race", "Main menu", "Exit" };
    public static String trackName = "Desert track";
    /**
     * One name per car, in the same order as the three rating arrays below.
     */
    public static String[] difficultyNames = { "Roadster", "Coupe", "Racer" };
    public static String speedLabel = "Speed";
    public static String handlingLabel = "Handling";
    public static String accelerationLabel = "Accel.";
    /**
     * Each rating array is indexed by car: car 0 has speed 3, handling 5 and acceleration 3.
     */
    public static int[] speedRatings = { 3, 4, 5 };
    public static int[] handlingRatings = { 5, 3, 4 };
    public static int[] accelerationRatings = { 3, 5, 4 };
    public static String startText = "Get ready!";
    public static String gameOverFooter = "Press fire";
    public static String resultsTitle = "Results";
    public static String timeLabel = "Time";
    public static String scoreLabel = "Score";
    public static String menuFooterLeft = "Submit";
    public static String menuFooterRight = "Menu";
    public static String loadingText = "Loading...";
    public static String speedUnitText = "km/h";
    public static String pausedText = "Paused";

    // An image that can't be loaded is reported and returned as null.
    public static Image loadImage(final String name) {
        try {
            // The name is a resource path inside the application's jar.
            return Image.createImage(name);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer("loadImage ").append(name).append(": ").append(ex).toString());
            // Callers get null for a missing image and must check for it before drawing.
            return null;
        }
    }
}
