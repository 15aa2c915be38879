/*
 * Walks one game from the sound prompt to the exit. Tests run in name order, each starting where
 * the last left off, mostly on the main menu. Screen, selection and sound state are read from
 * GameScreen's static fields, and the music player is taken from the game's AudioPlayer by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The sound prompt, credits, menus, options, high scores, texts and help, in one run of the game
 * from the sound prompt to the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static GameScreen game;

    @BeforeClass
    public static void startToSoundPrompt() throws Exception {
        game = GameDriver.start(240, 320);
        GameDriver.waitForScreen(2, 20000);
    }

    /**
     * The player on the music channel, through the AudioPlayer the game made.
     */
    static Player musicPlayer() throws Exception {
        // soundPlayer is static, hence get(null). The tests treat index 0 of its channels as the
        // music channel, with null there meaning no music.
        Field sound = GameScreen.class.getDeclaredField("soundPlayer");
        sound.setAccessible(true);
        Field channels = AudioPlayer.class.getDeclaredField("channels");
        channels.setAccessible(true);
        return ((Player[]) channels.get(sound.get(null)))[0];
    }

    @Test
    public void test1SoundPromptLeftSoftTurnsSoundOnAndOpensCredits() throws Exception {
        // Left soft answers yes to sound and goes straight on to the credits.
        GameDriver.press(GameDriver.SOFT_LEFT);

        assertTrue(GameScreen.soundEnabled);
        assertEquals(4, GameScreen.screenState);
    }

    @Test
    public void test2CreditsTakeFireOnlyAfterTheLoadingAnimation() throws Exception {
        // While the loading animation runs, fire is ignored and the credits stay up. After it
        // ends, fire reaches the main menu with the menu track already started.
        assertTrue(game.loadingAnimating);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(4, GameScreen.screenState);

        GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return !game.loadingAnimating;
            }
        }, 10000);
        GameDriver.press(GameDriver.FIRE);

        assertEquals(5, GameScreen.screenState);
        assertEquals(GameScreen.menuTrack, GameScreen.currentSound);
        assertEquals(Player.STARTED, musicPlayer().getState());
    }

    @Test
    public void test3MainMenuMovesWrapsAndOpensEachItem() throws Exception {
        // The seven items wrap: up from the first lands on the last, and down from the last
        // returns to the first.
        assertEquals(0, GameScreen.selectedItem);
        GameDriver.press(GameDriver.UP);
        assertEquals(6, GameScreen.selectedItem);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameScreen.selectedItem);

        // Each item id opens its own screen, and right soft from any of them returns to the main
        // menu, so the next openMenuItem starts there.
        int[] items = {17, 18, 19, 20, 21, 22, 23};
        int[] screens = {7, 39, 10, 11, 13, 12, 14};
        for (int i = 0; i < items.length; i++) {
            GameDriver.openMenuItem(items[i]);
            assertEquals(screens[i], GameScreen.screenState);
            GameDriver.press(GameDriver.SOFT_RIGHT);
            assertEquals(5, GameScreen.screenState);
        }
    }

    @Test
    public void test4OptionsTurnSoundOffAndOnAndResetScores() throws Exception {
        // The first option toggles sound: off releases the music player, and on creates one again.
        GameDriver.openMenuItem(19);
        GameDriver.press(GameDriver.FIRE);
        assertFalse(GameScreen.soundEnabled);
        assertNull(musicPlayer());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameScreen.soundEnabled);
        assertNotNull(musicPlayer());

        // Down then fire on the second option opens screen 22, and its right soft goes back to the
        // main menu, not to the options.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(22, GameScreen.screenState);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, GameScreen.screenState);

        // A 700 is ranked and saved first so the reset has an entry to clear.
        GameScreen.finalScore = 700;
        game.rankScore();
        game.saveScore("ACE");
        GameDriver.openMenuItem(19);
        // The options open on their first item again, so one down reaches the reset. The second
        // fire confirms it and shows the table with all five entries back to XXXX and 0.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);

        assertEquals(11, GameScreen.screenState);
        for (int i = 0; i < 5; i++) {
            assertEquals("XXXX", game.highScoreNames[i]);
            assertEquals(0, game.highScores[i]);
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void test5HighScoresShowFiveEntriesAndGoBack() throws Exception {
        // After the reset, 900 ranks first, so ACE heads the table.
        GameScreen.finalScore = 900;
        game.rankScore();
        game.saveScore("ACE");
        GameDriver.openMenuItem(20);

        assertEquals(11, GameScreen.screenState);
        assertEquals("ACE", game.highScoreNames[0]);
        assertEquals(900, game.highScores[0]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, GameScreen.screenState);
    }

    @Test
    public void test6AboutAndCreditsTextScrollWithinTheText() throws Exception {
        // About and the credits text each scroll one line per press, with up undoing down.
        int[] items = {21, 22};
        for (int i = 0; i < items.length; i++) {
            GameDriver.openMenuItem(items[i]);
            GameDriver.press(GameDriver.DOWN);
            assertEquals(1, GameScreen.scrollLine);
            GameDriver.press(GameDriver.UP);
            assertEquals(0, GameScreen.scrollLine);

            // Thirty presses go far past the end, so the value below shows the clamp, not the
            // press count.
            for (int j = 0; j < 30; j++) {
                GameDriver.press(GameDriver.DOWN);
            }
            // the last page stays in view: 19 lines, 11 shown
            assertEquals(8, GameScreen.scrollLine);
            GameDriver.press(GameDriver.SOFT_RIGHT);
            assertEquals(5, GameScreen.screenState);
        }
    }

    @Test
    public void test7HelpOpensControlsHowToPlayAndPowers() throws Exception {
        GameDriver.openMenuItem(18);
        int[] screens = {40, 41, 42};
        for (int i = 0; i < screens.length; i++) {
            // Down is pressed until the wanted index is selected, whatever the selection was on
            // the return to help.
            while (GameScreen.selectedItem != i) {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            assertEquals(screens[i], GameScreen.screenState);
            if (screens[i] == 42) {
                // On the powers screen the missile drawing starts 15 lines down, and a down press
                // raises it one line.
                assertEquals(15 * GameScreen.lineHeight, GameScreen.helpMissileY);
                GameDriver.press(GameDriver.DOWN);
                assertEquals(14 * GameScreen.lineHeight, GameScreen.helpMissileY);
            }
            // Right soft from a help page returns to the help menu, and from the help menu to the
            // main menu.
            GameDriver.press(GameDriver.SOFT_RIGHT);
            assertEquals(39, GameScreen.screenState);
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, GameScreen.screenState);

        // How to play wraps to at most 13 lines, so its last one (y 125 + 12 * 14) stays above
        // the soft keys: a longer text would leave scrollLine past 0.
        GameScreen.scrollLine = 100;
        GameScreen.drawWrapped(Image.createImage(240, 320).getGraphics(), game.getString(75), 260,
                12, 120, 125, 17);
        assertEquals(0, GameScreen.scrollLine);
    }

    @Test
    public void test8ExitAsksThenEndsTheMidlet() throws Exception {
        // Exit asks first. Right soft cancels back to the main menu, while fire ends the MIDlet,
        // which the half-second wait gives time to happen.
        GameDriver.openMenuItem(23);
        assertEquals(14, GameScreen.screenState);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, GameScreen.screenState);

        GameDriver.openMenuItem(23);
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
