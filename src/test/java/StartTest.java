/*
 * Boots the MIDlet with Phone.start and passes the start-up screens with one key each, checking
 * the state every screen reaches. The waits poll battle.phase (3 for the intro caption, 0 with
 * promptStep 1 for the title) because the screen changes some time after the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    /** Loading bar, music prompt, intro caption, title, main menu: each as its key is pressed. */
    @Test
    public void startsThroughTheTitleToTheMainMenu() throws Exception {
        final Battle battle = Phone.start();
        assertEquals("the loading bar ends full", 100, battle.loadStep);
        assertSame(battle, Phone.controller.current);

        Phone.key(Phone.SOFT_LEFT);
        // Soft left answers the music prompt with yes, which sets Screen.toggles[2].
        assertTrue("music chosen on", Screen.toggles[2]);
        Phone.waitFor("intro caption", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 3;
            }
        });
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("title", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 0 && battle.promptStep == 1;
            }
        });
        Phone.key(Canvas.KEY_NUM5);
        MenuItem menu = Phone.menu(0);
        assertEquals(6, menu.labels.length);
        assertEquals(GameState.getText(1), menu.labels[0]);
        // A null returnState is what marks a menu that back cannot leave.
        assertNull("the main menu has no back key", menu.returnState);
    }
}
