import javax.microedition.lcdui.Graphics;

/**
 * Traffic: cars in the lanes (type 0), trucks along the sides (type 1) and what the trucks drop
 * (type 2), which rolls onto the road. All move down with the road and leave at the bottom.
 * Enemy also keeps the sprites of the player's bullets and the raider's bullets.
 */
public class Enemy {

    /**
     * Loaded by the first object that needs them and kept for all later ones.
     */
    public static ImageStrip[] sharedStrips;
    public static AnimationSet sharedAnimations;
    public static ImageStrip[] missileStrips;
    public static AnimationSet missileAnimations;
    public static ImageStrip[] blastStrips;
    public static AnimationSet blastAnimations;

    public int x;
    public int y;
    public int type;
    public int spawnTick;
    public Sprite sprite;

    public Enemy(int x, int y, int type) {
        if (sharedAnimations == null) {
            sharedStrips = Resources.loadStrips(17409);
            sharedAnimations = Resources.loadAnimationSet(17408);
            sharedAnimations.setStrips(sharedStrips);
        }

        this.x = x;
        this.y = y;
        this.type = type;

        sprite = new Sprite();
        sprite.setAnimationSet(sharedAnimations);
        // Traffic types index the shared set directly: type 0 plays animation 0.
        sprite.setAnimation(type);
        sprite.setX(x);
        sprite.setY(y);
    }

    /**
     * Cars drive on at half the road's speed and trucks at a third; dropped things lie on the
     * road and roll in from the sides.
     */
    public void update() {
        if (type == 0) {
            // Integer division: at scrollSpeed 9 cars move 4 a frame and trucks 3, while dropped
            // things move 9.
            y += GameScreen.scrollSpeed / 2;
        } else if (type == 1) {
            y += GameScreen.scrollSpeed / 3;
        } else {
            y += GameScreen.scrollSpeed;

            // Rolls 3 pixels a frame toward the middle until x is within 60 to 160; inside that it
            // only scrolls.
            if (x < 60) {
                x += 3;
            } else if (x > 160) {
                x -= 3;
            }
        }

        sprite.setX(x);
        sprite.setY(y);
    }

    public void draw(Graphics graphics) {
        sprite.paint(graphics);
    }
}
