/*
 * Runs a turn-based battle screen: choosing units on a tile grid, building the actions a chosen
 * unit may take, stepping a short loading sequence, and a full-screen prompt answered by two keys.
 * The selection methods share tileFlags, the cursor fields and the selected and active units.
 * resetSelection and handleSelect clear that state before a new choice, and handleSelect feeds
 * buildActions, which consults canPlace and the flags table. Every method first compares its guard
 * value with CheckTable.checks and, on a mismatch, does nothing or returns false or null.
 */
import javax.microedition.lcdui.Graphics;

public final class Battle extends GameState {
    public int height;
    public static int attackKey;
    public static int bufferLimit;
    public String[] menuLabels = {GameState.text(7), GameState.text(8), GameState.text(9), GameState.text(10), GameState.text(11)};
    public String[] optionLabels = {GameState.text(12), GameState.text(13), GameState.text(14), GameState.text(16), GameState.text(17), GameState.text(37), GameState.text(38)};
    public static final byte[][] spriteFrames;
    public int cursorX;
    public int cols;
    public Sprite cursorSprite;
    public int cursorX2;
    public int cursorY;
    public byte state;
    public int mode;
    public int count;
    public Unit[] actors;
    public Unit selectedUnit;
    public byte[][] tileFlags;
    public boolean moving;
    public boolean animating;
    public boolean active;
    public byte currentPlayer;
    public byte[] cellFlags;
    public byte phase;
    public int menuIndex;
    public Bitmap banner;
    public MenuItem nextScreen;
    public int loadStep;
    /**
     * Indexed by mode in refreshSpeed, so mode must stay within 0 to 9; only row 3 uses its second
     * entry.
     */
    private byte[][] codeBytes = {{25}, {78}, {26}, {24, 43}, {14}, {45, 71}, {14}, {41}, {23}, {27}};
    public Unit activeUnit;
    public int cameraMinStep;
    public byte actionState;
    public int currentLevelId;
    private Bitmap bannerIcon;
    private byte[] flags = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Row i pairs index for index with keyTable row i, so a match position found here is always a
     * valid keyTable index.
     */
    private byte[][] actionTable2 = {{8, 11, 14}, {1}, {11}, {11}, {16}};
    private byte[][] keyTable = {{0, 1, 2}, {3}, {4}, {5}, {6}};
    private byte matchIndex;
    private boolean cancelled;
    public boolean dirty;
    // Integrity values; each method runs only while its value matches CheckTable.checks
    public static int guard2 = 28308;
    public static int checkKey3 = 34299;
    public static int guard4 = 34340;
    public static int checkKey5 = 55137;
    public static int guard6 = 9629;
    public static int guard7 = 1977;

    private void checkFinish() {
        if (guard2 != CheckTable.checks[2]) {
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
                nextScreen = createButton((String) null, GameState.text(40), height, -1);
                nextScreen.setFlag((byte) 0, true);
                nextScreen.setOverlay(this);
                GameState.engine.showMenu(nextScreen);
                return;
            }
        }
    }

    private void resetSelection() {
        if (guard6 != CheckTable.checks[6]) {
            return;
        }
        count = 0;
        selectedUnit = null;
        // An empty array rather than null, so later loops over actors simply see length 0.
        actors = new Unit[0];
        fillGrid(tileFlags, 0);
        moving = false;
        animating = false;
    }

    /**
     * Zeroes or sets only the first cursorX rows and cols columns, so grid must be at least that
     * large.
     */
    private void fillGrid(byte[][] grid, int value) {
        if (checkKey5 != CheckTable.checks[5]) {
            return;
        }
        for (int row = 0; row < cursorX; row++) {
            for (int col = 0; col < cols; col++) {
                grid[row][col] = (byte) value;
            }
        }
    }

    private void handleSelect(Unit unit) {
        if (guard7 != CheckTable.checks[7]) {
            return;
        }
        activeUnit = null;
        fillGrid(tileFlags, 0);
        moving = false;
        // Values of cellFlags other than 0 and 1 leave state untouched; only the value 1 uses
        // unit.
        if (cellFlags[currentPlayer] == 1) {
            cameraMinStep = 1;
            active = true;
            cursorSprite.setFrames(spriteFrames[0]);
            state = 3;
            showSelectionMenu(buildActions(unit, (byte) 0));
            return;
        }
        if (cellFlags[currentPlayer] == 0) {
            actionState = 4;
            state = 0;
        }
    }

    private boolean canPlace(int tileValue, int target) {
        if (guard4 != CheckTable.checks[4]) {
            return false;
        }
        // matchIndex is kept in a field after return. Without a break, the last matching position
        // wins.
        matchIndex = -1;
        int group;
        if (tileValue == 1) {
            group = 0;
        } else if (tileValue == 2) {
            group = 1;
        } else if (tileValue == 4) {
            group = 2;
        } else if (tileValue == 7 || tileValue == 9) {
            group = 3;
        } else if (tileValue == 10) {
            group = 4;
        } else {
            return false;
        }
        for (byte k = 0; k < actionTable2[group].length; k++) {
            if (actionTable2[group][k] == target) {
                matchIndex = k;
            }
        }
        // Example: tileValue 1 and target 11 give group 0 and matchIndex 1. keyTable[0][1] is 1,
        // so the result is true while flags[1] is 0.
        if (matchIndex != -1 && flags[keyTable[group][matchIndex]] == 0) {
            return true;
        }
        return false;
    }

    private byte[] buildActions(Unit unit, byte extra) {
        if (checkKey3 != CheckTable.checks[3]) {
            return null;
        }
        int n = 0;
        // At most one of the first two entries can apply, since they test opposite unit types.
        // That gives at most five entries, which fits within the seven slots.
        byte[] actions = new byte[optionLabels.length];
        if (unit.type != 1 && unit.findTargets(unit.tileX, unit.tileY, (byte) 0).length > 0
                && (!cancelled || (cancelled && currentLevelId > 42))) {
            n++;
            actions[0] = 2;
        }
        if (unit.type == 1 && unit.findTargets(unit.tileX, unit.tileY, (byte) 2).length > 0) {
            actions[n++] = 1;
        }
        if (terrainAt(cursorX2, cursorY) == 18) {
            actions[n++] = 5;
        }
        if (unit.type == 13 && terrainAt(cursorX2, cursorY) == 19 && canPlace(mode, cursorY)) {
            actions[n++] = 0;
        }
        if (extra == 1) {
            actions[n++] = 3;
            actions[n++] = 6;
        } else if (mode != 0 || currentLevelId < 45) {
            actions[n++] = 4;
        }
        // Trims the array to the n entries actually filled, so callers see exactly the allowed
        // actions.
        byte[] result = new byte[n];
        System.arraycopy(actions, 0, result, 0, n);
        return result;
    }

    private void updateStep() throws Exception {
        if (checkKey3 != CheckTable.checks[3]) {
            return;
        }
        switch (menuIndex) {
            case 0:
                // menuIndex acts as a step counter: 0 starts the text, 1 waits for the engine, and
                // 2 shows the options menu and resumes the engine.
                loadStep = 0;
                startText(0, 1, 0);
                menuIndex++;
                return;
            case 1:
                // The pre-increment happens before the modulo, so loadStep cycles 0, 1, …, 5, 0
                // once per call.
                loadStep = ++loadStep % 6;
                if (GameState.engine.isReady()) {
                    menuIndex++;
                    return;
                }
                break;
            case 2:
                showOptionsMenu((GameState) null);
                bannerIcon = null;
                GameState.engine.resume();
                break;
            default:
                return;
        }
    }

    private void handleKeys() {
        if (guard4 != CheckTable.checks[4]) {
            return;
        }
        // attackKey is checked first and wins if both keys are pressed. The keys are cleared so
        // the same press is not handled again on the next update.
        if (GameState.engine.isKeyPressed(attackKey) || GameState.engine.isKeyDown(16)) {
            Screen.settings[2] = true;
            phase = 0;
            GameState.engine.clearKey(attackKey);
            GameState.engine.clearKey(16);
        } else if (GameState.engine.isKeyPressed(bufferLimit)) {
            Screen.settings[2] = false;
            phase = 0;
            GameState.engine.clearKey(bufferLimit);
        }
    }

    private void drawPrompt(Graphics graphics) {
        if (checkKey5 != CheckTable.checks[5]) {
            return;
        }
        // Paints the screen black and draws the white prompt centred. The two answers sit at the
        // bottom corners, using the Graphics anchors HCENTER|TOP, LEFT|BOTTOM and RIGHT|BOTTOM.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        Screen.drawText(graphics, "是否开启音乐", screenWidth >> 1, screenHeight >> 1, 17);
        Screen.drawText(graphics, "是", 10, screenHeight, 36);
        Screen.drawText(graphics, "否", screenWidth - 10, screenHeight, 40);
    }

    public final void refreshSpeed() {
        if (guard4 != CheckTable.checks[4]) {
            return;
        }
        dirty = true;
        // Example: in mode 3, a level of 30 becomes 43 and a level of 20 becomes 24. In mode 5 the
        // level becomes 45.
        if (mode == 3 && currentLevelId > codeBytes[mode][0]) {
            currentLevelId = codeBytes[mode][1];
            return;
        }
        currentLevelId = codeBytes[mode][0];
    }
}
