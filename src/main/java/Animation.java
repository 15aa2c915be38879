import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Frames that each show one strip frame at an offset for a number of milliseconds, with their
 * collision box sets. A looping animation starts over after its last frame; the others end there.
 */
public class Animation {

    /**
     * The set whose strips the frames index; strips are looked up on each call, so they may be set
     * on it after the frames are added.
     */
    private AnimationSet set;
    private boolean loops;
    /**
     * Frame data and box sets share the index they were added at, so the two vectors always have
     * the same length.
     */
    private Vector frames = new Vector();
    private Vector boxes = new Vector();

    public Animation(AnimationSet set, boolean loops) {
        this.set = set;
        this.loops = loops;
    }

    /**
     * frame holds strip, index, dx, dy and milliseconds.
     */
    public void addFrame(int[] frame, Rect[][] boxSets) {
        frames.addElement(frame);
        boxes.addElement(boxSets);
    }

    public boolean loops() {
        return loops;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /**
     * Index 4 of the frame data; Sprite.update measures elapsed time against it.
     */
    public int getDuration(int frame) {
        return ((int[]) frames.elementAt(frame))[4];
    }

    public int getFrameWidth(int frame) {
        return set.getStrip(((int[]) frames.elementAt(frame))[0]).getFrameWidth();
    }

    public int getFrameHeight(int frame) {
        return set.getStrip(((int[]) frames.elementAt(frame))[0]).getFrameHeight();
    }

    public Rect[][] getBoxSets(int frame) {
        return (Rect[][]) boxes.elementAt(frame);
    }

    /**
     * Paints the first frame at its own offset.
     */
    public void paint(Graphics graphics) {
        paint(graphics, 0, 0, 0);
    }

    public void paint(Graphics graphics, int x, int y, int frame) {
        int[] data = (int[]) frames.elementAt(frame);
        // data[1] picks the strip frame and data[2], data[3] shift it: x 50 with dx -8 draws at
        // 42.
        set.getStrip(data[0]).paint(graphics, data[1], x + data[2], y + data[3]);
    }
}
