/**
 * Builds a battle level from a level index and holds the map grids, sizes and unit references that
 * the rest of the battle reads. setupLevel runs in a fixed order: it clears the per-level
 * references, then fills a square tile grid and spawns units for levels 0 to 4, or only spawns
 * units for levels 5 and 6. It then calls the inherited adjustStock and restoreStates, derives the
 * pixel size from the tile counts and reallocates the tileFlags grid to match. cursorX and cols
 * set the size of tileLayout, pixelWidth, pixelHeight and tileFlags together, so they have to stay
 * in step. castles must already hold at least one slot, because most levels write the first
 * spawned unit into castles[0].
 */
public final class Battle extends GameState {

  /**
   * Cleared at the start of setupLevel. The method never sets it back to true.
   */
  private boolean ready;
  public int baseY;
  public int pixelWidth;
  public int pixelHeight;
  public int cursorX;
  public int cols;
  /**
   * Tile codes for the map, one inner array per row. It is replaced for levels 0 to 4 and set to
   * null for any index other than 5 or 6. Levels 5 and 6 keep whatever grid is already loaded.
   */
  public byte[][] tileLayout;
  /**
   * Per-tile byte grid with the same dimensions as the map, cursorX by cols. It is reallocated on
   * every setupLevel call that passes the check, so values from the previous level never carry
   * over.
   */
  public byte[][] tileFlags;
  private boolean initialized;
  /**
   * Its length is never set here. Levels 1 to 5 write into index 0, so the caller must allocate
   * the array before setupLevel runs.
   */
  public Unit[] castles;
  /**
   * Set to -7 only when setupLevel runs while initialized is false. The method does nothing else
   * with it.
   */
  public int fadeProgress;
  public boolean active2;
  private boolean choiceMade;
  /**
   * Only level 5 assigns commanderA and commanderB. Every other level leaves them null after
   * setupLevel.
   */
  public Unit commanderA;
  public Unit commanderB;
  public Unit baseSprite;
  public Unit enemyHero;
  /**
   * Compared against CheckTable.checkValues[0] at the top of setupLevel. Any mismatch makes the
   * whole method a no-op.
   */
  public static int checkKey0 = 19347;

  /**
   * Precondition for levels 1 to 5: castles is non-null with length at least 1. For levels 5 and
   * 6, cursorX and cols must already hold the size of the loaded map, because these cases never
   * set them.
   */
  private void setupLevel(byte levelIndex) {
    // Skip setup when the integrity check value does not match
    if (checkKey0 != CheckTable.checkValues[0]) {
      // Returning here leaves every field, including the previous level's grids and units, exactly
      // as it was.
      return;
    }
    // Reset before anything else so the flag is false for the rest of setup, whichever branch the
    // switch takes.
    ready = false;
    // Levels 5 and 6 keep the current map layout and base
    if (levelIndex != 5 && levelIndex != 6) {
      // An index outside 0 to 6 hits the default case, so it ends with tileLayout and baseSprite
      // null and the old cursorX and cols still in place.
      tileLayout = null;
      baseSprite = null;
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
        baseSprite = castles[0] = Unit.create((byte) 13, (byte) 0, 4, 3, (byte) 13);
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
        cursorX = 20;
        cols = 20;
        // Every row is replaced by its literal below, so each row has exactly cols entries.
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
        baseSprite = Unit.create((byte) 13, (byte) 0, 9, 1, (byte) -1);
        // enemyHero is created with second argument 1 but with a last argument of 17, not the -1
        // that the other second-argument-1 units use.
        enemyHero = Unit.create((byte) 0, (byte) 1, 10, 7, (byte) 17);
        Unit.create((byte) 4, (byte) 0, 10, 6, (byte) 15);
        Unit.create((byte) 3, (byte) 0, 13, 8, (byte) 16);
        Unit.create((byte) 1, (byte) 0, 8, 7, (byte) 18);
        break;
      // Level 1 stores its first unit in castles[0] but leaves baseSprite null.
      case 1:
        cursorX = 20;
        cols = 20;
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
        cursorX = 15;
        cols = 15;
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
        // The chained assignment makes baseSprite and castles[0] refer to the same unit.
        baseSprite = castles[0] = Unit.create((byte) 4, (byte) 0, 8, 3, (byte) 15);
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
        cursorX = 20;
        cols = 20;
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
        // object goes into both baseSprite and castles[0].
        baseSprite = castles[0] = Unit.create((byte) 13, (byte) 0, 9, 17, (byte) 13);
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
        cursorX = 20;
        cols = 20;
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
        baseSprite = castles[0] = Unit.create((byte) 13, (byte) 0, 13, 16, (byte) 13);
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
    pixelWidth = cursorX * 24;
    // With cols 20 this gives 480. It is computed after the switch, so levels 5 and 6 reuse the
    // previous map's height.
    pixelHeight = cols * 24;
    // The first dimension is cursorX and the second is cols, matching the sizes that the level
    // case set.
    tileFlags = new byte[cursorX][cols];
    // Runs after the new grid is allocated, so the fill always applies to this level's array.
    fillGrid(tileFlags, 0);
    // initialized is never set in this method. While it stays false, every successful setup sets
    // active2 and choiceMade to true and sets fadeProgress to -7.
    if (!initialized) {
      active2 = true;
      fadeProgress = -7;
      choiceMade = true;
    }
  }
}
