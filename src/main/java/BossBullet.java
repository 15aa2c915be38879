import javax.microedition.lcdui.Graphics;

/**
 * A bullet of the raider: type 1 from the centre gun, type 2 from the side guns. It falls speed
 * pixels a frame.
 */
public class BossBullet {

    public int x;
    public int y;
    public int type;

    private GameScreen game;
    private int speed;
    private Sprite sprite;

    public BossBullet(GameScreen game, int x, int y, int type, int speed) {
        // The first bullet loads the blast sprites into Enemy's static fields; every later one
        // shares them.
        if (Enemy.blastAnimations == null) {
            Enemy.blastStrips = Resources.loadStrips(17413);
            Enemy.blastAnimations = Resources.loadAnimationSet(17412);
            Enemy.blastAnimations.setStrips(Enemy.blastStrips);
        }

        this.game = game;
        this.x = x;
        this.y = y;
        this.type = type;
        this.speed = speed;

        sprite = new Sprite();
        sprite.setAnimationSet(Enemy.blastAnimations);
        // Animation index is type - 1, so type must be at least 1.
        sprite.setAnimation(type - 1);
    }

    public void update() {
        y += speed;
        sprite.update(game.frameDelta);
    }

    public void draw(Graphics graphics) {
        // update only moves y, so the sprite is placed here, just before painting.
        sprite.setX(x);
        sprite.setY(y);
        sprite.paint(graphics);
    }
}
