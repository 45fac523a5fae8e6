import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static services of the game: screen size, fonts and text drawing, the number font, random
 * numbers, record stores, the three options and sound.
 */
public final class Screen {
    // Set by the MIDlet from the Controller's size before any GameState is made.
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;

    // The fonts are ready at once, since the loading bar uses largeFont before measureFonts() runs.
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font numberFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    // Colour of each number style: 0 on the map panels, 1 in menus and floating labels.
    private static final int[] numberColors = {0xFFFFFF, 0xFFFF00};

    // Set by measureFonts(): font's height, the row pitch (font height plus a gap), and the widths of
    // the category list text (padding) and of a name on the map panels (panelNameWidth).
    public static int fontHeight;
    public static int lineHeight;
    public static int categoryTextWidth;
    public static int panelNameWidth;

    public static Random random = new Random();

    // 0 fight animation, 1 vibration, 2 music (sound of any kind).
    public static boolean[] toggles = {true, true, true};
    // No text id names these rows, so the labels live here.
    public static String[] toggleLabels = {"Battle animation", "Vibration", "Music"};

    // The sound clips, one loading step each; clip i is soundFiles[i].
    public static String[] soundFiles = {"/sound0.wav", "/sound1.wav", "/sound2.wav"};
    private static Player[] players;
    private static Player player;

    // Measures the fonts.
    public static void measureFonts() throws Exception {
        fontHeight = font.getHeight();
        lineHeight = fontHeight + 4;
        categoryTextWidth = font.stringWidth("MMMMMM");
        panelNameWidth = largeFont.stringWidth("MMMMMM");
    }

    // Stops any sound and sets the options to their defaults, before the settings record is read.
    public static void resetAll() {
        stopSound();
        for (int i = 0; i < toggles.length; i++) {
            toggles[i] = true;
        }
    }

    public static void initPlayers() {
        players = new Player[soundFiles.length];
    }

    // Makes the player of clip i. Without audio the clip stays null and plays nothing.
    public static void loadSound(int i) {
        try {
            InputStream in = Screen.class.getResourceAsStream(soundFiles[i]);
            players[i] = Manager.createPlayer(in, "audio/x-wav");
            players[i].prefetch();
        } catch (Throwable e) {
            players[i] = null;
        }
    }

    // Plays clip once per loop, or forever for loops 0, if the music option is on.
    public static void playSound(int clip, int loops) {
        stopSound();
        if (!toggles[2] || players == null || players[clip] == null) {
            return;
        }
        try {
            player = players[clip];
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static void stopSound() {
        try {
            if (player != null) {
                player.stop();
                player.setMediaTime(0);
            }
        } catch (Throwable e) {
        }
        player = null;
    }

    public static int random() {
        return random.nextInt();
    }

    // 0 to n-1; 0 when n is not positive.
    public static int random(int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    // lo to hi, both included.
    public static int random(int lo, int hi) {
        return lo + random(hi - lo + 1);
    }

    // Returns record slot + 1 of store, or null when the store or the record is missing or empty.
    public static byte[] readRecord(String store, int slot) throws Exception {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore(store, false);
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
        try {
            return slot + 1 < rs.getNextRecordID() ? rs.getRecord(slot + 1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    // Stores data as record slot + 1, first adding empty records up to it.
    public static void writeRecord(String store, int slot, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            while (rs.getNextRecordID() <= slot + 1) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(slot + 1, data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    // Text in g's font and colour.
    public static void drawString(Graphics g, String s, int x, int y, int anchor) {
        draw(g, s, x, y, anchor, g.getFont());
    }

    // Numbers in the number font's style 0.
    public static void drawPlainText(Graphics g, String s, int x, int y, int anchor) {
        drawNumber(g, s, x, y, 0, anchor);
    }

    // Text in g's font: fill colour over a 1-pixel outline in the border colour.
    public static void drawBorderedText(Graphics g, String s, int x, int y, int fill, int border, int anchor) {
        int color = g.getColor();
        g.setColor(border);
        draw(g, s, x - 1, y, anchor, g.getFont());
        draw(g, s, x + 1, y, anchor, g.getFont());
        draw(g, s, x, y - 1, anchor, g.getFont());
        draw(g, s, x, y + 1, anchor, g.getFont());
        g.setColor(fill);
        draw(g, s, x, y, anchor, g.getFont());
        g.setColor(color);
    }

    // A number string in the number font, in the colour of style; g's font and colour are kept.
    public static void drawNumber(Graphics g, String s, int x, int y, int style, int anchor) {
        Font f = g.getFont();
        int color = g.getColor();
        g.setColor(numberColors[style]);
        draw(g, s, x, y, anchor, numberFont);
        g.setFont(f);
        g.setColor(color);
    }

    public static int numberWidth(byte style, String s) {
        return numberFont.stringWidth(s);
    }

    public static int numberHeight(byte style) {
        return numberFont.getHeight();
    }

    // MIDP fills are opaque, so only the RGB part of argb is used.
    public static void setAlpha(Graphics g, int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    /**
     * Draws s in font f. Besides MIDP anchors the callers pass 0 (TOP|LEFT), 1 (stat numbers at a
     * column's left edge, read as TOP|LEFT), 18 (prompts at the screen's middle x, read as
     * TOP|HCENTER) and 21 or 25 (names at a panel's left or right edge, where the edge bit wins
     * over HCENTER). VCENTER centres the text vertically.
     */
    private static void draw(Graphics g, String s, int x, int y, int anchor, Font f) {
        if (anchor == 1) {
            anchor = Graphics.TOP | Graphics.LEFT;
        } else if (anchor == 18) {
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        int h = (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT
                : (anchor & Graphics.LEFT) != 0 ? Graphics.LEFT
                : (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER : Graphics.LEFT;
        int v = (anchor & Graphics.BOTTOM) != 0 ? Graphics.BOTTOM
                : (anchor & Graphics.BASELINE) != 0 ? Graphics.BASELINE : Graphics.TOP;
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0 && (anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        }
        g.setFont(f);
        g.drawString(s, x, y, h | v);
    }
}
