/*
 * Draws one frame of a horizontal strip image by cutting that frame's region out of the image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image holding frames of one size side by side.
 */
public class ImageStrip {

    private Image image;
    private int frameWidth;
    private int frameHeight;

    public ImageStrip(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void paint(Graphics graphics, int frame, int x, int y) {
        // Frame n starts n frame widths from the left: frame 3 of 16-pixel frames is cut from x
        // 48, untransformed, with its top-left corner at x, y.
        graphics.drawRegion(image, frame * frameWidth, 0, frameWidth, frameHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
