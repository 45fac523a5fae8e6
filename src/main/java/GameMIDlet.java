import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game once: a full-screen Controller, the screen size in Screen, then the Battle,
 * whose load() and 50 ms loop run on the Controller's thread.
 */
public final class GameMIDlet extends MIDlet {
    private Controller controller;

    protected void startApp() {
        if (controller != null) {
            return;
        }
        Display display = Display.getDisplay(this);
        controller = new Controller(this);
        controller.setFullScreenMode(true);
        display.setCurrent(controller);
        GameState.controller = controller;
        // Screen's size must be set before MenuItem's class and any GameState are initialised.
        Screen.width = controller.getWidth();
        Screen.height = controller.getHeight();
        Screen.centerX = Screen.width >> 1;
        Screen.centerY = Screen.height >> 1;
        Battle battle = new Battle(display);
        controller.battle = battle;
        controller.show(battle);
        new Thread(controller).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (controller != null) {
            controller.running = false;
        }
    }
}
