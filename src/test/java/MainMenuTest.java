/*
 * Runs each main-menu job from a freshly started MIDlet by sending keys through Phone. It then
 * polls Battle, Screen and MenuItem fields until the expected screen or value appears. choose
 * walks the highlight down to a row and accepts it, and text flattens a MenuItem's labels for
 * comparison. unitsOf and mapOf snapshot units and tiles, so a battle restored after a restart can
 * be compared with the one saved. RecordingPlayer is placed in Screen's private player table, so
 * the options test can see music start and stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The six jobs of the main menu (texts 1-6), each started from the MIDlet by keys. */
public class MainMenuTest {
    private static int fire() {
        return Phone.game(Canvas.FIRE);
    }

    /**
     * A kind-0 menu keeps its highlight in count; every other kind keeps it in selected.
     */
    private static int row(MenuItem menu) {
        return menu.kind == 0 ? menu.count : menu.selected;
    }

    /** Moves the highlight of a main menu (kind 0) or in-battle menu (kind 24) down to row n and accepts it. */
    private static void choose(final MenuItem menu, final int n) throws Exception {
        // Each DOWN is followed by a wait for the row to change, so the next key is not sent
        // before the last one is handled. Row n must be reachable by DOWN presses from where the
        // highlight starts.
        while (row(menu) != n) {
            final int before = row(menu);
            Phone.key(Phone.game(Canvas.DOWN));
            Phone.waitFor("the highlight moves", () -> row(menu) != before);
        }
        Phone.key(fire());
    }

    /**
     * Labels are joined with newlines and then trimmed, so the blank framing lines around a slot
     * label do not count.
     */
    private static String text(MenuItem item) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < item.labels.length; i++) {
            s.append(i > 0 ? "\n" : "").append(item.labels[i]);
        }
        return s.toString().trim();
    }

    /**
     * Lists type/side@x,y and health for each unit in pieces order, for example "3/0@11,15 hp20 ".
     */
    private static String unitsOf(Battle b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.pieces.size(); i++) {
            Unit u = (Unit) b.pieces.elementAt(i);
            s.append(u.type).append('/').append(u.side).append('@').append(u.tileX).append(',').append(u.tileY)
                    .append(" hp").append(u.health).append(' ');
        }
        return s.toString();
    }

    /**
     * Concatenates Arrays.toString of each row of tileLayout, so any changed tile changes the
     * string.
     */
    private static String mapOf(Battle b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.tileLayout.length; i++) {
            s.append(Arrays.toString(b.tileLayout[i]));
        }
        return s.toString();
    }

    /** Text 1: the route map, then chapter 0 with its map, units and title card, and its script running. */
    @Test
    public void newGameShowsTheRouteMapThenLoadsChapterZeroAndRunsItsScript() throws Exception {
        MenuItem main = Phone.startToMenu(false);
        final Battle b = Phone.battle;
        choose(main, 0);
        MenuItem map = Phone.menu(9);
        // The route map is kept in menuDialog and has no returnState, so back cannot leave it.
        assertSame(map, b.menuDialog);
        assertNull("the route map has no back key", map.returnState);
        Phone.key(fire());
        // Waits for three things: the chapter is loaded (phase 1), the dialog is dropped, and busy
        // has cleared.
        Phone.waitFor("chapter 0 loaded", () -> b.phase == 1 && b.menuDialog == null && !b.busy);
        assertEquals(0, b.mode);
        assertEquals(Battle.modeNames[0], b.chapterName);
        assertTrue("the map is built", b.tileLayout.length > 0);
        assertTrue("the units are placed", b.pieces.size() > 0);
        // The title card is tipLabel, and it shows the chapter name once the script reaches step
        // 2.
        Phone.waitFor("the script shows the title card", () -> Phone.controller.current == b.tipLabel && b.scriptStep >= 2);
        assertTrue(text(b.tipLabel).indexOf(Battle.modeNames[0]) >= 0);
    }

    /**
     * Text 2: a battle saved by the in-battle Save (text 10) is listed by chapter and turn on the
     * record screen of the next start, and accepting it restores that battle.
     */
    @Test
    public void continueRestoresTheBattleSavedInPlay() throws Exception {
        final Battle b = Phone.startChapter(4);
        // An unusual gold value makes the restore visible in the comparison below.
        b.gold[0] = 345;
        // Searches right from the cursor for the first tile with no unit, so fire opens the battle
        // menu, whose row 3 is Save (text 10).
        int x = b.cellCursorX + 1;
        while (Phone.unitAt(x, b.cellCursorY) != null) {
            x++;
        }
        Phone.cursorTo(x, b.cellCursorY);
        Phone.key(fire());
        MenuItem menu = Phone.menu(24);
        assertEquals(GameState.getText(10), menu.labels[3]);
        choose(menu, 3);
        assertSame(b.slotPanel, Phone.menu(15));
        Phone.key(fire());
        // saveColors[0] leaves -1 once slot 1 holds a save.
        Phone.waitFor("the slot names the chapter", () -> b.saveColors[0] != -1);
        final int step = b.scriptStep;
        final String units = unitsOf(b);
        final String map = mapOf(b);

        // Restarting gives a new Battle c; every later comparison is between the old b and c.
        MenuItem main = Phone.restartToMenu(false);
        final Battle c = Phone.battle;
        choose(main, 1);
        assertSame(c.loadPanel, Phone.menu(15));
        assertEquals("three slots", 3, c.recordHeader.labels.length);
        // Slot 1 shows chapter 4's name and the one-based turn, in the same form as the in-battle
        // label.
        assertEquals(Battle.modeNames[4] + "\n" + GameState.format(35, "" + (b.turnCount + 1)), text(c.recordBody));
        // RIGHT moves to slot 2, which is empty (text 21), and LEFT returns to slot 1.
        Phone.key(Phone.game(Canvas.RIGHT));
        Phone.waitFor("slot 2", () -> c.recordHeader.selected == 1);
        assertEquals(GameState.getText(21), text(c.recordBody));
        Phone.key(Phone.game(Canvas.LEFT));
        Phone.waitFor("slot 1", () -> c.recordHeader.selected == 0);
        Phone.key(fire());
        Phone.waitFor("the saved battle is back", () -> Phone.controller.current == c && c.phase == 1 && !c.busy);
        // The load panel is dropped once the battle is back.
        assertNull(c.loadPanel);
        assertEquals(4, c.mode);
        assertEquals(step, c.scriptStep);
        assertEquals(345, c.gold[0]);
        assertEquals(x, c.cellCursorX);
        assertEquals(b.cellCursorY, c.cellCursorY);
        assertEquals(units, unitsOf(c));
        assertEquals(map, mapOf(c));
    }

    /** Accepting an empty slot leaves the record screen open; back closes it to the main menu. */
    @Test
    public void continueRefusesAnEmptySlotAndBackClosesThePanel() throws Exception {
        MenuItem main = Phone.startToMenu(false);
        final Battle b = Phone.battle;
        choose(main, 1);
        MenuItem panel = Phone.menu(15);
        Phone.key(Phone.game(Canvas.LEFT));
        Phone.waitFor("left from slot 1 wraps to slot 3", () -> b.recordHeader.selected == 2);
        assertEquals(GameState.getText(21), text(b.recordBody));
        // Fire on an empty slot leaves the panel current, and phase stays 0, so no battle is
        // loaded.
        Phone.key(fire());
        assertSame(panel, Phone.controller.current);
        assertEquals(0, b.phase);
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(main, Phone.menu(0));
        assertNull(b.loadPanel);
    }

    /**
     * Text 3: three on/off rows; leaving with a change writes the one-byte "settings" record and
     * switches the music on or off; the next start reads the record back.
     */
    @Test
    public void optionsAreSavedOnLeavingAndReadAtTheNextStart() throws Exception {
        MenuItem main = Phone.startToMenu(false);
        final Battle b = Phone.battle;
        // Slot 1 of the player table is the music clip that the options screen starts and stops.
        RecordingPlayer music = RecordingPlayer.install(1);
        choose(main, 2);
        MenuItem options = Phone.menu(15);
        assertEquals(3, b.settingsChoices.length);
        for (int i = 0; i < 3; i++) {
            // Each toggle has its label at odd child 1, 3 or 5 and its choice just after it at 2,
            // 4 or 6, which is why the music row is focusIndex 6.
            assertEquals(Screen.toggleLabels[i], text((MenuItem) options.children.elementAt(1 + 2 * i)).replace('\n', ' '));
        }
        // A choice with selected 0 shows text 18 (on), and selected 1 shows text 19 (off).
        assertEquals(GameState.getText(18), b.settingsChoices[0].labels[b.settingsChoices[0].selected]);
        assertEquals("music was answered off", GameState.getText(19), b.settingsChoices[2].labels[b.settingsChoices[2].selected]);
        Phone.key(Phone.game(Canvas.RIGHT));
        Phone.waitFor("animation off", () -> b.settingsChoices[0].selected == 1);
        Phone.key(Phone.game(Canvas.DOWN));
        Phone.key(Phone.game(Canvas.DOWN));
        Phone.waitFor("music row", () -> options.focusIndex == 6);
        // RIGHT on the music choice moves it from 1 to 0, so the two choices wrap around.
        Phone.key(Phone.game(Canvas.RIGHT));
        Phone.waitFor("music on", () -> b.settingsChoices[2].selected == 0);
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(main, Phone.menu(0));
        assertFalse(Screen.toggles[0]);
        assertTrue(Screen.toggles[1]);
        assertTrue(Screen.toggles[2]);
        // The record byte fits bit i holding toggles[i]: animation off with the other two on gives
        // 6 (binary 110), and later only toggle 1 on gives 2.
        assertEquals(6, Screen.readRecord("settings", 0)[0]);
        assertTrue("music on plays", music.started);
        assertFalse(music.stopped);

        choose(main, 2);
        final MenuItem again = Phone.menu(15);
        // UP from the first row wraps round to the music choice.
        Phone.key(Phone.game(Canvas.UP));
        Phone.waitFor("up wraps to the music row", () -> again.focusIndex == 6);
        Phone.key(Phone.game(Canvas.LEFT));
        Phone.waitFor("music off", () -> b.settingsChoices[2].selected == 1);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.menu(0);
        assertFalse(Screen.toggles[2]);
        assertTrue("music off stops it", music.stopped);
        assertEquals(2, Screen.readRecord("settings", 0)[0]);

        // The in-memory toggle is set against the saved record, so reading false after the restart
        // proves the start reads the record.
        Screen.toggles[0] = true;
        Phone.restartToMenu(true);
        assertFalse("read back at the start", Screen.toggles[0]);
        assertTrue(Screen.toggles[1]);
    }

    /** Leaving the options with every row back as it was writes no record and drops the dialog. */
    @Test
    public void unchangedOptionsWriteNothing() throws Exception {
        MenuItem main = Phone.startToMenu(false);
        final Battle b = Phone.battle;
        // The record bytes are kept before the changes, so a write of any different value would
        // show.
        byte[] before = Screen.readRecord("settings", 0);
        choose(main, 2);
        Phone.menu(15);
        // Toggling animation off and back on leaves every row as it started.
        Phone.key(Phone.game(Canvas.RIGHT));
        Phone.waitFor("animation off", () -> b.settingsChoices[0].selected == 1);
        Phone.key(Phone.game(Canvas.LEFT));
        Phone.waitFor("animation on", () -> b.settingsChoices[0].selected == 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.menu(0);
        assertNull(b.settingsPanel);
        assertNull(b.settingsChoices);
        assertTrue(Arrays.equals(before, Screen.readRecord("settings", 0)));
    }

    /** Text 4: nine pages chosen with left/right, each showing its text; the body scrolls. */
    @Test
    public void helpShowsNinePagesAndScrollsTheBody() throws Exception {
        MenuItem main = Phone.startToMenu(false);
        final Battle b = Phone.battle;
        choose(main, 3);
        assertSame(b.helpPanel, Phone.menu(15));
        // Page 0 is labelled with text 25 and pages 1-8 with text 20, each followed by "p/9". The
        // body of page 0 is text 42 and page p is text 44+p, so page 1 shows text 45 and page 8
        // shows text 52.
        assertEquals(9, b.helpList.labels.length);
        assertEquals(GameState.getText(25) + " 0/9", b.helpList.labels[0]);
        assertEquals(GameState.getText(42), text(b.helpText));
        for (int page = 1; page <= 8; page++) {
            final int p = page;
            Phone.key(Phone.game(Canvas.RIGHT));
            Phone.waitFor("page " + p, () -> b.helpList.selected == p);
            assertEquals(GameState.getText(20) + " " + p + "/9", b.helpList.labels[p]);
            assertEquals(GameState.getText(44 + p), text(b.helpText));
        }
        Phone.key(Phone.game(Canvas.RIGHT));
        Phone.waitFor("right from the last page wraps to the first", () -> b.helpList.selected == 0);
        assertEquals(GameState.getText(42), text(b.helpText));
        Phone.key(Phone.game(Canvas.LEFT));
        Phone.waitFor("left from the first page wraps to the last", () -> b.helpList.selected == 8);

        // A page longer than its box (the placeholder pages are one line each), laid out as the
        // page change does.
        StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            longText.append("line ").append(i).append('\n');
        }
        // Forty lines exceed the box height at the view width, which sets scrollable.
        b.helpText.setWrappedText(null, longText.toString(), b.viewWidth, b.helpText.height);
        assertTrue(b.helpText.scrollable);
        Phone.key(Phone.game(Canvas.DOWN));
        // One DOWN moves the body by one whole line, so scrollTop becomes 1 while scrollOffset
        // stays 0.
        Phone.waitFor("the body scrolls down", () -> b.helpText.scrollTop == 1 && b.helpText.scrollOffset == 0);
        Phone.key(Phone.game(Canvas.UP));
        Phone.waitFor("the body scrolls up", () -> b.helpText.scrollTop == 0 && b.helpText.scrollOffset == 0);
        Phone.key(Phone.game(Canvas.UP));
        assertEquals("no scrolling above the top", 0, b.helpText.scrollTop);
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(main, Phone.menu(0));
        assertNull(b.helpPanel);
    }

    /** Text 5: the story caption scrolls up, fire skips it and the main menu comes back. */
    @Test
    public void storyScrollsAndFireReturnsToTheMenu() throws Exception {
        MenuItem main = Phone.startToMenu(false);
        final Battle b = Phone.battle;
        choose(main, 4);
        Phone.waitFor("the caption", () -> b.phase == 3 && Phone.controller.current == b);
        // The caption's lines, joined and trimmed, are text 128.
        assertEquals(GameState.getText(128), String.join("\n", b.dialogLines).trim());
        // captionY falls as the caption rises; waiting for a drop of more than 2 shows it is
        // moving rather than sitting still.
        final int y = b.captionY;
        Phone.waitFor("the caption scrolls", () -> b.captionY < y - 2);
        Phone.key(fire());
        Phone.menu(0);
        assertEquals(0, b.phase);
    }

    /** Text 6: a confirmation; back keeps the menu, accept ends the MIDlet. */
    @Test
    public void quitAsksFirstThenEndsTheMidlet() throws Exception {
        final MenuItem main = Phone.startToMenu(false);
        final Battle b = Phone.battle;
        Phone.key(Phone.game(Canvas.UP));
        // count 5 is the sixth row, Quit.
        Phone.waitFor("up from the first row wraps to Quit", () -> main.count == 5);
        Phone.key(fire());
        MenuItem confirm = Phone.menu(10);
        assertSame(b.confirmPanel, confirm);
        assertEquals(GameState.getText(26), text(confirm));
        // SOFT_RIGHT is back: the confirmation is dropped and the MIDlet keeps running.
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(main, Phone.menu(0));
        assertNull(b.confirmPanel);
        assertTrue(Phone.controller.running);

        choose(main, 5);
        Phone.menu(10);
        // SOFT_LEFT accepts the confirmation, which stops the controller.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the MIDlet ends", () -> !Phone.controller.running);
    }

    /** Records start and stop; put in Screen's clip table, since the emulator makes no players. */
    static final class RecordingPlayer implements javax.microedition.media.Player {
        /**
         * Marked volatile so that writes from the thread driving the music are seen by the polling
         * test thread.
         */
        volatile boolean started;
        volatile boolean stopped;

        /**
         * Writes into Screen's private static players array (f.get(null) reads the static field)
         * at index clip, replacing whatever player was there.
         */
        static RecordingPlayer install(int clip) throws Exception {
            Field f = Screen.class.getDeclaredField("players");
            f.setAccessible(true);
            RecordingPlayer p = new RecordingPlayer();
            ((javax.microedition.media.Player[]) f.get(null))[clip] = p;
            return p;
        }

        public void start() {
            started = true;
        }

        public void stop() {
            stopped = true;
        }

        public void realize() {
        }

        public void prefetch() {
        }

        public void deallocate() {
        }

        public void close() {
        }

        /**
         * Echoes the requested time as the time that was set.
         */
        public long setMediaTime(long now) {
            return now;
        }

        public long getMediaTime() {
            return 0;
        }

        /**
         * Reports STARTED only after start and before any stop, and PREFETCHED otherwise.
         */
        public int getState() {
            return started && !stopped ? STARTED : PREFETCHED;
        }

        public long getDuration() {
            return 0;
        }

        public String getContentType() {
            return "audio/x-wav";
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(javax.microedition.media.PlayerListener l) {
        }

        public void removePlayerListener(javax.microedition.media.PlayerListener l) {
        }

        public javax.microedition.media.Control[] getControls() {
            return null;
        }

        public javax.microedition.media.Control getControl(String type) {
            return null;
        }
    }
}
