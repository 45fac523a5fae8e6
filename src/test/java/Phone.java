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
        key(music ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("intro caption", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 3;
            }
        });
        key(game(Canvas.FIRE));
        waitFor("title", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 0 && battle.selectionIndex == 1;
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

    /** Presses and releases a key, then gives the game a few ticks to act on it. */
    static void key(int keyCode) throws InterruptedException {
        controller.keyPressed(keyCode);
        Thread.sleep(60);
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
}
