/*
 * Runs one tick of a turn-based battle on a grid of 24-pixel tiles. tickGame is the per-frame
 * entry point: it advances a 50 ms game clock, hands some phases to other updaters, and otherwise
 * drives the cursor, info panel, camera, attacks, level-up queue and end-of-battle flow through
 * the state field. Camera helpers turn tile coordinates into tile-centre pixels (tile*24+12),
 * clamp them to the map, and ease cameraX/cameraY toward the target. cameraSettled tells the state
 * logic when the camera has arrived. Sprites created mid-tick go into pendingActions and are
 * merged into effects after effects has been stepped. Most helpers return early, or return
 * 0/false, unless a static key field equals its entry in CheckTable.values.
 */
import java.util.Vector;

/**
 * Board, cursor, camera and turn progress are all held in the fields below, and tickGame reads and
 * changes them on every call.
 */
public final class Battle extends GameState {

    /**
     * Phases 2, 3, 0 and 20 pass the whole tick to their own updater and return. Any other phase
     * runs advanceScript and then the board logic below.
     */
    public final void tickGame() throws Exception {
        // integrity guard: the tick does nothing if the check table was tampered with
        if (guard6 != CheckTable.values[6])
            return;
        // startTime is a tick-driven clock, not wall time, so each delay below is counted in 50 ms
        // ticks: the 800 ms damage pause is 16 ticks and the 3000 ms end-turn wait is 60 ticks.
        startTime += 50L;
        if (phase == 2) {
            update();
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
        // advanceScript may have switched input.screen to another screen, and the board must not
        // act while it is not the one shown.
        if (input.screen != this)
            return;
        // While idle, each cell pair whose tile value is neither 0 nor -1 and whose arrow sprite
        // is idle has a roughly one-in-eight chance per tick to start that sprite. nextInt()%8 is
        // zero only for multiples of 8. The sprite is placed at the right edge of the cell minus
        // the smoke width: for cell (3,5) and a smoke width of 10, that is x=86, y=118.
        if (state == 0) {
            for (int i = 0; i < arrowSprites.length; i++) {
                int j = tileValueAt(cellPairs[i][0], cellPairs[i][1]);
                if (arrowSprites[i] == null || j == -1 || j == 0 || arrowSprites[i].active)
                    continue;
                if (Screen.random.nextInt() % 8 == 0) {
                    arrowSprites[i].active = true;
                    arrowSprites[i].setFrame(0);
                    arrowSprites[i].mode = 1;
                    arrowSprites[i].setPos((cellPairs[i][0] + 1) * 24 - bigSmokeSprite.width, cellPairs[i][1] * 24 - 2);
                    // The sprite is queued rather than added to effects directly. It joins effects
                    // only after the effects loop at the end of this tick has run.
                    pendingActions.addElement(arrowSprites[i]);
                }
            }

        }
        // orderPending stays set until shakeDuration ms of game clock have passed since
        // shakeStart.
        if (orderPending && startTime - shakeStart >= shakeDuration)
            orderPending = false;
        // While autoPlay is set, the rest of the tick is skipped. Once introTicks passes
        // animLength, the follow-up depends on state: 10 or 20 sets endPhase to 1, 11 starts the
        // fade and records savedTick for the end-turn wait, and any other state calls
        // setup(attacker, defender2). introTicks is started at -7 further down, so the wait lasts
        // animLength+8 ticks.
        if (autoPlay) {
            introTicks++;
            if (introTicks > animLength) {
                if (state == 10 || state == 20) {
                    endPhase = 1;
                } else if (state == 11) {
                    fadeActive = true;
                    active2 = true;
                    fadeProgress = 0;
                    endTurnStep = 0;
                    savedTick = startTime;
                } else {
                    setup(attacker, defender2);
                    attackTarget2 = null;
                    resetSelection();
                }
                autoPlay = false;
            }
            return;
        }
        // When fadingIn is set, fadeProgress climbs to animLength and holds there. Otherwise,
        // while active2 is set, it climbs one step past animLength and then clears active2.
        if (fadeActive)
            if (fadingIn) {
                if (fadeProgress < animLength)
                    fadeProgress++;
            } else if (active2) {
                fadeProgress++;
                if (fadeProgress > animLength)
                    active2 = false;
            }
        // clipInset is set to 12 when a range is shown, so it shrinks 12, 8, 4, 0 over three ticks
        // and never goes negative.
        if (moving && clipInset > 0) {
            clipInset -= 4;
            if (clipInset < 0)
                clipInset = 0;
        }
        // The cursor animation advances one frame every 200 ms, which is every fourth tick.
        if (active && startTime - elapsedMs >= 200L) {
            cursorSprite.advance();
            elapsedMs = startTime;
        }
        // glide the cursor sprite toward the selected tile
        int targetX = cursorX * 24;
        int targetY = cursorY * 24;
        int posX = cursorSprite.x;
        int posY = cursorSprite.y;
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
        cursorSprite.setPos(posX, posY);
        // A unit under the cursor has its name, health, type, level, first frame and side copied
        // into the cell fields. The panel is placed at the bottom when the cursor is on row 0 or 1
        // (targetY < 40) and at y=10 otherwise.
        if ((pendingUnit = findUnitAt(cursorX, cursorY, (byte) 0, (byte) -1)) != null) {
            cellName = pendingUnit.name;
            cellType = (byte) pendingUnit.health;
            cellKind = pendingUnit.type;
            cellFrame = pendingUnit.level;
            cellSprite = pendingUnit.frames[0];
            cellDepth = pendingUnit.side;
            cellOccupied = true;
            if (targetY < 40)
                infoY = viewHeight - 32 - (Screen.fontHeight + 13);
            else
                infoY = 10;
            // With a unit under the cursor, battleRound shrinks every tick (64, 16, 4, 1, 0).
            // After that battleScore flips between 1 and 0 each tick. With no unit, battleRound
            // grows 0, 1, 4, 16, 64, and once it is 32 or more cellOccupied is cleared.
            if (battleScore == 0) {
                if (battleRound > 0)
                    if (battleRound < 2)
                        battleRound = 0;
                    else
                        battleRound >>= 2;
                else
                    battleScore = 1;
            } else {
                battleScore = 0;
            }
        } else if (battleRound < 32) {
            if (battleRound == 0)
                battleRound = 1;
            else
                battleRound *= 4;
        } else {
            cellOccupied = false;
        }
        // Near the left edge, cameraShiftX doubles 1, 2, 4, ..., 32. Near the right edge it halves
        // back down to 0. Once it reaches either limit, flipPhase toggles between 1 and 0 on every
        // tick.
        if (targetX < originX) {
            boardReady = false;
            if (flipPhase == 0) {
                if (cameraShiftX < 32) {
                    if (cameraShiftX == 0)
                        cameraShiftX = 1;
                    else
                        cameraShiftX *= 2;
                } else {
                    flipPhase = 1;
                }
            } else {
                flipPhase = 0;
            }
        } else if (targetX > pixelWidth - originX) {
            boardReady = true;
            if (flipPhase == 0) {
                if (cameraShiftX > 0) {
                    if (cameraShiftX < 2)
                        cameraShiftX = 0;
                    else
                        cameraShiftX >>= 1;
                } else {
                    flipPhase = 1;
                }
            } else {
                flipPhase = 0;
            }
        }
        // State 21 grows barHeight by 2 until it passes 40, which takes 21 ticks and ends at 42.
        // It then waits, calling refreshSpeed on key 32, until dirty is set. Then the bar shrinks
        // back and the board returns to state 0. viewHeight follows the bar height.
        if (state == 21) {
            if (jumpStage == 0) {
                barHeight += 2;
                if (barHeight > 40)
                    jumpStage = 1;
            } else if (dirty) {
                barHeight -= 2;
                if (barHeight < 0) {
                    jumpStage = 0;
                    barHeight = 0;
                    state = 0;
                    dirty = false;
                }
            } else if (input.pressed(32)) {
                input.consume(32);
                refreshSpeed();
            }
            viewHeight = screenHeight - barHeight;
        }
        // State 8 lasts two ticks. The first builds save data and shows a banner coloured by the
        // current side. For mode 9 beyond level 10 the banner shows 30 minus comboCount, so a
        // comboCount of 12 shows 18. The second tick returns to state 0.
        if (state == 8) {
            if (effectCount == 0) {
                effectCount = 1;
                buildSaveData();
                String title;
                String body;
                if (cellFlags[currentPlayer] == 1) {
                    String value;
                    if (mode == 9 && currentLevelId > 10) {
                        title = "\u5269\u4f59";
                        value = "" + (30 - comboCount);
                    } else {
                        value = "" + comboCount;
                        title = "\u6211\u65b9";
                    }
                    body = format(35, value);
                } else {
                    title = text(43);
                    body = text(44);
                }
                MenuItem turnBanner = createButton(body, title, viewHeight, -1500);
                input.show(turnBanner);
                turnBanner.color = colorPalette[sideColors[currentPlayer]];
                return;
            }
            effectCount = 0;
            state = 0;
        } else if (state == 9) {
            state = 0;
        } else if (state == 11) {
            // endTurnStep changes to 1 so the options menu opens only once. It opens on quickEnd,
            // on any key, or after 3000 ms of game clock since savedTick.
            if (!autoPlay && endTurnStep == 0)
                if (quickEnd == 1 || startTime - savedTick >= 3000L || input.anyPressed()) {
                    showOptionsMenu((GameState) null);
                    endTurnStep = 1;
                    active2 = false;
                }
        } else if (state != 20 && state != 10 && state != 14) {
            if (state == 13) {
                // State 13 is an exchange of blows. Step 0 applies the attacker's hit. Type 1 gets
                // the addHpSprite and a "+" label, while type 13 gets the crit sprite.
                if (damageStep == 0) {
                    int damage = attacker.attack(defender2);
                    defender2.startFlash(400);
                    if (attacker.type == 1)
                        addWidget(addHpSprite, defender2.x, defender2.y - 10, 0, 0, 2, 50);
                    else if (attacker.type == 13)
                        addWidget(critSprite, defender2.x, defender2.y, 0, 0, 2, 50);
                    else
                        addWidget(damageSprite, defender2.x, defender2.y, 0, 0, 2, 50);
                    Sprite label;
                    if (attacker.type == 1)
                        label = Sprite.createText("+" + damage, 0, -4, (byte) 1);
                    else
                        label = Sprite.createText("-" + damage, 0, -4, (byte) 1);
                    int labelX;
                    // The label is centred on the unit and then clamped to stay inside the map.
                    // For example, with pixelWidth 240, a unit at x=228 of width 24 and a label of
                    // width 20, the centre of 240 would overflow to 250, so labelX becomes 230.
                    if ((labelX = defender2.x + defender2.width / 2) + label.width / 2 > pixelWidth)
                        labelX = pixelWidth - label.width / 2;
                    else if (labelX - label.width / 2 < 0)
                        labelX = label.width / 2;
                    label.setPos(labelX, defender2.y + defender2.height);
                    effects.addElement(label);
                    damageStartTime = startTime;
                    damageStep++;
                } else if (damageStep == 1) {
                    // After 800 ms the defender strikes back only if the attacker is not type 1,
                    // the defender can reach the attacker's tile, and mode is not 0. Otherwise the
                    // turn ends. A counter adds one more 800 ms pause before finishTurn.
                    if (startTime - damageStartTime >= 800L) {
                        selectTile(attacker.tileX, attacker.tileY);
                        if (attacker.type != 1 && defender2.canAttackAt(attacker.tileX, attacker.tileY) && mode != 0) {
                            int damage = defender2.attack(attacker);
                            attacker.startFlash(400);
                            if (defender2.type == 13)
                                addWidget(critSprite, attacker.x, attacker.y, 0, 0, 2, 50);
                            else
                                addWidget(damageSprite, attacker.x, attacker.y, 0, 0, 2, 50);
                            Sprite label = Sprite.createText("-" + damage, 0, -4, (byte) 1);
                            int labelX;
                            if ((labelX = attacker.x + attacker.width / 2) + label.width / 2 > pixelWidth)
                                labelX = pixelWidth - label.width / 2;
                            else if (labelX - label.width / 2 < 0)
                                labelX = label.width / 2;
                            label.setPos(labelX, attacker.y + attacker.height);
                            effects.addElement(label);
                            damageStartTime = startTime;
                            damageStep++;
                        } else {
                            finishTurn();
                        }
                    }
                } else if (startTime - damageStartTime >= 800L) {
                    finishTurn();
                }
            } else if (cursor != null) {
                if (selectionIndex == 0) {
                    if (cameraSettled) {
                        bannerSprite = addWidget(sparkSprite, cursor.x, -cameraY, 0, 12, -1, 0);
                        MenuItem rageTitle;
                        (rageTitle = createButton((String) null, "\u72c2\u9f99\u4e4b\u6012", viewHeight, 2000)).setPosition(originX, 42, 17);
                        input.show(rageTitle);
                        selectionIndex = 1;
                    }
                } else if (selectionIndex == 1) {
                    for (int k = 0; k < 3; k++)
                        addWidget(bigSmokeSprite, bannerSprite.x + Screen.random(bannerSprite.width - bigSmokeSprite.width), bannerSprite.y, 0, Screen.random(-3, 0), 1, 50 * Screen.random(4));

                    if (bannerSprite.y >= cursor.y) {
                        bannerSprite.active = false;
                        startShake(500);
                        showHitEffects(cursor);
                        selectionIndex = 2;
                    }
                } else if (++selectionIndex >= 20) {
                    cursor = null;
                }
            } else if (attackTarget != null) {
                System.out.println("aU=!null");
                // The target is removed only after 300 ms and once the camera has reached its
                // tile. State 3 is the value the unit-cycling code treats as off the field.
                if (startTime - attackStartTime >= 300L && isCameraAtTile(attackTarget.tileX, attackTarget.tileY)) {
                    attackTarget.state = 3;
                    attackTarget.remove();
                    attackTarget = null;
                    if (cellFlags[currentPlayer] == 1) {
                        checkFinish();
                        Screen.refresh();
                    }
                }
            } else if (eventQueue.size() > 0) {
                System.out.println("\u5347\u7ea7=!null");
                Unit unit = (Unit) eventQueue.elementAt(0);
                // The unit at the head of the queue is brought into view first. Steps 1 to 5 then
                // each spawn effects 4 px higher than the last, with the fifth lasting 700 ms. At
                // step 20 the unit is dequeued and the counter resets for the next one.
                if (levelUpStep == 0) {
                    selectTile(unit.tileX, unit.tileY);
                    levelUpStep = 1;
                } else if (isCameraAtTile(unit.tileX, unit.tileY)) {
                    if (levelUpStep <= 5) {
                        int duration = 200;
                        if (levelUpStep == 5)
                            duration = 700;
                        int upX = unit.x + (unit.width - levelUpSprite.width) / 2;
                        int upY = unit.y - levelUpStep * 4;
                        // The level-up sprite is kept within the map width and never placed above
                        // y=0.
                        if (upX < 0)
                            upX = 0;
                        else if (upX + levelUpSprite.width > pixelWidth)
                            upX = pixelWidth - levelUpSprite.width;
                        if (upY < 0)
                            upY = 0;
                        addWidget(levelEndSprite, unit.x, unit.y - 1, 0, 0, 2, 50);
                        addWidget(levelUpSprite, upX, upY, 0, 0, 1, duration);
                    }
                    if (++levelUpStep >= 20) {
                        eventQueue.removeElement(unit);
                        levelUpStep = 0;
                        if (cellFlags[currentPlayer] == 1 && eventQueue.isEmpty())
                            checkFinish();
                    }
                }
            } else if (!busy2) {
                // In state 2, the moved unit is handed to handleSelect only after it has stopped
                // (state no longer 1) and the camera has settled.
                if (state == 2) {
                    if (selectedUnit.state != 1 && cameraSettled)
                        handleSelect(selectedUnit);
                } else if (cellFlags[currentPlayer] == 0) {
                    updateState();
                } else if (canAct()) {
                    // While an action is pending, the attack key is turned into a press of key 16
                    // so that the confirm handling below treats both keys alike.
                    if (actionPending && input.pressed(attackKey)) {
                        input.press(16);
                        input.consume(attackKey);
                    }
                    if (state != 5) {
                        if (state != 6 && state != 7) {
                            // Cursor steps are at least 150 ms (three ticks) apart and only happen
                            // while the sprite sits exactly on the grid. Left (4) wins over right
                            // (8), up (1) wins over down (2), and the cursor is clamped to
                            // mapColumns and mapRows.
                            if (startTime - lastMoveTime >= 150L && cursorSprite.x % 24 == 0 && cursorSprite.y % 24 == 0) {
                                if (!input.held(4) && !input.repeated(4)) {
                                    if (input.held(8) || input.repeated(8)) {
                                        if (cursorX < mapColumns - 1)
                                            cursorX++;
                                        ready = true;
                                        lastMoveTime = startTime;
                                    }
                                } else {
                                    if (cursorX > 0)
                                        cursorX--;
                                    ready = true;
                                    lastMoveTime = startTime;
                                }
                                if (!input.held(1) && !input.repeated(1)) {
                                    if (input.held(2) || input.repeated(2)) {
                                        if (cursorY < mapRows - 1)
                                            cursorY++;
                                        ready = true;
                                        lastMoveTime = startTime;
                                    }
                                } else {
                                    if (cursorY > 0)
                                        cursorY--;
                                    ready = true;
                                    lastMoveTime = startTime;
                                }
                                // After a step in state 1, the path preview is recomputed only for
                                // tiles inside the marked range. In other states, focusActor
                                // tracks the unit under the cursor.
                                if (ready) {
                                    if (state == 1) {
                                        if (tileFlags[cursorX][cursorY] > 0)
                                            pathList = selectedUnit.findPath(selectedUnit.tileX, selectedUnit.tileY, cursorX, cursorY);
                                    } else {
                                        focusActor = findUnitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    }
                                }
                                ready = false;
                            }
                            if (state == 1) {
                                // A move is confirmed only onto a tile in range that is empty or
                                // held by the selected unit itself. The start tile is kept in
                                // actionIndex and moveFromY before moveTo runs, and state 2 then
                                // waits for the move to finish.
                                if (input.held(16) && selectedUnit != null && canSelect) {
                                    Unit occupant = findUnitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    if (tileFlags[cursorX][cursorY] > 0 && (occupant == null || occupant == selectedUnit)) {
                                        actionIndex = selectedUnit.tileX;
                                        moveFromY = selectedUnit.tileY;
                                        selectedUnit.moveTo(cursorX, cursorY, true);
                                        activeUnit = selectedUnit;
                                        active = false;
                                        moving = false;
                                        pathList = null;
                                        infoLabel = null;
                                        canPlay = false;
                                        actionPending = false;
                                        state = 2;
                                    }
                                    input.consume(16);
                                }
                            } else if (state == 0) {
                                if (input.held(512)) {
                                    // jump to the next unit of the current side that is still on the field
                                    int steps = 0;
                                    // Cycling starts at the side's castle, or at the unit after
                                    // the focused one when that one is type 6. It skips units in
                                    // state 3 for at most unitCounts-1 steps. With 4 units and the
                                    // focus at index 3, the search starts at index 0.
                                    Unit next = castles[currentPlayer];
                                    if (focusActor != null && focusActor.type == 6)
                                        next = pieceGrid[currentPlayer][(focusActor.index + 1) % unitCounts[currentPlayer]];
                                    while (true) {
                                        steps++;
                                        if (steps >= unitCounts[currentPlayer] || next.state != 3)
                                            break;
                                        next = pieceGrid[currentPlayer][(next.index + 1) % unitCounts[currentPlayer]];
                                    }
                                    if (next != null && next.state != 3) {
                                        selectTile(next.tileX, next.tileY);
                                        setCamera(next.x + 12, next.y + 12);
                                    }
                                } else if (input.held(32)) {
                                    // Key 32 toggles the range display. The first press marks the
                                    // unit's range in tileFlags and starts the clipInset shrink.
                                    // The next press clears the grid.
                                    if (animating) {
                                        fillGrid(tileFlags, 0);
                                        moving = false;
                                        animating = false;
                                    } else {
                                        selectedUnit = findUnitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                        if (selectedUnit != null) {
                                            fillGrid(tileFlags, 0);
                                            selectedUnit.markRange(tileFlags);
                                            animating = true;
                                            moving = true;
                                            clipInset = 12;
                                        }
                                    }
                                    input.consume(32);
                                } else if (input.held(16) || input.held(attackKey)) {
                                    selectedUnit = findUnitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                                    // Only an idle unit (state 0) of the current side can be
                                    // picked. It goes through a menu when it has more than one
                                    // action, and is selected directly otherwise. Any other press
                                    // opens the general menu.
                                    if (selectedUnit != null && selectedUnit.state == 0 && selectedUnit.side == currentPlayer) {
                                        byte[] actions;
                                        if ((actions = availableActions(selectedUnit, (byte) 1)).length > 1) {
                                            showActionMenu(actions);
                                        } else {
                                            locked = false;
                                            selectUnit(selectedUnit);
                                        }
                                    } else {
                                        selectedUnit = null;
                                        openMenu(this);
                                    }
                                    input.clearKeys();
                                }
                            }
                        } else {
                            // In states 6 and 7, left or up steps back and right or down steps
                            // forward through targetUnits, wrapping around: with 3 targets,
                            // forward from index 2 gives 0. The selection is snapped to the chosen
                            // target's tile on every tick.
                            if (!input.held(4) && !input.held(1)) {
                                if (input.held(8) || input.held(2)) {
                                    count++;
                                    if (count >= targetUnits.length)
                                        count = 0;
                                    input.consume(8);
                                    input.consume(2);
                                    ready = true;
                                }
                            } else {
                                count--;
                                if (count < 0)
                                    count = targetUnits.length - 1;
                                input.consume(4);
                                input.consume(1);
                                ready = true;
                            }
                            selectTile(targetUnits[count].tileX, targetUnits[count].tileY);
                            if (ready)
                                focusActor = findUnitAt(cursorX, cursorY, (byte) 0, (byte) -1);
                            // Key 16 performs the action only in state 6. In state 7 it just
                            // clears the range and flags.
                            if (input.held(16)) {
                                if (state == 6)
                                    performAction(selectedUnit, targetUnits[count]);
                                infoLabel = null;
                                moving = false;
                                animating = false;
                                canPlay = false;
                                actionPending = false;
                            }
                            ready = false;
                        }
                    }
                }
            }
        } else if (endPhase != 1 && (state != 14 || endPhase == 2)) {
            if (endPhase == 0) {
                autoPlay = true;
                animPhase = 0;
                introTicks = -7;
            } else if (endPhase == 2) {
                if (state == 14) {
                    viewHeight = screenHeight;
                    originY = screenOriginY;
                    showOptionsMenu((GameState) null);
                    return;
                }
                if (state == 10 && mode <= 10) {
                    menuDialog = new MenuItem((byte) 9, 15);
                    menuDialog.setTitle((GameState) null);
                    input.show(menuDialog);
                } else {
                    state = 0;
                    startTurn(resultCode);
                }
            }
        } else {
            if (state == 10)
                mode++;
            endPhase = 2;
        }
        // Every piece refreshes its speed on every tick, whatever the state.
        int size = pieces.size();
        for (int k = 0; k < size; k++)
            ((Unit) pieces.elementAt(k)).refreshSpeed();

        centerCameraOnTarget();
        // Cancel from state 1 (outside mode 0) drops back to idle and clears the range. Cancel
        // from states 6 or 7 restores the state held in difficulty and shows infoLabel again.
        // Either way the cursor returns to the selected unit's tile.
        if (canPlay && input.pressed(cancelKey)) {
            if (state == 1 && mode != 0) {
                state = 0;
                fillGrid(tileFlags, 0);
                pathList = null;
                cursorSprite.setFrames(spriteFrames[0]);
                selectTile(selectedUnit.tileX, selectedUnit.tileY);
                selectedUnit = null;
            } else if (state == 6 || state == 7) {
                state = difficulty;
                fillGrid(tileFlags, 0);
                cursorSprite.setFrames(spriteFrames[0]);
                selectTile(selectedUnit.tileX, selectedUnit.tileY);
                input.show(infoLabel);
            }
            moving = false;
            animating = false;
            input.consume(cancelKey);
            canPlay = false;
            actionPending = false;
        }
        // The loop runs backwards so that removing a finished effect does not skip the next one.
        for (int k = effects.size() - 1; k >= 0; k--) {
            Sprite effect;
            (effect = (Sprite) effects.elementAt(k)).step();
            if (!effect.active)
                effects.removeElement(effect);
        }

        // Sprites queued during this tick join effects only now, so they are first stepped on the
        // next tick.
        int pendingCount = pendingActions.size();
        for (int k = 0; k < pendingCount; k++)
            effects.addElement(pendingActions.elementAt(k));

        pendingActions.removeAllElements();
    }

    /**
     * Five smoke puffs rise from the bottom of the unit's tile (y+24 minus the smoke height) with
     * x speeds -2 to 2 and random durations, followed by one spark at the unit.
     */
    private void showHitEffects(Unit unit) {
        if (checkKey5 != CheckTable.values[5])
            return;
        int i = unit.y + 24;
        for (int j = 0; j < 5; j++)
            addWidget(bigSmokeSprite, unit.x, i - bigSmokeSprite.height, -2 + j, Screen.random(-4, -1), 1, 50 + 50 * Screen.random(4));

        addWidget(sparkSprite, unit.x, unit.y, 0, 0, 1, 100);
    }

    /**
     * Sets focusUnit and starts four sparks 8 px out on the diagonals, each moving toward the
     * unit's corner.
     */
    private void showCornerSparks(Unit unit, byte kind) {
        if (guard6 != CheckTable.values[6])
            return;
        focusUnit = unit;
        addWidget(sparkSprite, unit.x - 8, unit.y - 8, 1, 1, 3, 50);
        addWidget(sparkSprite, unit.x + 8, unit.y - 8, -1, 1, 3, 50);
        addWidget(sparkSprite, unit.x - 8, unit.y + 8, 1, -1, 3, 50);
        addWidget(sparkSprite, unit.x + 8, unit.y + 8, -1, -1, 3, 50);
    }

    /**
     * Adding 12 aims at the centre of a 24 px tile. activeUnit, set while a unit is moving, takes
     * priority over the cursor.
     */
    private void centerCameraOnTarget() {
        if (checkKey0 != CheckTable.values[0])
            return;
        if (activeUnit == null) {
            moveCameraTowards(cursorSprite.x + 12, cursorSprite.y + 12);
            return;
        } else {
            moveCameraTowards(activeUnit.x + 12, activeUnit.y + 12);
            return;
        }
    }

    /**
     * Compares against clamped positions, so a tile near the map edge counts as reached even
     * though the camera cannot centre on it.
     */
    private boolean isCameraAt(int i, int j) {
        if (checkKey1 != CheckTable.values[1])
            return false;
        if (cameraX == clampCameraX(i) && cameraY == clampCameraY(j))
            return true;
        else
            return false;
    }

    private boolean isCameraAtTile(int i, int j) {
        if (guard2 != CheckTable.values[2])
            return false;
        else
            return isCameraAt(i * 24 + 12, j * 24 + 12);
    }

    /**
     * The camera value is the negative scroll offset originX - i, clamped to the range [viewWidth
     * - pixelWidth, 0]. With view 240, map 480 and originX 120: i=60 gives 0, and i=420 gives
     * -300, which clamps to -240. A map narrower than the view is centred instead.
     */
    private int clampCameraX(int i) {
        if (checkKey1 != CheckTable.values[1])
            return 0;
        int j;
        if (pixelWidth > viewWidth) {
            if ((j = originX - i) > 0)
                j = 0;
            else if (j < viewWidth - pixelWidth)
                j = viewWidth - pixelWidth;
        } else {
            j = (viewWidth - pixelWidth) / 2;
        }
        return j;
    }

    /**
     * Same rule as clampCameraX, applied vertically using originY, viewHeight and pixelHeight.
     */
    private int clampCameraY(int i) {
        if (checkKey3 != CheckTable.values[3])
            return 0;
        int j;
        if (pixelHeight > viewHeight) {
            if ((j = originY - i) > 0)
                j = 0;
            else if (j < viewHeight - pixelHeight)
                j = viewHeight - pixelHeight;
        } else {
            j = (viewHeight - pixelHeight) / 2;
        }
        return j;
    }

    private void setCamera(int i, int j) {
        if (checkKey1 != CheckTable.values[1])
            return;
        cameraX = clampCameraX(i);
        cameraY = clampCameraY(j);
    }

    private void setCameraToTile(int i, int j) {
        if (checkKey5 != CheckTable.values[5])
            return;
        setCamera(i * 24 + 12, j * 24 + 12);
    }

    /**
     * cameraSettled ends true only when neither axis had to move on this call. The state logic
     * waits on that flag before starting scripted steps.
     */
    private void moveCameraTowards(int i, int j) {
        if (checkKey1 != CheckTable.values[1])
            return;
        cameraSettled = true;
        int targetX = clampCameraX(i);
        int targetY = clampCameraY(j);
        int k = targetX - cameraX;
        int l = targetY - cameraY;
        // step half the distance, bounded by the minimum and maximum camera step
        if (k != 0) {
            int i1 = k / 2;
            if (k < 0) {
                if (i1 > -cameraMinStep)
                    i1 = -cameraMinStep;
                else if (i1 < -cameraMaxStep)
                    i1 = -cameraMaxStep;
            } else if (i1 < cameraMinStep)
                i1 = cameraMinStep;
            else if (i1 > cameraMaxStep)
                i1 = cameraMaxStep;
            cameraX += i1;
            cameraSettled = false;
        }
        if (l != 0) {
            int j1 = l / 2;
            if (l < 0) {
                if (j1 > -cameraMinStep)
                    j1 = -cameraMinStep;
                else if (j1 < -cameraMaxStep)
                    j1 = -cameraMaxStep;
            } else if (j1 < cameraMinStep)
                j1 = cameraMinStep;
            else if (j1 > cameraMaxStep)
                j1 = cameraMaxStep;
            cameraY += j1;
            cameraSettled = false;
        }
    }

    public static byte flashState;
    public int viewWidth;
    public int viewHeight;
    public int originX;
    public int originY;
    public byte quickEnd;
    public static int attackKey;
    public static int cancelKey;
    public String[] menuLabels = {text(7), text(8), text(9), text(10), text(11)};
    public String[] optionLabels = {text(12), text(13), text(14), text(16), text(17), text(37), text(38)};
    public Sprite overlaySprite;
    public static String[] bannerTexts;
    public static String[] hintTexts;
    public static String[] itemNames;
    public String[] menuLabels2 = {text(1), text(2), text(3), text(4), text(5), text(6)};
    public static byte[][] spriteFrames;
    public long elapsedMs;
    public long lastMoveTime;
    public static int[] colorPalette;
    public Sprite[] sprites;
    public int pixelWidth;
    public int pixelHeight;
    public int cameraX;
    public int cameraY;
    public int mapColumns;
    public int mapRows;
    public Sprite cursorSprite;
    public Sprite arrowSprite;
    public Sprite leftPanel;
    public Sprite healthBarSprite;
    public Sprite sparkSprite;
    public Sprite damageSprite;
    public Sprite addHpSprite;
    public Sprite critSprite;
    public int cursorX;
    public int cursorY;
    /**
     * Board sub-state that selects the branch in tickGame; phase sits above it.
     */
    public byte state;
    /**
     * State restored when targeting in states 6 or 7 is cancelled.
     */
    public byte difficulty;
    /**
     * Game clock in ms, advanced by 50 on every tick.
     */
    public long startTime;
    public int mode;
    public int count;
    public Unit[] targetUnits;
    public Unit selectedUnit;
    public int actionIndex;
    public int moveFromY;
    /**
     * Per-tile range marks. A value above 0 means the selected unit can move there.
     */
    public byte[][] tileFlags;
    public boolean moving;
    public boolean animating;
    public boolean active;
    public Vector pieces;
    public Vector pathList;
    public int effectCount;
    public long savedTick;
    public byte[] sideColors;
    public byte currentPlayer;
    public short comboCount;
    public Unit[] castles;
    public Unit[][] pieceGrid;
    public int[] unitCounts;
    public byte[] cellFlags;
    public MenuItem infoLabel;
    /**
     * Sprites stepped each tick. Inactive ones are removed.
     */
    public Vector effects;
    /**
     * Sprites created during a tick, moved into effects once the effects loop has run.
     */
    public Vector pendingActions;
    public Unit attackTarget;
    public Sprite bannerSprite;
    public long attackStartTime;
    public Unit focusUnit;
    public boolean canPlay;
    public boolean actionPending;
    public byte phase;
    public boolean autoPlay;
    public int introTicks;
    public int damageStep;
    public long damageStartTime;
    public Unit attacker;
    public Unit defender2;
    public boolean ready;
    public boolean locked;
    public int endTurnStep;
    /**
     * Column and row for each entry of arrowSprites, at the same index.
     */
    public byte[][] cellPairs;
    public Bitmap audio;
    public Unit focusActor;
    public int cameraShiftX;
    public Sprite[] arrowSprites;
    public Sprite bigSmokeSprite;
    public int fadeProgress;
    public boolean fadingIn;
    public boolean active2;
    public boolean fadeActive;
    public Vector eventQueue;
    public Sprite levelUpSprite;
    public Sprite levelEndSprite;
    public int levelUpStep;
    public Unit cursor;
    public int selectionIndex;
    public Unit activeUnit;
    public int cameraMaxStep;
    public int cameraMinStep;
    /**
     * True once moveCameraTowards finds the camera already at its clamped target.
     */
    public boolean cameraSettled;
    public int clipInset;
    public Unit attackTarget2;
    public int currentLevelId;
    public boolean busy2;
    public int endPhase;
    public boolean orderPending;
    public long shakeDuration;
    public long shakeStart;

    private boolean boardReady;
    private int flipPhase;
    private Unit pendingUnit;
    private boolean cellOccupied;
    private int battleRound;
    private int battleScore;
    private String cellName;
    private int cellKind;
    private int cellFrame;
    private byte cellDepth;
    private byte cellType;
    private Bitmap cellSprite;
    private byte resultCode;
    public MenuItem menuDialog;
    private boolean canSelect;
    private int animLength;
    private byte animPhase;
    public int jumpStage;
    private int barHeight;
    public boolean dirty;
    private int infoY;

    /**
     * Each key is compared with the matching CheckTable.values entry at the top of guarded
     * methods, and those methods return early on a mismatch.
     */
    public static int checkKey0 = 19347;
    public static int checkKey1 = 31171;
    public static int guard2 = 28308;
    public static int checkKey3 = 34299;
    public static int checkKey5 = 55137;
    public static int guard6 = 9629;

}
