/*
 * Drives the chapter 1 battle map with Phone's key presses and checks the cursor's steps, its
 * clamping at the edges, the range toggle on 0 and the jump on # against Battle's fields. One
 * battle, started once before all tests, is shared. Each test therefore begins wherever the
 * previous one left the cursor, and relies on Phone.cursorTo to step to its cell from anywhere.
 * Private panel fields are read by reflection and polled with Phone.waitFor, because the game acts
 * on a press only some time after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle map's cursor jobs in chapter 1 (player control from step 16). */
public class MapCursorTest {
    /**
     * Set once in chapter1, so cursor position and range flags changed by one test carry into the
     * next.
     */
    static Battle b;

    @BeforeClass
    public static void chapter1() throws Exception {
        // startChapter returns only at player control (input on, battle current, state 0), so
        // arrows can be pressed at once.
        b = Phone.startChapter(1);
    }

    /** A private panel field of Battle, as the renderer reads it. */
    static Object panel(String name) throws Exception {
        Field f = Battle.class.getDeclaredField(name);
        // Needed because the panel fields are private; a wrong name throws NoSuchFieldException
        // and fails the test.
        f.setAccessible(true);
        // Primitive fields come back boxed, which is why callers compare against byte and Integer
        // values.
        return f.get(b);
    }

    /** Arrows move one tile per press and the camera follows; the unit and terrain panels show the cell. */
    @Test
    public void cursorStepsScrollsAndShowsTheCell() throws Exception {
        Unit own = Phone.unitAt(11, 16);
        Phone.cursorTo(11, 16);
        assertEquals(0, own.side);
        Phone.waitFor("the unit panel", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.TRUE.equals(panel("unitPanelShown"));
            }
        });
        assertEquals(own.name, panel("hoverName"));
        // hoverSide is a byte, so the expected 0 is cast to byte; a boxed Integer 0 would not
        // equal a boxed Byte 0.
        assertEquals("own unit: portrait", (byte) 0, panel("hoverSide"));
        assertEquals(own.level, ((Integer) panel("hoverLevel")).intValue());
        // hoverHealth holds the health narrowed to a byte, so the expectation is narrowed the same
        // way.
        assertEquals((byte) own.health, panel("hoverHealth"));
        assertEquals((int) own.type, panel("hoverType"));

        // Taken before the cursor moves from row 16 to row 10, so the later wait can see the
        // camera change.
        int cameraY = b.cameraY;
        Phone.key(Phone.game(Canvas.LEFT));
        Phone.waitFor("one tile left", new Callable<Boolean>() {
            public Boolean call() {
                // Tiles are 24 pixels, so column 10 rests at pixelX 240; waiting on the sprite's
                // pixel position, as cursorTo does, means the step has finished.
                return b.cursorSprite.pixelX == 10 * 24;
            }
        });
        assertEquals(10, b.cellCursorX);
        assertEquals(16, b.cellCursorY);

        // Final so the anonymous Callable can read it.
        final Unit enemy = Phone.unitAt(10, 10);
        Phone.cursorTo(10, 10);
        Phone.waitFor("the enemy panel", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return enemy.name.equals(panel("hoverName"));
            }
        });
        assertEquals("enemy: the enemy icon", (byte) 1, panel("hoverSide"));
        assertSame(enemy, b.focusUnit);
        Phone.waitFor("the map scrolls up", new Callable<Boolean>() {
            public Boolean call() {
                return b.cameraY > cameraY;
            }
        });
        assertTrue("the terrain panel is shown", b.active);
        String terrain = b.terrainNames[b.terrainAt(10, 10)];
        // Terrain names follow text 101 plus the terrain code, e.g. code 18 reads text 119.
        assertEquals(GameState.getText(101 + b.terrainAt(10, 10)), terrain);
    }

    /** The cursor stops at the map's edges (mapWidth x mapHeight tiles). */
    @Test
    public void cursorIsClampedToTheMap() throws Exception {
        Phone.cursorTo(0, 0);
        Phone.key(Phone.game(Canvas.LEFT));
        Phone.key(Phone.game(Canvas.UP));
        // Presses past the top-left corner must leave the cell at 0,0.
        assertEquals(0, b.cellCursorX);
        assertEquals(0, b.cellCursorY);
        Phone.cursorTo(b.mapWidth - 1, 0);
        Phone.key(Phone.game(Canvas.RIGHT));
        assertEquals(b.mapWidth - 1, b.cellCursorX);
    }

    /** 0 marks the move and attack range of the unit under the cursor (an enemy too), 0 again clears it. */
    @Test
    public void zeroKeyTogglesTheRange() throws Exception {
        Phone.cursorTo(10, 10);
        Phone.key(Canvas.KEY_NUM0);
        Phone.waitFor("range shown", new Callable<Boolean>() {
            public Boolean call() {
                // animating is the flag that turns true after the first 0 and false after the
                // second.
                return b.animating;
            }
        });
        // tileFlags is indexed [x][y]: the unit's own tile is marked nonzero, the far tile 0,19
        // stays 0.
        assertTrue("its own tile is in range", b.tileFlags[10][10] != 0);
        assertEquals("far tiles are not", 0, b.tileFlags[0][19]);
        Phone.key(Canvas.KEY_NUM0);
        Phone.waitFor("range hidden", new Callable<Boolean>() {
            public Boolean call() {
                return !b.animating;
            }
        });
        assertEquals(0, b.tileFlags[10][10]);

        Phone.cursorTo(0, 0);
        Phone.key(Canvas.KEY_NUM0);
        // No wait: the 270 ms of sleeps inside Phone.key must already show animating still false,
        // with 0,0 taken to hold no unit.
        assertFalse("an empty tile shows nothing", b.animating);
    }

    /** # jumps the cursor (and camera) to the side's lead unit. */
    @Test
    public void poundJumpsToTheLeadUnit() throws Exception {
        // castles[0] is taken as side 0's lead unit and read before the jump so the wait can
        // compare its tile.
        final Unit lead = b.castles[0];
        assertEquals("from another unit (type 6) of a side without heroes", 6, Phone.unitAt(10, 13).type);
        Phone.cursorTo(10, 13);
        Phone.key(Canvas.KEY_POUND);
        Phone.waitFor("the cursor on the lead unit", new Callable<Boolean>() {
            public Boolean call() {
                return b.cellCursorX == lead.tileX && b.cellCursorY == lead.tileY;
            }
        });
        assertEquals(0, lead.side);
        // State 3 is the state TurnTest gives a dying unit; the lead unit must not be in it.
        assertNotEquals(3, lead.state);
    }
}
