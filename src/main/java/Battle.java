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
import javax.microedition.lcdui.Graphics;


/**
 * Keeps battle state in public fields that other classes read and write directly. phase starts at
 * 4 in the constructor, becomes 20 at the end of load and 1 in loadSprites, and onDigitKey
 * responds only in phase 1.
 */
public final class Battle extends GameState {

   private boolean paused;
   public static byte rowHeight;
   public int viewWidth;
   public int height;
   public int halfWidth;
   public int baseY;
   public byte fadeLevel;
   public static int leftSoftKey;
   public static int rightSoftKey;
   public String[] menuLabels = {
         GameState.getText(7), GameState.getText(8), GameState.getText(9), GameState.getText(10), GameState.getText(11)
   };
   public String[] optionLabels = {
         GameState.getText(12), GameState.getText(13), GameState.getText(14), GameState.getText(16), GameState.getText(17),
         GameState.getText(37), GameState.getText(38)
   };
   public Sprite propertySprite;
   public static String[] bannerTexts = {
         GameState.getText(53), GameState.getText(54)
   };
   public static String[] hintTexts = {
         GameState.getText(57), GameState.getText(58), GameState.getText(59), GameState.getText(60), GameState.getText(61),
         GameState.getText(62), GameState.getText(63)
   };
   public static String[] itemNames = {
         GameState.getText(55), GameState.getText(56)
   };
   public static short[] itemPrices = new short[]{20, 50};
   public String[] mainMenuLabels = {
         GameState.getText(1), GameState.getText(2), GameState.getText(3), GameState.getText(4), GameState.getText(5),
         GameState.getText(6)
   };
   public String[] onOffLabels = {
         GameState.getText(18), GameState.getText(19)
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
    * terrainDefenseBonus and terrainMoveCost each have 21 entries, the same count as terrainNames.
    */
   public final static byte[] terrainDefenseBonus = {0, 0, 0, 0, 0x5, 0, 0, 0x3, 0x5, 0x1,
         0, 0, 0x2, 0x2, 0x5, 0x2, 0, 0, 0x2, 0x2, 0x2};
   public final static byte[] terrainMoveCost = {1, 1, 1, 100, 3, 2, 100, 2, 3, 2,
         100, 100, 1, 2, 5, 2, 100, 1, 2, 2, 5};
   public int levelOffset;
   public Bitmap[] mapSprites;
   /**
    * The two rows have different lengths, so a column index must be checked against the length of
    * the row it reads from.
    */
   public byte[][] tileTerrain = {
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
   public String[] terrainNames = {
         GameState.getText(101), GameState.getText(102), GameState.getText(103), GameState.getText(104), GameState.getText(105),
         GameState.getText(106), GameState.getText(107), GameState.getText(108), GameState.getText(109), GameState.getText(110),
         GameState.getText(111), GameState.getText(112), GameState.getText(113), GameState.getText(114), GameState.getText(115),
         GameState.getText(116), GameState.getText(117), GameState.getText(118), GameState.getText(119), GameState.getText(114),
         GameState.getText(119)
   };
   public int pixelWidth;
   public int pixelHeight;
   public int cameraX;
   public int cameraY;
   public int mapWidth;
   public int mapHeight;
   public Bitmap[][] mapImages;
   public int tileSet;
   public Sprite cursorSprite;
   public Sprite cursorShadow;
   public Sprite sideArrowSprite;
   public Sprite arrowSprite;
   public Sprite buttonSprite;
   public Sprite leftPanel;
   public Sprite smokeSprite;
   public Sprite sparkSprite;
   public Sprite damageSprite;
   public Sprite addHpSprite;
   public Sprite kingAttackSprite;
   public Sprite portraitSprite;
   public int cellCursorX;
   public int cellCursorY;
   public byte[][] tileLayout;
   public byte state;
   public byte subState;
   public long stateTime;
   public int mode;
   public int targetChoice;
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
   public byte[] sideColors;
   public byte[] sideTeams;
   public byte currentPlayer;
   public short turnCount;
   public Unit[] castles;
   public Unit[][] pieceGrid;
   public int[] unitCounts;
   public int[] gold;
   public byte[][] cellCoords;
   public byte[] sideIsHuman;
   public MenuItem actionMenu;
   public Vector activeEffects;
   public Vector pendingEffects;
   public Unit dyingUnit;
   public Unit defender;
   public Sprite rageSprite;
   public long attackStartTime;
   public Unit actingUnit;
   public boolean canCancel;
   public boolean canConfirm;
   public byte phase;
   public Bitmap bigMapImage;
   public int promptStep;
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
   public int mainMenuShown;
   public byte[][] cellPairs;
   public byte[][] targetPairs;
   public Bitmap menuBackground0;
   public Bitmap menuBackground1;
   public Bitmap[] menuIcons;
   public Unit focusUnit;
   public Sprite hudIcons;
   public Sprite smallHudIcons;
   public boolean inputEnabled;
   public int terrainPanelShift;
   public Sprite miniIconSprite;
   public Sprite[] extraSprites;
   public Sprite bigSmokeSprite;
   public MenuItem settingsPanel;
   public MenuItem[] settingsChoices;
   public Sprite alphaSprite;
   public int alphaFrame;
   public boolean overlayActive;
   public boolean overlayShown;
   public boolean overlayDone;
   public Vector eventQueue;
   public Sprite levelUpSprite;
   public Sprite levelEndSprite;
   public int levelUpTimer;
   public MenuItem shopPanel;
   public MenuItem shopList;
   public MenuItem purchaseNote;
   public MenuItem itemPanel;
   public MenuItem itemInfo;
   public MenuItem itemList;
   public MenuItem itemText;
   public Sprite arrowIconSprite;
   public Unit rageTarget;
   public int rageStep;
   public String chapterName;
   public String[] saveLabels;
   public byte[] saveColors;
   public MenuItem loadPanel;
   public MenuItem slotPanel;
   public MenuItem recordHeader;
   public MenuItem recordBody;
   public MenuItem confirmPanel;
   public MenuItem endTurnPrompt;
   public MenuItem notice;
   public int loadStep;
   public final static String[] checkCodes = {
         "14281428", "18241824"
   };
   /**
    * Ten groups, two of which hold two ids instead of one.
    */
   private byte[][] skipSteps = {{25}, {78}, {26}, {24, 43}, {14}, {45, 71}, {14}, {41}, {23}, {27}};
   public StringBuffer inputBuffer;
   public static String[] modeNames;
   public Unit activeUnit;
   public int cameraMaxStep;
   public int cameraMinStep;
   public boolean cameraSettled;
   public int rangeInset;
   public int captionLineHeight;
   public int captionY;
   public int captionRows;
   public int captionFirstLine;
   public Bitmap dialogImage;
   public Sprite wenziSprite;
   public Bitmap caidanImage;
   public String[] dialogLines;
   public boolean captionClosing;
   public byte captionSavedPhase;
   public int dialogX;
   public int dialogY;
   public int dialogLine;
   public int cellSize;
   public int pathBarWidth;
   public int pathBarHalf;
   /**
    * Declared final without a value, so the static block must assign it exactly once.
    */
   public static final byte[] aiPriority;
   public byte viewMode;
   public int moveTargetX;
   public int moveTargetY;
   public Unit movingUnit;
   public Unit targetUnit;
   public Unit escortUnit;
   public int moveStep;
   public long moveStartTime;
   public int[] movePath;
   public int targetPairCount;
   public Vector moveQueue;
   public int scriptDelay;
   public MenuItem tipLabel;
   public int scriptStep;
   public boolean hasSound;
   public boolean waiting;
   public int targetCellX;
   public int targetCellY;
   public int targetIndex;
   public Fighter attackerFighter;
   public Fighter defenderFighter;
   public long animationStartTime;
   public boolean animationRunning;
   public Vector fightSprites;
   public boolean shaking;
   public long shakeDuration;
   public long shakeStartTime;
   public boolean counterAttack;
   public boolean introPlaying;
   public boolean statsRedraw;
   public int introStep;
   public Display display;
   public MenuItem confirmLabel;
   public MenuItem cancelLabel;
   private boolean terrainPanelLeft;
   private int terrainPanelTick;
   private Unit hoverUnit;
   private boolean unitPanelShown;
   private int unitPanelShift;
   private int unitPanelTick;
   private Unit[] battleUnits;
   private boolean underThreat;
   private String hoverName;
   private int hoverType;
   private int hoverLevel;
   private byte hoverSide;
   private byte hoverHealth;
   private Bitmap hoverImage;
   private boolean choiceMade;
   private byte nextLevelType;
   public Sprite layout;
   public MenuItem menuDialog;
   public MenuItem menuHint;
   private boolean canSelect;
   private Bitmap logoImage;
   public MenuItem attackChoice;
   public MenuItem attackDialog;
   public Bitmap xiaoshouImage;
   public Bitmap enemyImage;

   /**
    * Seven bytes, written one per byte at the end of buildSaveData; occupySteps also has seven
    * entries.
    */
   private byte[] occupiedSites = {0, 0, 0, 0, 0, 0, 0};
   /**
    * siteRows and siteFlagIndex have the same shape: one row of three entries, then four rows of
    * one.
    */
   private byte[][] siteRows = {{8, 11, 14}, {1}, {11}, {11}, {16}};
   private byte[][] siteFlagIndex = {{0, 1, 2}, {3}, {4}, {5}, {6}};
   private byte[] occupySteps = {20, 22, 24, 42, 22, 46, 46};
   private byte matchIndex;
   private int barHeight;
   private byte animPhase;
   private boolean cancelled;
   public int[][] savedUnitStats;
   public int captionBottom;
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
   public static String[] unitNames;
   // Each method does its work only while its key matches CheckTable.keys.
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
      leftSoftKey = 1024;
      rightSoftKey = 2048;
      byte[] pair = {1, 2};
      // Eleven names from texts 90 to 100. formatSaveLabel picks one by the mode byte read from a
      // save, so a saved mode must lie between 0 and 10.
      modeNames = new String[] {
            GameState.getText(90), GameState.getText(91), GameState.getText(92), GameState.getText(93), GameState.getText(94),
            GameState.getText(95), GameState.getText(96), GameState.getText(97), GameState.getText(98), GameState.getText(99),
            GameState.getText(100)
      };
      aiPriority = new byte[] {0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3};
      // Fills 26 entries from texts 64 to 89 in order.
      unitNames = new String[26];
      for (int i = 0; i < 26; i++)
         unitNames[i] = GameState.getText(64 + i);
   }

   /**
    * Only sets defaults and keeps the Display; nothing is loaded until load() and loadSprites()
    * run.
    */
   public Battle(Display disp) {
      hoverName = "";
      canSelect = true;
      terrainPanelLeft = true;
      terrainPanelTick = 0;
      tileSet = 0;
      elapsedTime = 0L;
      moving = false;
      animating = false;
      active = true;
      pieces = new Vector();
      playerCount = 2;
      layerLinks = new byte[5];
      sideColors = new byte[4];
      sideTeams = new byte[4];
      currentPlayer = 0;
      gold = new int[2];
      cellCoords = new byte[4][2];
      sideIsHuman = new byte[4];
      activeEffects = new Vector();
      pendingEffects = new Vector();
      canCancel = false;
      canConfirm = false;
      autoPlay = false;
      ready = false;
      busy = false;
      aiPhase = 8;
      locked = false;
      inputEnabled = true;
      extraSprites = new Sprite[0];
      eventQueue = new Vector(2);
      rageStep = 0;
      inputBuffer = new StringBuffer();
      activeUnit = null;
      cameraMaxStep = 12;
      cameraMinStep = 1;
      cellSize = 20;
      pathBarWidth = 8;
      // With pathBarWidth 8, this gives 4.
      pathBarHalf = pathBarWidth >> 1;
      viewMode = 0;
      hasSound = false;
      waiting = false;
      targetCellX = -1;
      targetCellY = -1;
      targetIndex = 0;
      fightSprites = new Vector();
      shaking = false;
      // Starting phase; load() later changes it to 20.
      phase = 4;
      display = disp;
   }

   /**
    * Does nothing if key 1 does not match. Otherwise it moves loadStep from 0 up to 100 and ends
    * by setting phase to 20.
    */
   public final void load() throws Exception {
      if (integrityKey1 != CheckTable.keys[1]) {
         return;
      }
      // Each call stores a progress value and flushes the game, so the shown value only rises
      // through the load; calls placed back to back simply jump the value forward.
      setLoadStep(0);
      Screen.measureFonts();
      setLoadStep(18);
      bigMapImage = new Bitmap("bigMap", true);
      setLoadStep(19);
      logoImage = new Bitmap("logobg", true);
      setLoadStep(22);
      MenuItem.battle = this;
      setLoadStep(29);
      GameState.init();
      setLoadStep(30);
      Screen.resetAll();
      setLoadStep(32);
      Screen.initPlayers();
      // Loads each sound clip in turn and reports 32 plus the clip index after each one.
      for (int i = 0; i < Screen.soundFiles.length; i++) {
         Screen.loadSound(i);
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
      buttonSprite = new Sprite("buttons", (byte)4, (byte)2, (byte)14, (byte)12, true);
      setLoadStep(46);
      leftPanel = new Sprite("menub", (byte)8, (byte)2, (byte)11, (byte)8, true);
      setLoadStep(48);
      menuBackground0 = new Bitmap("menuBG0", true);
      menuBackground1 = new Bitmap("menuBG1", true);
      setLoadStep(50);
      setLoadStep(52);
      // Keeps only the frame array of the sprite sheet, not the Sprite itself.
      menuIcons = new Sprite("menuWord", (byte)12, (byte)2, (byte)29, (byte)11, true).frames;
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
      // viewWidth holds the screen width and halfWidth half of it; height holds the screen height and
      // baseY half of it.
      viewWidth = screenWidth;
      height = screenHeight;
      halfWidth = viewWidth >> 1;
      baseY = height >> 1;
      // number of 16-pixel rows, rounded up
      barHeight = height >> 4;
      // For example, a height of 220 gives 13 from the shift; 13 × 16 = 208 is less than 220, so
      // barHeight becomes 14, while a height of 208 stays at 13.
      if (barHeight << 4 < height) barHeight++;
      promptStep = 0;
      loadSettings();
      setLoadStep(74);
      try {
         // A missing or unreadable settings record is ignored so loading goes on; the bytes
         // returned here are not kept.
         Screen.readRecord("settings", 1);
      } catch (Exception e) {
      }

      setLoadStep(76);
      setLoadStep(84);

      saveLabels = new String[3];
      saveColors = new byte[3];
      // saveColors stays -1 for an empty slot, and that slot's label becomes text 21 wrapped in
      // newlines.
      for (int slot = 0; slot < 3; slot++) {
         saveColors[slot] = -1;
         byte[] save = null;
         try {
            // If the read throws, save stays null and the slot counts as empty, the same as a
            // zero-length record.
            save = Screen.readRecord("save", slot);
         } catch (Exception e) {
         }

         if (save != null && save.length != 0) {
            // Reads only the header that buildSaveData writes: fade level, mode, player count,
            // current player, its side colour, then turnCount as a short. Anything after that is
            // skipped.
            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(save));
            ds.readByte();
            byte savedMode = ds.readByte();
            ds.readByte();
            ds.readByte();
            byte savedColor = ds.readByte();
            short savedCount = ds.readShort();
            ds.close();
            saveColors[slot] = savedColor;
            // The label shows the saved mode's name and the saved turnCount.
            saveLabels[slot] = formatSaveLabel(savedMode, savedCount);
         } else {
            saveLabels[slot] = "\n " + GameState.getText(21) + "\n ";
         }
      }

      setLoadStep(90);
      setLoadStep(96);
      setLoadStep(100);
      phase = 20;
   }

   /**
    * Does nothing if key 5 does not match. Otherwise it stores the step and calls
    * GameState.controller.repaintNow() each time.
    */
   private void setLoadStep(int step) {
      if (integrityKey5 != CheckTable.keys[5]) {
         return;
      }
      this.loadStep = step;
      GameState.controller.repaintNow();
   }

   /**
    * Returns null if key 7 does not match. Otherwise it puts the mode name on the first line and
    * text 35, formatted with savedCount + 1, on the second; a saved count of 4 shows as 5.
    */
   private static String formatSaveLabel(int modeIndex, int savedCount) {
      if (integrityKey7 != CheckTable.keys[7]) {
         return null;
      }
      String name = modeNames[modeIndex];
      String number = "" + (savedCount + 1);
      return name + "\n" + GameState.format(35, number);
   }

   /**
    * Returns true only when inputEnabled is set (the constructor sets it to true) and this object is
    * GameState.controller.current.
    */
   private boolean isActive() {
      if (integrityKey0 != CheckTable.keys[0]) {
         return false;
      }
      if (inputEnabled && GameState.controller.current == this)
         return true;
      else
         return false;
   }

   /**
    * Runs System.gc() before the early return, so every call triggers a collection even after the
    * sprites exist. The sprites themselves are built only while the sprites array is still null.
    */
   private void loadSprites() throws Exception {
      if (integrityKey2 != CheckTable.keys[2]) {
         return;
      }
      System.gc();
      if (sprites != null) return;
      baseY = height >> 1;
      phase = 1;
      Unit.loadConfig(this);

      sprites = new Sprite[15];
      for (byte sheet = 0; sheet < 15; sheet++) {
         // Builds fifteen unit sheets, manT0 to manT14. Sheet 7 passes 28 and 29 where the others
         // pass 24 and 24.
         Sprite sprite = new Sprite("manT" + sheet, (byte)6, (byte)2, (byte)(sheet == 7 ? 28 : 24), (byte)(sheet == 7 ? 29 : 24), true);
         sprites[sheet] = sprite;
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
      smokeSprite = new Sprite("smoke", (byte)4, (byte)2, (byte)21, (byte)20, true);
      damageSprite = new Sprite("redspark", (byte)6, (byte)2, (byte)20, (byte)20, true);
      addHpSprite = new Sprite("addhp", (byte)5, (byte)2, (byte)22, (byte)37, true);
      kingAttackSprite = new Sprite("kingatack", (byte)5, (byte)2, (byte)29, (byte)40, true);
      levelEndSprite = new Sprite("levele", (byte)6, (byte)2, (byte)24, (byte)36, true);
      arrowIconSprite = new Sprite("arrow_icons", (byte)2, (byte)0, (byte)7, (byte)7, true);
      levelUpSprite = new Sprite("levelup", (byte)1, (byte)0, (byte)47, (byte)11, true);
      propertySprite = new Sprite("property", (byte)2, (byte)2, (byte)17, (byte)24, true);
      cursorSprite.setFrames(spriteFrames[0]);
      // The shadow is made from the cursor sprite and then given the single-frame sequence of row
      // 3.
      cursorShadow = new Sprite(cursorSprite);
      cursorShadow.setFrames(spriteFrames[3]);
      bigSmokeSprite = new Sprite("b_smoke", (byte)4, (byte)0, (byte)13, (byte)10, true);
      pointSprite = new Sprite("point", (byte)1, (byte)0, (byte)17, (byte)19, true);
   }

   /**
    * Does nothing if key 6 does not match. It also returns unless fadeLevel is 0, phase is 1 and
    * state is 0.
    */
   public final void onDigitKey(int digit) {
      if (integrityKey6 != CheckTable.keys[6]) {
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
            // The first code changes scriptStep according to mode (8 gives 9, 2 gives 32, 7
            // gives 20, 10 gives 8); in any other mode showVictory() ends the chapter as won.
            if (i == 0) {
               if (mode == 8) {
                  scriptStep = 9;
               }
               else if (mode == 2) {
                  scriptStep = 32;
               }
               else if (mode == 7) {
                  scriptStep = 20;
               }
               else if (mode == 10) {
                  scriptStep = 8;
               }
               else {
                  showVictory();
               }
            }
            else if (i == 1) {
               // The second code adds 1000 to the current player's gold entry, which
               // buildSaveData later writes as a short.
               gold[currentPlayer] += 1000;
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
    * Only sets the flag; acting on it is left to whatever code reads statsRedraw.
    */
   public final void requestStatsRedraw() {
      if (integrityKey5 != CheckTable.keys[5]) {
         return;
      }
      statsRedraw = true;
   }

   /**
    * Returns null if key 6 does not match. The byte order here must stay the same as the header
    * load() reads, and as whatever reads the full record back.
    */
   private byte[] buildSaveData() throws Exception {
      if (integrityKey6 != CheckTable.keys[6]) {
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
      os.writeByte(sideColors[currentPlayer]);
      os.writeShort(turnCount);
      // This header part (scriptStep, aiPhase) follows the fields load() reads for the slot label.
      os.writeShort(scriptStep);
      os.writeByte(aiPhase);
      // playerCount is written a second time here, right before the per-player records it counts.
      os.writeByte(playerCount);

      // Each player record holds sideTeams, sideIsHuman, gold as a short, then two coordinate
      // bytes.
      for (int j = 0; j < playerCount; j++) {
         os.writeByte(sideTeams[j]);
         os.writeByte(sideIsHuman[j]);
         os.writeShort(gold[j]);
         os.writeByte(cellCoords[j][0]);
         os.writeByte(cellCoords[j][1]);
      }
      os.writeByte(tileSet);

      // Writes one tile byte for each coordinate pair in cellPairs, so tileLayout and cellPairs
      // must both be set before saving.
      for (int j = 0; j < cellPairs.length; j++) {
         os.writeByte(tileLayout[cellPairs[j][0]][cellPairs[j][1]]);
      }

      // A count byte is followed by one record per unit in pieces, written in order.
      os.writeByte(pieces.size());
      int unitCount = pieces.size();
      for (int j = 0; j < unitCount; j++) {
         Unit unit = (Unit)pieces.elementAt(j);
         os.writeByte(unit.type);
         os.writeByte(unit.side);
         os.writeByte(unit.state);
         os.writeByte(unit.flags);
         os.writeByte(unit.health);
         os.writeByte(unit.level);
         os.writeByte(unit.mobility);
         os.writeShort(unit.experience);
         os.writeShort(unit.tileX);
         os.writeShort(unit.tileY);
         os.writeByte(unit.deathCountdown);
         os.writeByte(unit.flagExpiryPlayer);
         os.writeByte(unit.nameIndex);
         for (byte k = 0; k < 2; k++) os.writeByte(unit.itemCounts[k]);
         // Units of type 10 also store spare, plus 1 if the unit is its side's entry in castles
         // and 0 otherwise.
         if (unit.type == 10) {
            os.writeShort(unit.spare);
            os.writeByte(castles[unit.side] != unit ? 0 : 1);
         }
      }

      for (int j = 0; j < occupiedSites.length; j++) {
         os.writeByte(occupiedSites[j]);
      }

      // Both flags are written inverted: 0 when the field is true and 1 when it is false.
      os.writeByte(hasSound ? 0 : 1);
      os.writeByte(ignoreKeys ? 0 : 1);
      if (ignoreKeys) {
         // write() keeps only the low 8 bits, so each position is stored as its index divided by
         // 24, taking 2 bytes in all.
         os.write(pointSprite.pixelX / PIXELS_PER_GRID);
         os.write(pointSprite.pixelY / PIXELS_PER_GRID);
      }

      // The array is taken before close(); ByteArrayOutputStream still returns everything written
      // so far.
      byte[] result = bo.toByteArray();
      os.close();
      return result;
   }

/*
 * Restores a battle from a saved byte record, writes save slots and a one-byte settings record,
 * builds the start, option, selection and record menus, and resolves an attack between two units.
 * readState consumes fields in one fixed order, so any saved record must follow exactly that
 * sequence. An attack runs in two steps: startAttack stores the attacker and defender and picks
 * auto play or state 13, and finishTurn later handles deaths and level-ups and clears both
 * references. Most methods communicate through shared fields such as state, viewMode,
 * moveStartTime and the cursor sprite's frames rather than through return values.
 */
// Loading and saving game state and settings, menus, the record screen and attack handling.

    private void readState(byte[] data) throws Exception {
        if (integrityKey7 != CheckTable.keys[7]) {
            return;
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        fadeLevel = stream.readByte();
        mode = stream.readByte();
        playerCount = stream.readByte();
        // The level is loaded from the mode byte before the rest of the header is read, so
        // setupLevel below runs on the loaded level.
        loadLevel(mode);
        currentPlayer = stream.readByte();
        stream.readByte();
        turnCount = stream.readShort();
        scriptStep = stream.readShort();
        int levelType = 0;
        int needsSetup = 0;
        // Only modes 1, 3 and 6, and mode 9 with a scriptStep above 7, need extra setup; they map to
        // level types 1, 3, 4 and 6, and every other mode skips setupLevel.
        if (mode == 1) {
            levelType = 1;
            needsSetup = 1;
        } else if (mode == 3) {
            levelType = 3;
            needsSetup = 1;
        } else if (mode == 6) {
            levelType = 4;
            needsSetup = 1;
        } else if (mode == 9 && scriptStep > 7) {
            levelType = 6;
            needsSetup = 1;
        }
        if (needsSetup != 0) {
            // redrawMap is true only for the duration of the setupLevel call.
            redrawMap = true;
            setupLevel((byte) levelType);
            redrawMap = false;
        }
        aiPhase = stream.readByte();
        // playerCount is read again after setup, and sideTeams, sideIsHuman, gold and cellCoords must
        // each hold at least that many entries or the loop throws.
        playerCount = stream.readByte();
        for (int idx = 0; idx < playerCount; idx++) {
            sideTeams[idx] = stream.readByte();
            sideIsHuman[idx] = stream.readByte();
            gold[idx] = stream.readShort();
            cellCoords[idx][0] = stream.readByte();
            cellCoords[idx][1] = stream.readByte();
        }
        tileSet = stream.readByte();
        // One byte per cellPairs entry, written at the row and column named by that pair.
        for (int idx = 0; idx < cellPairs.length; idx++) {
            tileLayout[cellPairs[idx][0]][cellPairs[idx][1]] = stream.readByte();
        }
        // The grids are rebuilt with playerCount rows before clearState runs, and the piece list starts
        // empty.
        pieceGrid = new Unit[playerCount][4];
        unitCounts = new int[playerCount];
        clearState();
        pieces = new Vector<>();
        byte pieceCount = stream.readByte();
        for (int idx = 0; idx < pieceCount; idx++) {
            byte pieceType = stream.readByte();
            byte pieceSide = stream.readByte();
            byte pieceState = stream.readByte();
            byte pieceFlags = stream.readByte();
            byte pieceHealth = stream.readByte();
            byte pieceLevel = stream.readByte();
            byte pieceMobility = stream.readByte();
            short pieceExp = stream.readShort();
            short pieceX = stream.readShort();
            short pieceY = stream.readShort();
            byte drawX = stream.readByte();
            byte drawY = stream.readByte();
            // Each unit record is seven bytes, three shorts, two bytes, one byte passed to
            // Unit.create, then two count bytes: 18 bytes, plus a short and a byte for type 10.
            Unit unit = Unit.create(pieceType, pieceSide, pieceX, pieceY, stream.readByte());
            unit.state = pieceState;
            unit.experience = pieceExp;
            unit.setLevel(pieceLevel);
            unit.flags = pieceFlags;
            unit.applyModifiers();
            // Health and mobility are assigned after setLevel and applyModifiers, so the stored
            // values are the ones kept; health comes from a byte, so only -128 to 127 survive a
            // round trip.
            unit.health = pieceHealth;
            unit.mobility = pieceMobility;
            unit.deathCountdown = drawX;
            unit.flagExpiryPlayer = drawY;
            for (int inner = 0; inner < 2; inner++) {
                unit.itemCounts[inner] = stream.readByte();
            }
            if (pieceType == 10) {
                unit.spare = stream.readShort();
                // A type 10 unit becomes its side's castle only when its trailing byte is exactly
                // 1.
                if (stream.readByte() == 1) {
                    castles[unit.side] = unit;
                }
            }
        }
        for (int idx = 0; idx < occupiedSites.length; idx++) {
            occupiedSites[idx] = stream.readByte();
        }
        hasSound = stream.readByte() != 0;
        // A zero byte sets ignoreKeys and is followed by two tile bytes, scaled by 24 to pixels;
        // bytes 3 and 5 place the cursor at (72, 120).
        ignoreKeys = stream.readByte() == 0;
        if (ignoreKeys) {
            pointSprite.setPixelPosition(stream.readByte() * PIXELS_PER_GRID, stream.readByte() * PIXELS_PER_GRID);
        }
        stream.close();
        // Selection and camera jump to the current player's stored cell, so currentPlayer must be
        // below playerCount.
        selectTile(cellCoords[currentPlayer][0], cellCoords[currentPlayer][1]);
        setCameraToTile(cellCoords[currentPlayer][0], cellCoords[currentPlayer][1]);
    }

    private void saveSlot(int slot, GameState gameState) {
        if (integrityKey2 != CheckTable.keys[2]) {
            return;
        }
        try {
            // If writing fails, the exception returns early, and the slot label, colour and
            // confirmation are all skipped.
            Screen.writeRecord("save", slot, buildSaveData());
            saveLabels[slot] = formatSaveLabel(mode, turnCount);
            saveColors[slot] = sideColors[currentPlayer];
            recordBody.setWrappedText(null, saveLabels[slot], viewWidth, -1);
            // The colour index is the current player's sideColors entry, which must be a valid index
            // into colorPalette.
            recordBody.textColor = colorPalette[saveColors[slot]];
            recordBody.refresh();
            MenuItem menu = createButton(null, GameState.getText(10), height, 1000);
            menu.returnState = gameState;
            GameState.controller.show(menu);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void loadSettings() {
        if (integrityKey4 != CheckTable.keys[4]) {
            return;
        }
        try {
            // A missing or empty record throws and leaves Screen.toggles at whatever values they
            // already had.
            byte[] data = Screen.readRecord("settings", 0);
            // Each of the three options is stored as one bit of the first byte.
            for (int i = 0; i < 3; i++) {
                Screen.toggles[i] = (data[0] & 1 << i) != 0;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void saveSettings() {
        if (integrityKey7 != CheckTable.keys[7]) {
            return;
        }
        try {
            byte[] data = new byte[1];
            // This is the inverse of loadSettings; options true, false, true give the byte 5.
            for (int i = 0; i < 3; i++) {
                if (Screen.toggles[i]) {
                    data[0] |= 1 << i;
                }
            }
            Screen.writeRecord("settings", 0, data);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void startAttack(Unit attacker, Unit defender) {
        if (integrityKey4 != CheckTable.keys[4]) {
            return;
        }
        // A defender in state 4 only gets a damage sprite; the attacker is not stored, and a
        // current player whose sideIsHuman entry is 0 moves on to action state 6, stamped with
        // stateTime.
        if (defender.state == 4) {
            this.defender = defender;
            addWidget(damageSprite, this.defender.pixelX, this.defender.pixelY, 0, 0, 1, 50);
            cursorSprite.setFrames(spriteFrames[0]);
            if (sideIsHuman[currentPlayer] == 0) {
                moveStartTime = stateTime;
                viewMode = 6;
                return;
            }
        } else {
            // Auto play is used only when option 0 is on and the defender still has health;
            // otherwise state 13 starts with damageStep reset.
            if (Screen.toggles[0] && defender.health > 0) {
                autoPlay = true;
                jumpOffset = 0;
            } else {
                state = 13;
                damageStep = 0;
                cursorSprite.setFrames(spriteFrames[0]);
            }
            // finishTurn reads both references, so the non-state-4 path must run before it.
            this.attacker = attacker;
            counterTarget = defender;
        }
    }

    private void finishTurn() {
        if (integrityKey5 != CheckTable.keys[5]) {
            return;
        }
        resetSelection();
        // A unit at or below zero health becomes dyingUnit; if both die, the defender wins
        // because it is assigned last, and living units that level up are queued in eventQueue.
        if (attacker.health <= 0) {
            dyingUnit = attacker;
        } else if (attacker.levelUp()) {
            eventQueue.addElement(attacker);
        }
        if (counterTarget.health <= 0) {
            dyingUnit = counterTarget;
        } else if (counterTarget.levelUp()) {
            eventQueue.addElement(counterTarget);
        }
        if (dyingUnit != null) {
            Screen.playSound(2, 1);
            selectTile(dyingUnit.tileX, dyingUnit.tileY);
            addWidget(sparkSprite, dyingUnit.pixelX, dyingUnit.pixelY, 0, 0, 1, 50);
        }
        attackStartTime = stateTime;
        if (sideIsHuman[currentPlayer] == 0) {
            moveStartTime = stateTime;
            viewMode = 6;
        }
        cursorSprite.setFrames(spriteFrames[0]);
        state = 0;
        // The attacker's action ends unless mode is 0 and scriptStep is 46, 53 or 60; in that case
        // scriptStep goes up by one instead. checkFinish runs only when nothing is queued, there
        // is no target, and the current player's sideIsHuman entry is 1.
        if (scriptStep != 46 && scriptStep != 53 && scriptStep != 60 || mode != 0) {
            attacker.endAction();
            if (eventQueue.isEmpty() && dyingUnit == null && sideIsHuman[currentPlayer] == 1) {
                checkFinish();
            }
        } else {
            scriptStep++;
        }
        counterTarget = null;
        attacker = null;
    }

    /**
     * Queues a sprite built from parent at the given position in pendingEffects and returns it, or
     * returns null when the guard fails.
     */
    public final Sprite addWidget(Sprite parent, int x, int y, int srcX, int srcY, int cols, int rows) {
        if (integrityKey2 != CheckTable.keys[2]) {
            return null;
        }
        Sprite widget = Sprite.create(parent, srcX, srcY, 0, cols, rows, (byte) 0);
        widget.setPixelPosition(x, y);
        pendingEffects.addElement(widget);
        return widget;
    }

    private void beginMove(Unit unit) {
        if (integrityKey6 != CheckTable.keys[6]) {
            return;
        }
        canConfirm = true;
        canCancel = !locked;
        rangeInset = 12;
        state = 1;
        ready = true;
        // The flag grid is cleared before the unit marks its reachable tiles, so no earlier range
        // remains; canCancel simply follows the inverse of locked.
        fillGrid(tileFlags, 0);
        unit.computeMoveRange(tileFlags);
        moving = true;
        animating = false;
        cursorSprite.setFrames(spriteFrames[2]);
    }

    private void showMainMenu(GameState gameState) {
        if (integrityKey6 != CheckTable.keys[6]) {
            return;
        }
        MenuItem menu = new MenuItem((byte) 0, 0);
        menu.setItems(mainMenuLabels, screenWidth, screenHeight);
        menu.setReturnState(gameState);
        GameState.controller.show(menu);
    }

    private void showCommandMenu(GameState gameState) {
        if (integrityKey6 != CheckTable.keys[6]) {
            return;
        }
        // The five icons are the first five menuIcons, and the menu is placed 100 pixels left of
        // viewWidth.
        MenuItem menu = new MenuItem((byte) 24, 0);
        Bitmap[] icons = new Bitmap[5];
        for (int i = 0; i < 5; i++) {
            icons[i] = menuIcons[i];
        }
        menu.setIconOptions(menuLabels, icons, viewWidth - 100, 3, 20);
        menu.setReturnState(gameState);
        GameState.controller.show(menu);
    }

    private void showSelectionMenu(byte[] indices) {
        if (integrityKey0 != CheckTable.keys[0]) {
            return;
        }
        actionMenu = new MenuItem((byte) 24, 0);
        int count = indices.length;
        String[] labels = new String[count];
        Bitmap[] icons = new Bitmap[count];
        for (int i = 0; i < indices.length; i++) {
            labels[i] = optionLabels[indices[i]];
            icons[i] = menuIcons[indices[i] + 5];
        }
        // The subtraction binds before the shift, so y is (height - count*20) / 2; with height 320
        // and three entries the menu starts at 130.
        actionMenu.setIconOptions(labels, icons, (viewWidth >> 1) - 50, height - count * 20 >> 1, 20);
        actionMenu.setReturnState(this);
        GameState.controller.show(actionMenu);
    }

    private void cancelSelection() {
        if (integrityKey7 != CheckTable.keys[7]) {
            return;
        }
        state = 0;
        // selectedUnit must be set, because its action is ended unconditionally before the finish check.
        selectedUnit.endAction();
        checkFinish();
    }

    private void occupySite(int row) {
        if (integrityKey3 != CheckTable.keys[3]) {
            return;
        }
        // Modes 1, 2 and 4 map to rows 0, 1 and 2, modes 7 and 9 to row 3, and mode 10 to row
        // 4; any other value is used directly as the row, so it must be 0 to 4. Mode 7 gives row
        // 3, site 5, and scriptStep 46.
        if (row == 1) {
            row = 0;
        } else if (row == 2) {
            row = 1;
        } else if (row == 4) {
            row = 2;
        } else if (row != 7 && row != 9) {
            if (row == 10) {
                row = 4;
            }
        } else {
            row = 3;
        }
        byte flagIndex = siteFlagIndex[row][matchIndex];
        occupiedSites[flagIndex] = 1;
        scriptStep = occupySteps[flagIndex];
    }

    private MenuItem buildRecordScreen(String title) {
        if (integrityKey5 != CheckTable.keys[5]) {
            return null;
        }
        String[] slotLabels = new String[3];
        // The labels read "1/3" to "3/3" after a fixed prefix, one per save slot.
        for (int i = 0; i < 3; i++) {
            slotLabels[i] = new StringBuffer().append("\u8bb0\u5f55 ").append(i + 1).append("/").append(3).toString();
        }
        recordHeader = new MenuItem((byte) 14, 0);
        recordHeader.setOptions(slotLabels, viewWidth, -1);
        recordBody = new MenuItem((byte) 10, 0);
        recordBody.setWrappedText(null, saveLabels[0], viewWidth, -1);
        // A saveColors of -1 keeps the body's default text colour instead of indexing
        // colorPalette.
        if (saveColors[0] != -1) {
            recordBody.textColor = colorPalette[saveColors[0]];
        }
        MenuItem screen = new MenuItem((byte) 15, 15);
        // top centres the header and body vertically; the title sits at 0, the header starts half
        // a title height below top, and the body follows directly beneath the header.
        int top = (height - recordHeader.height - recordBody.height) / 2;
        MenuItem titleLabel = new MenuItem((byte) 10, 0);
        titleLabel.setWrappedText(null, title, viewWidth, -1);
        screen.addChild(titleLabel, 0, 0, 0);
        int mid = top + titleLabel.height / 2;
        screen.addChild(recordHeader, 0, mid, 0);
        int bottom = mid + recordHeader.height;
        screen.addChild(recordBody, 0, bottom, 20);
        screen.locked = true;
        screen.setKeyEnabled((byte) 0, true);
        return screen;
    }

/*
 * Turns widget events on the battle screen into game actions: moving or attacking with the
 * selected unit, buying or using items, changing settings, saving, loading, and starting a new
 * game. Each dialog is built on demand and kept in a field, so a later event can be matched to it
 * by identity. It is shown through GameState.controller and set back to null when it closes.
 * saveStates and restoreStates carry unit stats between stages through savedUnitStats, matched by
 * name index. Every method first compares its static key with CheckTable.keys and returns early
 * (getSprite returns null) when they differ.
 */

    /**
     * Compares item with each stored dialog in turn and acts on the first match. Most matches
     * return, so the kind-7 check and the text dispatch run only for other widgets. Event type 0
     * acts as accept, 2 and 3 redraw the detail for the highlighted itemIndex, and in most
     * branches any other type closes the dialog.
     */
    public final void onWidgetEvent(MenuItem item, int itemIndex, String value, byte eventType) throws Exception {
        if (integrityKey7 != CheckTable.keys[7]) {
            return;
        }
        // In state 3, puts the selected unit back at selectedX, selectedY, recomputes its
        // reachable tiles into tileFlags and restarts the move.
        if (item == actionMenu && eventType == 1) {
            if (state == 3) {
                selectedUnit.setPosition(selectedX, selectedY);
                selectedUnit.computeMoveRange(tileFlags);
                beginMove(selectedUnit);
                ready = true;
            }
            return;
        }
        if (item == confirmPanel) {
            // Accept leaves the screen stack; any other event only drops the dialog.
            if (eventType == 0) {
                GameState.controller.exit();
                return;
            }
            confirmPanel = null;
            return;
        }
        if (item == endTurnPrompt) {
            // Accept starts the next turn and returns to the battle screen; otherwise the phase
            // goes back to 0.
            if (eventType == 0) {
                startTurn();
                GameState.controller.show(this);
                endTurnPrompt = null;
                return;
            }
            state = 0;
            endTurnPrompt = null;
            return;
        }
        if (item == menuHint) {
            if (eventType == 0) {
                // hintAction picks the follow-up: 0 just advances; 1 selects the unit under the
                // cursor, unlocks and starts its move; 2 jumps to step 46 with cameraMaxStep 12 and the
                // unit speed reset to its base; 3 sets cancelled.
                switch (menuHint.hintAction) {
                    case 0:
                        scriptStep++;
                        break;
                    case 1:
                        selectedUnit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
                        locked = false;
                        beginMove(selectedUnit);
                        scriptStep++;
                        break;
                    case 2:
                        scriptStep = 46;
                        cameraMaxStep = 12;
                        Unit.moveSpeed = Unit.baseSpeed;
                        break;
                    case 3:
                        cancelled = true;
                        scriptStep++;
                        break;
                    default:
                        break;
                }
                GameState.controller.show(this);
                menuHint = null;
                return;
            }
            // On rejection, choice 3 jumps straight to step 64 and every other choice advances by
            // one.
            switch (menuHint.hintAction) {
                case 3:
                    scriptStep = 64;
                    break;
                default:
                    scriptStep++;
                    break;
            }
            state = 0;
            menuHint = null;
            return;
        }
        if (item == notice) {
            if (eventType == 0) {
                // Confirms overwriting an occupied slot: saves into the slot highlighted in
                // recordHeader, passing the slot dialog.
                saveSlot(recordHeader.selected, slotPanel);
            }
            notice = null;
            return;
        }
        if (item == this.shopList) {
            // Moving the shop highlight rewraps the item's name into purchaseNote at width viewWidth
            // and height 30, then clears its focus row.
            if (eventType == 2 || eventType == 3) {
                String s = itemNames[itemIndex];
                this.purchaseNote.setWrappedText(null, s, this.viewWidth, 30);
                this.purchaseNote.focusIndex = -1;
                this.purchaseNote.refresh();
            }
            return;
        }
        if (item == itemList) {
            // Each itemList row holds [item id, count]. The highlighted row's id and count are
            // copied to itemInfo, and the item name is rewrapped into the height left under
            // itemInfo and itemList.
            if (eventType == 2 || eventType == 3) {
                String s = itemNames[itemList.itemStock[itemIndex][0]];
                itemText.setWrappedText(null, s,
                        this.viewWidth, this.height
                                - itemInfo.height
                                - itemList.height);
                itemInfo.selectedItem = itemList.itemStock[itemIndex][0];
                itemInfo.itemCount = itemList.itemStock[itemIndex][1];
                itemText.refresh();
                itemInfo.refresh();
            }
            return;
        }
        if (item == attackDialog) {
            if (eventType == 0) {
                // Uses the choice highlighted in attackChoice as the unit's terrain.
                selectedUnit.category = selectedUnit.categories[this.attackChoice.selected];

                // Moves the chosen option to the front and the old front into index 1. Example:
                // options {4, 7} with index 1 chosen gives terrain 7 and options {7, 4}.
                if (selectedUnit.categories.length > 0
                        && selectedUnit.categories[0] != selectedUnit.category) {
                    byte oldFront = selectedUnit.categories[0];
                    selectedUnit.categories[0] = selectedUnit.category;
                    selectedUnit.categories[1] = oldFront;
                }
                // Clears the tile marks, saves the current phase in subState and enters
                // targeting phase 6.
                fillGrid(tileFlags, 0);
                subState = state;
                state = 6;
                ready = true;

                // Units of type 1 search for targets with code 2; all others use code 0.
                if (selectedUnit.type == 1)
                    this.units = selectedUnit.findTargets(selectedUnit.tileX,
                            selectedUnit.tileY, (byte) 2);
                else
                    this.units = selectedUnit.findTargets(selectedUnit.tileX,
                            selectedUnit.tileY, (byte) 0);
                this.targetChoice = 0;
                moving = true;
                animating = true;

                selectedUnit.markAttackArea(tileFlags, selectedUnit.tileX,
                        selectedUnit.tileY);
                // The cursor switches to the targeting frames and jumps to the first target,
                // units[0], because targetChoice was just reset.
                cursorSprite.setFrames(Battle.spriteFrames[1]);
                selectTile(units[targetChoice].tileX, units[targetChoice].tileY);
                canCancel = true;
                canConfirm = true;
                GameState.controller.show(this);
            }

            // Both references are dropped on any event, and there is no return here, so control
            // continues into the checks below.
            attackDialog = null;
            this.attackChoice = null;
        }
        if (item == itemPanel) {
            if (eventType == 0) {
                Unit unit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
                // The item id comes from the highlighted detail row. Id 0 adds 40 health capped at
                // 100 (75 becomes 115, then 100); id 1 sets health to 100; other ids change no
                // health but are still consumed.
                switch (itemList.itemStock[itemList.selected][0]) {
                    case 0:
                        unit.health += 40;
                        if (unit.health > 100) {
                            unit.health = 100;
                        }
                        break;
                    case 1:
                        unit.health = 100;
                        break;
                    default:
                        break;
                }

                // Uses up one of the item, then ends the unit's action the same way the other
                // action paths do and checks whether the battle is over.
                unit.itemCounts[itemList.itemStock[itemList.selected][0]]--;
                unit.endAction();
                checkFinish();
                state = 0;
                GameState.controller.show(this);
                itemPanel = null;
                itemList = null;
                itemInfo = null;
                itemInfo = null;
                return;
            }
            return;
        }
        if (item == shopPanel) {
            // Looks up the unit under the cursor once; both the purchase and the close below use
            // it.
            Unit unit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);

            if (eventType == 0) {
                // Not enough money for the selected item: keep the shop open.
                if (itemPrices[this.shopList.selected] > this.gold[this.currentPlayer]) {
                    return;
                }
                // Example: price 30 and funds 100 add one to the unit's stock of that item and
                // leave 70.
                unit.itemCounts[this.shopList.selected]++;
                gold[currentPlayer] -= itemPrices[this.shopList.selected];
                unit.endAction();
                checkFinish();
                state = 0;
                GameState.controller.show(this);
            }

            // Runs for every shop event, bought or not: ends the unit's action, checks for the end
            // of the battle and drops the shop widgets.
            unit.endAction();
            checkFinish();
            state = 0;
            shopPanel = null;
            this.shopList = null;
            return;
        }
        if (item == helpList) {
            // Help row 0 shows text 42; row n shows text 44 + n, so row 3 shows text 47.
            if (eventType == 2 || eventType == 3) {
                String text;
                if (itemIndex == 0) {
                    text = GameState.getText(42);
                } else {
                    text = GameState.getText(44 + itemIndex);
                }
                helpText.setWrappedText(null, text, this.viewWidth, helpText.height);
                helpText.refresh();
            }
            return;
        }
        if (item == helpPanel) {
            // Closing the help panel drops it together with its list and text children.
            helpPanel = null;
            helpList = null;
            helpText = null;
            return;
        }
        if (item == cancelLabel) {
            return;
        }
        if (item == confirmLabel) {
            confirmLabel = null;
            cancelLabel = null;
            return;
        }
        if (item == banner) {
            if (eventType == 0) {
                GameState.controller.show(this);
            }
            return;
        }
        if (item == settingsPanel) {
            // Event 1 applies the settings: choice 0 on row i sets Screen.toggles[i] to true.
            // Changes are saved at once.
            if (eventType == 1) {
                boolean soundWasOn = Screen.toggles[2];
                boolean changed = false;
                for (int i = 0; i < 3; i++) {
                    boolean newValue = this.settingsChoices[i].selected == 0;
                    if (newValue != Screen.toggles[i]) {
                        Screen.toggles[i] = newValue;
                        changed = true;
                    }
                }
                // A change to toggle 2 either stops the sound (now off) or plays sound 1 (now
                // on). The dialog references are dropped only when nothing changed.
                if (changed) {
                    saveSettings();
                    if (soundWasOn != Screen.toggles[2]) {
                        if (!Screen.toggles[2]) {
                            Screen.stopSound();
                            return;
                        }
                        Screen.playSound(1, 0);
                        return;
                    }
                } else {
                    settingsPanel = null;
                    this.settingsChoices = null;
                }
            }
            return;
        }
        if (item == slotPanel) {
            if (eventType == 0) {
                int selectedSlot = recordHeader.selected;
                // saveColors of -1 marks an empty slot, which is written without asking; an
                // occupied slot first gets a confirmation whose accept reaches the notice branch
                // above.
                if (saveColors[selectedSlot] == -1) {
                    saveSlot(selectedSlot, item);
                } else {
                    // The slot is in use: ask before overwriting it.
                    notice = createButton(null, GameState.getText(24), this.height, -1);
                    notice.setKeyEnabled((byte) 0, true);
                    notice.setReturnState(item);
                    GameState.controller.show(notice);
                }
            } else {
                slotPanel = null;
                recordHeader = null;
                recordBody = null;
            }
        } else if (item == loadPanel) {
            if (eventType == 0) {
                byte[] saveData = null;
                // A read failure is ignored; saveData stays null and the load panel stays open.
                try {
                    saveData = Screen.readRecord("save", recordHeader.selected);
                } catch (Exception ignored) {
                }
                if (saveData != null) {
                    loadPanel = null;
                    recordHeader = null;
                    recordBody = null;
                    GameState.controller.show(this);
                    // busy is raised and a repaint forced before the sprites and saved state load.
                    // It is cleared only after the state is read and the sound stopped.
                    busy = true;
                    GameState.controller.repaintNow();
                    loadSprites();
                    readState(saveData);
                    Screen.stopSound();
                    // A loaded game whose fadeLevel is 0 starts with input enabled.
                    if (this.fadeLevel == 0)
                        inputEnabled = true;
                    busy = false;
                    state = 0;
                }
            } else {
                loadPanel = null;
                recordHeader = null;
                recordBody = null;
            }
        } else {
            if (item == recordHeader) {
                // Moving the slot highlight shows that slot's name; empty slots use a fixed text
                // color, and used slots use the palette color picked by their saveColors.
                if (eventType == 2 || eventType == 3) {
                    recordBody.setWrappedText(null, saveLabels[itemIndex], this.viewWidth, -1);
                    if (saveColors[itemIndex] == -1) {
                        recordBody.textColor = 2370117;
                    } else {
                        recordBody.textColor = colorPalette[saveColors[itemIndex]];
                    }
                    recordBody.refresh();
                }
                return;
            }
            if (item == menuDialog) {
                // Any event on the start dialog loads the stage for the current mode. It clears
                // fadeLevel and sideIsHuman[1], then loads sprites and the level before running the
                // stage, with busy set throughout.
                GameState.controller.show(this);
                this.fadeLevel = 0;
                this.sideIsHuman[1] = 0;
                busy = true;
                GameState.controller.repaintNow();
                System.gc();
                loadSprites();
                loadLevel(mode);
                runStage();
                Screen.stopSound();
                busy = false;
                menuDialog = null;
                state = 0;
                return;
            }
        }
        if (item.kind == 7) {
            GameState.controller.show(this);
            return;
        }
        // Text dispatch runs only for an accept that carries a label. Labels are matched against
        // localized texts, so each branch depends on the exact text returned by getText.
        if (value != null && eventType == 0) {
            // A value equal to mainMenuLabels[0], or any accepted value from statusLabel, skips these
            // branches and reaches the new-game block below.
            if (!value.equals(this.mainMenuLabels[0]) && item != statusLabel) {
                value.equals(GameState.getText(39));
                if (value.equals(GameState.getText(38))) {
                    // Opens the item-use panel for the unit under the cursor; nothing opens when
                    // no unit is there.
                    Unit unit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
                    if (unit != null) {
                        byte[][] stockTable = new byte[2][2];
                        byte lastRow = -1;
                        String info = GameState.getText(41);
                        boolean canShow = false;
                        // lastRow counts stocked items from -1, so lastRow + 1 is the row count.
                        // Example: itemCounts {0, 2} give lastRow 0, stockTable[0] = {1, 2} and info =
                        // itemNames[1]. With nothing in stock, info stays text 41.
                        for (byte i = 0; i < 2; i++) {
                            if (unit.itemCounts[i] > 0) {
                                info = itemNames[i];
                                lastRow++;
                                stockTable[lastRow][0] = i;
                                stockTable[lastRow][1] = unit.itemCounts[i];
                                canShow = true;
                            }
                        }
                        itemPanel = new MenuItem((byte) 15, 15);
                        itemPanel.basePageHeight = this.height;

                        itemInfo = new MenuItem((byte) 20, 2);
                        itemList = new MenuItem((byte) 17, lastRow + 1);
                        itemText = new MenuItem((byte) 10, 3);
                        itemText.focusable = true;
                        itemInfo.selectedItem = -2;
                        // With no stock the list still gets three blank rows, and itemInfo shows
                        // item -1 with count 0 instead of the initial -2.
                        if (lastRow + 1 != 0) {
                            itemList.itemStock = new byte[lastRow + 1][2];
                            System.arraycopy(stockTable, 0, itemList.itemStock, 0, lastRow + 1);
                            itemInfo.selectedItem = itemList.itemStock[0][0];
                            itemInfo.itemCount = itemList.itemStock[0][1];
                        } else {
                            itemList.itemStock = new byte[3][2];
                            itemInfo.selectedItem = -1;
                            itemInfo.itemCount = 0;
                        }

                        itemText.setWrappedText(null, info, this.viewWidth, this.height - itemInfo.height - itemList.height);
                        itemPanel.addChild(itemInfo, 0, 0, 0);
                        itemPanel.addChild(itemText, 0, itemInfo.height, 0);
                        itemPanel.addChild(itemList, 0, this.height, 32);

                        // Each part starts offset by its own width: itemInfo and itemList to
                        // the left, itemText to the right.
                        itemInfo.offset -= itemInfo.width;
                        itemText.offset += itemText.width;
                        itemList.offset -= itemList.width;
                        itemPanel.locked = true;
                        itemPanel.setReturnState(this);
                        // Flag 0 is set on the panel only when at least one item is in stock.
                        if (canShow) {
                            itemPanel.setKeyEnabled((byte) 0, true);
                        }
                        GameState.controller.show(itemPanel);
                    }
                    return;
                }
                if (value.equals(GameState.getText(10))) {
                    slotPanel = buildRecordScreen(value);
                    slotPanel.setReturnState(item);
                    GameState.controller.show(slotPanel);
                    return;
                }
                if (value.equals(this.mainMenuLabels[1])) {
                    loadPanel = buildRecordScreen(value);
                    loadPanel.setReturnState(item);
                    GameState.controller.show(loadPanel);
                    return;
                }
                if (value.equals(this.mainMenuLabels[2])) {
                    settingsPanel = new MenuItem((byte) 15, 15);

                    MenuItem titleLabel = new MenuItem((byte) 10, 0);
                    titleLabel.setWrappedText(null, value, this.viewWidth, -1);
                    settingsPanel.addChild(titleLabel, 0, 0, 20);

                    int rowY = titleLabel.height;
                    MenuItem[] rowLabels = new MenuItem[3];
                    this.settingsChoices = new MenuItem[3];

                    // Text rows use flags 8 for the first row and 9 for the others, plus bit 2 for
                    // every row but the last, giving 10, 11, 9. Option rows use 4 or 5 the same
                    // way, giving 6, 7, 5.
                    for (int i = 0; i < 3; i++) {
                        int fl = 8;
                        if (i != 0)
                            fl = 9;
                        if (i != 2)
                            fl |= 2;

                        rowLabels[i] = new MenuItem((byte) 10, fl);
                        rowLabels[i].setWrappedText(null, Screen.toggleLabels[i], this.halfWidth, -1);
                        rowLabels[i].clipOff = true;
                        settingsPanel.addChild(rowLabels[i], 0, rowY, 20);

                        fl = 4;
                        if (i != 0)
                            fl = 5;
                        if (i != 2)
                            fl |= 2;

                        this.settingsChoices[i] = new MenuItem((byte) 14, fl);
                        this.settingsChoices[i].setOptions(this.onOffLabels, this.halfWidth, rowLabels[i].height);
                        // Choice 0 stands for true, matching the read-back in the settingsPanel
                        // branch.
                        this.settingsChoices[i].selected = (Screen.toggles[i]) ? 0 : 1;
                        settingsPanel.addChild(this.settingsChoices[i], this.centerX, rowY, 20);
                        // rowY holds the running y position; each row starts below the
                        // previous one by its label height.
                        rowY += rowLabels[i].height;
                    }

                    settingsPanel.focusIndex = 2;
                    settingsPanel.setReturnState(item);
                    GameState.controller.show(settingsPanel);
                    return;
                }
                if (value.equals(this.mainMenuLabels[3])) {
                    helpPanel = new MenuItem((byte) 15, 15);

                    MenuItem titleLabel = new MenuItem((byte) 10, 0);
                    titleLabel.setWrappedText(null, value, this.viewWidth, -1);

                    String[] options = new String[9];
                    // Row 0 reads text 25 followed by "0/9"; rows 1 to 8 read text 20 followed by
                    // "n/9", for example "5/9".
                    for (int page = 0; page <= 8; page++) {
                        if (0 < page && page < 9)
                            options[page] = GameState.getText(20) + " " + page + "/" + 9;
                        else if (page == 0)
                            options[page] = GameState.getText(25) + " " + page + "/" + 9;
                    }

                    helpList = new MenuItem((byte) 14, 2);
                    helpList.setOptions(options, this.viewWidth, -1);

                    helpText = new MenuItem((byte) 10, 1);
                    // The help text gets the height left after the title, the list and a padding
                    // above and below.
                    helpText.setWrappedText(null, GameState.getText(42), this.viewWidth, this.height - titleLabel.height - helpList.height - buttonSprite.height * 2);

                    int y = titleLabel.height + buttonSprite.height;

                    helpPanel.addChild(helpList, this.halfWidth, y, 17);
                    y += helpList.height;
                    helpPanel.addChild(helpText, this.halfWidth, y, 17);

                    helpPanel.addChild(titleLabel, 0, 0, 0);
                    helpPanel.setReturnState(item);
                    helpPanel.locked = true;

                    GameState.controller.show(helpPanel);
                    return;
                }
                if (value.equals(this.mainMenuLabels[4])) {
                    GameState.controller.show(this);
                    startText(1, 0, 2);
                    return;
                }
                if (value.equals(this.mainMenuLabels[5])) {
                    confirmPanel = createButton(null, GameState.getText(26), this.height, -1);
                    confirmPanel.setKeyEnabled((byte) 0, true);
                    confirmPanel.setReturnState(item);
                    GameState.controller.show(confirmPanel);
                    return;
                }
                // Plays sound 1 and then shows the main menu over the calling item.
                if (value.equals(GameState.getText(11))) {
                    Screen.playSound(1, 0);
                    showMainMenu(item);
                    return;
                }
                if (value.equals(GameState.getText(16))) {
                    // Unlocks and restarts the selected unit's move from its current position.
                    locked = false;
                    beginMove(selectedUnit);
                    GameState.controller.show(this);
                    return;
                }
                // Matches text 14 exactly, or any label ending in text 13, and opens the terrain
                // choice in attackChoice inside attackDialog.
                if (value.equals(GameState.getText(14))
                        || value.endsWith(GameState.getText(13))) {
                    attackDialog = new MenuItem((byte) 15, 15);

                    this.attackChoice = new MenuItem((byte) 44, 12);
                    attackDialog.basePageHeight = this.height;
                    attackDialog.width = this.attackChoice.width;
                    this.attackChoice.fgColor = 4587528;
                    this.attackChoice.textColor = 4587528;
                    attackDialog.addChild(this.attackChoice, 5, 10, 0);

                    attackDialog.locked = true;
                    attackDialog.setReturnState(item);
                    attackDialog.setKeyEnabled((byte) 0, true);
                    GameState.controller.show(attackDialog);

                    // Flag 1 is cleared after the dialog is shown, and only once cancelled has
                    // been set.
                    if (cancelled) {
                        attackDialog.setKeyEnabled((byte) 1, false);
                    }

                    // In mode 0, opening this dialog at step 45, 52 or 59 moves the step counter
                    // on by one.
                    if (mode == 0 && (scriptStep == 45 || scriptStep == 52 || scriptStep == 59)) {
                        scriptStep++;
                    }
                    return;
                }
                if (value.equals(GameState.getText(37))) {
                    shopPanel = new MenuItem((byte) 15, 15);
                    shopPanel.basePageHeight = this.height;

                    MenuItem menuItem = new MenuItem((byte) 10, 3);

                    menuItem.setWrappedText(null, GameState.getText(119), this.viewWidth, layout.frames[1].height);
                    menuItem.showMenuIcons = true;
                    menuItem.clipOff = true;
                    this.shopList = new MenuItem((byte) 12, 3);

                    this.purchaseNote = new MenuItem((byte) 10, 1);
                    this.purchaseNote.clipOff = true;
                    this.purchaseNote.focusable = true;
                    this.purchaseNote.setWrappedText(null, itemNames[0], this.viewWidth, 30);
                    menuItem.locked = true;
                    this.purchaseNote.locked = true;
                    menuItem.fgColor = 7143436;
                    menuItem.textColor = 7143436;
                    this.shopList.fgColor = 4587528;
                    this.shopList.textColor = 4587528;
                    this.purchaseNote.fgColor = 2424836;
                    this.purchaseNote.textColor = 2424836;
                    // Center the three parts of the shop vertically.
                    int shopTop = (this.height - menuItem.height - this.shopList.height - this.purchaseNote.height) >> 1;

                    shopPanel.addChild(menuItem, 0, shopTop, 0);
                    shopPanel.addChild(this.shopList, 0, shopTop + menuItem.height, 0);
                    shopPanel.addChild(this.purchaseNote, 0, shopTop + menuItem.height + this.shopList.height, 0);

                    // The description starts offset to the right and the list to the left, each by
                    // its own width.
                    this.purchaseNote.offset += this.purchaseNote.width;
                    this.shopList.offset -= this.shopList.width;
                    shopPanel.locked = true;
                    shopPanel.setReturnState(this);
                    shopPanel.setKeyEnabled((byte) 0, true);
                    GameState.controller.show(shopPanel);
                    return;
                }
                if (value.equals(GameState.getText(17))) {
                    // In mode 0 at step 41, ending the action also resets the unit's own state and
                    // advances the step, without the end-of-battle check.
                    if (scriptStep == 41 && mode == 0) {
                        selectedUnit.endAction();
                        selectedUnit.state = 0;
                        scriptStep++;
                        resetSelection();
                        state = 0;
                        GameState.controller.show(this);
                        return;
                    }
                    selectedUnit.endAction();
                    resetSelection();
                    state = 0;
                    GameState.controller.show(this);
                    checkFinish();
                    return;
                }
                if (value.equals(GameState.getText(12))) {
                    GameState.controller.show(this);
                    occupySite(mode);
                    return;
                }
                if (value.equals(GameState.getText(7))) {
                    startTurn();
                    GameState.controller.show(this);
                    return;
                }
                if (value.equals(GameState.getText(8))) {
                    // Map overview: the grid sits at halfWidth and is lowered from baseY by half of
                    // the title height minus the padding.
                    MenuItem menuItem = new MenuItem((byte) 15, 15);

                    MenuItem lbl = new MenuItem((byte) 10, 0);
                    lbl.setWrappedText(null, chapterName, this.viewWidth, -1);

                    MenuItem summary = new MenuItem((byte) 8, 0);
                    summary.initGrid(this.viewWidth, this.height - lbl.height - buttonSprite.height, tileLayout, pieces);
                    menuItem.addChild(summary, this.halfWidth, this.baseY + (lbl.height - buttonSprite.height) / 2, 3);
                    menuItem.addChild(lbl, 0, 0, 0);
                    menuItem.setReturnState(item);
                    menuItem.locked = true;
                    GameState.controller.show(menuItem);
                    return;
                }
                if (value.equals(GameState.getText(9))) {
                    // The banner is shown with flag 0 cleared; its accept returns to the battle
                    // screen.
                    banner.setKeyEnabled((byte) 0, false);
                    banner.setReturnState(item);
                    GameState.controller.show(banner);
                }
                return;
            }
            // New game: reset progress and open the start dialog.
            // Resets the seven flags, the mode and tileSet, then opens the start dialog with
            // no parent. Its event, handled by the menuDialog branch, loads the level.
            occupiedSites = new byte[]{0, 0, 0, 0, 0, 0, 0};
            mode = 0;
            tileSet = 0;
            menuDialog = new MenuItem((byte) 9, 15);
            menuDialog.setReturnState(null);
            GameState.controller.show(menuDialog);
            return;
        }
        // Events that reach here stop the sound, except those from the three settings option
        // rows.
        if (settingsChoices != null && item != settingsChoices[2] && item != settingsChoices[1] && item != settingsChoices[0]) {
            Screen.stopSound();
        }
    }

    /**
     * Returns the sprite stored at index type; the type must be a valid index into sprites.
     */
    public final Sprite getSprite(byte type) {
        if (integrityKey2 != CheckTable.keys[2]) {
            return null;
        }
        return sprites[type];
    }

    /**
     * Replaces the piece list with an empty one and clears every unit reference held by the
     * battle.
     */
    private void clearState() {
        if (integrityKey7 != CheckTable.keys[7]) {
            return;
        }
        pieces = new Vector();
        selectedUnit = null;
        this.units = null;
        activeUnit = null;
    }

    /**
     * Copies each saved row onto every unit with the same nameIndex. Units without a row keep
     * their stats, a missing table does nothing, and level passes through a byte cast, so a stored
     * 300 comes back as 44.
     */
    private void restoreStates() {
        if (integrityKey4 != CheckTable.keys[4]) {
            return;
        }
        if (savedUnitStats == null) return;
        Unit[] units = findUnits(-1, -1, (byte) 0);
        for (int i = 0; i < units.length; i++) {
            for (int j = 0; j < savedUnitStats.length; j++) {
                if (savedUnitStats[j][0] == units[i].nameIndex) {
                    units[i].experience = savedUnitStats[j][1];
                    units[i].itemCounts[0] = (byte) savedUnitStats[j][2];
                    units[i].itemCounts[1] = (byte) savedUnitStats[j][3];
                    units[i].level = (byte) savedUnitStats[j][4];
                }
            }
        }
    }

    /**
     * Snapshots every unit's stats into a new savedUnitStats. With no units the previous table is
     * kept unchanged.
     */
    private void saveStates() {
        if (integrityKey4 != CheckTable.keys[4]) {
            return;
        }
        Unit[] units = findUnits(-1, -1, (byte) 0);
        if (units.length == 0) return;

        savedUnitStats = new int[units.length][5];
        for (int i = 0; i < savedUnitStats.length; i++) {
            savedUnitStats[i][0] = units[i].nameIndex;
            savedUnitStats[i][1] = units[i].experience;
            savedUnitStats[i][2] = units[i].itemCounts[0];
            savedUnitStats[i][3] = units[i].itemCounts[1];
            savedUnitStats[i][4] = units[i].level;
        }
    }

    /**
     * Adds amount only to units whose stock of item itemIdx is zero or below. Example: amount 2
     * turns a count of 0 into 2 and leaves a count of 1 as it is.
     */
    private void adjustStock(byte itemIdx, byte amount) {
        if (integrityKey6 != CheckTable.keys[6]) {
            return;
        }
        Unit[] units = findTargets(-1, -1, (byte) 0);
        for (int i = 0; i < units.length; i++) {
            if (units[i].itemCounts[itemIdx] <= 0) {
                units[i].itemCounts[itemIdx] += amount;
            }
        }
    }

/*
 * Everything loadLevel produces lands in instance fields, so callers read the new battle from
 * tileLayout, castles, banner and the derived arrays, not from a return value. The order is fixed:
 * clear transient fields, set up the two-slot arrays, let one switch case pick the grid and create
 * the units, and only then size tileFlags, targetPairs and extraSprites and copy castle
 * positions from what that case left. Dimensions chosen inside a case feed every later step. If
 * integrityKey3 differs from CheckTable.keys[3], none of this runs.
 */
// Level loading: resets the battle state, builds the tile map for the chosen level and
// places its starting units.

    /**
     * Preconditions: eventQueue, layerLinks (five or more entries), sideColors, sideTeams, sideIsHuman,
     * gold and cellCoords must already be allocated, and modeNames must cover levelId.
     * An exception from any called method propagates out through the throws clause and leaves the
     * fields only partly reset.
     */
    private void loadLevel(int levelId) throws Exception
     {
        // stop unless the check value matches
        if(integrityKey3 != CheckTable.keys[3])
        {
            return;
        }
        // Transient per-battle state (selection, targets, path, queued events, turn count) is
        // cleared first, so none of it carries over into the new level.
        paused = false;
        activeEffects = new Vector();
        overlayActive = false;
        active = true;
        autoPlay = false;
        pathList = null;
        dyingUnit = null;
        rageTarget = null;
        defender = null;
        actingUnit = null;
        eventQueue.removeAllElements();
        turnCount = 0;
        currentPlayer = 0;
        scriptStep = 0;
        // saveStates runs only when mode is not 8, and always before clearState. restoreStates,
        // further down, runs for every mode, after the level's units exist.
        if(mode != 8)
        {
            saveStates();
        }
        clearState();
        castles = null;
        // Level 2 is the only id that keeps the old layout at this point, and its case replaces it
        // anyway. For an id that no case handles, tileLayout ends the load as null.
        if(levelId != 2)
        {
            tileLayout = null;
        }
        tileFlags = null;
        // playerCount and layerLinks are first wiped to 0 and -1 and then given fixed values just
        // below; only those final values survive the load.
        playerCount = 0;
        for(int i = 0; i < 5; i++)
        {
            layerLinks[i] = -1;
        }

        ready = true;
        playerCount = 2;
        // These defaults are written the same way for every level and touch only the first two
        // slots of sideColors, sideTeams and sideIsHuman and index 1 of gold.
        gold[1] = 0;
        layerLinks[1] = 0;
        layerLinks[2] = 1;
        sideColors[0] = 1;
        sideColors[1] = 2;
        sideTeams[0] = 0;
        sideTeams[1] = 1;
        sideIsHuman[0] = 1;
        sideIsHuman[1] = 0;

        // Allocated after playerCount is final, so all three arrays have length 2. castles is recreated
        // with both slots null, ready for the level cases to fill by index.
        pieceGrid = new Unit[playerCount][4];
        unitCounts = new int[playerCount];
        castles = new Unit[playerCount];

        // Example: level 1 sets only commanderA, level 3 leaves commanderB null, and level 6 sets
        // all four, so code reading these fields must expect null for a level that does not assign
        // them.
        commanderA = null;
        commanderB = null;
        baseUnit = null;
        enemyHero = null;
        // Read before the switch because most cases pass it to createButton.
        chapterName = modeNames[levelId];
        // Each case sets mapWidth and mapHeight, assigns a literal tileLayout whose outer length must
        // equal mapWidth and whose rows must each have mapHeight entries, creates the units, and usually
        // sets banner. Ids 0 to 10 have cases.
        switch (levelId)
        {
            // An unhandled id leaves mapWidth and mapHeight at their previous values, tileLayout null
            // and both castles slots null, so tileFlags and the level size are then derived from
            // the old dimensions.
            default:
                break;

            // Level 0 creates only three units, all with second argument 0, and builds no banner.
            case 0:
                mapWidth = 20;
                mapHeight = 20;
                tileLayout = new byte[][]
                        {{24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 23, 23, 28, 24, 24, 24, 24},
                        {24, 27, 44, 24, 27, 44, 24, 24, 8, 23, 23, 23, 23, 23, 23, 29, 24, 24, 24, 24},
                        {24, 19, 19, 24, 19, 19, 24, 24, 8, 23, 23, 23, 23, 23, 23, 8, 24, 24, 24, 24},
                        {24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 7, 25, 25, 25, 11, 24, 24, 25},
                        {25, 25, 25, 25, 10, 24, 24, 24, 8, 23, 23, 23, 8, 19, 19, 19, 19, 24, 24, 24},
                        {30, 30, 30, 47, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24},
                        {32, 32, 32, 48, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 7, 25, 25, 25},
                        {7, 25, 11, 48, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 8, 23, 23, 23},
                        {8, 13, 30, 48, 11, 24, 24, 24, 25, 25, 25, 25, 11, 24, 24, 24, 9, 23, 23, 23},
                        {45, 46, 31, 31, 47, 28, 24, 24, 28, 19, 19, 19, 19, 24, 24, 24, 28, 23, 23, 23},
                        {45, 46, 31, 31, 49, 29, 24, 24, 29, 24, 24, 24, 24, 24, 24, 24, 29, 23, 23, 23},
                        {8, 15, 32, 48, 10, 19, 24, 24, 7, 25, 25, 25, 10, 24, 24, 24, 10, 23, 23, 23},
                        {25, 25, 11, 48, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 8, 23, 23, 23},
                        {30, 30, 30, 48, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 25, 25, 25, 25},
                        {32, 32, 32, 49, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 19, 19, 19, 19},
                        {25, 25, 25, 25, 11, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24},
                        {19, 19, 19, 19, 19, 24, 24, 24, 8, 23, 23, 23, 25, 25, 25, 7, 11, 24, 24, 25},
                        {24, 27, 44, 24, 27, 44, 24, 24, 8, 23, 23, 23, 23, 23, 23, 28, 19, 24, 24, 19},
                        {24, 19, 19, 24, 19, 19, 24, 24, 8, 23, 23, 23, 23, 23, 23, 29, 24, 24, 24, 24},
                        {24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 23, 23, 8, 24, 24, 24, 24}};

                // The chained assignment stores the same Unit in both castles[0] and baseUnit.
                castles[0] = baseUnit = Unit.create((byte) 13, (byte) 0, 9, 2, (byte) -1);
                commanderB = Unit.create((byte) 4, (byte) 0, 10, 5, (byte) 14);
                commanderA = Unit.create((byte) 4, (byte) 0, 9, 10, (byte) 15);
                break;

            case 1:
            {
                mapWidth = 20;
                mapHeight = 20;
                tileLayout = new byte[][]
                {{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 28, 24, 24, 24, 24},
                {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 29, 24, 24, 24, 24},
                {24, 24, 24, 24, 27, 44, 24, 24, 24, 24, 8, 23, 23, 7, 25, 11, 24, 24, 24, 24},
                {24, 24, 24, 24, 19, 19, 24, 24, 24, 24, 28, 23, 23, 8, 19, 19, 24, 24, 24, 24},
                {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 29, 23, 23, 8, 24, 24, 24, 24, 24, 24},
                {25, 25, 25, 25, 25, 10, 24, 24, 24, 24, 25, 7, 25, 11, 24, 24, 24, 24, 24, 24},
                {30, 30, 30, 30, 47, 8, 24, 24, 24, 24, 19, 8, 26, 19, 24, 24, 24, 24, 24, 24},
                {32, 32, 32, 31, 48, 8, 24, 24, 24, 24, 24, 8, 26, 24, 24, 24, 24, 7, 25, 25},
                {25, 25, 11, 14, 48, 9, 24, 24, 24, 24, 24, 27, 44, 24, 24, 24, 24, 8, 23, 23},
                {45, 46, 30, 31, 48, 28, 24, 24, 24, 24, 24, 28, 28, 24, 24, 24, 24, 28, 23, 23},
                {45, 46, 32, 31, 48, 29, 24, 24, 24, 24, 24, 29, 29, 24, 24, 24, 24, 29, 23, 23},
                {25, 25, 11, 14, 48, 10, 24, 24, 24, 24, 24, 27, 44, 24, 24, 24, 24, 8, 23, 23},
                {30, 30, 30, 31, 48, 8, 24, 24, 24, 24, 24, 8, 26, 24, 24, 24, 24, 25, 25, 25},
                {32, 32, 32, 32, 49, 8, 24, 24, 24, 24, 24, 8, 26, 24, 24, 24, 24, 19, 19, 19},
                {25, 25, 25, 25, 25, 9, 24, 24, 24, 24, 7, 25, 25, 10, 24, 24, 24, 24, 24, 24},
                {19, 19, 19, 19, 19, 19, 24, 24, 24, 24, 28, 23, 23, 8, 24, 24, 24, 24, 24, 24},
                {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 29, 23, 23, 8, 24, 24, 24, 24, 24, 24},
                {24, 24, 24, 24, 27, 44, 24, 24, 24, 24, 8, 23, 23, 25, 25, 10, 24, 24, 24, 24},
                {24, 24, 24, 24, 19, 19, 24, 24, 24, 24, 8, 23, 23, 23, 23, 28, 24, 24, 24, 24},
                {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 29, 24, 24, 24, 24}};

                    // Level 1 never stores into castles, so both slots stay null: cellCoords gets
                    // 0, 0 for each, and the camera and selection calls after the switch are not
                    // made. The unit at 9, 8 is the only one here created with second argument 1.
                    Unit.create((byte) 14, (byte) 0, 9, 2, (byte) -1);
                    Unit.create((byte) 0, (byte) 1, 9, 8, (byte) 17);
                    Unit.create((byte) 4, (byte) 0, 10, 4, (byte) 15);
                    Unit.create((byte) 3, (byte) 0, 13, 8, (byte) 19);
                    Unit.create((byte) 1, (byte) 0, 10, 7, (byte) 18);
                    commanderA = Unit.create((byte) 6, (byte) 0, 8, 4, (byte) 20);

                    // Every banner is built from chapterName, a level-specific text literal, height
                    // and -1. height is not set in loadLevel, so it keeps whatever value it already
                    // holds.
                    banner = createButton(chapterName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", height, -1);
                }
                break;

            case 2:
                mapWidth = 20;
                mapHeight = 20;
                // The same grid literal appears again in level 8; the two are separate arrays, so
                // an edit to one does not reach the other.
                tileLayout = new byte[][] {
                        {8, 36, 7, 20, 36, 19, 30, 12, 13, 13, 14, 25, 46, 46, 33, 19, 30, 19, 36, 19},
                        {36, 7, 22, 20, 19, 36, 19, 12, 16, 19, 38, 26, 42, 18, 34, 30, 30, 36, 19, 19},
                        {19, 7, 15, 19, 36, 30, 30, 12, 19, 19, 17, 27, 29, 29, 35, 19, 19, 19, 36, 19},
                        {30, 7, 20, 19, 24, 40, 33, 12, 16, 19, 19, 19, 19, 19, 8, 0, 19, 19, 36, 30},
                        {19, 7, 20, 38, 25, 46, 46, 33, 1, 9, 19, 8, 0, 19, 19, 19, 3, 19, 30, 30},
                        {36, 7, 20, 38, 26, 42, 18, 34, 2, 10, 19, 8, 31, 31, 31, 31, 31, 31, 31, 31},
                        {31, 15, 20, 24, 45, 28, 28, 35, 36, 36, 8, 31, 22, 39, 39, 39, 39, 39, 39, 39},
                        {39, 39, 38, 25, 46, 41, 45, 40, 33, 0, 7, 15, 20, 8, 8, 8, 8, 3, 8, 8},
                        {36, 8, 38, 26, 42, 46, 46, 46, 46, 33, 7, 20, 19, 19, 19, 0, 19, 19, 19, 19},
                        {36, 31, 31, 27, 29, 42, 18, 18, 18, 34, 7, 20, 19, 24, 33, 19, 19, 19, 19, 30},
                        {30, 22, 15, 8, 12, 27, 29, 29, 29, 35, 7, 20, 38, 25, 46, 40, 40, 40, 40, 33},
                        {30, 15, 20, 19, 12, 8, 19, 19, 3, 7, 15, 20, 38, 42, 46, 46, 46, 46, 46, 46},
                        {30, 39, 39, 8, 31, 31, 31, 31, 31, 15, 20, 19, 38, 28, 26, 26, 42, 18, 18, 18},
                        {30, 19, 8, 8, 39, 39, 39, 22, 15, 39, 19, 24, 40, 41, 43, 43, 29, 29, 29, 35},
                        {19, 19, 8, 19, 12, 8, 11, 7, 20, 19, 38, 25, 46, 46, 46, 46, 40, 19, 19, 36},
                        {30, 24, 40, 40, 12, 0, 19, 7, 20, 19, 38, 26, 42, 18, 18, 18, 34, 19, 30, 19},
                        {38, 25, 46, 46, 33, 8, 19, 7, 15, 31, 19, 27, 29, 29, 29, 29, 35, 36, 19, 36},
                        {38, 26, 42, 18, 34, 19, 19, 3, 39, 15, 19, 36, 3, 36, 19, 3, 19, 19, 36, 30},
                        {24, 45, 45, 45, 35, 19, 19, 36, 19, 7, 20, 19, 19, 19, 36, 19, 19, 19, 36, 19},
                        {46, 46, 46, 46, 33, 30, 19, 36, 19, 7, 15, 31, 31, 19, 19, 19, 36, 30, 36, 36}};
                    // Here the castle unit is created with first argument 4 rather than the 13
                    // used by most other levels, and it is also baseUnit.
                    baseUnit = castles[0] = Unit.create((byte) 4, (byte) 0, 7, 17, (byte) 15);
                    Unit.create((byte) 1, (byte) 0, 6, 16, (byte) 18);
                    Unit.create((byte) 3, (byte) 0, 5, 17, (byte) 16);
                    Unit.create((byte) 0, (byte) 0, 5, 18, (byte) 17);
                    Unit.create((byte) 6, (byte) 0, 8, 18, (byte) 20);
                    // From here on the units get second argument 1 and last argument -1, the
                    // pattern every unit created with second argument 1 follows in this method.
                    Unit.create((byte) 2, (byte) 1, 11, 10, (byte) -1);
                    commanderA = Unit.create((byte) 2, (byte) 1, 12, 9, (byte) -1);
                    Unit.create((byte) 9, (byte) 1, 13, 2, (byte) -1);
                    Unit.create((byte) 9, (byte) 1, 12, 2, (byte) -1);
                    Unit.create((byte) 9, (byte) 1, 9, 1, (byte) -1);
                    Unit.create((byte) 9, (byte) 1, 8, 1, (byte) -1);
                    Unit.create((byte) 9, (byte) 1, 3, 1, (byte) -1);
                    Unit.create((byte) 9, (byte) 1, 2, 1, (byte) -1);
                    Unit.create((byte) 9, (byte) 1, 3, 2, (byte) -1);
                    // adjustStock is called, always with (0, 3), only by levels 2 and 4, and in
                    // both cases after their units are created.
                    adjustStock((byte) 0, (byte) 3);

                    banner = createButton(chapterName, "\u6211\u65b9\u90e8\u961f\u4ece\u51fa\u53e3\u9003\u79bb\u3002", height, -1);
                    break;

            case 3:
                mapWidth = 20;
                mapHeight = 20;
                // Same grid literal as level 0. Here castles[0] and baseUnit are separate units,
                // and commanderB stays null.
                tileLayout = new byte[][]
                {{24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 23, 23, 28, 24, 24, 24, 24},
                {24, 27, 44, 24, 27, 44, 24, 24, 8, 23, 23, 23, 23, 23, 23, 29, 24, 24, 24, 24},
                {24, 19, 19, 24, 19, 19, 24, 24, 8, 23, 23, 23, 23, 23, 23, 8, 24, 24, 24, 24},
                {24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 7, 25, 25, 25, 11, 24, 24, 25},
                {25, 25, 25, 25, 10, 24, 24, 24, 8, 23, 23, 23, 8, 19, 19, 19, 19, 24, 24, 24},
                {30, 30, 30, 47, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24},
                {32, 32, 32, 48, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 7, 25, 25, 25},
                {7, 25, 11, 48, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 8, 23, 23, 23},
                {8, 13, 30, 48, 11, 24, 24, 24, 25, 25, 25, 25, 11, 24, 24, 24, 9, 23, 23, 23},
                {45, 46, 31, 31, 47, 28, 24, 24, 28, 19, 19, 19, 19, 24, 24, 24, 28, 23, 23, 23},
                {45, 46, 31, 31, 49, 29, 24, 24, 29, 24, 24, 24, 24, 24, 24, 24, 29, 23, 23, 23},
                {8, 15, 32, 48, 10, 19, 24, 24, 7, 25, 25, 25, 10, 24, 24, 24, 10, 23, 23, 23},
                {25, 25, 11, 48, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 8, 23, 23, 23},
                {30, 30, 30, 48, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 25, 25, 25, 25},
                {32, 32, 32, 49, 8, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 19, 19, 19, 19},
                {25, 25, 25, 25, 11, 24, 24, 24, 8, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24},
                {19, 19, 19, 19, 19, 24, 24, 24, 8, 23, 23, 23, 25, 25, 25, 7, 11, 24, 24, 25},
                {24, 27, 44, 24, 27, 44, 24, 24, 8, 23, 23, 23, 23, 23, 23, 28, 19, 24, 24, 19},
                {24, 19, 19, 24, 19, 19, 24, 24, 8, 23, 23, 23, 23, 23, 23, 29, 24, 24, 24, 24},
                {24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 23, 23, 8, 24, 24, 24, 24}};
                    castles[0] = Unit.create((byte) 13, (byte) 0, 9, 2, (byte) 13);
                    baseUnit = Unit.create((byte) 4, (byte) 0, 10, 10, (byte) 15);
                    commanderA = Unit.create((byte) 4, (byte) 0, 9, 10, (byte) 14);
                    enemyHero = Unit.create((byte) 1, (byte) 0, 10, 10, (byte) 21);

                    banner = createButton(chapterName, "\u6218\u80dc\u5168\u90e8\u654c\u519b\u3002", height, -1);
                    break;

            case 4:
                {
                    mapWidth = 20;
                    mapHeight = 20;
                    // Eleven units with second argument 0 are placed within x 1 to 6 and y 13 to
                    // 19, against seventeen with second argument 1; castles[1] is left null.
                    tileLayout = new byte[][]
                        {{8, 3, 8, 36, 12, 3, 3, 8, 3, 8, 4, 8, 36, 8, 8, 3, 8, 19, 30, 3},
                        {3, 3, 19, 3, 12, 8, 3, 8, 8, 19, 4, 30, 8, 36, 8, 19, 8, 8, 30, 8},
                        {8, 8, 30, 30, 12, 8, 19, 19, 19, 19, 4, 3, 8, 19, 8, 31, 31, 31, 31, 31},
                        {8, 3, 8, 8, 12, 8, 19, 8, 8, 8, 13, 13, 13, 4, 31, 22, 39, 39, 22, 20},
                        {19, 3, 8, 8, 12, 3, 19, 19, 8, 8, 8, 31, 31, 31, 22, 20, 3, 8, 7, 20},
                        {8, 8, 3, 8, 12, 3, 8, 8, 8, 19, 8, 7, 15, 39, 39, 19, 19, 31, 15, 20},
                        {30, 19, 30, 24, 40, 40, 33, 3, 19, 19, 8, 7, 20, 4, 8, 19, 19, 39, 39, 39},
                        {3, 36, 8, 25, 46, 46, 46, 33, 3, 36, 8, 7, 20, 13, 13, 4, 8, 19, 19, 30},
                        {8, 8, 38, 26, 42, 18, 18, 34, 3, 8, 19, 7, 20, 19, 8, 4, 8, 30, 3, 3},
                        {36, 36, 8, 27, 29, 29, 29, 35, 19, 31, 31, 15, 20, 24, 40, 40, 40, 33, 19, 30},
                        {8, 8, 8, 8, 8, 3, 3, 8, 8, 7, 22, 39, 39, 25, 46, 46, 46, 46, 33, 19},
                        {19, 19, 8, 19, 19, 8, 3, 30, 19, 7, 20, 8, 38, 26, 42, 18, 18, 18, 46, 33},
                        {19, 19, 19, 8, 8, 30, 8, 30, 8, 7, 20, 8, 30, 27, 28, 28, 28, 28, 42, 18},
                        {31, 31, 31, 31, 8, 30, 31, 31, 31, 15, 20, 8, 8, 30, 27, 43, 43, 43, 43, 32},
                        {39, 39, 39, 15, 20, 8, 22, 22, 39, 39, 39, 19, 8, 8, 38, 25, 46, 46, 46, 41},
                        {3, 36, 36, 7, 20, 8, 7, 20, 36, 3, 19, 19, 19, 19, 38, 26, 42, 18, 18, 18},
                        {3, 8, 8, 7, 22, 31, 22, 20, 8, 36, 30, 19, 19, 19, 36, 27, 29, 29, 29, 29},
                        {8, 30, 19, 39, 39, 39, 39, 39, 8, 3, 30, 19, 19, 36, 19, 8, 19, 4, 19, 19},
                        {3, 3, 8, 8, 19, 19, 8, 8, 8, 30, 30, 19, 19, 19, 19, 8, 8, 4, 19, 3},
                        {8, 19, 30, 3, 8, 30, 8, 30, 3, 8, 30, 30, 30, 3, 3, 8, 3, 4, 3, 3}};

                        castles[0] = Unit.create((byte) 13, (byte) 0, 5, 13, (byte) 13);
                        Unit.create((byte) 4, (byte) 0, 6, 14, (byte) 15);
                        Unit.create((byte) 4, (byte) 0, 3, 14, (byte) 14);
                        Unit.create((byte) 3, (byte) 0, 4, 14, (byte) 16);
                        Unit.create((byte) 0, (byte) 0, 2, 16, (byte) 17);
                        Unit.create((byte) 6, (byte) 0, 3, 15, (byte) 20);
                        Unit.create((byte) 7, (byte) 0, 2, 15, (byte) 22);
                        Unit.create((byte) 1, (byte) 0, 1, 17, (byte) 21);
                        Unit.create((byte) 5, (byte) 0, 4, 18, (byte) 23);
                        Unit.create((byte) 1, (byte) 0, 2, 18, (byte) 24);
                        Unit.create((byte) 6, (byte) 0, 3, 19, (byte) 25);

                        Unit.create((byte) 9, (byte) 1, 13, 1, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 14, 1, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 13, 3, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 11, 4, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 17, 3, (byte) -1);
                        Unit.create((byte) 2, (byte) 1, 4, 8, (byte) -1);
                        Unit.create((byte) 2, (byte) 1, 5, 8, (byte) -1);
                        Unit.create((byte) 2, (byte) 1, 8, 10, (byte) -1);
                        Unit.create((byte) 2, (byte) 1, 9, 11, (byte) -1);
                        Unit.create((byte) 2, (byte) 1, 12, 11, (byte) -1);
                        Unit.create((byte) 10, (byte) 1, 13, 11, (byte) -1);
                        Unit.create((byte) 10, (byte) 1, 9, 8, (byte) -1);
                        Unit.create((byte) 10, (byte) 1, 10, 8, (byte) -1);
                        Unit.create((byte) 8, (byte) 1, 16, 7, (byte) -1);
                        Unit.create((byte) 8, (byte) 1, 17, 7, (byte) -1);
                        Unit.create((byte) 8, (byte) 1, 14, 8, (byte) -1);
                        Unit.create((byte) 8, (byte) 1, 2, 7, (byte) -1);
                        banner = createButton(chapterName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", height, -1);
                        // In level 4 this call comes after the banner is built, whereas level 2
                        // calls it before.
                        adjustStock((byte) 0, (byte) 3);
                        break;
                    }

                case 5: {
        mapWidth = 20;
        mapHeight = 20;
        tileLayout = new byte[][]
            {{18, 18, 18, 23, 23, 18, 18, 18, 18, 18, 18, 18, 18, 16, 16, 18, 16, 16, 18, 18},
            {16, 4, 21, 23, 23, 23, 23, 23, 23, 23, 23, 23, 18, 16, 18, 16, 18, 16, 16, 18},
            {16, 5, 22, 23, 23, 23, 23, 23, 23, 23, 23, 23, 18, 18, 18, 18, 18, 18, 18, 18},
            {18, 16, 16, 16, 18, 18, 18, 18, 18, 18, 23, 23, 23, 23, 23, 23, 23, 4, 21, 23},
            {25, 25, 25, 25, 25, 27, 44, 18, 18, 18, 23, 23, 23, 23, 23, 23, 23, 5, 22, 23},
            {19, 19, 19, 19, 19, 8, 26, 16, 16, 18, 18, 18, 18, 18, 18, 18, 18, 23, 23, 18},
            {24, 24, 24, 24, 24, 8, 26, 16, 16, 16, 18, 18, 18, 18, 18, 18, 18, 23, 23, 18},
            {24, 24, 24, 24, 24, 25, 25, 25, 25, 25, 25, 25, 27, 44, 18, 18, 18, 23, 23, 18},
            {24, 24, 24, 24, 24, 19, 19, 19, 19, 19, 19, 19, 8, 26, 18, 18, 18, 23, 23, 18},
            {24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 26, 18, 18, 18, 23, 23, 18},
            {25, 25, 25, 25, 10, 24, 24, 24, 24, 24, 24, 24, 8, 26, 18, 18, 18, 23, 23, 18},
            {23, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24, 8, 26, 18, 18, 18, 23, 23, 18},
            {23, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24, 8, 26, 18, 18, 18, 23, 23, 18},
            {23, 23, 23, 23, 8, 24, 24, 24, 24, 27, 44, 24, 27, 44, 18, 18, 18, 23, 23, 18},
            {23, 23, 25, 25, 11, 24, 24, 24, 24, 19, 19, 24, 28, 28, 23, 23, 23, 23, 23, 18},
            {30, 30, 30, 30, 47, 24, 24, 24, 24, 24, 24, 24, 29, 29, 23, 23, 23, 23, 23, 18},
            {32, 32, 32, 32, 49, 24, 24, 24, 24, 27, 44, 24, 27, 44, 18, 18, 18, 18, 18, 16},
            {23, 23, 25, 25, 10, 24, 24, 24, 24, 19, 19, 24, 8, 26, 18, 18, 18, 18, 18, 18},
            {23, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24, 8, 26, 18, 18, 18, 18, 18, 16},
            {23, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24, 8, 26, 16, 16, 16, 18, 16, 16}};

        castles[0] = Unit.create((byte) 13, (byte) 0, 1, 5, (byte) 13);
        Unit.create((byte) 4, (byte) 0, 1, 3, (byte) 15);
        Unit.create((byte) 4, (byte) 0, 3, 3, (byte) 14);
        Unit.create((byte) 3, (byte) 0, 0, 6, (byte) 16);
        Unit.create((byte) 0, (byte) 0, 2, 6, (byte) 17);
        Unit.create((byte) 6, (byte) 0, 3, 6, (byte) 20);
        Unit.create((byte) 7, (byte) 0, 0, 8, (byte) 22);
        Unit.create((byte) 1, (byte) 0, 1, 6, (byte) 21);
        Unit.create((byte) 5, (byte) 0, 2, 4, (byte) 23);
        Unit.create((byte) 1, (byte) 0, 2, 5, (byte) 24);
        Unit.create((byte) 6, (byte) 0, 1, 7, (byte) 25);

        Unit.create((byte) 2, (byte) 1, 5, 12, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 3, 14, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 4, 14, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 5, 19, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 11, 19, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 12, 19, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 13, 19, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 13, 17, (byte) -1);

        Unit.create((byte) 10, (byte) 1, 11, 15, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 18, 17, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 14, 5, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 17, 6, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 6, 17, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 18, 1, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 17, 14, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 18, 8, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 19, 8, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 11, 8, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 12, 8, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 7, 2, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 8, 2, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 12, 1, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 13, 1, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 19, 1, (byte) -1);

            banner = createButton(chapterName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", height, -1);

                }
                break;

            case 6:
            {
         mapWidth = 15;
         mapHeight = 15;
         // The only 15 by 15 level; its last three rows are all code 0. tileFlags, pixelWidth and
         // pixelHeight follow the smaller size, for example 15 * 24 = 360 for each level
         // dimension.
         tileLayout = new byte[][]
             {{16, 18, 18, 16, 18, 18, 8, 42, 7, 25, 25, 11, 31, 31, 31},
             {18, 16, 16, 18, 4, 21, 8, 42, 8, 31, 31, 31, 31, 31, 31},
             {18, 18, 18, 18, 5, 22, 8, 42, 8, 31, 31, 31, 31, 31, 31},
             {23, 23, 23, 23, 23, 23, 8, 42, 8, 31, 31, 31, 7, 25, 25},
             {23, 23, 23, 23, 23, 23, 8, 42, 8, 31, 31, 31, 8, 26, 42},
             {18, 18, 18, 16, 23, 23, 8, 42, 8, 31, 31, 31, 8, 26, 42},
             {18, 18, 18, 16, 23, 23, 8, 42, 8, 31, 31, 31, 8, 26, 42},
             {16, 18, 18, 16, 23, 23, 8, 42, 8, 31, 31, 31, 8, 26, 42},
             {16, 18, 18, 23, 23, 23, 8, 42, 8, 31, 31, 31, 25, 25, 25},
             {18, 18, 18, 23, 23, 23, 8, 42, 8, 31, 31, 31, 31, 31, 31},
             {18, 18, 18, 23, 23, 16, 8, 42, 8, 31, 31, 31, 31, 31, 31},
             {16, 16, 18, 23, 23, 16, 8, 42, 8, 31, 31, 31, 31, 31, 31},
             {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
             {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
             {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};

         // All four of baseUnit, commanderA, commanderB and enemyHero are set in this level,
         // with baseUnit also stored as castles[0].
         baseUnit = castles[0] = Unit.create((byte) 13, (byte) 0, 5, 9, (byte) -1);
         commanderA = Unit.create((byte) 4, (byte) 0, 6, 9, (byte) 15);
         commanderB = Unit.create((byte) 4, (byte) 0, 4, 10, (byte) 14);
         enemyHero = Unit.create((byte) 1, (byte) 0, 7, 9, (byte) 21);
         // Twenty-one units with second argument 1 follow, none of them stored in castles[1].
         Unit.create((byte) 9, (byte) 1, 2, 0, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 3, 0, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 9, 0, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 10, 0, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 3, 1, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 7, 2, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 8, 2, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 4, 3, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 5, 3, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 9, 3, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 11, 3, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 6, 5, (byte) -1);
         Unit.create((byte) 9, (byte) 1, 6, 7, (byte) -1);
         Unit.create((byte) 11, (byte) 1, 10, 3, (byte) -1);
         Unit.create((byte) 11, (byte) 1, 4, 1, (byte) -1);
         Unit.create((byte) 11, (byte) 1, 7, 5, (byte) -1);
         Unit.create((byte) 11, (byte) 1, 8, 5, (byte) -1);
         Unit.create((byte) 11, (byte) 1, 3, 7, (byte) -1);
         Unit.create((byte) 11, (byte) 1, 2, 3, (byte) -1);
         Unit.create((byte) 11, (byte) 1, 9, 1, (byte) -1);
         Unit.create((byte) 2, (byte) 1, 5, 1, (byte) -1);

         banner = createButton(chapterName, "\u6740\u6b7b\u654c\u519b\u6307\u6325\u5b98\u897f\u57df\u5200\u5ba2", height, -1);
                        break;
            }

                    case 7:
                         mapWidth = 20;
                         mapHeight = 20;
                         // Same grid literal as level 9. Level 7 creates only its eleven units
                         // with second argument 0 and none with second argument 1.
                         tileLayout = new byte[][]
{{8, 8, 30, 36, 38, 26, 42, 18, 34, 8, 8, 36, 7, 20, 8, 3, 3, 8, 30, 3},
{36, 3, 36, 8, 38, 25, 41, 43, 35, 8, 8, 8, 7, 15, 31, 31, 31, 19, 36, 3},
{3, 36, 8, 8, 38, 26, 42, 34, 8, 8, 8, 36, 7, 39, 39, 15, 20, 19, 19, 36},
{30, 30, 8, 8, 8, 27, 29, 35, 8, 36, 8, 8, 8, 30, 30, 7, 20, 19, 19, 3},
{31, 31, 31, 31, 31, 31, 8, 8, 36, 8, 36, 11, 8, 8, 36, 7, 20, 19, 19, 19},
{39, 39, 39, 39, 22, 20, 36, 8, 8, 8, 8, 8, 8, 6, 30, 7, 20, 19, 19, 3},
{36, 8, 12, 13, 7, 20, 13, 4, 8, 8, 19, 8, 8, 30, 8, 7, 20, 8, 30, 8},
{8, 8, 12, 8, 7, 15, 31, 31, 31, 31, 31, 30, 8, 8, 8, 7, 20, 19, 8, 36},
{8, 36, 12, 36, 7, 39, 39, 39, 39, 15, 20, 8, 8, 8, 19, 7, 20, 8, 19, 36},
{13, 13, 14, 19, 36, 30, 30, 4, 36, 7, 20, 19, 3, 3, 19, 7, 20, 30, 30, 19},
{36, 19, 8, 24, 40, 40, 33, 4, 30, 7, 20, 19, 19, 8, 31, 15, 20, 3, 30, 3},
{36, 8, 38, 25, 46, 46, 46, 33, 30, 7, 20, 19, 19, 3, 7, 20, 3, 8, 3, 8},
{19, 8, 38, 26, 42, 18, 18, 34, 8, 7, 15, 31, 31, 3, 7, 20, 19, 8, 19, 3},
{36, 8, 24, 41, 45, 45, 29, 35, 36, 39, 39, 15, 22, 31, 22, 20, 36, 3, 19, 19},
{8, 38, 25, 46, 46, 46, 33, 19, 8, 30, 8, 7, 22, 22, 39, 20, 36, 3, 30, 19},
{19, 38, 26, 42, 18, 18, 34, 19, 30, 36, 30, 39, 15, 20, 19, 19, 3, 8, 3, 30},
{19, 36, 27, 29, 29, 29, 35, 8, 30, 3, 30, 16, 7, 20, 36, 19, 19, 19, 19, 36},
{19, 19, 8, 3, 19, 8, 8, 8, 36, 8, 8, 8, 7, 20, 8, 19, 8, 36, 36, 36},
{3, 3, 8, 19, 19, 19, 3, 19, 19, 8, 8, 8, 7, 20, 8, 8, 3, 8, 3, 3},
{3, 19, 36, 36, 19, 30, 30, 19, 3, 30, 3, 3, 7, 20, 3, 8, 19, 3, 36, 3}};

                         baseUnit = castles[0] = Unit.create((byte) 13, (byte) 0, 4, 19, (byte) -1);
        Unit.create((byte) 4, (byte) 0, 2, 17, (byte) 15);
        Unit.create((byte) 4, (byte) 0, 3, 17, (byte) 14);
        Unit.create((byte) 3, (byte) 0, 4, 17, (byte) 16);
        Unit.create((byte) 0, (byte) 0, 1, 16, (byte) 17);
        Unit.create((byte) 6, (byte) 0, 2, 16, (byte) 20);
        Unit.create((byte) 7, (byte) 0, 3, 16, (byte) 22);
        Unit.create((byte) 1, (byte) 0, 1, 15, (byte) 21);
        Unit.create((byte) 5, (byte) 0, 1, 14, (byte) 23);
        Unit.create((byte) 1, (byte) 0, 2, 14, (byte) 24);
        Unit.create((byte) 6, (byte) 0, 5, 15, (byte) 25);
        banner = createButton(chapterName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", height, -1);

                         break;

            case 8:
                 mapWidth = 20;
                 mapHeight = 20;
                 // Same grid literal as level 2, but here both castle slots are filled: slot 0 at
                 // 5, 15 and slot 1 at 7, 1.
                 tileLayout = new byte[][]
{{8, 36, 7, 20, 36, 19, 30, 12, 13, 13, 14, 25, 46, 46, 33, 19, 30, 19, 36, 19},
{36, 7, 22, 20, 19, 36, 19, 12, 16, 19, 38, 26, 42, 18, 34, 30, 30, 36, 19, 19},
{19, 7, 15, 19, 36, 30, 30, 12, 19, 19, 17, 27, 29, 29, 35, 19, 19, 19, 36, 19},
{30, 7, 20, 19, 24, 40, 33, 12, 16, 19, 19, 19, 19, 19, 8, 0, 19, 19, 36, 30},
{19, 7, 20, 38, 25, 46, 46, 33, 1, 9, 19, 8, 0, 19, 19, 19, 3, 19, 30, 30},
{36, 7, 20, 38, 26, 42, 18, 34, 2, 10, 19, 8, 31, 31, 31, 31, 31, 31, 31, 31},
{31, 15, 20, 24, 45, 28, 28, 35, 36, 36, 8, 31, 22, 39, 39, 39, 39, 39, 39, 39},
{39, 39, 38, 25, 46, 41, 45, 40, 33, 0, 7, 15, 20, 8, 8, 8, 8, 3, 8, 8},
{36, 8, 38, 26, 42, 46, 46, 46, 46, 33, 7, 20, 19, 19, 19, 0, 19, 19, 19, 19},
{36, 31, 31, 27, 29, 42, 18, 18, 18, 34, 7, 20, 19, 24, 33, 19, 19, 19, 19, 30},
{30, 22, 15, 8, 12, 27, 29, 29, 29, 35, 7, 20, 38, 25, 46, 40, 40, 40, 40, 33},
{30, 15, 20, 19, 12, 8, 19, 19, 3, 7, 15, 20, 38, 42, 46, 46, 46, 46, 46, 46},
{30, 39, 39, 8, 31, 31, 31, 31, 31, 15, 20, 19, 38, 28, 26, 26, 42, 18, 18, 18},
{30, 19, 8, 8, 39, 39, 39, 22, 15, 39, 19, 24, 40, 41, 43, 43, 29, 29, 29, 35},
{19, 19, 8, 19, 12, 8, 11, 7, 20, 19, 38, 25, 46, 46, 46, 46, 40, 19, 19, 36},
{30, 24, 40, 40, 12, 0, 19, 7, 20, 19, 38, 26, 42, 18, 18, 18, 34, 19, 30, 19},
{38, 25, 46, 46, 33, 8, 19, 7, 15, 31, 19, 27, 29, 29, 29, 29, 35, 36, 19, 36},
{38, 26, 42, 18, 34, 19, 19, 3, 39, 15, 19, 36, 3, 36, 19, 3, 19, 19, 36, 30},
{24, 45, 45, 45, 35, 19, 19, 36, 19, 7, 20, 19, 19, 19, 36, 19, 19, 19, 36, 19},
{46, 46, 46, 46, 33, 30, 19, 36, 19, 7, 15, 31, 31, 19, 19, 19, 36, 30, 36, 36}};

                castles[0] = Unit.create((byte) 13, (byte) 0, 5, 15, (byte) 13);
                Unit.create((byte) 4, (byte) 0, 6, 15, (byte) 15);
                Unit.create((byte) 3, (byte) 0, 7, 16, (byte) 16);
                Unit.create((byte) 0, (byte) 0, 5, 17, (byte) 17);
                Unit.create((byte) 6, (byte) 0, 6, 17, (byte) 20);
                Unit.create((byte) 7, (byte) 0, 8, 17, (byte) 22);
                Unit.create((byte) 1, (byte) 0, 5, 18, (byte) 21);
                Unit.create((byte) 5, (byte) 0, 7, 18, (byte) 23);
                Unit.create((byte) 1, (byte) 0, 8, 18, (byte) 24);
                Unit.create((byte) 6, (byte) 0, 6, 19, (byte) 25);

            // castles[1] is assigned only in levels 8 and 10, so only those levels give
            // cellCoords[1] a real castle position instead of 0, 0.
            castles[1] = Unit.create((byte) 12, (byte) 1, 7, 1, (byte) -1);
            Unit.create((byte) 9, (byte) 1, 11, 1, (byte) -1);
            Unit.create((byte) 9, (byte) 1, 10, 10, (byte) -1);
            Unit.create((byte) 9, (byte) 1, 11, 9, (byte) -1);
            Unit.create((byte) 9, (byte) 1, 7, 12, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 13, 2, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 12, 2, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 18, 10, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 15, 9, (byte) -1);
            Unit.create((byte) 10, (byte) 1, 18, 11, (byte) -1);
            Unit.create((byte) 10, (byte) 1, 10, 2, (byte) -1);
            Unit.create((byte) 10, (byte) 1, 13, 3, (byte) -1);
            Unit.create((byte) 10, (byte) 1, 9, 10, (byte) -1);
            Unit.create((byte) 11, (byte) 1, 5, 11, (byte) -1);
            Unit.create((byte) 11, (byte) 1, 8, 12, (byte) -1);
            Unit.create((byte) 11, (byte) 1, 3, 1, (byte) -1);
            Unit.create((byte) 11, (byte) 1, 14, 9, (byte) -1);

                banner = createButton(chapterName, "\u6740\u6b7b\u6c99\u7ae5\u6cd5\u738b\u3002", height, -1);

                break;

            case 9 :
                mapWidth = 20;
                mapHeight = 20;
                // Same grid literal as level 7. Ten units with second argument 0 are placed,
                // starting with the castle, and nineteen with second argument 1; castles[1] stays
                // null.
                tileLayout = new byte[][]
{{8, 8, 30, 36, 38, 26, 42, 18, 34, 8, 8, 36, 7, 20, 8, 3, 3, 8, 30, 3},
{36, 3, 36, 8, 38, 25, 41, 43, 35, 8, 8, 8, 7, 15, 31, 31, 31, 19, 36, 3},
{3, 36, 8, 8, 38, 26, 42, 34, 8, 8, 8, 36, 7, 39, 39, 15, 20, 19, 19, 36},
{30, 30, 8, 8, 8, 27, 29, 35, 8, 36, 8, 8, 8, 30, 30, 7, 20, 19, 19, 3},
{31, 31, 31, 31, 31, 31, 8, 8, 36, 8, 36, 11, 8, 8, 36, 7, 20, 19, 19, 19},
{39, 39, 39, 39, 22, 20, 36, 8, 8, 8, 8, 8, 8, 6, 30, 7, 20, 19, 19, 3},
{36, 8, 12, 13, 7, 20, 13, 4, 8, 8, 19, 8, 8, 30, 8, 7, 20, 8, 30, 8},
{8, 8, 12, 8, 7, 15, 31, 31, 31, 31, 31, 30, 8, 8, 8, 7, 20, 19, 8, 36},
{8, 36, 12, 36, 7, 39, 39, 39, 39, 15, 20, 8, 8, 8, 19, 7, 20, 8, 19, 36},
{13, 13, 14, 19, 36, 30, 30, 4, 36, 7, 20, 19, 3, 3, 19, 7, 20, 30, 30, 19},
{36, 19, 8, 24, 40, 40, 33, 4, 30, 7, 20, 19, 19, 8, 31, 15, 20, 3, 30, 3},
{36, 8, 38, 25, 46, 46, 46, 33, 30, 7, 20, 19, 19, 3, 7, 20, 3, 8, 3, 8},
{19, 8, 38, 26, 42, 18, 18, 34, 8, 7, 15, 31, 31, 3, 7, 20, 19, 8, 19, 3},
{36, 8, 24, 41, 45, 45, 29, 35, 36, 39, 39, 15, 22, 31, 22, 20, 36, 3, 19, 19},
{8, 38, 25, 46, 46, 46, 33, 19, 8, 30, 8, 7, 22, 22, 39, 20, 36, 3, 30, 19},
{19, 38, 26, 42, 18, 18, 34, 19, 30, 36, 30, 39, 15, 20, 19, 19, 3, 8, 3, 30},
{19, 36, 27, 29, 29, 29, 35, 8, 30, 3, 30, 16, 7, 20, 36, 19, 19, 19, 19, 36},
{19, 19, 8, 3, 19, 8, 8, 8, 36, 8, 8, 8, 7, 20, 8, 19, 8, 36, 36, 36},
{3, 3, 8, 19, 19, 19, 3, 19, 19, 8, 8, 8, 7, 20, 8, 8, 3, 8, 3, 3},
{3, 19, 36, 36, 19, 30, 30, 19, 3, 30, 3, 3, 7, 20, 3, 8, 19, 3, 36, 3}};
        baseUnit = castles[0] = Unit.create((byte) 13, (byte) 0, 3, 16, (byte) 13);

        Unit.create((byte) 4, (byte) 0, 1, 15, (byte) 15);
        Unit.create((byte) 3, (byte) 0, 3, 15, (byte) 16);
        Unit.create((byte) 0, (byte) 0, 5, 15, (byte) 17);
        Unit.create((byte) 6, (byte) 0, 1, 13, (byte) 20);
        Unit.create((byte) 7, (byte) 0, 2, 14, (byte) 22);
        Unit.create((byte) 1, (byte) 0, 3, 17, (byte) 21);
        Unit.create((byte) 5, (byte) 0, 1, 16, (byte) 23);
        Unit.create((byte) 1, (byte) 0, 2, 16, (byte) 24);
        Unit.create((byte) 6, (byte) 0, 1, 17, (byte) 25);

            Unit.create((byte) 9, (byte) 1, 16, 12, (byte) -1);
            Unit.create((byte) 9, (byte) 1, 18, 12, (byte) -1);
            Unit.create((byte) 9, (byte) 1, 8, 8, (byte) -1);
            Unit.create((byte) 11, (byte) 1, 18, 13, (byte) -1);
            Unit.create((byte) 11, (byte) 1, 7, 4, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 9, 14, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 11, 14, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 10, 15, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 12, 15, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 7, 5, (byte) -1);
            Unit.create((byte) 2, (byte) 1, 5, 2, (byte) -1);
            Unit.create((byte) 10, (byte) 1, 12, 14, (byte) -1);
            Unit.create((byte) 10, (byte) 1, 17, 12, (byte) -1);
            Unit.create((byte) 10, (byte) 1, 6, 8, (byte) -1);
            Unit.create((byte) 10, (byte) 1, 4, 3, (byte) -1);
            Unit.create((byte) 8, (byte) 1, 9, 10, (byte) -1);
            Unit.create((byte) 8, (byte) 1, 11, 10, (byte) -1);
            Unit.create((byte) 8, (byte) 1, 10, 11, (byte) -1);
            Unit.create((byte) 8, (byte) 1, 13, 10, (byte) -1);
            banner = createButton(chapterName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", height, -1);

                break;

            case 10:
                mapWidth = 20;
                mapHeight = 20;
                // Ten units with second argument 0 are placed, starting with the castle at 12, 2,
                // plus a slot-1 castle at 10, 18 and twenty-six more units with second argument 1.
                tileLayout = new byte[][]
                    {{18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 8, 26, 16, 18, 16, 4, 21, 23, 16, 33},
                        {18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 27, 44, 16, 18, 18, 5, 22, 23, 23, 16},
                        {18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 28, 28, 18, 18, 18, 18, 18, 23, 23, 23},
                        {18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 29, 29, 18, 18, 18, 18, 18, 18, 23, 23},
                        {18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 27, 26, 18, 18, 18, 18, 18, 18, 18, 18},
                        {25, 25, 25, 8, 18, 50, 18, 18, 18, 18, 8, 26, 16, 18, 18, 18, 18, 18, 18, 18},
                        {50, 18, 18, 8, 18, 18, 18, 18, 18, 18, 8, 26, 33, 16, 18, 16, 18, 18, 18, 16},
                        {18, 18, 18, 8, 33, 18, 18, 18, 18, 18, 25, 25, 8, 26, 33, 16, 18, 18, 16, 33},
                        {18, 18, 18, 25, 25, 8, 18, 18, 18, 18, 18, 18, 8, 26, 18, 18, 18, 18, 33, 16},
                        {18, 18, 18, 18, 18, 8, 18, 18, 18, 18, 18, 18, 27, 44, 18, 18, 18, 18, 18, 16},
                        {18, 18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 18, 28, 28, 18, 18, 18, 18, 18, 18},
                        {18, 18, 18, 18, 18, 8, 18, 18, 18, 18, 18, 18, 29, 29, 18, 18, 18, 18, 18, 23},
                        {18, 18, 18, 18, 18, 9, 18, 18, 18, 18, 18, 18, 27, 44, 18, 18, 18, 18, 23, 23},
                        {18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 8, 26, 18, 16, 16, 23, 23, 23},
                        {18, 18, 7, 11, 18, 18, 18, 18, 18, 18, 18, 18, 8, 26, 33, 33, 4, 21, 23, 23},
                        {18, 18, 8, 18, 18, 18, 18, 18, 18, 18, 18, 18, 8, 26, 16, 18, 5, 22, 23, 18},
                        {18, 18, 8, 18, 18, 18, 18, 18, 18, 18, 18, 18, 25, 25, 25, 25, 8, 26, 18, 18},
                        {18, 18, 8, 18, 18, 18, 18, 18, 18, 18, 50, 18, 18, 18, 18, 18, 27, 44, 18, 18},
                        {18, 18, 8, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 12, 12, 18, 18},
                        {18, 18, 8, 18, 18, 50, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 27, 44, 18, 18}};

                baseUnit = castles[0] = Unit.create((byte) 13, (byte) 0, 12, 2, (byte) -1);
                Unit.create((byte) 4, (byte) 0, 12, 4, (byte) 15);
                Unit.create((byte) 3, (byte) 0, 9, 2, (byte) 16);
                Unit.create((byte) 0, (byte) 0, 10, 1, (byte) 17);
                Unit.create((byte) 6, (byte) 0, 14, 0, (byte) 20);
                Unit.create((byte) 7, (byte) 0, 15, 0, (byte) 22);
                Unit.create((byte) 1, (byte) 0, 16, 1, (byte) 21);
                Unit.create((byte) 5, (byte) 0, 13, 1, (byte) 23);
                Unit.create((byte) 1, (byte) 0, 9, 0, (byte) 24);
                Unit.create((byte) 6, (byte) 0, 11, 0, (byte) 25);

                castles[1] = Unit.create((byte) 12, (byte) 1, 10, 18, (byte) -1);
                Unit.create((byte) 9, (byte) 1, 1, 4, (byte) -1);
                Unit.create((byte) 9, (byte) 1, 3, 4, (byte) -1);
                Unit.create((byte) 9, (byte) 1, 9, 8, (byte) -1);
                Unit.create((byte) 9, (byte) 1, 16, 8, (byte) -1);
                Unit.create((byte) 9, (byte) 1, 4, 16, (byte) -1);

                Unit.create((byte) 2, (byte) 1, 3, 19, (byte) -1);
                Unit.create((byte) 2, (byte) 1, 13, 19, (byte) -1);
                Unit.create((byte) 2, (byte) 1, 16, 19, (byte) -1);
                Unit.create((byte) 2, (byte) 1, 2, 12, (byte) -1);
                Unit.create((byte) 2, (byte) 1, 2, 14, (byte) -1);
                Unit.create((byte) 2, (byte) 1, 18, 13, (byte) -1);
                Unit.create((byte) 2, (byte) 1, 18, 14, (byte) -1);

                Unit.create((byte) 10, (byte) 1, 3, 6, (byte) -1);
                Unit.create((byte) 10, (byte) 1, 11, 9, (byte) -1);
                Unit.create((byte) 10, (byte) 1, 18, 7, (byte) -1);
                Unit.create((byte) 10, (byte) 1, 15, 18, (byte) -1);
                Unit.create((byte) 10, (byte) 1, 3, 16, (byte) -1);

                Unit.create((byte) 11, (byte) 1, 3, 5, (byte) -1);
                Unit.create((byte) 11, (byte) 1, 10, 9, (byte) -1);
                Unit.create((byte) 11, (byte) 1, 16, 9, (byte) -1);
                Unit.create((byte) 11, (byte) 1, 19, 7, (byte) -1);
                Unit.create((byte) 11, (byte) 1, 11, 15, (byte) -1);
                Unit.create((byte) 11, (byte) 1, 11, 17, (byte) -1);
                Unit.create((byte) 11, (byte) 1, 9, 17, (byte) -1);
                Unit.create((byte) 11, (byte) 1, 5, 16, (byte) -1);
                Unit.create((byte) 11, (byte) 1, 4, 19, (byte) -1);
                banner = createButton(chapterName, "\u6740\u6b7b\u6700\u540e\u7684\u6c99\u7ae5\u6cd5\u738b\u3002", height, -1);

                break;
        }

        // Runs for every level id, after the units exist and before the derived arrays below are
        // rebuilt.
        restoreStates();
        // Allocated from the dimensions the case just set. For an unhandled id these are the
        // previous level's values.
        tileFlags = new byte[mapWidth][mapHeight];
        targetPairCount = 0;
        // Scratch space of thirty two-byte rows; only the first targetPairCount rows are copied out
        // below.
        byte[][] buffer = new byte[30][2];
        // Writes 0 into every cell. The outer index runs to mapWidth and the inner to mapHeight,
        // matching the allocation order.
        for (short x = 0; x < mapWidth; x++) {
            for (short y = 0; y < mapHeight; y++) {
                tileFlags[x][y] = 0;
            }
        }

        // Reset to empty arrays rather than null, so loops over their length, such as the sprite
        // loop below, run zero times instead of throwing.
        movePath = new int[0];
        cellPairs = new byte[0][];
        // targetPairCount is still 0 here, so targetPairs is empty and the copy moves nothing.
        // arraycopy copies row references, so copied rows would be shared with buffer. A count
        // above 30 would make the copy throw.
        targetPairs = new byte[targetPairCount][2];
        System.arraycopy(buffer, 0, targetPairs, 0, targetPairCount);
        // Example: mapWidth 20 gives pixelWidth 20 * 24 = 480, and level 6's 15 gives 360.
        pixelWidth = mapWidth * PIXELS_PER_GRID;
        pixelHeight = mapHeight * PIXELS_PER_GRID;
        waiting = false;

        // Castle tile positions are cast to byte, which is exact for these maps (indices at most
        // 19) but would wrap for any index above 127.
        for (short index = 0; index < castles.length; index++) {
            if (castles[index] == null) {
                cellCoords[index][0] = 0;
                cellCoords[index][1] = 0;
            } else {
                cellCoords[index][0] = (byte) castles[index].tileX;
                cellCoords[index][1] = (byte) castles[index].tileY;
            }
        }

        // Only runs when the slot exists. In level 1, which stores no castle, neither the camera
        // nor the selection call is made.
        if (castles[currentPlayer] != null) {
            setCameraToTile(castles[currentPlayer].tileX, castles[currentPlayer].tileY);
            selectTile(castles[currentPlayer].tileX, castles[currentPlayer].tileY);
        }
        // One slot per pair; with cellPairs just emptied above, this array has length zero on this
        // path.
        extraSprites = new Sprite[cellPairs.length];
        for (short idx = 0; idx < cellPairs.length; idx++) {
            // Terrain 8 is the only value that gets a sprite. Other pairs leave a null entry, so
            // anything reading extraSprites has to allow for null.
            if (terrainAt(cellPairs[idx][0], cellPairs[idx][1]) == 8) {
                extraSprites[idx] = Sprite.create(bigSmokeSprite, 0, -1, 0,
                    1, 250, (byte) 0);
                // Hidden right after creation, so a freshly loaded level shows none of these
                // sprites until something else makes them visible.
                extraSprites[idx].active = false;
            }
        }
        // currentPlayer is 0 and sideIsHuman[0] was set to 1 earlier in the load, so buildUnitOrder
        // is reached only if a call in between, such as restoreStates, has set sideIsHuman[0] to 0.
        if (sideIsHuman[currentPlayer] == 0) {
            buildUnitOrder();
        }
    }

/*
 * Runs a turn-based battle screen: choosing units on a tile grid, building the actions a chosen
 * unit may take, stepping a short loading sequence, and a full-screen prompt answered by two keys.
 * The selection methods share tileFlags, the cursor fields and the selected and active units.
 * resetSelection and handleSelect clear that state before a new choice, and handleSelect feeds
 * buildActions, which consults canPlace and the occupiedSites table. Every method first compares its guard
 * value with CheckTable.keys and, on a mismatch, does nothing or returns false or null.
 */

    private void checkFinish() {
        if (integrityKey2 != CheckTable.keys[2]) {
            return;
        }
        // Scans from the last unit back and selects the first one whose state is 0. For example,
        // with states {1, 0, 1}, unit 1 is selected. If unit 0 is reached and is not idle either,
        // a single-button menu is shown instead. An empty array does neither.
        Unit[] units = findUnits(-1, -1, (byte) 0);
        for (int i = units.length - 1; i > -1; i--) {
            if (units[i].state == 0) {
                selectTile(units[i].tileX, units[i].tileY);
                return;
            }
            if (i == 0) {
                endTurnPrompt = createButton(null, GameState.getText(40), height, -1);
                endTurnPrompt.setKeyEnabled((byte) 0, true);
                endTurnPrompt.setReturnState(this);
                GameState.controller.show(endTurnPrompt);
                return;
            }
        }
    }

    private void resetSelection() {
        if (integrityKey6 != CheckTable.keys[6]) {
            return;
        }
        targetChoice = 0;
        selectedUnit = null;
        // An empty array rather than null, so later loops over units simply see length 0.
        units = new Unit[0];
        fillGrid(tileFlags, 0);
        moving = false;
        animating = false;
    }

    /**
     * Zeroes or sets only the first mapWidth rows and mapHeight columns, so grid must be at least that
     * large.
     */
    private void fillGrid(byte[][] grid, int value) {
        if (integrityKey5 != CheckTable.keys[5]) {
            return;
        }
        for (int row = 0; row < mapWidth; row++) {
            for (int col = 0; col < mapHeight; col++) {
                grid[row][col] = (byte) value;
            }
        }
    }

    private void handleSelect(Unit unit) {
        if (integrityKey7 != CheckTable.keys[7]) {
            return;
        }
        activeUnit = null;
        fillGrid(tileFlags, 0);
        moving = false;
        // Values of sideIsHuman other than 0 and 1 leave state untouched; only the value 1 uses
        // unit.
        if (sideIsHuman[currentPlayer] == 1) {
            cameraMinStep = 1;
            active = true;
            cursorSprite.setFrames(spriteFrames[0]);
            state = 3;
            showSelectionMenu(buildActions(unit, (byte) 0));
            return;
        }
        if (sideIsHuman[currentPlayer] == 0) {
            viewMode = 4;
            state = 0;
        }
    }

    private boolean canPlace(int levelId, int target) {
        if (integrityKey4 != CheckTable.keys[4]) {
            return false;
        }
        // matchIndex is kept in a field after return. Without a break, the last matching position
        // wins.
        matchIndex = -1;
        int group;
        if (levelId == 1) {
            group = 0;
        } else if (levelId == 2) {
            group = 1;
        } else if (levelId == 4) {
            group = 2;
        } else if (levelId == 7 || levelId == 9) {
            group = 3;
        } else if (levelId == 10) {
            group = 4;
        } else {
            return false;
        }
        for (byte k = 0; k < siteRows[group].length; k++) {
            if (siteRows[group][k] == target) {
                matchIndex = k;
            }
        }
        // Example: levelId 1 and target 11 give group 0 and matchIndex 1. siteFlagIndex[0][1] is 1,
        // so the result is true while occupiedSites[1] is 0.
        if (matchIndex != -1 && occupiedSites[siteFlagIndex[group][matchIndex]] == 0) {
            return true;
        }
        return false;
    }

    private byte[] buildActions(Unit unit, byte extra) {
        if (integrityKey3 != CheckTable.keys[3]) {
            return null;
        }
        int n = 0;
        // At most one of the first two entries can apply, since they test opposite unit types.
        // That gives at most five entries, which fits within the seven slots.
        byte[] actions = new byte[optionLabels.length];
        if (unit.type != 1 && unit.findTargets(unit.tileX, unit.tileY, (byte) 0).length > 0
                && (!cancelled || (cancelled && scriptStep > 42))) {
            n++;
            actions[0] = 2;
        }
        if (unit.type == 1 && unit.findTargets(unit.tileX, unit.tileY, (byte) 2).length > 0) {
            actions[n++] = 1;
        }
        if (terrainAt(cellCursorX, cellCursorY) == 18) {
            actions[n++] = 5;
        }
        if (unit.type == 13 && terrainAt(cellCursorX, cellCursorY) == 19 && canPlace(mode, cellCursorY)) {
            actions[n++] = 0;
        }
        if (extra == 1) {
            actions[n++] = 3;
            actions[n++] = 6;
        } else if (mode != 0 || scriptStep < 45) {
            actions[n++] = 4;
        }
        // Trims the array to the n entries actually filled, so callers see exactly the allowed
        // actions.
        byte[] result = new byte[n];
        System.arraycopy(actions, 0, result, 0, n);
        return result;
    }

    private void updateStep() throws Exception {
        if (integrityKey3 != CheckTable.keys[3]) {
            return;
        }
        switch (promptStep) {
            case 0:
                // promptStep acts as a step counter: 0 starts the text, 1 waits for any key,
                // and 2 shows the options menu and clears the keys.
                loadStep = 0;
                startText(0, 1, 0);
                promptStep++;
                return;
            case 1:
                // The pre-increment happens before the modulo, so loadStep cycles 0, 1, …, 5, 0
                // once per call.
                loadStep = ++loadStep % 6;
                if (GameState.controller.anyKeyPressed()) {
                    promptStep++;
                    return;
                }
                break;
            case 2:
                showMainMenu(null);
                logoImage = null;
                GameState.controller.clearKeys();
                break;
            default:
                return;
        }
    }

    private void handleKeys() {
        if (integrityKey4 != CheckTable.keys[4]) {
            return;
        }
        // leftSoftKey is checked first and wins if both keys are pressed. The keys are cleared so
        // the same press is not handled again on the next update.
        if (GameState.controller.isKeyPressed(leftSoftKey) || GameState.controller.held(16)) {
            Screen.toggles[2] = true;
            phase = 0;
            GameState.controller.consume(leftSoftKey);
            GameState.controller.consume(16);
        } else if (GameState.controller.isKeyPressed(rightSoftKey)) {
            Screen.toggles[2] = false;
            phase = 0;
            GameState.controller.consume(rightSoftKey);
        }
    }

    private void paintDialog(Graphics graphics) {
        if (integrityKey5 != CheckTable.keys[5]) {
            return;
        }
        // Paints the screen black and draws the white prompt centred. The two answers sit at the
        // bottom corners, using the Graphics anchors HCENTER|TOP, LEFT|BOTTOM and RIGHT|BOTTOM.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        Screen.drawString(graphics, "是否开启音乐", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        Screen.drawString(graphics, "是", 10, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        Screen.drawString(graphics, "否", screenWidth - 10, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public final void refreshSpeed() {
        if (integrityKey4 != CheckTable.keys[4]) {
            return;
        }
        dirty = true;
        // Example: in mode 3, a level of 30 becomes 43 and a level of 20 becomes 24. In mode 5 the
        // level becomes 45.
        if (mode == 3 && scriptStep > skipSteps[mode][0]) {
            scriptStep = skipSteps[mode][1];
            return;
        }
        scriptStep = skipSteps[mode][0];
    }

/*
 * Runs one tick of a turn-based battle on a grid of 24-pixel tiles. tickGame is the per-frame
 * entry point: it advances a 50 ms game clock, hands some phases to other updaters, and otherwise
 * drives the cursor, info panel, camera, attacks, level-up queue and end-of-battle flow through
 * the state field. Camera helpers turn tile coordinates into tile-centre pixels (tile*24+12),
 * clamp them to the map, and ease cameraX/cameraY toward the target. cameraSettled tells the state
 * logic when the camera has arrived. Sprites created mid-tick go into pendingEffects and are
 * merged into activeEffects after activeEffects has been stepped. Most helpers return early, or
 * return 0/false, unless a static key field equals its entry in CheckTable.keys.
 */
/**
 * Board, cursor, camera and turn progress are all held in Battle's fields, and tickGame reads and
 * changes them on every call.
 */

    /**
     * Phases 2, 3, 0 and 20 pass the whole tick to their own updater and return. Any other phase
     * runs advanceScript and then the board logic below.
     */
    public final void tickGame() throws Exception {
        // integrity guard: the tick does nothing if the check table was tampered with
        if (integrityKey6 != CheckTable.keys[6])
            return;
        // stateTime is a tick-driven clock, not wall time, so each delay below is counted in 50 ms
        // ticks: the 800 ms damage pause is 16 ticks and the 3000 ms end-turn wait is 60 ticks.
        stateTime += 50L;
        if (phase == 2) {
            updateFight();
            return;
        }
        if (phase == 3) {
            advanceText();
            return;
        }
        if (phase == 0) {
            updateStep();
            return;
        }
        if (phase == 20) {
            handleKeys();
            return;
        }
        advanceScript();
        // advanceScript may have switched controller.current to another screen, and the board must
        // not act while it is not the one shown.
        if (controller.current != this)
            return;
        // While idle, each cell pair whose tile value is neither 0 nor -1 and whose arrow sprite
        // is idle has a roughly one-in-eight chance per tick to start that sprite. nextInt()%8 is
        // zero only for multiples of 8. The sprite is placed at the right edge of the cell minus
        // the smoke width: for cell (3,5) and a smoke width of 10, that is x=86, y=118.
        if (state == 0) {
            for (int i = 0; i < extraSprites.length; i++) {
                int tileValue = tileValueAt(cellPairs[i][0], cellPairs[i][1]);
                if (extraSprites[i] == null || tileValue == -1 || tileValue == 0 || extraSprites[i].active)
                    continue;
                if (Screen.random.nextInt() % 8 == 0) {
                    extraSprites[i].active = true;
                    extraSprites[i].setFrame(0);
                    extraSprites[i].loopsLeft = 1;
                    extraSprites[i].setPixelPosition((cellPairs[i][0] + 1) * PIXELS_PER_GRID - bigSmokeSprite.width, cellPairs[i][1] * PIXELS_PER_GRID - 2);
                    // The sprite is queued rather than added to activeEffects directly. It joins
                    // activeEffects only after the activeEffects loop at the end of this tick has
                    // run.
                    pendingEffects.addElement(extraSprites[i]);
                }
            }

        }
        // shaking stays set until shakeDuration ms of game clock have passed since
        // shakeStartTime.
        if (shaking && stateTime - shakeStartTime >= shakeDuration)
            shaking = false;
        // While autoPlay is set, the rest of the tick is skipped. Once jumpOffset passes
        // barHeight, the follow-up depends on state: 10 or 20 sets targetIndex to 1, 11 starts the
        // fade and records effectTime for the end-turn wait, and any other state calls
        // startFight(attacker, counterTarget). jumpOffset is started at -7 further down, so the wait
        // lasts barHeight+8 ticks.
        if (autoPlay) {
            jumpOffset++;
            if (jumpOffset > barHeight) {
                if (state == 10 || state == 20) {
                    targetIndex = 1;
                } else if (state == 11) {
                    overlayDone = true;
                    overlayShown = true;
                    alphaFrame = 0;
                    mainMenuShown = 0;
                    effectTime = stateTime;
                } else {
                    startFight(attacker, counterTarget);
                    movingUnit = null;
                    resetSelection();
                }
                autoPlay = false;
            }
            return;
        }
        // When overlayActive is set, alphaFrame climbs to barHeight and holds there. Otherwise,
        // while overlayShown is set, it climbs one step past barHeight and then clears
        // overlayShown.
        if (overlayDone)
            if (overlayActive) {
                if (alphaFrame < barHeight)
                    alphaFrame++;
            } else if (overlayShown) {
                alphaFrame++;
                if (alphaFrame > barHeight)
                    overlayShown = false;
            }
        // rangeInset is set to 12 when a range is shown, so it shrinks 12, 8, 4, 0 over three ticks
        // and never goes negative.
        if (moving && rangeInset > 0) {
            rangeInset -= 4;
            if (rangeInset < 0)
                rangeInset = 0;
        }
        // The cursor animation advances one frame every 200 ms, which is every fourth tick.
        if (active && stateTime - elapsedTime >= 200L) {
            cursorSprite.advance();
            elapsedTime = stateTime;
        }
        // glide the cursor sprite toward the selected tile
        int targetX = cellCursorX * PIXELS_PER_GRID;
        int targetY = cellCursorY * PIXELS_PER_GRID;
        int posX = cursorSprite.pixelX;
        int posY = cursorSprite.pixelY;
        // The sprite moves 8 px per axis per tick, so a one-tile step of 24 px takes three ticks.
        // The movement code below waits until the sprite is back on a multiple of 24.
        if (targetX > posX)
            posX += 8;
        else if (targetX < posX)
            posX -= 8;
        if (targetY > posY)
            posY += 8;
        else if (targetY < posY)
            posY -= 8;
        cursorSprite.setPixelPosition(posX, posY);
        // A unit under the cursor has its name, health, type, level, first frame and side copied
        // into the cell fields. The panel is placed at the bottom when the cursor is on row 0 or 1
        // (targetY < 40) and at y=10 otherwise.
        if ((hoverUnit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1)) != null) {
            hoverName = hoverUnit.name;
            hoverHealth = (byte) hoverUnit.health;
            hoverType = hoverUnit.type;
            hoverLevel = hoverUnit.level;
            hoverImage = hoverUnit.frames[0];
            hoverSide = hoverUnit.side;
            unitPanelShown = true;
            if (targetY < 40)
                infoY = height - 32 - (Screen.fontHeight + 13);
            else
                infoY = 10;
            // With a unit under the cursor, unitPanelShift shrinks every tick (64, 16, 4, 1, 0).
            // After that unitPanelTick flips between 1 and 0 each tick. With no unit, unitPanelShift
            // grows 0, 1, 4, 16, 64, and once it is 32 or more unitPanelShown is cleared.
            if (unitPanelTick == 0) {
                if (unitPanelShift > 0)
                    if (unitPanelShift < 2)
                        unitPanelShift = 0;
                    else
                        unitPanelShift >>= 2;
                else
                    unitPanelTick = 1;
            } else {
                unitPanelTick = 0;
            }
        } else if (unitPanelShift < 32) {
            if (unitPanelShift == 0)
                unitPanelShift = 1;
            else
                unitPanelShift *= 4;
        } else {
            unitPanelShown = false;
        }
        // Near the left edge, terrainPanelShift doubles 1, 2, 4, ..., 32. Near the right edge it halves
        // back down to 0. Once it reaches either limit, terrainPanelTick toggles between 1 and 0 on every
        // tick.
        if (targetX < halfWidth) {
            terrainPanelLeft = false;
            if (terrainPanelTick == 0) {
                if (terrainPanelShift < 32) {
                    if (terrainPanelShift == 0)
                        terrainPanelShift = 1;
                    else
                        terrainPanelShift *= 2;
                } else {
                    terrainPanelTick = 1;
                }
            } else {
                terrainPanelTick = 0;
            }
        } else if (targetX > pixelWidth - halfWidth) {
            terrainPanelLeft = true;
            if (terrainPanelTick == 0) {
                if (terrainPanelShift > 0) {
                    if (terrainPanelShift < 2)
                        terrainPanelShift = 0;
                    else
                        terrainPanelShift >>= 1;
                } else {
                    terrainPanelTick = 1;
                }
            } else {
                terrainPanelTick = 0;
            }
        }
        // State 21 grows animLength by 2 until it passes 40, which takes 21 ticks and ends at 42.
        // It then waits, calling refreshSpeed on key 32, until dirty is set. Then the bar shrinks
        // back and the board returns to state 0. height follows the bar height.
        if (state == 21) {
            if (jumpStage == 0) {
                animLength += 2;
                if (animLength > 40)
                    jumpStage = 1;
            } else if (dirty) {
                animLength -= 2;
                if (animLength < 0) {
                    jumpStage = 0;
                    animLength = 0;
                    state = 0;
                    dirty = false;
                }
            } else if (controller.isKeyPressed(32)) {
                controller.consume(32);
                refreshSpeed();
            }
            height = screenHeight - animLength;
        }
        // State 8 lasts two ticks. The first ends the turn and shows a banner coloured by the new
        // current side. For mode 9 beyond level 10 the banner shows 30 minus turnCount, so a
        // turnCount of 12 shows 18. The second tick returns to state 0.
        if (state == 8) {
            if (effectCount == 0) {
                effectCount = 1;
                endTurn();
                String title;
                String body;
                if (sideIsHuman[currentPlayer] == 1) {
                    String value;
                    if (mode == 9 && scriptStep > 10) {
                        title = "\u5269\u4f59";
                        value = "" + (30 - turnCount);
                    } else {
                        value = "" + turnCount;
                        title = "\u6211\u65b9";
                    }
                    body = format(35, value);
                } else {
                    title = getText(43);
                    body = getText(44);
                }
                MenuItem turnBanner = createButton(body, title, height, -1500);
                controller.show(turnBanner);
                turnBanner.textColor = colorPalette[sideColors[currentPlayer]];
                return;
            }
            effectCount = 0;
            state = 0;
        } else if (state == 9) {
            state = 0;
        } else if (state == 11) {
            // mainMenuShown changes to 1 so the options menu opens only once. It opens on fadeLevel 1,
            // on any key, or after 3000 ms of game clock since effectTime.
            if (!autoPlay && mainMenuShown == 0)
                if (fadeLevel == 1 || stateTime - effectTime >= 3000L || controller.anyKeyPressed()) {
                    showMainMenu(null);
                    mainMenuShown = 1;
                    overlayShown = false;
                }
        } else if (state != 20 && state != 10 && state != 14) {
            if (state == 13) {
                // State 13 is an exchange of blows. Step 0 applies the attacker's hit. Type 1 gets
                // the addHpSprite and a "+" label, while type 13 gets the crit sprite.
                if (damageStep == 0) {
                    int damage = attacker.attack(counterTarget);
                    counterTarget.startFlash(400);
                    if (attacker.type == 1)
                        addWidget(addHpSprite, counterTarget.pixelX, counterTarget.pixelY - 10, 0, 0, 2, 50);
                    else if (attacker.type == 13)
                        addWidget(kingAttackSprite, counterTarget.pixelX, counterTarget.pixelY, 0, 0, 2, 50);
                    else
                        addWidget(damageSprite, counterTarget.pixelX, counterTarget.pixelY, 0, 0, 2, 50);
                    Sprite label;
                    if (attacker.type == 1)
                        label = Sprite.createText("+" + damage, 0, -4, (byte) 1);
                    else
                        label = Sprite.createText("-" + damage, 0, -4, (byte) 1);
                    int labelX;
                    // The label is centred on the unit and then clamped to stay inside the map.
                    // For example, with pixelWidth 240, a unit at x=228 of width 24 and a label of
                    // width 20, the centre of 240 would overflow to 250, so labelX becomes 230.
                    if ((labelX = counterTarget.pixelX + counterTarget.width / 2) + label.width / 2 > pixelWidth)
                        labelX = pixelWidth - label.width / 2;
                    else if (labelX - label.width / 2 < 0)
                        labelX = label.width / 2;
                    label.setPixelPosition(labelX, counterTarget.pixelY + counterTarget.height);
                    activeEffects.addElement(label);
                    damageStartTime = stateTime;
                    damageStep++;
                } else if (damageStep == 1) {
                    // After 800 ms the defender strikes back only if the attacker is not type 1,
                    // the defender can reach the attacker's tile, and mode is not 0. Otherwise the
                    // turn ends. A counter adds one more 800 ms pause before finishTurn.
                    if (stateTime - damageStartTime >= 800L) {
                        selectTile(attacker.tileX, attacker.tileY);
                        if (attacker.type != 1 && counterTarget.canAttackAt(attacker.tileX, attacker.tileY) && mode != 0) {
                            int damage = counterTarget.attack(attacker);
                            attacker.startFlash(400);
                            if (counterTarget.type == 13)
                                addWidget(kingAttackSprite, attacker.pixelX, attacker.pixelY, 0, 0, 2, 50);
                            else
                                addWidget(damageSprite, attacker.pixelX, attacker.pixelY, 0, 0, 2, 50);
                            Sprite label = Sprite.createText("-" + damage, 0, -4, (byte) 1);
                            int labelX = attacker.pixelX + attacker.width / 2;
                            if (labelX + label.width / 2 > pixelWidth)
                                labelX = pixelWidth - label.width / 2;
                            else if (labelX - label.width / 2 < 0)
                                labelX = label.width / 2;
                            label.setPixelPosition(labelX, attacker.pixelY + attacker.height);
                            activeEffects.addElement(label);
                            damageStartTime = stateTime;
                            damageStep++;
                        } else {
                            finishTurn();
                        }
                    }
                } else if (stateTime - damageStartTime >= 800L) {
                    finishTurn();
                }
            } else if (rageTarget != null) {
                if (rageStep == 0) {
                    if (cameraSettled) {
                        rageSprite = addWidget(sparkSprite, rageTarget.pixelX, -cameraY, 0, 12, -1, 0);
                        MenuItem rageTitle = createButton(null, "\u72c2\u9f99\u4e4b\u6012", height, 2000);
                        rageTitle.setPosition(halfWidth, 42, 17);
                        controller.show(rageTitle);
                        rageStep = 1;
                    }
                } else if (rageStep == 1) {
                    for (int k = 0; k < 3; k++)
                        addWidget(bigSmokeSprite, rageSprite.pixelX + Screen.random(rageSprite.width - bigSmokeSprite.width), rageSprite.pixelY, 0, Screen.random(-3, 0), 1, 50 * Screen.random(4));

                    if (rageSprite.pixelY >= rageTarget.pixelY) {
                        rageSprite.active = false;
                        startShake(500);
                        showHitEffects(rageTarget);
                        rageStep = 2;
                    }
                } else if (++rageStep >= 20) {
                    rageTarget = null;
                }
            } else if (dyingUnit != null) {
                System.out.println("aU=!null");
                // The target is removed only after 300 ms and once the camera has reached its
                // tile. State 3 is the value the unit-cycling code treats as off the field.
                if (stateTime - attackStartTime >= 300L && isCameraAtTile(dyingUnit.tileX, dyingUnit.tileY)) {
                    dyingUnit.state = 3;
                    dyingUnit.remove();
                    dyingUnit = null;
                    if (sideIsHuman[currentPlayer] == 1) {
                        checkFinish();
                        Screen.stopSound();
                    }
                }
            } else if (eventQueue.size() > 0) {
                System.out.println("\u5347\u7ea7=!null");
                Unit unit = (Unit) eventQueue.elementAt(0);
                // The unit at the head of the queue is brought into view first. Steps 1 to 5 then
                // each spawn effects 4 px higher than the last, with the fifth lasting 700 ms. At
                // step 20 the unit is dequeued and the counter resets for the next one.
                if (levelUpTimer == 0) {
                    selectTile(unit.tileX, unit.tileY);
                    levelUpTimer = 1;
                } else if (isCameraAtTile(unit.tileX, unit.tileY)) {
                    if (levelUpTimer <= 5) {
                        int duration = 200;
                        if (levelUpTimer == 5)
                            duration = 700;
                        int upX = unit.pixelX + (unit.width - levelUpSprite.width) / 2;
                        int upY = unit.pixelY - levelUpTimer * 4;
                        // The level-up sprite is kept within the map width and never placed above
                        // y=0.
                        if (upX < 0)
                            upX = 0;
                        else if (upX + levelUpSprite.width > pixelWidth)
                            upX = pixelWidth - levelUpSprite.width;
                        if (upY < 0)
                            upY = 0;
                        addWidget(levelEndSprite, unit.pixelX, unit.pixelY - 1, 0, 0, 2, 50);
                        addWidget(levelUpSprite, upX, upY, 0, 0, 1, duration);
                    }
                    if (++levelUpTimer >= 20) {
                        eventQueue.removeElement(unit);
                        levelUpTimer = 0;
                        if (sideIsHuman[currentPlayer] == 1 && eventQueue.isEmpty())
                            checkFinish();
                    }
                }
            } else if (!waiting) {
                // In state 2, the moved unit is handed to handleSelect only after it has stopped
                // (state no longer 1) and the camera has settled.
                if (state == 2) {
                    if (selectedUnit.state != 1 && cameraSettled)
                        handleSelect(selectedUnit);
                } else if (sideIsHuman[currentPlayer] == 0) {
                    updateState();
                } else if (isActive()) {
                    // While an action is pending, the attack key is turned into a press of key 16
                    // so that the confirm handling below treats both keys alike.
                    if (canConfirm && controller.isKeyPressed(leftSoftKey)) {
                        controller.press(16);
                        controller.consume(leftSoftKey);
                    }
                    if (state != 5) {
                        if (state != 6 && state != 7) {
                            // Cursor steps are at least 150 ms (three ticks) apart and only happen
                            // while the sprite sits exactly on the grid. Left (4) wins over right
                            // (8), up (1) wins over down (2), and the cursor is clamped to
                            // mapWidth and mapHeight.
                            if (stateTime - frameTime >= 150L && cursorSprite.pixelX % PIXELS_PER_GRID == 0 && cursorSprite.pixelY % PIXELS_PER_GRID == 0) {
                                if (!controller.held(4) && !controller.repeated(4)) {
                                    if (controller.held(8) || controller.repeated(8)) {
                                        if (cellCursorX < mapWidth - 1)
                                            cellCursorX++;
                                        ready = true;
                                        frameTime = stateTime;
                                    }
                                } else {
                                    if (cellCursorX > 0)
                                        cellCursorX--;
                                    ready = true;
                                    frameTime = stateTime;
                                }
                                if (!controller.held(1) && !controller.repeated(1)) {
                                    if (controller.held(2) || controller.repeated(2)) {
                                        if (cellCursorY < mapHeight - 1)
                                            cellCursorY++;
                                        ready = true;
                                        frameTime = stateTime;
                                    }
                                } else {
                                    if (cellCursorY > 0)
                                        cellCursorY--;
                                    ready = true;
                                    frameTime = stateTime;
                                }
                                // After a step in state 1, the path preview is recomputed only for
                                // tiles inside the marked range. In other states, focusUnit
                                // tracks the unit under the cursor.
                                if (ready) {
                                    if (state == 1) {
                                        if (tileFlags[cellCursorX][cellCursorY] > 0)
                                            pathList = selectedUnit.findPath(selectedUnit.tileX, selectedUnit.tileY, cellCursorX, cellCursorY);
                                    } else {
                                        focusUnit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
                                    }
                                }
                                ready = false;
                            }
                            if (state == 1) {
                                // A move is confirmed only onto a tile in range that is empty or
                                // held by the selected unit itself. The start tile is kept in
                                // selectedX and selectedY before moveTo runs, and state 2 then
                                // waits for the move to finish.
                                if (controller.held(16) && selectedUnit != null && canSelect) {
                                    Unit occupant = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
                                    if (tileFlags[cellCursorX][cellCursorY] > 0 && (occupant == null || occupant == selectedUnit)) {
                                        selectedX = selectedUnit.tileX;
                                        selectedY = selectedUnit.tileY;
                                        selectedUnit.moveTo(cellCursorX, cellCursorY, true);
                                        activeUnit = selectedUnit;
                                        active = false;
                                        moving = false;
                                        pathList = null;
                                        actionMenu = null;
                                        canCancel = false;
                                        canConfirm = false;
                                        state = 2;
                                    }
                                    controller.consume(16);
                                }
                            } else if (state == 0) {
                                if (controller.held(512)) {
                                    // jump to the next unit of the current side that is still on the field
                                    int steps = 0;
                                    // Cycling starts at the side's castle, or at the unit after
                                    // the focused one when that one is type 13 (only those are in
                                    // pieceGrid). It skips units in
                                    // state 3 for at most unitCounts-1 steps. With 4 units and the
                                    // focus at index 3, the search starts at index 0.
                                    Unit next = castles[currentPlayer];
                                    if (focusUnit != null && focusUnit.type == 13)
                                        next = pieceGrid[currentPlayer][(focusUnit.slotIndex + 1) % unitCounts[currentPlayer]];
                                    while (true) {
                                        steps++;
                                        if (steps >= unitCounts[currentPlayer] || next.state != 3)
                                            break;
                                        next = pieceGrid[currentPlayer][(next.slotIndex + 1) % unitCounts[currentPlayer]];
                                    }
                                    if (next != null && next.state != 3) {
                                        selectTile(next.tileX, next.tileY);
                                        setCamera(next.pixelX + 12, next.pixelY + 12);
                                    }
                                } else if (controller.held(32)) {
                                    // Key 32 toggles the range display. The first press marks the
                                    // unit's range in tileFlags and starts the rangeInset shrink.
                                    // The next press clears the grid.
                                    if (animating) {
                                        fillGrid(tileFlags, 0);
                                        moving = false;
                                        animating = false;
                                    } else {
                                        selectedUnit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
                                        if (selectedUnit != null) {
                                            fillGrid(tileFlags, 0);
                                            selectedUnit.markAttackRange(tileFlags);
                                            animating = true;
                                            moving = true;
                                            rangeInset = 12;
                                        }
                                    }
                                    controller.consume(32);
                                } else if (controller.held(16) || controller.held(leftSoftKey)) {
                                    selectedUnit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
                                    // Only an idle unit (state 0) of the current side can be
                                    // picked. It goes through a menu when it has more than one
                                    // action, and is selected directly otherwise. Any other press
                                    // opens the general menu.
                                    if (selectedUnit != null && selectedUnit.state == 0 && selectedUnit.side == currentPlayer) {
                                        byte[] actions = buildActions(selectedUnit, (byte) 1);
                                        if (actions.length > 1) {
                                            showSelectionMenu(actions);
                                        } else {
                                            locked = false;
                                            beginMove(selectedUnit);
                                        }
                                    } else {
                                        selectedUnit = null;
                                        showCommandMenu(this);
                                    }
                                    controller.clearKeys();
                                }
                            }
                        } else {
                            // In states 6 and 7, left or up steps back and right or down steps
                            // forward through units, wrapping around: with 3 targets,
                            // forward from index 2 gives 0. The selection is snapped to the chosen
                            // target's tile on every tick.
                            if (!controller.held(4) && !controller.held(1)) {
                                if (controller.held(8) || controller.held(2)) {
                                    targetChoice++;
                                    if (targetChoice >= units.length)
                                        targetChoice = 0;
                                    controller.consume(8);
                                    controller.consume(2);
                                    ready = true;
                                }
                            } else {
                                targetChoice--;
                                if (targetChoice < 0)
                                    targetChoice = units.length - 1;
                                controller.consume(4);
                                controller.consume(1);
                                ready = true;
                            }
                            selectTile(units[targetChoice].tileX, units[targetChoice].tileY);
                            if (ready)
                                focusUnit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
                            // Key 16 performs the action only in state 6. In state 7 it just
                            // clears the range and flags.
                            if (controller.held(16)) {
                                if (state == 6)
                                    startAttack(selectedUnit, units[targetChoice]);
                                actionMenu = null;
                                moving = false;
                                animating = false;
                                canCancel = false;
                                canConfirm = false;
                            }
                            ready = false;
                        }
                    }
                }
            }
        } else if (targetIndex != 1 && (state != 14 || targetIndex == 2)) {
            if (targetIndex == 0) {
                autoPlay = true;
                animPhase = 0;
                jumpOffset = -7;
            } else if (targetIndex == 2) {
                if (state == 14) {
                    height = screenHeight;
                    baseY = centerY;
                    showMainMenu(null);
                    return;
                }
                if (state == 10 && mode <= 10) {
                    menuDialog = new MenuItem((byte) 9, 15);
                    menuDialog.setReturnState(null);
                    controller.show(menuDialog);
                } else {
                    state = 0;
                    setupLevel(nextLevelType);
                }
            }
        } else {
            if (state == 10)
                mode++;
            targetIndex = 2;
        }
        // Every piece runs its update on every tick, whatever the state.
        int size = pieces.size();
        for (int k = 0; k < size; k++)
            ((Unit) pieces.elementAt(k)).update();

        centerCameraOnTarget();
        // Cancel from state 1 (outside mode 0) drops back to idle and clears the range. Cancel
        // from states 6 or 7 restores the state held in subState and shows actionMenu again.
        // Either way the cursor returns to the selected unit's tile.
        if (canCancel && controller.isKeyPressed(rightSoftKey)) {
            if (state == 1 && mode != 0) {
                state = 0;
                fillGrid(tileFlags, 0);
                pathList = null;
                cursorSprite.setFrames(spriteFrames[0]);
                selectTile(selectedUnit.tileX, selectedUnit.tileY);
                selectedUnit = null;
            } else if (state == 6 || state == 7) {
                state = subState;
                fillGrid(tileFlags, 0);
                cursorSprite.setFrames(spriteFrames[0]);
                selectTile(selectedUnit.tileX, selectedUnit.tileY);
                controller.show(actionMenu);
            }
            moving = false;
            animating = false;
            controller.consume(rightSoftKey);
            canCancel = false;
            canConfirm = false;
        }
        // The loop runs backwards so that removing a finished effect does not skip the next one.
        for (int k = activeEffects.size() - 1; k >= 0; k--) {
            Sprite effect = (Sprite) activeEffects.elementAt(k);
            effect.step();
            if (!effect.active)
                activeEffects.removeElement(effect);
        }

        // Sprites queued during this tick join activeEffects only now, so they are first stepped on
        // the next tick.
        int pendingCount = pendingEffects.size();
        for (int k = 0; k < pendingCount; k++)
            activeEffects.addElement(pendingEffects.elementAt(k));

        pendingEffects.removeAllElements();
    }

    /**
     * Five smoke puffs rise from the bottom of the unit's tile (y+24 minus the smoke height) with
     * x speeds -2 to 2 and random durations, followed by one spark at the unit.
     */
    private void showHitEffects(Unit unit) {
        if (integrityKey5 != CheckTable.keys[5])
            return;
        int bottomY = unit.pixelY + PIXELS_PER_GRID;
        for (int j = 0; j < 5; j++)
            addWidget(bigSmokeSprite, unit.pixelX, bottomY - bigSmokeSprite.height, -2 + j, Screen.random(-4, -1), 1, 50 + 50 * Screen.random(4));

        addWidget(sparkSprite, unit.pixelX, unit.pixelY, 0, 0, 1, 100);
    }

    /**
     * Sets actingUnit and starts four sparks 8 px out on the diagonals, each moving toward the
     * unit's corner.
     */
    private void showCornerSparks(Unit unit, byte kind) {
        if (integrityKey6 != CheckTable.keys[6])
            return;
        actingUnit = unit;
        addWidget(sparkSprite, unit.pixelX - 8, unit.pixelY - 8, 1, 1, 3, 50);
        addWidget(sparkSprite, unit.pixelX + 8, unit.pixelY - 8, -1, 1, 3, 50);
        addWidget(sparkSprite, unit.pixelX - 8, unit.pixelY + 8, 1, -1, 3, 50);
        addWidget(sparkSprite, unit.pixelX + 8, unit.pixelY + 8, -1, -1, 3, 50);
    }

    /**
     * Adding 12 aims at the centre of a 24 px tile. activeUnit, set while a unit is moving, takes
     * priority over the cursor.
     */
    private void centerCameraOnTarget() {
        if (integrityKey0 != CheckTable.keys[0])
            return;
        if (activeUnit == null) {
            moveCameraTowards(cursorSprite.pixelX + 12, cursorSprite.pixelY + 12);
            return;
        } else {
            moveCameraTowards(activeUnit.pixelX + 12, activeUnit.pixelY + 12);
            return;
        }
    }

    /**
     * Compares against clamped positions, so a tile near the map edge counts as reached even
     * though the camera cannot centre on it.
     */
    private boolean isCameraAt(int x, int y) {
        if (integrityKey1 != CheckTable.keys[1])
            return false;
        if (cameraX == clampCameraX(x) && cameraY == clampCameraY(y))
            return true;
        else
            return false;
    }

    private boolean isCameraAtTile(int tileX, int tileY) {
        if (integrityKey2 != CheckTable.keys[2])
            return false;
        else
            return isCameraAt(tileX * PIXELS_PER_GRID + 12, tileY * PIXELS_PER_GRID + 12);
    }

    /**
     * The camera value is the negative scroll offset halfWidth - i, clamped to the range [viewWidth
     * - pixelWidth, 0]. With view 240, map 480 and halfWidth 120: i=60 gives 0, and i=420 gives
     * -300, which clamps to -240. A map narrower than the view is centred instead.
     */
    private int clampCameraX(int x) {
        if (integrityKey1 != CheckTable.keys[1])
            return 0;
        int clamped;
        if (pixelWidth > viewWidth) {
            if ((clamped = halfWidth - x) > 0)
                clamped = 0;
            else if (clamped < viewWidth - pixelWidth)
                clamped = viewWidth - pixelWidth;
        } else {
            clamped = (viewWidth - pixelWidth) / 2;
        }
        return clamped;
    }

    /**
     * Same rule as clampCameraX, applied vertically using baseY, height and pixelHeight.
     */
    private int clampCameraY(int y) {
        if (integrityKey3 != CheckTable.keys[3])
            return 0;
        int clamped;
        if (pixelHeight > height) {
            if ((clamped = baseY - y) > 0)
                clamped = 0;
            else if (clamped < height - pixelHeight)
                clamped = height - pixelHeight;
        } else {
            clamped = (height - pixelHeight) / 2;
        }
        return clamped;
    }

    private void setCamera(int x, int y) {
        if (integrityKey1 != CheckTable.keys[1])
            return;
        cameraX = clampCameraX(x);
        cameraY = clampCameraY(y);
    }

    private void setCameraToTile(int tileX, int tileY) {
        if (integrityKey5 != CheckTable.keys[5])
            return;
        setCamera(tileX * PIXELS_PER_GRID + 12, tileY * PIXELS_PER_GRID + 12);
    }

    /**
     * cameraSettled ends true only when neither axis had to move on this call. The state logic
     * waits on that flag before starting scripted steps.
     */
    private void moveCameraTowards(int x, int y) {
        if (integrityKey1 != CheckTable.keys[1])
            return;
        cameraSettled = true;
        int targetX = clampCameraX(x);
        int targetY = clampCameraY(y);
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        // step half the distance, bounded by the minimum and maximum camera step
        if (dx != 0) {
            int stepX = dx / 2;
            if (dx < 0) {
                if (stepX > -cameraMinStep)
                    stepX = -cameraMinStep;
                else if (stepX < -cameraMaxStep)
                    stepX = -cameraMaxStep;
            } else if (stepX < cameraMinStep)
                stepX = cameraMinStep;
            else if (stepX > cameraMaxStep)
                stepX = cameraMaxStep;
            cameraX += stepX;
            cameraSettled = false;
        }
        if (dy != 0) {
            int stepY = dy / 2;
            if (dy < 0) {
                if (stepY > -cameraMinStep)
                    stepY = -cameraMinStep;
                else if (stepY < -cameraMaxStep)
                    stepY = -cameraMaxStep;
            } else if (stepY < cameraMinStep)
                stepY = cameraMinStep;
            else if (stepY > cameraMaxStep)
                stepY = cameraMaxStep;
            cameraY += stepY;
            cameraSettled = false;
        }
    }


/*
 * Paints the battle screen and its overlays, and runs a scrolling caption player. renderScreen
 * picks a view from phase: a loading bar (4), renderFight (2), the caption scroller (3), a dialog (20).
 * Otherwise it picks from busy, autoPlay and state, and the map view draws tiles, units, the move
 * path, cursor, effects, the terrain and unit panels, combat stats and letterbox bars. startText
 * and startTextLines save phase in captionSavedPhase and switch to phase 3; advanceText scrolls the
 * caption each tick and restores the saved phase when it closes. Each method first compares one
 * static check field with an entry of CheckTable.keys and does nothing, or returns 0, when they
 * differ.
 */
/**
 * Game state for a battle map; the coordinates of cells, camera and cursor are shared by the
 * painting methods below.
 */
  /**
   * Side of one map cell in pixels; every cell-to-pixel conversion multiplies by it, e.g. cell 3
   * starts at pixel 72.
   */
  private static final int PIXELS_PER_GRID=24;

  /**
   * Moves the cursor to cell (x, y) and places its sprite at x*24, y*24, so cell (3, 2) lands at
   * pixel (72, 48); focusUnit then becomes whatever findUnitAt returns for that cell.
   */
  private void selectTile(int x, int y) {
    if(integrityKey2!=CheckTable.keys[2]) return;
    cellCursorX=x;
    cellCursorY=y;
    cursorSprite.setPixelPosition(x*PIXELS_PER_GRID,y*PIXELS_PER_GRID);
    focusUnit = findUnitAt(cellCursorX, cellCursorY, (byte) 0, (byte) -1);
  }


  /**
   * Draws only the cells in view, working out the first and last column and row from the camera
   * and viewport size.
   */
  private void paintMap(Graphics g) {
    if(integrityKey3!=CheckTable.keys[3]) return;
    int frame;

    int firstCol, firstRow, lastCol, lastRow, startX, y;

    // With cameraX = -50 and width 176, columns 2 to 9 are drawn, and startX = -50 % 24 = -2 puts
    // column 2 at 2*24 - 50 = -2.
    firstCol=-cameraX/PIXELS_PER_GRID;
    // Rows are clamped to 0 and mapHeight-1; columns are not clamped.
    if ((firstRow=-cameraY/PIXELS_PER_GRID)<0) firstRow=0;
    lastCol=(viewWidth-cameraX-1)/PIXELS_PER_GRID;
    if((lastRow=(height-cameraY-1)/PIXELS_PER_GRID)>=mapHeight) lastRow=mapHeight-1;

    if(cameraX<0) startX=cameraX%PIXELS_PER_GRID; else startX=cameraX;
    if(cameraY<0) y=cameraY%PIXELS_PER_GRID; else y=cameraY;

    frame=0;
    // Alternate highlight frames are 2 apart, so animating shifts every highlight frame by 2.
    if(animating) frame=2;

    byte tile=0;

    try {
      for (int row=firstRow; row <= lastRow; row++) {
        int x = startX;
        for (int col = firstCol;col<=lastCol;col++) {
          // Tile 95, for example, first gets base image 31 (mode 6) or 35, then image 85 drawn on
          // top.
          if ((tile=tileLayout[col][row])>89) {
            if(mode==6)
              mapImages[tileSet][31].draw(g, x, y);
            else
              mapImages[tileSet][35].draw(g, x, y);
            mapImages[tileSet][tile-10].draw(g, x, y);
          } else {
            mapImages[tileSet][tile].draw(g, x, y);
          }

          moving = true;
          if(moving&&tileFlags[col][row]>0) {
            // With an inset, the highlight is clipped to the cell shrunk by rangeInset on every
            // side and drawn without the animFrame offset. If the shrunk top lies below the view,
            // the clip is emptied instead.
            if(rangeInset!=0) {
              int top=y+rangeInset;
              if(top>=height) {
                g.setClip(0,0,0,0);
              } else {
                g.clipRect(x+rangeInset, top, PIXELS_PER_GRID - (rangeInset << 1), PIXELS_PER_GRID - (rangeInset << 1));
              }
              alphaSprite.drawFrame(g, frame,x,y, 0);

            } else {
              alphaSprite.drawFrame(g, animFrame+frame,x,y, 0);
            }

            // The clip is reset to the full view so that the next cell and later drawing are not
            // cut.
            if(rangeInset!=0) {
              g.setClip(0,0,viewWidth,height);
            }
          }

          x+=PIXELS_PER_GRID;
        }
        y+=PIXELS_PER_GRID;
      }
      return;
    } catch (Exception e) {
      System.out.println(""+tile+"==错误块");
      System.out.println(""+tileLayout.length+"==宽");
      System.out.println(""+tileLayout[0].length+"==高");
      return;
    }
  }

  /**
   * Clears the screen to black and centres string 28 in white, both across and down.
   */
  private void paintMessage(Graphics g) {
    if(integrityKey2!=CheckTable.keys[2]) return;
    g.setFont(Screen.largeFont);
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.setColor(0xFFFFFF);
    Screen.drawString(g,GameState.getText(28),screenWidth/2,(screenHeight-Screen.largeFont.getHeight())/2,Graphics.HCENTER|Graphics.TOP);
  }



  /**
   * Mixes colours a and b channel by channel in the ratio n/max, e.g. a = 0, b = 0xDFE0CA, n = 8,
   * max = 16 gives 0x6F7065. n = 0 and n = max return the ends unchanged.
   */
  public static int blendColor(int a, int b, int n, int max) {
    if(integrityKey2!=CheckTable.keys[2]) return 0;
    if (n==0) return a;
    if (n==max) return b;
    int r = a & 0xff0000;
    int g = a & 0x00ff00;
    int bb = a & 0x0000ff;
    // Each channel is masked after scaling so that its fraction bits do not spill into the next
    // channel below.
    r += ((b &0xff0000)-r)*n/max & 0xff0000;
    g += ((b &0x00ff00)-g)*n/max & 0x00ff00;
    bb+= ((b &0xff)-bb)*n/max;
    return r | g| bb;
  }


  /**
   * Scales each channel by part/whole, e.g. 0xDFE0CA with 6/12 gives 0x6F7065; the masks keep each
   * channel's result inside its own byte.
   */
  private static int dimColor(int color, int part, int whole) {
    if(integrityKey4!=CheckTable.keys[4]) return 0;
    return ((color & 0xff0000) * part / whole) & 0xff0000|
           ((color & 0xff00) * part / whole) & 0xff00|
           (color & 0xff) * part / whole;
  }

  /**
   * Loads caption string 127+level into the scroller, remembers the current phase for advanceText
   * to restore, then enters phase 3 and calls Screen.clearKeysOnOpen(1, 0).
   */
  private void startText(int level, int easterEgg, int closeMode) throws Exception {
    if(integrityKey6!=CheckTable.keys[6]) return;
    dialogX=easterEgg;
    dialogY=closeMode;

    // Mode 3 is folded into 1 for both values; paintText gives a closing fade only to dialogY
    // == 2.
    if (dialogX == 3) {
      dialogX = 1;
    }
    if (dialogY == 3) {
      dialogY = 1;
    }
    if (dialogY == 2) {
      dialogY = 2;
    }
    captionSavedPhase = phase;
    captionLineHeight = Screen.lineHeight;
    dialogLine = 0;
    // 16 matches the max that paintText passes to blendColor, so a caption closed right away shows
    // at full brightness.
    jumpOffset=16;
    String bannerStr=GameState.getText(127+level);
    // With screenHeight 208 and a line height of 16, 13 lines fit and the first line starts at y
    // = 192, one line above the bottom.
    captionRows = screenHeight/captionLineHeight;
    captionY = screenHeight - captionLineHeight;
    dialogLines = GameState.wrapText(bannerStr, screenWidth, Screen.smallFont, false);
    captionBottom = captionY;
    captionFirstLine=0;
    captionClosing = false;
    // Cleared so that a key still held from before cannot close the new caption at once.
    GameState.controller.clearKeys();
    phase=3;
    Screen.playSound(1,0);
  }



  /**
   * Like startText, but with the given text, both modes set to 3 and no Screen.clearKeysOnOpen call.
   */
  private void startTextLines(String lines) {
    if(integrityKey0!=CheckTable.keys[0]) return;
    captionSavedPhase=phase;
    dialogLines = GameState.wrapText(lines, screenWidth, Screen.smallFont, false);
    jumpOffset=16;
    captionClosing=false;
    dialogX=3;
    dialogY=3;
    dialogLine=0;
    captionLineHeight=Screen.lineHeight;
    captionRows=screenHeight / captionLineHeight;
    captionY=screenHeight - captionLineHeight;
    captionFirstLine=0;
    GameState.controller.clearKeys();
    phase=3;
  }

  /**
   * Called once per tick; each call moves the text up one pixel until the caption closes, and the
   * call after closing hands control back.
   */
  private void advanceText() {
    if(integrityKey2!=CheckTable.keys[2]) return;
    if(!captionClosing) {
      // Once the first line has risen past dialogLine, it jumps down by one line and captionFirstLine
      // advances. With a line height of 16 the y runs 192 down to -1 and then resets to 16, so the
      // scroll looks continuous.
      if(--captionY < dialogLine) {
        captionY = dialogLine + captionLineHeight;
        captionFirstLine++;
      }
      // Closes when key 16 or leftSoftKey is pressed, or when every line has scrolled off;
      // jumpOffset restarts at 0 only if text or an icon is still showing.
      if(GameState.controller.isKeyPressed(16)||captionFirstLine>=dialogLines.length||GameState.controller.isKeyPressed(leftSoftKey)) {
        captionClosing=true;
        if(dialogImage!=null||captionFirstLine<dialogLines.length) jumpOffset=0;
      }
    } else {
      // On the tick after closing, restores the saved phase and drops the caption.
      phase = captionSavedPhase;
      dialogImage = null;
      dialogLines = null;
    }
  }

  /**
   * Draws the visible caption lines from y = captionY downward, one line height apart,
   * stopping at captionBottom or when the lines run out.
   */
  private void paintText(Graphics g) {
    if(integrityKey0!=CheckTable.keys[0]) return;
    int count;

    g.setFont(Screen.smallFont);
    g.setColor(0);
    g.fillRect(0,0,screenWidth,screenHeight);
    g.setClip(0,0,screenWidth,screenHeight);

    count=jumpOffset;
    // In closing mode 2, the fade amount is held back by 24 ticks and floored at 0.
    if(captionClosing&&dialogY==2) {
      count-=24;
      if(count<0) count=0;
    }

    int line, lineY=captionY,color;

    for(line=captionFirstLine;line<captionFirstLine+captionRows&&line<dialogLines.length&&lineY<captionBottom;line++,lineY+=captionLineHeight) {
      color=captionLineHeight;
      // A line cut by the top or bottom edge of the band is dimmed in proportion to how much of it
      // is visible, e.g. 8 of 16 pixels gives half brightness.
      if(lineY<dialogLine+captionLineHeight) {
        color=lineY-dialogLine;
      } else
      if(lineY+captionLineHeight>captionBottom) {
        color=captionBottom-lineY;
      }
      if(color<captionLineHeight)
        color=dimColor(0xDFE0CA,color,captionLineHeight);
      else
        color=0xDFE0CA;

      // While closing, the colour is blended from black by count/16.
      if(captionClosing) {
        color=blendColor(0,color,count,16);
      }
      g.setColor(color);
      Screen.drawString(g,dialogLines[line],centerX,lineY+3,Graphics.HCENTER|Graphics.TOP);
    }

    if(!captionClosing) drawPanel(g,leftSoftKey,2,screenHeight);

  }

  /**
   * In prompt mode 1, draws logoImage over the whole screen and, once loadStep is nonzero, a
   * bordered prompt near the bottom.
   */
  private void drawPrompt(Graphics g) {
    if(integrityKey7!=CheckTable.keys[7]) return;
    switch(promptStep) {
      case 1:
        logoImage.draw(g,0,0);
        if(loadStep!=0) {
          g.setFont(Screen.largeFont);
          Screen.drawBorderedText(g,"按任意键",screenWidth/2,screenHeight-22,0xA6E5FF,0x3368EE,18);
        }
        break;
      default:
        break;
    }
  }


  public final void renderScreen(Graphics g) {
    if(integrityKey5!=CheckTable.keys[5]) return;

    // Loading view: string 28 above the centre line and a progress bar below it, with loadStep
    // read as a percent.
    if(phase==4) {
      g.setColor(0xffffff);
      g.fillRect(0,0,screenWidth,screenHeight);
      g.setFont(Screen.largeFont);
      g.setColor(0);
      g.drawString(GameState.getText(28),screenWidth/2,screenHeight/2-1,Graphics.HCENTER|Graphics.BOTTOM);

      // The bar is screenHeight/18 tall but never under 12; with width 176 and loadStep 50, the
      // fill is 50*170/100 = 85 pixels.
      int barH=screenHeight/18;
      if (barH<12) barH=12;
      int barY=screenHeight/2+1;
      g.setColor(0xCECECE);
      MenuItem.fillBox(g,1,barY, screenWidth-2,barH);
      g.setColor(0x242A45);
      MenuItem.fillBox(g,2,barY+2,loadStep*(screenWidth-6)/100,barH-4);
      return;
    }
    if(phase==2) {
      renderFight(g);
      return;
    }
    if(phase==3) {
      paintText(g);
      return;
    }
    if (phase==20) {
      paintDialog(g);
      return;
    }
    if(busy) {
      paintMessage(g);
      return;
    }
    // autoPlay draws fog until jumpOffset reaches barHeight; after that, states 10 and 11 show
    // black and the others show the message.
    if(autoPlay) {
      if(jumpOffset>=barHeight) {
        if (state!=11&&state!=10) {
          paintMessage(g);
          return;
        }
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        return;
      }
      drawFog(g,animPhase,jumpOffset);
      return;
    }
    if (phase==0) {
      drawPrompt(g);
    } else
    if (state==14) {
      g.setClip(0,0,screenWidth,screenHeight);
      g.setColor(0);
      g.fillRect(0,0,screenWidth,screenHeight);
    } else
    if(state!=10&&state!=20||targetIndex<1) {
      if (state==11&&!autoPlay) {
        String s=GameState.getText(29);
        g.setClip(0,0,screenWidth,screenHeight);
        g.setFont(Screen.largeFont);
        g.setColor(0);
        g.fillRect(0,0,screenWidth,screenHeight);
        // String 29 is shown only while fadeLevel is 0.
        if(this.fadeLevel==0) {
          g.setColor(0xffffff);
          int messageY=centerY-Screen.largeFont.getHeight()/2;
          Screen.drawString(g,s,centerX,messageY,Graphics.HCENTER|Graphics.TOP);
        }
      } else {
        g.setClip(0,0,viewWidth,height);

        // Clears the viewport first when the map is smaller than it, so the area outside the map
        // is black.
        if(pixelWidth<viewWidth||pixelHeight<height) {
          g.setColor(0);
          g.fillRect(0,0,viewWidth,height);
        }

        // Offsets the map by Screen.random()%10 and %4 and undoes the translation afterwards, so
        // only the tiles shake.
        if(shaking) {
          int shakeDx=Screen.random()%10;
          int shakeDy=Screen.random()%4;
          g.translate(shakeDx,shakeDy);
          paintMap(g);
          g.translate(-shakeDx,-shakeDy);
        } else {
          paintMap(g);
        }

        int count=pieces.size();
        for(int i=0;i<count;i++) {
          Unit unit=(Unit)pieces.elementAt(i);
          // Units in state 3 are skipped, and selectedUnit is drawn later so it sits on top of the
          // rest.
          if(unit.state!=3&&unit!=selectedUnit) unit.draw(g,cameraX,cameraY);
        }
        // Health bars get a second pass so that they are drawn over all units.
        count=pieces.size();
        for(int i=0;i<count;i++) {
          ((Unit)pieces.elementAt(i)).drawHealth(g,cameraX,cameraY);
        }
        if(pathList != null) {
          g.setColor(0xE10052);
          // Each path cell gets a bar of thickness pathBarWidth, centred on the cell, toward each
          // neighbour. gap puts the bar flush against the far edge: with pathBarWidth 8, len is 14 and
          // the bar toward a right neighbour covers pixels 10 to 24 of the cell.
          int len=12+pathBarWidth/4;
          int gap=PIXELS_PER_GRID-len;
          count=pathList.size();
          for(int i=0;i<count;i++) {
            int x2,y2,xm,ym;
            short[] cell=(short[])pathList.elementAt(i);
            x2 = cell[0] * PIXELS_PER_GRID + cameraX;
            y2 = cell[1] * PIXELS_PER_GRID + cameraY;
            xm=x2+12;
            ym=y2+12;
            // segment towards the previous point
            if (i!=0) {
              short[] old=(short[])pathList.elementAt(i-1);
              // Neighbours count only when one coordinate differs by exactly 1; any other step
              // draws no bar.
              if (old[0] == cell[0]+1) {
                g.fillRect(x2+gap,ym-pathBarHalf,len,pathBarWidth);
              } else if (old[0] == cell[0]-1) {
                g.fillRect(x2,ym-pathBarHalf,len,pathBarWidth);
              } else
              if (old[1] == cell[1]+1) {
                g.fillRect(xm-pathBarHalf, y2+gap, pathBarWidth, len);
              } else if (old[1] == cell[1]-1) {
                g.fillRect(xm-pathBarHalf, y2, pathBarWidth, len);
              }
            }

            // The last cell gets the arrow icon in place of an outgoing bar.
            if (i==count-1) {
              g.setClip(0,0,viewWidth,height);
              cursorShadow.draw(g,xm,ym,Graphics.HCENTER|Graphics.VCENTER);
            } else {
              // segment towards the next point
              short[] nextCell=(short[])pathList.elementAt(i+1);
              if (nextCell[0] == cell[0]+1) {
                g.fillRect(x2+gap, ym-pathBarHalf, len, pathBarWidth);
              } else if (nextCell[0] == cell[0]-1) {
                g.fillRect(x2,ym-pathBarHalf,len,pathBarWidth);
              } else if (nextCell[1] == cell[1]+1) {
                g.fillRect(xm-pathBarHalf, y2+gap, pathBarWidth, len);
              } else if (nextCell[1] == cell[1]-1) {
                g.fillRect(xm-pathBarHalf, y2, pathBarWidth, len);
              }
            }
          }
        }

        if (this.selectedUnit!=null) {
          this.selectedUnit.draw( g, cameraX, cameraY);
          this.selectedUnit.drawHealth(g,cameraX,cameraY);
        }

        // Frame 0 of pointSprite bobs 2 pixels on odd animFrame values.
        if (ignoreKeys) {
          pointSprite.drawFrame( g, 0, cameraX+12, cameraY+12 + animFrame % 2 * 2, Graphics.VCENTER | Graphics.HCENTER );
        }

        if (active) {
          cursorSprite.draw( g, cameraX+12, cameraY+12, Graphics.VCENTER | Graphics.HCENTER );

          // The same bobbing marker also appears on levels 41, 45, 52 and 59 while mode is 0 and
          // canSelect is false.
          if(!canSelect&&mode==0&&(scriptStep==41||scriptStep==45||scriptStep==52||scriptStep==59)) {
            pointSprite.drawFrame(g, 0,cameraX+12, cameraY+12 + animFrame % 2 * 2, Graphics.VCENTER | Graphics.HCENTER );
          }
        }
        count=activeEffects.size();
        for(int i=0;i<count;i++) {
          Sprite effect=(Sprite)activeEffects.elementAt(i);
          effect.draw(g, cameraX,cameraY+effect.offsetY);
        }

        // Tile Info
        g.setClip(0,0,screenWidth,screenHeight);

        int half=rowHeight-PIXELS_PER_GRID>>1;
        g.setFont(Screen.largeFont);

        // The terrain panel sits at x = 10 when terrainPanelLeft is set and at screenWidth-10 otherwise,
        // then moves left by 2*terrainPanelShift.
        int terrainPanelW=20+Screen.panelNameWidth;
        int stackX;
        if(terrainPanelLeft) {
          stackX=10;
        } else {
          stackX=screenWidth-10;
        }
        int panelX=stackX-terrainPanelShift*2;

        if(active) {
          MenuItem.drawFramedPanel(g,panelX,screenHeight-rowHeight,terrainPanelW+1,rowHeight,12,0x0216AC,0x0216AC,terrainPanelShift,rowHeight);

          int nameX=panelX+2;
          int nameY=screenHeight-(rowHeight+Screen.largeFont.getHeight()>>1);
          g.setColor(0xFF0000);
          Screen.drawString(g,terrainNames[terrainAt(cellCursorX,cellCursorY)],nameX,nameY,21);

          // terrainAt picks the same index for the name above and this value.
          String defString="."+terrainDefenseBonus[terrainAt(cellCursorX,cellCursorY)];

          int defX=nameX+(terrainPanelW-2);
          int defY=nameY+(Screen.largeFont.getHeight()>>1);

          Screen.drawNumber(g,defString,defX,defY,0,Graphics.RIGHT|Graphics.VCENTER);

          if(half==0){
            g.setColor(0);
            g.drawRect(defX,defY,PIXELS_PER_GRID,PIXELS_PER_GRID);
          }
          g.setClip(0,0,screenWidth,screenHeight);
        }

        int unitPanelH=Screen.lineHeight+4+Screen.numberHeight((byte) 1);
        int infoW=Screen.panelNameWidth*2+rowHeight;
        // Reduces to -3*unitPanelShift, so at round 2 the unit panel starts at x = -6.
        int unitPanelX=10-(unitPanelShift*3+10);

        if(active&&unitPanelShown) {

          MenuItem.drawFramedPanel(g,unitPanelX,infoY,infoW,unitPanelH,3,0, 0, 0, 0);

          g.setFont(Screen.largeFont);
          g.setColor(0x00ff00);
          // hoverSide 0 uses hoverImage as the portrait; any other value uses enemyImage.
          if(hoverSide==0) {
            hoverImage.drawAnchored(g,unitPanelX+2,infoY+(unitPanelH>>1),18);
          } else {
            enemyImage.drawAnchored(g,unitPanelX+2,infoY+(unitPanelH>>1),Graphics.LEFT | Graphics.VCENTER);
          }
          Screen.drawBorderedText(g,hoverName,unitPanelX+28,infoY+2,0xFF6E02, 0xFFFF00, 21);

          // The day name is added only when hoverName does not already end with it.
          if(!hoverName.endsWith(unitNames[hoverType])) {
            Screen.drawBorderedText(g,unitNames[hoverType],unitPanelX+infoW-2,infoY+2,0xFF6E02, 0xFFFF00, 25);
          }
          hudIcons.drawFrame(g,2,unitPanelX+34,infoY+unitPanelH,Graphics.RIGHT|Graphics.BOTTOM);
          Screen.drawNumber(g,hoverLevel+"",unitPanelX+44,infoY+unitPanelH-2,0,Graphics.BOTTOM|Graphics.RIGHT);

          smallHudIcons.drawFrame(g,0,unitPanelX+infoW-27,infoY+unitPanelH,Graphics.RIGHT|Graphics.BOTTOM);

          Screen.drawNumber(g,hoverHealth+"",unitPanelX+infoW-3,infoY+unitPanelH-2,0,Graphics.BOTTOM|Graphics.RIGHT);
          g.setClip(0,0,screenWidth,screenHeight);
        }

        // While state is 6, stat bars are drawn for the two combatants, the selected unit at the
        // top and the actor below; they are skipped once the actor's state is 4.
        if (state==6&&units[targetChoice].state!=4) {
          int topY=0;
          drawStats(g, selectedUnit, units[targetChoice],topY,0);
          int bottomY=height - buttonSprite.height - cellSize + 2;
          drawStats(g, units[targetChoice], selectedUnit,bottomY,1);
        }
        // Letterbox bars animLength tall at the top and bottom; a skip prompt appears while
        // jumpStage is 1 until dirty is set.
        if (state==21) {
          g.setColor(0);
          g.fillRect(0,0,screenWidth,animLength);
          g.fillRect(0,screenHeight-animLength,screenWidth,animLength);
          if(jumpStage==1&&!dirty){
            Screen.drawBorderedText(g,"按0键跳过",halfWidth,screenHeight-35,0xFF6E02, 0xFFFF00, 18);
          }
        }
      }
    } else {
      paintMessage(g);
    }

    if (isActive()) {
      if(canCancel) {
        drawPanel(g,rightSoftKey,1,height);
      }

      if(canConfirm) {
        drawPanel(g,leftSoftKey,0,height);
      }
      // The phase-1 panel shows when the current player's flag is 0 or state is 0, and never while
      // state is 11.
      if(phase==1&&(sideIsHuman[currentPlayer]==0||state==0)&&state!=11) drawPanel(g,leftSoftKey,3,height);
    }

    // The fog overlay runs while either fade flag is set, driven by alphaFrame.
    if(overlayActive||overlayShown) {
      drawFog(g,1,alphaFrame);
    }
  }


  /**
   * Draws three nested rectangles: a dark 1-pixel rim, a light ring 2 pixels wide, then a dark
   * fill from 3 pixels inside.
   */
  public static void drawFrame(Graphics g, int x, int y,int w,int h) {
    if(integrityKey1!=CheckTable.keys[1]) return;

    g.setColor(0x424963);
    g.fillRect(x,y,w,h);
    g.setColor(0xF5E7B5);
    g.fillRect(x+1,y+1, w-2, h-2);
    g.setColor(0x424963);
    g.fillRect(x+3, y+3, w-6, h-6);
  }

  /**
   * Fills a bar cellSize-2 tall, coloured by unit.side, with a 2-pixel black line below it. It
   * then lays out three columns of icon and value: damage against target, defence, and level.
   */
  private void drawStats(Graphics g, Unit unit, Unit target, int offsetY,int row) {
    if(integrityKey7!=CheckTable.keys[7]) return;

    int bandHeight=cellSize-2;

    g.setColor(unit.side==0?0x780311:0x02155C);
    g.fillRect(0,offsetY,viewWidth,bandHeight);
    g.setColor(0);
    g.fillRect(0,bandHeight+offsetY,viewWidth,2);

    int leftIconX=10;
    int iconY=bandHeight/2+offsetY;

    for(int i=0; i<3; i++) {
      hudIcons.drawFrame(g,i,leftIconX+1,iconY,Graphics.LEFT|Graphics.VCENTER);

      int textStart=leftIconX+(hudIcons.width+2);
      int rowY=offsetY+1;
      int columnWidth;

      // Column widths are fixed for screens up to 120 and up to 132 pixels and scale from a
      // 176-pixel base beyond that, e.g. width 240 gives a first column of 61*240/176 = 83.
      if (i==0) {
        if(screenWidth<=120) {
          columnWidth=54;
        } else if(screenWidth<=132){
          columnWidth=56;
        } else {
          columnWidth=61*viewWidth/176;
        }
      } else if (i==1) {
        if(screenWidth<=120) {
          columnWidth=25;
        } else if(screenWidth<=132){
          columnWidth=28;
        } else {
          columnWidth=47*viewWidth/176;
        }
      } else {
        columnWidth=viewWidth-20-textStart;
      }

      int innerHeight=bandHeight-2;
      int textLeft=textStart+1;
      if(i==0||screenWidth>132) textLeft+=4;

      int power=0;
      String statStr;

      if (i==0) {
        // "0-0" when the attacker cannot reach this unit's square.
        if (row!=0 && !target.canAttackAt( unit.tileX, unit.tileY )) {
          statStr = "0-0";
        } else {
          // The modifier shifts both ends of the range, e.g. damage 3 to 5 with modifier 2 reads
          // "5-7".
          power = unit.attackModifier( target );
          statStr = (unit.minDamage+power) + "-" + (unit.maxDamage+power);
        }
      } else if (i==1) {
        int def = unit.getDefense();
        statStr = "" + (unit.armor+def);
      } else {
        statStr = "" + unit.level;
      }

      Screen.drawPlainText(g,statStr, textLeft,rowY+2,1);

      // Only the damage column sets power, and its sign picks arrowIconSprite frame 0 or 1.
      if (power>0) {
        arrowIconSprite.drawFrame(g,0, screenWidth>>-9, rowY+animFrame+innerHeight/2, Graphics.LEFT | Graphics.VCENTER);
      } else if (power<0) {
        arrowIconSprite.drawFrame(g,1, screenWidth>>-9, rowY+animFrame+innerHeight/2, Graphics.LEFT | Graphics.VCENTER);
      }

      // The next column starts right after this column's text area.
      leftIconX=textStart+columnWidth;
    }
  }
  // Draws the given frame of the soft-key button sprite; type rightSoftKey places it at the right screen edge.
  // Draws frame startDir of the border sprite; type 2048 places it at the right screen edge.
  public final void drawPanel(Graphics g, int type, int frame, int y) {
    if(integrityKey3!=CheckTable.keys[3]) return;
    int posX=0;
    int anchor=0;

    // Type leftSoftKey anchors the button at its bottom-left corner at x = 0, type rightSoftKey at its bottom-right
    // corner at x = screenWidth; any other type draws at x = 0 with anchor 0.
    if (type==leftSoftKey) {
      anchor=Graphics.LEFT|Graphics.BOTTOM;
    } else if (type==rightSoftKey) {
      posX=screenWidth;
      anchor=Graphics.RIGHT|Graphics.BOTTOM;
    }
    this.buttonSprite.drawFrame(g, frame,posX,y, anchor);
  }

/*
 * Runs a turn-based tile battle over the shared Vector pieces, whose Unit entries are looked up by
 * type, state and side, with state 3 meaning a unit that is being destroyed. endTurn passes
 * control to the next side, resets unit states and, for a side whose sideIsHuman entry is 0, builds
 * moveQueue with buildUnitOrder. updateState then runs once per tick: it takes units from the queue
 * and calls selectUnit, which scores every reachable tile with scoreMove and stores the best tile
 * in moveTargetX/moveTargetY and the chosen victim in movingUnit. The viewMode steps 3, 2, 4,
 * 5 and 7 then animate the move and the attack. runStage sets up the camera, cursor and panel for
 * each mode, and drawSlices, drawFog and drawShade paint screen transitions. Each method body runs
 * only when its static key field equals the matching CheckTable.keys entry; otherwise it returns
 * 0, null or false and does nothing else.
 */

	/**
	 * 获取指定坐标处的单位
	 * state: 0 查找非销毁中的单位, 1 查找销毁中的单位
	 * side: -1 不限阵营
	 */
	public final Unit findUnitAt(
		int tileX, int tileY, byte state, byte side) {
		// The scan returns at the first matching non-dying unit on the tile, so when state is 0 a
		// unit of the wrong side makes the result null even if other units share that tile.
		if(integrityKey2==CheckTable.keys[2]){
			for(int i = 0, s = pieces.size(); i < s; i++) {
				Unit temp=(Unit)pieces.elementAt(i);
				int x, y;
				// A unit in state 1 is matched at its destination, not at the tile it is leaving.
				if (temp.state == 1){//移动中使用目标坐标
					x = temp.targetX;
					y = temp.targetY;
				}
				else{
					x = temp.tileX;
					y = temp.tileY;
				}
				if(tileX == x && tileY == y) {
					if(state == 0) {
						if(temp.state != 3) {
							if(side == -1 || temp.side == side)
								return temp;
							else
								return null;
						}
					}
					else if(state == 1) {
						if(temp.state == 3)
							return temp;
					}
				}
			}
		}
		
		return null;

	}

	public final byte terrainAt(int tileX, int tileY) {//返回地图数据
		if(integrityKey1==CheckTable.keys[1]){
			// Values above 89 are moved down by 10 before the tileTerrain row tileSet is indexed;
			// for example 95 reads column 85.
			if(tileLayout[tileX][tileY] > 89)//地图数据修正
				return tileTerrain[tileSet][tileLayout[tileX][tileY] - 10];
			return tileTerrain[tileSet][tileLayout[tileX][tileY]];
		}
		
		return 0;
		
	}

	private void startTurn() {//开始新回合
		// Called when moveQueue runs empty; it sets state 8 and records the current tick in
		// effectTime.
		if(integrityKey7==CheckTable.keys[7]){
			effectCount = 0;
			state = 8;
			effectTime = stateTime;
		}
		
	}

	private void endTurn() {//结束回合
		if(integrityKey2==CheckTable.keys[2]){
			// Saves the outgoing player's cursor before currentPlayer changes.
			cellCoords[currentPlayer][0] = (byte) cellCursorX;
			cellCoords[currentPlayer][1] = (byte) cellCursorY;
			// Wraps around playerCount sides; with playerCount = 2, player 1 passes to player 0.
			currentPlayer = (byte) ((currentPlayer+1) % playerCount);//切换到下一方
			if(sideIsHuman[currentPlayer] == 1)
				turnCount++;
			
			//重新配置单位状态
			for(int i = pieces.size() - 1; i >= 0; i--) {
				Unit temp=(Unit)pieces.elementAt(i);
				
				// Dying units use deathCountdown as a countdown of turns and are removed when it
				// reaches 0; type 9 is never counted down.
				if(temp.state == 3) {//销毁处理中的单位
					if(temp.type != 9) {
						--temp.deathCountdown;
						if(temp.deathCountdown <= 0)
							temp.remove();
					}
				}
				else {
					temp.state = 0;
					// A unit with flag bit 0 set whose flagExpiryPlayer equals the new player has that bit cleared;
					// a unit of that side then has flag bit 1 (value 2) cleared.
					if((temp.flags & 0x1) != 0 && temp.flagExpiryPlayer == currentPlayer)
						temp.clearFlags(1);
					if(temp.side == currentPlayer)
						temp.clearFlags(2);
				}
			}

			for(int i = 0; i < cellPairs.length; i++)
				movePath[i] = 0;
			if(sideIsHuman[currentPlayer] == 1)
				selectTile(cellCoords[currentPlayer][0], cellCoords[currentPlayer][1]);//回到上回合位置

			ready = true;
			if(sideIsHuman[currentPlayer] == 0)
				buildUnitOrder();
			else
				Unit.moveSpeed = Unit.baseSpeed;

			//这一方无可行动单位时直接结束回合
			if(countUnits(-1, 0, currentPlayer) <= 0 && countBlockedCells(currentPlayer) == 0){
				endTurn();
			}
		}
		
	}

	private int tileValueAt(int tileX, int tileY) {
		if(integrityKey6==CheckTable.keys[6]){
			return cellLevel(tileX, tileY, tileLayout);
		}
		
		return 0;
		
	}

	private int cellLevel(int tileX, int tileY, byte[][] grid) {
		if(integrityKey6==CheckTable.keys[6]){
			// Two consecutive codes share one level; with levelOffset 40, a cell of 45 gives
			// (45-40)/2 = 2, and anything below the offset gives -1.
			if(grid[tileX][tileY] >= levelOffset)
				return (grid[tileX][tileY] - levelOffset) / 2;
			return -1;
		}
		
		return 0;
		
	}

	//按行(或列)切片绘制图片, 每片按正弦波水平偏移
	public static void drawSlices(Graphics g, int stage, int steps, int orientation, Bitmap back, int imgX, int imgY, int waves)
	{
		// With orientation 0 the image is cut into 1-pixel rows; otherwise it is cut into
		// columns, with width and height swapped.
		if(integrityKey1==CheckTable.keys[1]){
			int width;
			int height;
			if (orientation == 0)
			{
				width = back.width;
				height = back.height;
			}
			else
			{
				width = back.height;
				height = back.width;
			}
			int midX = width / 2;
			int rows = height;
			// As stage goes from 0 to steps, the visible slice grows to full width while the wave
			// shrinks from width/4 to 0; with width 100, steps 10 and stage 5 this gives sliceW
			// 50, amplitude 12 and a start angle of 180.
			int sliceW = width * stage / steps;
			int amplitude = width * (steps - stage) / (steps * 4);
			int angle = 360 * stage / steps;
			// waves full sine periods are spread across all rows.
			int angleStep = 360 * waves / rows;

			for (int i = 0; i < rows; i++)
			{
				// The product is shifted right by 10, which divides it by 1024.
				int shift = amplitude * GameState.sin(angle) >> 10;
				if (orientation == 0)
				{
					g.setClip(imgX + midX - (sliceW >> 1) + shift, imgY + i, sliceW, 1);
					// The whole image is redrawn for each slice, and the one-line clip limits it
					// to that row.
					back.draw(g, imgX + shift, imgY);
				}
				else
				{
					g.setClip(imgX + i, imgY + midX - sliceW / 2 + shift, 1, sliceW);
					back.draw(g, imgX, imgY + shift);
				}
				angle += angleStep;
			}
		}
	}

	private boolean matchesTile(int tileX, int tileY, int player) {
		if(integrityKey4==CheckTable.keys[4]){
			// player is a player index here; the cell's level is compared with that player's
			// sideColors entry.
			return tileValueAt(tileX, tileY) == sideColors[player];
		}
		
		return false;
	}

	/**
	@param state
	指定检索的玩家
	*/
	private int countBlockedCells(int player) {
		if(integrityKey2==CheckTable.keys[2]){
			int count = 0;
			for(int i = 0; i < targetPairCount; i++)
				if(matchesTile(targetPairs[i][0], targetPairs[i][1], player))
					++count;

			return count;
		}
		
		return 0;
		
	}

	//统计单位数量, 参数为 -1 表示不限
	private int countUnits(int type, int state, byte side) {
		if(integrityKey0==CheckTable.keys[0]){
			int count = 0;
			for(int i = 0, s = pieces.size(); i < s; i++) {
				Unit temp=(Unit)pieces.elementAt(i);
				if((type == -1 || temp.type == type))
					if((state == -1 && temp.state != 3) || state ==temp.state)
						if(side == -1 || temp.side == side)
							count++;
			}

			return count;
		}
		
		return 0;
		
	}

	//查询单位数组
	private Unit[] findUnits(int type, int state, byte side) {
		if(integrityKey5==CheckTable.keys[5]){
			Vector findToArray = new Vector();
			for(int i = 0, s = pieces.size(); i < s; i++) {
				Unit temp=(Unit)pieces.elementAt(i);
				if((type == -1 || temp.type == type))
					if((state == -1 && temp.state != 3) || state == temp.state)
						if(side == -1 || temp.side == side)
							if(temp.nameIndex > 0)
								findToArray.addElement(temp);
			}

			Unit[] result = new Unit[findToArray.size()];
			findToArray.copyInto(result);
			return result;
		}
		
		return null;
		
	}

	/**查询单位数组 有坐标*/
	private Unit[] findTargets(int type, int state, byte side) {
		if(integrityKey6==CheckTable.keys[6]){
			Vector findToArray = new Vector();
			for(int i = 0, s = pieces.size(); i < s; i++) {
				Unit temp=(Unit)pieces.elementAt(i);
				if((type == -1 || temp.type == type))
					if((state == -1 && temp.state != 3) || state == temp.state)
						if(side == -1 || temp.side == side)
							if(temp.tileY > -1)
								findToArray.addElement(temp);
			}

			Unit[] result = new Unit[findToArray.size()];
			findToArray.copyInto(result);
			return result;
		}
		
		return null;
		
	}

	private void drawFog(Graphics g, int stage, int startColumn) {
		if(integrityKey7==CheckTable.keys[7]){

			int ix, iy;
			// The grid is made of 16-pixel cells, barHeight rows high and 8 columns wide,
			// starting at column startColumn.
			for(iy = 0; iy < barHeight; iy++)
			{
				int w = 16;
				for(ix = 0; ix < 8; ix++)
				{
					
					g.setColor(0);
					
					// In stage 0 the black squares shrink by 2 per column (16, 14, ... 2), and
					// everything left of column startColumn is filled; other stages fill the leftover
					// L-shaped strips and everything right of column 7+startColumn.
					if(stage == 0)
						g.fillRect((ix + startColumn) * 16, iy * 16, w, w);
					else
					{
						g.fillRect((ix + startColumn) * 16 + w, iy * 16, 16 - w, 16);
						
						g.fillRect((ix + startColumn) * 16, iy * 16 + w, 16, 16 - w);
			
						g.fillRect((7 + startColumn) * 16, iy * 16, screenWidth - (7 + startColumn) * 16, 16);
					}
					w -= 2;
					if (w <= 0)
						w = 0;
				}
			
				if (stage == 0)
					g.fillRect(0, iy * 16, startColumn * 16, 16);

			}

		}
		
	}

	private static void drawShade(Graphics g, int color, int progress, int range, int timeMode, int modeMask, int x, int y, int screenWidth, int screenHeight) {
		if(integrityKey0==CheckTable.keys[0]){

			int i, width, rampSteps, bandX;

			// The effect uses eight bands, each one eighth of the screen wide plus one pixel.
			width = (screenWidth >> 3) + 1;
			rampSteps = range - 7;
			for(i = 0; i < 8; i++)
			{
				int baseSub = progress - i;
				int alpha;

				if (baseSub  < 0)
					baseSub = 0;

				// Each band's fill ramps with progress minus its index over range-7 steps; with range
				// 17 and progress 5, band 0 gets 5*width/10, which is half the band.
				if (baseSub >= rampSteps)
					alpha = width;
				else
					alpha = baseSub * width / rampSteps;

				// In timeMode 1 the fill sits at the right end of the band and its alpha is
				// inverted.
				if (timeMode == 1)
				{
					bandX = i * width + alpha;
					alpha = width - alpha;
				}
				else
				{
					bandX = i * width;
				}
				// The band's opacity is scaled to 0..255 and placed in the top byte of the color
				// colour.
				Screen.setAlpha(g, (alpha  * 255 / width) << 24 | color);

				if (modeMask == 0)
					g.fillRect(x + bandX, y, alpha, screenHeight);
				else
				{
					g.fillRect(x + bandX, y, alpha, screenHeight);
					// A non-zero modeMask also draws matching horizontal bands.
					g.fillRect(x, y + bandX, screenWidth, alpha);
				}
			}
			
		}
		
	}

	/**AI 单位行动顺序
	*/
	private void buildUnitOrder() {
		if(integrityKey2==CheckTable.keys[2]){

			//按优先级和生命值排序
			Unit[] ai = findTargets(-1, 0, currentPlayer);
			moveQueue = new Vector(ai.length);
			for(int i = 0; i < ai.length; i++) {
				int j;
				for(j = 0; j < i; j++) {
					//插入比较
					Unit unit=(Unit)moveQueue.elementAt(j);
					byte queuedPriority = aiPriority[unit.type];
					byte newPriority = aiPriority[ai[i].type];
					// This is an insertion sort: lower priority goes first, and on equal priority
					// lower health goes first; because a unit is inserted only before a strictly
					// worse entry, equal units keep their scan order.
					if(newPriority < queuedPriority
					 || (newPriority == queuedPriority && ai[i].health < unit.health)) {
						moveQueue.insertElementAt(ai[i], j);
						break;
					}
				}

				if(j == i)//找不到插入位置
					moveQueue.addElement(ai[i]);

			}

			// AI turns move units at spriteHeight speed; human turns use baseSpeed, which endTurn
			// sets.
			Unit.moveSpeed = Unit.spriteHeight;
			moveStep = 0;
			viewMode = 0;
		}
		
	}

	private void updateState()
	 throws Exception {
		if(integrityKey0==CheckTable.keys[0]){
			// With no target the acting unit is ended through endAction() and control returns to state
			// 0; otherwise its attack area is marked and the cursor jumps to the target.
			if(viewMode == 4) {
				if(movingUnit == null && targetUnit == null) {
					state = 0;
					selectedUnit.endAction();
					selectedUnit = null;
					viewMode = 0;
				}
				else {
					viewMode = 5;
					selectedUnit.markAttackArea(tileFlags, selectedUnit.tileX, selectedUnit.tileY);
					animating = true;
					moving = true;
					moveStartTime = stateTime;
					if(movingUnit != null) {
						cursorSprite.setFrames(spriteFrames[1]);
						selectTile(movingUnit.tileX, movingUnit.tileY);
					}
					else
						if(targetUnit != null)
							selectTile(targetUnit.tileX, targetUnit.tileY);
				}
				
				active = true;
				return;
			}
			else if(viewMode == 5) {
				// The attack or move-only result is resolved only 500 ms after the cursor was
				// shown.
				if(stateTime - moveStartTime >= 500L) {
					if(movingUnit != null) {
						startAttack(selectedUnit, movingUnit);
					}
					else
						if(targetUnit != null) {
							showCornerSparks(targetUnit, currentPlayer);
							targetUnit = null;
							viewMode = 7;
							selectedUnit.endAction();
						}

					moving = false;
					animating = false;
					return;
				}
			}
			else if(viewMode == 7) {
				if(actingUnit == null) {
					viewMode = 0;
					state = 0;
					return;
				}
			}
			else if(viewMode == 6) {//等待 1 秒
				if(stateTime - moveStartTime >= 1000L) {
					movingUnit = null;
					viewMode = 0;
					state = 0;
					return;
				}
			}
			else {
				// viewMode 2 waits for the move started in step 3; this method does not change
				// it further.
				if(viewMode == 2)
					return;
				else if(viewMode == 3) {
					if(moveStep == 0) {//等待镜头到达单位处
						// The +12 offsets aim at the unit's centre inside its 24-pixel tile;
						// moveStartTime is refreshed on every tick, so the 100 ms delay counts
						// from the camera's arrival.
						if(isCameraAt(selectedUnit.pixelX + 12, selectedUnit.pixelY + 12)) {
							moveStep = 1;
						}

						moveStartTime = stateTime;
						return;
					}
					else if(moveStep == 1) {
						if(stateTime - moveStartTime >= 100L) {
							moving = true;
							animating = false;
							moveStep = 2;
							state = 1;
							moveStartTime = stateTime;
							return;
						}
					}
					else if(moveStep == 2) {
						if(stateTime - moveStartTime >= 200L) {
							cellCursorX = moveTargetX;
							cellCursorY = moveTargetY;
							// Tiles are 24 pixels, so the cursor is placed on the chosen tile and
							// a path is computed so it can be drawn for 200 ms before the move
							// starts.
							cursorSprite.setPixelPosition(moveTargetX * PIXELS_PER_GRID, moveTargetY * PIXELS_PER_GRID);
							pathList = selectedUnit.findPath(selectedUnit.tileX, selectedUnit.tileY, cellCursorX, cellCursorY);
							moveStep = 3;
							moveStartTime = stateTime;
							return;
						}
					}
					else if(moveStep == 3) {
						if(stateTime - moveStartTime >= 200L) {
							pathList = null;
							selectedUnit.moveTo(moveTargetX, moveTargetY, true);
							viewMode = 2;
							moveStep = 0;
							state = 2;
							return;
						}
					}
					return;
				}

				//NPC计算
				if(moveQueue.size() == 0) {
					moveQueue = null;
					startTurn();
				}
				else {
					Unit actor;
					if(escortUnit != null)
						actor = escortUnit;
					else
						actor = (Unit)moveQueue.elementAt(0);

					underThreat = false;
					// side-0 units on the map are cached for scoreMove and for the alert check in
					// selectUnit.
					battleUnits = findTargets(-1, -1, (byte) 0);
					if(!paused)
						selectUnit(actor);
					
					// A unit is taken off the queue only when it acted as the queue head; a
					// redirected unit stays queued and acts later.
					if(escortUnit == null)
						moveQueue.removeElement(actor);
				}
			}
		}

		
	}

	private void selectUnit(Unit unit) {//选定单位
		if(integrityKey1==CheckTable.keys[1]){

			selectedUnit = unit;
			active = true;
			// The grid must be cleared first, or reach marks left by the previous unit would be
			// scored too.
			fillGrid(tileFlags, 0);//清空地图信息
			selectedUnit.computeMoveRange(tileFlags);
			moving = false;
			
			Unit[] units = findTargets(-1, -1, (byte) 0);
			if(units.length > 0) {
				for(int i = 0; i < units.length; i++) {
					// underThreat is set when any side-0 unit gets more than one result from its own
					// findTargets(x, y, 1, 5, 0).
					if(!underThreat && units[i].tileY >= 0) {
						int count = units[i].findTargets(units[i].tileX, units[i].tileY, 1, 5,(byte) 0).length;
						if(count > 1) {
							underThreat = true;
						}
					}
				}
			}

			//为每个可到达的格子评分, 选出最佳目标
			int score, bestScore = -10000;
			int n=tileFlags.length;
			for(int i = 0,m,k, j; i <n; i++) {
				m=tileFlags[i].length;
				for(j = 0; j < m; j++) {
					if(tileFlags[i][j] > 0) {
						Unit occupant=findUnitAt(i, j, (byte)0,(byte) -1);
						// A tile is usable if it is empty, holds the unit itself, or, when no
						// redirect is pending, holds an idle unit of the same side.
						if(occupant == null || occupant == unit || (escortUnit == null && occupant.side == unit.side && occupant.state == 0)) {
							if(!Unit.isBlocked() || occupant == unit) {
								Unit []target= unit.findTargets(i, j, (byte) 0);
								for(k = 0; k < target.length; k++) {
									score = scoreMove(unit, i, j, target[k]);//评分
									if(score > bestScore) {
										targetUnit = null;
										movingUnit = target[k];
										bestScore = score;
										moveTargetX = i;
										moveTargetY = j;
									}
								}
							}

							score = scoreMove(unit, i, j, null);
							if(score > bestScore) {
								movingUnit = null;
								targetUnit = null;
								bestScore = score;
								moveTargetX = i;
								moveTargetY = j;
							}
						}
					}
				}
			}

			escortUnit = null;

			// If the winning tile is held by another unit, that unit becomes escortUnit and is
			// selected on the next pass; otherwise step 3 of updateState begins.
			Unit destOccupant=findUnitAt(moveTargetX, moveTargetY, (byte)0,(byte) -1);
		
			if(destOccupant!= null && destOccupant != unit) {
				escortUnit = destOccupant;
				viewMode = 0;
			}
			else {
				selectTile(unit.tileX, unit.tileY);
				activeUnit = unit;
				viewMode = 3;
			}

		}

		
	}

	/**移动评分
	@param unit 行动单位
	@param target 攻击目标, null 表示只移动
	*/
	private int scoreMove(Unit unit, int tileX, int tileY, Unit target) {
		if(integrityKey1==CheckTable.keys[1]){

			int score = 0;
			if(target != null) {
				// Without retaliation the expected damage counts double; otherwise it counts 1.5
				// times, minus the damage taken back. For example, 40 damage gives 80, or 60 - 30
				// when 30 comes back.
				if(!target.canAttackAt(tileX, tileY))
					score += unit.estimateDamage(tileX, tileY, target) * 2;
				else {
					score += unit.estimateDamage(tileX, tileY, target) * 3 / 2
						- target.estimateDamage(tileX,tileY,unit);
				}

				// A flat bonus, 180 for type 0xd and 120 for other types, lets most attacks
				// outscore move-only options.
				if(target.type == 0xd)
					score += 180;
				else
					score += 120;
			}
			else if(unit.health > 30) {

				if(tileX == unit.tileX && tileY == unit.tileY)
					score += underThreat ? 15 : 0;
				if(underThreat)
				{
					for(int i = 0; i < battleUnits.length; i++) {
						int len = Math.abs(tileX - battleUnits[i].tileX) + Math.abs(tileY - battleUnits[i].tileY);
						// Each side-0 unit closer than 11 tiles adds 10 minus the distance; at
						// distance 4 it adds 6.
						if(len < 0xb) {
							score -= len;
							score += 0xa;
						}
					}

				}
				else if(battleUnits.length > 0)
				{
					// When not alerted, the score rises by 80 minus the distance to the first
					// side-0 unit.
					score -= Math.abs(tileX - battleUnits[0].tileX) + Math.abs(tileY - battleUnits[0].tileY);
					score += 80;
				}
			}
		
			score += terrainDefenseBonus[terrainAt(tileX, tileY)];//地形加分

			// A unit below 30 health gains 20 per move point of distance from its tile; with
			// movePoints 5, moving 4 tiles adds 20*4/4 = 20. Exactly 30 health gets neither this
			// bonus nor the move-only terms above.
			if(unit.health < 30)
				score += 20 * (Math.abs(tileX - unit.tileX) + Math.abs(tileY - unit.tileY)) / (Unit.movePoints[unit.type] - 1);

			return score;
		}
		
		return 0;
		
	}

	private void setStepDelay(int delay) {
		if(integrityKey6==CheckTable.keys[6]){
			scriptDelay = delay;
			hasSound = true;
		}
		
	}

	/** 标题文字 */
	private MenuItem createLabel(String text, byte portrait, byte placement) {
		if(integrityKey4==CheckTable.keys[4]){

			MenuItem item = new MenuItem((byte) 7, 12);
			// The text height is three times Screen.centerX; an placement above 1 puts the label that
			// far above the middle, and any other placement puts it at the bottom.
			int textH = Screen.centerX * 3;
			item.showText(text, screenWidth, textH, portrait);
			int top;
			if(placement > 1)
				top = (height >> 1) - textH;
			else
				top = height  - textH;//bottom

			// placement 2 and 3 become side 1 and -1 with layoutMode 1; offsets 0 and 1 are used as
			// the side directly.
			if(placement == 2) {
				placement = 1;
				item.layoutMode = 1;
			}
			else if(placement == 3) {
				placement = -1;
				item.layoutMode = 1;
			}
			item.side = placement;
			item.setPosition(0, top, 0);
			GameState.controller.show(item);
			return item;
		}
		
		return null;
		
	}

	private MenuItem createButton(String title, String message, int areaHeight, int duration) {
		if(integrityKey1==CheckTable.keys[1]){
			// -1 is passed as the width for the wrapped text.
			return createButtonFull(title, message, areaHeight, -1, duration);
		}
		
		return null;
		
	}

	private MenuItem createButtonFull(String title, String message, int areaHeight, int textHeight, int duration) {
		if(integrityKey4==CheckTable.keys[4]){

			MenuItem item = new MenuItem((byte) 10, 12);
			item.setWrappedText(title, message, screenWidth, textHeight);
			// The y position is areaHeight/2, so runStage's screenHeight argument centres the item
			// vertically.
			item.setPosition(Screen.centerX, areaHeight / 2, 3);
			item.returnState = this;
			
			// A duration below -10 starts the item shifted by its own width and uses the absolute
			// value as its timer; for example -3000 gives a timer of 3000.
			if(duration < -10) {
				item.offset += item.width;
				item.timer = -duration;
			}
			else
				item.timer = duration;

			return item;
		}
		
		return null;
		
	}

	private void runStage()
	 throws Exception {
		if(integrityKey4==CheckTable.keys[4]){
			// fadeLevel 0 shows the intro text as a centred dialog shifted left by its width;
			// every mode branch below then clears overlayDone again.
			if(fadeLevel == 0) {
				terrainPanelShift = 0;
				inputEnabled = false;
				tipLabel =
					createButton(null, chapterName, screenHeight, 2000);
				tipLabel.setPosition(Screen.centerX, Screen.centerY, 3);
				tipLabel.offset -= tipLabel.width;
				tipLabel.showMenuIcons=true;
				overlayDone = true;
				overlayShown = true;
				alphaFrame = -7;
			}

			// Each mode from 0 to 10 hides the cursor, resets scriptStep and returns; the
			// modes differ only in aiPhase, speeds and how the camera and cursor reach
			// castles[0]. Other modes change nothing after the intro.
			if(mode == 0) {
				aiPhase = 0;
				gold[0] = 0x14;
				Unit.moveSpeed = 4;
				cameraMaxStep = 4;
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				selectTile(castles[0].tileX, castles[0].tileY);
				overlayDone = false;
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}

			if(mode == 1) {
				aiPhase = 1;
				cameraMaxStep = 0xc;
				overlayDone = false;
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}

			if(mode == 2) {
				aiPhase = 0;
				overlayDone = false;
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}

			if(mode == 3) {
				aiPhase = 1;
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				overlayDone = false;
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}

			if(mode == 4) {
				aiPhase = 1;
				Unit.moveSpeed = 4;
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				overlayDone = false;
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}

			if(mode == 5) {
				aiPhase = 1;
				Unit.moveSpeed = 4;
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				overlayDone = false;
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}


			if(mode == 6) {
				overlayDone = false;
				active = false;// 隐藏光标
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				scriptStep = 0;
				return;
			}

			if(mode == 7) {
				overlayDone = false;
				pointAt(castles[0].tileX, castles[0].tileY);
				setCameraToTile(castles[0].tileX, castles[0].tileY);
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}


			if(mode == 8) {
				overlayDone = false;
				selectTile(castles[0].tileX, castles[0].tileY);
				pointAt(castles[0].tileX, castles[0].tileY);
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}

			if(mode == 9) {
				overlayDone = false;
				selectTile(castles[0].tileX, castles[0].tileY);
				pointAt(castles[0].tileX, castles[0].tileY);
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}

			if(mode == 10) {
				overlayDone = false;
				selectTile(castles[0].tileX, castles[0].tileY);
				pointAt(castles[0].tileX, castles[0].tileY);
				active = false;// 隐藏光标
				scriptStep = 0;
				return;
			}

		}
		
	}

/*
 * Runs a scripted battle sequence one step per call. For the current mode, advanceScript runs the
 * single step numbered by scriptStep: it shows a text label, moves or creates units, points at
 * a tile or hands control to the player, then usually moves scriptStep on. A positive scriptDelay
 * makes calls return early as a countdown. A tile stored by pointAt makes later calls wait until
 * isCameraAtTile confirms it. Steps that wait on jumpStage, choiceMade, dyingUnit or a unit
 * count leave the index unchanged until their condition holds. startPlay, startLevel and showVictory
 * switch the shared state byte, and showVictory sets scriptStep to -1 so no further step runs.
 */
/**
 * Keeps the state that the script steps share. A field written by one step, such as jumpStage,
 * choiceMade or banner, is often what a later step tests or uses, so reordering steps can leave
 * that later step waiting forever or reading a null.
 */

    // Runs one step of the scripted sequence for the current mode.
    private void advanceScript() throws Exception {
        // On a mismatch nothing in the call runs, so scriptDelay, the camera wait and scriptStep all
        // stay as they were.
        if (integrityKey5 != CheckTable.keys[5]) return;
        // Works as a delay between steps. With scriptDelay 3, the first call leaves 2 and returns, the
        // second leaves 1 and returns, and the third reaches 0 and falls through to run a step.
        // With scriptDelay 0 or below, the step runs at once.
        if (scriptDelay > 0) {
            scriptDelay--;
            if (scriptDelay > 0) {
                return;
            }
        }
        // Skipping the tutorial turns on autoPlay and state 11 the first time only, when the index
        // is 0, by moving it to 1. Every call with this flag set returns here, so no scripted step
        // ever runs.
        if (waiting) {
            if (scriptStep == 0) {
                autoPlay = true;
                jumpOffset = 0;
                state = 11;
                scriptStep = 1;
            }
            return;
        }
        // Steps run only in phase 1 and only before showVictory has set the index to -1.
        if (phase == 1 && scriptStep != -1) {
            // pointAt stores a tile and advances the index, so the step after it is held here.
            // Each call returns until isCameraAtTile reports that tile, then the target is cleared
            // and the new step runs in the same call.
            if (targetCellX != -1) {
                if (!isCameraAtTile(targetCellX, targetCellY)) {
                    return;
                }
                targetCellX = -1;
                targetCellY = -1;
            }
            if (mode == 2 && mode == 1) {
                if (this.countUnits(-1, -1, (byte) 0) == 0) {
                    startGameOver();
                    return;
                }
            } else if (state != 11) {
                boolean victory = true;
                for (int i = 0; i < unitCounts[0]; i++) {
                    if (pieceGrid[0][i].state == 3) {
                        victory = false;
                        break;
                    }
                }
                // A second failure rule for mode 9 only: after step 10, where startLevel zeroes
                // turnCount, a count above 30 also leads to startGameOver.
                if (mode == 9 && scriptStep > 10 && turnCount > 30) {
                    victory = false;
                }
                if (victory == false) {
                    startGameOver();
                    return;
                }
            }

            // Mode 0 is the longest sequence. It introduces the commanders through labels, then
            // runs three drills from step 39 on. Each drill builds a button, shows it, waits for
            // the cursor to reach a given cell, and waits for dyingUnit to clear. It ends at
            // step 64 with showVictory.
            if (mode == 0) {
                switch (scriptStep) {
                    case 0:
                        scriptStep++;
                        return;

                    // The opening steps of every mode follow this shape: add tipLabel to the
                    // layer, set overlayDone, then pass a larger number to setStepDelay before the index
                    // moves on.
                    case 1:
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 2:
                        overlayDone = true;
                        this.setStepDelay(30);
                        scriptStep++;
                        return;

                    // Setting jumpStage and animLength to 0 with state 21 starts the sequence that
                    // later steps wait on through jumpStage.
                    case 3:
                        jumpStage = 0;
                        animLength = 0;
                        state = 21;
                        scriptStep++;
                        return;

                    case 4:
                        // Unit moves are issued with false as the third argument, and the index
                        // advances at once without waiting for the unit to arrive.
                        this.commanderA.moveTo(9, 4, false);
                        this.setStepDelay(38);
                        scriptStep++;
                        return;

                    case 5:
                        // Each narration step shows one string from GameState.getText through
                        // createLabel, passes 5 to setStepDelay and advances by one. The two byte
                        // arguments vary from step to step, here 2,1 and then 0,-1.
                        this.createLabel(GameState.getText(129), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 6:
                        this.createLabel(GameState.getText(130), (byte) 0, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 7:
                        this.createLabel(GameState.getText(131), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 8:
                        this.createLabel(GameState.getText(132), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 9:
                        this.createLabel(GameState.getText(133), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 10:
                        this.createLabel(GameState.getText(134), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 11:
                        this.createLabel(GameState.getText(135), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 12:
                        this.createLabel(GameState.getText(136), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 13:
                        this.createLabel(GameState.getText(137), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(138), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 15:
                        this.createLabel(GameState.getText(139), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 16:
                        this.commanderA.moveTo(9, 15, false);
                        this.setStepDelay(35);
                        scriptStep++;
                        return;

                    case 17:
                        this.createLabel(GameState.getText(140), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 18:
                        this.commanderB.moveTo(9, 4, false);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 19:
                        this.createLabel(GameState.getText(141), (byte) 1, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(142), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(143), (byte) 1, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(144), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 23:
                        this.commanderB.moveTo(9, 12, false);
                        this.setStepDelay(30);
                        scriptStep++;
                        return;

                    // refreshSpeed is called without advancing, so while the index stays at 24,
                    // each call that reaches a step repeats it.
                    case 24:
                        this.refreshSpeed();
                        return;

                    // The level starts only once jumpStage is back to 0. nextLevelType is assigned
                    // after startLevel, so startLevel's check for 6 sees the value left by an
                    // earlier step, not 0.
                    case 25:
                        if (jumpStage == 0) {
                            this.startLevel((byte) 0);
                            nextLevelType = 0;
                            scriptStep++;
                            return;
                        }
                        break;

                    // After startLevel has cleared choiceMade, this step does nothing until
                    // choiceMade is true. Then pointAt(11, 6) moves the index to 27 and makes step
                    // 27 wait for the camera.
                    case 26:
                        if (choiceMade == true) {
                            this.setStepDelay(5);
                            this.pointAt(11, 6);
                            return;
                        }
                        break;

                    case 27:
                        overlayDone = true;
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 28:
                        this.baseUnit.moveTo(9, 5, false);
                        this.setStepDelay(30);
                        scriptStep++;
                        return;

                    case 29:
                        this.createLabel(GameState.getText(145), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 30:
                        this.createLabel(GameState.getText(146), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 31:
                        this.createLabel(GameState.getText(147), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 32:
                        this.baseUnit.moveTo(9, -1, false);
                        this.setStepDelay(25);
                        scriptStep++;
                        return;

                    case 33:
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    case 34:
                        // Restores Unit.moveSpeed to Unit.baseSpeed and sets state 0 before the
                        // drills; startPlay does the same reset when play begins.
                        this.cameraMaxStep = 12;
                        Unit.moveSpeed = Unit.baseSpeed;
                        state = 0;
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 35:
                        this.createLabel(GameState.getText(148), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 36:
                        this.createLabel(GameState.getText(149), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // Builds a button from text 150 at the current height, shifts it right by its
                    // own width, and sets itself as the returnState before showing it. The index is
                    // left at 37.
                    case 37:
                        menuHint = this.createButton(null, GameState.getText(150), this.height, -1);
                        menuHint.setKeyEnabled((byte) 0, true);
                        menuHint.offset += menuHint.width;
                        menuHint.hintAction = 3;
                        menuHint.setReturnState(this);
                        GameState.controller.show(menuHint);
                        return;

                    case 38:
                        this.createLabel(GameState.getText(152), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        this.pointAt(10, 7);
                        return;

                    // Builds the drill prompt but does not add it to the layer; step 40 adds it.
                    // canSelect starts false so nothing is selectable until the cursor check in
                    // step 41 passes.
                    case 39:
                        menuHint = this.createButton(null, GameState.getText(151), this.height >> 1, -1);
                        canSelect = false;
                        menuHint.setKeyEnabled((byte) 0, true);
                        menuHint.hintAction = 1;
                        menuHint.setReturnState(null);
                        scriptStep++;
                        return;

                    // Shows the prompt and places pointSprite at 288,192, which is 24 times the
                    // cell 12,8 that step 41 tests. The index is not advanced here.
                    case 40:
                        GameState.controller.show(menuHint);
                        inputEnabled = true;
                        active = true;
                        pointSprite.setPixelPosition(288, 192);
                        this.setStepDelay(10);
                        return;

                    // Only recomputes canSelect, true on cell 12,8 and false elsewhere; the index
                    // stays at 41.
                    case 41:
                        if (cellCursorX == 12 && cellCursorY == 8) {
                            canSelect = true;
                        } else {
                            canSelect = false;
                        }
                        return;

                    case 42:
                        this.createLabel(GameState.getText(153), (byte) 2, (byte) -1);
                        active = false;
                        inputEnabled = false;
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 43:
                        menuHint = this.createButton(null, GameState.getText(151), this.height >> 1, -1);
                        canSelect = false;
                        menuHint.setKeyEnabled((byte) 0, true);
                        menuHint.hintAction = 1;
                        menuHint.setReturnState(null);
                        scriptStep++;
                        return;

                    case 44:
                        GameState.controller.show(menuHint);
                        pointSprite.setPixelPosition(264, 144);
                        inputEnabled = true;
                        active = true;
                        this.setStepDelay(10);
                        return;

                    case 45:
                        if (cellCursorX == 11 && cellCursorY == 6) {
                            canSelect = true;
                        } else {
                            canSelect = false;
                        }
                        return;

                    // Steps 46, 53 and 60 do nothing and leave the index where it is.
                    case 46:
                        return;

                    // Waits while dyingUnit is set. Once it is null, control is taken back
                    // (active and dimmed cleared) and the index moves on.
                    case 47:
                        if (dyingUnit != null) {
                            return;
                        }
                        active = false;
                        inputEnabled = false;
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    case 48:
                        this.createLabel(GameState.getText(154), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 49:
                        this.createLabel(GameState.getText(155), (byte) 2, (byte) 1);
                        this.pointAt(13, 8);
                        this.setStepDelay(10);
                        return;

                    case 50:
                        menuHint = this.createButton(null, GameState.getText(151), this.height >> 1, -1);
                        canSelect = false;
                        menuHint.setKeyEnabled((byte) 0, true);
                        menuHint.hintAction = 1;
                        menuHint.setReturnState(null);
                        scriptStep++;
                        return;

                    case 51:
                        pointSprite.setPixelPosition(264, 192);
                        GameState.controller.show(menuHint);
                        inputEnabled = true;
                        active = true;
                        this.setStepDelay(10);
                        return;

                    case 52:
                        if (cellCursorX == 11 && cellCursorY == 8) {
                            canSelect = true;
                        } else {
                            canSelect = false;
                        }
                        return;

                    case 53:
                        return;

                    case 54:
                        if (dyingUnit != null) {
                            return;
                        }
                        this.setStepDelay(15);
                        active = false;
                        inputEnabled = false;
                        scriptStep++;
                        return;

                    // Sets enemyHero's side to 0 before the third drill, which uses cursor pixel
                    // 264,168 and checks cell 11,7.
                    case 55:
                        this.enemyHero.side = 0;
                        this.createLabel(GameState.getText(156), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 56:
                        this.pointAt(8, 7);
                        this.setStepDelay(5);
                        return;

                    case 57:
                        menuHint = this.createButton(null, GameState.getText(151), this.height >> 1, -1);
                        canSelect = false;
                        menuHint.setKeyEnabled((byte) 0, true);
                        menuHint.hintAction = 1;
                        menuHint.setReturnState(null);
                        scriptStep++;
                        return;

                    case 58:
                        pointSprite.setPixelPosition(264, 168);
                        GameState.controller.show(menuHint);
                        inputEnabled = true;
                        active = true;
                        this.setStepDelay(10);
                        return;

                    case 59:
                        if (cellCursorX == 11 && cellCursorY == 7) {
                            canSelect = true;
                        } else {
                            canSelect = false;
                        }
                        return;

                    case 60:
                        return;

                    case 61:
                        if (dyingUnit != null) {
                            return;
                        }
                        this.setStepDelay(15);
                        active = false;
                        inputEnabled = false;
                        scriptStep++;
                        return;

                    case 62:
                        this.createLabel(GameState.getText(157), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 63:
                        this.createLabel(GameState.getText(158), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // Clears cancelled, then showVictory sets the index to -1, which ends mode 0.
                    case 64:
                        cancelled = false;
                        showVictory();
                        break;
                }
                return;
            }

            // Mode 1 runs steps 0 to 2, jumps to 64 through 80, returns to step 3 for four pointAt
            // stops, then jumps from 7 to 13 to reach play at step 15.
            if (mode == 1) {
                switch (scriptStep) {
                    case 0:
                        tileSet = 0;
                        scriptStep++;
                        return;

                    case 1:
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    // The jump to 64 skips steps 3 to 63; those are reached later only through
                    // step 80.
                    case 2:
                        overlayDone = true;
                        this.setStepDelay(30);
                        scriptStep = 64;
                        return;

                    // pointAt advances the index itself, so steps 3 to 6 each move on by one after
                    // their camera wait: 3 to 4, and so on up to 7.
                    case 3:
                        this.pointAt(6, 3);
                        this.setStepDelay(25);
                        return;

                    case 4:
                        this.pointAt(11, 8);
                        this.setStepDelay(25);
                        return;

                    case 5:
                        this.pointAt(17, 5);
                        this.setStepDelay(25);
                        return;

                    case 6:
                        this.pointAt(11, 16);
                        this.setStepDelay(25);
                        return;

                    case 7:
                        this.setStepDelay(10);
                        scriptStep = 13;
                        return;

                    case 13:
                        this.createLabel(GameState.getText(164), (byte) 3, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(165), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 15:
                        this.startPlay();
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    // Waits until countUnits(-1, -1, 1) reports zero, then takes back control and
                    // moves on to the closing labels and showVictory.
                    case 16:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            active = false;
                            this.setStepDelay(10);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 17:
                        this.createLabel(GameState.getText(166), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 18:
                        this.showVictory();
                        return;

                    // Steps 19 to 26 loop: 21, 23 and 26 jump back to 19, which calls
                    // cancelSelection and returns to the wait at step 16.
                    case 19:
                        this.cancelSelection();
                        scriptStep = 16;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(247), (byte) 10, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 21:
                        scriptStep = 19;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(248), (byte) 10, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 23:
                        scriptStep = 19;
                        return;

                    case 24:
                        this.createLabel(GameState.getText(249), (byte) 10, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 25:
                        MenuItem notice = this.createButton(null, GameState.getText(250), this.viewWidth, 1000);
                        GameState.controller.show(notice);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // Adds 3 to the first count of castles[0] before going back to step 19.
                    case 26:
                        this.castles[0].itemCounts[0] += 3;
                        scriptStep = 19;
                        break;

                    case 64:
                        jumpStage = 0;
                        animLength = 0;
                        state = 21;
                        scriptStep++;
                        return;

                    case 65:
                        scriptStep++;
                        return;

                    case 66:
                        setStepDelay(5);
                        pointAt(9, 2);
                        return;

                    case 67:
                        setStepDelay(15);
                        scriptStep++;
                        return;

                    case 68:
                        createLabel(GameState.getText(159), (byte) 2, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 69:
                        createLabel(GameState.getText(160), (byte) 8, (byte) -1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 70:
                        createLabel(GameState.getText(161), (byte) 2, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 71:
                        commanderA.moveTo(9, 4, false);
                        setStepDelay(15);
                        scriptStep++;
                        return;

                    // Jumps from 72 to 76, skipping 73 to 75.
                    case 72:
                        createLabel(GameState.getText(162), (byte) 3, (byte) -1);
                        setStepDelay(5);
                        scriptStep = 76;
                        return;

                    case 76:
                        createLabel(GameState.getText(163), (byte) 2, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    // Repeats refreshSpeed without advancing while the index stays at 77.
                    case 77:
                        refreshSpeed();
                        break;

                    // nextLevelType is set to 1 after startLevel(0), so this startLevel call still
                    // uses the previous value to decide whether to clear pieces.
                    case 78:
                        if (jumpStage == 0) {
                            startLevel((byte) 0);
                            nextLevelType = 1;
                            scriptStep++;
                            return;
                        }
                        break;

                    case 79:
                        if (choiceMade == true) {
                            setStepDelay(5);
                            pointAt(9, 2);
                            return;
                        }
                        break;

                    // Sends the script back to step 3 for the pointAt stops that lead into play.
                    case 80:
                        setStepDelay(5);
                        scriptStep = 3;
                        return;
                }
                return;
            }

            // Mode 2 shows an attack in scripted form, removes commanderA, then moves the cursor
            // to cell 7,0 and starts play at step 30. Step 31 checks the end condition.
            if (mode == 2) {
                switch (scriptStep) {
                    case 0:
                        tileSet = 1;
                        scriptStep++;
                        return;

                    case 1:
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 2:
                        overlayDone = true;
                        this.setStepDelay(30);
                        scriptStep++;
                        return;

                    case 3:
                        scriptStep++;
                        return;

                    case 4:
                        scriptStep++;
                        setStepDelay(5);
                        return;

                    case 5:
                        this.createLabel(GameState.getText(167), (byte) 3, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // pointAt advances from 6 to 7, and the later pointAt steps likewise from 8 to
                    // 9 and from 10 to 11.
                    case 6:
                        this.pointAt(12, 8);
                        this.setStepDelay(20);
                        return;

                    case 7:
                        this.createLabel(GameState.getText(168), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 8:
                        this.pointAt(9, 12);
                        this.createLabel(GameState.getText(169), (byte) 3, (byte) -1);
                        this.setStepDelay(15);
                        return;

                    case 9:
                        baseUnit.moveTo(6, 12, false);
                        this.setStepDelay(25);
                        scriptStep++;
                        return;

                    case 10:
                        pointAt(12, 10);
                        baseUnit.moveTo(12, 10, false);
                        setStepDelay(32);
                        return;

                    // Expects a unit at tile 11,10; findUnitAt's result is used without a null
                    // check, so steps 11 and 12 need that unit to be there.
                    case 11:
                        Unit unit = this.findUnitAt(11, 10, (byte) 0, (byte) -1);
                        unit.startFlash(400);
                        this.addWidget(sparkSprite, unit.pixelX, unit.pixelY, 0, 0, 2, 50);
                        setStepDelay(10);
                        scriptStep++;
                        return;

                    // Shows damageSprite and smokeSprite at the unit's position, with
                    // smokeSprite offset by -3 in the fourth widget argument, before removing
                    // the unit.
                    case 12:
                        unit = this.findUnitAt(11, 10, (byte) 0, (byte) -1);
                        this.addWidget(damageSprite, unit.pixelX, unit.pixelY, 0, 0, 1, 50);
                        this.addWidget(smokeSprite, unit.pixelX, unit.pixelY, 0, -3, 1, 100);
                        unit.remove();
                        setStepDelay(15);
                        scriptStep++;
                        return;

                    case 13:
                        commanderA.startFlash(400);
                        this.addWidget(sparkSprite, commanderA.pixelX, commanderA.pixelY, 0, 0, 2, 50);
                        setStepDelay(10);
                        scriptStep++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(170), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 15:
                        this.createLabel(GameState.getText(171), (byte) 9, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 16:
                        this.createLabel(GameState.getText(172), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 17:
                        this.createLabel(GameState.getText(173), (byte) 9, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 18:
                        this.createLabel(GameState.getText(174), (byte) 3, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 19:
                        this.createLabel(GameState.getText(175), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 20:
                        this.commanderA.moveTo(19, 9, false);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(176), (byte) 3, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(177), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // commanderA is removed and then set to null, so later mode 2 steps cannot
                    // reach the removed unit through this field.
                    case 23:
                        this.createLabel(GameState.getText(178), (byte) 3, (byte) 1);
                        this.commanderA.remove();
                        this.commanderA = null;
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // Jumps from 24 to 26, skipping the refreshSpeed step at 25.
                    case 24:
                        scriptStep = 26;
                        return;

                    case 25:
                        this.refreshSpeed();
                        return;

                    // Once jumpStage is 0, keys are ignored and the cursor is placed at pixel
                    // 168,0, which is 24 times cell 7,0, the tile pointed at by step 27.
                    case 26:
                        if (jumpStage == 0) {
                            ignoreKeys = true;

                            pointSprite.setPixelPosition(168, 0);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 27:
                        pointAt(7, 0);
                        setStepDelay(30);
                        return;

                    case 28:
                        this.createLabel(GameState.getText(179), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // Points at castles[0]'s tile; castles[0] must be set by this point.
                    case 29:
                        pointAt(this.castles[0].tileX, this.castles[0].tileY);
                        setStepDelay(30);
                        return;

                    case 30:
                        this.startPlay();
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    // A unit on tile 7,0 with state 2 is removed, unless its nameIndex is 15. In
                    // that case it is moved off the grid to row -1 and becomes baseUnit.
                    case 31:
                        unit = this.findUnitAt(7, 0, (byte) 0, (byte) 0);
                        if (unit != null && unit.state == 2) {
                            if (unit.nameIndex != 15) {
                                unit.remove();
                            } else {
                                unit.setPosition(7, -1);
                                this.baseUnit = unit;
                            }
                        }
                        // Play ends when countUnits(-1, -1, 1) is zero, or when countUnits(-1, -1,
                        // 0) is exactly 1 and baseUnit sits on row -1, as the step above
                        // arranges. Otherwise the index stays at 31.
                        if (this.countUnits(-1, -1, (byte) 1) == 0 || (this.countUnits(-1, -1, (byte) 0) == 1 && baseUnit.tileY == -1)) {
                            paused = true;
                            active = false;
                            inputEnabled = false;
                            this.setStepDelay(30);
                            scriptStep++;
                            ignoreKeys = false;
                            return;
                        }
                        break;

                    case 32:
                        this.createLabel(GameState.getText(180), (byte) 3, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 33:
                        this.createLabel(GameState.getText(181), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 34:
                        this.showVictory();
                        return;

                    // Steps 41 to 43 loop back to the end check at 31 after cancelSelection.
                    case 41:
                        this.cancelSelection();
                        scriptStep = 31;
                        return;

                    case 42:
                        this.createLabel(GameState.getText(251), (byte) 10, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 43:
                        scriptStep = 41;
                        break;
                }
                return;
            }

            // Mode 3 starts with the jump sequence, then labels and unit moves. It starts a level
            // at step 25, adds two units at tile 0,13 at step 34, and starts play at step 43.
            if (mode == 3) {
                switch (scriptStep) {
                    case 0:
                        ignoreKeys = false;
                        tileSet = 0;
                        scriptStep++;
                        return;

                    case 1:
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 2:
                        cameraMaxStep = 12;
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep++;
                        return;

                    case 3:
                        jumpStage = 0;
                        animLength = 0;
                        state = 21;
                        scriptStep++;
                        return;

                    // Moves on only when jumpStage has become 1 after step 3 reset it to 0.
                    case 4:
                        if (jumpStage == 1) {
                            scriptStep++;
                            this.setStepDelay(5);
                            return;
                        }
                        break;

                    // Jumps from 5 to 8, skipping 6 and 7.
                    case 5:
                        baseUnit.moveTo(10, 4, false);
                        this.setStepDelay(25);
                        scriptStep = 8;
                        return;

                    case 8:
                        this.createLabel(GameState.getText(182), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 9:
                        this.createLabel(GameState.getText(183), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 10:
                        this.createLabel(GameState.getText(184), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 11:
                        this.createLabel(GameState.getText(185), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 12:
                        commanderA.moveTo(9, 4, false);
                        this.setStepDelay(25);
                        scriptStep++;
                        return;

                    case 13:
                        this.createLabel(GameState.getText(186), (byte) 1, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(187), (byte) 0, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 15:
                        this.createLabel(GameState.getText(188), (byte) 5, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 16:
                        enemyHero.moveTo(10, 6, false);
                        this.setStepDelay(20);
                        scriptStep++;
                        return;

                    case 17:
                        this.createLabel(GameState.getText(189), (byte) 5, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 18:
                        this.createLabel(GameState.getText(190), (byte) 0, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 19:
                        this.createLabel(GameState.getText(191), (byte) 5, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(192), (byte) 0, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(193), (byte) 5, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(194), (byte) 0, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 23:
                        this.refreshSpeed();
                        return;

                    case 24:
                        if (jumpStage == 0) {
                            scriptStep++;
                            return;
                        }
                        break;

                    // Sets nextLevelType 3 only after startLevel(0) has run. pointAt(9, 17) then
                    // advances to 26 and holds it for the camera.
                    case 25:
                        this.startLevel((byte) 0);
                        nextLevelType = 3;
                        this.pointAt(9, 17);
                        return;

                    // cameraMaxStep is lowered to 4 for the following steps, and step 32 raises it back
                    // to 12.
                    case 26:
                        if (choiceMade) {
                            cameraMaxStep = 4;
                            setStepDelay(5);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 27:
                        overlayDone = true;
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 28:
                        jumpStage = 0;
                        animLength = 0;
                        state = 21;
                        scriptStep++;
                        return;

                    case 29:
                        pointAt(0, 5);
                        setStepDelay(35);
                        return;

                    case 30:
                        pointAt(18, 4);
                        setStepDelay(35);
                        return;

                    case 31:
                        createLabel(GameState.getText(195), (byte) 0, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 32:
                        createLabel(GameState.getText(196), (byte) 1, (byte) 1);
                        setStepDelay(5);
                        cameraMaxStep = 12;
                        scriptStep++;
                        return;

                    case 33:
                        pointAt(0, 13);
                        setStepDelay(35);
                        return;

                    // Creates two units at tile 0,13 and sends them toward 4,17 and 5,16. The
                    // second replaces commanderB and gets health 20.
                    case 34:
                        Unit.create((byte) 1, (byte) 0, 0, 13, (byte) 24).moveTo(4, 17, false);
                        commanderB = Unit.create((byte) 6, (byte) 0, 0, 13, (byte) 25);
                        commanderB.moveTo(5, 16, false);
                        commanderB.health = 20;
                        setStepDelay(28);
                        scriptStep++;
                        return;

                    case 35:
                        pointAt(7, 17);
                        setStepDelay(20);
                        return;

                    // Jumps from 36 to 38, skipping 37.
                    case 36:
                        scriptStep = 38;
                        return;

                    case 38:
                        createLabel(GameState.getText(197), (byte) 1, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 39:
                        createLabel(GameState.getText(198), (byte) 4, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 40:
                        createLabel(GameState.getText(199), (byte) 1, (byte) -1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 41:
                        createLabel(GameState.getText(200), (byte) 4, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 42:
                        refreshSpeed();
                        return;

                    // Play starts only once jumpStage is 0 again after the refreshSpeed step at
                    // 42.
                    case 43:
                        if (jumpStage == 0) {
                            cameraMaxStep = 12;
                            startPlay();
                            scriptStep++;
                            return;
                        }
                        break;

                    case 44:
                        pointAt(9, 17);
                        setStepDelay(15);
                        return;

                    case 45:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            active = false;
                            setStepDelay(30);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 46:
                        this.showVictory();
                        break;
                }
                return;
            }

            // Mode 4 starts play at step 3 and waits at step 4. Steps 21 to 24 loop: 24 adds 500
            // to gold[0], and 21 calls cancelSelection and returns to step 3, which runs
            // startPlay again.
            if (mode == 4) {
                switch (scriptStep) {
                    case 0:
                        tileSet = 1;
                        scriptStep++;
                        return;

                    case 1:
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 2:
                        cameraMaxStep = 12;
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep++;
                        return;

                    case 3:
                        cameraMaxStep = 12;
                        startPlay();
                        scriptStep++;
                        return;

                    case 4:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            active = false;
                            this.setStepDelay(30);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 5:
                        this.showVictory();
                        return;

                    case 21:
                        this.cancelSelection();
                        scriptStep = 3;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(252), (byte) 10, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 23:
                        MenuItem notice = this.createButton(null, GameState.getText(253), this.viewWidth, 1000);
                        GameState.controller.show(notice);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 24:
                        gold[0] += 500;
                        scriptStep = 21;
                        break;
                }
                return;
            }

            // Mode 5 is short: 2 jumps to 27, 28 jumps to 45, play starts at 45, and 46 jumps to
            // 64 for showVictory once countUnits(-1, -1, 1) is zero.
            if (mode == 5) {
                switch (scriptStep) {
                    case 0:
                        tileSet = 0;
                        scriptStep++;
                        return;

                    case 1:
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 2:
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep = 27;
                        return;

                    case 27:
                        this.createLabel(GameState.getText(201), (byte) 0, (byte) 1);
                        scriptStep++;
                        this.setStepDelay(5);
                        return;

                    case 28:
                        this.createLabel(GameState.getText(202), (byte) 1, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep = 45;
                        return;

                    case 45:
                        startPlay();
                        scriptStep++;
                        return;

                    case 46:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            active = false;
                            this.setStepDelay(30);
                            scriptStep = 64;
                            return;
                        }
                        break;

                    case 64:
                        this.showVictory();
                        break;
                }
                return;
            }

            // Mode 6 runs the jump sequence, four pointAt stops, a startLevel at 14, and play from
            // 21. It ends when countUnits(2, -1, 1) reaches zero.
            if (mode == 6) {
                switch (scriptStep) {
                    case 0:
                        GameState.controller.show(tipLabel);
                        tileSet = 0;
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 1:
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep++;
                        return;

                    case 2:
                        jumpStage = 0;
                        animLength = 0;
                        state = 21;
                        scriptStep++;
                        return;

                    // Holds at step 3 until jumpStage has become 1.
                    case 3:
                        if (jumpStage == 1) {
                            scriptStep++;
                            return;
                        }
                        break;

                    case 4:
                        scriptStep++;
                        return;

                    case 5:
                        this.pointAt(5, 9);
                        this.setStepDelay(15);
                        return;

                    // cameraMaxStep is lowered to 4 here and raised back to 12 at step 15.
                    case 6:
                        cameraMaxStep = 4;
                        pointAt(1, 3);
                        setStepDelay(30);
                        return;

                    case 7:
                        pointAt(9, 3);
                        setStepDelay(30);
                        return;

                    case 8:
                        pointAt(5, 9);
                        setStepDelay(30);
                        return;

                    case 9:
                        createLabel(GameState.getText(203), (byte) 0, (byte) -1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 10:
                        createLabel(GameState.getText(204), (byte) 1, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 11:
                        scriptStep++;
                        return;

                    case 12:
                        createLabel(GameState.getText(205), (byte) 0, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 13:
                        refreshSpeed();
                        return;

                    // nextLevelType 4 is written after startLevel(0), as in modes 0, 1 and 3.
                    case 14:
                        if (jumpStage == 0) {
                            this.startLevel((byte) 0);
                            nextLevelType = 4;
                            scriptStep++;
                            return;
                        }
                        break;

                    case 15:
                        if (choiceMade) {
                            cameraMaxStep = 12;
                            setStepDelay(5);
                            pointAt(13, 16);
                            return;
                        }
                        break;

                    case 16:
                        overlayDone = true;
                        this.setStepDelay(25);
                        scriptStep++;
                        return;

                    case 17:
                        this.pointAt(3, 1);
                        setStepDelay(30);
                        return;

                    case 18:
                        createLabel(GameState.getText(206), (byte) 0, (byte) -1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 19:
                        createLabel(GameState.getText(207), (byte) 2, (byte) -1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 20:
                        pointAt(13, 16);
                        setStepDelay(30);
                        return;

                    case 21:
                        startPlay();
                        scriptStep++;
                        return;

                    // This mode's end check passes 2 as the first argument of countUnits, unlike
                    // the -1 used elsewhere.
                    case 22:
                        if (this.countUnits(2, -1, (byte) 1) == 0) {
                            paused = true;
                            active = false;
                            this.setStepDelay(30);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 23:
                        this.showVictory();
                        break;
                }
                return;
            }

            // Mode 7 is a series of waves. Each wave creates seven units, points at a tile, gives
            // control back to the player, and waits for countUnits(-1, -1, 1) to reach zero. A
            // scripted fight follows at steps 24 to 38.
            if (mode == 7) {
                switch (scriptStep) {
                    case 0:
                        tileSet = 1;
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 1:
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    case 2:
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep++;
                        return;

                    case 3:
                        createLabel(GameState.getText(208), (byte) 1, (byte) 1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 4:
                        createLabel(GameState.getText(209), (byte) 0, (byte) -1);
                        setStepDelay(5);
                        scriptStep++;
                        return;

                    case 5:
                        startPlay();
                        scriptStep++;
                        return;

                    // Waits for castles[0].state to equal 2, then pointAt(10, 14) advances to step
                    // 7.
                    case 6:
                        if (castles[0].state == 2) {
                            active = false;
                            pointAt(10, 14);
                            setStepDelay(15);
                            return;
                        }
                        break;

                    // Creates the first wave: five units of type 9 and two of type 11, all with
                    // second argument 1.
                    case 7:
                        Unit.create((byte) 9, (byte) 1, 9, 16, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 8, 13, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 10, 14, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 12, 14, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 12, 15, (byte) -1);
                        Unit.create((byte) 11, (byte) 1, 10, 13, (byte) -1);
                        Unit.create((byte) 11, (byte) 1, 10, 15, (byte) -1);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    // Points at the tile of element 1 of pieces, so pieces must hold at least two
                    // Unit entries here.
                    case 8:
                        pointAt(((Unit) pieces.elementAt(1)).tileX, ((Unit) pieces.elementAt(1)).tileY);
                        active = true;
                        setStepDelay(15);
                        return;

                    case 9:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            active = false;
                            this.setStepDelay(35);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 10:
                        pointAt(12, 10);
                        setStepDelay(20);
                        return;

                    case 11:
                        Unit.create((byte) 9, (byte) 1, 10, 10, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 11, 11, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 13, 11, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 14, 11, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 12, 9, (byte) -1);
                        Unit.create((byte) 11, (byte) 1, 11, 10, (byte) -1);
                        Unit.create((byte) 11, (byte) 1, 12, 11, (byte) -1);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    // Steps 12 and 17 re-enable control before the pointAt at castles[0] that
                    // follows each new wave.
                    case 12:
                        inputEnabled = true;
                        active = true;
                        scriptStep++;
                        return;

                    case 13:
                        pointAt(castles[0].tileX, castles[0].tileY);
                        setStepDelay(25);
                        return;

                    case 14:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            active = false;
                            this.setStepDelay(35);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 15:
                        pointAt(5, 5);
                        this.setStepDelay(20);
                        return;

                    // Third wave: four units of type 2, one of type 9 and two of type 10 around
                    // tile 5,6.
                    case 16:
                        Unit.create((byte) 2, (byte) 1, 6, 8, (byte) -1);
                        Unit.create((byte) 2, (byte) 1, 4, 6, (byte) -1);
                        Unit.create((byte) 2, (byte) 1, 5, 5, (byte) -1);
                        Unit.create((byte) 2, (byte) 1, 4, 4, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 7, 6, (byte) -1);
                        Unit.create((byte) 10, (byte) 1, 7, 5, (byte) -1);
                        Unit.create((byte) 10, (byte) 1, 5, 7, (byte) -1);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 17:
                        inputEnabled = true;
                        active = true;
                        scriptStep++;
                        return;

                    case 18:
                        pointAt(castles[0].tileX, castles[0].tileY);
                        setStepDelay(25);
                        return;

                    case 19:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            active = false;
                            this.setStepDelay(35);
                            this.saveStates();
                            scriptStep++;
                            return;
                        }
                        break;

                    case 20:
                        jumpStage = 0;
                        animLength = 0;
                        state = 21;
                        scriptStep++;
                        return;

                    // nextLevelType 5 is set before startLevel(1) here, so startLevel sees 5 and
                    // clears pieces.
                    case 21:
                        if (jumpStage == 1) {
                            nextLevelType = 5;
                            this.startLevel((byte) 1);
                            scriptStep++;
                            return;
                        }
                        break;

                    // Sets state 21 again before pointAt(4, 3) advances to 23.
                    case 22:
                        if (choiceMade) {
                            cameraMaxStep = 12;
                            state = 21;
                            setStepDelay(5);
                            pointAt(4, 3);
                            return;
                        }
                        break;

                    case 23:
                        overlayDone = true;
                        this.setStepDelay(25);
                        scriptStep++;
                        return;

                    case 24:
                        commanderB.moveTo(4, 5, false);
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 25:
                        enemyHero.moveTo(4, 4, false);
                        this.setStepDelay(6);
                        scriptStep++;
                        return;

                    case 26:
                        enemyHero.startFlash(400);
                        this.addWidget(sparkSprite, enemyHero.pixelX, enemyHero.pixelY, 0, 0, 2, 50);
                        setStepDelay(10);
                        scriptStep++;
                        return;

                    case 27:
                        commanderA.moveTo(3, 5, false);
                        this.setStepDelay(6);
                        scriptStep++;
                        return;

                    // Steps 28 and 29 flash commanderB, then show the damage widgets at its
                    // position and remove it.
                    case 28:
                        commanderB.startFlash(400);
                        this.addWidget(sparkSprite, commanderB.pixelX, commanderB.pixelY, 0, 0, 2, 50);
                        setStepDelay(10);
                        scriptStep++;
                        return;

                    case 29:
                        this.addWidget(damageSprite, commanderB.pixelX, commanderB.pixelY, 0, 0, 1, 50);
                        this.addWidget(smokeSprite, commanderB.pixelX, commanderB.pixelY, 0, -3, 1, 100);
                        commanderB.remove();
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    case 30:
                        this.createLabel(GameState.getText(210), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 31:
                        this.createLabel(GameState.getText(211), (byte) 1, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 32:
                        this.createLabel(GameState.getText(212), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 33:
                        this.createLabel(GameState.getText(213), (byte) 1, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 34:
                        this.createLabel(GameState.getText(214), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 35:
                        this.createLabel(GameState.getText(215), (byte) 1, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 36:
                        this.createLabel(GameState.getText(216), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 37:
                        this.createLabel(GameState.getText(217), (byte) 1, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 38:
                        this.addWidget(damageSprite, enemyHero.pixelX, enemyHero.pixelY, 0, 0, 1, 50);
                        this.addWidget(smokeSprite, enemyHero.pixelX, enemyHero.pixelY, 0, -3, 1, 100);
                        enemyHero.remove();
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    case 39:
                        this.createLabel(GameState.getText(218), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 40:
                        this.refreshSpeed();
                        return;

                    // showVictory runs only once jumpStage is 0; until then the index stays at 41.
                    case 41:
                        if (jumpStage == 0) {
                            this.showVictory();
                            return;
                        }
                        break;

                    // Steps 45 to 47 loop back to the wave end check at 19 after cancelSelection.
                    case 45:
                        this.cancelSelection();
                        scriptStep = 19;
                        return;

                    case 46:
                        this.createLabel(GameState.getText(254), (byte) 10, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 47:
                        scriptStep = 45;
                        break;
                }
                return;
            }

            // Mode 8 points at both castles, starts play at step 7, waits for countUnits(12, -1,
            // 1) to reach zero, then runs the jump sequence and a long run of labels before
            // showVictory.
            if (mode == 8) {
                switch (scriptStep) {
                    case 0:
                        tileSet = 1;
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    case 1:
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep++;
                        return;

                    // Reads castles[1], so that entry must exist in mode 8.
                    case 2:
                        this.pointAt(this.castles[1].tileX, this.castles[1].tileY);
                        setStepDelay(25);
                        return;

                    case 3:
                        this.createLabel(GameState.getText(219), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 4:
                        this.createLabel(GameState.getText(220), (byte) 7, (byte) 3);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 5:
                        this.createLabel(GameState.getText(221), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 6:
                        this.pointAt(this.castles[0].tileX, this.castles[0].tileY);
                        this.setStepDelay(25);
                        return;

                    case 7:
                        this.startPlay();
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 8:
                        if (this.countUnits(12, -1, (byte) 1) == 0) {
                            paused = true;
                            this.inputEnabled = false;
                            this.active = false;
                            this.setStepDelay(25);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 9:
                        inputEnabled = false;
                        active = false;
                        jumpStage = 0;
                        animLength = 0;
                        state = 21;
                        scriptStep++;
                        return;

                    // Holds at step 10 until jumpStage has become 1 after step 9 reset it.
                    case 10:
                        if (jumpStage == 1) {
                            scriptStep++;
                            return;
                        }
                        break;

                    case 11:
                        this.createLabel(GameState.getText(222), (byte) 7, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 12:
                        this.createLabel(GameState.getText(223), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 13:
                        this.createLabel(GameState.getText(224), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(225), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 15:
                        this.createLabel(GameState.getText(226), (byte) 5, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 16:
                        this.createLabel(GameState.getText(227), (byte) 3, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 17:
                        this.createLabel(GameState.getText(228), (byte) 0, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 18:
                        this.createLabel(GameState.getText(229), (byte) 6, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 19:
                        this.createLabel(GameState.getText(230), (byte) 4, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(231), (byte) 4, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(232), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 22:
                        this.refreshSpeed();
                        return;

                    // showVictory runs only when jumpStage is 0; otherwise the index stays at 23.
                    case 23:
                        if (jumpStage == 0) {
                            this.showVictory();
                        }
                        break;
                }
                return;
            }

            // Mode 9 starts play, then at step 10 starts a level that keeps pieces (nextLevelType 6).
            // It builds a new banner at step 23, starts play again at step 28, and at step 29
            // checks for a win at tile 0,13.
            if (mode == 9) {
                switch (scriptStep) {
                    case 0:
                        tileSet = 1;
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    // Jumps from 1 to 3, skipping 2.
                    case 1:
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep = 3;
                        return;

                    case 3:
                        this.pointAt(8, 3);
                        this.setStepDelay(35);
                        return;

                    case 4:
                        this.createLabel(GameState.getText(233), (byte) 4, (byte) 2);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // pointAt moves the index from 5 to 6 before break, so this step advances even
                    // though it ends in break.
                    case 5:
                        this.pointAt(this.castles[0].tileX, this.castles[0].tileY);
                        this.setStepDelay(25);
                        this.createLabel(GameState.getText(234), (byte) 0, (byte) -1);
                        break;

                    case 6:
                        this.startPlay();
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 7:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            inputEnabled = false;
                            active = false;
                            this.setStepDelay(33);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 8:
                        inputEnabled = false;
                        active = false;
                        scriptStep++;
                        return;

                    case 9:
                        scriptStep++;
                        return;

                    // nextLevelType 6 is set before startLevel(1), so startLevel keeps the pieces
                    // vector and zeroes turnCount. That restarts the count the failure check
                    // compares with 30.
                    case 10:
                        nextLevelType = 6;
                        this.startLevel((byte) 1);
                        scriptStep++;
                        return;

                    // Points at 7,7 and also sets baseUnit to that tile; baseUnit must be
                    // non-null here.
                    case 11:
                        if (this.choiceMade) {
                            cameraMaxStep = 12;
                            setStepDelay(5);
                            pointAt(7, 7);
                            baseUnit.setPosition(7, 7);
                            return;
                        }
                        break;

                    case 12:
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep = 18;
                        return;

                    case 18:
                        this.createLabel(GameState.getText(235), (byte) 0, (byte) 2);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // startShake(600) runs as a single step, and the index moves on at once.
                    case 19:
                        this.startShake(600);
                        this.setStepDelay(20);
                        scriptStep++;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(236), (byte) 5, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(237), (byte) 2, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(238), (byte) 3, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // Builds a new banner from chapterName and text 125, which startPlay at step 28
                    // will show. The cursor goes to pixel 0,312, which is 24 times cell 0,13, the
                    // tile passed to pointAt.
                    case 23:
                        ignoreKeys = true;
                        banner = this.createButton(chapterName, GameState.getText(125), this.height, -1);
                        pointSprite.setPixelPosition(0, 312);
                        this.pointAt(0, 13);
                        this.setStepDelay(20);
                        return;

                    case 24:
                        this.createLabel(GameState.getText(239), (byte) 3, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // Jumps from 25 to 27, so the refreshSpeed step at 26 is skipped.
                    case 25:
                        this.createLabel(GameState.getText(240), (byte) 0, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep = 27;
                        return;

                    case 26:
                        this.refreshSpeed();
                        return;

                    case 27:
                        if (jumpStage == 0) {
                            scriptStep++;
                            return;
                        }
                        break;

                    case 28:
                        this.startPlay();
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    // Wins when the unit on tile 0,13 has state 2 and type 13, or when
                    // countUnits(-1, -1, 1) is zero. Otherwise the index stays at 29.
                    case 29:
                        Unit unit = this.findUnitAt(0, 13, (byte) 0, (byte) 0);
                        if ((unit != null && unit.state == 2 && unit.type == 13) || this.countUnits(-1, -1, (byte) 1) == 0) {
                            paused = true;
                            inputEnabled = false;
                            active = false;
                            ignoreKeys = false;
                            this.setStepDelay(25);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 30:
                        this.showVictory();
                        return;

                    // Steps 45 to 47 loop back to the check at 29 after cancelSelection.
                    case 45:
                        this.cancelSelection();
                        scriptStep = 29;
                        return;

                    case 46:
                        this.createLabel(GameState.getText(248), (byte) 10, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 47:
                        scriptStep = 45;
                        break;
                }
                return;
            }

            // Mode 10 is a closing sequence: labels, play from step 6 until countUnits(12, -1, 1)
            // is zero, then text lines and state 14.
            if (mode == 10) {
                switch (scriptStep) {
                    case 0:
                        ignoreKeys = false;
                        tileSet = 0;
                        GameState.controller.show(tipLabel);
                        this.setStepDelay(15);
                        scriptStep++;
                        return;

                    case 1:
                        overlayDone = true;
                        this.setStepDelay(20);
                        scriptStep++;
                        return;

                    case 2:
                        this.createLabel(GameState.getText(241), (byte) 0, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 3:
                        this.createLabel(GameState.getText(242), (byte) 4, (byte) 2);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 4:
                        this.createLabel(GameState.getText(243), (byte) 2, (byte) -1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 5:
                        this.createLabel(GameState.getText(244), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 6:
                        this.startPlay();
                        this.setStepDelay(10);
                        scriptStep++;
                        return;

                    case 7:
                        if (this.countUnits(12, -1, (byte) 1) == 0) {
                            paused = true;
                            this.inputEnabled = false;
                            this.active = false;
                            this.setStepDelay(30);
                            scriptStep++;
                            return;
                        }
                        break;

                    case 8:
                        this.createLabel(GameState.getText(245), (byte) 0, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 9:
                        this.createLabel(GameState.getText(246), (byte) 7, (byte) 3);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    // Dims the view and starts text lines from string 126 before the final state
                    // change.
                    case 10:
                        inputEnabled = true;
                        this.startTextLines(GameState.getText(126));
                        scriptStep++;
                        return;

                    // Moves the index to 12, which has no case in this switch, so later calls in
                    // mode 10 run no step.
                    case 11:
                        targetIndex = 0;
                        state = 14;
                        scriptStep++;
                        return;

                    // Steps 45 to 47 loop back to the end check at 7 after cancelSelection.
                    case 45:
                        this.cancelSelection();
                        scriptStep = 7;
                        return;

                    case 46:
                        this.createLabel(GameState.getText(251), (byte) 10, (byte) 1);
                        this.setStepDelay(5);
                        scriptStep++;
                        return;

                    case 47:
                        scriptStep = 45;
                        break;
                }
                return;
            }
        }
    }

    /**
     * Hands control to the player. It drops tipLabel, sets cameraMaxStep to 12, restores Unit.moveSpeed,
     * shows banner with flag 0 on and flag 1 off, and sets terrainPanelLeft, active and dimmed. banner
     * must already be set, because it is used without a null check.
     */
    private void startPlay() {
        if (integrityKey2 != CheckTable.keys[2]) return;
        tipLabel = null;
        cameraMaxStep = 12;
        Unit.moveSpeed = Unit.baseSpeed;
        banner.setKeyEnabled((byte) 0, true);
        banner.setKeyEnabled((byte) 1, false);
        GameState.controller.show(banner);
        terrainPanelLeft = true;
        active = true;
        inputEnabled = true;
    }

    /**
     * Records the tile, selects it, and advances the index. On the next call, advanceScript holds
     * at the new step until isCameraAtTile(sideTeams, cellY) is true, then clears the target. For
     * example, pointAt(11, 6) at step 26 makes step 27 wait for that tile.
     */
    private void pointAt(int cellX, int cellY) {
        if (integrityKey2 != CheckTable.keys[2]) return;
        this.targetCellX = cellX;
        this.targetCellY = cellY;
        this.selectTile(cellX, cellY);
        scriptStep++;
    }

    /**
     * Shows a button with text 30 and value 3000, copies stateTime into effectTime, clears targetIndex
     * and sets state 10. Setting the index to -1 keeps advanceScript from running any further step
     * until the index is set again.
     */
    private void showVictory() {
        if (integrityKey0 != CheckTable.keys[0]) return;
        GameState.controller.show(this.createButton(null, GameState.getText(30), this.height, 3000));
        this.effectTime = this.stateTime;
        scriptStep = -1;
        this.targetIndex = 0;
        state = 10;
    }

    /**
     * Starts a level with startCount as tileSet and switches to state 20 with targetIndex cleared.
     * choiceMade is cleared so the following script step waits.
     */
    private void startLevel(byte tilesetIndex) {
        if (integrityKey3 != CheckTable.keys[3]) return;
        choiceMade = false;
        tileSet = tilesetIndex;
        // Value 6, used by mode 9 step 10, keeps the existing pieces and zeroes turnCount; any
        // other value empties the pieces vector and leaves turnCount alone.
        if (this.nextLevelType != 6) {
            this.pieces.removeAllElements();
        } else {
            turnCount = 0;
        }
        targetIndex = 0;
        state = 20;
    }

/**
 * Builds a battle level from a level index and sets the map grids, sizes and unit references that
 * the rest of the battle reads. setupLevel runs in a fixed order: it clears the per-level
 * references, then fills a square tile grid and spawns units for levels 0 to 4, or only spawns
 * units for levels 5 and 6. It then calls the inherited adjustStock and restoreStates, derives the
 * pixel size from the tile counts and reallocates the tileFlags grid to match. mapWidth and mapHeight
 * set the size of tileLayout, pixelWidth, pixelHeight and tileFlags together, so they have to stay
 * in step. castles must already hold at least one slot, because most levels write the first
 * spawned unit into castles[0].
 */

  /**
   * Precondition for levels 1 to 5: castles is non-null with length at least 1. For levels 5 and
   * 6, mapWidth and mapHeight must already hold the size of the loaded map, because these cases never
   * set them.
   */
  private void setupLevel(byte levelIndex) {
    // Skip setup when the integrity check value does not match
    if (integrityKey0 != CheckTable.keys[0]) {
      // Returning here leaves every field, including the previous level's grids and units, exactly
      // as it was.
      return;
    }
    // Reset before anything else so the flag is false for the rest of setup, whichever branch the
    // switch takes.
    paused = false;
    // Levels 5 and 6 keep the current map layout and base
    if (levelIndex != 5 && levelIndex != 6) {
      // An index outside 0 to 6 hits the default case, so it ends with tileLayout and baseUnit
      // null and the old mapWidth and mapHeight still in place.
      tileLayout = null;
      baseUnit = null;
    }
    // The three unit references are always cleared, so a later level never points at units from an
    // earlier one. Only the cases that reassign them give them new values.
    commanderA = null;
    enemyHero = null;
    commanderB = null;
    // Each case passes five arguments to Unit.create. The second is 0 or 1, and units passed 1
    // almost always get -1 as the last argument. Most results are not kept in a field.
    switch (levelIndex) {
      case 5:
        baseUnit = castles[0] = Unit.create((byte) 13, (byte) 0, 4, 3, (byte) 13);
        commanderA = Unit.create((byte) 4, (byte) 0, 5, 4, (byte) 15);
        enemyHero = Unit.create((byte) 4, (byte) 0, 3, 4, (byte) 14);
        // This is the only reference kept from a unit created with second argument 1 and last
        // argument -1.
        commanderB = Unit.create((byte) 10, (byte) 1, 4, 7, (byte) -1);
        break;
      // Level 6 only adds nineteen units with second argument 1. It sets no field, so all three
      // unit references stay null and the map size comes from the previous level.
      case 6:
        Unit.create((byte) 9, (byte) 1, 16, 12, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 18, 12, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 8, 8, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 18, 13, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 7, 4, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 9, 14, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 11, 14, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 10, 15, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 12, 15, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 7, 5, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 5, 2, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 12, 14, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 17, 12, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 6, 8, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 4, 3, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 9, 10, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 11, 10, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 10, 11, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 13, 10, (byte) -1);
        break;
      case 0:
        mapWidth = 20;
        mapHeight = 20;
        // Every row is replaced by its literal below, so each row has exactly mapHeight entries.
        tileLayout = new byte[20][20];
        tileLayout[0] = new byte[]{25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 8, 26, 16, 16, 18};
        tileLayout[1] = new byte[]{19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 19, 8, 26, 16, 18, 18};
        tileLayout[2] = new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 27, 44, 24, 24, 24, 24, 24, 8, 26, 18, 18, 18};
        tileLayout[3] = new byte[]{25, 25, 25, 25, 25, 10, 24, 24, 19, 19, 24, 24, 7, 25, 25, 8, 26, 18, 18, 18};
        tileLayout[4] = new byte[]{19, 19, 19, 19, 19, 8, 24, 24, 24, 24, 24, 24, 8, 19, 19, 8, 26, 18, 23, 23};
        tileLayout[5] = new byte[]{24, 24, 24, 24, 24, 7, 25, 11, 24, 24, 24, 25, 8, 24, 24, 8, 26, 18, 23, 23};
        tileLayout[6] = new byte[]{24, 24, 24, 24, 24, 8, 19, 19, 24, 24, 24, 19, 8, 24, 24, 8, 26, 18, 23, 23};
        tileLayout[7] = new byte[]{24, 24, 24, 24, 24, 8, 24, 24, 24, 24, 24, 24, 9, 24, 24, 27, 44, 18, 23, 23};
        tileLayout[8] = new byte[]{25, 25, 11, 13, 47, 9, 24, 24, 24, 24, 24, 24, 19, 24, 24, 28, 28, 23, 23, 23};
        tileLayout[9] = new byte[]{13, 30, 30, 31, 48, 28, 24, 24, 24, 24, 24, 24, 24, 24, 24, 28, 28, 23, 23, 23};
        tileLayout[10] = new byte[]{15, 32, 32, 31, 48, 29, 24, 24, 24, 24, 24, 24, 24, 24, 24, 12, 12, 23, 23, 23};
        tileLayout[11] = new byte[]{25, 25, 11, 15, 49, 10, 24, 24, 24, 24, 24, 24, 24, 24, 24, 29, 29, 23, 23, 18};
        tileLayout[12] = new byte[]{19, 19, 19, 24, 24, 8, 24, 24, 24, 24, 24, 24, 24, 24, 24, 29, 29, 23, 23, 18};
        tileLayout[13] = new byte[]{24, 24, 24, 24, 24, 8, 24, 24, 24, 24, 24, 24, 10, 24, 24, 27, 44, 18, 18, 18};
        tileLayout[14] = new byte[]{24, 24, 24, 24, 24, 7, 25, 11, 24, 24, 24, 25, 8, 24, 24, 8, 26, 16, 18, 33};
        tileLayout[15] = new byte[]{24, 24, 24, 24, 24, 8, 19, 19, 24, 24, 24, 19, 8, 24, 24, 8, 26, 16, 18, 18};
        tileLayout[16] = new byte[]{25, 25, 25, 25, 25, 11, 24, 24, 27, 44, 24, 24, 25, 25, 25, 8, 26, 18, 18, 18};
        tileLayout[17] = new byte[]{19, 19, 19, 19, 19, 19, 24, 24, 19, 19, 24, 24, 19, 19, 19, 8, 26, 18, 18, 18};
        tileLayout[18] = new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 26, 16, 18, 18};
        tileLayout[19] = new byte[]{25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 25, 8, 26, 16, 16, 16};
        // This base unit gets -1 as its last argument, unlike the bases in levels 3 to 5. It is
        // not stored in castles[0].
        baseUnit = Unit.create((byte) 13, (byte) 0, 9, 1, (byte) -1);
        // enemyHero is created with second argument 1 but with a last argument of 17, not the -1
        // that the other second-argument-1 units use.
        enemyHero = Unit.create((byte) 0, (byte) 1, 10, 7, (byte) 17);
        Unit.create((byte) 4, (byte) 0, 10, 6, (byte) 15);
        Unit.create((byte) 3, (byte) 0, 13, 8, (byte) 16);
        Unit.create((byte) 1, (byte) 0, 8, 7, (byte) 18);
        break;
      // Level 1 stores its first unit in castles[0] but leaves baseUnit null.
      case 1:
        mapWidth = 20;
        mapHeight = 20;
        tileLayout = new byte[20][20];
        tileLayout[0] = new byte[]{35, 18, 16, 18, 16, 33, 18, 35, 18, 18, 18, 18, 18, 16, 18, 16, 35, 16, 18, 16};
        tileLayout[1] = new byte[]{35, 50, 18, 33, 18, 18, 18, 39, 38, 18, 18, 18, 18, 18, 18, 18, 36, 18, 16, 18};
        tileLayout[2] = new byte[]{39, 34, 34, 38, 18, 18, 18, 18, 35, 18, 2, 18, 18, 33, 18, 35, 41, 18, 18, 33};
        tileLayout[3] = new byte[]{16, 18, 18, 35, 18, 18, 18, 18, 36, 16, 18, 18, 18, 18, 33, 36, 16, 18, 18, 18};
        tileLayout[4] = new byte[]{18, 18, 18, 35, 18, 50, 18, 20, 41, 16, 18, 18, 18, 17, 37, 41, 18, 33, 18, 18};
        tileLayout[5] = new byte[]{18, 16, 18, 39, 34, 38, 18, 18, 16, 18, 18, 18, 18, 18, 18, 18, 18, 16, 18, 18};
        tileLayout[6] = new byte[]{16, 18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 16};
        tileLayout[7] = new byte[]{18, 18, 18, 18, 18, 35, 18, 18, 18, 18, 18, 18, 18, 20, 38, 18, 18, 18, 18, 18};
        tileLayout[8] = new byte[]{16, 18, 16, 18, 18, 39, 38, 18, 18, 18, 50, 18, 18, 50, 35, 18, 18, 18, 18, 33};
        tileLayout[9] = new byte[]{18, 18, 33, 16, 18, 18, 39, 34, 18, 38, 18, 18, 18, 18, 39, 34, 38, 18, 18, 18};
        tileLayout[10] = new byte[]{18, 16, 18, 33, 16, 18, 18, 18, 18, 35, 18, 0, 18, 18, 18, 16, 36, 18, 18, 18};
        tileLayout[11] = new byte[]{50, 38, 18, 18, 18, 18, 18, 18, 18, 35, 18, 18, 18, 18, 18, 20, 41, 18, 16, 18};
        tileLayout[12] = new byte[]{16, 35, 18, 18, 18, 16, 18, 18, 18, 12, 18, 18, 18, 38, 18, 18, 18, 18, 18, 18};
        tileLayout[13] = new byte[]{16, 39, 34, 38, 16, 18, 18, 18, 0, 35, 33, 18, 18, 36, 18, 18, 18, 33, 18, 18};
        tileLayout[14] = new byte[]{18, 16, 18, 35, 18, 18, 18, 18, 18, 39, 34, 34, 40, 41, 0, 18, 18, 18, 18, 18};
        tileLayout[15] = new byte[]{18, 18, 18, 35, 18, 18, 18, 18, 18, 18, 18, 18, 35, 33, 16, 18, 18, 18, 18, 18};
        tileLayout[16] = new byte[]{33, 18, 33, 35, 18, 18, 18, 18, 18, 33, 18, 16, 39, 38, 18, 18, 18, 16, 18, 16};
        tileLayout[17] = new byte[]{18, 16, 18, 36, 3, 18, 18, 18, 18, 18, 18, 18, 18, 35, 18, 18, 18, 18, 16, 18};
        tileLayout[18] = new byte[]{18, 18, 40, 41, 16, 18, 18, 16, 18, 18, 18, 18, 16, 35, 18, 18, 18, 18, 33, 18};
        tileLayout[19] = new byte[]{16, 18, 43, 33, 16, 18, 18, 18, 18, 16, 18, 18, 33, 35, 18, 18, 18, 18, 16, 16};
        // Only this first unit is kept. The rest of level 1's units are created without keeping a
        // reference.
        castles[0] = Unit.create((byte) 4, (byte) 0, 11, 16, (byte) 15);
        Unit.create((byte) 1, (byte) 0, 8, 18, (byte) 18);
        Unit.create((byte) 3, (byte) 0, 10, 17, (byte) 16);
        Unit.create((byte) 0, (byte) 0, 12, 17, (byte) 17);
        Unit.create((byte) 6, (byte) 0, 10, 13, (byte) 20);
        Unit.create((byte) 9, (byte) 1, 10, 10, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 12, 10, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 7, 7, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 11, 6, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 16, 5, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 17, 6, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 5, 3, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 7, 2, (byte) -1);
        break;
      case 2:
        mapWidth = 15;
        mapHeight = 15;
        // Level 2 is smaller: 15 by 15, which gives pixelWidth and pixelHeight of 15 * 24 = 360
        // instead of 480.
        tileLayout = new byte[15][15];
        tileLayout[0] = new byte[]{46, 46, 46, 46, 33, 36, 8, 19, 19, 19, 36, 36, 19, 30, 30};
        tileLayout[1] = new byte[]{42, 18, 18, 18, 34, 36, 19, 19, 30, 19, 30, 19, 19, 36, 36};
        tileLayout[2] = new byte[]{27, 29, 29, 29, 35, 12, 8, 19, 19, 19, 19, 19, 19, 3, 36};
        tileLayout[3] = new byte[]{8, 8, 3, 8, 8, 12, 8, 30, 19, 19, 19, 19, 3, 19, 19};
        tileLayout[4] = new byte[]{3, 8, 8, 36, 3, 12, 8, 36, 19, 19, 19, 19, 19, 19, 19};
        tileLayout[5] = new byte[]{8, 19, 36, 19, 36, 12, 8, 8, 30, 19, 19, 31, 31, 31, 31};
        tileLayout[6] = new byte[]{31, 31, 31, 31, 19, 12, 8, 37, 19, 19, 7, 15, 39, 39, 39};
        tileLayout[7] = new byte[]{39, 39, 39, 15, 31, 12, 37, 8, 36, 36, 7, 20, 8, 8, 8};
        tileLayout[8] = new byte[]{8, 37, 19, 7, 22, 12, 37, 8, 37, 19, 7, 20, 36, 8, 6};
        tileLayout[9] = new byte[]{8, 36, 12, 3, 22, 20, 8, 19, 19, 31, 15, 20, 36, 8, 3};
        tileLayout[10] = new byte[]{19, 8, 12, 36, 7, 15, 31, 31, 31, 39, 39, 20, 30, 30, 6};
        tileLayout[11] = new byte[]{19, 30, 12, 36, 23, 39, 39, 39, 39, 36, 6, 6, 8, 8, 30};
        // The last three rows are all tile code 0.
        tileLayout[12] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        tileLayout[13] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        tileLayout[14] = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The chained assignment makes baseUnit and castles[0] refer to the same unit.
        baseUnit = castles[0] = Unit.create((byte) 4, (byte) 0, 8, 3, (byte) 15);
        Unit.create((byte) 1, (byte) 0, 6, 3, (byte) 18);
        Unit.create((byte) 3, (byte) 0, 8, 4, (byte) 16);
        Unit.create((byte) 0, (byte) 0, 7, 4, (byte) 17);
        Unit.create((byte) 6, (byte) 0, 6, 1, (byte) 20);
        Unit.create((byte) 9, (byte) 1, 9, 8, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 8, 9, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 9, 10, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 8, 10, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 7, 10, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 4, 14, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 3, 11, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 7, 13, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 5, 13, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 1, 12, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 2, 12, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 4, 10, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 4, 12, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 7, 14, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 2, 9, (byte) -1);
        break;
      case 3:
        mapWidth = 20;
        mapHeight = 20;
        tileLayout = new byte[20][20];
        tileLayout[0] = new byte[]{0, 16, 18, 16, 18, 18, 18, 16, 16, 8, 18, 18, 4, 21, 23, 23, 18, 16, 16, 16};
        tileLayout[1] = new byte[]{0, 33, 33, 18, 18, 18, 18, 18, 18, 8, 18, 18, 5, 22, 23, 23, 33, 18, 16, 18};
        tileLayout[2] = new byte[]{0, 16, 18, 18, 18, 18, 18, 18, 18, 28, 18, 18, 18, 18, 23, 23, 18, 18, 18, 18};
        tileLayout[3] = new byte[]{18, 18, 18, 18, 18, 10, 18, 18, 18, 29, 18, 18, 18, 23, 23, 23, 18, 18, 18, 18};
        tileLayout[4] = new byte[]{18, 18, 16, 23, 23, 8, 16, 18, 18, 8, 18, 18, 18, 23, 23, 23, 23, 23, 23, 23};
        tileLayout[5] = new byte[]{18, 4, 21, 23, 23, 8, 16, 33, 18, 8, 16, 18, 18, 23, 23, 23, 23, 23, 23, 23};
        tileLayout[6] = new byte[]{18, 5, 22, 23, 23, 25, 25, 25, 25, 11, 16, 18, 18, 18, 18, 18, 18, 18, 18, 18};
        tileLayout[7] = new byte[]{18, 18, 18, 23, 23, 23, 16, 16, 33, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18};
        tileLayout[8] = new byte[]{16, 18, 18, 23, 23, 23, 23, 16, 18, 18, 18, 18, 18, 25, 25, 8, 18, 18, 18, 18};
        tileLayout[9] = new byte[]{16, 16, 16, 23, 23, 23, 23, 23, 23, 23, 18, 18, 18, 16, 16, 8, 18, 18, 18, 18};
        tileLayout[10] = new byte[]{18, 18, 33, 23, 23, 23, 23, 23, 23, 23, 18, 18, 18, 18, 18, 8, 18, 18, 18, 18};
        tileLayout[11] = new byte[]{18, 18, 18, 18, 23, 23, 23, 23, 23, 23, 18, 18, 18, 18, 18, 28, 18, 18, 18, 18};
        tileLayout[12] = new byte[]{18, 18, 18, 18, 18, 23, 23, 23, 23, 23, 18, 18, 18, 18, 18, 29, 18, 18, 18, 18};
        tileLayout[13] = new byte[]{18, 18, 18, 18, 18, 18, 18, 23, 23, 23, 18, 18, 18, 18, 18, 8, 18, 18, 18, 18};
        tileLayout[14] = new byte[]{18, 18, 7, 25, 25, 11, 18, 23, 23, 23, 18, 18, 18, 18, 18, 8, 18, 18, 18, 18};
        tileLayout[15] = new byte[]{18, 18, 8, 16, 33, 18, 18, 23, 23, 23, 18, 7, 25, 25, 25, 11, 18, 18, 16, 18};
        tileLayout[16] = new byte[]{18, 18, 8, 18, 33, 16, 18, 23, 23, 23, 18, 8, 18, 18, 18, 18, 18, 18, 18, 33};
        tileLayout[17] = new byte[]{0, 18, 8, 18, 18, 18, 18, 23, 23, 23, 18, 8, 18, 18, 18, 18, 33, 18, 18, 16};
        tileLayout[18] = new byte[]{18, 18, 8, 18, 18, 4, 21, 23, 23, 23, 18, 8, 18, 18, 33, 16, 18, 18, 18, 16};
        tileLayout[19] = new byte[]{0, 16, 8, 18, 18, 5, 22, 23, 23, 18, 18, 8, 18, 16, 16, 33, 16, 18, 18, 18};
        // Levels 3, 4 and 5 build their base with first argument 13 and last argument 13. The same
        // object goes into both baseUnit and castles[0].
        baseUnit = castles[0] = Unit.create((byte) 13, (byte) 0, 9, 17, (byte) 13);
        Unit.create((byte) 4, (byte) 0, 7, 17, (byte) 15);
        Unit.create((byte) 4, (byte) 0, 12, 17, (byte) 14);
        Unit.create((byte) 3, (byte) 0, 11, 18, (byte) 16);
        Unit.create((byte) 0, (byte) 0, 13, 18, (byte) 17);
        Unit.create((byte) 6, (byte) 0, 12, 19, (byte) 20);
        Unit.create((byte) 7, (byte) 0, 9, 19, (byte) 22);
        Unit.create((byte) 1, (byte) 0, 7, 18, (byte) 21);
        Unit.create((byte) 5, (byte) 0, 7, 19, (byte) 23);
        // From here to the end of the case, every unit uses second argument 1 and last argument
        // -1. None of them is kept in a field.
        Unit.create((byte) 9, (byte) 1, 11, 1, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 12, 1, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 9, 1, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 13, 9, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 16, 7, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 17, 7, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 3, 8, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 6, 4, (byte) -1);
        Unit.create((byte) 10, (byte) 1, 7, 4, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 12, 12, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 13, 12, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 7, 11, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 6, 11, (byte) -1);
        Unit.create((byte) 8, (byte) 1, 10, 6, (byte) -1);
        break;
      case 4:
        mapWidth = 20;
        mapHeight = 20;
        tileLayout = new byte[20][20];
        tileLayout[0] = new byte[]{23, 23, 23, 23, 23, 23, 23, 23, 8, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 23};
        tileLayout[1] = new byte[]{23, 23, 23, 23, 23, 23, 23, 23, 12, 24, 24, 24, 24, 24, 12, 23, 23, 23, 7, 25};
        tileLayout[2] = new byte[]{23, 23, 23, 23, 23, 7, 25, 25, 11, 24, 24, 24, 24, 24, 8, 23, 23, 23, 8, 24};
        tileLayout[3] = new byte[]{23, 23, 23, 23, 23, 28, 24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 12, 24};
        tileLayout[4] = new byte[]{23, 23, 23, 23, 23, 29, 24, 24, 24, 24, 24, 24, 24, 24, 25, 25, 25, 25, 11, 24};
        tileLayout[5] = new byte[]{23, 23, 23, 23, 23, 8, 24, 24, 27, 44, 24, 24, 24, 24, 28, 28, 24, 24, 24, 24};
        tileLayout[6] = new byte[]{25, 25, 25, 25, 25, 11, 24, 24, 24, 24, 24, 24, 24, 24, 29, 29, 24, 24, 24, 24};
        tileLayout[7] = new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 7, 25, 25, 25, 10, 24, 24, 24};
        tileLayout[8] = new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 26, 42, 42, 8, 24, 24, 24};
        tileLayout[9] = new byte[]{30, 30, 30, 30, 47, 24, 24, 24, 24, 24, 24, 24, 12, 12, 42, 42, 8, 24, 24, 24};
        tileLayout[10] = new byte[]{32, 32, 32, 32, 49, 24, 24, 24, 24, 24, 24, 24, 12, 12, 42, 42, 8, 24, 24, 24};
        tileLayout[11] = new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 26, 42, 42, 8, 24, 24, 24};
        tileLayout[12] = new byte[]{24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 25, 25, 25, 25, 11, 24, 24, 24};
        tileLayout[13] = new byte[]{25, 25, 25, 25, 25, 10, 24, 24, 24, 24, 24, 24, 24, 24, 28, 28, 24, 24, 24, 24};
        tileLayout[14] = new byte[]{23, 23, 23, 23, 23, 28, 24, 24, 27, 44, 24, 24, 24, 24, 29, 29, 24, 24, 24, 24};
        tileLayout[15] = new byte[]{23, 23, 23, 23, 23, 29, 24, 24, 24, 24, 24, 24, 24, 24, 7, 25, 25, 25, 10, 24};
        tileLayout[16] = new byte[]{23, 23, 23, 23, 23, 8, 24, 24, 24, 24, 24, 24, 24, 24, 8, 23, 23, 23, 12, 24};
        tileLayout[17] = new byte[]{23, 23, 23, 23, 23, 25, 25, 25, 10, 24, 24, 24, 24, 24, 8, 23, 23, 23, 8, 24};
        tileLayout[18] = new byte[]{23, 23, 23, 23, 23, 23, 23, 23, 12, 24, 24, 24, 24, 24, 12, 23, 23, 23, 25, 25};
        tileLayout[19] = new byte[]{23, 23, 23, 23, 23, 23, 23, 23, 8, 24, 24, 24, 24, 24, 8, 23, 23, 23, 23, 23};
        // Level 4 creates the most units. Eleven use second argument 0, with last arguments 13 to
        // 25, and twenty use second argument 1.
        baseUnit = castles[0] = Unit.create((byte) 13, (byte) 0, 13, 16, (byte) 13);
        Unit.create((byte) 4, (byte) 0, 12, 17, (byte) 15);
        Unit.create((byte) 4, (byte) 0, 14, 17, (byte) 14);
        Unit.create((byte) 3, (byte) 0, 13, 18, (byte) 16);
        Unit.create((byte) 0, (byte) 0, 9, 17, (byte) 17);
        Unit.create((byte) 6, (byte) 0, 9, 18, (byte) 20);
        Unit.create((byte) 7, (byte) 0, 10, 18, (byte) 22);
        Unit.create((byte) 1, (byte) 0, 11, 19, (byte) 21);
        Unit.create((byte) 5, (byte) 0, 7, 17, (byte) 23);
        Unit.create((byte) 1, (byte) 0, 6, 18, (byte) 24);
        Unit.create((byte) 6, (byte) 0, 5, 19, (byte) 25);
        Unit.create((byte) 9, (byte) 1, 1, 3, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 2, 3, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 17, 2, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 18, 2, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 18, 4, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 11, 3, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 9, 2, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 6, 7, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 11, 7, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 13, 7, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 11, 9, (byte) -1);
        Unit.create((byte) 9, (byte) 1, 1, 11, (byte) -1);
        Unit.create((byte) 2, (byte) 1, 3, 1, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 0, 6, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 3, 12, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 17, 16, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 1, 16, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 16, 11, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 15, 11, (byte) -1);
        Unit.create((byte) 11, (byte) 1, 12, 10, (byte) -1);
        break;
      // An unknown index creates no units and leaves the map unset, but the shared steps below
      // still run.
      default:
        break;
    }
    // This runs for every index, after the switch, so it sees the units that this level just
    // created.
    adjustStock((byte) 0, (byte) 3);
    restoreStates();
    // Map size in pixels, 24 per tile
    pixelWidth = mapWidth * PIXELS_PER_GRID;
    // With mapHeight 20 this gives 480. It is computed after the switch, so levels 5 and 6 reuse the
    // previous map's height.
    pixelHeight = mapHeight * PIXELS_PER_GRID;
    // The first dimension is mapWidth and the second is mapHeight, matching the sizes that the level
    // case set.
    tileFlags = new byte[mapWidth][mapHeight];
    // Runs after the new grid is allocated, so the fill always applies to this level's array.
    fillGrid(tileFlags, 0);
    // redrawMap is never set in this method. While it stays false, every successful setup sets
    // overlayShown and choiceMade to true and sets alphaFrame to -7.
    if (!redrawMap) {
      overlayShown = true;
      alphaFrame = -7;
      choiceMade = true;
    }
  }

/*
 * Plays out one attack between two units as an animated exchange. startFight resolves the attack, and
 * any counterattack, at once, then builds two linked Fighter views that replay the outcome. updateFight
 * advances sprites, fighters, a 16-tick intro and a 300-unit closing pause, after which the game
 * resumes in phase 1. renderFight draws the fighters with shake offsets, the sprites, the stats and the
 * intro shade. stateTime serves as the clock for both shake and end timing.
 */

    private void startGameOver() {
        if (integrityKey5 != CheckTable.keys[5]) return;
        this.waiting = true;
        this.scriptStep = 0;
        this.setStepDelay(20);
    }

    private void startFight(Unit atk, Unit def) throws Exception {
        if (integrityKey5 != CheckTable.keys[5]) return;
        System.gc();
        this.introStep = 100;
        this.introPlaying = true;
        this.jumpOffset = 0;
        this.animationRunning = false;
        this.attacker = atk;
        this.counterTarget = def;
        this.attackerFighter = new Fighter(this, atk, null, this.display);
        this.defenderFighter = new Fighter(this, def, this.attackerFighter, this.display);
        this.attackerFighter.opponent = this.defenderFighter;
        // The attack is applied before any animation runs, so the health values copied into
        // currentHealth below are already the results of the fight.
        atk.attack(def);
        // Defender strikes back when the attacker is in its range
        if (atk.type != 1 && def.canAttackAt(atk.tileX, atk.tileY) && this.mode != 0) {
            def.attack(atk);
            this.counterAttack = true;
        } else {
            this.counterAttack = false;
        }
        // Health is narrowed to byte here, so values outside -128..127 would wrap.
        this.attackerFighter.currentHealth = (byte)atk.health;
        this.defenderFighter.currentHealth = (byte)def.health;
        this.phase = 2;
        Screen.playSound(0, 1);
    }

    public final void addEntity(Sprite s) {
        if (integrityKey5 != CheckTable.keys[5]) return;
        this.fightSprites.addElement(s);
    }

    private void removeEntity(Sprite s) {
        if (integrityKey7 != CheckTable.keys[7]) return;
        this.fightSprites.removeElement(s);
    }

    private void updateFight() throws Exception {
        if (integrityKey6 != CheckTable.keys[6]) return;
        // End the shake effect after its duration has elapsed
        if (this.shaking && this.stateTime - this.shakeStartTime >= this.shakeDuration) {
            this.shaking = false;
        }

        // Update all sprites, then drop the inactive ones
        for (int i = 0; i < this.fightSprites.size(); i++) {
            ((Sprite)this.fightSprites.elementAt(i)).step();
        }
        for (int i = 0; i < this.fightSprites.size(); i++) {
            Sprite s = (Sprite)this.fightSprites.elementAt(i);
            if (!s.active) this.removeEntity(s);
        }

        this.attackerFighter.update();
        this.defenderFighter.update();

        // Intro animation
        if (this.introPlaying) {
            // The intro lasts 16 updateFight calls. On the 16th the attacker's fighter starts, and
            // until then updateFight returns here, skipping the end checks.
            this.jumpOffset++;
            if (this.jumpOffset >= 16) {
                this.introPlaying = false;
                this.attackerFighter.start();
            }
            // This flag makes the next renderFight draw the stats panels once, then clear it.
            this.statsRedraw = true;
            return;
        }

        // Wait briefly then resume game
        if (this.animationRunning) {
            // After a 300-unit pause, all battle objects are dropped, the turn is finished, and
            // control returns to the game in phase 1.
            if (this.stateTime - this.animationStartTime >= 300L) {
                this.fightSprites.removeAllElements();
                this.defenderFighter = null;
                this.attackerFighter = null;
                this.activeEffects = new Vector();
                this.finishTurn();
                this.phase = 1;
                GameState.controller.clearKeys();
            }
        } else if (this.attackerFighter.finished) {
            // The defender's fighter plays only when a counterattack happened and its value is
            // still above zero; otherwise the battle ends as soon as the attacker's fighter is
            // done.
            if (this.counterAttack && this.defenderFighter.currentHealth > 0) {
                if (!this.defenderFighter.attacking) this.defenderFighter.start();
                if (this.defenderFighter.finished) {
                    this.animationRunning = true;
                    this.animationStartTime = this.stateTime;
                    this.height = screenHeight;
                }
            } else {
                this.animationRunning = true;
                this.animationStartTime = this.stateTime;
                Screen.stopSound();
            }
        }
    }

    private void renderFight(Graphics g) {
        if (integrityKey1 != CheckTable.keys[1]) return;
        int shakeX = 0;
        int shakeY = 0;
        if (this.shaking) {
            // Shake offsets are remainders of random values, so their magnitude stays below 10
            // horizontally and below 3 vertically.
            shakeX = Screen.random() % 10;
            shakeY = Screen.random() % 3;
        }
        this.attackerFighter.draw(g, shakeX, shakeY + (this.baseY - 50));
        // The defender's fighter is drawn under the same conditions that make updateFight start it.
        if (this.attackerFighter.finished && this.counterAttack && this.defenderFighter.currentHealth > 0) {
            this.defenderFighter.draw(g, shakeX, shakeY + (this.baseY - 50));
        }
        // A sprite is kept if it is selected, or if nothing has been kept yet. For [A unselected,
        // B selected], A is kept because the list is still empty, then B is kept as selected.
        Vector keptSprites = new Vector(this.fightSprites.size());
        for (int i = 0; i < this.fightSprites.size(); i++) {
            Sprite s = (Sprite)this.fightSprites.elementAt(i);
            if (s.selected) keptSprites.addElement(s);
            if (0 == keptSprites.size()) keptSprites.addElement(s);
        }
        this.fightSprites = keptSprites;
        int i = 0;
        while (i < this.fightSprites.size()) {
            Sprite s = (Sprite)this.fightSprites.elementAt(i);
            s.draw(g, 0, s.offsetY);
            i++;
        }
        if (this.statsRedraw) {
            this.statsRedraw = false;
            // Each panel pairs one fighter's data with its opponent's, drawn 70 above and 50 below
            // baseY.
            this.drawStats(g, this.attackerFighter.fighterData, this.defenderFighter.fighterData, this.baseY - 70, 0);
            this.drawStats(g, this.defenderFighter.fighterData, this.attackerFighter.fighterData, this.baseY + 50, 1);
        }
        // The shade's progress is jumpOffset out of 16 across the full screen.
        if (this.introPlaying) this.drawShade(g, 0, this.jumpOffset, 16, 1, 1, 0, 0, screenWidth, screenHeight);
    }

    // Starts a screen-shake effect lasting the given duration.
    public final void startShake(int duration) {
        if (integrityKey5 != CheckTable.keys[5]) return;
        this.shaking = true;
        this.shakeDuration = duration;
        // The shake is timed from the current stateTime, so calling again restarts it with the new
        // duration.
        this.shakeStartTime = this.stateTime;
    }
}
