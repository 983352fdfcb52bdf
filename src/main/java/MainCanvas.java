/*
 * Runs the game's menu-side screens on one full-screen canvas. An integer state from 1001 to 1015
 * chooses what paint draws and how keyPressed reacts, and both methods move that state forward.
 * The flow goes from a loading bar and a sound prompt, through an intro and the main menu with its
 * help, records, controls, about and car-selection pages, to a start delay that hands the display
 * to a new RaceCanvas. Later states show the options, game-over, results and submit screens.
 * Images load lazily inside paint and are set to null before the race, and the five-slot
 * high-score table is read from Storage.data in the constructor and written back by saveRecords.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas
  extends Canvas
{
  /**
   * Current screen, starting at the loading bar. paint and keyPressed both switch on it; a state
   * with no case in either draws nothing and ignores that key.
   */
  public int state = 1001;
  /**
   * Gap in pixels between the bottom of the loading image and the top of the progress bar.
   */
  private int logoOffset = 10;
  private Image logoImage;
  /**
   * Selected main-menu row, kept in range by wrapping in keyPressed. Row 2 is the sound toggle,
   * and left and right adjust the volume only while it is selected.
   */
  int menuIndex;
  /**
   * Used by two states: 1011 counts paints up to 20, and 1012 keeps it at 0 until the race canvas
   * exists, then sets it to 1 so the canvas is built once.
   */
  private int counter = 0;
  /**
   * Parallel to names by index. A 0 marks an empty slot and the records screen draws it as "---".
   */
  public int[] scores = new int[5];
  public String[] names = { "A", "B", "C", "D", "E" };
  private Image menuBtnImage;
  private Image menuBtnSelectedImage;
  private Image arrowLeftImage;
  private Image arrowRightImage;
  private Image gameOverImage;
  public Image menuBackground;
  private Image volumeBackImage;
  private Image volumeFillImage;
  public int score;
  /**
   * Paint count that wraps from 2000 back to 0. Its parity paces the loading bar.
   */
  private int frameCounter = 0;
  /**
   * Loading-bar steps. The bar is drawn while this is 0 to 22, and at 23 the loading screen ends
   * and it returns to 0.
   */
  public int progress = 0;
  /**
   * Options-menu row. Fire on rows 0 to 3 resumes, restarts into car selection, returns to the
   * main menu or quits.
   */
  private int optionIndex = 0;
  /**
   * Selected car, 0 to 2. It indexes carImages and the name and rating arrays, and left and right
   * wrap it.
   */
  public int carIndex = 0;
  private Image[] carImages;
  private Image[] ratingBarImages;
  public boolean soundOn = true;
  /**
   * Texts drawn on the results screen. This class never reassigns them.
   */
  String resultTime = "12.2";
  String resultScore = "323";
  
  /**
   * logoImage must be loaded before the first paint, because state 1001 draws it and reads its
   * width and height.
   */
  public MainCanvas()
  {
    setFullScreenMode(true);

    Storage.load();
    // Parsing is skipped for a missing or empty record, so the default names and zero scores stay.
    if ((Storage.data != null) && (!Storage.data.equals("")))
    {
      try
      {
        // Saved record: five name/score pairs followed by two more fields, split by separator characters
        this.names[0] = Storage.data.substring(0, Storage.data.indexOf('@'));
        // Each field lies between the first occurrence of two separators, so a stored name must
        // not contain any separator character or later fields would split in the wrong place.
        this.scores[0] = Integer.parseInt(Storage.data.substring(Storage.data.indexOf('@') + 1, Storage.data.indexOf('/')));
        this.names[1] = Storage.data.substring(Storage.data.indexOf('/') + 1, Storage.data.indexOf('*'));
        this.scores[1] = Integer.parseInt(Storage.data.substring(Storage.data.indexOf('*') + 1, Storage.data.indexOf('~')));
        this.names[2] = Storage.data.substring(Storage.data.indexOf('~') + 1, Storage.data.indexOf('^'));
        this.scores[2] = Integer.parseInt(Storage.data.substring(Storage.data.indexOf('^') + 1, Storage.data.indexOf('(')));
        this.names[3] = Storage.data.substring(Storage.data.indexOf('(') + 1, Storage.data.indexOf(')'));
        this.scores[3] = Integer.parseInt(Storage.data.substring(Storage.data.indexOf(')') + 1, Storage.data.indexOf('!')));
        this.names[4] = Storage.data.substring(Storage.data.indexOf('!') + 1, Storage.data.indexOf('#'));
        this.scores[4] = Integer.parseInt(Storage.data.substring(Storage.data.indexOf('#') + 1, Storage.data.indexOf('%')));
        // The session id and key come after the last score, ending at the '$' that saveRecords
        // writes last.
        GameScreen.sessionId = Storage.data.substring(Storage.data.indexOf('%') + 1, Storage.data.indexOf('&'));
        GameScreen.sessionKey = Storage.data.substring(Storage.data.indexOf('&') + 1, Storage.data.indexOf('$'));
        System.out.println(new StringBuffer().append("gameData:").append(Storage.data).toString());
      }
      catch (Exception e)
      {
        // A missing separator or a non-numeric score lands here. Fields parsed before the failure
        // keep their new values and the rest keep their defaults.
        e.printStackTrace();
      }
    }
    GMIDlet.midlet.startGame();
    this.logoImage = GameScreen.loadImage("/loading.png");
  }
  
  /**
   * logoImage is shared by the loading, sound and intro screens, and each loads its own image only
   * while the field is null. Clearing it here is what lets the next screen load its picture.
   */
  private void releaseLogo()
  {
    if (this.logoImage != null)
    {
      this.logoImage = null;
      System.gc();
    }
  }
  
  /**
   * Loads the menu background, button and volume images on first use, so state 1004 can draw the
   * volume bar right after this call. Rows are 22 px apart from startY; each button is drawn 2 px
   * below its text, and both are centred (anchor 3 is HCENTER|VCENTER). With startY 50, row 2 sits
   * at y 94.
   */
  private void drawMenu(Graphics g, String[] items, int selected, int startY)
  {
    if (this.menuBackground == null) {
      this.menuBackground = GameScreen.loadImage("/menu.png");
    }
    if (this.menuBtnImage == null) {
      this.menuBtnImage = GameScreen.loadImage("/menu_btn0.png");
    }
    if (this.menuBtnSelectedImage == null) {
      this.menuBtnSelectedImage = GameScreen.loadImage("/menu_btn1.png");
    }
    if (this.volumeBackImage == null) {
      this.volumeBackImage = GameScreen.loadImage("/vol0.png");
    }
    if (this.volumeFillImage == null) {
      this.volumeFillImage = GameScreen.loadImage("/vol1.png");
    }
    // Anchor 20 is TOP|LEFT, so the background covers the screen from its corner.
    g.drawImage(this.menuBackground, 0, 0, 20);
    for (int i = 0; i < items.length; i++) {
      if (i == selected)
      {
        g.drawImage(this.menuBtnSelectedImage, GameScreen.centerX, startY + i * 22 + 2, 3);
        GMIDlet.font.drawText(g, items[i], GameScreen.centerX, startY + i * 22, 3);
      }
      else
      {
        g.drawImage(this.menuBtnImage, GameScreen.centerX, startY + i * 22 + 2, 3);
        GMIDlet.font.drawText(g, items[i], GameScreen.centerX, startY + i * 22, 3);
      }
    }
  }
  
  /**
   * Drops the menu, volume, arrow, car and rating images so the garbage collector can reclaim them
   * before the race. Each one is reloaded lazily the next time a screen needs it. logoImage and
   * gameOverImage are left alone.
   */
  private void releaseImages()
  {
    if (this.menuBackground != null) {
      this.menuBackground = null;
    }
    if (this.menuBtnImage != null) {
      this.menuBtnImage = null;
    }
    if (this.menuBtnSelectedImage != null) {
      this.menuBtnSelectedImage = null;
    }
    if (this.volumeBackImage != null) {
      this.volumeBackImage = null;
    }
    if (this.volumeFillImage != null) {
      this.volumeFillImage = null;
    }
    if (this.arrowLeftImage != null) {
      this.arrowLeftImage = null;
    }
    if (this.arrowRightImage != null) {
      this.arrowRightImage = null;
    }
    if (this.carImages != null)
    {
      for (int i = 0; i < this.carImages.length; i++) {
        this.carImages[i] = null;
      }
      this.carImages = null;
    }
    if (this.arrowLeftImage != null) {
      this.arrowLeftImage = null;
    }
    if (this.arrowRightImage != null) {
      this.arrowRightImage = null;
    }
    if (this.ratingBarImages != null)
    {
      for (int i = 0; i < this.ratingBarImages.length; i++) {
        this.ratingBarImages[i] = null;
      }
      this.ratingBarImages = null;
    }
    System.gc();
  }
  
  /**
   * Draws a black strip one font line tall at the bottom, with the right label anchored
   * BOTTOM|RIGHT (40) at the screen corner.
   */
  public static void drawFooter(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, GameScreen.screenHeight - GMIDlet.font.lineHeight(), GameScreen.screenWidth, GMIDlet.font.lineHeight());
    GMIDlet.font.drawText(g, GameScreen.footerRight, GameScreen.screenWidth, GameScreen.screenHeight, 40);
  }
  
  /**
   * Copies the current canvas size and centre into GameScreen on every paint, so any code that
   * positions things from those fields uses this frame's size.
   */
  public final void paint(Graphics g)
  {
    GameScreen.screenWidth = getWidth();
    GameScreen.screenHeight = getHeight();
    GameScreen.centerX = (GameScreen.screenWidth / 2);
    GameScreen.centerY = (GameScreen.screenHeight / 2);
    if (this.frameCounter < 2000) {
      this.frameCounter += 1;
    } else {
      this.frameCounter = 0;
    }
    // Music is held back on the loading and sound-prompt screens, so it starts only after the
    // player has answered the sound prompt.
    if ((this.state != 1001) && (this.state != 1002)) {
      GMIDlet.startMusic();
    }
    switch (this.state)
    {
    case 1001: 
      g.setColor(16777215);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.drawImage(this.logoImage, GameScreen.centerX, GameScreen.centerY, 3);
      // The bar advances one step every other paint. It fills 5 px per step inside a 111 x 8
      // outline inset by 1 px, so step 22 fills 110 px and exactly reaches the inner edge. Step 23
      // ends the screen.
      if (this.frameCounter % 2 == 0) {
        this.progress += 1;
      }
      if (this.progress <= 22)
      {
        g.setColor(0);
        g.drawRect(GameScreen.centerX - this.logoImage.getWidth() / 2, GameScreen.centerY + this.logoImage.getHeight() / 2 + this.logoOffset, 111, 8);
        g.setColor(16711680);
        g.fillRect(GameScreen.centerX - this.logoImage.getWidth() / 2 + 1, GameScreen.centerY + this.logoImage.getHeight() / 2 + this.logoOffset + 1, this.progress * 5, 7);
      }
      else
      {
        // Resetting progress here lets later code that reuses it start from 0.
        this.progress = 0;
        releaseLogo();
        this.state = 1002;
      }
      break;
    case 1002: 
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // The loading image was released when state 1001 ended, so the sound image loads once here.
      if (this.logoImage == null) {
        this.logoImage = GameScreen.loadImage("/sound.png");
      }
      g.drawImage(this.logoImage, GameScreen.centerX, GameScreen.centerY, 3);
      g.setColor(0);
      g.fillRect(0, GameScreen.screenHeight - GMIDlet.font.lineHeight(), GameScreen.screenWidth, GMIDlet.font.lineHeight());
      // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) place the labels over the soft keys. In
      // keyPressed, the left key turns sound off and the right key turns it on.
      GMIDlet.font.drawText(g, GameScreen.soundFooterLeft, 1, GameScreen.screenHeight, 36);
      GMIDlet.font.drawText(g, GameScreen.soundFooterRight, GameScreen.screenWidth, GameScreen.screenHeight, 40);
      break;
    case 1003: 
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // The key handler for the sound prompt releases logoImage before entering this state, so the
      // intro image loads here. Fire then moves on to the main menu.
      if (this.logoImage == null) {
        this.logoImage = GameScreen.loadImage("/intro.png");
      }
      g.drawImage(this.logoImage, GameScreen.centerX, GameScreen.centerY, 3);
      break;
    case 1004: 
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // Row 2's label is refreshed on every paint so it always matches soundOn.
      if (this.soundOn) {
        GameScreen.mainMenu[2] = GameScreen.soundOnLabel;
      } else {
        GameScreen.mainMenu[2] = GameScreen.soundOffLabel;
      }
      drawMenu(g, GameScreen.mainMenu, this.menuIndex, 50);
      if (this.soundOn)
      {
        g.drawImage(this.volumeBackImage, GameScreen.screenWidth / 2 + 37, 89, 20);
        // The clip shows 5 px of the fill image per volume step. Volume 0 to 5 gives 0 to 25 px,
        // so volume 3 shows 15 px. The clip is then restored so later drawing is not cut off.
        g.setClip(GameScreen.screenWidth / 2 + 37 + 9, 90, 5 * GMIDlet.volume, 15);
        g.drawImage(this.volumeFillImage, GameScreen.screenWidth / 2 + 37 + 9, 90, 20);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }
      break;
    case 1005: 
      // The help, records, controls and about screens draw menuBackground without loading it. They
      // are reached only from the main menu, whose drawMenu has already loaded it.
      g.drawImage(this.menuBackground, 0, 0, 20);
      TextPager.drawPage(g, GameScreen.helpText, 45, 8, 16, 146, GMIDlet.font, 20, 16777215);
      drawFooter(g);
      break;
    case 1006: 
      g.drawImage(this.menuBackground, 0, 0, 20);
      // Each pass fills two 22 px stripes in alternating shades. Three passes cover 132 px from y
      // 47, so row i starts at 47 + 44 * i.
      for (int i = 0; i < 3; i++)
      {
        g.setColor(4079166);
        g.fillRect(GameScreen.centerX - 72, 47 + (i * 22 << 1), 144, 22);
        g.setColor(2763306);
        g.fillRect(GameScreen.centerX - 72, 47 + 22 * (1 + (i << 1)), 144, 22);
      }
      g.setColor(16777215);
      // A 1 px divider 132 px tall, matching the six stripes, separates the rank column from the
      // score column.
      g.fillRect(GameScreen.centerX, 47, 1, 132);
      GMIDlet.font.drawText(g, GameScreen.rankHeader, GameScreen.centerX - 35, 60, 3);
      GMIDlet.font.drawText(g, GameScreen.recordsScoreHeader, GameScreen.centerX + 35, 60, 3);
      for (int i = 0; i < 5; i++)
      {
        String scoreText;
        if (this.scores[i] == 0) {
          scoreText = "---";
        } else {
          scoreText = String.valueOf(this.scores[i]);
        }
        String rankText = String.valueOf(i + 1);
        // Rank and score rows start one 22 px row below the header, at y 82..170.
        GMIDlet.font.drawText(g, rankText, GameScreen.centerX - 35, 60 + 22 * (i + 1), 3);
        GMIDlet.font.drawText(g, scoreText, GameScreen.centerX + 35, 60 + 22 * (i + 1), 3);
      }
      drawFooter(g);
      break;
    case 1007: 
      g.drawImage(this.menuBackground, 0, 0, 20);
      TextPager.drawPage(g, GameScreen.controlsText, 60, 8, 18, 136, GMIDlet.font, 20, 16777215);
      
      g.setColor(0);
      g.fillRect(0, GameScreen.screenHeight - GMIDlet.font.lineHeight(), GameScreen.screenWidth, GMIDlet.font.lineHeight());
      GMIDlet.font.drawText(g, GameScreen.helpFooterLeft, 1, GameScreen.screenHeight, 36);
      GMIDlet.font.drawText(g, GameScreen.footerRight, GameScreen.screenWidth, GameScreen.screenHeight, 40);
      break;
    case 1008: 
      g.drawImage(this.menuBackground, 0, 0, 20);
      TextPager.drawPage(g, GameScreen.aboutText, 50, 8, 16, 136, GMIDlet.font, 20, 16777215);
      
      drawFooter(g);
      break;
    case 1009: 
      // No fill is drawn here, because drawMenu paints the full background image first.
      drawMenu(g, GameScreen.optionsMenu, this.optionIndex, 50);
      break;
    case 1010: 
      // Loads every asset the car-selection screen uses if it is not already held, including the
      // background that releaseImages may have dropped.
      if (this.menuBackground == null) {
        this.menuBackground = GameScreen.loadImage("/menu.png");
      }
      if (this.carImages == null)
      {
        this.carImages = new Image[3];
        for (int i = 0; i < this.carImages.length; i++) {
          this.carImages[i] = GameScreen.loadImage(new StringBuffer().append("/s_").append(i + 1).append(".png").toString());
        }
      }
      if (this.arrowLeftImage == null) {
        this.arrowLeftImage = GameScreen.loadImage("/arrL.png");
      }
      if (this.arrowRightImage == null) {
        this.arrowRightImage = GameScreen.loadImage("/arrR.png");
      }
      if (this.ratingBarImages == null)
      {
        this.ratingBarImages = new Image[2];
        for (int i = 0; i < this.ratingBarImages.length; i++) {
          this.ratingBarImages[i] = GameScreen.loadImage(new StringBuffer().append("/sbar").append(i).append(".png").toString());
        }
      }
      g.drawImage(this.menuBackground, 0, 0, 20);
      GMIDlet.font.drawText(g, GameScreen.trackName, GameScreen.centerX, 40, 17);
      
      g.drawImage(this.carImages[this.carIndex], GameScreen.centerX, 40 + GMIDlet.font.lineHeight() - 2, 17);
      
      // The arrows are placed from the first car image's size, 10 px left and 15 px right of it
      // and centred on its height, so the layout assumes all three car images share that size.
      g.drawImage(this.arrowLeftImage, GameScreen.centerX - this.carImages[0].getWidth() / 2 - 10, 40 + GMIDlet.font.lineHeight() - 2 + this.carImages[0].getHeight() / 2 - this.arrowLeftImage.getHeight() / 2, 17);
      
      g.drawImage(this.arrowRightImage, GameScreen.centerX + this.carImages[0].getWidth() / 2 + 15, 40 + GMIDlet.font.lineHeight() - 2 + this.carImages[0].getHeight() / 2 - this.arrowLeftImage.getHeight() / 2, 17);
      
      GMIDlet.font.drawText(g, GameScreen.difficultyNames[this.carIndex], GameScreen.centerX, 40 + GMIDlet.font.lineHeight() - 4 + this.carImages[0].getHeight(), 17);
      
      GMIDlet.font.drawText(g, GameScreen.speedLabel, 10, 40 + (GMIDlet.font.lineHeight() << 1) - 6 + this.carImages[0].getHeight(), 20);
      
      g.drawImage(this.ratingBarImages[0], 80, 40 + (GMIDlet.font.lineHeight() << 1) - 6 + this.carImages[0].getHeight() + 4, 20);
      
      // Each rating is drawn in three steps: the empty bar image in full, a clip of width/5 *
      // rating, then the filled image inside that clip. For a bar 100 px wide and rating 3 this
      // shows 60 px. The width is divided first, so a 98 px bar shows 19 px per point.
      g.setClip(80, 40 + (GMIDlet.font.lineHeight() << 1) - 6 + this.carImages[0].getHeight() + 4, this.ratingBarImages[0].getWidth() / 5 * GameScreen.speedRatings[this.carIndex], this.ratingBarImages[0].getHeight());
      
      g.drawImage(this.ratingBarImages[1], 80, 40 + (GMIDlet.font.lineHeight() << 1) - 6 + this.carImages[0].getHeight() + 4, 20);
      
      // Restoring the full clip before the next label keeps that label and bar from being cut off.
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GMIDlet.font.drawText(g, GameScreen.handlingLabel, 10, 40 + GMIDlet.font.lineHeight() * 3 - 8 + this.carImages[0].getHeight(), 20);
      
      g.drawImage(this.ratingBarImages[0], 80, 40 + GMIDlet.font.lineHeight() * 3 - 8 + this.carImages[0].getHeight() + 4, 20);
      
      g.setClip(80, 40 + GMIDlet.font.lineHeight() * 3 - 8 + this.carImages[0].getHeight() + 4, this.ratingBarImages[0].getWidth() / 5 * GameScreen.handlingRatings[this.carIndex], this.ratingBarImages[0].getHeight());
      
      g.drawImage(this.ratingBarImages[1], 80, 40 + GMIDlet.font.lineHeight() * 3 - 8 + this.carImages[0].getHeight() + 4, 20);
      
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GMIDlet.font.drawText(g, GameScreen.accelerationLabel, 10, 40 + (GMIDlet.font.lineHeight() << 2) - 10 + this.carImages[0].getHeight(), 20);
      
      g.drawImage(this.ratingBarImages[0], 80, 40 + (GMIDlet.font.lineHeight() << 2) - 10 + this.carImages[0].getHeight() + 4, 20);
      
      g.setClip(80, 40 + (GMIDlet.font.lineHeight() << 2) - 10 + this.carImages[0].getHeight() + 4, this.ratingBarImages[0].getWidth() / 5 * GameScreen.accelerationRatings[this.carIndex], this.ratingBarImages[0].getHeight());
      
      g.drawImage(this.ratingBarImages[1], 80, 40 + (GMIDlet.font.lineHeight() << 2) - 10 + this.carImages[0].getHeight() + 4, 20);
      
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      break;
    case 1011: 
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GMIDlet.font.drawText(g, GameScreen.startText, GameScreen.centerX, GameScreen.centerY, 3);
      // The start text stays up for 20 paints. releaseImages runs on each of them but frees memory
      // only on the first, since the fields are null afterwards.
      if (this.counter < 20)
      {
        this.counter += 1;
        releaseImages();
      }
      else
      {
        this.counter = 0;
        this.state = 1012;
      }
      break;
    case 1012: 
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GMIDlet.font.drawText(g, GameScreen.startText, GameScreen.centerX, GameScreen.centerY, 3);
      // The counter guard builds the RaceCanvas once, even if this screen is painted again before
      // the display switches.
      if (this.counter == 0)
      {
        GMIDlet.raceCanvas = new RaceCanvas();
        this.progress = 0;
        GMIDlet.raceCanvas.paused = false;
        GMIDlet.display.setCurrent(GMIDlet.raceCanvas);
        this.counter = 1;
      }
      break;
    case 1013: 
      if (this.gameOverImage == null) {
        this.gameOverImage = GameScreen.loadImage("/gameover.png");
      }
      // The clip is reset before drawing, so a clip left by earlier drawing cannot cut off the
      // game-over image.
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.drawImage(this.gameOverImage, GameScreen.centerX, GameScreen.centerY, 3);
      g.setColor(0);
      g.fillRect(0, GameScreen.screenHeight - 20, GameScreen.screenWidth, 20);
      GMIDlet.font.drawText(g, GameScreen.gameOverFooter, GameScreen.screenWidth / 2, GameScreen.screenHeight - 20, 17);
      
      break;
    case 1014: 
      // The results screen drops the game-over image and tells the race canvas to unload its
      // images before the background is reloaded.
      if (this.gameOverImage != null) {
        this.gameOverImage = null;
      }
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      
      GMIDlet.raceCanvas.unloadImages();
      if (this.menuBackground == null) {
        this.menuBackground = GameScreen.loadImage("/menu.png");
      }
      g.drawImage(this.menuBackground, 0, 0, 20);
      GMIDlet.font.drawText(g, GameScreen.resultsTitle, GameScreen.screenWidth / 2, 63, 3);
      
      g.setColor(72, 72, 72);
      g.fillRect(10, 93, 150, 92);
      GMIDlet.font.drawText(g, GameScreen.timeLabel, 20, 93, 20);
      GMIDlet.font.drawText(g, this.resultTime, 110, 93, 20);
      GMIDlet.font.drawText(g, GameScreen.scoreLabel, 20, 153, 20);
      GMIDlet.font.drawText(g, this.resultScore, 110, 153, 20);
      GMIDlet.font.drawText(g, GameScreen.menuFooterLeft, 0, GameScreen.screenHeight, 36);
      GMIDlet.font.drawText(g, GameScreen.menuFooterRight, GameScreen.screenWidth, GameScreen.screenHeight, 40);
      
      break;
    case 1015: 
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // menuBackground may have been released before the race, so it is reloaded here if needed.
      if (this.menuBackground == null) {
        this.menuBackground = GameScreen.loadImage("/menu.png");
      }
      g.drawImage(this.menuBackground, 0, 0, 20);
      TextPager.drawPage(g, GameScreen.submitInfoText, 50, 8, 16, 136, GMIDlet.font, 20, 16777215);
      
      g.setColor(0);
      g.fillRect(0, GameScreen.screenHeight - GMIDlet.font.lineHeight(), GameScreen.screenWidth, GMIDlet.font.lineHeight());
      
      GMIDlet.font.drawText(g, GameScreen.soundFooterRight, 1, GameScreen.screenHeight, 36);
      
      GMIDlet.font.drawText(g, GameScreen.soundFooterLeft, GameScreen.screenWidth, GameScreen.screenHeight, 40);
      
      break;
    }
  }
  
  /**
   * Each key group matches three alternative codes (arrow, game action and number key), then acts
   * by state. A state with no case for that key ignores it.
   */
  protected final void keyPressed(int keyCode)
  {
    if ((keyCode == KeyCodes.UP_ARROW) || (keyCode == KeyCodes.GAME_UP) || (keyCode == KeyCodes.NUM_2))
    {
      switch (this.state)
      {
      case 1009: 
        // Moving up from row 0 wraps to the last row: 0 + (length - 1).
        this.optionIndex = (this.optionIndex <= 0 ? this.optionIndex + (GameScreen.optionsMenu.length - 1) : this.optionIndex - 1);
        
        break;
      case 1004: 
        this.menuIndex = (this.menuIndex <= 0 ? this.menuIndex + (GameScreen.mainMenu.length - 1) : this.menuIndex - 1);
        
        break;
      case 1005: 
      case 1007: 
      case 1008: 
      case 1015: 
        // The page number changes here without bounds; TextPager receives it when the page is
        // drawn.
        TextPager.page--;
        break;
      }
    }
    else if ((keyCode == KeyCodes.DOWN_ARROW) || (keyCode == KeyCodes.GAME_DOWN) || (keyCode == KeyCodes.NUM_8))
    {
      switch (this.state)
      {
      case 1009: 
        this.optionIndex = (this.optionIndex >= GameScreen.optionsMenu.length - 1 ? 0 : this.optionIndex + 1);
        
        break;
      case 1004: 
        this.menuIndex = (this.menuIndex >= GameScreen.mainMenu.length - 1 ? 0 : this.menuIndex + 1);
        
        break;
      case 1005: 
      case 1007: 
      case 1008: 
      case 1015: 
        TextPager.page++;
        break;
      }
    }
    else if ((keyCode == KeyCodes.LEFT_ARROW) || (keyCode == KeyCodes.GAME_LEFT) || (keyCode == KeyCodes.NUM_4))
    {
      switch (this.state)
      {
      case 1004: 
        if ((this.menuIndex == 2) && 
          (this.soundOn) && 
          (GMIDlet.volume > 0))
        {
          // The volume stays within 0 to 5 because of these checks, and multiplying by 20 maps it
          // to VolumeControl levels 0 to 100.
          GMIDlet.volume -= 1;
          GMIDlet.volumeControl.setLevel(GMIDlet.volume * 20);
        }
        break;
      case 1010: 
        // Moving left steps 0 to -1, and the next check turns -1 into 2, so the selection wraps to
        // the last car.
        if (this.carIndex != -1) {
          this.carIndex -= 1;
        }
        if (this.carIndex == -1) {
          this.carIndex = 2;
        }
        break;
      }
    }
    else if ((keyCode == KeyCodes.RIGHT_ARROW) || (keyCode == KeyCodes.GAME_RIGHT) || (keyCode == KeyCodes.NUM_6))
    {
      switch (this.state)
      {
      case 1004: 
        if ((this.menuIndex == 2) && 
          (this.soundOn) && 
          (GMIDlet.volume < 5))
        {
          GMIDlet.volume += 1;
          GMIDlet.volumeControl.setLevel(GMIDlet.volume * 20);
        }
        break;
      case 1010: 
        // Moving right steps 2 to 3, and the next check turns 3 into 0.
        if (this.carIndex != 3) {
          this.carIndex += 1;
        }
        if (this.carIndex == 3) {
          this.carIndex = 0;
        }
        break;
      }
    }
    else if ((keyCode == KeyCodes.FIRE_ARROW) || (keyCode == KeyCodes.GAME_FIRE) || (keyCode == KeyCodes.NUM_5))
    {
      switch (this.state)
      {
      case 1009: 
        switch (this.optionIndex)
        {
        case 0: 
          // The menu images are released before the display goes back to the race canvas, which
          // does not use them.
          this.releaseImages();
          GMIDlet.raceCanvas.paused = false;
          GMIDlet.display.setCurrent(GMIDlet.raceCanvas);
          break;
        case 1: 
          GMIDlet.raceCanvas.unloadImages();
          resetRace();
          this.state = 1010;
          break;
        case 2: 
          GMIDlet.raceCanvas.unloadImages();
          resetRace();
          this.state = 1004;
          break;
        case 3: 
          resetRace();
          quit();
        }
        
        break;
      case 1004: 
        switch (this.menuIndex)
        {
        // Main-menu rows: 0 car selection, 1 help, 2 sound toggle, 3 records, 4 controls, 5 about,
        // 6 quit.
        case 0: 
          this.state = 1010;
          break;
        case 6: 
          quit();
          break;
        case 1: 
          this.state = 1005;
          break;
        case 2: 
          if (this.soundOn)
          {
            this.soundOn = false;
            GMIDlet.stopMusic();
          }
          else
          {
            this.soundOn = true;
            GMIDlet.startMusic();
          }
          break;
        case 3: 
          this.state = 1006;
          break;
        case 4: 
          this.state = 1007;
          break;
        case 5: 
          this.state = 1008;
        }
        
        break;
      case 1003: 
        this.state = 1004;
        break;
      case 1010: 
        // Zeroing the counter makes the start screen count a full 20 paints.
        this.counter = 0;
        this.state = 1011;
        break;
      case 1013: 
        // The race score is copied into Storage before the entry screen's submit call, and the
        // results screen follows.
        Storage.score = this.score;
        GMIDlet.entryScreen.submit();
        this.state = 1014;
      }
    }
    else if ((keyCode == KeyCodes.SOFT_LEFT) || (keyCode == KeyCodes.GAME_SOFT_LEFT) || (keyCode == Canvas.KEY_POUND))
    {
      switch (this.state)
      {
      case 1005: 
      case 1006: 
      case 1007: 
      case 1008: 
        this.state = 1004;
        break;
      case 1014: 
        this.state = 1015;
        break;
      case 1015: 
        Storage.score = this.score;
        GMIDlet.display.setCurrent(GMIDlet.entryScreen);
        break;
      // Left soft key on the sound prompt: sound off. The right-key branch below sets it on. Both
      // release the prompt image and go to the intro.
      case 1002: 
        this.releaseLogo();
        this.soundOn = false;
        GMIDlet.stopMusic();
        this.state = 1003;
      }
    }
    else if ((keyCode == KeyCodes.SOFT_RIGHT) || (keyCode == KeyCodes.GAME_SOFT_RIGHT) || (keyCode == Canvas.KEY_STAR))
    {
      switch (this.state)
      {
      case 1015: 
      case 1014: 
        this.state = 1004;
        break;
      case 1007: 
        // The high-score screen is created the first time it is needed and reused after that.
        if (GMIDlet.highScores == null) {
          GMIDlet.highScores = new HighScoreScreen();
        }
        GMIDlet.display.setCurrent(GMIDlet.highScores);
        break;
      case 1002: 
        this.releaseLogo();
        this.soundOn = true;
        this.state = 1003;
      }
    }
  }
  
  /**
   * Follows the same rule as paint: music resumes on return only after the sound prompt has been
   * passed.
   */
  protected final void showNotify()
  {
    if ((this.state != 1001) && (this.state != 1002)) {
      GMIDlet.startMusic();
    }
  }
  
  /**
   * Music stops whenever this canvas is hidden, including when the race canvas takes over the
   * display.
   */
  protected final void hideNotify()
  {
    GMIDlet.stopMusic();
  }
  
  /**
   * Unpauses the race canvas and calls its reset. The options menu calls this before leaving for
   * car selection, the main menu or quit.
   */
  public static void resetRace()
  {
    GMIDlet.raceCanvas.paused = false;
    if (GMIDlet.raceCanvas != null) {
      GMIDlet.raceCanvas.reset();
    }
  }
  
  /**
   * Puts the race's score into the five-slot table, highest first, and saves the record in the
   * format the constructor reads. A score no higher than all five changes nothing.
   */
  public static void saveRecords()
  {
    MainCanvas menu = GMIDlet.menuCanvas;
    // Finds the first slot the score beats, shifts the lower slots down by one, and drops the
    // last. For scores 900, 500, 300, 0, 0 and a score of 600: i is 1, and the table becomes 900,
    // 600, 500, 300, 0.
    for (int i = 0; i < menu.scores.length; i++) {
      if (menu.score > menu.scores[i])
      {
        for (int j = menu.scores.length - 1; j > i; j--) {
          menu.scores[j] = menu.scores[j - 1];
        }
        menu.scores[i] = menu.score;
        break;
      }
    }
    // The separators and their order must match the constructor's parsing exactly, ending with '$'
    // after the session key.
    Storage.data = new StringBuffer().append(menu.names[0]).append('@').append(menu.scores[0]).append('/')
      .append(menu.names[1]).append('*').append(menu.scores[1]).append('~')
      .append(menu.names[2]).append('^').append(menu.scores[2]).append('(')
      .append(menu.names[3]).append(')').append(menu.scores[3]).append('!')
      .append(menu.names[4]).append('#').append(menu.scores[4]).append('%')
      .append(GameScreen.sessionId).append('&').append(GameScreen.sessionKey).append('$').toString();
    Storage.save();
  }
  
  /**
   * The game timer is cancelled before the MIDlet is destroyed, so no further timer tasks run
   * during shutdown.
   */
  private static void quit()
  {
	    if (GMIDlet.gameTimer != null)
	    {
	      GMIDlet.gameTimer.cancel();
	      GMIDlet.gameTimer = null;
	    }
	    GMIDlet.midlet.destroyApp(true);
	    GMIDlet.midlet.notifyDestroyed();
  }
}
