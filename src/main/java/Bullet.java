/*
 * A player bullet that rises 20 pixels on each update, whatever the frame time, drawing one
 * missile animation.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A bullet of the player's missile power, flying up from the turret.
 */
public class Bullet {

    public int x;
    public int y;
    public Sprite sprite;

    public Bullet(int x, int y, int type) {
        // The first bullet loads the missile strips and animations into Enemy's static fields;
        // every later bullet shares them.
        if (Enemy.missileAnimations == null) {
            Enemy.missileStrips = Resources.loadStrips(17411);
            Enemy.missileAnimations = Resources.loadAnimationSet(17410);
            Enemy.missileAnimations.setStrips(Enemy.missileStrips);
        }

        this.x = x;
        this.y = y;

        sprite = new Sprite();
        sprite.setAnimationSet(Enemy.missileAnimations);
        // type counts from 1, animations from 0.
        sprite.setAnimation(type - 1);
        sprite.setX(x);
        sprite.setY(y);
    }

    public void update() {
        y -= 20;
        sprite.setY(y);
    }

    public void draw(Graphics graphics) {
        sprite.paint(graphics);
    }
}
