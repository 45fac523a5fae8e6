import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The digit codes typed in the player's idle turn (Battle.onDigitKey, fed by the canvas). */
public class DigitCodeTest {
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            Phone.key(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    static void waitForGold(final int gold) throws Exception {
        Phone.waitFor("gold " + gold, new Callable<Boolean>() {
            public Boolean call() {
                return Phone.battle.gold[0] == gold;
            }
        });
    }

    /** In chapter 2's battle, 18241824 gives 1000 gold and 14281428 moves the script to the post-win step 32. */
    @Test
    public void codesGiveGoldAndSkipTheBattle() throws Exception {
        final Battle b = Phone.startChapter(2);
        assertEquals(31, b.scriptStep);
        int gold = b.gold[0];
        type("18241824");
        waitForGold(gold + 1000);

        type("14281428");
        Phone.waitFor("the script past the battle", new Callable<Boolean>() {
            public Boolean call() {
                return b.scriptStep >= 32;
            }
        });
    }

    /** In a chapter without a step of its own (chapter 1), 14281428 wins it: victory popup, route map, chapter 2. */
    @Test
    public void skipCodeWinsAnyOtherChapter() throws Exception {
        final Battle b = Phone.startChapter(1);
        type("14281428");
        MenuItem won = Phone.menu(10);
        assertEquals(GameState.getText(30), won.labels[won.labels.length - 1]);
        Phone.menu(9);
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("chapter 2 runs its script", new Callable<Boolean>() {
            public Boolean call() {
                return b.mode == 2 && b.phase == 1 && b.scriptStep > 0;
            }
        });
    }

    /** In chapter 10, 14281428 goes past the boss check: the ending text, then the main menu. */
    @Test
    public void skipCodeInChapterTenEndsTheGame() throws Exception {
        Battle b = ChapterEndTest.toChapterTen();
        type("14281428");
        ChapterEndTest.endingThenMainMenu(b);
    }

    /**
     * A wrong digit clears what was typed, so a full code typed after it still works; codes do
     * nothing outside the idle state 0 (here a move under way, state 1).
     */
    @Test
    public void wrongDigitClearsAndOnlyTheIdleTurnListens() throws Exception {
        final Battle b = Phone.startChapter(2);
        int gold = b.gold[0];
        type("18249");
        assertEquals(0, b.inputBuffer.length());
        type("18241824");
        waitForGold(gold + 1000);

        ShopItemTest.chooseAction(ShopItemTest.playerUnit(0), 16);
        Phone.waitFor("a move under way (state 1)", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.controller.current == b && b.state == 1;
            }
        });
        type("18241824");
        Thread.sleep(300);
        assertEquals(gold + 1000, b.gold[0]);
    }
}
