import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Start: the MIDlet opens the game at 240x320 on the splash, then the logo, then the sound prompt.
 */
public class StartTest {

    @Test
    public void opensOnTheSplashThenLogoThenSoundPrompt() throws Exception {
        GameScreen game = GameDriver.start(240, 320);

        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        // Each wait needs its exact state. A state skipped, or already passed before the wait,
        // times out.
        GameDriver.waitForScreen(0, 2000);
        GameDriver.waitForScreen(1, 10000);
        GameDriver.waitForScreen(2, 10000);
    }
}
