import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator's headless host, as the phone would, and presses
 * keys on its canvas. Each start destroys the MIDlet before it and begins a new game; the record
 * stores live in memory for the whole test run, as they would on the phone.
 */
final class Phone {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static Battle battle;
    static Controller controller;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the end of loading (the music prompt, phase 20). */
    static Battle start() throws Exception {
        final Battle before = MenuItem.battle;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        waitFor("loading ends", new Callable<Boolean>() {
            public Boolean call() {
                return MenuItem.battle != before && MenuItem.battle.phase == 20;
            }
        });
        battle = MenuItem.battle;
        controller = GameState.controller;
        return battle;
    }

    /** Starts the MIDlet and answers the prompts up to the main menu, which it returns. */
    static MenuItem startToMenu(boolean music) throws Exception {
        start();
        return answerPromptsToMenu(music);
    }

    /** From the music prompt: answers it, skips the intro caption, passes the title; returns the main menu. */
    private static MenuItem answerPromptsToMenu(boolean music) throws Exception {
        key(music ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("intro caption", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 3;
            }
        });
        key(game(Canvas.FIRE));
        waitFor("title", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 0 && battle.promptStep == 1;
            }
        });
        key(Canvas.KEY_NUM5);
        return menu(0);
    }

    /** Waits until a MenuItem of this kind is the current screen and returns it. */
    static MenuItem menu(final int kind) throws Exception {
        waitFor("menu of kind " + kind, new Callable<Boolean>() {
            public Boolean call() {
                return controller.current instanceof MenuItem && ((MenuItem) controller.current).kind == kind;
            }
        });
        return (MenuItem) controller.current;
    }

    /** The key code of a game action (Canvas.UP, FIRE ...) on this device. */
    static int game(int action) {
        return controller.getKeyCode(action);
    }

    /** Presses a key for a tap of a few ticks (120 ms), releases it, then gives the game time to act on it. */
    static void key(int keyCode) throws InterruptedException {
        controller.keyPressed(keyCode);
        Thread.sleep(120);
        controller.keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    /** From a fresh start: main menu, new game (text 1), the route map's accept; returns once chapter 0 runs. */
    static Battle newGame() throws Exception {
        startToMenu(false);
        key(game(Canvas.FIRE));
        menu(9);
        key(game(Canvas.FIRE));
        waitFor("chapter 0 loads", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 1 && controller.current != null;
            }
        });
        return battle;
    }

    /**
     * Presses keyCode on each dialogue box (kind 7) the script shows, until a MenuItem of this kind
     * is the current screen, and returns it. Times out 15 s after the last dialogue.
     */
    static MenuItem pressUntilMenu(int kind, int keyCode) throws Exception {
        return pressUntilMenu(kind, keyCode, null);
    }

    /** As above, also returning (null) once condition holds. */
    static MenuItem pressUntilMenu(int kind, int keyCode, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            GameState c = controller.current;
            if (c instanceof MenuItem && ((MenuItem) c).kind == kind) {
                return (MenuItem) c;
            }
            if (condition != null && condition.call()) {
                return null;
            }
            if (c instanceof MenuItem && ((MenuItem) c).kind == 7) {
                key(keyCode);
                end = System.currentTimeMillis() + 15000;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for menu of kind " + kind + " (state " + battle.state
                        + ", script step " + battle.scriptStep + ")");
            } else {
                Thread.sleep(20);
            }
        }
    }

    /**
     * From a fresh start: new game, then chapter `mode` is started from the route map (kind 9) the way
     * the game does after a win (mode set, then the map's accept). Dialogue boxes are closed with fire,
     * cutscenes skipped with 0, the objective banner accepted; returns at player control (state 0).
     */
    static Battle startChapter(int mode) throws Exception {
        startToMenu(false);
        key(game(Canvas.FIRE));
        menu(9);
        battle.mode = mode;
        key(game(Canvas.FIRE));
        waitFor("the chapter's script starts", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 1 && !battle.inputEnabled;
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (!(battle.inputEnabled && controller.current == battle && battle.state == 0)) {
            GameState c = controller.current;
            if (c instanceof MenuItem && ((MenuItem) c).kind == 7) {
                key(game(Canvas.FIRE));
                end = System.currentTimeMillis() + 15000;
            } else if (c instanceof MenuItem && ((MenuItem) c).kind == 10 && battle.inputEnabled) {
                key(SOFT_LEFT);
            } else if (battle.state == 21) {
                key(Canvas.KEY_NUM0);
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for player control in chapter " + mode);
            } else {
                Thread.sleep(20);
            }
        }
        return battle;
    }

    /** The unit standing on tile (x, y), or null. */
    static Unit unitAt(int x, int y) {
        for (int i = 0; i < battle.pieces.size(); i++) {
            Unit u = (Unit) battle.pieces.elementAt(i);
            if (u.tileX == x && u.tileY == y) {
                return u;
            }
        }
        return null;
    }

    /** Steps the battle cursor with the arrow keys, one tile per press, until it rests on tile (x, y). */
    static void cursorTo(final int x, final int y) throws Exception {
        Callable<Boolean> resting = new Callable<Boolean>() {
            public Boolean call() {
                return battle.cursorSprite.pixelX == battle.cellCursorX * 24 && battle.cursorSprite.pixelY == battle.cellCursorY * 24;
            }
        };
        long end = System.currentTimeMillis() + 15000;
        while (battle.cellCursorX != x || battle.cellCursorY != y) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out moving the cursor to " + x + "," + y);
            }
            waitFor("the cursor rests", resting);
            Thread.sleep(100);
            key(game(battle.cellCursorX < x ? Canvas.RIGHT : battle.cellCursorX > x ? Canvas.LEFT
                    : battle.cellCursorY < y ? Canvas.DOWN : Canvas.UP));
        }
        waitFor("the cursor rests", resting);
    }

    /**
     * Like startToMenu, but the new MIDlet keeps the record stores of the one before, as a phone
     * does between runs (Headless.main gives each start a new, empty MemoryRecordStoreManager).
     */
    static MenuItem restartToMenu(boolean music) throws Exception {
        final Battle before = MenuItem.battle;
        org.microemu.RecordStoreManager stores = org.microemu.MIDletBridge.getRecordStoreManager();
        java.lang.reflect.Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        org.microemu.app.Common emulator = (org.microemu.app.Common) f.get(new Headless());
        emulator.setRecordStoreManager(stores);
        emulator.initParams(new java.util.ArrayList(java.util.Arrays.asList(new String[] {"--appclassloader", "system", "GameMIDlet"})),
                new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                org.microemu.device.j2se.J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor("loading ends", new Callable<Boolean>() {
            public Boolean call() {
                return MenuItem.battle != before && MenuItem.battle.phase == 20;
            }
        });
        battle = MenuItem.battle;
        controller = GameState.controller;
        return answerPromptsToMenu(music);
    }
}
