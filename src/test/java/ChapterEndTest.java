import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The end of a chapter: victory, the route map and the next chapter; the game-over screen and the main menu. */
public class ChapterEndTest {
    /** Chapter 0 won (tutorial declined): victory message, route map, then chapter 1 starts with its title card. */
    @Test
    public void aWonChapterLeadsThroughTheRouteMapToTheNext() throws Exception {
        final Battle battle = toTutorialChoice();
        Phone.key(Phone.SOFT_RIGHT);
        MenuItem won = Phone.menu(10);
        assertEquals(GameState.getText(30), won.labels[won.labels.length - 1]);
        Phone.menu(9);
        assertEquals("the next chapter", 1, battle.mode);
        Phone.waitFor("chapter 1 runs its script", new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 1 && battle.state == 0 && battle.scriptStep > 0;
            }
        });
        assertEquals(1, battle.mode);
    }

    /** The hero falls: the game-over screen (state 11, text 29) shows, and a key leads to the main menu. */
    @Test
    public void theHerosFallShowsGameOverThenTheMainMenu() throws Exception {
        final Battle battle = Phone.newGame();
        Phone.waitFor("the hero is on the field", new Callable<Boolean>() {
            public Boolean call() {
                return battle.scriptStep > 2 && battle.unitCounts[0] > 0;
            }
        });
        battle.pieceGrid[0][0].state = 3;
        Phone.waitFor("game over", new Callable<Boolean>() {
            public Boolean call() {
                return battle.state == 11 && Phone.controller.current == battle;
            }
        });
        Phone.key(Phone.game(Canvas.FIRE));
        MenuItem menu = Phone.menu(0);
        assertEquals(GameState.getText(1), menu.labels[0]);
        assertSame(null, menu.returnState);
    }

    /** Chapter 8 starts with no two units on one tile. */
    @Test
    public void chapterEightStartsWithOneUnitPerTile() throws Exception {
        Battle battle = winTutorialAs(7);
        chapterRuns(battle, 8);
        for (int i = 0; i < battle.pieces.size(); i++) {
            Unit unit = (Unit) battle.pieces.elementAt(i);
            assertSame(unit, Phone.unitAt(unit.tileX, unit.tileY));
        }
    }

    /** Chapter 9 (reached by the win path) is lost once its turn count passes 30, not at 30. */
    @Test
    public void chapterNineIsLostWhenItsTurnLimitPasses() throws Exception {
        final Battle battle = winTutorialAs(8);
        chapterRuns(battle, 9);
        Phone.pressUntilMenu(-1, Phone.game(Canvas.FIRE), new Callable<Boolean>() {
            public Boolean call() {
                return battle.scriptStep == 7;
            }
        });
        Phone.menu(10);
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("the objective banner closes", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.controller.current == battle;
            }
        });
        for (int i = 0; i < battle.pieces.size(); i++) {
            Unit unit = (Unit) battle.pieces.elementAt(i);
            if (unit.side == 1) {
                unit.state = 3;
            }
        }
        Phone.waitFor("the second map of chapter 9", new Callable<Boolean>() {
            public Boolean call() {
                return battle.scriptStep > 10;
            }
        });
        battle.turnCount = 30;
        final long t = battle.stateTime;
        Phone.waitFor("a second of game time", new Callable<Boolean>() {
            public Boolean call() {
                return battle.stateTime > t + 1000;
            }
        });
        assertTrue("turn 30 is still allowed", battle.state != 11);
        battle.turnCount = 31;
        Phone.waitFor("game over", new Callable<Boolean>() {
            public Boolean call() {
                return battle.state == 11;
            }
        });
        Phone.menu(0);
    }

    /** Chapter 10 won (its boss killed): the ending text scrolls, then the main menu. */
    @Test
    public void afterChapterTenTheEndingScrolls() throws Exception {
        final Battle battle = toChapterTen();
        for (int i = 0; i < battle.pieces.size(); i++) {
            Unit unit = (Unit) battle.pieces.elementAt(i);
            if (unit.side == 1 && unit.type == 12) {
                unit.state = 3;
            }
        }
        endingThenMainMenu(battle);
    }

    /** Closes the dialogue boxes up to the ending (phase 3): its text is text 126, then the main menu shows. */
    static void endingThenMainMenu(final Battle battle) throws Exception {
        Phone.pressUntilMenu(-1, Phone.game(Canvas.FIRE), new Callable<Boolean>() {
            public Boolean call() {
                return battle.phase == 3;
            }
        });
        assertEquals(GameState.getText(126), battle.dialogLines[0]);
        assertEquals(GameState.getText(1), Phone.menu(0).labels[0]);
    }

    /** The tutorial's win taken as chapter 9's; returns at chapter 10's player turn, its boss check (step 7). */
    static Battle toChapterTen() throws Exception {
        final Battle battle = winTutorialAs(9);
        Phone.pressUntilMenu(-1, Phone.game(Canvas.FIRE), new Callable<Boolean>() {
            public Boolean call() {
                return battle.mode == 10 && battle.phase == 1 && battle.scriptStep == 7;
            }
        });
        Phone.menu(10);
        Phone.key(Phone.game(Canvas.FIRE));
        Phone.waitFor("the player's turn", new Callable<Boolean>() {
            public Boolean call() {
                return Phone.controller.current == battle && battle.state == 0;
            }
        });
        return battle;
    }

    /** Waits until chapter `mode` runs its script. */
    private static void chapterRuns(final Battle battle, final int mode) throws Exception {
        Phone.waitFor("chapter " + mode + " runs", new Callable<Boolean>() {
            public Boolean call() {
                return battle.mode == mode && battle.phase == 1 && battle.scriptStep > 0;
            }
        });
    }

    /** Chapter 0's tutorial skipped and its win popup accepted as chapter `mode`'s; returns at the route map. */
    private static Battle winTutorialAs(int mode) throws Exception {
        Battle battle = toTutorialChoice();
        Phone.key(Phone.SOFT_RIGHT);
        Phone.menu(10);
        battle.mode = mode;
        Phone.menu(9);
        return battle;
    }

    private static Battle toTutorialChoice() throws Exception {
        final Battle battle = Phone.newGame();
        Phone.waitFor("the chapter's title card has gone", new Callable<Boolean>() {
            public Boolean call() {
                return battle.scriptStep > 2;
            }
        });
        Phone.pressUntilMenu(10, Phone.game(Canvas.FIRE));
        return battle;
    }
}
