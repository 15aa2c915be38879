/**
 * The animations of one data file, drawn from the strips set on it.
 */
public class AnimationSet {

    private Animation[] animations;
    /**
     * Animations reach strips only through this set, so setStrips must run before any frame is
     * painted or measured.
     */
    private ImageStrip[] strips;

    public void setAnimations(Animation[] animations) {
        this.animations = animations;
    }

    public void setStrips(ImageStrip[] strips) {
        this.strips = strips;
    }

    public ImageStrip getStrip(int index) {
        return strips[index];
    }

    public int getAnimationCount() {
        return animations.length;
    }

    public Animation getAnimation(int index) {
        return animations[index];
    }
}
