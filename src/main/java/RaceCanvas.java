/*
 * Runs one pseudo-3D race on a MIDP Canvas. update() advances a fixed 40 ms game step through a
 * state machine: grid placement, countdown, racing, slowing to a stop, then the result. It reads
 * the key flags that keyPressed and keyReleased set. paint() draws the sky and parallax hills,
 * then road bands projected from tables built by makeRowTables. It also draws roadside objects
 * from a small ring of scene events, the opponents (which drawCars also moves) and the HUD. Both
 * sides share distance, segmentDistance, curve, speed and playerX/roadOffsetX, and paint needs the
 * images that loadImages creates in the constructor.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas
   {
   /**
    * update advances the game only while this is 1, and only the constructor assigns it.
    */
   private int runState;
   /**
    * Toggled by soft-right or #, and set by soft-left before the menu is shown. While true, update
    * still repaints but game time stands still, and paint overlays the paused banner.
    */
   public boolean paused;
   /**
    * Counts paint calls from 0 to 2000 and then wraps to 0. Fuel drain, the sky cycle and the
    * warning blink are all timed from it, so they follow the paint rate rather than game time.
    */
   private int frameCounter;
   /**
    * Milliseconds of game time, added only while unpaused. Each update adds at most 500, so a long
    * stall or pause advances the race by no more than half a second.
    */
   private int gameTime;
   /**
    * Wall-clock time of the last counted update. It is not refreshed while paused, which is why
    * update caps the first elapsed value after a pause.
    */
   private long lastTickTime;
   private Image[] panelDigitImages;
   private Image panelLapText; // "Lap" label top left
   private Image panelPositionText; // "Pos" label top right
   private Image panelDot; // separator between minutes and seconds of the timer
   private Image panelSlash; // "/" divider between fraction parts
   private Image[] panelSpeedImages; // speed indicator images [0]=bg [1]=fill
   private Image panelBackground; // bottom-left info panel background (bg.png)
   private Image panelArrow; // track progress arrow (arr.png)
   private Image warningImage;
   /**
    * Counts blink periods since the last hit; the warning shows only while it is below 4.
    */
   private int warningBlinkCount;
   /**
    * After the constructor converts it, each track segment passed moves it right until its integer
    * part reaches 164, and showStartGate is cleared once that integer part is above 0.
    */
   private int arrowPosition = -3; // fixed point x of the progress arrow
   private Image fuelBarImage; // fuel bar image, clipped to the fuel level (fuelbar.png)
   private Image tyreMask; // tyre wear mask: covers lost tyres (tyre_mask.png)
   private Image[] gearImages;
   /**
    * Set to hitCount / 4 while below 4, so hits 4, 8 and 12 each add one level. It freezes once it
    * reaches 4, and paint ends the race at that level.
    */
   private int tyreDamage;
   private int hitCount;
   /**
    * Width in pixels of the visible fuel bar, used as the clip width in drawPanel. It starts at 72
    * and paint shrinks it while the car moves.
    */
   private int fuelBarWidth = 72;
   /**
    * 1 to 9: nine minus the number of opponents the player is within 20 rows of passing. It also
    * indexes panelDigitImages.
    */
   private int racePosition;
   private Image[] treeImage;
   private Image[] smokeImage;
   /**
    * Cycles 0..3 through smokeImage, one frame per paint while the car is in its lowered shake
    * phase.
    */
   private int smokeCount = 0;
   /**
    * Tint offset for the sky gradient. It bounces between 0 and 450 with skyShiftDirection.
    */
   private int skyShift = 0;
   private int skyShiftDirection = 1;
   /**
    * Advances on even frames and wraps after 2800. The sky tint moves only while skyCycle % 1800
    * is above 900.
    */
   private int skyCycle;
   private String scoreText;
   private int elapsedTime;
   private Image[] atreeImage;
   private int countdownLightX;
   private Image gateLeftImage;
   private Image gateRightImage;
   private Image gateMiddleImage;
   private Image[] countdownLightImages; // countdown lights [0]=lit [1]=unlit
   /**
    * Game time at the green light; paint keeps it equal to gameTime throughout the countdown.
    */
   private int raceStartTime = 0;
   /**
    * Last formatted race time as "MM:SS". It is no longer updated once raceFinished is set, so the
    * result keeps the finishing time.
    */
   private String timeText = "00:00";
   /**
    * Number of full passes through eventData. Each pass raises every event threshold by 500 scene
    * rows, and the race can end only after more than five passes.
    */
   private int eventLoop = 0;
   /**
    * The start gate and its trees are drawn only while this is true. It is cleared for good once
    * the arrow moves past 0 or the gate's right edge reaches 270 px.
    */
   private boolean showStartGate = true;
   private int colorRed;
   private int colorGreen;
   private int colorBlue;
   private Random random = new Random();
   private Image[] roadImages;
   /**
    * Drives the player car's bob: 0..5 draws it at its normal height, and 5..10 after the green
    * light draws it one pixel lower with smoke.
    */
   private int shakeCounter = 0;
   /**
    * Once set, key presses are ignored, the time and score texts freeze and update clears
    * backgroundReady. reset does not clear it.
    */
   private boolean raceFinished = false;
   /**
    * Added to timeBonus each time the track loops back to its first segment while racing.
    */
   private int lapBonus;
   /**
    * 500 << 8 = 128000. Divided by a row depth z it gives the screen y: the nearest row (z 1000)
    * lands at 128 + 250 = 378, and the farthest road row (z 14930) at 8 + 250 = 258.
    */
   private int cameraHeight;
   /**
    * raceTime when the current raceState began; each state times its next move against it.
    */
   private int stateTime;
   /**
    * Fixed-point shift used in every projection: world x << 8, divided by depth z, gives pixels
    * from the screen centre.
    */
   private static int fixedShift = 8;
   private int score;
   /**
    * Game time of the last executed step. It is set to the current time rather than advanced by
    * 40, so at most one step runs per update call.
    */
   private int lastStepTime;
   /**
    * Progress into the current track segment, in distance units (four per track row). On leaving a
    * segment, paint subtracts only that segment's length, so the remainder carries over.
    */
   private int segmentDistance;
   /**
    * Opponents' forward step per paint. It ramps from 0 to 8 after the green light, and drawCars
    * may override it on curves.
    */
   private int opponentPace;
   /**
    * Set after each game step, so paint draws the scene only once a step has run; it is cleared
    * again once the race has finished.
    */
   private boolean backgroundReady;
   private boolean key1Pressed;
   private boolean upPressed;
   private boolean key3Pressed;
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean key7Pressed;
   private boolean key9Pressed;
   private boolean downPressed;
   /**
    * Incremented each time curveIndex wraps back to the first segment while racing; 3 is the lap
    * goal checked in paint.
    */
   private int lapCount;
   /**
    * 0..5 lit countdown lights while counting down. 6 means go: opponents move, drawCars animates
    * and the countdown images are released.
    */
   private int countdownState;
   /**
    * Kept between 0 and 35. Acceleration stops at 35 and every decrement is guarded, which keeps
    * turnRates[speed] in bounds.
    */
   private int speed;
   private int playerCarFrame; // player car frame index: 0=full-left 3=straight 6=full-right
   /**
    * 1 places the grid and 0 sets the starting position, 2 runs the countdown and 3 is racing. 5
    * slows the car to a stop, 6 adds the place bonus, and 7 and 8 follow the result.
    */
   private int raceState;
   private int roadOffsetX; // road horizontal offset, opposite of playerX
   private int playerX; // player's horizontal offset from road centre
   /**
    * -6..6, moved one step per game step towards the held direction and back to 0 when released.
    */
   private int steering;
   /**
    * Even index of the current segment's start pair in trackSegments. It wraps to 0 at
    * trackSegments.length - 24.
    */
   private int curveIndex;
   /**
    * Total distance in units of a quarter track row, so distance >> 2 is the player's row.
    * opponentDistance values are compared against that row.
    */
   private int distance;
   /**
    * Current track curvature, interpolated each paint between the start and end curve of the
    * current segment.
    */
   private int curve;
   /**
    * Accumulated curve * speed / 25, divided down by paint to scroll the two hill layers at
    * different rates.
    */
   private int hillScroll;
   /**
    * Last scene row for which a sceneEvents slot was written, so each row is filled once.
    */
   private int lastRow;
   /**
    * Starts at 365 when the grid is placed, falls by one per racing step and gains lapBonus per
    * lap.
    */
   private int timeBonus;
   private int accelCounter; // counter for slow acceleration ramp-up
   /**
    * Counts steps without accelerator or brake; speed drops by one on every eighth such step.
    */
   private int coastCounter;
   /**
    * Counts paints so that opponentPace rises only every fourth paint.
    */
   private int opponentPaceCounter;
   /**
    * Game time at the third step after reset; raceTime is measured from it.
    */
   private int stateBaseTime;
   /**
    * Index of the next unread triple in eventData, always a multiple of 3.
    */
   private int eventIndex;
   /**
    * 0, 1 and 2 make the first three game steps after reset do nothing but count; step 2 also
    * records stateBaseTime.
    */
   private int initStep;
   /**
    * Ring of 32 scene-row slots of four ints each (type, side offset, a flag and curve), indexed
    * by (row & 0x1f) << 2. Only entries 0..127 of the 200 are used.
    */
   private int[] sceneEvents;
   /**
    * Pairs of (track row, curve at that row). paint interpolates between consecutive pairs.
    */
   private int[] trackSegments;
   /**
    * Triples of (scene row threshold, object type, lateral offset), consumed in order as the
    * player passes each threshold.
    */
   private int[] eventData;
   /**
    * 36 entries, indexed by speed 0..35, giving how far full steering moves playerX at that speed.
    */
   private int[] turnRates;
   /**
    * 200 road rows of four ints each, farthest first: depth z, curve factor, road frame and object
    * frame.
    */
   private int[] roadRows;
   /**
    * 200 opponent rows of three ints each, nearest first: depth z, curve factor and a scale offset
    * 0..4.
    */
   private int[] opponentRows;
   private int[] opponentDistance; // opponent distance ahead
   private int[] opponentLateralSpeed; // opponent lateral speed
   private int[] opponentX; // opponent lateral X position
   private int[] opponentCarFrame; // opponent car type frame index
   /**
    * Static, so every RaceCanvas instance shares it; unloadImages on any instance nulls it for
    * all.
    */
   private static Image[] carImages;
   private Image farHillImage;
   private Image nearHillImage;
   private Image bgRoadSky;
   private int opponentCount; // number of active opponents

   /**
    * Builds the track and scenery tables, precomputes the row tables, loads all images and then
    * resets the race state. loadImages reads GMIDlet.menuCanvas.carIndex, so the menu canvas must
    * exist before this runs.
    */
   public RaceCanvas()
      {
      // For example, between the pairs (1200, 60) and (1400, -60), a point halfway (100 rows in)
      // gets curve 60 + (-120) * 100 / 200 = 0. The wrap at index length - 24 makes one lap 7800
      // rows long.
      this.trackSegments = new int[] {
            0, 0, 200, 0, 400, 0, 600, 0, 800, 0, 1000, 0,
            1200, 60, 1400, -60, 1600, 0, 1800, 0, 2000, 70, 2200, 70,
            2400, 0, 2600, 0, 2800, 0, 3000, 90, 3200, 90, 3400, 40,
            3600, 0, 3800, 0, 4000, 110, 4200, 110, 4400, 0, 4600, 0,
            4800, 70, 5000, 70, 5200, 0, 5400, 0, 5600, -40, 5800, -40,
            6000, 0, 6200, 0, 6400, 0, 6600, 0, 6800, 0, 7000, 0,
            7200, -60, 7400, 60, 7600, 0, 7800, 0, 8000, 0, 8200, 0,
            8400, 0, 8600, 0, 8800, 0, 9000, 90, 9200, 80, 9400, 70,
            9600, 60, 9800, 0, 10000, 0
      };
      // A row threshold here counts scene rows of ten track rows, so 1500 or -2000 puts an object
      // beyond the road half-width of 1300 on that side.
      this.eventData = new int[] {
            1, 1, 1500, 1, 2, 2000, 1, 2, -2000, 2, 6, -1500,
            4, 1, 1500, 4, 2, 2000, 4, 6, -1500, 5, 2, -2000,
            10, 2, 2000, 9, 6, -1500, 11, 2, -2000, 14,
            1, 1500, 15, 2, 2000, 15, 2, -2000, 16, 3, -1500,
            25, 1, 1500, 26, 2, 2000, 26, 4, -1500, 28, 2, -2000,
            35, 2, 2000, 36, 3, -1500, 38, 2, -2000, 45, 2, 2000, 46, 1,
            1500, 50, 2, -2000, 51, 2, 2000, 54, 2, -2000,
            54, 2, 2000, 60, 3, -1500, 63, 4, -1500, 64,
            2, 2000, 67, 3, -1500, 70, 2, -2000, 75, 2,
            2000, 77, 2, -2000, 80, 2, -2000, 80, 2, 2000,
            84, 2, -2000, 88, 2, 2000, 88, 2, -2000,
            95, 2, -2000, 95, 2, 2000, 99, 2, -2000, 100, 2, 2000,
            110, 2, 2000, 110, 3, -1500, 115, 3, -1500, 120,
            3, -1500, 125, 3, -1500, 130, 3, -1500, 135,
            4, -1500, 135, 2, 2000, 136, 2, -2000, 140, 2,
            -2000, 140, 2, 2000, 150, 2, 2000, 152, 2, 2000,
            155, 3, -1500, 157, 3, -1500, 160, 4, 1500, 162,
            4, -1500, 165, 2, 2000, 167, 2, -2000, 170,
            3, -1500, 175, 1, 1500, 178, 2, 2000, 185,
            2, -2000, 190, 2, 2000, 193, 4, -1500, 193,
            1, 1500, 196, 6, -1500, 197, 2, 2000, 200,
            2, 2000, 200, 2, -2000, 206, 6, -1500, 210, 2,
            -2000, 210, 2, 2000, 215, 2, -2000, 215, 2,
            2000, 220, 2, -2000, 220, 2, 2000, 225, 3, -1500, 225,
            1, 1500, 230, 2, -2000, 230, 2, 2000, 236, 3,
            -1500, 240, 2, -2000, 240, 2, 2000, 245, 2, -2000,
            250, 2, 2000, 250, 2, -2000, 255, 2, 2000, 255,
            2, 2000, 260, 2, -2000, 270, 2, -2000, 270,
            2, 2000, 275, 2, -2000, 275, 2, 2000, 280,
            2, -2000, 285, 2, -2000, 285, 2, 2000, 290, 2,
            -2000, 290, 2, 2000, 295, 2, 2000, 295, 2, -2000,
            300, 2, -2000, 300, 2, 2000, 305, 2, -2000,
            305, 2, 2000, 310, 2, -2000, 310, 2, 2000, 315, 2,
            -2000, 315, 2, 2000, 320, 3, -1500, 320, 1,
            1500, 325, 2, -2000, 325, 2, 2000, 330, 4, -1500, 330,
            1, 1500, 335, 2, -2000, 335, 2, 2000, 340, 3, -1500, 340,
            1, 1500, 345, 2, -2000, 345, 2, 2000, 350, 3, -1500, 350,
            1, 1500, 355, 2, -2000, 355, 2, 2000, 360, 4, -1500, 360,
            1, 1500, 365, 2, -2000, 365, 2, 2000, 380, 3, -1500,
            380, 1, 1500, 385, 2, -2000, 385, 2, 2000, 390, 3, -1500,
            390, 1, 1500, 395, 2, -2000, 395, 2, 2000, 400, 4, -1500, 400,
            1, 1500, 405, 2, -2000, 405, 2, 2000, 410, 3, -1500, 410,
            1, 1500, 415, 6, -1500, 415, 2, 2000, 420, 6, -1500, 420,
            1, 1500, 425, 6, -1500, 425, 2, 2000, 430, 4, -1500, 430,
            1, 1500, 435, 4, -1500, 435, 2, 2000, 440, 3, -1500, 440,
            1, 1500, 445, 4, -1500, 445, 2, 2000, 450, 3, -1500, 450,
            1, 1500, 455, 4, -1500, 455, 2, 2000, 460, 4, -1500, 460,
            1, 1500, 465, 4, -1500, 465, 2, 2000, 470, 3, -1500, 470,
            1, 1500, 475, 2, -2000, 475, 2, 2000, 480, 2, -2000,
            480, 2, 2000, 485, 2, 2000, 485, 2, -2000, 490,
            2, -2000, 490, 2, 2000, 495, 2, -2000, 495, 2, 2000,
            500, 2, -2000, 500, 2, 2000
      };
      // At top speed 35, full steering moves playerX by 24 * 6 / 4 = 36 per step.
      this.turnRates = new int[] {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 32, 34, 36,
            38, 38, 40, 40, 42, 42, 44, 44, 46, 46, 44, 44,
            42, 40, 40, 40, 38, 36, 34, 32, 30, 28, 26, 24
      };

      setFullScreenMode(true);
      // The row tables must exist before the first paint reads them.
      makeRowTables();
      // arrowPosition is kept in MathUtil's form from here on; drawPanel and paint read it back
      // through MathUtil.toInt.
      this.arrowPosition = MathUtil.toFixed(arrowPosition);
      this.lapBonus = 230;
      this.cameraHeight = 500 << fixedShift;
      if (this.sceneEvents == null)
         this.sceneEvents = new int[200];
      if (this.opponentDistance == null)
         this.opponentDistance = new int[8];
      if (this.opponentLateralSpeed == null)
         this.opponentLateralSpeed = new int[8];
      if (this.opponentX == null)
         this.opponentX = new int[8];
      if (this.opponentCarFrame == null)
         this.opponentCarFrame = new int[8];
      // Every loop over opponents uses this count, which matches the eight-slot arrays above.
      this.opponentCount = opponentDistance.length;
      this.downPressed = true;
      loadImages();
      this.lastTickTime = System.currentTimeMillis();
      this.runState = 1;
      // reset sets raceState to 1 and initStep to 0, so the race begins from grid placement on the
      // fourth game step.
      reset();
      }

   // Precomputes depth, curve factor and scale frame for each road row and opponent row
   private void makeRowTables() {
      // Row 0 is the farthest: depth 199 * 70 = 13930, z 14930, curve factor 13930^2 / 10000 =
      // 19404, road frame 12 - 12 = 0 and object frame 4 - 4 = 0. Row 199 has z 1000, factor 0,
      // road frame 12 and object frame 4.
      this.roadRows = new int[800];
      int number = 0;
      for (int row = 0; row < 200; row++) {
         int depth = (199 - row) * 70;
         int z = depth + 1000;
         int scale = depth / 600;
         int smallScale = depth / 2000;
         if (scale < 0) {
            scale = 0;
         }
         if (scale > 12) {
            scale = 12;
         }
         if (smallScale < 0) {
            smallScale = 0;
         }
         if (smallScale > 4) {
            smallScale = 4;
         }
         this.roadRows[number++] = z;
         // Grows with the square of depth, so the curve bends far rows sideways much more than
         // near ones.
         this.roadRows[number++] = depth * depth / 10000;
         // The road scale changes every 600 depth units, so its parity, used later as roadFrame %
         // 2, alternates the two road textures in stripes.
         this.roadRows[number++] = 12 - scale;
         this.roadRows[number++] = 4 - smallScale;
      }
      // Row i has depth i * 70, so index ahead * 3 gives a car ahead rows away: ahead 0 has z 1000
      // and scale offset 4, while ahead 100 (depth 7000) has offset 4 - 3 = 1.
      this.opponentRows = new int[600];
      int index = 0;
      for (int row = 0; row < 200; row++) {
         int depth = row * 70;
         int z = depth + 1000;
         int scale = depth / 2000;
         if (scale < 0) {
            scale = 0;
         }
         if (scale > 4) {
            scale = 4;
         }
         this.opponentRows[index++] = z;
         this.opponentRows[index++] = depth * depth / 10000;
         this.opponentRows[index++] = 4 - scale;
      }
   }

   /**
    * Sets held-key flags that update reads on its next step. Pause and menu keys act at once, and
    * nothing is recorded once the race has finished.
    */
   public final void keyPressed(int keyCode) {
      if (raceFinished) {
         return;
      }
      // Keys 1 and 3 accelerate while steering, and keys 7 and 9 brake while steering.
      if (keyCode == KeyCodes.UP_ARROW || keyCode == KeyCodes.GAME_UP || keyCode == KeyCodes.NUM_2) {
         upPressed = true;
      } else if (keyCode == KeyCodes.DOWN_ARROW || keyCode == KeyCodes.GAME_DOWN || keyCode == KeyCodes.NUM_8) {
         downPressed = true;
      } else if (keyCode == KeyCodes.LEFT_ARROW || keyCode == KeyCodes.GAME_LEFT || keyCode == KeyCodes.NUM_4) {
         leftPressed = true;
      } else if (keyCode == KeyCodes.RIGHT_ARROW || keyCode == KeyCodes.GAME_RIGHT || keyCode == KeyCodes.NUM_6) {
         rightPressed = true;
      } else if (keyCode == KeyCodes.FIRE_ARROW || keyCode == KeyCodes.GAME_FIRE || keyCode == KeyCodes.NUM_5) {
         // fire keys do nothing while racing
      } else if (keyCode == KeyCodes.SOFT_RIGHT || keyCode == KeyCodes.GAME_SOFT_RIGHT || keyCode == Canvas.KEY_POUND) {
         // Each press flips the state, so the same key both pauses and resumes.
         paused = !paused;
      } else if (keyCode == KeyCodes.SOFT_LEFT || keyCode == KeyCodes.GAME_SOFT_LEFT || keyCode == Canvas.KEY_STAR) {
         // Opens the menu in state 1009 with the race paused, so returning to this canvas shows
         // the paused banner until pause is toggled.
         GMIDlet.menuCanvas.state = 1009;
         GMIDlet.raceCanvas.paused = true;
         GMIDlet.display.setCurrent(GMIDlet.menuCanvas);
      } else if (keyCode == Canvas.KEY_NUM1) {
         key1Pressed = true;
      } else if (keyCode == Canvas.KEY_NUM3) {
         key3Pressed = true;
      } else if (keyCode == Canvas.KEY_NUM7) {
         key7Pressed = true;
      } else if (keyCode == Canvas.KEY_NUM9) {
         key9Pressed = true;
      }
   }

   /**
    * Has no raceFinished check, so releases still clear the held-key flags after the finish.
    */
   public final void keyReleased(int keyCode) {
      if (keyCode == KeyCodes.UP_ARROW || keyCode == KeyCodes.GAME_UP || keyCode == KeyCodes.NUM_2) {
         upPressed = false;
      } else if (keyCode == KeyCodes.DOWN_ARROW || keyCode == KeyCodes.GAME_DOWN || keyCode == KeyCodes.NUM_8) {
         downPressed = false;
      } else if (keyCode == KeyCodes.LEFT_ARROW || keyCode == KeyCodes.GAME_LEFT || keyCode == KeyCodes.NUM_4) {
         leftPressed = false;
      } else if (keyCode == KeyCodes.RIGHT_ARROW || keyCode == KeyCodes.GAME_RIGHT || keyCode == KeyCodes.NUM_6) {
         rightPressed = false;
      } else if (keyCode != KeyCodes.FIRE_ARROW && keyCode != KeyCodes.GAME_FIRE && keyCode != KeyCodes.NUM_5
            && keyCode != KeyCodes.SOFT_RIGHT && keyCode != KeyCodes.GAME_SOFT_RIGHT && keyCode != Canvas.KEY_POUND
            && keyCode != KeyCodes.SOFT_LEFT && keyCode != KeyCodes.GAME_SOFT_LEFT && keyCode != Canvas.KEY_STAR) {
         if (keyCode == Canvas.KEY_NUM1) {
            key1Pressed = false;
         } else if (keyCode == Canvas.KEY_NUM3) {
            key3Pressed = false;
         } else if (keyCode == Canvas.KEY_NUM7) {
            key7Pressed = false;
         } else if (keyCode == Canvas.KEY_NUM9) {
            key9Pressed = false;
         }
      }
   }

   /**
    * Restores the start-of-race position, speed, opponents, counters and time. hitCount,
    * tyreDamage, fuelBarWidth, raceFinished, eventLoop, arrowPosition and showStartGate are left
    * as they are.
    */
   public final void reset() {
      this.initStep = 0;
      this.distance = 0;
      this.segmentDistance = 0;
      this.curveIndex = 0;
      this.speed = 0;
      this.key1Pressed = false;
      this.upPressed = false;
      this.key3Pressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
      this.key7Pressed = false;
      this.downPressed = false;
      this.key9Pressed = false;
      this.opponentPace = 0;
      this.lastRow = 0;
      this.opponentPaceCounter = 0;
      this.eventIndex = 0;
      this.coastCounter = 0;
      this.score = 0;
      this.playerCarFrame = 3;
      this.steering = 0;
      // Lateral start positions within the ±900 band that drawCars bounces opponents inside.
      this.opponentX[0] = -700;
      this.opponentX[1] = 500;
      this.opponentX[2] = 300;
      this.opponentX[3] = -200;
      this.opponentX[4] = -900;
      this.opponentX[5] = -700;
      this.opponentX[6] = 500;
      this.opponentX[7] = 300;

      this.opponentLateralSpeed[0] = -20;
      this.opponentLateralSpeed[1] = -24;
      this.opponentLateralSpeed[2] = 25;
      this.opponentLateralSpeed[3] = -23;
      this.opponentLateralSpeed[4] = -26;
      this.opponentLateralSpeed[5] = 24;
      this.opponentLateralSpeed[6] = -20;
      this.opponentLateralSpeed[7] = 25;

      // Base indexes into carImages: each opponent draws frame base + 0..4 by distance, so bases
      // 7, 72 and 77 need frames 7..11, 72..76 and 77..81.
      this.opponentCarFrame[0] = 7;
      this.opponentCarFrame[1] = 77;
      this.opponentCarFrame[2] = 72;
      this.opponentCarFrame[3] = 72;
      this.opponentCarFrame[4] = 77;
      this.opponentCarFrame[5] = 72;
      this.opponentCarFrame[6] = 7;
      this.opponentCarFrame[7] = 72;

      this.raceState = 1;
      this.lastStepTime = 0;
      this.stateTime = 0;
      this.lapCount = 0;
      this.playerX = 0;
      this.roadOffsetX = 0;
      this.accelCounter = 0;
      // Fills ring slot 14 (entries 56 and 57) with type 5 and side offset 500.
      this.sceneEvents[56] = 5;
      this.sceneEvents[57] = 500;
      this.gameTime = 0;
      // Refreshed so the first update after a reset does not count time spent before it.
      this.lastTickTime = System.currentTimeMillis();
   }

   /**
    * Loads every image this canvas draws and builds the two road textures; paint and its helpers
    * dereference these without null checks.
    */
   private void loadImages()
      {
      this.panelDigitImages = new Image[10];
      for (int i = 0; i < this.panelDigitImages.length; i++)
         this.panelDigitImages[i] = GameScreen.loadImage("/panel/t" + i + ".png");
      this.panelDot = GameScreen.loadImage("/panel/tdot.png");
      this.panelLapText = GameScreen.loadImage("/panel/txt_lap.png");
      this.panelPositionText = GameScreen.loadImage("/panel/txt_pos.png");
      this.panelSlash = GameScreen.loadImage("/panel/slash.png");

      this.panelSpeedImages = new Image[2];
      for (int i = 0; i < this.panelSpeedImages.length; i++)
         this.panelSpeedImages[i] = GameScreen.loadImage("/panel/speed" + i + ".png");

      this.warningImage = GameScreen.loadImage("/go.png");
      this.panelBackground = GameScreen.loadImage("/panel/bg.png");
      this.panelArrow = GameScreen.loadImage("/panel/arr.png");
      this.tyreMask = GameScreen.loadImage("/panel/tyre_mask.png");
      this.fuelBarImage = GameScreen.loadImage("/panel/fuelbar.png");

      this.gearImages = new Image[2];
      for (int i = 0; i < this.gearImages.length; i++)
         this.gearImages[i] = GameScreen.loadImage("/g" + (i + 1) + ".png");

      this.countdownLightImages = new Image[2];
      this.countdownLightImages[0] = GameScreen.loadImage("/fft40.png");
      this.countdownLightImages[1] = GameScreen.loadImage("/fft41.png");

      this.gateLeftImage = GameScreen.loadImage("/bar_l.png");
      this.gateMiddleImage = GameScreen.loadImage("/bar_mid.png");
      this.gateRightImage = GameScreen.loadImage("/bar_r.png");

      this.smokeImage = new Image[4];
      for (int i = 0; i < this.smokeImage.length; i++)
         this.smokeImage[i] = GameScreen.loadImage("/L_1/smoke_" + i + ".png");

      // A mutable screen-sized image that paint draws as the backdrop once backgroundReady is set.
      this.bgRoadSky = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);

      // carImages has 82 entries. Only indexes 0..11 and 72..81 are loaded. Frames 0..6 are the
      // player car, chosen by carIndex.
      carImages = new Image[82];
      // The player frames 0..6 come from one of three image sets picked by carIndex; any other
      // carIndex leaves them null.
      for (int i = 0; i < 7; i++) {
         switch (GMIDlet.menuCanvas.carIndex)
            {
            case 0:
               carImages[i] = GameScreen.loadImage("/fft" + i + ".png");
               break;
            case 1:
               carImages[i] = GameScreen.loadImage("/fftt" + i + ".png");
               break;
            case 2:
               carImages[i] = GameScreen.loadImage("/ffttt" + i + ".png");
               break;
            default:
               break;
            }
      }
      for (int i = 7; i < 12; i++) {
         carImages[i] = GameScreen.loadImage("/fft" + i + ".png");
      }
      for (int i = 72; i < 82; i++) {
         carImages[i] = GameScreen.loadImage("/fft" + i + ".png");
      }
      this.treeImage = new Image[5];
      for (int i = 0; i < this.treeImage.length; i++)
         this.treeImage[i] = GameScreen.loadImage("/L_1/tree" + (i + 1) + ".png");

      this.atreeImage = new Image[5];
      for (int i = 0; i < this.atreeImage.length; i++)
         this.atreeImage[i] = GameScreen.loadImage("/L_1/atree" + (i + 1) + ".png");

      this.farHillImage = GameScreen.loadImage("/ff1.png");
      this.nearHillImage = GameScreen.loadImage("/ff2.png");
      // roadImages must be allocated before makeRoad, which writes into its slots.
      this.roadImages = new Image[2];
      // Textures 0 and 1 differ only in road colour, so the alternating road frames give visible
      // stripes.
      makeRoad(0, 152, 121, 77, 105, 77, 45, 111, 83, 50);
      makeRoad(1, 110, 121, 93, 107, 89, 56, 111, 83, 50);
      }

   /**
    * Drops every image reference and hints the garbage collector. paint uses these images
    * unguarded, so this canvas must not be painted again afterwards.
    */
   public final void unloadImages()
      {
      if (this.panelDigitImages != null)
         {
         for (int i = 0; i < this.panelDigitImages.length; i++)
            this.panelDigitImages[i] = null;
         this.panelDigitImages = null;
         }
      if (this.panelDot != null)
         {
         this.panelDot = null;
         }
      if (this.panelLapText != null)
         {
         this.panelLapText = null;
         }
      if (this.panelPositionText != null)
         {
         this.panelPositionText = null;
         }
      if (this.panelSlash != null)
         {
         this.panelSlash = null;
         }
      if (this.panelSpeedImages != null)
         {
         for (int i = 0; i < this.panelSpeedImages.length; i++)
            this.panelSpeedImages[i] = null;
         this.panelSpeedImages = null;
         }
      if (this.warningImage != null)
         {
         this.warningImage = null;
         }
      if (this.panelBackground != null)
         {
         this.panelBackground = null;
         }
      if (this.panelArrow != null)
         {
         this.panelArrow = null;
         }
      if (this.tyreMask != null)
         {
         this.tyreMask = null;
         }
      if (this.fuelBarImage != null)
         {
         this.fuelBarImage = null;
         }
      if (this.gearImages != null)
         {
         for (int i = 0; i < this.gearImages.length; i++)
            this.gearImages[i] = null;
         this.gearImages = null;
         }
      if (this.countdownLightImages != null)
         {
         this.countdownLightImages[0] = null;
         this.countdownLightImages[1] = null;
         this.countdownLightImages = null;
         }
      if (this.gateLeftImage != null)
         {
         this.gateLeftImage = null;
         }
      if (this.gateMiddleImage != null)
         {
         this.gateMiddleImage = null;
         }
      if (this.gateRightImage != null)
         {
         this.gateRightImage = null;
         }
      if (this.smokeImage != null)
         {
         for (int i = 0; i < this.smokeImage.length; i++)
            this.smokeImage[i] = null;
         this.smokeImage = null;
         }
      if (this.bgRoadSky != null)
         {
         this.bgRoadSky = null;
         }
      // Shared across instances because the field is static.
      if (carImages != null)
         {
         for (int i = 0; i < carImages.length; i++)
            carImages[i] = null;
         carImages = null;
         }
      if (this.treeImage != null)
         {
         for (int i = 0; i < this.treeImage.length; i++)
            this.treeImage[i] = null;
         this.treeImage = null;
         }
      if (this.atreeImage != null)
         {
         for (int i = 0; i < this.atreeImage.length; i++)
            this.atreeImage[i] = null;
         this.atreeImage = null;
         }
      if (this.farHillImage != null)
         {
         this.farHillImage = null;
         }
      if (this.nearHillImage != null)
         {
         this.nearHillImage = null;
         }
      if (this.roadImages != null)
         {
         this.roadImages = null;
         }
      // Only lapCount is cleared here; other race state waits for reset.
      this.lapCount = 0;
      System.gc();
      }

   /**
    * Elapsed game time, which stands still while the race is paused, is shown using units of
    * 90000 ms and 1500 ms, wrapping every 5400000 ms. For example, 135000 ms gives 1 and 30,
    * shown as "01:30".
    */
   private void drawTimer(Graphics graphics) {
      // The wrap at 5400000 keeps the first part in 0..59 and the second also in 0..59, so the
      // text is always five characters, "MM:SS".
      this.elapsedTime = this.gameTime - this.raceStartTime;
      String s = "";
      int time = this.elapsedTime % 5400000;
      int minutes = time / 90000;
      int rest = time % 90000;
      if (minutes < 10) {
         s = s + "0" + minutes;
      } else {
         s = s + minutes;
      }
      s = s + ":";
      int seconds = rest / 1500;
      if (seconds < 10) {
         s = s + "0" + seconds;
      } else {
         s = s + seconds;
      }
      // After the finish the text stays at the finishing time while elapsedTime keeps counting.
      if (!raceFinished) {
         this.timeText = s;
      }
      // Character j is placed (2 - j) digit widths from the centre, shifted by half the dot width.
      // The ':' draws the dot and moves the following digits 4 px right.
      int x = GameScreen.centerX;
      for (int j = 0; j < this.timeText.length(); j++) {
         if (this.timeText.charAt(j) == ':') {
            graphics.drawImage(panelDot, x + 2, 32, 17);
            x += 4;
         } else {
            int digit = Integer.parseInt(String.valueOf(this.timeText.charAt(j)));
            if (j % 3 == 0) {
               graphics.drawImage(this.panelDigitImages[digit],
                     x - panelDot.getWidth() / 2 - (2 - j) * this.panelDigitImages[0].getWidth(), 30, 17);
            } else {
               graphics.drawImage(this.panelDigitImages[digit],
                     x + panelDot.getWidth() / 2 - (2 - j) * this.panelDigitImages[0].getWidth(), 30, 17);
            }
         }
      }
   }

   /**
    * Draws the bottom-left panel, one tyre mask per damage level, the fuel bar cut to fuelBarWidth
    * and the progress arrow.
    */
   private void drawPanel(Graphics graphics) {
      // Screens taller than 210 px get the panel raised by 12 px.
      if (getHeight() > 210) {
         graphics.drawImage(this.panelBackground, 0, GameScreen.screenHeight - this.panelBackground.getHeight() - 12, 20);
      } else {
         graphics.drawImage(this.panelBackground, 0, GameScreen.screenHeight - this.panelBackground.getHeight(), 20);
      }
      // Masks are laid right to left from x 155, one image width apart, so damage 2 covers two
      // tyres.
      for (int i = 0; i < tyreDamage; i++)
         {
         graphics.drawImage(this.tyreMask, 155 - this.tyreMask.getWidth() * i, 190, 20);
         }

      // The clip shows only fuelBarWidth pixels of the bar and must be reset before anything else
      // is drawn.
      graphics.setClip(24, 194, fuelBarWidth, this.fuelBarImage.getHeight());
      graphics.drawImage(this.fuelBarImage, 24, 194, 20);

      graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // The arrow stops at 164 px even if its stored value goes further.
      if (MathUtil.toInt(arrowPosition) < 164)
         graphics.drawImage(this.panelArrow, MathUtil.toInt(arrowPosition), 177, 20);
      else
         graphics.drawImage(this.panelArrow, 164, 177, 20);
   }

   // Moves and draws the opponents, handles collisions and draws the player car
   private void drawCars(Graphics graphics) {
      // The player's track row; it is compared directly with opponentDistance.
      int row = this.distance >> 2;
      // speed / 6 * 2, so speed 35 gives 10 and speeds up to 5 give 0. After the green light the 0
      // becomes 1, so cars held behind still creep.
      int step = this.speed / 6 << 1;
      if (step == 0 && this.countdownState == 6) {
         step++;
      }
      // Opponents move here, once per paint call rather than per game step, so their pace follows
      // the frame rate.
      if (this.raceState == 3 || this.raceState == 4 || this.raceState == 2) {
         if (this.opponentPaceCounter++ > 2) {
            this.opponentPaceCounter = 0;
            if (this.opponentPace < 8 && this.countdownState == 6)
               this.opponentPace++;
         }
         // Without the curve override the ramped pace is used. For car 0, a curve over 50 gives 9
         // and a curve over 90 gives 8; cars 1 and 2 get 7 and 6.
         int pace = this.opponentPace;
         if (GMIDlet.menuCanvas.carIndex != 1 && GMIDlet.menuCanvas.carIndex != 2) {
            if (curve <= 90 && curve >= -90) {
               if (curve > 50 || curve < -50)
                  pace = 9;
            } else
               pace = 8;
         } else if (curve <= 90 && curve >= -90) {
            if (curve > 50 || curve < -50)
               pace = 7;
         } else
            pace = 6;

         // Every opponent advances each paint, but only one 0..199 rows ahead is checked for
         // contact, moved sideways and drawn.
         for (int i = 0; i < this.opponentCount; i++) {
            int ahead = this.opponentDistance[i] - row;
            int advance = pace;
            if (ahead >= 0 && ahead < 200) {
               int carX = this.opponentX[i];
               int dx = carX - this.playerX;
               // A car less than 20 rows ahead is held to the player's step. If it is 200..400
               // units to the side, it is also nudged 70 further away.
               if (ahead < 20) {
                  if (dx > -200 && dx < 200) {
                     advance = step;
                  } else if (dx > -400 && dx <= -200) {
                     carX -= 70;
                     advance = step;
                  } else if (dx >= 200 && dx < 400) {
                     carX += 70;
                     advance = step;
                  }
               } else if (ahead >= 20 && ahead < 30) {
                  if (dx > -200 && dx < 200) {
                     if (this.speed > 32) {
                        this.speed -= 4;
                        this.addHit();
                     } else if (this.speed > 24) {
                        this.speed -= 2;
                        this.addHit();
                     }
                  } else if (dx > -400 && dx <= -200) {
                     this.playerX += 70;
                     if (this.speed > 32) {
                        this.speed -= 4;
                        this.addHit();
                     } else if (this.speed > 24) {
                        this.speed -= 2;
                        this.addHit();
                     }
                  } else if (dx >= 200 && dx < 400) {
                     this.playerX -= 70;
                     if (this.speed > 32) {
                        this.speed -= 4;
                        this.addHit();
                     } else if (this.speed > 24) {
                        this.speed -= 2;
                        this.addHit();
                     }
                  }
               }
               // Cars hitting ±900 are clamped and their lateral speed turned back inward, so they
               // weave across the road.
               int carSpeed = this.opponentLateralSpeed[i];
               if (carX < -900) {
                  carX = -900;
                  if (carSpeed < 0)
                     carSpeed = -carSpeed;
                  this.opponentLateralSpeed[i] = carSpeed;
               }
               if (carX > 900) {
                  carX = 900;
                  if (carSpeed > 0)
                     carSpeed = -carSpeed;
                  this.opponentLateralSpeed[i] = carSpeed;
               }
               if (this.countdownState == 6)
                  carX += carSpeed;
               this.opponentX[i] = carX;

               // Projection like the road's: x = curve factor * curve >> 8 plus the road offset
               // and the car's x. The nearest row (z 1000) has screenY 378, drawn at 378 - 140 =
               // 238.
               int offset = ahead * 3;
               int z = this.opponentRows[offset++];
               int x = (this.opponentRows[offset++] * curve >> 8) + this.roadOffsetX + carX - 20;
               int scale = this.opponentRows[offset];
               int screenY = this.cameraHeight / z + 250;
               int screenX = (x << fixedShift) / z + GameScreen.centerX;
               int carFrame = this.opponentCarFrame[i];
               graphics.drawImage(carImages[carFrame + scale], screenX, screenY - 65 + 25 - 100, 3);
            }
            // Added after drawing, so the car appears at its old distance this frame.
            this.opponentDistance[i] += advance;
         }
      }

      // After the green light the counter runs 5..10 here and then wraps to 0. The car alternates
      // five frames lowered by a pixel, with smoke while steering, and five at normal height.
      if (this.shakeCounter >= 5 && this.shakeCounter <= 10 && this.countdownState >= 6) {
         if (this.shakeCounter == 10)
            this.shakeCounter = 0;
         else
            this.shakeCounter++;
         graphics.drawImage(carImages[this.playerCarFrame], GameScreen.centerX, GameScreen.screenHeight + 1 - 65 + 35, 33);
         if (smokeCount < smokeImage.length - 1)
            smokeCount++;
         else
            smokeCount = 0;
         if (this.rightPressed || this.leftPressed || this.key1Pressed || this.key3Pressed)
            graphics.drawImage(smokeImage[smokeCount], GameScreen.centerX, GameScreen.screenHeight - 5 - 20, 33);
      } else if (this.shakeCounter >= 0 && this.shakeCounter <= 5) {
         if (this.shakeCounter < 5)
            this.shakeCounter++;
         else
            this.shakeCounter = 5;
         graphics.drawImage(carImages[this.playerCarFrame], GameScreen.centerX, GameScreen.screenHeight - 65 + 35, 33);
      } else {
         this.shakeCounter++;
         graphics.drawImage(carImages[this.playerCarFrame], GameScreen.centerX, GameScreen.screenHeight - 65 + 35, 33);
      }
   }

   // Splits a 0xRRGGBB colour into colorRed, colorGreen and colorBlue
   private void splitColor(int color) {
      // For example, rgb(111, 83, 50) splits back into 111, 83 and 50.
      this.colorRed = color >> 8 >> 8;
      int rest = color - (this.colorRed << 8 << 8);
      this.colorGreen = rest >> 8;
      this.colorBlue = rest - (this.colorGreen << 8);
   }

   /**
    * Scales a positive nextInt to the range 0..bound, inclusive at the top only when the absolute
    * value reaches Integer.MAX_VALUE or more.
    */
   private int randomInt(int bound) {
      try {
         long value;
         // Widened to long, so negating Integer.MIN_VALUE and multiplying by bound cannot
         // overflow. For example, bound 16 and value 2^30 give 16 * 2^30 / (2^31 - 1) = 8.
         if ((value = random.nextInt()) < 0L) {
            value = -value;
         }
         return (int) (bound * value / Integer.MAX_VALUE);
      } catch (Exception ex) {
         System.out.println("~~~~~~~~~Rand(int Bound)~~~~~~~~~" + ex);
         return 0;
      }
   }

   /**
    * Components are added without masking, so each must be 0..255 or it spills into the next
    * channel.
    */
   private static int rgb(int red, int green, int blue) {
      return blue + (green << 8) + (red << 8 << 8);
   }

   // Renders one road texture into roadImages[index]
   private void makeRoad(int index, int grassRed, int grassGreen, int grassBlue, int roadRed, int roadGreen,
         int roadBlue, int lineRed, int lineGreen, int lineBlue)
      {
      if (this.roadImages[index] == null) {
         this.roadImages[index] = Image.createImage(500, 80);
      }
      Graphics g = this.roadImages[index].getGraphics();

      System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~1");
      // 500 / 4 + 500 / 16 + 500 / 32 = 125 + 31 + 15 = 171 px on each side of the centre at the
      // bottom edge.
      int halfRoad = (this.roadImages[index].getWidth() >> 2) + (this.roadImages[index].getWidth() >> 4)
            + (this.roadImages[index].getWidth() >> 5);
      int grassColor = rgb(grassRed + 10, 131, grassBlue + 10);
      int roadColor = rgb(roadRed, roadGreen, roadBlue);
      int edgeColor = rgb(111, 83, 50);
      int height = this.roadImages[index].getHeight();
      int width = this.roadImages[index].getWidth();
      g.setColor(86, 58, 28);
      g.fillRect(0, 0, width, height);
      splitColor(grassColor);
      // Lines are spaced 2 + randomInt(3) apart, mostly 2..4 px.
      for (int y = 0; y <= height; y += 2 + randomInt(3)) {
         // These three draws consume values from random and are not used.
         randomInt(32);
         randomInt(32);
         randomInt(32);
         g.setColor(111, 85, 50);
         g.fillRect(0, y, width, 1);
      }
      splitColor(roadColor);
      int red = this.colorRed;
      int green = this.colorGreen;
      int blue = this.colorBlue;
      for (int x = -halfRoad; x <= halfRoad; x++) {
         // Brightens the centre by 50 and darkens the edges: at x = ±171 the shade is 50 - 85 =
         // -35. Random noise of -8..+8 comes on top, and the result is clamped to 0..255 below.
         int shade = 50 - (Math.abs(x) >> 1);
         int r = red + (randomInt(16) - 8) + shade;
         int gr = green + (randomInt(16) - 8) + shade;
         int b = blue + (randomInt(16) - 8) + shade;
         if (r > 255) {
            r = 255;
         }
         if (gr > 255) {
            gr = 255;
         }
         if (b > 255) {
            b = 255;
         }
         if (r < 0) {
            r = 0;
         }
         if (gr < 0) {
            gr = 0;
         }
         if (b < 0) {
            b = 0;
         }
         g.setColor(r, gr, b);
         // Each line runs from x >> 4 at the top to x at the bottom, so one line per bottom pixel
         // fills the narrowing road.
         g.drawLine((x >> 4) + (this.roadImages[index].getWidth() >> 1), 0,
               x + (this.roadImages[index].getWidth() >> 1), height);
      }
      g.setColor(edgeColor);
      // road edges
      for (int z = 0; z < 9; ++z) {
         g.drawLine((width >> 1) - (halfRoad >> 4), 0, (width >> 1) - halfRoad - z, height);
         g.drawLine((width >> 1) + (halfRoad >> 4), 0, (width >> 1) + halfRoad + z, height);
      }
      }

   private void drawCountdown(Graphics graphics) {
      // Centres the row of five lights: it starts 2.5 light widths left of the screen centre.
      this.countdownLightX = GameScreen.screenWidth / 2
            - ((this.countdownLightImages[1].getWidth() << 1) + this.countdownLightImages[1].getWidth() / 2);
      // The gear image swaps from the second to the first once the first light is lit.
      if (0 >= this.countdownState) {
         graphics.drawImage(this.gearImages[1], 160, 100, 20);
      } else {
         graphics.drawImage(this.gearImages[0], 156, 95, 20);
      }
      // Light i is lit when i < countdownState, so state 3 lights the first three.
      for (int light = 0; light < 5; light++) {
         if (light >= this.countdownState) {
            graphics.drawImage(this.countdownLightImages[1], this.countdownLightX, GameScreen.screenHeight / 2 - 30, 20);
         } else {
            graphics.drawImage(this.countdownLightImages[0], this.countdownLightX, GameScreen.screenHeight / 2 - 30, 20);
         }
         this.countdownLightX += this.countdownLightImages[1].getWidth();
      }
   }

   /**
    * Draws the sky, hills and road, then the cars, HUD, warning and pause banner. It also advances
    * the segment, lap and scene-event bookkeeping that update relies on.
    */
   public final void paint(Graphics graphics) {
      GMIDlet.startMusic();
      if (frameCounter < 2000) {
         frameCounter++;
      } else {
         frameCounter = 0;
      }
      if (skyCycle > 2800) {
         skyCycle = 0;
      } else if (frameCounter % 2 == 0) {
         skyCycle++;
      }
      // fuel use
      if (speed * 31 / 35 >= 10) {
         switch (GMIDlet.menuCanvas.carIndex) {
            case 0:
               if (frameCounter % 70 == 0) {
                  fuelBarWidth--;
               }
               break;
            case 1:
               if (frameCounter % 60 == 0) {
                  fuelBarWidth--;
               }
               break;
            case 2:
               if (frameCounter % 60 == 0) {
                  fuelBarWidth--;
               }
               break;
            default:
               break;
         }
      }
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // The loading text stays visible until backgroundReady lets bgRoadSky cover it.
      GMIDlet.font.drawText(graphics, GameScreen.loadingText, GameScreen.centerX, GameScreen.centerY, 3);
      if (backgroundReady) {
         graphics.drawImage(bgRoadSky, 0, 0, 20);
      }
      if (raceState > 1 && raceState < 7) {
         // sky gradient, slowly shifting
         if (skyCycle % 2 == 0 && skyCycle % 1800 > 900) {
            skyShift += skyShiftDirection;
            if (skyShift >= 450) {
               skyShiftDirection = -1;
            } else if (skyShift <= 0) {
               skyShiftDirection = 1;
            }
         }
         // 120 horizontal lines. A line whose colour falls outside 1..254 keeps the previous
         // line's colour instead of setting a new one.
         for (int y = 0; y < 120; y++) {
            int red = y + 100 - skyShift / 6;
            int green = 170 + y / 3 - skyShift / 3;
            int blue = 225 + y / 5 - skyShift / 2;
            if (red > 0 && red < 255 && green > 0 && green < 255 && blue > 0 && blue < 255) {
               graphics.setColor(red, green, blue);
            }
            graphics.drawLine(0, y, GameScreen.screenWidth, y);
         }
         graphics.setColor(86, 58, 28);
         graphics.fillRect(0, 120, GameScreen.screenWidth, 100);
         graphics.setColor(111, 85, 50);
         for (int y = 120; y < GameScreen.screenWidth; y += 4) {
            graphics.fillRect(0, y, GameScreen.screenWidth, 1);
         }
         // & 0xff keeps the offset in 0..255 px even when hillScroll is negative. The far layer
         // moves at hillScroll / 50 and the near one at hillScroll / 30, and repeated tiles cover
         // the gap.
         int farHillX = -(hillScroll / 50 & 0xff);
         graphics.drawImage(farHillImage, farHillX, 94, 20);
         graphics.drawImage(farHillImage, farHillX + farHillImage.getWidth(), 94, 20);
         graphics.drawImage(farHillImage, farHillX + (farHillImage.getWidth() << 1), 94, 20);
         int nearHillX = -(hillScroll / 30 & 0xff);
         graphics.drawImage(nearHillImage, nearHillX, 93, 20);
         graphics.drawImage(nearHillImage, nearHillX + farHillImage.getWidth(), 93, 20);

         // road
         int rowFraction = (distance >> 2) % 10;
         int rowIndex = (distance >> 2) / 10;
         int index = curveIndex;
         int startDistance = trackSegments[index++];
         int startCurve = trackSegments[index++];
         int endDistance = trackSegments[index++];
         int endCurve = trackSegments[index];
         int length = endDistance - startDistance;
         int curveDelta = endCurve - startCurve;
         int progress = segmentDistance >> 2;
         // Interpolated before the segment check, so the frame that crosses into the next segment
         // still uses this segment's ends.
         curve = startCurve + curveDelta * progress / length;
         if (progress >= length) {
            curveIndex += 2;
            if (MathUtil.toInt(arrowPosition) < 164) {
               arrowPosition += MathUtil.divide(MathUtil.multiply(MathUtil.toFixed(164), MathUtil.toFixed(2)),
                     MathUtil.toFixed(290));
            }
            // Keeps the overshoot: with length 200 and segmentDistance 810, 10 units carry into
            // the next segment.
            segmentDistance -= length << 2;
            // Index length - 24 is the pair at row 7800, so the track loops there and each lap
            // covers segments 0 to 7800.
            if (curveIndex == trackSegments.length - 24) {
               curveIndex = 0;
            }
            int marker;
            // Only row 0 is a multiple of 1560 among the start rows reached before the wrap, so
            // this fires once per lap, when the track loops back to its start.
            if ((marker = trackSegments[curveIndex]) % 1560 == 0 && (raceState == 3 || raceState == 4)) {
               timeBonus += lapBonus;
               raceState = 3;
               if (marker == 0) {
                  lapCount++;
               }
            }
         }
         int lastY = 0;
         int lastLeft = 0;
         int lastRight = 0;
         // The start gate is drawn at the road step equal to this. At scene row 0 that is step 17,
         // near the camera, and it comes back from the horizon every 200 scene rows.
         int gateRow = (rowIndex + 17) % 200;
         int rowOffset = rowFraction << 2;
         int row = rowIndex;
         int eventType = 0;
         // Fills the slot for the next scene row once, so it is ready before it first appears at
         // the horizon. At most one event is taken per row.
         if (row != lastRow) {
            int slot = (row + 1 & 0x1f) << 2;
            if (eventIndex > 0 && eventIndex % eventData.length == 0) {
               eventLoop++;
               eventIndex = 0;
            }
            // Thresholds grow by 500 per pass through eventData, so the scenery repeats every 500
            // scene rows.
            if (row > eventData[eventIndex] + eventLoop * 500) {
               sceneEvents[slot + 1] = eventData[eventIndex + 2];
               eventType = eventData[eventIndex + 1];
               eventIndex += 3;
            }
            sceneEvents[slot] = eventType;
            if (curve <= 20 && curve >= -20) {
               sceneEvents[slot + 2] = 0;
            } else {
               sceneEvents[slot + 2] = 666;
            }
            sceneEvents[slot + 3] = curve;
            lastRow = row;
         }
         // Twenty bands of ten road rows each, from the horizon to the camera. Step s reads ring
         // slot row - s, so an object written for row R is at the horizon when the player reaches
         // R and one band nearer each scene row after.
         for (int step = 0; step < 20; step++) {
            int slot = (row-- & 0x1f) << 2;
            int type = sceneEvents[slot++];
            int sideOffset = sceneEvents[slot++];
            slot++;
            int rowCurve = sceneEvents[slot];
            int z = roadRows[rowOffset++];
            int x = (roadRows[rowOffset++] * rowCurve >> 8) + roadOffsetX;
            int roadFrame = roadRows[rowOffset++];
            int objectFrame = roadRows[rowOffset];
            // Three ++ plus 37 make 40 per step, skipping ten rows of four ints.
            rowOffset += 37;
            int y = cameraHeight / z + 250;
            // The road half-width is 1300 world units: 1300 * 256 / 1000 = 332 px at the nearest
            // row and 22 px at the farthest.
            int left = (x - 1300 << fixedShift) / z + GameScreen.centerX;
            int right = (x + 1300 << fixedShift) / z + GameScreen.centerX;
            // Each band is filled between the previous row's y and this one, so the first step
            // only records its edges.
            if (step > 0 && y > lastY) {
               graphics.setColor(50, 50, 50);
               Image road = roadImages[roadFrame % 2];
               int roadX = lastLeft + (lastRight - lastLeft) / 2;
               int width = roadImages[0].getWidth();
               // lastY - shift is always 248, so the texture top sits at 108 and the clip reveals
               // only this band's strip. Only its horizontal centre follows the curve.
               int shift = lastY - 248;
               graphics.setClip(0, lastY - 40 - 100, width, y - lastY);
               graphics.drawImage(road, roadX, lastY - shift - 40 - 100, 17);
               graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
               // Trees flank the gate at the start (lastRow < 10) or while the gate is still
               // shown.
               if (step == gateRow) {
                  if (showStartGate || lastRow < 10) {
                     int gateY = lastY - 30;
                     int treeY = gateY + gateLeftImage.getWidth();
                     int leftX = lastLeft + (gateLeftImage.getWidth() - 5);
                     int rightX = lastRight - (gateLeftImage.getWidth() + 10);
                     graphics.drawImage(treeImage[1], leftX + 10, treeY - 12 - treeImage[1].getHeight() - 125, 20);
                     graphics.drawImage(treeImage[3], leftX - treeImage[3].getWidth() / 2 - 3,
                           treeY - treeImage[3].getHeight() - 125, 20);
                     graphics.drawImage(treeImage[0], rightX - 10, treeY - 13 - treeImage[0].getHeight() - 125, 20);
                     graphics.drawImage(treeImage[1], rightX + 15, treeY - 5 - treeImage[1].getHeight() - 125, 20);
                  }
                  // Bars are laid inward from both posts, one bar height apart, with posts stacked
                  // seven high. The first time this check fails, the gate is hidden for the rest
                  // of the race.
                  if (showStartGate && lastRight < 270) {
                     int gateY = lastY - 30;
                     int barHeight = gateLeftImage.getHeight();
                     int leftX = lastLeft + (gateLeftImage.getWidth() - 6);
                     int rightX = lastRight - (gateLeftImage.getWidth() + 6);
                     int postLeftX = leftX;
                     int postRightX = rightX;
                     int topY = gateY - barHeight * 7;
                     for (; leftX <= rightX; leftX += barHeight, rightX -= barHeight) {
                        graphics.drawImage(gateMiddleImage, rightX, topY - 125, 20);
                        graphics.drawImage(gateMiddleImage, leftX, topY - 125, 20);
                     }
                     for (int post = 0; post < 7; post++) {
                        graphics.drawImage(gateLeftImage, postLeftX, gateY - 125, 20);
                        graphics.drawImage(gateRightImage, postRightX, gateY - 125, 20);
                        gateY -= barHeight;
                     }
                  } else {
                     showStartGate = false;
                  }
               }
            }
            if (MathUtil.toInt(arrowPosition) > 0) {
               showStartGate = false;
            }
            lastY = y;
            lastLeft = left;
            lastRight = right;
            // roadside objects
            if (type == 1) {
               int objectX = (x + sideOffset << fixedShift) / z + GameScreen.centerX;
               graphics.drawImage(treeImage[objectFrame], objectX, lastY - 45 + 20 - 100, 33);
            }
            if (type == 2) {
               int objectX = (x + sideOffset << fixedShift) / z + GameScreen.centerX;
               graphics.drawImage(treeImage[objectFrame], objectX, lastY - 45 + 20 - 100, 33);
            }
            if (type == 3) {
               int objectX = (x + sideOffset << fixedShift) / z + GameScreen.centerX;
               graphics.drawImage(atreeImage[objectFrame], objectX, lastY - 45 + 10 - 100, 33);
            }
            if (type == 4) {
               int objectX = (x + sideOffset << fixedShift) / z + GameScreen.centerX;
               graphics.drawImage(treeImage[objectFrame], objectX, lastY - 45 + 20 - 100, 33);
            }
            if (type == 6) {
               int objectX = (x + sideOffset << fixedShift) / z + GameScreen.centerX;
               graphics.drawImage(treeImage[objectFrame], objectX, lastY - 45 + 20 - 100, 33);
            }
         }
         // race over: laps done or car wrecked
         if (lapCount == 3 && eventLoop > 5 || tyreDamage >= 4) {
            raceState = 5;
            timeBonus = 0;
            raceFinished = true;
            MainCanvas menu = GMIDlet.menuCanvas;
            menu.resultTime = timeText.substring(timeText.length() - 5);
            // The place bonus that state 6 adds to score counts in the score handed over now.
            scoreText = String.valueOf(score + (9 - racePosition) * 100);
            menu.resultScore = scoreText;
            // The menu's numeric score is parsed from the same text, so both include the place
            // bonus.
            menu.score = Integer.parseInt(menu.resultScore);
            menu.state = 1013;
            menu.menuIndex = 0;
            GMIDlet.display.setCurrent(GMIDlet.menuCanvas);
            MainCanvas.saveRecords();
         }
         // drawCountdown runs until countdownState reaches 6. raceStartTime is kept at the game
         // time until then, so the race timer starts from zero at the green light.
         if (countdownState < 6) {
            drawCountdown(graphics);
            raceStartTime = gameTime;
         } else {
            // The countdown images are released once the lights are done; drawCountdown cannot run
            // after this because countdownState stays 6.
            if (countdownLightImages != null) {
               countdownLightImages[0] = null;
               countdownLightImages[1] = null;
               countdownLightImages = null;
            }
            if (gearImages != null) {
               gearImages[0] = null;
               gearImages[1] = null;
               gearImages = null;
            }
         }
         drawCars(graphics);

         // position
         int rightEdge = GameScreen.screenWidth - 3;
         graphics.drawImage(panelPositionText, rightEdge, 0, 24);
         graphics.drawImage(panelSlash, rightEdge - panelPositionText.getWidth() / 2 + panelSlash.getWidth() / 2,
               panelPositionText.getHeight() + 4, 24);
         // Shows position as "p/9". The slash is centred under the label, with the digit to its
         // left and 9 to its right.
         graphics.drawImage(panelDigitImages[9],
               rightEdge - panelPositionText.getWidth() / 2 + panelSlash.getWidth() / 2
                     + panelDigitImages[racePosition].getWidth(),
               panelPositionText.getHeight() + 4, 24);
         graphics.drawImage(panelDigitImages[racePosition],
               rightEdge - panelPositionText.getWidth() / 2 - panelSlash.getWidth() / 2,
               panelPositionText.getHeight() + 4, 24);
         if (!raceFinished) {
            scoreText = String.valueOf(score);
         }

         // lap
         int lap = lapCount;
         // The lap counter reads lapCount + 1 of 3, and the third completed lap still shows 3.
         if (lap == 3) {
            lap = 2;
         }
         graphics.drawImage(panelLapText, 3, 0, 20);
         graphics.drawImage(panelSlash, 3 + panelLapText.getWidth() / 2 - panelSlash.getWidth() / 2,
               panelLapText.getHeight() + 4, 20);
         graphics.drawImage(panelDigitImages[lap + 1],
               3 + panelLapText.getWidth() / 2 - panelSlash.getWidth() / 2 - panelDigitImages[lap + 1].getWidth(),
               panelLapText.getHeight() + 4, 20);
         graphics.drawImage(panelDigitImages[3], 3 + panelLapText.getWidth() / 2 + panelSlash.getWidth() / 2,
               panelLapText.getHeight() + 4, 20);

         // speed
         int displaySpeed = speed * 31 / 35;
         if (!raceFinished) {
            int shownSpeed;
            if (displaySpeed * 10 < 1000) {
               shownSpeed = displaySpeed * 10;
            } else {
               shownSpeed = 999;
            }
            int hundreds = shownSpeed / 100;
            int rest = shownSpeed % 100;
            graphics.drawImage(panelSpeedImages[0], GameScreen.centerX, 0, 17);
            // The clip's left edge moves right by shownSpeed / (width / 32) pixels, so higher
            // speeds reveal a smaller part of the fill image.
            graphics.setClip(GameScreen.centerX - panelSpeedImages[0].getWidth() / 2
                  + shownSpeed / (panelSpeedImages[0].getWidth() / 32), 0,
                  panelSpeedImages[0].getWidth(), panelSpeedImages[0].getHeight());
            graphics.drawImage(panelSpeedImages[1], GameScreen.centerX, 0, 17);
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            graphics.drawImage(panelDigitImages[hundreds], GameScreen.centerX - panelDigitImages[hundreds].getWidth() / 2
                  - panelDigitImages[hundreds].getWidth() - 4, 50, 17);
            int tens = rest / 10;
            int ones = rest % 10;
            graphics.drawImage(panelDigitImages[tens], GameScreen.centerX - panelDigitImages[tens].getWidth() / 2, 50, 17);
            graphics.drawImage(panelDigitImages[ones], GameScreen.centerX + panelDigitImages[ones].getWidth() / 2 + 4, 50,
                  17);
            GMIDlet.font.drawText(graphics, GameScreen.speedUnitText, GameScreen.centerX
                  + panelDigitImages[ones].getWidth() / 2 + 8 + panelDigitImages[ones].getWidth() + 7, 52, 17);
         }
         drawTimer(graphics);
         drawPanel(graphics);
      }
      // Warning image that blinks four times after each hit once tyre damage is 2 or more. addHit
      // resets warningBlinkCount to 0.
      if (backgroundReady && tyreDamage >= 2) {
         if (frameCounter % 20 != 0) {
            if (warningBlinkCount < 4) {
               graphics.drawImage(warningImage, GameScreen.centerX, GameScreen.centerY - 10, 3);
            }
         } else {
            warningBlinkCount++;
         }
      }
      // Drawn last so the banner sits over everything else.
      if (paused) {
         graphics.setColor(0);
         graphics.fillRect(0, GameScreen.centerY - 8, GameScreen.screenWidth, 20);
         GMIDlet.font.drawText(graphics, GameScreen.pausedText, GameScreen.centerX, GameScreen.centerY, 3);
      }
   }

   /**
    * Opponent contact always counts a hit.
    */
   private void addHit() {
      warningBlinkCount = 0;
      hitCount++;
      if (tyreDamage < 4) {
         tyreDamage = hitCount / 4;
      }
   }

   /**
    * A wall contact counts only at displayed speed 20 or more (speed 23 or more), but it always
    * restarts the warning blink.
    */
   private void addWallHit() {
      warningBlinkCount = 0;
      if (speed * 31 / 35 >= 20) {
         hitCount++;
      }
      if (tyreDamage < 4) {
         tyreDamage = hitCount / 4;
      }
   }

   /**
    * Asks for a repaint, then adds capped elapsed time and runs at most one 40 ms step. A slow
    * caller therefore slows the game rather than running catch-up steps.
    */
   public final void update() {
      repaint();
      if (!paused && runState == 1) {
         long currentTimeMillis = System.currentTimeMillis();
         int elapsed = (int) (currentTimeMillis - lastTickTime);
         if (elapsed > 500) {
            elapsed = 500;
         }
         gameTime += elapsed;
         lastTickTime = currentTimeMillis;
         int time = gameTime;
         if (raceFinished) {
            backgroundReady = false;
         }
         // fixed 40 ms game step
         if (time - lastStepTime >= 40) {
            lastStepTime = time;
            // The first two steps only advance initStep, and the third records stateBaseTime, so
            // raceTime starts from the step before the grid is placed.
            if (initStep == 0) {
               initStep = 1;
               return;
            }
            if (initStep == 1) {
               initStep = 2;
               return;
            }
            if (initStep == 2) {
               stateBaseTime = time;
               initStep = 3;
               return;
            }
            int raceTime = time - stateBaseTime;
            // State 1 places the grid and falls straight into state 0 in the same step. The player
            // starts at row 0 (checked as 20), behind every opponent, so the starting position is
            // 9.
            if (raceState == 1) {
               raceState = 0;
               opponentDistance[0] = 2800;
               opponentDistance[1] = 2300;
               opponentDistance[2] = 2250;
               opponentDistance[3] = 1760;
               opponentDistance[4] = 1650;
               opponentDistance[7] = 850;
               opponentDistance[5] = 80;
               opponentDistance[6] = 50;
               lapBonus = 235;
               timeBonus = 365;
            }
            if (raceState == 0) {
               int place = 9;
               int ahead = (distance >> 2) + 20;
               for (int i = 0; i < opponentCount; i++) {
                  if (ahead >= opponentDistance[i]) {
                     place--;
                  }
               }
               racePosition = place;
               countdownState = 0;
               raceState = 2;
               stateTime = raceTime;
            }
            // Each half second lights one more light, up to five at 2500 ms; at 3500 ms racing
            // starts with all lights off.
            if (raceState == 2) {
               // countdown lights
               if (raceTime - stateTime > 3500) {
                  countdownState = 0;
                  raceState = 3;
                  stateTime = raceTime;
               } else if (raceTime - stateTime > 2500) {
                  countdownState = 5;
               } else if (raceTime - stateTime > 2000) {
                  countdownState = 4;
               } else if (raceTime - stateTime > 1500) {
                  countdownState = 3;
               } else if (raceTime - stateTime > 1000) {
                  countdownState = 2;
               } else if (raceTime - stateTime > 500) {
                  countdownState = 1;
               }
            } else if (raceState != 3 && raceState != 4 && raceState != 5) {
               if (raceState == 6) {
                  if (raceTime - stateTime > 2000) {
                     stateTime = raceTime;
                     score += (9 - racePosition) * 100;
                     if (racePosition == 1) {
                        raceState = 7;
                     } else {
                        raceState = 8;
                     }
                  }
               } else if (raceState == 7 && raceTime - stateTime > 5000) {
                  raceState = 8;
               }
            } else {
               // Every step in states 3 to 5 scores speed / 4 for car 0, or speed / 5 for cars 1
               // and 2.
               if (GMIDlet.menuCanvas.carIndex != 1 && GMIDlet.menuCanvas.carIndex != 2) {
                  score += speed / 4;
               } else {
                  score += speed / 5;
               }
               if (raceState == 3) {
                  // The green light (countdownState 6) comes 500 ms into state 3; opponents and
                  // the player bob wait for it.
                  if (raceTime - stateTime > 500) {
                     countdownState = 6;
                  }
                  if (timeBonus-- < 0) {
                     timeBonus = 0;
                  }
                  int place = 9;
                  int ahead = (distance >> 2) + 20;
                  for (int i = 0; i < opponentCount; i++) {
                     if (ahead >= opponentDistance[i]) {
                        place--;
                     }
                  }
                  racePosition = place;
                  if (speed > 35) {
                     speed--;
                  }
                  // Keys 1 and 3 accelerate and 7 and 9 brake. Accelerate wins if both are held.
                  boolean accelerate = key1Pressed | upPressed | key3Pressed;
                  boolean brake = key7Pressed | downPressed | key9Pressed;
                  if (accelerate) {
                     // Gains 1 per step up to 10 (400 ms), then 1 every fourth step up to 35. That
                     // takes 25 * 4 = 100 more steps, about 4 s.
                     if (speed < 10) {
                        speed++;
                     } else if (speed < 35 && accelCounter++ > 2) {
                        accelCounter = 0;
                        speed++;
                     }
                  } else if (brake) {
                     if (speed > 0) {
                        speed--;
                     }
                  } else if (coastCounter++ > 6) {
                     coastCounter = 0;
                     if (speed > 0) {
                        speed--;
                     }
                  }
               } else if (speed > 0) {
                  speed--;
               } else {
                  stateTime = raceTime;
                  raceState = 6;
               }
               // Left is checked first, so holding both directions steers left.
               boolean steerLeft = key1Pressed | leftPressed | key7Pressed;
               boolean steerRight = key3Pressed | rightPressed | key9Pressed;
               if (steerLeft) {
                  if (steering > -6) {
                     steering--;
                  }
               } else if (steerRight) {
                  if (steering < 6) {
                     steering++;
                  }
               } else if (steering > 0) {
                  steering--;
               } else if (steering < 0) {
                  steering++;
               }
               // Integer division maps steering -6..6 to frames 0..6, with -1..1 all giving the
               // straight frame 3.
               playerCarFrame = steering / 2 + 3;
               // The curve pushes the car outward. On curve 90 at speed 35, drift is 52 while full
               // steering turns only 36, so playerX still drifts 16 per step.
               int drift = curve * speed / 60;
               int turn = turnRates[speed] * steering / 4;
               playerX += turn - drift;
               // Road bounds scale with screen width: a 240 px screen gives ±1920. Hitting them
               // clamps playerX and, above speed 5, costs 2 speed and a wall hit.
               int limit = GameScreen.screenWidth << 3;
               if (playerX < -limit) {
                  if (speed > 5) {
                     speed -= 2;
                     addWallHit();
                  }
                  playerX = -limit;
               } else if (playerX > limit) {
                  if (speed > 5) {
                     speed -= 2;
                     addWallHit();
                  }
                  playerX = limit;
               }
               // The road is drawn shifted opposite to the player, so the car stays centred on
               // screen.
               roadOffsetX = -playerX;
            }
            // Runs in every state after the grid step, so the car rolls on while slowing. At speed
            // 35 one 7800-row lap takes 31200 / 35, about 891 steps or 36 s.
            distance += speed;
            segmentDistance += speed;
            hillScroll += curve * speed / 25;
            backgroundReady = true;
         }
      }
   }

   /**
    * Music follows visibility: it restarts when the canvas is shown and stops when hidden.
    */
   protected final void showNotify() {
      GMIDlet.startMusic();
   }

   protected final void hideNotify() {
      GMIDlet.stopMusic();
   }
   }
