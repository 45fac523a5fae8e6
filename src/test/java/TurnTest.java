import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TurnTest {
    /** Chapter 1 at player control (Phone.startChapter), cursor on the unit at 11,16. */
    static Battle playChapter1() throws Exception {
        Battle b = Phone.startChapter(1);
        assertEquals(11, b.cellCursorX);
        assertEquals(16, b.cellCursorY);
        return b;
    }

    static void waitForMap(final Battle b) throws Exception {
        Phone.waitFor("the map in state 0", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.controller.current == b && b.state == 0;
            }
        });
    }

    /** Waits (up to 90 s: eight enemy units take a while) for side 0's turn on the map. */
    static void waitForPlayerTurn(Battle b) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (b.currentPlayer != 0) {
            assertTrue("the enemy turn ends", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Moves the highlight of the current kind-24 menu down to the entry with this label and accepts it. */
    static void choose(String label) throws Exception {
        MenuItem m = Phone.menu(24);
        for (int i = 0; i < m.labels.length && !label.equals(m.labels[m.selected]); i++) {
            Phone.key(Phone.game(Canvas.DOWN));
        }
        assertEquals(label, m.labels[m.selected]);
        Phone.key(Phone.game(Canvas.FIRE));
    }

    /** Opens the in-battle menu from an empty cell (one up from the opening cursor, 11,16) and picks an entry. */
    static void battleMenu(Battle b, int text) throws Exception {
        if (b.cellCursorY == 16) {
            Phone.key(Phone.game(Canvas.UP));
            Phone.waitFor("the cursor one up", new Callable<Boolean>() {
                public Boolean call() {
                    return Phone.battle.cellCursorY == 15 && Phone.battle.state == 0;
                }
            });
        }
        Phone.key(Phone.game(Canvas.FIRE));
        choose(GameState.getText(text));
    }

    /** Selects the unit under the cursor, moves it in place and stands it by. */
    static void standBy() throws Exception {
        Phone.key(Phone.game(Canvas.FIRE));
        choose(GameState.getText(16));
        Phone.key(Phone.game(Canvas.FIRE));
        choose(GameState.getText(17));
    }

    /**
     * Standing by with idle units left moves the cursor to one of them; once every unit has acted,
     * text 40 offers to end the turn. Back keeps the turn (the map, still side 0, same turn); the
     * next time, accept ends it.
     */
    @Test
    public void whenAllHaveActedThePromptOffersToEndTheTurn() throws Exception {
        final Battle b = playChapter1();
        for (int i = 0; i < b.pieces.size(); i++) {
            Unit u = (Unit) b.pieces.elementAt(i);
            if (u.side == 0 && u != Phone.unitAt(11, 16) && u != Phone.unitAt(10, 13)) {
                u.state = 2;
            }
        }
        standBy();
        Phone.waitFor("the cursor on the idle unit left", new Callable<Boolean>() {
            public Boolean call() {
                return b.cellCursorX == 10 && b.cellCursorY == 13 && b.state == 0;
            }
        });
        assertSame(b, Phone.controller.current);
        standBy();
        MenuItem prompt = Phone.menu(10);
        assertSame(b.endTurnPrompt, prompt);
        assertEquals(GameState.getText(40), prompt.labels[0]);
        short turn = b.turnCount;

        Phone.key(Phone.SOFT_RIGHT);
        waitForMap(b);
        assertEquals(0, b.currentPlayer);
        assertEquals(turn, b.turnCount);
        assertEquals("the unit has acted", 2, Phone.unitAt(10, 13).state);

        Phone.unitAt(10, 13).state = 0;
        standBy();
        assertSame(b.endTurnPrompt, Phone.menu(10));
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("the enemy side's turn", new Callable<Boolean>() {
            public Boolean call() {
                return b.currentPlayer == 1;
            }
        });
    }

    /**
     * End turn: the enemy banner, the enemy units act one by one with the camera on each, then the
     * player's banner with the next turn number; every unit of side 0 is idle again.
     */
    @Test
    public void endTurnRunsTheEnemyTurnAndGivesTheTurnBack() throws Exception {
        final Battle b = playChapter1();
        final short turn = b.turnCount;
        int[] before = new int[b.pieces.size()];
        for (int i = 0; i < before.length; i++) {
            Unit u = (Unit) b.pieces.elementAt(i);
            before[i] = u.tileX * 100 + u.tileY;
        }
        Phone.unitAt(11, 16).state = 2;
        battleMenu(b, 7);
        MenuItem banner = Phone.menu(10);
        assertEquals(GameState.getText(43), banner.labels[0]);
        assertEquals(GameState.getText(44), banner.subLabels[0]);
        assertEquals(1, b.currentPlayer);

        long end = System.currentTimeMillis() + 90000;
        boolean followed = false;
        while (b.currentPlayer == 1) {
            assertTrue("enemy turn ends", System.currentTimeMillis() < end);
            Unit acting = b.selectedUnit;
            if (acting != null && acting.side == 1 && b.cellCursorX == acting.tileX && b.cellCursorY == acting.tileY) {
                followed = true;
            }
            Thread.sleep(20);
        }
        assertTrue("the cursor follows an enemy unit", followed);
        MenuItem back = Phone.menu(10);
        assertEquals("\u6211\u65b9", back.labels[0]);
        assertEquals(turn + 1, b.turnCount);
        assertEquals(GameState.format(35, "" + (turn + 1)), back.subLabels[0]);
        int moved = 0;
        for (int i = 0; i < b.pieces.size(); i++) {
            Unit u = (Unit) b.pieces.elementAt(i);
            if (u.side == 1 && u.tileX * 100 + u.tileY != before[i]) {
                moved++;
            }
            if (u.side == 0) {
                assertEquals("side 0 idle again", 0, u.state);
            }
        }
        assertTrue("some enemy moved", moved > 0);
        waitForMap(b);
    }

    /**
     * At the turn change a dying unit counts down its turns and goes at 0. On the enemy turn the
     * weakest enemy (all of chapter 1's enemies share one priority) acts first, and an enemy with a
     * unit in reach attacks it rather than just moving.
     */
    @Test
    public void theEnemyTurnFollowsItsRules() throws Exception {
        final Battle b = playChapter1();
        Unit going = Phone.unitAt(10, 13);
        going.state = 3;
        going.deathCountdown = 1;
        Unit dying = Phone.unitAt(8, 18);
        dying.state = 3;
        dying.deathCountdown = 2;
        Unit weak = Phone.unitAt(12, 17);
        weak.setPosition(10, 11);
        weak.health = 20;
        Unit first = Phone.unitAt(16, 5);
        first.health = 40;

        battleMenu(b, 7);
        Phone.waitFor("the enemy side's turn", new Callable<Boolean>() {
            public Boolean call() {
                return b.currentPlayer == 1;
            }
        });
        assertFalse("gone at 0", b.pieces.contains(going));
        assertTrue(b.pieces.contains(dying));
        assertEquals(1, dying.deathCountdown);

        long end = System.currentTimeMillis() + 90000;
        Unit acting = null;
        while (acting == null || acting.side != 1) {
            assertTrue("an enemy acts", System.currentTimeMillis() < end);
            acting = b.selectedUnit;
            Thread.sleep(10);
        }
        assertSame("the weakest enemy acts first", first, acting);
        waitForPlayerTurn(b);
        assertTrue("the unit in reach was attacked", weak.health < 20 || !b.pieces.contains(weak) || weak.state == 3);
    }
}
