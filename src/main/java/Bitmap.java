import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* One image: a whole resource, or one frame cut from a Sprite sheet */
public final class Bitmap {
    public Image image;
    public int width;
    public int height;

    /**
     * Loads "/" + name + ".png" from the jar. Every caller passes true for flag; its meaning is
     * unknown, so it is not used.
     */
    public Bitmap(String name, boolean flag) throws IOException {
        this(Image.createImage("/" + name + ".png"));
    }

    // Wraps an image that is already loaded, such as a frame cut by Sprite.
    Bitmap(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawAnchored(Graphics g, int x, int y, int anchor) {
        drawRegion(g, x, y, 0, anchor);
    }

    /**
     * Draws the whole image with a drawRegion transform. The anchor is resolved here rather than
     * by MIDP, because callers pass values such as 18 (TOP|VCENTER) that MIDP rejects: on each
     * axis centring wins, and 0 means TOP|LEFT.
     */
    void drawRegion(Graphics g, int x, int y, int transform, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        g.drawRegion(image, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
