/**
 * Key codes the canvases compare against. Arrows, fire and the soft keys are the codes
 * MicroEmulator sends; the number keys are their characters; GAME_ are a second handset's codes.
 */
public final class KeyCodes
{
    /**
     * Arrows, fire and soft keys from -1 to -7; the second handset's range, -10 to -16, does not
     * overlap it.
     */
    public static final int UP_ARROW = -1;
    public static final int DOWN_ARROW = -2;
    public static final int LEFT_ARROW = -3;
    public static final int RIGHT_ARROW = -4;
    public static final int FIRE_ARROW = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public static final int GAME_UP = -10;
    public static final int GAME_DOWN = -11;
    public static final int GAME_LEFT = -12;
    public static final int GAME_RIGHT = -13;
    public static final int GAME_FIRE = -14;
    public static final int GAME_SOFT_LEFT = -15;
    public static final int GAME_SOFT_RIGHT = -16;

    /**
     * Equal to Canvas.KEY_NUM2 and the other KEY_NUM codes, which MIDP defines as the digits'
     * character codes.
     */
    public static final int NUM_2 = '2';
    public static final int NUM_4 = '4';
    public static final int NUM_5 = '5';
    public static final int NUM_6 = '6';
    public static final int NUM_8 = '8';
}
