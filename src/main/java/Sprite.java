import javax.microedition.lcdui.Graphics;

/**
 * A position playing one animation of a set. boxOffsetX and boxOffsetY follow the position, so
 * the boxes getBoxes copies out, relative to the sprite, move to the screen by adding them.
 */
public class Sprite {

    /**
     * Kept equal to x and y by setX and setY; adding them to getBoxes results gives screen
     * coordinates.
     */
    public int boxOffsetX;
    public int boxOffsetY;

    private AnimationSet animationSet;
    private Animation animation;
    private int animationIndex;
    private int frame;
    private int elapsed;
    private boolean ended;
    private int x;
    private int y;

    public void setAnimationSet(AnimationSet animationSet) {
        this.animationSet = animationSet;
    }

    /**
     * Starts the animation from its first frame, even when it is the one already playing.
     */
    public void setAnimation(int index) {
        animationIndex = index;
        animation = animationSet.getAnimation(index);
        frame = 0;
        elapsed = 0;
        ended = false;
    }

    public int getAnimation() {
        return animationIndex;
    }

    public void setFrame(int frame) {
        // A frame past the end is clamped to the last one; elapsed restarts either way.
        this.frame = frame < animation.getFrameCount() ? frame : animation.getFrameCount() - 1;
        elapsed = 0;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return animation.getFrameCount();
    }

    public int getFrameWidth(int frame) {
        return animation.getFrameWidth(frame);
    }

    public int getFrameHeight(int frame) {
        return animation.getFrameHeight(frame);
    }

    public void setX(int x) {
        this.x = x;
        boxOffsetX = x;
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
        boxOffsetY = y;
    }

    public int getY() {
        return y;
    }

    public void paint(Graphics graphics) {
        animation.paint(graphics, x, y, frame);
    }

    /**
     * Plays ms milliseconds on. Returns false once an animation that does not loop has ended.
     */
    public boolean update(int ms) {
        if (ended) {
            return false;
        }

        elapsed += ms;

        // A long step may pass several frames: durations of 100 and 250 elapsed move two frames on
        // with 50 left.
        while (elapsed >= animation.getDuration(frame)) {
            elapsed -= animation.getDuration(frame);

            if (frame + 1 < animation.getFrameCount()) {
                frame++;
            } else if (animation.loops()) {
                frame = 0;
            } else {
                // Stays on the last frame, which still paints; later calls return false at once.
                ended = true;
                return false;
            }
        }
        return true;
    }

    public int getBoxSetCount() {
        return animation.getBoxSets(frame).length;
    }

    /**
     * Copies box set index of the current frame into boxes and returns how many it holds.
     */
    public int getBoxes(Rect[] boxes, int index) {
        // index must be below getBoxSetCount, and boxes must hold at least as many Rects as the
        // set; see Rect.allocate.
        Rect[] set = animation.getBoxSets(frame)[index];

        for (int i = 0; i < set.length; i++) {
            // Copied rather than shared, so callers can shift the boxes by boxOffsetX and
            // boxOffsetY without changing the animation.
            boxes[i].x = set[i].x;
            boxes[i].y = set[i].y;
            boxes[i].width = set[i].width;
            boxes[i].height = set[i].height;
        }
        return set.length;
    }
}
