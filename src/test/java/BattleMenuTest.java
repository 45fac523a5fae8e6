/*
 * Drives the in-battle menu of chapter 1 by simulated key presses, checking the save and load slot
 * panels, the map overview grid and the objective banner. Each test starts a fresh chapter-1
 * battle with TurnTest.playChapter1 and opens a battle-menu row by its index with
 * TurnTest.battleMenu. It then reads Battle and MenuItem fields directly and compares them with
 * what the screens show. positions snapshots every unit, so a battle restored from a slot can be
 * compared with the one that was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleMenuTest {
    static MenuItem current() {
        return (MenuItem) Phone.controller.current;
    }

    /**
     * Writes each unit's side, type, tile, health and state in the order of b.pieces. Two
     * snapshots are equal only when the same units stand in the same order with the same values; a
     * side-0 unit of type 3 at 11,15 with 20 health in state 0 reads "0:3@11,15 20/0;".
     */
    static String positions(Battle b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.pieces.size(); i++) {
            Unit u = (Unit) b.pieces.elementAt(i);
            s.append(u.side).append(':').append(u.type).append('@').append(u.tileX).append(',').append(u.tileY)
                    .append(' ').append(u.health).append('/').append(u.state).append(';');
        }
        return s.toString();
    }

    /**
     * Save to slot 1: the label shows the chapter and turn; saving again asks first (back keeps the
     * save, accept overwrites). After a turn has passed, System opens the main menu over the battle,
     * and Continue from slot 1 brings back the saved turn, units and cursor.
     */
    @Test
    public void saveAsksBeforeOverwritingAndContinueRestoresIt() throws Exception {
        final Battle b = TurnTest.playChapter1();
        TurnTest.battleMenu(b, 10);
        final MenuItem panel = Phone.menu(15);
        assertSame(b.slotPanel, panel);
        // An empty slot's label is text 21, framed by a newline and a space on each side.
        assertEquals("\n " + GameState.getText(21) + "\n ", b.saveLabels[0]);
        // Fire on an empty slot saves at once, with no question, and the done notice shows text
        // 10.
        Phone.key(Phone.game(Canvas.FIRE));
        MenuItem done = Phone.menu(10);
        assertEquals(GameState.getText(10), done.labels[0]);
        // The turn is shown one-based, so a turnCount of 0 gives format(35, "1") under the chapter
        // name.
        String label = b.modeNames[1] + "\n" + GameState.format(35, "" + (b.turnCount + 1));
        assertEquals(label, b.saveLabels[0]);
        Phone.menu(15);
        // The snapshot is taken after the first save, since the overwrite below must keep these
        // same units.
        String saved = positions(b);
        short turn = b.turnCount;

        // A second fire on the now-filled slot raises the overwrite question (text 24) instead of
        // saving.
        Phone.key(Phone.game(Canvas.FIRE));
        MenuItem ask = Phone.menu(10);
        assertSame(b.notice, ask);
        assertEquals(GameState.getText(24), ask.labels[0]);
        // SOFT_RIGHT declines and returns to the very same panel object.
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(panel, Phone.menu(15));
        Phone.key(Phone.game(Canvas.FIRE));
        assertSame(b.notice, Phone.menu(10));
        Phone.key(Phone.game(Canvas.FIRE));
        assertEquals(GameState.getText(10), Phone.menu(10).labels[0]);
        Phone.menu(15);
        // Back from the panel reaches the battle menu (kind 24), and back again returns to the
        // map.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.menu(24);
        Phone.key(Phone.SOFT_RIGHT);
        TurnTest.waitForMap(b);

        // A turn passes; then System, Continue, slot 1.
        TurnTest.battleMenu(b, 7);
        TurnTest.waitForPlayerTurn(b);
        TurnTest.waitForMap(b);
        assertEquals(turn + 1, b.turnCount);
        // Fire on the map reopens the battle menu; its System row (text 11) opens the main menu
        // over it.
        Phone.key(Phone.game(Canvas.FIRE));
        MenuItem battleMenu = Phone.menu(24);
        TurnTest.choose(GameState.getText(11));
        MenuItem main = Phone.menu(0);
        assertSame("back returns to the battle menu", battleMenu, main.returnState);
        Phone.key(Phone.game(Canvas.DOWN));
        Phone.key(Phone.game(Canvas.FIRE));
        assertSame(b.loadPanel, Phone.menu(15));
        assertEquals(label, b.saveLabels[0]);
        assertEquals(b.modeNames[1], b.recordBody.labels[0]);
        Phone.key(Phone.game(Canvas.FIRE));
        TurnTest.waitForMap(b);
        assertEquals(turn, b.turnCount);
        assertEquals(saved, positions(b));
        // The cursor comes back to the tile it held when the save was made.
        assertEquals(11, b.cellCursorX);
        assertEquals(15, b.cellCursorY);
    }

    /** Map overview: the whole map in a scrolling view that stops at its edges; back returns to the menu. */
    @Test
    public void mapOverviewScrollsWithinTheMap() throws Exception {
        final Battle b = TurnTest.playChapter1();
        TurnTest.battleMenu(b, 8);
        MenuItem view = Phone.menu(15);
        // The overview grid is the view's first child; gridUnits is the battle's own pieces
        // vector.
        MenuItem grid = (MenuItem) view.children.elementAt(0);
        assertEquals(8, grid.kind);
        assertSame(b.pieces, grid.gridUnits);
        assertEquals(b.tileLayout[0].length, grid.gridRows);
        assertTrue("chapter 1's map is taller than the view", grid.gridRows > grid.visRows);
        // UP at the top leaves gridRow at 0.
        Phone.key(Phone.game(Canvas.UP));
        assertEquals(0, grid.gridRow);
        // Presses one more DOWN than the largest scroll; with 20 rows and 12 visible, 9 presses
        // still end at row 8.
        for (int i = 0; i <= grid.gridRows - grid.visRows; i++) {
            Phone.key(Phone.game(Canvas.DOWN));
        }
        assertEquals(grid.gridRows - grid.visRows, grid.gridRow);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.menu(24);
    }

    /** Objective: the chapter's banner over the menu; back returns to the menu. */
    @Test
    public void objectiveShowsTheChapterBanner() throws Exception {
        final Battle b = TurnTest.playChapter1();
        TurnTest.battleMenu(b, 9);
        assertSame(b.banner, Phone.menu(10));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.menu(24);
    }
}
