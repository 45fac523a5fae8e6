/*
 * Everything loadLevel produces lands in instance fields, so callers read the new battle from
 * tileLayout, castles, banner and the derived arrays, not from a return value. The order is fixed:
 * clear transient fields, set up the two-slot arrays, let one switch case pick the grid and create
 * the units, and only then size tileFlags, obstacleCells and arrowSprites and copy castle
 * positions from what that case left. Dimensions chosen inside a case feed every later step. If
 * checkKey3 differs from CheckTable.values[3], none of this runs.
 */
import java.util.Vector;

// Level loading: resets the battle state, builds the tile map for the chosen level and
// places its starting units.
public final class Battle extends GameState {

    /**
     * Multiplied by the two map dimensions to give level_width and level_height. For the 20 by 20
     * maps that is 20 * 24 = 480 each, and for the 15 by 15 map of level 6 it is 15 * 24 = 360.
     */
    private static final byte TILE_SIZE = 24;

    /**
     * Set false at the start of every load that passes the check; nothing in loadLevel sets it
     * back to true.
     */
    private boolean loaded;
    public int off_y;
    public int coreX1;
    public int coreY1;
    public byte status;
    /**
     * Built by the field initialiser when an instance is constructed, so it holds whatever
     * GameState.getString returned at that time; loadLevel does not rebuild it.
     */
    public String[] labels = {GameState.getString(12), GameState.getString(13), GameState.getString(14), GameState.getString(16), GameState.getString(17), GameState.getString(37), GameState.getString(38)};
    public static short[] levelLimits;
    /**
     * Recomputed at the end of every load that passes the check, from cursorX; level_height is
     * derived from cols in the same way.
     */
    public int level_width;
    public int level_height;
    /**
     * First-index size of the loaded map. It is the outer length of tileLayout and tileFlags and
     * the factor for level_width. Every level case sets it equal to cols: 20, or 15 for level 6.
     */
    public int cursorX;
    /**
     * Second-index size of tileLayout and tileFlags, and the factor for level_height. If levelId
     * matches no case it keeps its previous value.
     */
    public int cols;
    /**
     * Terrain code per cell, outer index 0..cursorX-1 and inner index 0..cols-1. Each case assigns
     * its own fresh literal, so levels whose grids are identical (0 and 3, 2 and 8, 7 and 9) do
     * not share an array and can be edited separately.
     */
    public byte[][] tileLayout;
    /**
     * When this is 8, loadLevel skips saveStates; every other value lets it run before clearState.
     */
    public int mode;
    /**
     * Set to null early in the load and reallocated only after the switch, so code running in
     * between never sees the previous level's grid, which may have had a different size.
     */
    public byte[][] tileFlags;
    public boolean active;
    public Vector pathList;
    /**
     * Ends every load at 2 and is used as the length of pieceGrid, unitCounts and castles, so
     * those three arrays always line up by index.
     */
    public byte count2;
    /**
     * Must hold at least five entries, because loadLevel writes indices 0 to 4 without checking.
     * After a load it reads {-1, 0, 1, -1, -1} in those slots.
     */
    public byte[] layerLinks;
    /**
     * Only indices 0 and 1 are written on load, to 1 and 2, so it needs at least two entries; any
     * later entries keep their old values.
     */
    public byte[] heroLevels;
    /**
     * Its first two slots are set to 0 and 1 on every load; like heroLevels it must already be
     * allocated with at least two entries.
     */
    public byte[] cellX;
    /**
     * Index into castles and cellFlags. It is reset to 0 on every load, so the camera step and the
     * unit-order check at the end always look at slot 0.
     */
    public byte currentPlayer;
    public short comboCount;
    /**
     * One slot per index 0 or 1, matching the second argument that the level code passes to
     * Unit.create: castles[0] only ever gets a unit created with 0, and castles[1] one created
     * with 1. A slot that a level never assigns stays null, and the code after the switch checks
     * for that.
     */
    public Unit[] castles;
    /**
     * Reallocated on each load as count2 rows of four null slots; loadLevel itself places nothing
     * in it.
     */
    public Unit[][] pieceGrid;
    /**
     * Replaced on each load by fresh counters, one per castles slot, all starting at 0.
     */
    public int[] unitCounts;
    /**
     * Only index 1 is reset, to 0, on load; other entries keep earlier values.
     */
    public int[] pieceOffsets;
    /**
     * One row per castles slot, holding that castle's tileX and tileY as bytes, or 0, 0 for an
     * empty slot. It is written without being reallocated, so it must already have at least count2
     * rows of length two.
     */
    public byte[][] cellCoords;
    /**
     * loadLevel sets index 0 to 1 and index 1 to 0. buildUnitOrder is called at the end of a load
     * only if the entry for currentPlayer is 0 at that point.
     */
    public byte[] cellFlags;
    /**
     * Replaced by a new empty Vector on each load rather than cleared, so any reference still held
     * to the old Vector keeps the old contents.
     */
    public Vector effects;
    public Unit attackTarget;
    public Unit defender;
    public Unit focusUnit;
    public boolean autoPlay;
    public boolean ready;
    /**
     * Set by createButton in every level case except level 0. loadLevel never clears it, so for
     * level 0 or an id with no case it still refers to the previous banner.
     */
    public MenuItem banner;
    /**
     * Pairs whose first and second elements are passed to terrainAt; each pair gets one
     * arrowSprites slot. loadLevel resets it to an empty array.
     */
    public byte[][] cellPairs;
    /**
     * After a load its length always equals obstacleCount, with each row a two-byte pair taken
     * from the front of a scratch buffer.
     */
    public byte[][] obstacleCells;
    public Bitmap audio;
    /**
     * Parallel to cellPairs: entry i holds a hidden sprite when terrainAt reports 8 for
     * cellPairs[i], and stays null otherwise.
     */
    public Sprite[] arrowSprites;
    /**
     * Passed as the first argument to Sprite.create for every arrowSprites entry that gets a
     * sprite.
     */
    public Sprite bigSmokeSprite;
    public boolean fadingIn;
    /**
     * Must already exist before loadLevel runs: it is emptied in place with removeAllElements
     * rather than replaced, so a null value would throw a NullPointerException there.
     */
    public Vector eventQueue;
    public Unit cursor;
    /**
     * Taken from levelNames2 at index levelId and passed as the first argument to createButton by
     * every case that builds a banner.
     */
    public String heroName;
    /**
     * Indexed directly by levelId, so it needs an entry for every id a caller passes. An id past
     * its end throws before the switch, after the transient fields have already been reset.
     */
    public static String[] levelNames2;
    public int[] rankings;
    /**
     * Reset to 0 just before obstacleCells is sized from it.
     */
    public int obstacleCount;
    /**
     * Reset to 0 on every load; loadLevel does not store levelId into it.
     */
    public int currentLevelId;
    public boolean busy2;
    /**
     * commanderA, commanderB, baseSprite and enemyHero are cleared before the switch, and each
     * level case fills only the ones it uses.
     */
    public Unit commanderA;
    public Unit commanderB;
    public Unit baseSprite;
    public Unit enemyHero;
    /**
     * Shared by all instances. A load whose check fails returns before any assignment, leaving
     * every field exactly as it was.
     */
    public static int checkKey3 = 34299;

    /**
     * Preconditions: eventQueue, layerLinks (five or more entries), heroLevels, cellX, cellFlags,
     * pieceOffsets and cellCoords must already be allocated, and levelNames2 must cover levelId.
     * An exception from any called method propagates out through the throws clause and leaves the
     * fields only partly reset.
     */
    private void loadLevel(int levelId) throws Exception
     {
        // stop unless the check value matches
        if(checkKey3 != CheckTable.values[3])
        {
            return;
        }
        // Transient per-battle state (selection, targets, path, queued events, combo count) is
        // cleared first, so none of it carries over into the new level.
        loaded = false;
        effects = new Vector();
        fadingIn = false;
        active = true;
        autoPlay = false;
        pathList = null;
        attackTarget = null;
        cursor = null;
        defender = null;
        focusUnit = null;
        eventQueue.removeAllElements();
        comboCount = 0;
        currentPlayer = 0;
        currentLevelId = 0;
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
        // count2 and layerLinks are first wiped to 0 and -1 and then given fixed values just
        // below; only those final values survive the load.
        count2 = 0;
        for(int i = 0; i < 5; i++)
        {
            layerLinks[i] = -1;
        }

        ready = true;
        count2 = 2;
        // These defaults are written the same way for every level and touch only the first two
        // slots of heroLevels, cellX and cellFlags and index 1 of pieceOffsets.
        pieceOffsets[1] = 0;
        layerLinks[1] = 0;
        layerLinks[2] = 1;
        heroLevels[0] = 1;
        heroLevels[1] = 2;
        cellX[0] = 0;
        cellX[1] = 1;
        cellFlags[0] = 1;
        cellFlags[1] = 0;

        // Allocated after count2 is final, so all three arrays have length 2. castles is recreated
        // with both slots null, ready for the level cases to fill by index.
        pieceGrid = new Unit[count2][4];
        unitCounts = new int[count2];
        castles = new Unit[count2];

        // Example: level 1 sets only commanderA, level 3 leaves commanderB null, and level 6 sets
        // all four, so code reading these fields must expect null for a level that does not assign
        // them.
        commanderA = null;
        commanderB = null;
        baseSprite = null;
        enemyHero = null;
        // Read before the switch because most cases pass it to createButton.
        heroName = levelNames2[levelId];
        // Each case sets cursorX and cols, assigns a literal tileLayout whose outer length must
        // equal cursorX and whose rows must each have cols entries, creates the units, and usually
        // sets banner. Ids 0 to 10 have cases.
        switch (levelId)
        {
            // An unhandled id leaves cursorX and cols at their previous values, tileLayout null
            // and both castles slots null, so tileFlags and the level size are then derived from
            // the old dimensions.
            default:
                break;

            // Level 0 creates only three units, all with second argument 0, and builds no banner.
            case 0:
                cursorX = 20;
                cols = 20;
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

                // The chained assignment stores the same Unit in both castles[0] and baseSprite.
                castles[0] = baseSprite = Unit.create((byte) 13, (byte) 0, 9, 2, (byte) -1);
                commanderB = Unit.create((byte) 4, (byte) 0, 10, 5, (byte) 14);
                commanderA = Unit.create((byte) 4, (byte) 0, 9, 10, (byte) 15);
                break;

            case 1:
            {
                cursorX = 20;
                cols = 20;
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

                    // Every banner is built from heroName, a level-specific text literal, off_y
                    // and -1. off_y is not set in loadLevel, so it keeps whatever value it already
                    // holds.
                    banner = createButton(heroName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", off_y, -1);
                }
                break;

            case 2:
                cursorX = 20;
                cols = 20;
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
                    // used by most other levels, and it is also baseSprite.
                    baseSprite = castles[0] = Unit.create((byte) 4, (byte) 0, 7, 17, (byte) 15);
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

                    banner = createButton(heroName, "\u6211\u65b9\u90e8\u961f\u4ece\u51fa\u53e3\u9003\u79bb\u3002", off_y, -1);
                    break;

            case 3:
                cursorX = 20;
                cols = 20;
                // Same grid literal as level 0. Here castles[0] and baseSprite are separate units,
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
                    baseSprite = Unit.create((byte) 4, (byte) 0, 10, 10, (byte) 15);
                    commanderA = Unit.create((byte) 4, (byte) 0, 9, 10, (byte) 14);
                    enemyHero = Unit.create((byte) 1, (byte) 0, 10, 10, (byte) 21);

                    banner = createButton(heroName, "\u6218\u80dc\u5168\u90e8\u654c\u519b\u3002", off_y, -1);
                    break;

            case 4:
                {
                    cursorX = 20;
                    cols = 20;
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
                        banner = createButton(heroName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", off_y, -1);
                        // In level 4 this call comes after the banner is built, whereas level 2
                        // calls it before.
                        adjustStock((byte) 0, (byte) 3);
                        break;
                    }

                case 5: {
        cursorX = 20;
        cols = 20;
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

            banner = createButton(heroName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", off_y, -1);

                }
                break;

            case 6:
            {
         cursorX = 15;
         cols = 15;
         // The only 15 by 15 level; its last three rows are all code 0. tileFlags, level_width and
         // level_height follow the smaller size, for example 15 * 24 = 360 for each level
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

         // All four of baseSprite, commanderA, commanderB and enemyHero are set in this level,
         // with baseSprite also stored as castles[0].
         baseSprite = castles[0] = Unit.create((byte) 13, (byte) 0, 5, 9, (byte) -1);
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

         banner = createButton(heroName, "\u6740\u6b7b\u654c\u519b\u6307\u6325\u5b98\u897f\u57df\u5200\u5ba2", off_y, -1);
                        break;
            }

                    case 7:
                         cursorX = 20;
                         cols = 20;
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

                         baseSprite = castles[0] = Unit.create((byte) 13, (byte) 0, 4, 19, (byte) -1);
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
        banner = createButton(heroName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba", off_y, -1);

                         break;

            case 8:
                 cursorX = 20;
                 cols = 20;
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
            Unit.create((byte) 2, (byte) 1, 11, 1, (byte) -1);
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

                banner = createButton(heroName, "\u6740\u6b7b\u6c99\u7ae5\u6cd5\u738b\u3002", off_y, -1);

                break;

            case 9 :
                cursorX = 20;
                cols = 20;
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
        baseSprite = castles[0] = Unit.create((byte) 13, (byte) 0, 3, 16, (byte) 13);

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
            banner = createButton(heroName, "\u6218\u80dc\u5168\u90e8\u654c\u4eba\u3002", off_y, -1);

                break;

            case 10:
                cursorX = 20;
                cols = 20;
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

                baseSprite = castles[0] = Unit.create((byte) 13, (byte) 0, 12, 2, (byte) -1);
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
                banner = createButton(heroName, "\u6740\u6b7b\u6700\u540e\u7684\u6c99\u7ae5\u6cd5\u738b\u3002", off_y, -1);

                break;
        }

        // Runs for every level id, after the units exist and before the derived arrays below are
        // rebuilt.
        restoreStates();
        // Allocated from the dimensions the case just set. For an unhandled id these are the
        // previous level's values.
        tileFlags = new byte[cursorX][cols];
        obstacleCount = 0;
        // Scratch space of thirty two-byte rows; only the first obstacleCount rows are copied out
        // below.
        byte[][] buffer = new byte[30][2];
        // Writes 0 into every cell. The outer index runs to cursorX and the inner to cols,
        // matching the allocation order.
        for (short p1 = 0; p1 < cursorX; p1++) {
            for (short p2 = 0; p2 < cols; p2++) {
                tileFlags[p1][p2] = 0;
            }
        }

        // Reset to empty arrays rather than null, so loops over their length, such as the sprite
        // loop below, run zero times instead of throwing.
        rankings = new int[0];
        cellPairs = new byte[0][];
        // obstacleCount is still 0 here, so obstacleCells is empty and the copy moves nothing.
        // arraycopy copies row references, so copied rows would be shared with buffer. A count
        // above 30 would make the copy throw.
        obstacleCells = new byte[obstacleCount][2];
        System.arraycopy(buffer, 0, obstacleCells, 0, obstacleCount);
        // Example: cursorX 20 gives level_width 20 * 24 = 480, and level 6's 15 gives 360.
        level_width = cursorX * TILE_SIZE;
        level_height = cols * TILE_SIZE;
        busy2 = false;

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
        arrowSprites = new Sprite[cellPairs.length];
        for (short idx = 0; idx < cellPairs.length; idx++) {
            // Terrain 8 is the only value that gets a sprite. Other pairs leave a null entry, so
            // anything reading arrowSprites has to allow for null.
            if (terrainAt((int) cellPairs[idx][0], (int) cellPairs[idx][1]) == 8) {
                arrowSprites[idx] = Sprite.create(bigSmokeSprite, 0, -1, 0,
                    1, 250, (byte) 0);
                // Hidden right after creation, so a freshly loaded level shows none of these
                // sprites until something else makes them visible.
                arrowSprites[idx].visible = false;
            }
        }
        // currentPlayer is 0 and cellFlags[0] was set to 1 earlier in the load, so buildUnitOrder
        // is reached only if a call in between, such as restoreStates, has set cellFlags[0] to 0.
        if (cellFlags[currentPlayer] == 0) {
            buildUnitOrder();
        }
    }
}
