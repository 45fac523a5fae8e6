/*
 * Restores a battle from a saved byte record, writes save slots and a one-byte settings record,
 * builds the start, option, selection and record menus, and resolves an attack between two units.
 * readState consumes fields in one fixed order, so any saved record must follow exactly that
 * sequence. An attack runs in two steps: onPieceTouched stores the attacker and defender and picks
 * auto play or state 13, and finishTurn later handles deaths and level-ups and clears both
 * references. Most methods communicate through shared fields such as state, actionState,
 * actionStartMillis and the cursor sprite's frames rather than through return values.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

// Part of the Battle class: loading and saving game state and settings, menus,
// the record screen and attack handling.
public final class Battle extends GameState {
    public static byte flashState;
    public int originX;
    public int height;
    public int originY;
    public byte fadeLevel;
    public static int attackKey;
    public static int bufferLimit;
    /**
     * showStartMenu pairs these five labels with fonts[0..4], while showSelectionMenu pairs
     * optionLabels[i] with fonts[i + 5], so fonts needs at least twelve entries.
     */
    public String[] menuLabels = {GameState.getText(7), GameState.getText(8), GameState.getText(9), GameState.getText(10), GameState.getText(11)};
    public String[] optionLabels = {GameState.getText(12), GameState.getText(13), GameState.getText(14), GameState.getText(16), GameState.getText(17), GameState.getText(37), GameState.getText(38)};
    public String[] menuLabels2 = {GameState.getText(1), GameState.getText(2), GameState.getText(3), GameState.getText(4), GameState.getText(5), GameState.getText(6)};
    public static final byte[][] spriteFrames;
    public static final int[] colorPalette;
    public int moveCount;
    public Sprite cursorSprite;
    public Sprite sparkSprite;
    public Sprite damageSprite;
    public byte[][] tileLayout;
    public byte state;
    public long startTime;
    public int mode;
    public Unit selectedUnit;
    public byte[][] tileFlags;
    public boolean moving;
    public boolean animating;
    private boolean initialized;
    public Vector pieces;
    public byte count2;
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
    public Vector pendingActions;
    public Unit attackTarget;
    public Unit defender;
    public long attackStartTime;
    public boolean canPlay;
    public boolean actionPending;
    public boolean autoPlay;
    public int introTicks;
    public int damageStep;
    public Unit attacker;
    public Unit defender2;
    public boolean ready;
    public int aiPhase;
    public boolean locked;
    public byte[][] cellPairs;
    public Bitmap audio;
    public Bitmap[] fonts;
    public Vector eventQueue;
    public String[] optionNames;
    public byte[] optionIndex;
    public MenuItem recordHeader;
    public MenuItem recordBody;
    public int clipInset;
    public byte actionState;
    public long actionStartMillis;
    public int currentLevelId;
    public boolean hasSound;
    /**
     * Seven flags that readState restores from the save and setPhase sets to 1 through keyTable.
     */
    private byte[] flags = {0, 0, 0, 0, 0, 0, 0};
    /**
     * setPhase picks a row from its remapped phase and a column from matchIndex; rows 1 to 4 have
     * one entry, so for them matchIndex must be 0.
     */
    private byte[][] keyTable = {{0, 1, 2}, {3}, {4}, {5}, {6}};
    /**
     * Indexed by the flag index taken from keyTable; the chosen entry becomes currentLevelId.
     */
    private byte[] phaseValues = {20, 22, 24, 42, 22, 46, 46};
    private byte matchIndex;
    private Sprite cursorSprite2;
    private boolean ignoreKeys;
    // Integrity values; every method returns early when its value no longer matches the check table.
    public static int checkKey0 = 19347;
    public static int guard2 = 28308;
    public static int checkKey3 = 34299;
    public static int guard4 = 34340;
    public static int checkKey5 = 55137;
    public static int guard6 = 9629;
    public static int guard7 = 1977;

    private void readState(byte[] data) throws Exception {
        if (guard7 != CheckTable.guardValues[7]) {
            return;
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        fadeLevel = stream.readByte();
        mode = stream.readByte();
        count2 = stream.readByte();
        // The level is loaded from the mode byte before the rest of the header is read, so
        // setupLevel below runs on the loaded level.
        loadLevel(mode);
        currentPlayer = stream.readByte();
        stream.readByte();
        comboCount = stream.readShort();
        currentLevelId = stream.readShort();
        int levelType = 0;
        int needsSetup = 0;
        // Only modes 1, 3 and 6, and mode 9 with a level id above 7, need extra setup; they map to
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
        } else if (mode == 9 && currentLevelId > 7) {
            levelType = 6;
            needsSetup = 1;
        }
        if (needsSetup != 0) {
            // initialized is true only for the duration of the setupLevel call.
            initialized = true;
            setupLevel((byte) levelType);
            initialized = false;
        }
        aiPhase = stream.readByte();
        // count2 is read again after setup, and cellX, cellFlags, pieceOffsets and cellCoords must
        // each hold at least that many entries or the loop throws.
        count2 = stream.readByte();
        for (int idx = 0; idx < count2; idx++) {
            cellX[idx] = stream.readByte();
            cellFlags[idx] = stream.readByte();
            pieceOffsets[idx] = stream.readShort();
            cellCoords[idx][0] = stream.readByte();
            cellCoords[idx][1] = stream.readByte();
        }
        moveCount = stream.readByte();
        // One byte per cellPairs entry, written at the row and column named by that pair.
        for (int idx = 0; idx < cellPairs.length; idx++) {
            tileLayout[cellPairs[idx][0]][cellPairs[idx][1]] = stream.readByte();
        }
        // The grids are rebuilt with count2 rows before clearState runs, and the piece list starts
        // empty.
        pieceGrid = new Unit[count2][4];
        unitCounts = new int[count2];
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
            Unit unit;
            (unit = Unit.create(pieceType, pieceSide, pieceX, pieceY, stream.readByte())).state = pieceState;
            unit.experience = pieceExp;
            unit.setLevel(pieceLevel);
            unit.flags = pieceFlags;
            unit.applyModifiers();
            // Health and mobility are assigned after setLevel and applyModifiers, so the stored
            // values are the ones kept; health comes from a byte, so only -128 to 127 survive a
            // round trip.
            unit.health = (short) pieceHealth;
            unit.mobility = pieceMobility;
            unit.drawOffsetX = drawX;
            unit.drawOffsetY = drawY;
            for (int inner = 0; inner < 2; inner++) {
                unit.counts[inner] = stream.readByte();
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
        for (int idx = 0; idx < flags.length; idx++) {
            flags[idx] = stream.readByte();
        }
        hasSound = stream.readByte() != 0;
        // A zero byte sets ignoreKeys and is followed by two tile bytes, scaled by 24 to pixels;
        // bytes 3 and 5 place the cursor at (72, 120).
        ignoreKeys = stream.readByte() == 0;
        if (ignoreKeys) {
            cursorSprite2.setPosition(stream.readByte() * 24, stream.readByte() * 24);
        }
        stream.close();
        // Selection and camera jump to the current player's stored cell, so currentPlayer must be
        // below count2.
        selectTile(cellCoords[currentPlayer][0], cellCoords[currentPlayer][1]);
        setCameraToTile(cellCoords[currentPlayer][0], cellCoords[currentPlayer][1]);
    }

    private void saveSlot(int slot, GameState gameState) {
        if (guard2 != CheckTable.guardValues[2]) {
            return;
        }
        try {
            // If writing fails, the exception returns early, and the slot label, colour and
            // confirmation are all skipped.
            Screen.writeRecord("save", slot, buildSaveData());
            optionNames[slot] = formatSaveLabel(mode, comboCount);
            optionIndex[slot] = heroLevels[currentPlayer];
            recordBody.setWrappedText(null, optionNames[slot], originX, -1);
            // The colour index is the current player's hero level, which must be a valid index
            // into colorPalette.
            recordBody.textColor = colorPalette[optionIndex[slot]];
            recordBody.refresh();
            MenuItem menu;
            (menu = createButton((String) null, GameState.getText(10), height, 1000)).overlay = gameState;
            GameState.display.show(menu);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void loadSettings() {
        if (guard4 != CheckTable.guardValues[4]) {
            return;
        }
        try {
            // A missing or empty record throws and leaves Screen.options at whatever values they
            // already had.
            byte[] data = Screen.readRecord("settings", 0);
            // Each of the three options is stored as one bit of the first byte.
            for (int i = 0; i < 3; i++) {
                Screen.options[i] = (data[0] & 1 << i) != 0;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void saveSettings() {
        if (guard7 != CheckTable.guardValues[7]) {
            return;
        }
        try {
            byte[] data = new byte[1];
            // This is the inverse of loadSettings; options true, false, true give the byte 5.
            for (int i = 0; i < 3; i++) {
                if (Screen.options[i]) {
                    data[0] |= 1 << i;
                }
            }
            Screen.writeRecord("settings", 0, data);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void onPieceTouched(Unit attacker, Unit defender) {
        if (guard4 != CheckTable.guardValues[4]) {
            return;
        }
        // A defender in state 4 only gets a damage sprite; the attacker is not stored, and a
        // current player whose cellFlags entry is 0 moves on to action state 6, stamped with
        // startTime.
        if (defender.state == 4) {
            this.defender = defender;
            addWidget(damageSprite, this.defender.spriteX, this.defender.spriteY, 0, 0, 1, 50);
            cursorSprite.setFrames(spriteFrames[0]);
            if (cellFlags[currentPlayer] == 0) {
                actionStartMillis = startTime;
                actionState = 6;
                return;
            }
        } else {
            // Auto play is used only when option 0 is on and the defender still has health;
            // otherwise state 13 starts with damageStep reset.
            if (Screen.options[0] && defender.health > 0) {
                autoPlay = true;
                introTicks = 0;
            } else {
                state = 13;
                damageStep = 0;
                cursorSprite.setFrames(spriteFrames[0]);
            }
            // finishTurn reads both references, so the non-state-4 path must run before it.
            this.attacker = attacker;
            defender2 = defender;
        }
    }

    private void finishTurn() {
        if (checkKey5 != CheckTable.guardValues[5]) {
            return;
        }
        resetSelection();
        // A unit at or below zero health becomes attackTarget; if both die, the defender wins
        // because it is assigned last, and living units that level up are queued in eventQueue.
        if (attacker.health <= 0) {
            attackTarget = attacker;
        } else if (attacker.levelUp()) {
            eventQueue.addElement(attacker);
        }
        if (defender2.health <= 0) {
            attackTarget = defender2;
        } else if (defender2.levelUp()) {
            eventQueue.addElement(defender2);
        }
        if (attackTarget != null) {
            Screen.playEffect(2, 1);
            selectTile(attackTarget.tileX, attackTarget.tileY);
            addWidget(sparkSprite, attackTarget.spriteX, attackTarget.spriteY, 0, 0, 1, 50);
        }
        attackStartTime = startTime;
        if (cellFlags[currentPlayer] == 0) {
            actionStartMillis = startTime;
            actionState = 6;
        }
        cursorSprite.setFrames(spriteFrames[0]);
        state = 0;
        // The attacker is killed unless mode is 0 and the level id is 46, 53 or 60; in that case
        // the level id goes up by one instead. checkFinish runs only when nothing is queued, there
        // is no target, and the current player's cellFlags entry is 1.
        if (currentLevelId != 46 && currentLevelId != 53 && currentLevelId != 60 || mode != 0) {
            attacker.kill();
            if (eventQueue.isEmpty() && attackTarget == null && cellFlags[currentPlayer] == 1) {
                checkFinish();
            }
        } else {
            currentLevelId++;
        }
        defender2 = null;
        attacker = null;
    }

    /**
     * Queues a sprite built from parent at the given position in pendingActions and returns it, or
     * returns null when the guard fails.
     */
    public final Sprite addWidget(Sprite parent, int x, int y, int srcX, int srcY, int cols, int rows) {
        if (guard2 != CheckTable.guardValues[2]) {
            return null;
        }
        Sprite widget;
        (widget = Sprite.create(parent, srcX, srcY, 0, cols, rows, (byte) 0)).setPosition(x, y);
        pendingActions.addElement(widget);
        return widget;
    }

    private void beginMove(Unit unit) {
        if (guard6 != CheckTable.guardValues[6]) {
            return;
        }
        actionPending = true;
        canPlay = !locked;
        clipInset = 12;
        state = 1;
        ready = true;
        // The flag grid is cleared before the unit marks its reachable tiles, so no earlier range
        // remains; canPlay simply follows the inverse of locked.
        fillGrid(tileFlags, 0);
        unit.computeMoveRange(tileFlags);
        moving = true;
        animating = false;
        cursorSprite.setFrames(spriteFrames[2]);
    }

    private void showOptionsMenu(GameState gameState) {
        if (guard6 != CheckTable.guardValues[6]) {
            return;
        }
        MenuItem menu;
        (menu = new MenuItem((byte) 0, 0)).setItems(menuLabels2, screenWidth, screenHeight);
        menu.setOverlay(gameState);
        GameState.display.show(menu);
    }

    private void showStartMenu(GameState gameState) {
        if (guard6 != CheckTable.guardValues[6]) {
            return;
        }
        // The five icons are the first five fonts, and the menu is placed 100 pixels left of
        // originX.
        MenuItem menu = new MenuItem((byte) 24, 0);
        Bitmap[] icons = new Bitmap[5];
        for (int i = 0; i < 5; i++) {
            icons[i] = fonts[i];
        }
        menu.setIconOptions(menuLabels, icons, originX - 100, 3, 20);
        menu.setOverlay(gameState);
        GameState.display.show(menu);
    }

    private void showSelectionMenu(byte[] indices) {
        if (checkKey0 != CheckTable.guardValues[0]) {
            return;
        }
        infoLabel = new MenuItem((byte) 24, 0);
        int count;
        String[] labels = new String[count = indices.length];
        Bitmap[] icons = new Bitmap[count];
        for (int i = 0; i < indices.length; i++) {
            labels[i] = optionLabels[indices[i]];
            icons[i] = fonts[indices[i] + 5];
        }
        // The subtraction binds before the shift, so y is (height - count*20) / 2; with height 320
        // and three entries the menu starts at 130.
        infoLabel.setIconOptions(labels, icons, (originX >> 1) - 50, height - count * 20 >> 1, 20);
        infoLabel.setOverlay(this);
        GameState.display.show(infoLabel);
    }

    private void cancelSelection() {
        if (guard7 != CheckTable.guardValues[7]) {
            return;
        }
        state = 0;
        // selectedUnit must be set, because it is killed unconditionally before the finish check.
        selectedUnit.kill();
        checkFinish();
    }

    private void setPhase(int phase) {
        if (checkKey3 != CheckTable.guardValues[3]) {
            return;
        }
        int slot = 0;
        // Phases 1, 2 and 4 map to rows 0, 1 and 2, phases 7 and 9 to row 3, and phase 10 to row
        // 4; any other value is used directly as the row, so it must be 0 to 4. Phase 7 gives row
        // 3, flag 5, and currentLevelId 46.
        if (phase == 1) {
            phase = 0;
        } else if (phase == 2) {
            phase = 1;
        } else if (phase == 4) {
            phase = 2;
        } else if (phase != 7 && phase != 9) {
            if (phase == 10) {
                phase = 4;
            }
        } else {
            phase = 3;
        }
        byte flagIndex = keyTable[phase][matchIndex];
        flags[flagIndex] = 1;
        currentLevelId = phaseValues[flagIndex];
    }

    private MenuItem buildRecordScreen(String title) {
        if (checkKey5 != CheckTable.guardValues[5]) {
            return null;
        }
        String[] slotLabels = new String[3];
        // The labels read "1/3" to "3/3" after a fixed prefix, one per save slot.
        for (int i = 0; i < 3; i++) {
            slotLabels[i] = new StringBuffer().append("\u8bb0\u5f55 ").append(i + 1).append("/").append(3).toString();
        }
        recordHeader = new MenuItem((byte) 14, 0);
        recordHeader.setOptions(slotLabels, originX, -1);
        recordBody = new MenuItem((byte) 10, 0);
        recordBody.setWrappedText(null, optionNames[0], originX, -1);
        // An optionIndex of -1 keeps the body's default text colour instead of indexing
        // colorPalette.
        if (optionIndex[0] != -1) {
            recordBody.textColor = colorPalette[optionIndex[0]];
        }
        MenuItem screen = new MenuItem((byte) 15, 15);
        // top centres the header and body vertically; the title sits at 0, the header starts half
        // a title height below top, and the body follows directly beneath the header.
        int top = (height - recordHeader.height - recordBody.height) / 2;
        MenuItem titleLabel;
        (titleLabel = new MenuItem((byte) 10, 0)).setWrappedText(null, title, originX, -1);
        screen.addChild(titleLabel, 0, 0, 0);
        int mid = top + titleLabel.height / 2;
        screen.addChild(recordHeader, 0, mid, 0);
        int bottom = mid + recordHeader.height;
        screen.addChild(recordBody, 0, bottom, 20);
        screen.locked = true;
        screen.setFlag((byte) 0, true);
        return screen;
    }
}
