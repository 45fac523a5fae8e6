/*
 * Sets up and runs a battle game state. The constructor only fills in defaults. load() reads the
 * shared resources, HUD sprites and a label for each of three save slots, reporting progress
 * through setLoadStep. loadSprites() builds the unit sheets, map tiles and effect sprites the
 * first time it is called. buildSaveData() writes the board, players, units and flags into one
 * byte array, and load() reads that array's header back to label each slot. Digit keys pressed in
 * phase 1 collect in inputBuffer and are compared with checkCodes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Keeps battle state in public fields that other classes read and write directly. phase starts at
 * 4 in the constructor, becomes 20 at the end of load and 1 in loadSprites, and onDigitKey
 * responds only in phase 1.
 */
public final class Battle extends GameState {

   private boolean paused;
   public static byte rowHeight;
   public int originX;
   public int height;
   public int originY;
   public int baseY;
   public byte fadeLevel;
   public static int lowLimit;
   public static int highLimit;
   public String[] menuLabels = {
         GameState.text(7), GameState.text(8), GameState.text(9), GameState.text(10), GameState.text(11)
   };
   public String[] optionLabels = {
         GameState.text(12), GameState.text(13), GameState.text(14), GameState.text(16), GameState.text(17),
         GameState.text(37), GameState.text(38)
   };
   public Sprite propertySprite;
   public static String[] bannerTexts = {
         GameState.text(53), GameState.text(54)
   };
   public static String[] hintTexts = {
         GameState.text(57), GameState.text(58), GameState.text(59), GameState.text(60), GameState.text(61),
         GameState.text(62), GameState.text(63)
   };
   public static String[] itemNames = {
         GameState.text(55), GameState.text(56)
   };
   public static short[] levelLimits = new short[]{20, 50};
   public String[] mainMenuLabels = {
         GameState.text(1), GameState.text(2), GameState.text(3), GameState.text(4), GameState.text(5),
         GameState.text(6)
   };
   public String[] helpLabels = {
         GameState.text(18), GameState.text(19)
   };
   /**
    * Row 0 becomes cursorSprite's frame sequence and row 3 cursorShadow's, both set in
    * loadSprites.
    */
   public final static byte[][] spriteFrames = {
         {0, 1}, {2, 3, 4}, {0, 1}, {5}
   };
   public long elapsedTime;
   public long frameTime;
   public final static int[] colorPalette = {10526880, 7865105, 136540, 39473, 16754};
   public Sprite[] sprites;
   /**
    * animTable and actionTable each have 21 entries, the same count as levelNames.
    */
   public final static byte[] animTable = {0, 0, 0, 0, 0x5, 0, 0, 0x3, 0x5, 0x1,
         0, 0, 0x2, 0x2, 0x5, 0x2, 0, 0, 0x2, 0x2, 0x2};
   public final static byte[] actionTable = {1, 1, 1, 100, 3, 2, 100, 2, 3, 2,
         100, 100, 1, 2, 5, 2, 100, 1, 2, 2, 5};
   public int levelOffset;
   public Bitmap[] mapSprites;
   /**
    * The two rows have different lengths, so a column index must be checked against the length of
    * the row it reads from.
    */
   public byte[][] levelTable = {
         {13, 14, 15, 14, 13, 13, 14, 0x3, 0x3, 0x3, 0x3, 0x3, 0x5, 0x2,
               0x2, 0x2, 0x7, 0xa, 0x1, 0x1, 0xa, 0xd, 0xd, 0x1, 0x1, 0x3,
               0x3, 0x3, 0x5, 5, 2, 2, 2, 7, 10, 10, 10, 10, 10, 10, 10,
               10, 0x11, 10, 0x3, 8, 8, 2, 2, 2, 16},
         {13, 14, 14, 7, 6, 6, 6, 1, 0, 14, 14, 18, 6, 6, 6, 1, 14, 14,
               10, 0, 1, 7, 1, 1, 10, 10, 10, 10, 10, 10, 7, 1, 10, 10, 10,
               10, 7, 7, 0, 1, 10, 10, 10, 10, 10, 10, 10, 6}
   };
   /**
    * There are 21 entries, and texts 114 and 119 each appear twice, so two pairs of entries show
    * the same name.
    */
   public String[] levelNames = {
         GameState.text(101), GameState.text(102), GameState.text(103), GameState.text(104), GameState.text(105),
         GameState.text(106), GameState.text(107), GameState.text(108), GameState.text(109), GameState.text(110),
         GameState.text(111), GameState.text(112), GameState.text(113), GameState.text(114), GameState.text(115),
         GameState.text(116), GameState.text(117), GameState.text(118), GameState.text(119), GameState.text(114),
         GameState.text(119)
   };
   public int pixelWidth;
   public int pixelHeight;
   public int cameraX;
   public int cameraY;
   public int cursorX;
   public int cursorY;
   public Bitmap[][] mapImages;
   public int moveCount;
   public Sprite cursorSprite;
   public Sprite cursorShadow;
   public Sprite sideArrowSprite;
   public Sprite arrowSprite;
   public Sprite border;
   public Sprite leftPanel;
   public Sprite healthBarSprite;
   public Sprite sparkSprite;
   public Sprite damageSprite;
   public Sprite addHpSprite;
   public Sprite critSprite;
   public Sprite portraitSprite;
   public int cellCursorX;
   public int cellCursorY;
   public byte[][] tileLayout;
   public byte state;
   public byte subState;
   public long stateTime;
   public int mode;
   public int modeStep;
   public Unit[] units;
   public Unit selectedUnit;
   public int selectedX;
   public int selectedY;
   public byte[][] tileFlags;
   public boolean moving;
   public boolean animating;
   public boolean active;
   private boolean redrawMap;
   public Vector pieces;
   public Vector pathList;
   public int effectCount;
   public long effectTime;
   public byte playerCount;
   public byte[] layerLinks;
   public byte[] heroLevels;
   public byte[] cellX;
   public byte currentPlayer;
   public short comboCount;
   public Unit[] castles;
   public Unit[][] pieceGrid;
   public int[] unitCounts;
   public int[] pieceOffsets;
   public byte[][] cellCoords;
   public byte[] cellFlags;
   public MenuItem infoLabel;
   public Vector activeEffects;
   public Vector finishedEffects;
   public Unit attackTarget;
   public Unit defender;
   public Sprite bannerSprite;
   public long attackStartTime;
   public Unit actingUnit;
   public boolean canPlay;
   public boolean actionPending;
   public byte phase;
   public Bitmap bigMapImage;
   public int selectionIndex;
   public boolean autoPlay;
   public int jumpOffset;
   public int damageStep;
   public long damageStartTime;
   public Unit attacker;
   public Unit counterTarget;
   public boolean ready;
   public int animFrame;
   public boolean busy;
   public MenuItem helpPanel;
   public MenuItem helpList;
   public MenuItem helpText;
   public MenuItem banner;
   public int aiPhase;
   public MenuItem statusLabel;
   public boolean locked;
   public int flag;
   public byte[][] cellPairs;
   public byte[][] targetPairs;
   public Bitmap menuBackground0;
   public Bitmap menuBackground1;
   public Bitmap[] fonts;
   public Unit focusUnit;
   public Sprite hudIcons;
   public Sprite smallHudIcons;
   public boolean dimmed;
   public int cameraShiftX;
   public Sprite miniIconSprite;
   public Sprite[] extraSprites;
   public Sprite bigSmokeSprite;
   public MenuItem messageLabel;
   public MenuItem[] labelArray;
   public Sprite alphaSprite;
   public int alphaFrame;
   public boolean overlayActive;
   public boolean overlayShown;
   public boolean overlayDone;
   public Vector eventQueue;
   public Sprite levelUpSprite;
   public Sprite levelEndSprite;
   public int levelUpTimer;
   public MenuItem headerLabel;
   public MenuItem footerLabel;
   public MenuItem purchaseNote;
   public MenuItem summaryPanel;
   public MenuItem nameLabel;
   public MenuItem detailLabel;
   public MenuItem promptLabel;
   public Sprite arrowIconSprite;
   public Unit cursor;
   public int saveSlot;
   public String heroName;
   public String[] optionNames;
   public byte[] optionIndex;
   public MenuItem loadPanel;
   public MenuItem slotPanel;
   public MenuItem recordHeader;
   public MenuItem recordBody;
   public MenuItem confirmPanel;
   public MenuItem nextScreen;
   public MenuItem notice;
   public int loadStep;
   public final static String[] checkCodes = {
         "14281428", "18241824"
   };
   /**
    * Ten groups, two of which hold two ids instead of one.
    */
   private byte[][] itemGroups = {{25}, {78}, {26}, {24, 43}, {14}, {45, 71}, {14}, {41}, {23}, {27}};
   public StringBuffer inputBuffer;
   public static String[] modeNames;
   public Unit activeUnit;
   public int aiDelay;
   public int aiSpeed;
   public boolean aiWaiting;
   public int scrollX;
   public int scrollY;
   public int scrollTargetX;
   public int scrollTargetY;
   public int scrollSpeed;
   public Bitmap dialogImage;
   public Sprite wenziSprite;
   public Bitmap caidanImage;
   public String[] dialogLines;
   public boolean dialogVisible;
   public byte dialogType;
   public int dialogX;
   public int dialogY;
   public int dialogLine;
   public int cellSize;
   public int cellSpan;
   public int cellHalf;
   /**
    * Declared final without a value, so the static block must assign it exactly once.
    */
   public static final byte[] terrainCosts;
   public byte viewMode;
   public int moveTargetX;
   public int moveTargetY;
   public Unit movingUnit;
   public Unit targetUnit;
   public Unit escortUnit;
   public int moveStep;
   public long moveStartTime;
   public int[] movePath;
   public int movePathLength;
   public Vector moveQueue;
   public int moveIndex;
   public MenuItem tipLabel;
   public int currentLevelId;
   public boolean hasSound;
   public boolean waiting;
   public int targetCellX;
   public int targetCellY;
   public int targetIndex;
   public Animation enterAnimation;
   public Animation exitAnimation;
   public long animationStartTime;
   public boolean animationRunning;
   public Vector pendingActions;
   public boolean orderPending;
   public long orderTime;
   public long bonusTime;
   public boolean bonusActive;
   public boolean introPlaying;
   public boolean quitRequested;
   public int introStep;
   public Display display;
   public MenuItem confirmLabel;
   public MenuItem cancelLabel;
   private boolean boardReady;
   private int flipPhase;
   private Unit pendingUnit;
   private boolean cellOccupied;
   private int battleRound;
   private int battleScore;
   private Unit[] battleUnits;
   private boolean battleOver;
   private String cellName;
   private int cellKind;
   private int cellFrame;
   private byte cellDepth;
   private byte cellType;
   private Bitmap cellSprite;
   private boolean choiceMade;
   private byte useItemId;
   public Sprite layout;
   public MenuItem menuDialog;
   public MenuItem menuHint;
   private boolean canSelect;
   private Bitmap bannerIcon;
   public MenuItem creditTitle;
   public MenuItem creditText;
   public Bitmap xiaoshouImage;
   public Bitmap enemyImage;

   /**
    * Seven bytes, written one per byte at the end of buildSaveData; phaseValues also has seven
    * entries.
    */
   private byte[] flags = {0, 0, 0, 0, 0, 0, 0};
   /**
    * menuActionIds and keyTable have the same shape: one row of three entries, then four rows of
    * one.
    */
   private byte[][] menuActionIds = {{8, 11, 14}, {1}, {11}, {11}, {16}};
   private byte[][] keyTable = {{0, 1, 2}, {3}, {4}, {5}, {6}};
   private byte[] phaseValues = {20, 22, 24, 42, 22, 46, 46};
   private byte matchIndex;
   private int barHeight;
   private byte animPhase;
   private boolean cancelled;
   public int[][] damageTable;
   public int damageBase;
   public Unit commanderA;
   public Unit commanderB;
   public Unit baseUnit;
   public Unit enemyHero;
   public int jumpStage;
   private int animLength;
   public boolean dirty;
   private Sprite pointSprite;
   private boolean ignoreKeys;
   private int infoY;
   public static String[] dayNames;
   // Each method does its work only while its key matches IntegrityCheck.expected.
   public static int integrityKey0 = 19347;
   public static int integrityKey1 = 31171;
   public static int integrityKey2 = 28308;
   public static int integrityKey3 = 34299;
   public static int integrityKey4 = 34340;
   public static int integrityKey5 = 55137;
   public static int integrityKey6 = 9629;
   public static int integrityKey7 = 1977;

   static {
      rowHeight = 32;
      lowLimit = 1024;
      highLimit = 2048;
      byte[] pair = {1, 2};
      // Eleven names from texts 90 to 100. formatSaveLabel picks one by the mode byte read from a
      // save, so a saved mode must lie between 0 and 10.
      modeNames = new String[] {
            GameState.text(90), GameState.text(91), GameState.text(92), GameState.text(93), GameState.text(94),
            GameState.text(95), GameState.text(96), GameState.text(97), GameState.text(98), GameState.text(99),
            GameState.text(100)
      };
      terrainCosts = new byte[] {0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3};
      // Fills 26 entries from texts 64 to 89 in order.
      dayNames = new String[26];
      for (int i = 0; i < 26; i++)
         dayNames[i] = GameState.text(64 + i);
   }

   /**
    * Only sets defaults and keeps the Display; nothing is loaded until load() and loadSprites()
    * run.
    */
   public Battle(Display disp) {
      cellName = "";
      canSelect = true;
      boardReady = true;
      flipPhase = 0;
      moveCount = 0;
      elapsedTime = 0L;
      moving = false;
      animating = false;
      active = true;
      pieces = new Vector();
      playerCount = 2;
      layerLinks = new byte[5];
      heroLevels = new byte[4];
      cellX = new byte[4];
      currentPlayer = 0;
      pieceOffsets = new int[2];
      cellCoords = new byte[4][2];
      cellFlags = new byte[4];
      activeEffects = new Vector();
      finishedEffects = new Vector();
      canPlay = false;
      actionPending = false;
      autoPlay = false;
      ready = false;
      busy = false;
      aiPhase = 8;
      locked = false;
      dimmed = true;
      extraSprites = new Sprite[0];
      eventQueue = new Vector(2);
      saveSlot = 0;
      inputBuffer = new StringBuffer();
      activeUnit = null;
      aiDelay = 12;
      aiSpeed = 1;
      cellSize = 20;
      cellSpan = 8;
      // With cellSpan 8, this gives 4.
      cellHalf = cellSpan >> 1;
      viewMode = 0;
      hasSound = false;
      waiting = false;
      targetCellX = -1;
      targetCellY = -1;
      targetIndex = 0;
      pendingActions = new Vector();
      orderPending = false;
      // Starting phase; load() later changes it to 20.
      phase = 4;
      display = disp;
   }

   /**
    * Does nothing if key 1 does not match. Otherwise it moves loadStep from 0 up to 100 and ends
    * by setting phase to 20.
    */
   public final void load() throws Exception {
      if (integrityKey1 != IntegrityCheck.expected[1]) {
         return;
      }
      // Each call stores a progress value and flushes the game, so the shown value only rises
      // through the load; calls placed back to back simply jump the value forward.
      setLoadStep(0);
      Resources.loadAll();
      setLoadStep(18);
      bigMapImage = new Bitmap("bigMap", true);
      setLoadStep(19);
      bannerIcon = new Bitmap("logobg", true);
      setLoadStep(22);
      MenuItem.host = this;
      setLoadStep(29);
      GameState.init();
      setLoadStep(30);
      Resources.resetAll();
      setLoadStep(32);
      Resources.initAll();
      // Loads each resource page in turn and reports 32 plus the page index after each one.
      for (int i = 0; i < Resources.pages.length; i++) {
         Resources.loadPage(i);
         setLoadStep(32 + i);
      }
      hudIcons = new Sprite("hud_icons", (byte)3, (byte)0,(byte) 13, (byte) 16, true);
      setLoadStep(38);
      smallHudIcons = new Sprite("hud_icons_2", (byte)2, (byte)0, (byte)11, (byte)11, true);
      setLoadStep(40);
      arrowSprite = new Sprite("arrow", (byte)2, (byte)2,(byte) 14, (byte) 8, true);
      setLoadStep(42);
      sideArrowSprite = new Sprite("side_arrow", (byte)2, (byte)2, (byte)8, (byte)14, true);
      setLoadStep(44);
      border = new Sprite("buttons", (byte)4, (byte)2, (byte)14, (byte)12, true);
      setLoadStep(46);
      leftPanel = new Sprite("menub", (byte)8, (byte)2, (byte)11, (byte)8, true);
      setLoadStep(48);
      menuBackground0 = new Bitmap("menuBG0", true);
      menuBackground1 = new Bitmap("menuBG1", true);
      setLoadStep(50);
      setLoadStep(52);
      // Keeps only the frame array of the sprite sheet, not the Sprite itself.
      fonts = new Sprite("menuWord", (byte)12, (byte)2, (byte)29, (byte)11, true).frames;
      setLoadStep(54);
      alphaSprite = new Sprite("alpha", (byte)4, (byte)0, (byte)24, (byte)24, true);
      setLoadStep(56);
      wenziSprite = new Sprite("wenzi", (byte)6, (byte)2, (byte)49, (byte)13, true);
      setLoadStep(58);
      caidanImage = new Bitmap("caidan", true);
      setLoadStep(62);
      setLoadStep(64);
      // Keeps the 21 frames of sheet "m" as a Bitmap array.
      mapSprites = new Sprite("m", (byte)21, (byte)0, (byte)10, (byte)10, true).frames;
      setLoadStep(70);
      miniIconSprite = new Sprite("mini_icons", (byte)4, (byte)2, (byte)10, (byte)10, true);
      setLoadStep(72);
      levelOffset = 40;
      // originX holds the screen width and originY half of it; height holds the screen height and
      // baseY half of it.
      originX = screenWidth;
      height = screenHeight;
      originY = originX >> 1;
      baseY = height >> 1;
      // number of 16-pixel rows, rounded up
      barHeight = height >> 4;
      // For example, a height of 220 gives 13 from the shift; 13 × 16 = 208 is less than 220, so
      // barHeight becomes 14, while a height of 208 stays at 13.
      if (barHeight << 4 < height) barHeight++;
      selectionIndex = 0;
      loadSettings();
      setLoadStep(74);
      try {
         // A missing or unreadable settings record is ignored so loading goes on; the bytes
         // returned here are not kept.
         Resources.readRecord("settings", 1);
      } catch (Exception e) {
      }

      setLoadStep(76);
      setLoadStep(84);

      optionNames = new String[3];
      optionIndex = new byte[3];
      // optionIndex stays -1 for an empty slot, and that slot's label becomes text 21 wrapped in
      // newlines.
      for (int slot = 0; slot < 3; slot++) {
         optionIndex[slot] = -1;
         byte[] save = null;
         try {
            // If the read throws, save stays null and the slot counts as empty, the same as a
            // zero-length record.
            save = Resources.readRecord("save", slot);
         } catch (Exception e) {
         }

         if (save != null && save.length != 0) {
            // Reads only the header that buildSaveData writes: fade level, mode, player count,
            // current player, hero level, then comboCount as a short. Anything after that is
            // skipped.
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(save));
            ds.readByte();
            byte savedMode = ds.readByte();
            ds.readByte();
            ds.readByte();
            byte savedHeroLevel = ds.readByte();
            short savedCount = ds.readShort();
            ds.close();
            optionIndex[slot] = savedHeroLevel;
            // The label shows the saved mode's name and the saved comboCount.
            optionNames[slot] = formatSaveLabel(savedMode, savedCount);
         } else {
            optionNames[slot] = "\n " + GameState.text(21) + "\n ";
         }
      }

      setLoadStep(90);
      setLoadStep(96);
      setLoadStep(100);
      phase = 20;
   }

   /**
    * Does nothing if key 5 does not match. Otherwise it stores the step and calls
    * GameState.game.flush() each time.
    */
   private void setLoadStep(int step) {
      if (integrityKey5 != IntegrityCheck.expected[5]) {
         return;
      }
      this.loadStep = step;
      GameState.game.flush();
   }

   /**
    * Returns null if key 7 does not match. Otherwise it puts the mode name on the first line and
    * text 35, formatted with savedCount + 1, on the second; a saved count of 4 shows as 5.
    */
   private static String formatSaveLabel(int modeIndex, int savedCount) {
      if (integrityKey7 != IntegrityCheck.expected[7]) {
         return null;
      }
      String name = modeNames[modeIndex];
      String number = "" + (savedCount + 1);
      return name + "\n" + GameState.format(35, number);
   }

   /**
    * Returns true only when dimmed is set (the constructor sets it to true) and this object is
    * GameState.game.current.
    */
   private boolean isActive() {
      if (integrityKey0 != IntegrityCheck.expected[0]) {
         return false;
      }
      if (dimmed && GameState.game.current == this)
         return true;
      else
         return false;
   }

   /**
    * Runs System.gc() before the early return, so every call triggers a collection even after the
    * sprites exist. The sprites themselves are built only while the sprites array is still null.
    */
   private void loadSprites() throws Exception {
      if (integrityKey2 != IntegrityCheck.expected[2]) {
         return;
      }
      System.gc();
      if (sprites != null) return;
      baseY = height >> 1;
      phase = 1;
      Unit.loadConfig(this);

      sprites = new Sprite[15];
      for (byte zIndex = 0; zIndex < 15; zIndex++) {
         // Builds fifteen unit sheets, manT0 to manT14. Sheet 7 passes 28 and 29 where the others
         // pass 24 and 24.
         Sprite sprite = new Sprite("manT" + zIndex, (byte)6, (byte)2, (byte)(zIndex == 7 ? 28 : 24), (byte)(zIndex == 7 ? 29 : 24), true);
         sprites[zIndex] = sprite;
      }

      // Raises the value of 40 that load() set to 41.
      levelOffset = 41;
      mapImages = new Bitmap[2][];
      // Builds map1 first with 48 and then map0 with 51, keeping only each sheet's frames.
      for (byte i = 1; i >= 0; i--) {
         mapImages[i] = new Sprite("map" + i, (byte)(i == 1 ? 48 : 51), (byte)2, (byte)24, (byte)24, true).frames;
      }

      enemyImage = new Bitmap("enemy", true);
      portraitSprite = new Sprite("portrait", (byte)11, (byte)0, (byte)70, (byte)90, true);
      layout = new Sprite("menu", (byte)2, (byte)0,(byte) 100, (byte) 75, true);
      xiaoshouImage = new Bitmap("xiaoshou", true);
      cursorSprite = new Sprite("cursor", (byte)6, (byte)0, (byte)18, (byte)18, true);
      sparkSprite = new Sprite("spark", (byte)6, (byte)2, (byte)24, (byte)24, true);
      healthBarSprite = new Sprite("smoke", (byte)4, (byte)2, (byte)21, (byte)20, true);
      damageSprite = new Sprite("redspark", (byte)6, (byte)2, (byte)20, (byte)20, true);
      addHpSprite = new Sprite("addhp", (byte)5, (byte)2, (byte)22, (byte)37, true);
      critSprite = new Sprite("kingatack", (byte)5, (byte)2, (byte)29, (byte)40, true);
      levelEndSprite = new Sprite("levele", (byte)6, (byte)2, (byte)24, (byte)36, true);
      arrowIconSprite = new Sprite("arrow_icons", (byte)2, (byte)0, (byte)7, (byte)7, true);
      levelUpSprite = new Sprite("levelup", (byte)1, (byte)0, (byte)47, (byte)11, true);
      propertySprite = new Sprite("property", (byte)2, (byte)2, (byte)17, (byte)24, true);
      cursorSprite.setFrameSequence(spriteFrames[0]);
      // The shadow is made from the cursor sprite and then given the single-frame sequence of row
      // 3.
      cursorShadow = new Sprite(cursorSprite);
      cursorShadow.setFrameSequence(spriteFrames[3]);
      bigSmokeSprite = new Sprite("b_smoke", (byte)4, (byte)0, (byte)13, (byte)10, true);
      pointSprite = new Sprite("point", (byte)1, (byte)0, (byte)17, (byte)19, true);
   }

   /**
    * Does nothing if key 6 does not match. It also returns unless fadeLevel is 0, phase is 1 and
    * state is 0.
    */
   public final void onDigitKey(int digit) {
      if (integrityKey6 != IntegrityCheck.expected[6]) {
         return;
      }
      if (fadeLevel != 0 || phase != 1 || state != 0) {
         return;
      }

      inputBuffer.append(digit);
      String typed = inputBuffer.toString();
      boolean partial = false;
      // Each code is checked for an exact match, which applies its effect, or for starting with
      // what has been typed so far, which keeps the buffer.
      for (int i = 0; i < checkCodes.length; i++) {
         if (typed.equals(checkCodes[i])) {
            // The first code changes currentLevelId according to mode (8 gives 9, 2 gives 32, 7
            // gives 20); in any other mode it calls skipLevel().
            if (i == 0) {
               if (mode == 8) {
                  currentLevelId = 9;
               }
               else if (mode == 2) {
                  currentLevelId = 32;
               }
               else if (mode == 7) {
                  currentLevelId = 20;
               }
               else {
                  skipLevel();
               }
            }
            else if (i == 1) {
               // The second code adds 1000 to the current player's pieceOffsets entry, which
               // buildSaveData later writes as a short.
               pieceOffsets[currentPlayer] += 1000;
            }
         }
         else if (checkCodes[i].startsWith(typed)) {
            partial = true;
         }
      }
      // The buffer is cleared when no code starts with the typed text, which also happens right
      // after a full match. The digit that broke the match is dropped too, so the next attempt
      // starts with the following key.
      if (!partial) {
         inputBuffer = new StringBuffer();
      }
   }

   /**
    * Only sets the flag; acting on it is left to whatever code reads quitRequested.
    */
   public final void requestQuit() {
      if (integrityKey5 != IntegrityCheck.expected[5]) {
         return;
      }
      quitRequested = true;
   }

   /**
    * Returns null if key 6 does not match. The byte order here must stay the same as the header
    * load() reads, and as whatever reads the full record back.
    */
   private byte[] buildSaveData() throws Exception {
      if (integrityKey6 != IntegrityCheck.expected[6]) {
         return null;
      }
      // Copies the live cursor into the current player's entry first, so the saved position is up
      // to date.
      cellCoords[currentPlayer][0] = (byte)cellCursorX;
      cellCoords[currentPlayer][1] = (byte)cellCursorY;
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      DataOutputStream os = new DataOutputStream(bo);
      os.writeByte(fadeLevel);
      os.writeByte(mode);
      os.writeByte(playerCount);
      os.writeByte(currentPlayer);
      os.writeByte(heroLevels[currentPlayer]);
      os.writeShort(comboCount);
      // This header part (level id, aiPhase) follows the fields load() reads for the slot label.
      os.writeShort(currentLevelId);
      os.writeByte(aiPhase);
      // playerCount is written a second time here, right before the per-player records it counts.
      os.writeByte(playerCount);

      // Each player record holds cellX, cellFlags, pieceOffsets as a short, then two coordinate
      // bytes.
      for (int j = 0; j < playerCount; j++) {
         os.writeByte(cellX[j]);
         os.writeByte(cellFlags[j]);
         os.writeShort(pieceOffsets[j]);
         os.writeByte(cellCoords[j][0]);
         os.writeByte(cellCoords[j][1]);
      }
      os.writeByte(moveCount);

      // Writes one tile byte for each coordinate pair in cellPairs, so tileLayout and cellPairs
      // must both be set before saving.
      for (int j = 0; j < cellPairs.length; j++) {
         os.writeByte(tileLayout[cellPairs[j][0]][cellPairs[j][1]]);
      }

      // A count byte is followed by one record per unit in pieces, written in order.
      os.writeByte(pieces.size());
      int npc = pieces.size();
      for (int j = 0; j < npc; j++) {
         Unit nr = (Unit)pieces.elementAt(j);
         os.writeByte(nr.type);
         os.writeByte(nr.side);
         os.writeByte(nr.state);
         os.writeByte(nr.flags);
         os.writeByte(nr.health);
         os.writeByte(nr.level);
         os.writeByte(nr.mobility);
         os.writeShort(nr.experience);
         os.writeShort(nr.tileX);
         os.writeShort(nr.tileY);
         os.writeByte(nr.drawOffsetX);
         os.writeByte(nr.drawOffsetY);
         os.writeByte(nr.nameIndex);
         for (byte k = 0; k < 2; k++) os.writeByte(nr.counts[k]);
         // Units of type 10 also store spare, plus 1 if the unit is its side's entry in castles
         // and 0 otherwise.
         if (nr.type == 10) {
            os.writeShort(nr.spare);
            os.writeByte(castles[nr.side] != nr ? (byte)0 : (byte)1);
         }
      }

      for (int j = 0; j < flags.length; j++) {
         os.writeByte(flags[j]);
      }

      // Both flags are written inverted: 0 when the field is true and 1 when it is false.
      os.writeByte(hasSound ? (byte)0 : (byte)1);
      os.writeByte(ignoreKeys ? (byte)0 : (byte)1);
      if (ignoreKeys) {
         // write() keeps only the low 8 bits, so each position is stored as its index divided by
         // 24, taking 2 bytes in all.
         os.write(pointSprite.posX / 24);
         os.write(pointSprite.posY / 24);
      }

      // The array is taken before close(); ByteArrayOutputStream still returns everything written
      // so far.
      byte[] result = bo.toByteArray();
      os.close();
      return result;
   }
}
