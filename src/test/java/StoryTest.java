/*
 * Plays chapter 0 from a new game and checks its scripted story through battle.state,
 * battle.scriptStep and the dialogue (kind 7) and prompt (kind 10) menus. Each test calls
 * Phone.newGame, which starts a fresh MIDlet, so no battle is shared between tests.
 * toTutorialChoice brings two tests to the tutorial prompt (text 150), where soft left accepts and
 * soft right declines. One test replaces an entry of GameState's private static text table and
 * puts it back in finally, since the table outlives the restart of the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Chapter 0's story: dialogue boxes, the letterboxed cutscene and its skip, the tutorial choice and drills. */
public class StoryTest {
    /** New game: route map, chapter 0's cutscene with portrait dialogues, 0 skips it, then the tutorial prompt. */
    @Test
    public void theOpeningStoryPlaysAndTheZeroKeySkipsItsCutscene() throws Exception {
        final Battle battle = Phone.newGame();
        Phone.waitFor("letterboxed cutscene", new Callable<Boolean>() {
            public Boolean call() {
                // State 21 is the letterboxed cutscene; Phone.startChapter presses 0 on it, as
                // this test does below.
                return battle.state == 21;
            }
        });
        // iconIndex picks the portrait and side 1 puts the speaker on the right.
        MenuItem first = Phone.menu(7);
        assertEquals(GameState.getText(129), first.labels[0]);
        assertEquals("portrait 2", 2, first.iconIndex);
        assertEquals("speaker on the right", 1, first.side);
        Phone.key(Phone.game(Canvas.FIRE));
        MenuItem second = Phone.menu(7);
        // Each dialogue line gets its own box, so the second must be a different object.
        assertNotSame(first, second);
        assertEquals(GameState.getText(130), second.labels[0]);
        assertEquals(0, second.iconIndex);

        Phone.key(Canvas.KEY_NUM0);
        Phone.waitFor("cutscene skipped: bars gone", new Callable<Boolean>() {
            public Boolean call() {
                return battle.state != 21;
            }
        });
        // Skipping with 0 jumps the script to step 25 or later, and the letterbox goes, so height
        // equals screenHeight again.
        assertTrue("the script jumped past the cutscene", battle.scriptStep >= 25);
        assertEquals(battle.screenHeight, battle.height);

        // Fire closes any remaining dialogue boxes until the kind-10 prompt appears; its last
        // label is the question, and the script then stands at step 37.
        MenuItem prompt = Phone.pressUntilMenu(10, Phone.game(Canvas.FIRE));
        assertEquals(GameState.getText(150), prompt.labels[prompt.labels.length - 1]);
        assertEquals(37, battle.scriptStep);
    }

    /** Accepting the tutorial: the drill prompt moves the hero, and only the marked cell (12,8) is accepted. */
    @Test
    public void theFirstDrillAcceptsOnlyTheMarkedCell() throws Exception {
        final Battle battle = toTutorialChoice();
        Phone.key(Phone.SOFT_LEFT);
        MenuItem drill = Phone.pressUntilMenu(10, Phone.game(Canvas.FIRE));
        assertEquals(GameState.getText(151), drill.labels[drill.labels.length - 1]);
        Phone.waitFor("the marker bobs over the cell to reach", new Callable<Boolean>() {
            public Boolean call() {
                // Soft left on the drill prompt is pressed only once the script reaches step 40;
                // step 41 with state 1 and a selected unit means the hero's move has begun.
                return battle.scriptStep == 40;
            }
        });
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the hero's move begins", new Callable<Boolean>() {
            public Boolean call() {
                return battle.state == 1 && battle.selectedUnit != null && battle.scriptStep == 41;
            }
        });
        final Unit unit = battle.selectedUnit;
        int startX = unit.tileX;
        int startY = unit.tileY;
        // Fire at column 10 and again at 11 is off the marker, so state stays 1 and the unit keeps
        // its tile; one more right and one down should reach 12,8, which the wait confirms.
        assertEquals(10, battle.cellCursorX);
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.key(Phone.game(Canvas.RIGHT));
        Phone.key(Phone.game(Canvas.FIRE));
        assertEquals("a cell off the marker is refused", 1, battle.state);
        assertEquals(startX, unit.tileX);
        assertEquals(startY, unit.tileY);

        Phone.key(Phone.game(Canvas.RIGHT));
        Phone.key(Phone.game(Canvas.DOWN));
        Phone.waitFor("cursor on the marked cell", new Callable<Boolean>() {
            public Boolean call() {
                return battle.cellCursorX == 12 && battle.cellCursorY == 8;
            }
        });
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("the hero walks to the marked cell", new Callable<Boolean>() {
            public Boolean call() {
                return unit.tileX == 12 && unit.tileY == 8;
            }
        });
        MenuItem actions = Phone.menu(24);
        // Moves down until the highlighted label is text 17, the entry TurnTest's standBy also
        // picks; the labels.length bound stops the loop if no such entry exists.
        for (int i = 0; !GameState.getText(17).equals(actions.labels[actions.selected]) && i < actions.labels.length; i++) {
            Phone.key(Phone.game(Canvas.DOWN));
        }
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.pressUntilMenu(10, Phone.game(Canvas.FIRE));
        // Fire runs through the dialogues to the next kind-10 prompt, which stands at step 44.
        assertEquals("the next drill", 44, battle.scriptStep);
    }

    /** Declining the tutorial (back) skips the drills: the chapter ends with the victory message. */
    @Test
    public void backAtTheTutorialChoiceSkipsToTheChaptersEnd() throws Exception {
        final Battle battle = toTutorialChoice();
        Phone.key(Phone.SOFT_RIGHT);
        MenuItem won = Phone.menu(10);
        assertEquals(GameState.getText(30), won.labels[won.labels.length - 1]);
        assertEquals(10, battle.state);
        // Declining ends the chapter at once: state 10 and scriptStep -1, with text 30 as the
        // menu's last label.
        assertEquals(-1, battle.scriptStep);
    }

    /** A dialogue longer than its box pages one line per press (fire, down or back) and closes on its last page. */
    @Test
    public void aLongDialoguePagesBeforeItCloses() throws Exception {
        Field table = GameState.class.getDeclaredField("texts");
        table.setAccessible(true);
        // texts is private and static, so the change made below reaches the next game's first
        // dialogue.
        String[] texts = (String[]) table.get(null);
        String before = texts[129];
        StringBuffer lines = new StringBuffer("line 1");
        for (int i = 2; i <= 30; i++) {
            lines.append("\nline " + i);
        }
        // Thirty lines joined by newlines give the first box thirty labels.
        texts[129] = lines.toString();
        try {
            Phone.newGame();
            final MenuItem box = Phone.menu(7);
            assertEquals(30, box.labels.length);
            assertTrue("more lines than the box shows", box.visibleCount < 30);
            int[] keys = {Phone.game(Canvas.FIRE), Phone.game(Canvas.DOWN), Phone.SOFT_RIGHT};
            // Pages run from 1 to 30 - visibleCount; with 6 visible lines that is 24 presses,
            // ending with scrollTop 24 and the last line shown. keys[page % 3] cycles down, back
            // and fire, so every paging key is used.
            for (int page = 1; page <= 30 - box.visibleCount; page++) {
                Phone.key(keys[page % 3]);
                final int top = page;
                Phone.waitFor("page " + page, new Callable<Boolean>() {
                    public Boolean call() {
                        return box.scrollTop == top;
                    }
                });
                assertSame("still open", box, Phone.controller.current);
            }
            // On the last page one more fire closes the box, and the script shows text 130 next.
            Phone.key(Phone.game(Canvas.FIRE));
            Phone.waitFor("the last page's press closes the box", new Callable<Boolean>() {
                public Boolean call() {
                    return Phone.controller.current != box;
                }
            });
            assertEquals("the next line of the script follows", GameState.getText(130), Phone.menu(7).labels[0]);
        } finally {
            // Restored even on failure, because later tests read the same static table.
            texts[129] = before;
        }
    }

    /**
     * Waits for scriptStep to pass 2 before pressing fire on dialogue boxes, then stops at the
     * kind-10 prompt, whose last label must be text 150.
     */
    private static Battle toTutorialChoice() throws Exception {
        final Battle battle = Phone.newGame();
        Phone.waitFor("the chapter's title card has gone", new Callable<Boolean>() {
            public Boolean call() {
                return battle.scriptStep > 2;
            }
        });
        MenuItem prompt = Phone.pressUntilMenu(10, Phone.game(Canvas.FIRE));
        assertEquals(GameState.getText(150), prompt.labels[prompt.labels.length - 1]);
        return battle;
    }
}
