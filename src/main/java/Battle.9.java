/*
 * Runs a scripted battle sequence one step per call. For the current mode, advanceScript runs the
 * single step numbered by currentLevelId: it shows a text label, moves or creates units, points at
 * a tile or hands control to the player, then usually moves currentLevelId on. A positive rank
 * makes calls return early as a countdown. A tile stored by pointAt makes later calls wait until
 * isCameraAtTile confirms it. Steps that wait on jumpStage, choiceMade, attackTarget or a unit
 * count leave the index unchanged until their condition holds. startPlay, startLevel and showTitle
 * switch the shared state byte, and showTitle sets currentLevelId to -1 so no further step runs.
 */
import java.util.Vector;

/**
 * Keeps the state that the script steps share. A field written by one step, such as jumpStage,
 * choiceMade or banner, is often what a later step tests or uses, so reordering steps can leave
 * that later step waiting forever or reading a null.
 */
public final class Battle extends GameState {

    /**
     * Set true by the win checks in modes 2, 6, 8, 9 and 10 once their end condition holds;
     * nothing shown here sets it back to false.
     */
    private boolean levelWon;
    public int originX, height, originY, baseY;
    public byte fadeLevel;
    public Sprite cursor2;
    public static String[] strings;
    public static short[] shortValues;
    public static final byte[][] byteTables;
    public long tickStart, tickEnd;

    public static final int[] colorPalette;
    public int turnIndex;
    public int moveCount;
    public Sprite leftPanel;

    public Sprite healthBarSprite, sparkSprite, damageSprite;

    public int cursorX2, cursorY;

    /**
     * Code written by the script: 0 by mode 0 step 34, 10 by showTitle, 11 when the tutorial is
     * skipped, 14 at the end of mode 10, 20 by startLevel and 21 whenever jumpStage is reset to 0.
     * The failure check in advanceScript is skipped while it is 11.
     */
    public byte state;
    public long startTime;
    /**
     * Selects which sequence advanceScript runs; values 0 to 10 each have their own switch, and
     * any other value runs no step at all.
     */
    public int mode;
    /**
     * Set true together with dimmed when a step hands control to the player (startPlay and the
     * mode 0 drills), and cleared by the step that sees that phase's goal met.
     */
    public boolean active;
    /**
     * Elements are cast to Unit where they are read. startLevel empties the vector unless
     * resultCode is 6. Mode 7 step 8 reads element 1, so it needs at least two entries at that
     * point.
     */
    public Vector pieces;
    public long savedTick;
    /**
     * Zeroed by startLevel when resultCode is 6; in mode 9 after step 10 a value above 30 makes
     * the script call reset.
     */
    public short comboCount;
    /**
     * Index 0 is read for tile position, state and counts, and index 1 in mode 8, so those entries
     * must be filled before the steps that use them run.
     */
    public Unit[] castles;
    /**
     * Row 0 is scanned for its first unitCounts[0] entries by the failure check, so unitCounts[0]
     * must not exceed the length of that row.
     */
    public Unit[][] pieceGrid;
    public int[] unitCounts, pieceOffsets;
    public byte[][] cellCoords;
    /**
     * Mode 0 steps 47, 54 and 61 do not advance while this is non-null.
     */
    public Unit attackTarget;
    public Unit defender;
    /**
     * The script body runs only while this equals 1.
     */
    public byte phase;
    public boolean autoPlay;
    public int introTicks;
    public MenuItem banner;
    public boolean dimmed;
    public boolean introDone;
    public String heroName;
    /**
     * aiDelay is set to 4 or 12 by the steps and by startPlay. rank is the countdown checked at
     * the top of advanceScript: while it is positive, each call lowers it by one, and the step
     * runs only on the call that brings it to zero.
     */
    public int aiDelay, rank;
    public MenuItem mainItem;
    /**
     * Step index inside the current mode. Most steps add one, some jump to a fixed value, and -1,
     * set by showTitle, keeps every step from running.
     */
    public int currentLevelId;
    /**
     * When true, advanceScript runs no script step; it only moves from index 0 to 1 once while
     * setting autoPlay and state 11.
     */
    public boolean skipTutorial;
    /**
     * Tile most recently passed to pointAt. A value of -1 in targetCellX means no camera wait is
     * pending.
     */
    public int targetCellX, targetCellY;
    /**
     * Zeroed by showTitle, by startLevel and by mode 10 step 11 before they change state.
     */
    public int endPhase;
    private boolean playStarted;
    /**
     * Cleared by startLevel; the step right after each startLevel call returns without advancing
     * until this is true.
     */
    private boolean choiceMade;
    /**
     * Written next to each startLevel call. startLevel only checks whether it equals 6, in which
     * case pieces are kept and comboCount is zeroed instead of the vector being cleared.
     */
    private byte resultCode;
    /**
     * Prompt button built by the mode 0 drill steps; the building step does not show it, and the
     * following step adds it to GameState.layer.
     */
    public MenuItem currentItem;

    /**
     * During the mode 0 drills this is true only while the cursor cell (cursorX2, cursorY) equals
     * the cell the current step checks, and false otherwise.
     */
    private boolean canSelect;
    private boolean cancelled;
    public Unit commanderB;
    public Unit commanderA;
    public Unit baseSprite;
    public Unit enemyHero;
    /**
     * Set to 0 together with state 21. Later steps then wait for it to read 0 or 1 before moving
     * on, so the value that changes it decides when those steps resume.
     */
    public int jumpStage;
    private int barHeight;
    /**
     * Placed by pixel position in the drill steps. The pixel values used are 24 times the cell
     * later checked or pointed at; for example 288,192 pairs with cell 12,8.
     */
    private Sprite cursorSprite2;
    /**
     * Set true by mode 2 step 26 and mode 9 step 23. Cleared when those modes' win checks pass,
     * and at the start of modes 3 and 10.
     */
    private boolean ignoreKeys;

    // Keys compared against CheckTable.keys; a mismatch disables the guarded methods.
    public static int guardKey0 = 19347;
    /**
     * Each key guards a different set of methods: guardKey0 guards showTitle, guardKey2 guards
     * startPlay and pointAt, guardKey3 guards startLevel, and guardKey5 guards advanceScript.
     */
    public static int guardKey2 = 28308;
    public static int guardKey3 = 34299;
    public static int guardKey5 = 55137;

    // Runs one step of the scripted sequence for the current mode.
    private void advanceScript() throws Exception {
        // On a mismatch nothing in the call runs, so rank, the camera wait and currentLevelId all
        // stay as they were.
        if (guardKey5 != CheckTable.keys[5]) return;
        // Works as a delay between steps. With rank 3, the first call leaves 2 and returns, the
        // second leaves 1 and returns, and the third reaches 0 and falls through to run a step.
        // With rank 0 or below, the step runs at once.
        if (rank > 0) {
            rank--;
            if (rank > 0) {
                return;
            }
        }
        // Skipping the tutorial turns on autoPlay and state 11 the first time only, when the index
        // is 0, by moving it to 1. Every call with this flag set returns here, so no scripted step
        // ever runs.
        if (skipTutorial) {
            if (currentLevelId == 0) {
                autoPlay = true;
                introTicks = 0;
                state = 11;
                currentLevelId = 1;
            }
            return;
        }
        // Steps run only in phase 1 and only before showTitle has set the index to -1.
        if (phase == 1 && currentLevelId != -1) {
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
                    reset();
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
                // comboCount, a count above 30 also leads to reset.
                if (mode == 9 && currentLevelId > 10 && comboCount > 30) {
                    victory = false;
                }
                if (victory == false) {
                    reset();
                    return;
                }
            }

            // Mode 0 is the longest sequence. It introduces the commanders through labels, then
            // runs three drills from step 39 on. Each drill builds a button, shows it, waits for
            // the cursor to reach a given cell, and waits for attackTarget to clear. It ends at
            // step 64 with showTitle.
            if (mode == 0) {
                switch (currentLevelId) {
                    case 0:
                        currentLevelId++;
                        return;

                    // The opening steps of every mode follow this shape: add mainItem to the
                    // layer, set introDone, then pass a larger number to setScore before the index
                    // moves on.
                    case 1:
                        GameState.layer.add(mainItem);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 2:
                        introDone = true;
                        this.setScore(30);
                        currentLevelId++;
                        return;

                    // Setting jumpStage and barHeight to 0 with state 21 starts the sequence that
                    // later steps wait on through jumpStage.
                    case 3:
                        jumpStage = 0;
                        barHeight = 0;
                        state = 21;
                        currentLevelId++;
                        return;

                    case 4:
                        // Unit moves are issued with false as the third argument, and the index
                        // advances at once without waiting for the unit to arrive.
                        this.commanderB.moveTo(9, 4, false);
                        this.setScore(38);
                        currentLevelId++;
                        return;

                    case 5:
                        // Each narration step shows one string from GameState.getText through
                        // createLabel, passes 5 to setScore and advances by one. The two byte
                        // arguments vary from step to step, here 2,1 and then 0,-1.
                        this.createLabel(GameState.getText(129), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 6:
                        this.createLabel(GameState.getText(130), (byte) 0, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 7:
                        this.createLabel(GameState.getText(131), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 8:
                        this.createLabel(GameState.getText(132), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 9:
                        this.createLabel(GameState.getText(133), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 10:
                        this.createLabel(GameState.getText(134), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 11:
                        this.createLabel(GameState.getText(135), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 12:
                        this.createLabel(GameState.getText(136), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 13:
                        this.createLabel(GameState.getText(137), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(138), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 15:
                        this.createLabel(GameState.getText(139), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 16:
                        this.commanderB.moveTo(9, 15, false);
                        this.setScore(35);
                        currentLevelId++;
                        return;

                    case 17:
                        this.createLabel(GameState.getText(140), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 18:
                        this.commanderA.moveTo(9, 4, false);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 19:
                        this.createLabel(GameState.getText(141), (byte) 1, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(142), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(143), (byte) 1, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(144), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 23:
                        this.commanderA.moveTo(9, 12, false);
                        this.setScore(30);
                        currentLevelId++;
                        return;

                    // refreshSpeed is called without advancing, so while the index stays at 24,
                    // each call that reaches a step repeats it.
                    case 24:
                        this.refreshSpeed();
                        return;

                    // The level starts only once jumpStage is back to 0. resultCode is assigned
                    // after startLevel, so startLevel's check for 6 sees the value left by an
                    // earlier step, not 0.
                    case 25:
                        if (jumpStage == 0) {
                            this.startLevel((byte) 0);
                            resultCode = 0;
                            currentLevelId++;
                            return;
                        }
                        break;

                    // After startLevel has cleared choiceMade, this step does nothing until
                    // choiceMade is true. Then pointAt(11, 6) moves the index to 27 and makes step
                    // 27 wait for the camera.
                    case 26:
                        if (choiceMade == true) {
                            this.setScore(5);
                            this.pointAt(11, 6);
                            return;
                        }
                        break;

                    case 27:
                        introDone = true;
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 28:
                        this.baseSprite.moveTo(9, 5, false);
                        this.setScore(30);
                        currentLevelId++;
                        return;

                    case 29:
                        this.createLabel(GameState.getText(145), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 30:
                        this.createLabel(GameState.getText(146), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 31:
                        this.createLabel(GameState.getText(147), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 32:
                        this.baseSprite.moveTo(9, -1, false);
                        this.setScore(25);
                        currentLevelId++;
                        return;

                    case 33:
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    case 34:
                        // Restores Unit.moveSpeed to Unit.baseSpeed and sets state 0 before the
                        // drills; startPlay does the same reset when play begins.
                        this.aiDelay = 12;
                        Unit.moveSpeed = Unit.baseSpeed;
                        state = 0;
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 35:
                        this.createLabel(GameState.getText(148), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 36:
                        this.createLabel(GameState.getText(149), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // Builds a button from text 150 at the current height, shifts it right by its
                    // own width, and sets itself as the overlay before showing it. The index is
                    // left at 37.
                    case 37:
                        currentItem = this.createButton(null, GameState.getText(150), this.height, -1);
                        currentItem.setFlag((byte) 0, true);
                        currentItem.shakeX += currentItem.width;
                        currentItem.spareByte = 3;
                        currentItem.setOverlay(this);
                        GameState.layer.add(currentItem);
                        return;

                    case 38:
                        this.createLabel(GameState.getText(152), (byte) 2, (byte) -1);
                        this.setScore(5);
                        this.pointAt(10, 7);
                        return;

                    // Builds the drill prompt but does not add it to the layer; step 40 adds it.
                    // canSelect starts false so nothing is selectable until the cursor check in
                    // step 41 passes.
                    case 39:
                        currentItem = this.createButton(null, GameState.getText(151), this.height >> 1, -1);
                        canSelect = false;
                        currentItem.setFlag((byte) 0, true);
                        currentItem.spareByte = 1;
                        currentItem.setOverlay((GameState) null);
                        currentLevelId++;
                        return;

                    // Shows the prompt and places cursorSprite2 at 288,192, which is 24 times the
                    // cell 12,8 that step 41 tests. The index is not advanced here.
                    case 40:
                        GameState.layer.add(currentItem);
                        dimmed = true;
                        active = true;
                        cursorSprite2.setPixelPosition(288, 192);
                        this.setScore(10);
                        return;

                    // Only recomputes canSelect, true on cell 12,8 and false elsewhere; the index
                    // stays at 41.
                    case 41:
                        if (cursorX2 == 12 && cursorY == 8) {
                            canSelect = true;
                        } else {
                            canSelect = false;
                        }
                        return;

                    case 42:
                        this.createLabel(GameState.getText(153), (byte) 2, (byte) -1);
                        active = false;
                        dimmed = false;
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 43:
                        currentItem = this.createButton(null, GameState.getText(151), this.height >> 1, -1);
                        canSelect = false;
                        currentItem.setFlag((byte) 0, true);
                        currentItem.spareByte = 1;
                        currentItem.setOverlay((GameState) null);
                        currentLevelId++;
                        return;

                    case 44:
                        GameState.layer.add(currentItem);
                        cursorSprite2.setPixelPosition(264, 144);
                        dimmed = true;
                        active = true;
                        this.setScore(10);
                        return;

                    case 45:
                        if (cursorX2 == 11 && cursorY == 6) {
                            canSelect = true;
                        } else {
                            canSelect = false;
                        }
                        return;

                    // Steps 46, 53 and 60 do nothing and leave the index where it is.
                    case 46:
                        return;

                    // Waits while attackTarget is set. Once it is null, control is taken back
                    // (active and dimmed cleared) and the index moves on.
                    case 47:
                        if (attackTarget != null) {
                            return;
                        }
                        active = false;
                        dimmed = false;
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    case 48:
                        this.createLabel(GameState.getText(154), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 49:
                        this.createLabel(GameState.getText(155), (byte) 2, (byte) 1);
                        this.pointAt(13, 8);
                        this.setScore(10);
                        return;

                    case 50:
                        currentItem = this.createButton(null, GameState.getText(151), this.height >> 1, -1);
                        canSelect = false;
                        currentItem.setFlag((byte) 0, true);
                        currentItem.spareByte = 1;
                        currentItem.setOverlay((GameState) null);
                        currentLevelId++;
                        return;

                    case 51:
                        cursorSprite2.setPixelPosition(264, 192);
                        GameState.layer.add(currentItem);
                        dimmed = true;
                        active = true;
                        this.setScore(10);
                        return;

                    case 52:
                        if (cursorX2 == 11 && cursorY == 8) {
                            canSelect = true;
                        } else {
                            canSelect = false;
                        }
                        return;

                    case 53:
                        return;

                    case 54:
                        if (attackTarget != null) {
                            return;
                        }
                        this.setScore(15);
                        active = false;
                        dimmed = false;
                        currentLevelId++;
                        return;

                    // Sets enemyHero's side to 0 before the third drill, which uses cursor pixel
                    // 264,168 and checks cell 11,7.
                    case 55:
                        this.enemyHero.side = 0;
                        this.createLabel(GameState.getText(156), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 56:
                        this.pointAt(8, 7);
                        this.setScore(5);
                        return;

                    case 57:
                        currentItem = this.createButton(null, GameState.getText(151), this.height >> 1, -1);
                        canSelect = false;
                        currentItem.setFlag((byte) 0, true);
                        currentItem.spareByte = 1;
                        currentItem.setOverlay((GameState) null);
                        currentLevelId++;
                        return;

                    case 58:
                        cursorSprite2.setPixelPosition(264, 168);
                        GameState.layer.add(currentItem);
                        dimmed = true;
                        active = true;
                        this.setScore(10);
                        return;

                    case 59:
                        if (cursorX2 == 11 && cursorY == 7) {
                            canSelect = true;
                        } else {
                            canSelect = false;
                        }
                        return;

                    case 60:
                        return;

                    case 61:
                        if (attackTarget != null) {
                            return;
                        }
                        this.setScore(15);
                        active = false;
                        dimmed = false;
                        currentLevelId++;
                        return;

                    case 62:
                        this.createLabel(GameState.getText(157), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 63:
                        this.createLabel(GameState.getText(158), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // Clears cancelled, then showTitle sets the index to -1, which ends mode 0.
                    case 64:
                        cancelled = false;
                        showTitle();
                        break;
                }
                return;
            }

            // Mode 1 runs steps 0 to 2, jumps to 64 through 80, returns to step 3 for four pointAt
            // stops, then jumps from 7 to 13 to reach play at step 15.
            if (mode == 1) {
                switch (currentLevelId) {
                    case 0:
                        moveCount = 0;
                        currentLevelId++;
                        return;

                    case 1:
                        GameState.layer.add(mainItem);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    // The jump to 64 skips steps 3 to 63; those are reached later only through
                    // step 80.
                    case 2:
                        introDone = true;
                        this.setScore(30);
                        currentLevelId = 64;
                        return;

                    // pointAt advances the index itself, so steps 3 to 6 each move on by one after
                    // their camera wait: 3 to 4, and so on up to 7.
                    case 3:
                        this.pointAt(6, 3);
                        this.setScore(25);
                        return;

                    case 4:
                        this.pointAt(11, 8);
                        this.setScore(25);
                        return;

                    case 5:
                        this.pointAt(17, 5);
                        this.setScore(25);
                        return;

                    case 6:
                        this.pointAt(11, 16);
                        this.setScore(25);
                        return;

                    case 7:
                        this.setScore(10);
                        currentLevelId = 13;
                        return;

                    case 13:
                        this.createLabel(GameState.getText(164), (byte) 3, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(165), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 15:
                        this.startPlay();
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    // Waits until countUnits(-1, -1, 1) reports zero, then takes back control and
                    // moves on to the closing labels and showTitle.
                    case 16:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            dimmed = false;
                            active = false;
                            this.setScore(10);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 17:
                        this.createLabel(GameState.getText(166), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 18:
                        this.showTitle();
                        return;

                    // Steps 19 to 26 loop: 21, 23 and 26 jump back to 19, which calls
                    // cancelSelection and returns to the wait at step 16.
                    case 19:
                        this.cancelSelection();
                        currentLevelId = 16;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(247), (byte) 10, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 21:
                        currentLevelId = 19;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(248), (byte) 10, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 23:
                        currentLevelId = 19;
                        return;

                    case 24:
                        this.createLabel(GameState.getText(249), (byte) 10, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 25:
                        MenuItem notice = this.createButton(null, GameState.getText(250), this.width, 1000);
                        GameState.layer.add(notice);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // Adds 3 to the first count of castles[0] before going back to step 19.
                    case 26:
                        this.castles[0].counts[0] += 3;
                        currentLevelId = 19;
                        break;

                    case 64:
                        jumpStage = 0;
                        barHeight = 0;
                        state = 21;
                        currentLevelId++;
                        return;

                    case 65:
                        currentLevelId++;
                        return;

                    case 66:
                        setScore(5);
                        pointAt(9, 2);
                        return;

                    case 67:
                        setScore(15);
                        currentLevelId++;
                        return;

                    case 68:
                        createLabel(GameState.getText(159), (byte) 2, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 69:
                        createLabel(GameState.getText(160), (byte) 8, (byte) -1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 70:
                        createLabel(GameState.getText(161), (byte) 2, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 71:
                        commanderB.moveTo(9, 4, false);
                        setScore(15);
                        currentLevelId++;
                        return;

                    // Jumps from 72 to 76, skipping 73 to 75.
                    case 72:
                        createLabel(GameState.getText(162), (byte) 3, (byte) -1);
                        setScore(5);
                        currentLevelId = 76;
                        return;

                    case 76:
                        createLabel(GameState.getText(163), (byte) 2, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    // Repeats refreshSpeed without advancing while the index stays at 77.
                    case 77:
                        refreshSpeed();
                        break;

                    // resultCode is set to 1 after startLevel(0), so this startLevel call still
                    // uses the previous value to decide whether to clear pieces.
                    case 78:
                        if (jumpStage == 0) {
                            startLevel((byte) 0);
                            resultCode = 1;
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 79:
                        if (choiceMade == true) {
                            setScore(5);
                            pointAt(9, 2);
                            return;
                        }
                        break;

                    // Sends the script back to step 3 for the pointAt stops that lead into play.
                    case 80:
                        setScore(5);
                        currentLevelId = 3;
                        return;
                }
                return;
            }

            // Mode 2 shows an attack in scripted form, removes commanderB, then moves the cursor
            // to cell 7,0 and starts play at step 30. Step 31 checks the end condition.
            if (mode == 2) {
                switch (currentLevelId) {
                    case 0:
                        moveCount = 1;
                        currentLevelId++;
                        return;

                    case 1:
                        GameState.layer.add(mainItem);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 2:
                        introDone = true;
                        this.setScore(30);
                        currentLevelId++;
                        return;

                    case 3:
                        currentLevelId++;
                        return;

                    case 4:
                        currentLevelId++;
                        setScore(5);
                        return;

                    case 5:
                        this.createLabel(GameState.getText(167), (byte) 3, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // pointAt advances from 6 to 7, and the later pointAt steps likewise from 8 to
                    // 9 and from 10 to 11.
                    case 6:
                        this.pointAt(12, 8);
                        this.setScore(20);
                        return;

                    case 7:
                        this.createLabel(GameState.getText(168), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 8:
                        this.pointAt(9, 12);
                        this.createLabel(GameState.getText(169), (byte) 3, (byte) -1);
                        this.setScore(15);
                        return;

                    case 9:
                        baseSprite.moveTo(6, 12, false);
                        this.setScore(25);
                        currentLevelId++;
                        return;

                    case 10:
                        pointAt(12, 10);
                        baseSprite.moveTo(12, 10, false);
                        setScore(32);
                        return;

                    // Expects a unit at tile 11,10; findUnitAt's result is used without a null
                    // check, so steps 11 and 12 need that unit to be there.
                    case 11:
                        Unit unit = this.findUnitAt(11, 10, (byte) 0, (byte) -1);
                        unit.startFlash(400);
                        this.addWidget(sparkSprite, unit.posX, unit.posY, 0, 0, 2, 50);
                        setScore(10);
                        currentLevelId++;
                        return;

                    // Shows damageSprite and healthBarSprite at the unit's position, with
                    // healthBarSprite offset by -3 in the fourth widget argument, before removing
                    // the unit.
                    case 12:
                        unit = this.findUnitAt(11, 10, (byte) 0, (byte) -1);
                        this.addWidget(damageSprite, unit.posX, unit.posY, 0, 0, 1, 50);
                        this.addWidget(healthBarSprite, unit.posX, unit.posY, 0, -3, 1, 100);
                        unit.remove();
                        setScore(15);
                        currentLevelId++;
                        return;

                    case 13:
                        commanderB.startFlash(400);
                        this.addWidget(sparkSprite, commanderB.posX, commanderB.posY, 0, 0, 2, 50);
                        setScore(10);
                        currentLevelId++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(170), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 15:
                        this.createLabel(GameState.getText(171), (byte) 9, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 16:
                        this.createLabel(GameState.getText(172), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 17:
                        this.createLabel(GameState.getText(173), (byte) 9, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 18:
                        this.createLabel(GameState.getText(174), (byte) 3, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 19:
                        this.createLabel(GameState.getText(175), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 20:
                        this.commanderB.moveTo(19, 9, false);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(176), (byte) 3, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(177), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // commanderB is removed and then set to null, so later mode 2 steps cannot
                    // reach the removed unit through this field.
                    case 23:
                        this.createLabel(GameState.getText(178), (byte) 3, (byte) 1);
                        this.commanderB.remove();
                        this.commanderB = null;
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // Jumps from 24 to 26, skipping the refreshSpeed step at 25.
                    case 24:
                        currentLevelId = 26;
                        return;

                    case 25:
                        this.refreshSpeed();
                        return;

                    // Once jumpStage is 0, keys are ignored and the cursor is placed at pixel
                    // 168,0, which is 24 times cell 7,0, the tile pointed at by step 27.
                    case 26:
                        if (jumpStage == 0) {
                            ignoreKeys = true;

                            cursorSprite2.setPixelPosition(168, 0);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 27:
                        pointAt(7, 0);
                        setScore(30);
                        return;

                    case 28:
                        this.createLabel(GameState.getText(179), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // Points at castles[0]'s tile; castles[0] must be set by this point.
                    case 29:
                        pointAt(this.castles[0].tileX, this.castles[0].tileY);
                        setScore(30);
                        return;

                    case 30:
                        this.startPlay();
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    // A unit on tile 7,0 with state 2 is removed, unless its nameIndex is 15. In
                    // that case it is moved off the grid to row -1 and becomes baseSprite.
                    case 31:
                        unit = this.findUnitAt(7, 0, (byte) 0, (byte) 0);
                        if (unit != null && unit.state == 2) {
                            if (unit.nameIndex != 15) {
                                unit.remove();
                            } else {
                                unit.setPosition(7, -1);
                                this.baseSprite = unit;
                            }
                        }
                        // Play ends when countUnits(-1, -1, 1) is zero, or when countUnits(-1, -1,
                        // 0) is exactly 1 and baseSprite sits on row -1, as the step above
                        // arranges. Otherwise the index stays at 31.
                        if (this.countUnits(-1, -1, (byte) 1) == 0 || (this.countUnits(-1, -1, (byte) 0) == 1 && baseSprite.tileY == -1)) {
                            levelWon = true;
                            active = false;
                            dimmed = false;
                            this.setScore(30);
                            currentLevelId++;
                            ignoreKeys = false;
                            return;
                        }
                        break;

                    case 32:
                        this.createLabel(GameState.getText(180), (byte) 3, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 33:
                        this.createLabel(GameState.getText(181), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 34:
                        this.showTitle();
                        return;

                    // Steps 41 to 43 loop back to the end check at 31 after cancelSelection.
                    case 41:
                        this.cancelSelection();
                        currentLevelId = 31;
                        return;

                    case 42:
                        this.createLabel(GameState.getText(251), (byte) 10, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 43:
                        currentLevelId = 41;
                        break;
                }
                return;
            }

            // Mode 3 starts with the jump sequence, then labels and unit moves. It starts a level
            // at step 25, adds two units at tile 0,13 at step 34, and starts play at step 43.
            if (mode == 3) {
                switch (currentLevelId) {
                    case 0:
                        ignoreKeys = false;
                        moveCount = 0;
                        currentLevelId++;
                        return;

                    case 1:
                        GameState.layer.add(mainItem);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 2:
                        aiDelay = 12;
                        introDone = true;
                        this.setScore(20);
                        currentLevelId++;
                        return;

                    case 3:
                        jumpStage = 0;
                        barHeight = 0;
                        state = 21;
                        currentLevelId++;
                        return;

                    // Moves on only when jumpStage has become 1 after step 3 reset it to 0.
                    case 4:
                        if (jumpStage == 1) {
                            currentLevelId++;
                            this.setScore(5);
                            return;
                        }
                        break;

                    // Jumps from 5 to 8, skipping 6 and 7.
                    case 5:
                        baseSprite.moveTo(10, 4, false);
                        this.setScore(25);
                        currentLevelId = 8;
                        return;

                    case 8:
                        this.createLabel(GameState.getText(182), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 9:
                        this.createLabel(GameState.getText(183), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 10:
                        this.createLabel(GameState.getText(184), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 11:
                        this.createLabel(GameState.getText(185), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 12:
                        commanderB.moveTo(9, 4, false);
                        this.setScore(25);
                        currentLevelId++;
                        return;

                    case 13:
                        this.createLabel(GameState.getText(186), (byte) 1, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(187), (byte) 0, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 15:
                        this.createLabel(GameState.getText(188), (byte) 5, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 16:
                        enemyHero.moveTo(10, 6, false);
                        this.setScore(20);
                        currentLevelId++;
                        return;

                    case 17:
                        this.createLabel(GameState.getText(189), (byte) 5, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 18:
                        this.createLabel(GameState.getText(190), (byte) 0, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 19:
                        this.createLabel(GameState.getText(191), (byte) 5, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(192), (byte) 0, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(193), (byte) 5, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(194), (byte) 0, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 23:
                        this.refreshSpeed();
                        return;

                    case 24:
                        if (jumpStage == 0) {
                            currentLevelId++;
                            return;
                        }
                        break;

                    // Sets resultCode 3 only after startLevel(0) has run. pointAt(9, 17) then
                    // advances to 26 and holds it for the camera.
                    case 25:
                        this.startLevel((byte) 0);
                        resultCode = 3;
                        this.pointAt(9, 17);
                        return;

                    // aiDelay is lowered to 4 for the following steps, and step 32 raises it back
                    // to 12.
                    case 26:
                        if (choiceMade) {
                            aiDelay = 4;
                            setScore(5);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 27:
                        introDone = true;
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 28:
                        jumpStage = 0;
                        barHeight = 0;
                        state = 21;
                        currentLevelId++;
                        return;

                    case 29:
                        pointAt(0, 5);
                        setScore(35);
                        return;

                    case 30:
                        pointAt(18, 4);
                        setScore(35);
                        return;

                    case 31:
                        createLabel(GameState.getText(195), (byte) 0, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 32:
                        createLabel(GameState.getText(196), (byte) 1, (byte) 1);
                        setScore(5);
                        aiDelay = 12;
                        currentLevelId++;
                        return;

                    case 33:
                        pointAt(0, 13);
                        setScore(35);
                        return;

                    // Creates two units at tile 0,13 and sends them toward 4,17 and 5,16. The
                    // second replaces commanderA and gets health 20.
                    case 34:
                        Unit.create((byte) 1, (byte) 0, 0, 13, (byte) 24).moveTo(4, 17, false);
                        commanderA = Unit.create((byte) 6, (byte) 0, 0, 13, (byte) 25);
                        commanderA.moveTo(5, 16, false);
                        commanderA.health = 20;
                        setScore(28);
                        currentLevelId++;
                        return;

                    case 35:
                        pointAt(7, 17);
                        setScore(20);
                        return;

                    // Jumps from 36 to 38, skipping 37.
                    case 36:
                        currentLevelId = 38;
                        return;

                    case 38:
                        createLabel(GameState.getText(197), (byte) 1, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 39:
                        createLabel(GameState.getText(198), (byte) 4, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 40:
                        createLabel(GameState.getText(199), (byte) 1, (byte) -1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 41:
                        createLabel(GameState.getText(200), (byte) 4, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 42:
                        refreshSpeed();
                        return;

                    // Play starts only once jumpStage is 0 again after the refreshSpeed step at
                    // 42.
                    case 43:
                        if (jumpStage == 0) {
                            aiDelay = 12;
                            startPlay();
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 44:
                        pointAt(9, 17);
                        setScore(15);
                        return;

                    case 45:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            dimmed = false;
                            active = false;
                            setScore(30);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 46:
                        this.showTitle();
                        break;
                }
                return;
            }

            // Mode 4 starts play at step 3 and waits at step 4. Steps 21 to 24 loop: 24 adds 500
            // to pieceOffsets[0], and 21 calls cancelSelection and returns to step 3, which runs
            // startPlay again.
            if (mode == 4) {
                switch (currentLevelId) {
                    case 0:
                        moveCount = 1;
                        currentLevelId++;
                        return;

                    case 1:
                        GameState.layer.add(mainItem);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 2:
                        aiDelay = 12;
                        introDone = true;
                        this.setScore(20);
                        currentLevelId++;
                        return;

                    case 3:
                        aiDelay = 12;
                        startPlay();
                        currentLevelId++;
                        return;

                    case 4:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            active = false;
                            this.setScore(30);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 5:
                        this.showTitle();
                        return;

                    case 21:
                        this.cancelSelection();
                        currentLevelId = 3;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(252), (byte) 10, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 23:
                        MenuItem notice = this.createButton(null, GameState.getText(253), this.width, 1000);
                        GameState.layer.add(notice);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 24:
                        pieceOffsets[0] += 500;
                        currentLevelId = 21;
                        break;
                }
                return;
            }

            // Mode 5 is short: 2 jumps to 27, 28 jumps to 45, play starts at 45, and 46 jumps to
            // 64 for showTitle once countUnits(-1, -1, 1) is zero.
            if (mode == 5) {
                switch (currentLevelId) {
                    case 0:
                        moveCount = 0;
                        currentLevelId++;
                        return;

                    case 1:
                        GameState.layer.add(mainItem);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 2:
                        introDone = true;
                        this.setScore(20);
                        currentLevelId = 27;
                        return;

                    case 27:
                        this.createLabel(GameState.getText(201), (byte) 0, (byte) 1);
                        currentLevelId++;
                        this.setScore(5);
                        return;

                    case 28:
                        this.createLabel(GameState.getText(202), (byte) 1, (byte) -1);
                        this.setScore(5);
                        currentLevelId = 45;
                        return;

                    case 45:
                        startPlay();
                        currentLevelId++;
                        return;

                    case 46:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            active = false;
                            this.setScore(30);
                            currentLevelId = 64;
                            return;
                        }
                        break;

                    case 64:
                        this.showTitle();
                        break;
                }
                return;
            }

            // Mode 6 runs the jump sequence, four pointAt stops, a startLevel at 14, and play from
            // 21. It ends when countUnits(2, -1, 1) reaches zero.
            if (mode == 6) {
                switch (currentLevelId) {
                    case 0:
                        GameState.layer.add(mainItem);
                        moveCount = 0;
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 1:
                        introDone = true;
                        this.setScore(20);
                        currentLevelId++;
                        return;

                    case 2:
                        jumpStage = 0;
                        barHeight = 0;
                        state = 21;
                        currentLevelId++;
                        return;

                    // Holds at step 3 until jumpStage has become 1.
                    case 3:
                        if (jumpStage == 1) {
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 4:
                        currentLevelId++;
                        return;

                    case 5:
                        this.pointAt(5, 9);
                        this.setScore(15);
                        return;

                    // aiDelay is lowered to 4 here and raised back to 12 at step 15.
                    case 6:
                        aiDelay = 4;
                        pointAt(1, 3);
                        setScore(30);
                        return;

                    case 7:
                        pointAt(9, 3);
                        setScore(30);
                        return;

                    case 8:
                        pointAt(5, 9);
                        setScore(30);
                        return;

                    case 9:
                        createLabel(GameState.getText(203), (byte) 0, (byte) -1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 10:
                        createLabel(GameState.getText(204), (byte) 1, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 11:
                        currentLevelId++;
                        return;

                    case 12:
                        createLabel(GameState.getText(205), (byte) 0, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 13:
                        refreshSpeed();
                        return;

                    // resultCode 4 is written after startLevel(0), as in modes 0, 1 and 3.
                    case 14:
                        if (jumpStage == 0) {
                            this.startLevel((byte) 0);
                            resultCode = 4;
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 15:
                        if (choiceMade) {
                            aiDelay = 12;
                            setScore(5);
                            pointAt(13, 16);
                            return;
                        }
                        break;

                    case 16:
                        introDone = true;
                        this.setScore(25);
                        currentLevelId++;
                        return;

                    case 17:
                        this.pointAt(3, 1);
                        setScore(30);
                        return;

                    case 18:
                        createLabel(GameState.getText(206), (byte) 0, (byte) -1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 19:
                        createLabel(GameState.getText(207), (byte) 2, (byte) -1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 20:
                        pointAt(13, 16);
                        setScore(30);
                        return;

                    case 21:
                        startPlay();
                        currentLevelId++;
                        return;

                    // This mode's end check passes 2 as the first argument of countUnits, unlike
                    // the -1 used elsewhere.
                    case 22:
                        if (this.countUnits(2, -1, (byte) 1) == 0) {
                            levelWon = true;
                            active = false;
                            this.setScore(30);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 23:
                        this.showTitle();
                        break;
                }
                return;
            }

            // Mode 7 is a series of waves. Each wave creates seven units, points at a tile, gives
            // control back to the player, and waits for countUnits(-1, -1, 1) to reach zero. A
            // scripted fight follows at steps 24 to 38.
            if (mode == 7) {
                switch (currentLevelId) {
                    case 0:
                        moveCount = 1;
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 1:
                        GameState.layer.add(mainItem);
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    case 2:
                        introDone = true;
                        this.setScore(20);
                        currentLevelId++;
                        return;

                    case 3:
                        createLabel(GameState.getText(208), (byte) 1, (byte) 1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 4:
                        createLabel(GameState.getText(209), (byte) 0, (byte) -1);
                        setScore(5);
                        currentLevelId++;
                        return;

                    case 5:
                        startPlay();
                        currentLevelId++;
                        return;

                    // Waits for castles[0].state to equal 2, then pointAt(10, 14) advances to step
                    // 7.
                    case 6:
                        if (castles[0].state == 2) {
                            active = false;
                            pointAt(10, 14);
                            setScore(15);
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
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    // Points at the tile of element 1 of pieces, so pieces must hold at least two
                    // Unit entries here.
                    case 8:
                        pointAt(((Unit) pieces.elementAt(1)).tileX, ((Unit) pieces.elementAt(1)).tileY);
                        active = true;
                        setScore(15);
                        return;

                    case 9:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            dimmed = false;
                            active = false;
                            this.setScore(35);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 10:
                        pointAt(12, 10);
                        setScore(20);
                        return;

                    case 11:
                        Unit.create((byte) 9, (byte) 1, 10, 10, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 11, 11, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 13, 11, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 14, 11, (byte) -1);
                        Unit.create((byte) 9, (byte) 1, 12, 9, (byte) -1);
                        Unit.create((byte) 11, (byte) 1, 11, 10, (byte) -1);
                        Unit.create((byte) 11, (byte) 1, 12, 11, (byte) -1);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    // Steps 12 and 17 re-enable control before the pointAt at castles[0] that
                    // follows each new wave.
                    case 12:
                        dimmed = true;
                        active = true;
                        currentLevelId++;
                        return;

                    case 13:
                        pointAt(castles[0].tileX, castles[0].tileY);
                        setScore(25);
                        return;

                    case 14:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            dimmed = false;
                            active = false;
                            this.setScore(35);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 15:
                        pointAt(5, 5);
                        this.setScore(20);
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
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 17:
                        dimmed = true;
                        active = true;
                        currentLevelId++;
                        return;

                    case 18:
                        pointAt(castles[0].tileX, castles[0].tileY);
                        setScore(25);
                        return;

                    case 19:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            dimmed = false;
                            active = false;
                            this.setScore(35);
                            this.o();
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 20:
                        jumpStage = 0;
                        barHeight = 0;
                        state = 21;
                        currentLevelId++;
                        return;

                    // resultCode 5 is set before startLevel(1) here, so startLevel sees 5 and
                    // clears pieces.
                    case 21:
                        if (jumpStage == 1) {
                            resultCode = 5;
                            this.startLevel((byte) 1);
                            currentLevelId++;
                            return;
                        }
                        break;

                    // Sets state 21 again before pointAt(4, 3) advances to 23.
                    case 22:
                        if (choiceMade) {
                            aiDelay = 12;
                            state = 21;
                            setScore(5);
                            pointAt(4, 3);
                            return;
                        }
                        break;

                    case 23:
                        introDone = true;
                        this.setScore(25);
                        currentLevelId++;
                        return;

                    case 24:
                        commanderA.moveTo(4, 5, false);
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 25:
                        enemyHero.moveTo(4, 4, false);
                        this.setScore(6);
                        currentLevelId++;
                        return;

                    case 26:
                        enemyHero.startFlash(400);
                        this.addWidget(sparkSprite, enemyHero.posX, enemyHero.posY, 0, 0, 2, 50);
                        setScore(10);
                        currentLevelId++;
                        return;

                    case 27:
                        commanderB.moveTo(3, 5, false);
                        this.setScore(6);
                        currentLevelId++;
                        return;

                    // Steps 28 and 29 flash commanderA, then show the damage widgets at its
                    // position and remove it.
                    case 28:
                        commanderA.startFlash(400);
                        this.addWidget(sparkSprite, enemyHero.posX, enemyHero.posY, 0, 0, 2, 50);
                        setScore(10);
                        currentLevelId++;
                        return;

                    case 29:
                        this.addWidget(damageSprite, commanderA.posX, commanderA.posY, 0, 0, 1, 50);
                        this.addWidget(healthBarSprite, commanderA.posX, commanderA.posY, 0, -3, 1, 100);
                        commanderA.remove();
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    case 30:
                        this.createLabel(GameState.getText(210), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 31:
                        this.createLabel(GameState.getText(211), (byte) 1, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 32:
                        this.createLabel(GameState.getText(212), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 33:
                        this.createLabel(GameState.getText(213), (byte) 1, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 34:
                        this.createLabel(GameState.getText(214), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 35:
                        this.createLabel(GameState.getText(215), (byte) 1, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 36:
                        this.createLabel(GameState.getText(216), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 37:
                        this.createLabel(GameState.getText(217), (byte) 1, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 38:
                        this.addWidget(damageSprite, enemyHero.posX, enemyHero.posY, 0, 0, 1, 50);
                        this.addWidget(healthBarSprite, enemyHero.posX, enemyHero.posY, 0, -3, 1, 100);
                        enemyHero.remove();
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    case 39:
                        this.createLabel(GameState.getText(218), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 40:
                        this.refreshSpeed();
                        return;

                    // showTitle runs only once jumpStage is 0; until then the index stays at 41.
                    case 41:
                        if (jumpStage == 0) {
                            this.showTitle();
                            return;
                        }
                        break;

                    // Steps 45 to 47 loop back to the wave end check at 19 after cancelSelection.
                    case 45:
                        this.cancelSelection();
                        currentLevelId = 19;
                        return;

                    case 46:
                        this.createLabel(GameState.getText(254), (byte) 10, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 47:
                        currentLevelId = 45;
                        break;
                }
                return;
            }

            // Mode 8 points at both castles, starts play at step 7, waits for countUnits(12, -1,
            // 1) to reach zero, then runs the jump sequence and a long run of labels before
            // showTitle.
            if (mode == 8) {
                switch (currentLevelId) {
                    case 0:
                        moveCount = 1;
                        GameState.layer.add(mainItem);
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    case 1:
                        introDone = true;
                        this.setScore(20);
                        currentLevelId++;
                        return;

                    // Reads castles[1], so that entry must exist in mode 8.
                    case 2:
                        this.pointAt(this.castles[1].tileX, this.castles[1].tileY);
                        setScore(25);
                        return;

                    case 3:
                        this.createLabel(GameState.getText(219), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 4:
                        this.createLabel(GameState.getText(220), (byte) 7, (byte) 3);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 5:
                        this.createLabel(GameState.getText(221), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 6:
                        this.pointAt(this.castles[0].tileX, this.castles[0].tileY);
                        this.setScore(25);
                        return;

                    case 7:
                        this.startPlay();
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 8:
                        if (this.countUnits(12, -1, (byte) 1) == 0) {
                            levelWon = true;
                            this.dimmed = false;
                            this.active = false;
                            this.setScore(25);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 9:
                        dimmed = false;
                        active = false;
                        jumpStage = 0;
                        barHeight = 0;
                        state = 21;
                        currentLevelId++;
                        return;

                    // Holds at step 10 until jumpStage has become 1 after step 9 reset it.
                    case 10:
                        if (jumpStage == 1) {
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 11:
                        this.createLabel(GameState.getText(222), (byte) 7, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 12:
                        this.createLabel(GameState.getText(223), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 13:
                        this.createLabel(GameState.getText(224), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 14:
                        this.createLabel(GameState.getText(225), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 15:
                        this.createLabel(GameState.getText(226), (byte) 5, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 16:
                        this.createLabel(GameState.getText(227), (byte) 3, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 17:
                        this.createLabel(GameState.getText(228), (byte) 0, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 18:
                        this.createLabel(GameState.getText(229), (byte) 6, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 19:
                        this.createLabel(GameState.getText(230), (byte) 4, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(231), (byte) 4, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(232), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 22:
                        this.refreshSpeed();
                        return;

                    // showTitle runs only when jumpStage is 0; otherwise the index stays at 23.
                    case 23:
                        if (jumpStage == 0) {
                            this.showTitle();
                        }
                        break;
                }
                return;
            }

            // Mode 9 starts play, then at step 10 starts a level that keeps pieces (resultCode 6).
            // It builds a new banner at step 23, starts play again at step 28, and at step 29
            // checks for a win at tile 0,13.
            if (mode == 9) {
                switch (currentLevelId) {
                    case 0:
                        moveCount = 1;
                        GameState.layer.add(mainItem);
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    // Jumps from 1 to 3, skipping 2.
                    case 1:
                        introDone = true;
                        this.setScore(20);
                        currentLevelId = 3;
                        return;

                    case 3:
                        this.pointAt(8, 3);
                        this.setScore(35);
                        return;

                    case 4:
                        this.createLabel(GameState.getText(233), (byte) 4, (byte) 2);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // pointAt moves the index from 5 to 6 before break, so this step advances even
                    // though it ends in break.
                    case 5:
                        this.pointAt(this.castles[0].tileX, this.castles[0].tileY);
                        this.setScore(25);
                        this.createLabel(GameState.getText(234), (byte) 0, (byte) -1);
                        break;

                    case 6:
                        this.startPlay();
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 7:
                        if (this.countUnits(-1, -1, (byte) 1) == 0) {
                            dimmed = false;
                            active = false;
                            this.setScore(33);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 8:
                        dimmed = false;
                        active = false;
                        currentLevelId++;
                        return;

                    case 9:
                        currentLevelId++;
                        return;

                    // resultCode 6 is set before startLevel(1), so startLevel keeps the pieces
                    // vector and zeroes comboCount. That restarts the count the failure check
                    // compares with 30.
                    case 10:
                        resultCode = 6;
                        this.startLevel((byte) 1);
                        currentLevelId++;
                        return;

                    // Points at 7,7 and also sets baseSprite to that tile; baseSprite must be
                    // non-null here.
                    case 11:
                        if (this.choiceMade) {
                            aiDelay = 12;
                            setScore(5);
                            pointAt(7, 7);
                            baseSprite.setPosition(7, 7);
                            return;
                        }
                        break;

                    case 12:
                        introDone = true;
                        this.setScore(20);
                        currentLevelId = 18;
                        return;

                    case 18:
                        this.createLabel(GameState.getText(235), (byte) 0, (byte) 2);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // startShake(600) runs as a single step, and the index moves on at once.
                    case 19:
                        this.startShake(600);
                        this.setScore(20);
                        currentLevelId++;
                        return;

                    case 20:
                        this.createLabel(GameState.getText(236), (byte) 5, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 21:
                        this.createLabel(GameState.getText(237), (byte) 2, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 22:
                        this.createLabel(GameState.getText(238), (byte) 3, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // Builds a new banner from heroName and text 125, which startPlay at step 28
                    // will show. The cursor goes to pixel 0,312, which is 24 times cell 0,13, the
                    // tile passed to pointAt.
                    case 23:
                        ignoreKeys = true;
                        banner = this.createButton(heroName, GameState.getText(125), this.height, -1);
                        cursorSprite2.setPixelPosition(0, 312);
                        this.pointAt(0, 13);
                        this.setScore(20);
                        return;

                    case 24:
                        this.createLabel(GameState.getText(239), (byte) 3, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // Jumps from 25 to 27, so the refreshSpeed step at 26 is skipped.
                    case 25:
                        this.createLabel(GameState.getText(240), (byte) 0, (byte) -1);
                        this.setScore(5);
                        currentLevelId = 27;
                        return;

                    case 26:
                        this.refreshSpeed();
                        return;

                    case 27:
                        if (jumpStage == 0) {
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 28:
                        this.startPlay();
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    // Wins when the unit on tile 0,13 has state 2 and type 13, or when
                    // countUnits(-1, -1, 1) is zero. Otherwise the index stays at 29.
                    case 29:
                        Unit unit = this.findUnitAt(0, 13, (byte) 0, (byte) 0);
                        if ((unit != null && unit.state == 2 && unit.type == 13) || this.countUnits(-1, -1, (byte) 1) == 0) {
                            levelWon = true;
                            dimmed = false;
                            active = false;
                            ignoreKeys = false;
                            this.setScore(25);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 30:
                        this.showTitle();
                        return;

                    // Steps 45 to 47 loop back to the check at 29 after cancelSelection.
                    case 45:
                        this.cancelSelection();
                        currentLevelId = 29;
                        return;

                    case 46:
                        this.createLabel(GameState.getText(248), (byte) 10, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 47:
                        currentLevelId = 45;
                        break;
                }
                return;
            }

            // Mode 10 is a closing sequence: labels, play from step 6 until countUnits(12, -1, 1)
            // is zero, then text lines and state 14.
            if (mode == 10) {
                switch (currentLevelId) {
                    case 0:
                        ignoreKeys = false;
                        moveCount = 0;
                        GameState.layer.add(mainItem);
                        this.setScore(15);
                        currentLevelId++;
                        return;

                    case 1:
                        introDone = true;
                        this.setScore(20);
                        currentLevelId++;
                        return;

                    case 2:
                        this.createLabel(GameState.getText(241), (byte) 0, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 3:
                        this.createLabel(GameState.getText(242), (byte) 4, (byte) 2);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 4:
                        this.createLabel(GameState.getText(243), (byte) 2, (byte) -1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 5:
                        this.createLabel(GameState.getText(244), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 6:
                        this.startPlay();
                        this.setScore(10);
                        currentLevelId++;
                        return;

                    case 7:
                        if (this.countUnits(12, -1, (byte) 1) == 0) {
                            levelWon = true;
                            this.dimmed = false;
                            this.active = false;
                            this.setScore(30);
                            currentLevelId++;
                            return;
                        }
                        break;

                    case 8:
                        this.createLabel(GameState.getText(245), (byte) 0, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 9:
                        this.createLabel(GameState.getText(246), (byte) 7, (byte) 3);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    // Dims the view and starts text lines from string 126 before the final state
                    // change.
                    case 10:
                        dimmed = true;
                        this.startTextLines(GameState.getText(126));
                        currentLevelId++;
                        return;

                    // Moves the index to 12, which has no case in this switch, so later calls in
                    // mode 10 run no step.
                    case 11:
                        endPhase = 0;
                        state = 14;
                        currentLevelId++;
                        return;

                    // Steps 45 to 47 loop back to the end check at 7 after cancelSelection.
                    case 45:
                        this.cancelSelection();
                        currentLevelId = 7;
                        return;

                    case 46:
                        this.createLabel(GameState.getText(251), (byte) 10, (byte) 1);
                        this.setScore(5);
                        currentLevelId++;
                        return;

                    case 47:
                        currentLevelId = 45;
                        break;
                }
                return;
            }
        }
    }

    /**
     * Hands control to the player. It drops mainItem, sets aiDelay to 12, restores Unit.moveSpeed,
     * shows banner with flag 0 on and flag 1 off, and sets playStarted, active and dimmed. banner
     * must already be set, because it is used without a null check.
     */
    private void startPlay() {
        if (guardKey2 != CheckTable.keys[2]) return;
        mainItem = null;
        aiDelay = 12;
        Unit.moveSpeed = Unit.baseSpeed;
        banner.setFlag((byte) 0, true);
        banner.setFlag((byte) 1, false);
        GameState.layer.add(banner);
        playStarted = true;
        active = true;
        dimmed = true;
    }

    /**
     * Records the tile, selects it, and advances the index. On the next call, advanceScript holds
     * at the new step until isCameraAtTile(cellX, cellY) is true, then clears the target. For
     * example, pointAt(11, 6) at step 26 makes step 27 wait for that tile.
     */
    private void pointAt(int cellX, int cellY) {
        if (guardKey2 != CheckTable.keys[2]) return;
        this.targetCellX = cellX;
        this.targetCellY = cellY;
        this.selectTile(cellX, cellY);
        currentLevelId++;
    }

    /**
     * Shows a button with text 30 and value 3000, copies startTime into savedTick, clears endPhase
     * and sets state 10. Setting the index to -1 keeps advanceScript from running any further step
     * until the index is set again.
     */
    private void showTitle() {
        if (guardKey0 != CheckTable.keys[0]) return;
        GameState.layer.add(this.createButton(null, GameState.getText(30), this.height, 3000));
        this.savedTick = this.startTime;
        currentLevelId = -1;
        this.endPhase = 0;
        state = 10;
    }

    /**
     * Starts a level with startCount as moveCount and switches to state 20 with endPhase cleared.
     * choiceMade is cleared so the following script step waits.
     */
    private void startLevel(byte startCount) {
        if (guardKey3 != CheckTable.keys[3]) return;
        choiceMade = false;
        moveCount = startCount;
        // Value 6, used by mode 9 step 10, keeps the existing pieces and zeroes comboCount; any
        // other value empties the pieces vector and leaves comboCount alone.
        if (this.resultCode != 6) {
            this.pieces.removeAllElements();
        } else {
            comboCount = 0;
        }
        endPhase = 0;
        state = 20;
    }
}
