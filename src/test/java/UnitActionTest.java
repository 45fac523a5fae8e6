/*
 * JUnit tests that drive chapter 1's battle through the simulated phone, using cursor moves, key
 * presses and menu waits, then check the fields of Battle and Unit after each step. Each test gets
 * a fresh chapter from the @Before method. The helpers chain the usual path: select a unit, choose
 * Move, pick a tile, reach the post-move menu in state 3, choose an action, then accept the
 * category dialog to reach targeting in state 6. Every wait polls a condition through
 * Phone.waitFor instead of assuming that a key press takes effect at once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** A unit's actions on the player's turn in chapter 1: select, move, undo, standby, attack, heal. */
public class UnitActionTest {
    /**
     * Battle under test, replaced before every test.
     */
    Battle b;

    @Before
    public void chapter1() throws Exception {
        // Starting the chapter again for each test keeps health, positions and unit states set by
        // one test out of the next.
        b = Phone.startChapter(1);
    }

    /** Waits for the action menu (kind 24), moves its highlight onto this label and accepts it. */
    static void choose(int text) throws Exception {
        // The menu is fetched before the wait; it accepts keys only once its state reaches 2.
        final MenuItem m = Phone.menu(24);
        String label = GameState.getText(text);
        Phone.waitFor("the menu is ready", new Callable<Boolean>() {
            public Boolean call() {
                return m.state == 2;
            }
        });
        // The loop is bounded by the number of labels, so a missing label stops after one full
        // pass of DOWN presses and the assertion below fails showing both strings. With Move and
        // Item and the highlight on Move, choosing Item takes one DOWN.
        for (int i = 0; i < m.labels.length && !label.equals(m.labels[m.selected]); i++) {
            Phone.key(Phone.game(Canvas.DOWN));
        }
        assertEquals(label, m.labels[m.selected]);
        Phone.key(Phone.game(Canvas.FIRE));
    }

    /**
     * Resolves text ids to the game's strings in order, so whole menus can be compared with
     * assertArrayEquals.
     */
    static String[] texts(int... ids) {
        String[] s = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            s[i] = GameState.getText(ids[i]);
        }
        return s;
    }

    void waitState(final int state) throws Exception {
        Phone.waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() {
                // The battle must also be the controller's current screen, so a state reached
                // while another screen is still on top does not count.
                return b.state == state && Phone.controller.current == b;
            }
        });
    }

    void waitStep(final int step) throws Exception {
        Phone.waitFor("target " + step, new Callable<Boolean>() {
            public Boolean call() {
                // targetChoice is the index into b.units of the highlighted target.
                return b.targetChoice == step;
            }
        });
    }

    /** Moves the unit on (x, y) to (tx, ty) through its action menu and waits for the post-move menu. */
    void moveUnit(int x, int y, final int tx, final int ty) throws Exception {
        Phone.cursorTo(x, y);
        Phone.key(Phone.game(Canvas.FIRE));
        choose(16);
        waitState(1);
        Phone.cursorTo(tx, ty);
        Phone.key(Phone.game(Canvas.FIRE));
        // Waits for the post-move menu to appear before the state is checked.
        Phone.menu(24);
        assertEquals(3, b.state);
    }

    /** Move: range, path, fire outside the range ignored, the walk, the post-move menu, back undoes. */
    @Test
    public void moveWalksAndBackUndoes() throws Exception {
        final Unit u = Phone.unitAt(10, 13);
        Phone.cursorTo(10, 13);
        Phone.key(Phone.game(Canvas.FIRE));
        assertArrayEquals("pre-move menu: Move, Item", texts(16, 38), Phone.menu(24).labels);
        choose(16);
        waitState(1);
        // tileFlags holds the move points left on reaching a tile, and 0 means unreachable. From 4
        // on the start tile, one plain step leaves 3, and terrain 13 costing 2 leaves 1.
        assertEquals("4 move points on its own tile", 4, b.tileFlags[10][13]);
        assertEquals("plain costs 1", 3, b.tileFlags[10][12]);
        assertEquals("terrain 13 costs 2", 1, b.tileFlags[10][11]);
        assertEquals("an enemy's tile is never entered", 0, b.tileFlags[10][10]);
        assertEquals("impassable terrain 10, two tiles away", 0, b.tileFlags[12][13]);
        assertEquals("beyond the move points", 0, b.tileFlags[10][19]);

        // (10, 19) has 0 points, so fire keeps the battle in state 1 and the unit where it was.
        Phone.cursorTo(10, 19);
        Phone.key(Phone.game(Canvas.FIRE));
        assertEquals("fire outside the range is ignored", 1, b.state);
        assertEquals(13, u.tileY);

        Phone.cursorTo(10, 11);
        // Hovering a reachable tile builds a path.
        assertNotNull("the path follows the cursor", b.pathList);
        Phone.key(Phone.game(Canvas.FIRE));
        final MenuItem after = Phone.menu(24);
        assertEquals(3, b.state);
        assertEquals(10, u.tileX);
        assertEquals(11, u.tileY);
        assertEquals("post-move menu ends with Standby", GameState.getText(17), after.labels[after.labels.length - 1]);

        // Back is sent only after the menu is ready, in the same way as choose.
        Phone.waitFor("the menu is ready", new Callable<Boolean>() {
            public Boolean call() {
                return after.state == 2;
            }
        });
        // The first back undoes the walk and returns to move mode (state 1).
        Phone.key(Phone.SOFT_RIGHT);
        waitState(1);
        assertEquals("back puts the unit on its start tile", 13, u.tileY);
        // The second back leaves move mode, and the unit's state 0 shows it has not acted.
        Phone.key(Phone.SOFT_RIGHT);
        waitState(0);
        assertEquals(0, u.state);
    }

    /** Standby ends the unit's action: greyed (state 2), and fire on it opens the battle menu instead. */
    @Test
    public void standbyEndsTheAction() throws Exception {
        Unit u = Phone.unitAt(10, 13);
        moveUnit(10, 13, 10, 12);
        choose(17);
        waitState(0);
        // Unit state 2 marks a unit that has finished acting.
        assertEquals(2, u.state);
        Phone.cursorTo(10, 12);
        Phone.key(Phone.game(Canvas.FIRE));
        // Fire on a unit that has already acted opens the general battle menu instead of its
        // action menu.
        assertArrayEquals("the battle menu", texts(7, 8, 9, 10, 11), Phone.menu(24).labels);
    }

    /** Accepts the attack category dialog (kind 15 holding the kind-44 list) and waits for targeting. */
    void acceptCategory() throws Exception {
        final MenuItem dialog = Phone.menu(15);
        Phone.waitFor("the category dialog is ready", new Callable<Boolean>() {
            public Boolean call() {
                return dialog.state == 2;
            }
        });
        Phone.key(Phone.game(Canvas.FIRE));
        // State 6 is target selection.
        waitState(6);
    }

    /** Attack with the fight animation off: category, the target, the blow, the counter from an adjacent melee defender, the greyed attacker. */
    @Test
    public void attackOnTheMapWithCounter() throws Exception {
        // toggles[0] switches the fight animation, so the exchange resolves on the map.
        Screen.toggles[0] = false;
        final Unit u = Phone.unitAt(10, 13);
        final Unit enemy = Phone.unitAt(10, 10);
        moveUnit(10, 13, 10, 11);
        assertArrayEquals("post-move menu: Attack, Standby", texts(14, 17), Phone.menu(24).labels);
        choose(14);
        acceptCategory();
        // From (10, 11) only the enemy on (10, 10) is in reach.
        assertEquals(1, b.units.length);
        assertSame(enemy, b.units[0]);
        assertEquals("the cursor on the target", 10, b.cellCursorY);
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("the exchange ends", new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold, the battle back in state 0 and the attacker greyed, before the
                // exchange counts as finished.
                return b.state == 0 && u.state == 2;
            }
        });
        // Units start at 100 health, so any drop shows a hit.
        assertTrue("the enemy is hit", enemy.health < 100);
        assertTrue("the adjacent melee enemy counters", u.health < 100);
    }

    /** Targets cycle (wrapping); back returns to the menu; from two tiles away the melee defender cannot counter. */
    @Test
    public void targetsCycleAndNoCounterOutOfReach() throws Exception {
        Screen.toggles[0] = false;
        final Unit u = Phone.unitAt(10, 13);
        moveUnit(10, 13, 11, 11);
        choose(14);
        acceptCategory();
        // From (11, 11) two targets are in reach.
        assertEquals(2, b.units.length);
        Unit first = b.units[0];
        // With two targets RIGHT goes 0 to 1, RIGHT again wraps to 0, and LEFT from 0 wraps back
        // to 1.
        Phone.key(Phone.game(Canvas.RIGHT));
        waitStep(1);
        Phone.key(Phone.game(Canvas.RIGHT));
        waitStep(0);
        Phone.key(Phone.game(Canvas.LEFT));
        waitStep(1);
        final Unit target = b.units[1];
        // The cell cursor follows the highlighted target.
        assertEquals(target.tileX, b.cellCursorX);

        Phone.key(Phone.SOFT_RIGHT);
        Phone.menu(24);
        assertEquals("back to the post-move menu", 3, b.state);
        choose(14);
        acceptCategory();
        // Choosing Attack again starts the highlight on the same first target.
        assertSame(first, b.units[b.targetChoice]);
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("the exchange ends", new Callable<Boolean>() {
            public Boolean call() {
                return b.state == 0 && u.state == 2;
            }
        });
        assertTrue(first.health < 100);
        // The first target is two tiles away, so its melee attack cannot reach back and the
        // attacker keeps 100.
        assertEquals("no counter from out of reach", 100, u.health);
    }

    /** With the fight animation on, the duel (phase 2) plays and returns to the map with the outcome. */
    @Test
    public void attackPlaysTheFightView() throws Exception {
        Screen.toggles[0] = true;
        final Unit u = Phone.unitAt(10, 13);
        final Unit enemy = Phone.unitAt(10, 10);
        moveUnit(10, 13, 10, 11);
        choose(14);
        acceptCategory();
        Phone.key(Phone.game(Canvas.FIRE));
        // Phase 2 is the fight view and phase 1 is the map; both waits must pass in that order.
        Phone.waitFor("the fight view", new Callable<Boolean>() {
            public Boolean call() {
                return b.phase == 2;
            }
        });
        Phone.waitFor("back on the map", new Callable<Boolean>() {
            public Boolean call() {
                return b.phase == 1 && b.state == 0 && u.state == 2;
            }
        });
        assertTrue("the enemy is hit", enemy.health < 100);
        assertTrue("the adjacent melee enemy counters", u.health < 100);
    }

    /** Heal: the priest restores 50 HP to an injured ally in reach, capped at 100, and takes no counter. */
    @Test
    public void healRestoresAnAlly() throws Exception {
        Screen.toggles[0] = false;
        final Unit priest = Phone.unitAt(8, 18);
        Unit ally = Phone.unitAt(10, 17);
        // At 70, healing 50 would give 120, so the expected 100 proves the cap.
        ally.health = 70;
        // From (9, 17) the priest is adjacent to the ally on (10, 17).
        moveUnit(8, 18, 9, 17);
        assertArrayEquals("post-move menu: Heal, Standby", texts(13, 17), Phone.menu(24).labels);
        choose(13);
        acceptCategory();
        assertSame(ally, b.units[0]);
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("the heal ends", new Callable<Boolean>() {
            public Boolean call() {
                return b.state == 0 && priest.state == 2;
            }
        });
        assertEquals(100, ally.health);
        // Healing brings no counter, so the priest stays at 100.
        assertEquals(100, priest.health);
    }

    /** A killing blow: the enemy dies and leaves the map, cannot counter, and the attacker levels up. */
    @Test
    public void killingBlowRemovesTheEnemyAndLevelsUp() throws Exception {
        Screen.toggles[0] = false;
        final Unit u = Phone.unitAt(10, 13);
        final Unit enemy = Phone.unitAt(10, 10);
        // At 1 health any blow kills.
        enemy.health = 1;
        // Sets experience one below the level-up threshold, computed as (sum * 200) / 3 with
        // integer division. With damage 10 to 14 and armor 6, that is 30 * 200 / 3 = 2000, so
        // experience becomes 1999 and the kill pushes it over.
        u.experience = (u.minDamage + u.maxDamage + u.armor) * 200 / 3 - 1;
        // Saved before the attack to check the level-up damage bonus.
        int minDamage = u.minDamage;
        moveUnit(10, 13, 10, 11);
        choose(14);
        acceptCategory();
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("the dead enemy leaves the map", new Callable<Boolean>() {
            public Boolean call() {
                // The enemy leaving pieces, the event queue draining and state 0 together mark the
                // end of the kill sequence.
                return !b.pieces.contains(enemy) && b.eventQueue.isEmpty() && b.state == 0;
            }
        });
        assertEquals(0, enemy.health);
        // Unit state 3 marks a dead unit.
        assertEquals(3, enemy.state);
        assertEquals("a dead enemy does not counter", 100, u.health);
        assertEquals("level up", 1, u.level);
        assertEquals("+2 damage per level", minDamage + 2, u.minDamage);
    }
}
