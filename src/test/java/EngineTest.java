/*
 * Checks engine rules against the one game GameDriver starts: key polling, records written and
 * read through EngineCanvas's static buffers, animations that end or loop, and box collision. Each
 * test sets up the state it reads, so their order does not matter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on in the engine: keys, records, animations and boxes.
 */
public class EngineTest {

    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.start(240, 320);
        GameDriver.waitForScreen(1, 10000);
    }

    @Test
    public void keysMapDigitsBeforeGameActionsAndAPressActsOnce() throws Exception {
        // 57 is the MIDP code for the 9 key. Pressed and released before any poll, it still reads
        // as down for exactly one poll, so a short press acts once.
        game.keyPressed(57);
        game.keyReleased(57);
        game.pollKeys();
        assertTrue(game.isKeyDown((byte) 25));
        game.pollKeys();
        assertFalse(game.isKeyDown((byte) 25));

        // Held keys stay down on every poll until released, and a soft key and a direction held
        // together both register.
        game.keyPressed(GameDriver.SOFT_LEFT);
        game.keyPressed(GameDriver.LEFT);
        game.pollKeys();
        assertTrue(game.isKeyDown((byte) 27));
        assertTrue(game.isKeyDown((byte) 2));
        game.pollKeys();
        assertTrue(game.isKeyDown((byte) 2));

        // clearKeys drops held keys from the next poll even before they are released. The releases
        // that follow keep later tests from starting with keys held.
        game.clearKeys();
        game.pollKeys();
        assertFalse(game.isKeyDown((byte) 2));
        game.keyReleased(GameDriver.SOFT_LEFT);
        game.keyReleased(GameDriver.LEFT);
    }

    @Test
    public void recordsReadBackWhatWasWrittenAndNeverSavedIsNull() {
        assertNull(game.loadRecord(7));

        // The writer works on static buffer and position fields, so both are set before anything
        // is written.
        EngineCanvas.writeBuffer = new byte[64];
        EngineCanvas.writePos = 0;
        EngineCanvas.writeString("Anon");
        EngineCanvas.writeBoolean(true);
        EngineCanvas.writeInt(-70000);
        game.saveRecord(7, EngineCanvas.writeBuffer);
        // Saving the same id twice replaces the record, so the read back below still matches the
        // one buffer byte for byte, trailing zeros included.
        game.saveRecord(7, EngineCanvas.writeBuffer);

        EngineCanvas.readBuffer = game.loadRecord(7);
        EngineCanvas.readPos = 0;
        assertEquals("Anon", EngineCanvas.readString());
        assertTrue(EngineCanvas.readBoolean());
        assertEquals(-70000, EngineCanvas.readInt());
        assertArrayEquals(EngineCanvas.writeBuffer, EngineCanvas.readBuffer);
    }

    @Test
    public void animationsThatDoNotLoopEndAndLoopingOnesGoOn() {
        Sprite sprite = new Sprite();
        AnimationSet set = Resources.loadAnimationSet(4103);
        set.setStrips(Resources.loadStrips(4112));
        sprite.setAnimationSet(set);

        // Animation 2 does not loop. It still runs after a step of 1, ends on a step of 10000,
        // stays ended and rests on its last frame. Choosing it again restarts it; animation 10
        // loops, so it keeps running.
        sprite.setAnimation(2);
        assertTrue(sprite.update(1));
        assertFalse(sprite.update(10000));
        assertFalse(sprite.update(1));
        assertEquals(sprite.getFrameCount() - 1, sprite.getFrame());
        sprite.setAnimation(2);
        assertTrue(sprite.update(1));

        sprite.setAnimation(10);
        assertTrue(sprite.update(10000));
    }

    @Test
    public void boxesFollowTheSpriteAndOnlyOverlapsCollide() {
        AnimationSet set = Resources.loadAnimationSet(4096);
        set.setStrips(Resources.loadStrips(4105));
        Sprite dropper = new Sprite();
        dropper.setAnimationSet(set);
        dropper.setAnimation(0);
        Sprite shot = new Sprite();
        shot.setAnimationSet(set);
        shot.setAnimation(3);

        // dropper box 2 2 44 44, shot box 2 2 6 12
        dropper.setX(100);
        dropper.setY(10);
        shot.setX(110);
        shot.setY(53);
        // Reading the boxes as x, y, width, height, the dropper spans y 12 to 56 and the shot at y
        // 53 starts at 55, one pixel of overlap. On x, 102 to 146 and 112 to 118 also overlap.
        assertTrue(GameScreen.collides(dropper, -1, shot, -1));
        // At y 54 the shot starts at 56, exactly where the dropper ends: boxes that only touch do
        // not collide.
        shot.setY(54);
        assertFalse(GameScreen.collides(dropper, -1, shot, -1));
    }

    @Test(expected = RuntimeException.class)
    public void aMissingNumberIsAnError() {
        Resources.getImage(1);
    }
}
