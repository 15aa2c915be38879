/*
 * Plays level 1 into each way of losing, in one shared game whose tests run in name order. The
 * last test goes on from the play the third one left running after its pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Lost levels, and the game hidden during play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoseTest {

    private static GameScreen game;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        game = GameDriver.toMainMenu(true);
    }

    @Test
    public void test1TooFewKillsAtTheEndLoseAndSelectReturnsToTheMenu() throws Exception {
        GameDriver.startLevel(0);
        // One kill short of the target with the counter forced to its end loses the level. The
        // lost screen 27 unlocks nothing, and fire returns to the main menu.
        game.enemiesDestroyed = game.level1KillTarget - 1;
        game.count = game.maxCount;

        GameDriver.waitForScreen(27, 5000);
        assertEquals(0, GameScreen.unlockedLevel);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameScreen.screenState);
    }

    @Test
    public void test2NoHealthDestroysThePlayerAndLoses() throws Exception {
        GameDriver.startLevel(0);
        game.health = 0;

        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.playerDestroyed;
            }
        }, 2000);
        GameDriver.waitForScreen(27, 5000);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(5, GameScreen.screenState);
    }

    @Test
    public void test3HiddenDuringPlayPausesAndStopsTheMusic() throws Exception {
        GameDriver.startLevel(0);
        // Hiding the MIDlet mid-level pauses the game and stops the music: no current sound and no
        // player on the music channel.
        GameDriver.midlet().pauseApp();
        GameDriver.waitForScreen(15, 2000);
        assertEquals(-1, GameScreen.currentSound);
        assertNull(MenuTest.musicPlayer());

        // Showing it again keeps the pause screen up until fire continues play.
        GameDriver.midlet().startApp();
        assertEquals(15, GameScreen.screenState);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForScreen(18, 2000);
    }

    @Test
    public void test4HiddenOnceDestroyedLosesAndShownAgainPlaysTheMenuMusic() throws Exception {
        // No startLevel here: the level resumed in test3 is still running. Hidden after the player
        // is destroyed, the game goes to the lost screen instead of pausing, and shown again it
        // starts the menu track.
        game.health = 0;
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return game.playerDestroyed;
            }
        }, 2000);
        GameDriver.midlet().pauseApp();
        GameDriver.waitForScreen(27, 2000);

        GameDriver.midlet().startApp();
        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return GameScreen.currentSound == GameScreen.menuTrack && MenuTest.musicPlayer() != null;
            }
        }, 2000);
    }
}
