/*
 * Checks a canvas wider than 240 px during play: the game pauses, shows a message and ignores keys
 * on the pause menu until the width is back to 240. It reaches the menu with sound off, so no
 * track plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * A canvas wider than 240 px, and the sound prompt's other answer: sound off.
 */
public class UnsupportedWidthTest {

    /**
     * Sets the emulated display's area and paintable area, then has the MIDlet's display report
     * the size change to the canvas.
     */
    private static void resize(int width, int height) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
    }

    @Test
    public void aWideCanvasShowsTheMessageAndMovesPlayToThePauseMenu() throws Exception {
        GameScreen game = GameDriver.toMainMenu(false);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(-1, GameScreen.currentSound);

        GameDriver.openMenuItem(17);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScreen(18, 10000);

        resize(320, 240);
        GameDriver.waitForScreen(15, 2000);
        assertEquals(320, game.getWidth());
        assertTrue(GameScreen.unsupportedMode);
        // In unsupported mode, down leaves the pause selection at 0. Once back at 240 px, the same
        // press moves it to 1.
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameScreen.selectedItem);

        resize(240, 320);
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return !GameScreen.unsupportedMode;
            }
        }, 2000);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, GameScreen.selectedItem);
    }
}
