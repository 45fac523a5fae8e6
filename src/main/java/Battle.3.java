/*
 * Turns widget events on the battle screen into game actions: moving or attacking with the
 * selected unit, buying or using items, changing settings, saving, loading, and starting a new
 * game. Each dialog is built on demand and kept in a field, so a later event can be matched to it
 * by identity. It is shown through GameState.screens and set back to null when it closes.
 * saveStates and restoreStates carry unit stats between stages through damageTable, matched by
 * name index. Every method first compares its static key with GuardTable.keys and returns early
 * (getSprite returns null) when they differ.
 */
import java.util.Vector;

public final class Battle extends GameState {
    public static byte flashState;
    public int originX;
    public int height;
    public int originY;
    public int baseY;
    public byte fadeLevel;
    public static int savedIndex;
    public static int savedCount;
    public static String[] titles;
    /**
     * Item names indexed by item id; the shop and the item-use panel both show the entry for the
     * highlighted id.
     */
    public static String[] itemNames;
    /**
     * Price per item id: buying item i needs pieceOffsets[currentPlayer] to be at least
     * levelLimits[i], and then subtracts that amount.
     */
    public static short[] levelLimits;
    /**
     * Main menu labels, texts 1 to 6. An accepted value equal to index 0 starts a new game;
     * indices 1 to 5 open load, settings, help, a text sequence and the quit confirmation.
     */
    public String[] menuLabels2 = {GameState.getText(1), GameState.getText(2), GameState.getText(3),
            GameState.getText(4), GameState.getText(5), GameState.getText(6)};
    /**
     * The two choices on each settings row; choice 0 means the toggle is on, both when the row is
     * built and when it is read back.
     */
    public String[] helpLabels = {GameState.getText(18), GameState.getText(19)};
    public static byte[][] spriteFrames;
    public static int[] colorPalette;
    public Sprite[] sprites;
    public int progress;
    public Sprite cursorSprite;
    public Sprite border;
    public int cursorX2;
    public int cursorY;
    public byte[][] tileLayout;
    /**
     * Screen phase; 0 is set whenever a dialog finishes, 3 allows the infoLabel move reset, and 6
     * is set for attack targeting.
     */
    public byte state;
    /**
     * Receives the previous value of state when targeting starts.
     */
    public byte difficulty;
    public int mode;
    public int count;
    public Unit[] actors;
    public Unit selectedUnit;
    public int actionIndex;
    public int moveFromY;
    public byte[][] tileFlags;
    public boolean moving;
    public boolean animating;
    public Vector pieces;
    public byte currentPlayer;
    /**
     * Per-player funds spent in the shop, indexed by currentPlayer.
     */
    public int[] pieceOffsets;
    public byte[] cellFlags;
    public MenuItem infoLabel;
    public boolean canPlay;
    public boolean actionPending;
    public boolean ready;
    public boolean busy;
    public MenuItem helpPanel;
    public MenuItem helpList;
    public MenuItem helpText;
    public MenuItem banner;
    public MenuItem backButton;
    public boolean locked;
    public Bitmap audio;
    public boolean dimmed;
    public MenuItem messageLabel;
    public MenuItem[] labelArray;
    public MenuItem headerLabel;
    public MenuItem footerLabel;
    public MenuItem purchaseNote;
    public MenuItem summaryPanel;
    public MenuItem nameLabel;
    public MenuItem detailLabel;
    public MenuItem promptLabel;
    public String mapTitle;
    public String[] optionNames;
    public byte[] optionIndex;
    public MenuItem loadPanel;
    public MenuItem slotPanel;
    public MenuItem recordHeader;
    public MenuItem recordBody;
    public MenuItem confirmPanel;
    public MenuItem nextScreen;
    public MenuItem notice;
    public Unit activeUnit;
    public int aiDelay = 0;
    /**
     * Step counter that dialog choices advance by one or set directly (46, 64); the name-choice
     * and end-action branches check specific values of it when mode is 0.
     */
    public int currentLevelId = 0;
    public MenuItem popupPanel;
    public MenuItem popupContent;
    public Sprite layout;
    public MenuItem menuDialog;
    public MenuItem currentItem;
    public MenuItem creditLabel1;
    public MenuItem creditLabel2;
    /**
     * Seven bytes that are reset to zero when a new game starts.
     */
    private byte[] flags = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Set by the spareByte 3 choice; while true, the name-choice dialog has flag 1 cleared after
     * it is shown.
     */
    private boolean cancelled;
    /**
     * One row per unit: nameIndex, experience, counts[0], counts[1], level; written by saveStates
     * and read by restoreStates.
     */
    public int[][] damageTable;
    // Guard keys; each method does nothing unless its key matches the shared table.
    public static int guardKey2 = 28308;
    public static int guardKey4 = 34340;
    public static int guardKey6 = 9629;
    public static int guardKey7 = 1977;

    /**
     * Compares item with each stored dialog in turn and acts on the first match. Most matches
     * return, so the kind-7 check and the text dispatch run only for other widgets. Event type 0
     * acts as accept, 2 and 3 redraw the detail for the highlighted itemIndex, and in most
     * branches any other type closes the dialog.
     */
    public final void onWidgetEvent(MenuItem item, int itemIndex, String value, byte eventType) throws Exception {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        // In state 3, puts the selected unit back at actionIndex, moveFromY, recomputes its
        // reachable tiles into tileFlags and restarts the move.
        if (item == infoLabel && eventType == 1) {
            if (state == 3) {
                selectedUnit.moveTo(actionIndex, moveFromY);
                selectedUnit.computeMoveRange(tileFlags);
                beginMove(selectedUnit);
                ready = true;
            }
            return;
        }
        if (item == confirmPanel) {
            // Accept leaves the screen stack; any other event only drops the dialog.
            if (eventType == 0) {
                GameState.screens.exit();
                return;
            }
            confirmPanel = null;
            return;
        }
        if (item == nextScreen) {
            // Accept starts the next turn and returns to the battle screen; otherwise the phase
            // goes back to 0.
            if (eventType == 0) {
                startTurn();
                GameState.screens.show(this);
                nextScreen = null;
                return;
            }
            state = 0;
            nextScreen = null;
            return;
        }
        if (item == currentItem) {
            if (eventType == 0) {
                // spareByte picks the follow-up: 0 just advances; 1 selects the unit under the
                // cursor, unlocks and starts its move; 2 jumps to step 46 with aiDelay 12 and the
                // unit speed reset to its base; 3 sets cancelled.
                switch (currentItem.spareByte) {
                    case 0:
                        currentLevelId++;
                        break;
                    case 1:
                        selectedUnit = findUnitAt(cursorX2, cursorY, (byte) 0, (byte) -1);
                        locked = false;
                        beginMove(selectedUnit);
                        currentLevelId++;
                        break;
                    case 2:
                        currentLevelId = 46;
                        aiDelay = 12;
                        Unit.moveSpeed = Unit.baseSpeed;
                        break;
                    case 3:
                        cancelled = true;
                        currentLevelId++;
                        break;
                    default:
                        break;
                }
                GameState.screens.show(this);
                currentItem = null;
                return;
            }
            // On rejection, choice 3 jumps straight to step 64 and every other choice advances by
            // one.
            switch (currentItem.spareByte) {
                case 3:
                    currentLevelId = 64;
                    break;
                default:
                    currentLevelId++;
                    break;
            }
            state = 0;
            currentItem = null;
            return;
        }
        if (item == notice) {
            if (eventType == 0) {
                // Confirms overwriting an occupied slot: saves into the slot highlighted in
                // recordHeader, passing the slot dialog.
                saveToSlot(recordHeader.selected, slotPanel);
            }
            notice = null;
            return;
        }
        if (item == this.footerLabel) {
            // Moving the shop highlight rewraps the item's name into purchaseNote at width originX
            // and height 30, then clears its focus row.
            if (eventType == 2 || eventType == 3) {
                String s = itemNames[itemIndex];
                this.purchaseNote.setWrappedText(null, s, this.originX, 30);
                this.purchaseNote.focusRow = -1;
                this.purchaseNote.relayout();
            }
            return;
        }
        if (item == detailLabel) {
            // Each detailLabel row holds [item id, count]. The highlighted row's id and count are
            // copied to nameLabel, and the item name is rewrapped into the height left under
            // nameLabel and detailLabel.
            if (eventType == 2 || eventType == 3) {
                String s = itemNames[detailLabel.itemIcons[itemIndex][0]];
                promptLabel.setWrappedText(null, s,
                        this.originX, this.height
                                - nameLabel.height
                                - detailLabel.height);
                nameLabel.selectedItem = detailLabel.itemIcons[itemIndex][0];
                nameLabel.itemCount = detailLabel.itemIcons[itemIndex][1];
                promptLabel.relayout();
                nameLabel.relayout();
            }
            return;
        }
        if (item == creditLabel2) {
            if (eventType == 0) {
                // Uses the choice highlighted in creditLabel1 as the unit's name option.
                selectedUnit.name = selectedUnit.nameOptions[this.creditLabel1.selected];

                // Moves the chosen option to the front and the old front into index 1. Example:
                // options {4, 7} with index 1 chosen gives name 7 and options {7, 4}.
                if (selectedUnit.nameOptions.length > 0
                        && selectedUnit.nameOptions[0] != selectedUnit.name) {
                    byte tmpstcok = selectedUnit.nameOptions[0];
                    selectedUnit.nameOptions[0] = selectedUnit.name;
                    selectedUnit.nameOptions[1] = tmpstcok;
                }
                // Clears the tile marks, saves the current phase in difficulty and enters
                // targeting phase 6.
                fillGrid(tileFlags, 0);
                difficulty = state;
                state = 6;
                ready = true;

                // Units of type 1 search for targets with code 2; all others use code 0.
                if (selectedUnit.type == 1)
                    this.actors = selectedUnit.findTargets(selectedUnit.tileX,
                            selectedUnit.tileY, (byte) 2);
                else
                    this.actors = selectedUnit.findTargets(selectedUnit.tileX,
                            selectedUnit.tileY, (byte) 0);
                this.count = 0;
                moving = true;
                animating = true;

                selectedUnit.markAttackArea(tileFlags, selectedUnit.tileX,
                        selectedUnit.tileY);
                // The cursor switches to the targeting frames and jumps to the first target,
                // actors[0], because count was just reset.
                cursorSprite.setFrames(Battle.spriteFrames[1]);
                selectTile(actors[count].tileX, actors[count].tileY);
                canPlay = true;
                actionPending = true;
                GameState.screens.show(this);
            }

            // Both references are dropped on any event, and there is no return here, so control
            // continues into the checks below.
            creditLabel2 = null;
            this.creditLabel1 = null;
        }
        if (item == summaryPanel) {
            if (eventType == 0) {
                Unit temp = findUnitAt(cursorX2, cursorY, (byte) 0, (byte) -1);
                // The item id comes from the highlighted detail row. Id 0 adds 40 health capped at
                // 100 (75 becomes 115, then 100); id 1 sets health to 100; other ids change no
                // health but are still consumed.
                switch (detailLabel.itemIcons[detailLabel.selected][0]) {
                    case 0:
                        temp.health += 40;
                        if (temp.health > 100) {
                            temp.health = 100;
                        }
                        break;
                    case 1:
                        temp.health = 100;
                        break;
                    default:
                        break;
                }

                // Uses up one of the item, then ends the unit's action the same way the other
                // action paths do and checks whether the battle is over.
                temp.counts[detailLabel.itemIcons[detailLabel.selected][0]]--;
                temp.kill();
                checkFinish();
                state = 0;
                GameState.screens.show(this);
                summaryPanel = null;
                detailLabel = null;
                nameLabel = null;
                nameLabel = null;
                return;
            }
            return;
        }
        if (item == headerLabel) {
            // Looks up the unit under the cursor once; both the purchase and the close below use
            // it.
            Unit temp = findUnitAt(cursorX2, cursorY, (byte) 0, (byte) -1);

            if (eventType == 0) {
                // Not enough money for the selected item: keep the shop open.
                if (levelLimits[this.footerLabel.selected] > this.pieceOffsets[this.currentPlayer]) {
                    return;
                }
                // Example: price 30 and funds 100 add one to the unit's stock of that item and
                // leave 70.
                temp.counts[this.footerLabel.selected]++;
                pieceOffsets[currentPlayer] -= levelLimits[this.footerLabel.selected];
                temp.kill();
                checkFinish();
                state = 0;
                GameState.screens.show(this);
            }

            // Runs for every shop event, bought or not: ends the unit's action, checks for the end
            // of the battle and drops the shop widgets.
            temp.kill();
            checkFinish();
            state = 0;
            headerLabel = null;
            this.footerLabel = null;
            return;
        }
        if (item == helpList) {
            // Help row 0 shows text 42; row n shows long text 44 + n, so row 3 shows long text 47.
            if (eventType == 2 || eventType == 3) {
                String temp;
                if (itemIndex == 0) {
                    temp = GameState.getText(42);
                } else {
                    temp = GameState.getLongText(44 + itemIndex);
                }
                helpText.setWrappedText(null, temp, this.originX, helpText.height);
                helpText.relayout();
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
        if (item == popupContent) {
            return;
        }
        if (item == popupPanel) {
            popupPanel = null;
            popupContent = null;
            return;
        }
        if (item == banner) {
            if (eventType == 0) {
                GameState.screens.show(this);
            }
            return;
        }
        if (item == messageLabel) {
            // Event 1 applies the settings: choice 0 on row i sets Screen.toggles[i] to true.
            // Changes are saved at once.
            if (eventType == 1) {
                boolean oldpGame = Screen.toggles[2];
                boolean darkChanged = false;
                for (int i = 0; i < 3; i++) {
                    boolean newValue = this.labelArray[i].selected == 0;
                    if (newValue != Screen.toggles[i]) {
                        Screen.toggles[i] = newValue;
                        darkChanged = true;
                    }
                }
                // A change to toggle 2 either refreshes the screen (now off) or opens page 1 (now
                // on). The dialog references are dropped only when nothing changed.
                if (darkChanged) {
                    saveSettings();
                    if (oldpGame != Screen.toggles[2]) {
                        if (!Screen.toggles[2]) {
                            Screen.refresh();
                            return;
                        }
                        Screen.showPage(1, 0);
                        return;
                    }
                } else {
                    messageLabel = null;
                    this.labelArray = null;
                }
            }
            return;
        }
        if (item == slotPanel) {
            if (eventType == 0) {
                int selectedSlot = recordHeader.selected;
                // optionIndex of -1 marks an empty slot, which is written without asking; an
                // occupied slot first gets a confirmation whose accept reaches the notice branch
                // above.
                if (optionIndex[selectedSlot] == -1) {
                    saveToSlot(selectedSlot, item);
                } else {
                    // The slot is in use: ask before overwriting it.
                    notice = createDialog((String) null, GameState.getText(24), this.height, -1);
                    notice.setFlag((byte) 0, true);
                    notice.setParent(item);
                    GameState.screens.show(notice);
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
                    saveData = Screen.loadData("save", recordHeader.selected);
                } catch (Exception ignored) {
                }
                if (saveData != null) {
                    loadPanel = null;
                    recordHeader = null;
                    recordBody = null;
                    GameState.screens.show(this);
                    // busy is raised and a repaint forced before the sprites and saved state load.
                    // It is cleared only after the state is read and the screen refreshed.
                    busy = true;
                    GameState.screens.repaintNow();
                    loadSprites();
                    readState(saveData);
                    Screen.refresh();
                    // A loaded game whose fadeLevel is 0 starts dimmed.
                    if (this.fadeLevel == 0)
                        dimmed = true;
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
                // color, and used slots use the palette color picked by their optionIndex.
                if (eventType == 2 || eventType == 3) {
                    recordBody.setWrappedText(null, optionNames[itemIndex], this.originX, -1);
                    if (optionIndex[itemIndex] == -1) {
                        recordBody.textColor = 2370117;
                    } else {
                        recordBody.textColor = colorPalette[optionIndex[itemIndex]];
                    }
                    recordBody.relayout();
                }
                return;
            }
            if (item == menuDialog) {
                // Any event on the start dialog loads the stage for the current mode. It clears
                // fadeLevel and cellFlags[1], then loads sprites and the level before running the
                // stage, with busy set throughout.
                GameState.screens.show(this);
                this.fadeLevel = 0;
                this.cellFlags[1] = 0;
                busy = true;
                GameState.screens.repaintNow();
                System.gc();
                loadSprites();
                loadLevel(mode);
                runStage();
                Screen.refresh();
                busy = false;
                menuDialog = null;
                state = 0;
                return;
            }
        }
        if (item.kind == 7) {
            GameState.screens.show(this);
            return;
        }
        // Text dispatch runs only for an accept that carries a label. Labels are matched against
        // localized texts, so each branch depends on the exact text returned by getText.
        if (value != null && eventType == 0) {
            // A value equal to menuLabels2[0], or any accepted value from backButton, skips these
            // branches and reaches the new-game block below.
            if (!value.equals(this.menuLabels2[0]) && item != backButton) {
                value.equals(GameState.getText(39));
                if (value.equals(GameState.getText(38))) {
                    // Opens the item-use panel for the unit under the cursor; nothing opens when
                    // no unit is there.
                    Unit iu = findUnitAt(cursorX2, cursorY, (byte) 0, (byte) -1);
                    if (iu != null) {
                        byte[][] stockTable = new byte[2][2];
                        byte back = -1;
                        String info = GameState.getText(41);
                        boolean canShow = false;
                        // back counts stocked items from -1, so back + 1 is the row count.
                        // Example: counts {0, 2} give back 0, stockTable[0] = {1, 2} and info =
                        // itemNames[1]. With nothing in stock, info stays text 41.
                        for (byte i = 0; i < 2; i++) {
                            if (iu.counts[i] > 0) {
                                info = itemNames[i];
                                back++;
                                stockTable[back][0] = i;
                                stockTable[back][1] = iu.counts[i];
                                canShow = true;
                            }
                        }
                        summaryPanel = new MenuItem((byte) 15, 15);
                        summaryPanel.maxHeight = this.height;

                        nameLabel = new MenuItem((byte) 20, 2);
                        detailLabel = new MenuItem((byte) 17, back + 1);
                        promptLabel = new MenuItem((byte) 10, 3);
                        promptLabel.focusable = true;
                        nameLabel.selectedItem = -2;
                        // With no stock the list still gets three blank rows, and nameLabel shows
                        // item -1 with count 0 instead of the initial -2.
                        if (back + 1 != 0) {
                            detailLabel.itemIcons = new byte[back + 1][2];
                            System.arraycopy(stockTable, 0, detailLabel.itemIcons, 0, back + 1);
                            nameLabel.selectedItem = detailLabel.itemIcons[0][0];
                            nameLabel.itemCount = detailLabel.itemIcons[0][1];
                        } else {
                            detailLabel.itemIcons = new byte[3][2];
                            nameLabel.selectedItem = -1;
                            nameLabel.itemCount = 0;
                        }

                        promptLabel.setWrappedText(null, info, this.originX, this.height - nameLabel.height - detailLabel.height);
                        summaryPanel.addChild(nameLabel, 0, 0, 0);
                        summaryPanel.addChild(promptLabel, 0, nameLabel.height, 0);
                        summaryPanel.addChild(detailLabel, 0, this.height, 32);

                        // Each part starts offset by its own width: nameLabel and detailLabel to
                        // the left, promptLabel to the right.
                        nameLabel.shakeX -= nameLabel.width;
                        promptLabel.shakeX += promptLabel.width;
                        detailLabel.shakeX -= detailLabel.width;
                        summaryPanel.locked = true;
                        summaryPanel.setParent(this);
                        // Flag 0 is set on the panel only when at least one item is in stock.
                        if (canShow) {
                            summaryPanel.setFlag((byte) 0, true);
                        }
                        GameState.screens.show(summaryPanel);
                    }
                    return;
                }
                if (value.equals(GameState.getText(10))) {
                    slotPanel = buildRecordScreen(value);
                    slotPanel.setParent(item);
                    GameState.screens.show(slotPanel);
                    return;
                }
                if (value.equals(this.menuLabels2[1])) {
                    loadPanel = buildRecordScreen(value);
                    loadPanel.setParent(item);
                    GameState.screens.show(loadPanel);
                    return;
                }
                if (value.equals(this.menuLabels2[2])) {
                    messageLabel = new MenuItem((byte) 15, 15);

                    MenuItem titleLabel = new MenuItem((byte) 10, 0);
                    titleLabel.setWrappedText(null, value, this.originX, -1);
                    messageLabel.addChild(titleLabel, 0, 0, 20);

                    int totalWidth = titleLabel.height;
                    MenuItem[] itemConxt = new MenuItem[3];
                    this.labelArray = new MenuItem[3];

                    // Text rows use flags 8 for the first row and 9 for the others, plus bit 2 for
                    // every row but the last, giving 10, 11, 9. Option rows use 4 or 5 the same
                    // way, giving 6, 7, 5.
                    for (int i = 0; i < 3; i++) {
                        int fl = 8;
                        if (i != 0)
                            fl = 9;
                        if (i != 2)
                            fl |= 2;

                        itemConxt[i] = new MenuItem((byte) 10, fl);
                        itemConxt[i].setWrappedText(null, Screen.toggleLabels[i], this.originY, -1);
                        itemConxt[i].clipOff = true;
                        messageLabel.addChild(itemConxt[i], 0, totalWidth, 20);

                        fl = 4;
                        if (i != 0)
                            fl = 5;
                        if (i != 2)
                            fl |= 2;

                        this.labelArray[i] = new MenuItem((byte) 14, fl);
                        this.labelArray[i].setOptions(this.helpLabels, this.originY, itemConxt[i].height);
                        // Choice 0 stands for true, matching the read-back in the messageLabel
                        // branch.
                        this.labelArray[i].selected = (Screen.toggles[i]) ? 0 : 1;
                        messageLabel.addChild(this.labelArray[i], this.columnX, totalWidth, 20);
                        // totalWidth holds the running y position; each row starts below the
                        // previous one by its label height.
                        totalWidth += itemConxt[i].height;
                    }

                    messageLabel.focusIndex = 2;
                    messageLabel.setParent(item);
                    GameState.screens.show(messageLabel);
                    return;
                }
                if (value.equals(this.menuLabels2[3])) {
                    helpPanel = new MenuItem((byte) 15, 15);

                    MenuItem titleLabel = new MenuItem((byte) 10, 0);
                    titleLabel.setWrappedText(null, value, this.originX, -1);

                    String[] options = new String[9];
                    // Row 0 reads text 25 followed by "0/9"; rows 1 to 8 read text 20 followed by
                    // "n/9", for example "5/9".
                    for (int currentLevel2 = 0; currentLevel2 <= 8; currentLevel2++) {
                        if (0 < currentLevel2 && currentLevel2 < 9)
                            options[currentLevel2] = GameState.getText(20) + " " + currentLevel2 + "/" + 9;
                        else if (currentLevel2 == 0)
                            options[currentLevel2] = GameState.getText(25) + " " + currentLevel2 + "/" + 9;
                    }

                    helpList = new MenuItem((byte) 14, 2);
                    helpList.setOptions(options, this.originX, -1);

                    helpText = new MenuItem((byte) 10, 1);
                    // The help text gets the height left after the title, the list and a padding
                    // above and below.
                    helpText.setWrappedText(null, GameState.getText(42), this.originX, this.height - titleLabel.height - helpList.height - border.padding * 2);

                    int y = titleLabel.height + border.padding;

                    helpPanel.addChild(helpList, this.originY, y, 17);
                    y += helpList.height;
                    helpPanel.addChild(helpText, this.originY, y, 17);

                    helpPanel.addChild(titleLabel, 0, 0, 0);
                    helpPanel.setParent(item);
                    helpPanel.locked = true;

                    GameState.screens.show(helpPanel);
                    return;
                }
                if (value.equals(this.menuLabels2[4])) {
                    GameState.screens.show(this);
                    startText(1, 0, 2);
                    return;
                }
                if (value.equals(this.menuLabels2[5])) {
                    confirmPanel = createDialog((String) null, GameState.getText(26), this.height, -1);
                    confirmPanel.setFlag((byte) 0, true);
                    confirmPanel.setParent(item);
                    GameState.screens.show(confirmPanel);
                    return;
                }
                // Opens page 1 and then shows the screen for the calling item.
                if (value.equals(GameState.getText(11))) {
                    Screen.showPage(1, 0);
                    showScreen(item);
                    return;
                }
                if (value.equals(GameState.getText(16))) {
                    // Unlocks and restarts the selected unit's move from its current position.
                    locked = false;
                    beginMove(selectedUnit);
                    GameState.screens.show(this);
                    return;
                }
                // Matches text 14 exactly, or any label ending in text 13, and opens the name
                // choice in creditLabel1 inside creditLabel2.
                if (value.equals(GameState.getText(14))
                        || value.endsWith(GameState.getText(13))) {
                    creditLabel2 = new MenuItem((byte) 15, 15);

                    this.creditLabel1 = new MenuItem((byte) 44, 12);
                    creditLabel2.maxHeight = this.height;
                    creditLabel2.width = this.creditLabel1.width;
                    MenuItem menuItem = this.creditLabel1;
                    this.creditLabel1.textColor2 = 4587528;
                    menuItem.textColor = 4587528;
                    creditLabel2.addChild(this.creditLabel1, 5, 10, 0);

                    creditLabel2.locked = true;
                    creditLabel2.setParent(item);
                    creditLabel2.setFlag((byte) 0, true);
                    GameState.screens.show(creditLabel2);

                    // Flag 1 is cleared after the dialog is shown, and only once cancelled has
                    // been set.
                    if (cancelled) {
                        creditLabel2.setFlag((byte) 1, false);
                    }

                    // In mode 0, opening this dialog at step 45, 52 or 59 moves the step counter
                    // on by one.
                    if (mode == 0 && (currentLevelId == 45 || currentLevelId == 52 || currentLevelId == 59)) {
                        currentLevelId++;
                    }
                    return;
                }
                if (value.equals(GameState.getText(37))) {
                    headerLabel = new MenuItem((byte) 15, 15);
                    headerLabel.maxHeight = this.height;

                    MenuItem menuItem = new MenuItem((byte) 10, 3);

                    menuItem.setWrappedText(null, GameState.getText(119), this.originX, layout.parts[1].height);
                    menuItem.highlighted = true;
                    menuItem.clipOff = true;
                    this.purchaseNote.clipOff = true;
                    this.footerLabel = new MenuItem((byte) 12, 3);

                    this.purchaseNote = new MenuItem((byte) 10, 1);
                    this.purchaseNote.focusable = true;
                    this.purchaseNote.setWrappedText(null, itemNames[0], this.originX, 30);
                    menuItem.locked = true;
                    this.purchaseNote.locked = true;
                    menuItem.textColor2 = 7143436;
                    menuItem.textColor = 7143436;
                    MenuItem lbl = this.footerLabel;
                    this.footerLabel.textColor2 = 4587528;
                    lbl.textColor = 4587528;
                    lbl = this.purchaseNote;
                    this.purchaseNote.textColor2 = 2424836;
                    lbl.textColor = 2424836;
                    // Center the three parts of the shop vertically.
                    int shopTop = (this.height - menuItem.height - this.footerLabel.height - this.purchaseNote.height) >> 1;

                    headerLabel.addChild(menuItem, 0, shopTop, 0);
                    headerLabel.addChild(this.footerLabel, 0, shopTop + menuItem.height, 0);
                    headerLabel.addChild(this.purchaseNote, 0, shopTop + menuItem.height + this.footerLabel.height, 0);

                    // The description starts offset to the right and the list to the left, each by
                    // its own width.
                    this.purchaseNote.shakeX += this.purchaseNote.width;
                    this.footerLabel.shakeX -= this.footerLabel.width;
                    headerLabel.locked = true;
                    headerLabel.setParent(this);
                    headerLabel.setFlag((byte) 0, true);
                    GameState.screens.show(headerLabel);
                    return;
                }
                if (value.equals(GameState.getText(17))) {
                    // In mode 0 at step 41, ending the action also resets the unit's own state and
                    // advances the step, without the end-of-battle check.
                    if (currentLevelId == 41 && mode == 0) {
                        selectedUnit.kill();
                        selectedUnit.state = 0;
                        currentLevelId++;
                        resetSelection();
                        state = 0;
                        GameState.screens.show(this);
                        return;
                    }
                    selectedUnit.kill();
                    resetSelection();
                    state = 0;
                    GameState.screens.show(this);
                    checkFinish();
                    return;
                }
                if (value.equals(GameState.getText(12))) {
                    GameState.screens.show(this);
                    setPhase(mode);
                    return;
                }
                if (value.equals(GameState.getText(7))) {
                    startTurn();
                    GameState.screens.show(this);
                    return;
                }
                if (value.equals(GameState.getText(8))) {
                    // Map overview: the grid sits at originY and is lowered from baseY by half of
                    // the title height minus the padding.
                    MenuItem menuItem = new MenuItem((byte) 15, 15);

                    MenuItem lbl = new MenuItem((byte) 10, 0);
                    lbl.setWrappedText(null, mapTitle, this.originX, -1);

                    MenuItem summary = new MenuItem((byte) 8, 0);
                    summary.initGrid(this.originX, this.height - lbl.height - border.padding, tileLayout, pieces);
                    menuItem.addChild(summary, this.originY, this.baseY + (lbl.height - border.padding) / 2, 3);
                    menuItem.addChild(lbl, 0, 0, 0);
                    menuItem.setParent(item);
                    menuItem.locked = true;
                    GameState.screens.show(menuItem);
                    return;
                }
                if (value.equals(GameState.getText(9))) {
                    // The banner is shown with flag 0 cleared; its accept returns to the battle
                    // screen.
                    banner.setFlag((byte) 0, false);
                    banner.setParent(item);
                    GameState.screens.show(banner);
                }
                return;
            }
            // New game: reset progress and open the start dialog.
            flags = null;
            // Resets the seven flags, the mode and the progress, then opens the start dialog with
            // no parent. Its event, handled by the menuDialog branch, loads the level.
            flags = new byte[]{0, 0, 0, 0, 0, 0, 0};
            mode = 0;
            progress = 0;
            menuDialog = new MenuItem((byte) 9, 15);
            menuDialog.setParent((GameState) null);
            GameState.screens.show(menuDialog);
            return;
        }
        // Events that reach here redraw the screen, except those from the three settings option
        // rows.
        if (labelArray != null && item != labelArray[2] && item != labelArray[1] && item != labelArray[0]) {
            Screen.refresh();
        }
    }

    /**
     * Returns the sprite stored at index type; the type must be a valid index into sprites.
     */
    public final Sprite getSprite(byte type) {
        if (guardKey2 != GuardTable.keys[2]) {
            return null;
        }
        return sprites[type];
    }

    /**
     * Replaces the piece list with an empty one and clears every unit reference held by the
     * battle.
     */
    private void clearState() {
        if (guardKey7 != GuardTable.keys[7]) {
            return;
        }
        pieces = new Vector();
        selectedUnit = null;
        this.actors = null;
        activeUnit = null;
    }

    /**
     * Copies each saved row onto every unit with the same nameIndex. Units without a row keep
     * their stats, a missing table does nothing, and level passes through a byte cast, so a stored
     * 300 comes back as 44.
     */
    private void restoreStates() {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        if (damageTable == null) return;
        Unit[] units = findUnits(-1, -1, (byte) 0);
        for (int i = 0; i < units.length; i++) {
            for (int j = 0; j < damageTable.length; j++) {
                if (damageTable[j][0] == units[i].nameIndex) {
                    units[i].experience = damageTable[j][1];
                    units[i].counts[0] = (byte) damageTable[j][2];
                    units[i].counts[1] = (byte) damageTable[j][3];
                    units[i].level = (short) (byte) damageTable[j][4];
                }
            }
        }
    }

    /**
     * Snapshots every unit's stats into a new damageTable. With no units the previous table is
     * kept unchanged.
     */
    private void saveStates() {
        if (guardKey4 != GuardTable.keys[4]) {
            return;
        }
        Unit[] units = findUnits(-1, -1, (byte) 0);
        if (units.length == 0) return;

        damageTable = new int[units.length][5];
        for (int i = 0; i < damageTable.length; i++) {
            damageTable[i][0] = units[i].nameIndex;
            damageTable[i][1] = units[i].experience;
            damageTable[i][2] = units[i].counts[0];
            damageTable[i][3] = units[i].counts[1];
            damageTable[i][4] = units[i].level;
        }
    }

    /**
     * Adds amount only to units whose stock of item itemIdx is zero or below. Example: amount 2
     * turns a count of 0 into 2 and leaves a count of 1 as it is.
     */
    private void adjustStock(byte itemIdx, byte amount) {
        if (guardKey6 != GuardTable.keys[6]) {
            return;
        }
        Unit[] units = listUnits(-1, -1, (byte) 0);
        for (int i = 0; i < units.length; i++) {
            if (units[i].counts[itemIdx] <= 0) {
                units[i].counts[itemIdx] += amount;
            }
        }
    }
}
