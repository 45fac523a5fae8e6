import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames with a pixel position and a frame sequence. Effect sprites made by
 * create and createText also move and animate on each step(). Unit extends this class and keeps
 * its own setPosition in tiles, so nothing here calls setPosition.
 */
public class Sprite {
    // Text sprites live for one 500 ms "frame", that is 10 steps of the 50 ms tick.
    private static final int TEXT_TIME = 500;

    public Bitmap[] frames;
    public int width;
    public int height;
    public int pixelX;
    public int pixelY;
    public boolean active = true;
    // Extra y offset that callers add when drawing; nothing here changes it from 0.
    public int offsetY;
    // Flags for callers; nothing here reads them.
    public boolean selected;
    public boolean animated;
    // Loops left to play: create sets it, and step() clears active when it reaches 0. -1 loops
    // forever.
    public int loopsLeft;

    // The kind byte and flag of the constructors: every caller passes them, none reads them.
    private byte kind;
    private boolean flag;
    private byte[] sequence;
    private int sequenceIndex;
    private int velocityX;
    private int velocityY;
    private int frameDelay;
    private int frameTime;
    private String text;
    private byte style;

    private Sprite() {
    }

    /**
     * Loads "/" + name + ".png" and cuts it into count frames of frameW x frameH, row by row from
     * the top left, so a horizontal strip works.
     */
    public Sprite(String name, byte count, byte kind, byte frameW, byte frameH, boolean flag) throws IOException {
        Image sheet = Image.createImage("/" + name + ".png");
        int cols = sheet.getWidth() / frameW;
        frames = new Bitmap[count];
        sequence = new byte[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new Bitmap(Image.createImage(sheet, i % cols * frameW, i / cols * frameH, frameW, frameH, 0));
            sequence[i] = (byte) i;
        }
        width = frameW;
        height = frameH;
        this.kind = kind;
        this.flag = flag;
    }

    // The whole image as one frame; every caller passes 1 for the byte. Used with drawAnimation.
    public Sprite(String name, byte one, boolean flag) throws IOException {
        frames = new Bitmap[] { new Bitmap(name, flag) };
        sequence = new byte[1];
        width = frames[0].width;
        height = frames[0].height;
        this.flag = flag;
    }

    // A copy that shares the frames but has its own position and sequence.
    public Sprite(Sprite src) {
        frames = src.frames;
        width = src.width;
        height = src.height;
        pixelX = src.pixelX;
        pixelY = src.pixelY;
        active = src.active;
        kind = src.kind;
        flag = src.flag;
        sequence = src.sequence;
        sequenceIndex = src.sequenceIndex;
    }

    /**
     * An effect copied from template that moves by (vx, vy) on each step() and shows the next
     * frame every frameDelay ms, playing the sequence loops times (-1 forever) before it clears
     * active. Every caller passes 0 for a, whose meaning is unknown, so it is not used; kind is
     * kept as the number style.
     */
    public static Sprite create(Sprite template, int vx, int vy, int a, int loops, int frameDelay, byte kind) {
        Sprite s = new Sprite(template);
        s.start(vx, vy, loops, frameDelay, kind);
        return s;
    }

    /**
     * A floating number drawn with Screen.drawNumber in the given style. Its position is the top
     * centre of the text, and it moves by (vx, vy) on each step() for 500 ms.
     */
    public static Sprite createText(String text, int vx, int vy, byte style) {
        Sprite s = new Sprite();
        s.text = text;
        s.width = Screen.numberWidth(style, text);
        s.height = Screen.numberHeight(style);
        s.sequence = new byte[1];
        s.start(vx, vy, 1, TEXT_TIME, style);
        return s;
    }

    private void start(int vx, int vy, int loops, int frameDelay, byte style) {
        velocityX = vx;
        velocityY = vy;
        loopsLeft = loops;
        this.frameDelay = frameDelay;
        this.style = style;
        sequenceIndex = 0;
        frameTime = 0;
        active = true;
    }

    public void setPixelPosition(int x, int y) {
        pixelX = x;
        pixelY = y;
    }

    // Sets the frame sequence and goes back to its first entry.
    public void setFrames(byte[] seq) {
        sequence = seq;
        sequenceIndex = 0;
    }

    // Next entry of the sequence, wrapping to the first.
    public void advance() {
        if (++sequenceIndex >= sequence.length)
            sequenceIndex = 0;
    }

    // Sets the sequence entry and restarts its frame time.
    public void setFrame(int i) {
        sequenceIndex = i;
        frameTime = 0;
    }

    /**
     * One 50 ms tick: moves by the velocity and, once frameDelay ms have passed, shows the next
     * frame. Each time the sequence wraps one loop is used up, and active is cleared after the
     * last.
     */
    public void step() {
        pixelX += velocityX;
        pixelY += velocityY;
        if ((frameTime += 50) < frameDelay)
            return;
        frameTime = 0;
        if (++sequenceIndex >= sequence.length) {
            sequenceIndex = 0;
            if (loopsLeft > 0 && --loopsLeft == 0)
                active = false;
        }
    }

    // The current frame at the position plus (dx, dy): top left, or top centre for text.
    public void draw(Graphics g, int dx, int dy) {
        draw(g, dx, dy, text != null ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int dx, int dy, int anchor) {
        if (text != null)
            Screen.drawNumber(g, text, pixelX + dx, pixelY + dy, style, anchor);
        else
            drawFrame(g, sequence[sequenceIndex], dx, dy, anchor);
    }

    // Draws the given frame at the position plus (dx, dy).
    public void drawFrame(Graphics g, int frame, int dx, int dy, int anchor) {
        frames[frame].drawAnchored(g, pixelX + dx, pixelY + dy, anchor);
    }

    // As drawFrame, mirrored left to right when mirror is -1.
    public void drawFrameMirrored(Graphics g, int frame, int dx, int dy, byte mirror, int anchor) {
        frames[frame].drawRegion(g, pixelX + dx, pixelY + dy,
                mirror == -1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, anchor);
    }

    /**
     * Draws one frame of an animation pose at the absolute (x, y) from regions of the one-frame
     * sheet. anims[pose][frame] is {duration, part group}, each part of parts[group] is {rect,
     * dx, dy, flip} and each rect is {x, y, w, h} in the image. A part with flip -1 is mirrored
     * and has its top right corner at (x + dx, y + dy); otherwise its top left is there. Nothing
     * is drawn, and no table is read, when frame is negative. The sprite's own state is not used,
     * because fighters of one type share the sprite.
     */
    public void drawAnimation(Graphics g, short[][] rects, short[][][] parts, short[][][] anims, byte pose, byte frame, int x, int y) {
        if (frame < 0)
            return;
        short[][] group = parts[anims[pose][frame][1]];
        Image image = frames[0].image;
        for (int i = 0; i < group.length; i++) {
            short[] part = group[i];
            short[] r = rects[part[0]];
            if (part[3] == -1)
                g.drawRegion(image, r[0], r[1], r[2], r[3], javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                        x + part[1] - r[2], y + part[2], Graphics.TOP | Graphics.LEFT);
            else
                g.drawRegion(image, r[0], r[1], r[2], r[3], 0, x + part[1], y + part[2], Graphics.TOP | Graphics.LEFT);
        }
    }
}
