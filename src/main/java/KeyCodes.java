/**
 * Key codes the canvases compare against. Arrows, fire and the soft keys are the codes
 * MicroEmulator sends; the number keys are their characters; GAME_ are a second handset's codes.
 */
public final class KeyCodes
{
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

    public static final int NUM_2 = '2';
    public static final int NUM_4 = '4';
    public static final int NUM_5 = '5';
    public static final int NUM_6 = '6';
    public static final int NUM_8 = '8';

    // RaceCanvas names the same keys by number: _1 the digit, _2 the arrow or soft key, _3 the
    // second handset's key.
    public static final int UP_1 = NUM_2;
    public static final int UP_2 = UP_ARROW;
    public static final int UP_3 = GAME_UP;
    public static final int DOWN_1 = NUM_8;
    public static final int DOWN_2 = DOWN_ARROW;
    public static final int DOWN_3 = GAME_DOWN;
    public static final int LEFT_1 = NUM_4;
    public static final int LEFT_2 = LEFT_ARROW;
    public static final int LEFT_3 = GAME_LEFT;
    public static final int RIGHT_1 = NUM_6;
    public static final int RIGHT_2 = RIGHT_ARROW;
    public static final int RIGHT_3 = GAME_RIGHT;
    public static final int FIRE_1 = NUM_5;
    public static final int FIRE_2 = FIRE_ARROW;
    public static final int FIRE_3 = GAME_FIRE;
    public static final int LEFT_SOFT_2 = SOFT_LEFT;
    public static final int LEFT_SOFT_3 = GAME_SOFT_LEFT;
    public static final int RIGHT_SOFT_2 = SOFT_RIGHT;
    public static final int RIGHT_SOFT_3 = GAME_SOFT_RIGHT;
}
