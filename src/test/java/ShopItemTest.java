import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The Shop (text 37) and Item (text 38) actions of a player unit in chapter 2. */
public class ShopItemTest {
    /**
     * Chapter 2 at player control, with its first player unit put on the chapter's only shop tile
     * (terrain 18; walking there takes several turns). Returns that unit.
     */
    static Unit unitOnShop() throws Exception {
        Battle b = Phone.startChapter(2);
        Unit u = playerUnit(0);
        for (int x = 0; x < b.tileLayout.length; x++) {
            for (int y = 0; y < b.tileLayout[x].length; y++) {
                if (b.terrainAt(x, y) == 18) {
                    u.setPosition(x, y);
                }
            }
        }
        return u;
    }

    /** The n-th unit of side 0. */
    static Unit playerUnit(int n) {
        for (int i = 0; i < Phone.battle.pieces.size(); i++) {
            Unit u = (Unit) Phone.battle.pieces.elementAt(i);
            if (u.side == 0 && n-- == 0) {
                return u;
            }
        }
        return null;
    }

    /** Moves the cursor onto the unit with the arrow keys, selects it and picks the action labelled text id. */
    static void chooseAction(Unit u, int text) throws Exception {
        final Battle b = Phone.battle;
        for (int k = 0; k < 60 && (b.cellCursorX != u.tileX || b.cellCursorY != u.tileY); k++) {
            Phone.key(Phone.game(b.cellCursorX < u.tileX ? Canvas.RIGHT : b.cellCursorX > u.tileX ? Canvas.LEFT
                    : b.cellCursorY < u.tileY ? Canvas.DOWN : Canvas.UP));
        }
        Phone.key(Phone.game(Canvas.FIRE));
        MenuItem menu = Phone.menu(24);
        int row = java.util.Arrays.asList(menu.labels).indexOf(GameState.getText(text));
        for (int i = 0; i < row; i++) {
            Phone.key(Phone.game(Canvas.DOWN));
            selected(menu, i + 1);
        }
        Phone.key(Phone.game(Canvas.FIRE));
    }

    static void selected(final MenuItem list, final int row) throws Exception {
        Phone.waitFor("row " + row, new Callable<Boolean>() {
            public Boolean call() {
                return list.selected == row;
            }
        });
    }

    static void waitForScreen(final Object screen) throws Exception {
        Phone.waitFor("screen " + screen, new Callable<Boolean>() {
            public Boolean call() {
                return screen != null && Phone.controller.current == screen;
            }
        });
    }

    /** A unit on the shop tile is offered Shop; buying item 0 with exactly its price (20) spends it all. */
    @Test
    public void buysItemZeroAtTheShopTile() throws Exception {
        Unit u = unitOnShop();
        Battle b = Phone.battle;
        b.gold[0] = 20;
        int before = u.itemCounts[0];
        chooseAction(u, 37);
        waitForScreen(b.shopPanel);

        Phone.key(Phone.game(Canvas.FIRE));
        waitForScreen(b);
        assertEquals(before + 1, u.itemCounts[0]);
        assertEquals(0, b.gold[0]);
        assertEquals("buying ends the unit's action", 2, u.state);
    }

    /** Item 1 (50) with 49 gold is refused and the shop stays open; item 0 (20) is then bought. */
    @Test
    public void refusesAnItemTheGoldCannotPay() throws Exception {
        Unit u = unitOnShop();
        Battle b = Phone.battle;
        b.gold[0] = 49;
        int before = u.itemCounts[0];
        chooseAction(u, 37);
        waitForScreen(b.shopPanel);
        MenuItem shop = b.shopPanel;

        Phone.key(Phone.game(Canvas.DOWN));
        selected(b.shopList, 1);
        Phone.key(Phone.game(Canvas.FIRE));
        Thread.sleep(300);
        assertSame("the shop stays open", shop, Phone.controller.current);
        assertEquals(49, b.gold[0]);
        assertEquals(0, u.itemCounts[1]);
        assertEquals(0, u.state);

        Phone.key(Phone.game(Canvas.UP));
        selected(b.shopList, 0);
        Phone.key(Phone.game(Canvas.FIRE));
        waitForScreen(b);
        assertEquals(29, b.gold[0]);
        assertEquals(before + 1, u.itemCounts[0]);
    }

    /** Item 0 on a unit at 30 HP gives 70, uses one and ends the unit's action. */
    @Test
    public void itemZeroHealsForty() throws Exception {
        Phone.startChapter(2);
        Battle b = Phone.battle;
        Unit u = playerUnit(0);
        u.health = 30;
        int before = u.itemCounts[0];
        chooseAction(u, 38);
        waitForScreen(b.itemPanel);

        Phone.key(Phone.game(Canvas.FIRE));
        waitForScreen(b);
        assertEquals(70, u.health);
        assertEquals(before - 1, u.itemCounts[0]);
        assertEquals(2, u.state);
    }

    /** Item 0 stops at 100 HP, item 1 heals fully, and a unit with no items is shown text 41 and uses nothing. */
    @Test
    public void itemCapsFullHealAndEmptyStock() throws Exception {
        Phone.startChapter(2);
        Battle b = Phone.battle;
        Unit capped = playerUnit(0);
        capped.health = 75;
        chooseAction(capped, 38);
        waitForScreen(b.itemPanel);
        Phone.key(Phone.game(Canvas.FIRE));
        waitForScreen(b);
        assertEquals(100, capped.health);

        Unit full = playerUnit(1);
        full.health = 10;
        full.itemCounts[0] = 0;
        full.itemCounts[1] = 1;
        chooseAction(full, 38);
        waitForScreen(b.itemPanel);
        Phone.key(Phone.game(Canvas.FIRE));
        waitForScreen(b);
        assertEquals(100, full.health);
        assertEquals(0, full.itemCounts[1]);

        Unit empty = playerUnit(2);
        empty.health = 10;
        empty.itemCounts[0] = 0;
        chooseAction(empty, 38);
        waitForScreen(b.itemPanel);
        assertEquals(GameState.getText(41), b.itemText.labels[0]);
        MenuItem panel = b.itemPanel;
        Phone.key(Phone.game(Canvas.FIRE));
        Thread.sleep(300);
        assertSame("nothing to use: the panel stays", panel, Phone.controller.current);
        assertEquals(10, empty.health);
        assertEquals(0, empty.state);
    }
}
