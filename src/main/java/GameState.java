import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of Battle and MenuItem: one screen that the Controller ticks every 50 ms and paints into
 * its back buffer. It also holds the text table, which Battle's static initialisers read, so the
 * table is loaded on first use rather than by init().
 */
public abstract class GameState {
    public static Controller controller;

    // Line n of "/text.txt" (UTF-8) is text n; line 0 is unused.
    private static String[] texts;

    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;

    // Takes the screen size that the MIDlet stored in Screen before creating any screen.
    public GameState() {
        screenWidth = Screen.width;
        screenHeight = Screen.height;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public abstract void tickGame() throws Exception;

    public abstract void renderScreen(Graphics g);

    // Loads the text table if nothing has read it yet.
    public static void init() throws Exception {
        getText(0);
    }

    // An id outside the table gives "".
    public static String getText(int id) {
        if (texts == null) {
            texts = loadTexts();
        }
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    // Text id with "%s" replaced by arg (text 35: "Turn %s").
    public static String format(int id, String arg) {
        String s = getText(id);
        int i = s.indexOf("%s");
        return i < 0 ? s : s.substring(0, i) + arg + s.substring(i + 2);
    }

    /**
     * Splits s into lines no wider than maxWidth in font f. "\n" always starts a new line, so
     * empty lines are kept; a long line breaks after its last space that fits, or else between
     * any two characters. Every caller passes false for flag, and it changes nothing here.
     */
    public static String[] wrapText(String s, int maxWidth, Font f, boolean flag) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int nl = s.indexOf('\n', start);
            String para = nl < 0 ? s.substring(start) : s.substring(start, nl);
            int n = para.length();
            int p = 0;
            do {
                int end = p;
                int space = -1;
                // A line takes at least one character, even if that is wider than maxWidth.
                while (end < n && (end == p || f.substringWidth(para, p, end + 1 - p) <= maxWidth)) {
                    if (para.charAt(end) == ' ' && end > p) {
                        space = end;
                    }
                    end++;
                }
                if (end < n && para.charAt(end) != ' ' && space > p) {
                    end = space;
                }
                lines.addElement(para.substring(p, end));
                // The space at a break is dropped.
                p = end < n && para.charAt(end) == ' ' ? end + 1 : end;
            } while (p < n);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Sine of deg degrees times 1024; any angle, negative too.
    public static int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg % 360)) * 1024 + 0.5);
    }

    // Cosine of deg degrees times 1024: the x of a point on a circle of radius 1024.
    public static int circleX(int deg) {
        return sin(deg + 90);
    }

    // The y of the same point.
    public static int circleY(int deg) {
        return sin(deg);
    }

    private static String[] loadTexts() {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        try {
            InputStream in = GameState.class.getResourceAsStream("/text.txt");
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = r.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            r.close();
        } catch (Exception e) {
            // A missing table leaves every text empty.
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
