import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in a headless MicroEmulator, as HOST.md describes, and works its keys the way
 * the emulator's window does: MicroEmulator's key codes handed to the canvas.
 */
public class GameDriver {

    /**
     * These are MicroEmulator's negative codes for the arrows, fire and soft keys. Digit keys are
     * sent as their character codes, 48 to 57.
     */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Record stores go to files under a home folder of this test run, so they survive restart().
     */
    public static GameScreen start(int width, int height) throws Exception {
        // The home folder moves only once per JVM. A later start, as in restart(), keeps the same
        // folder, so saved records are there again.
        if (System.getProperty("user.home").indexOf("game-test") == -1) {
            // createTempFile gives a unique name. Deleting the file and making a folder of that
            // name turns it into the home folder.
            File home = File.createTempFile("game-test", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        // "--usesystemclassloader" keeps the game's classes the same ones the tests read and set.
        // "--rms file" puts record stores in files under user.home.
        final String[] args = {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "" + width, "" + height, "GameMIDlet"};
        // Headless.main runs on its own thread so this one can poll for the game's screen
        // meanwhile.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        }).start();

        waitFor(new Condition() {
            public boolean holds() {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                return midlet instanceof GameMIDlet && current(midlet) instanceof GameScreen;
            }
        }, 20000);
        return screen();
    }

    /**
     * Ends the game through its own exit action and starts it anew, with the static state a new
     * process would have.
     */
    public static GameScreen restart() throws Exception {
        // Run through the game's own exit action, so anything it saves on exit is saved.
        screen().runPlatformAction(3);
        waitFor(new Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
            }
        }, 5000);
        // The classes stay loaded across the restart, so without this their statics would carry
        // over. unlockedLevel goes back to 0, so any later value must come from the record store.
        GameScreen.screenState = 0;
        GameScreen.splashTimer = 0;
        GameScreen.unlockedLevel = 0;
        GameScreen.currentLevel = 0;
        return start(240, 320);
    }

    public static GameScreen screen() {
        return (GameScreen) current(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * What the MIDlet shows, asked of the display it made itself: a Display asked for from here
     * while the MIDlet starts would not be the one it shows its canvas on.
     */
    private static Displayable current(MIDlet midlet) {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        if (access == null || access.getDisplayAccess() == null) {
            return null;
        }
        return access.getDisplayAccess().getCurrent();
    }

    /**
     * The condition is checked before the deadline each time. One that holds late still passes,
     * and each retry waits 20 ms.
     */
    public static void waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + GameScreen.screenState);
            }
            Thread.sleep(20);
        }
    }

    public static void waitForScreen(final int state, long ms) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.screenState == state;
            }
        }, ms);
        // the frame that changed the screen ends before a key is pressed on the new one
        Thread.sleep(100);
    }

    /**
     * A short press: down, released before the next frame, then three frames to act on it.
     */
    public static void press(int keyCode) throws Exception {
        screen().keyPressed(keyCode);
        screen().keyReleased(keyCode);
        Thread.sleep(200);
    }

    /**
     * The key stays down for ms, so the game sees it on every frame in between.
     */
    public static void hold(int keyCode, long ms) throws Exception {
        screen().keyPressed(keyCode);
        Thread.sleep(ms);
        screen().keyReleased(keyCode);
    }

    /**
     * From the start through the splash, logo, sound prompt (sound on or off) and credits to the
     * main menu.
     */
    public static GameScreen toMainMenu(boolean sound) throws Exception {
        start(240, 320);
        return fromSoundPrompt(sound);
    }

    /**
     * From the sound prompt (sound on or off) through the credits to the main menu.
     */
    public static GameScreen fromSoundPrompt(boolean sound) throws Exception {
        final GameScreen game = screen();
        // Screen 2 is the sound prompt, 4 the credits and 5 the main menu. The credits ignore fire
        // until their loading animation ends.
        waitForScreen(2, 20000);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitForScreen(4, 2000);
        waitFor(new Condition() {
            public boolean holds() {
                return !game.loadingAnimating;
            }
        }, 10000);
        press(FIRE);
        waitForScreen(5, 2000);
        return game;
    }

    /**
     * Moves the main menu's selection to item (17 to 23) and selects it.
     */
    public static void openMenuItem(int item) throws Exception {
        // Only presses down, relying on the menu wrapping from its last item back to its first.
        while (GameScreen.selectedItem + GameScreen.firstItemId != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * From the main menu through the text before the grid, the grid, the level's help and the
     * loading screen into play, until the player's intro has ended.
     */
    public static void startLevel(int level) throws Exception {
        // Item 17 opens the text before the grid, and fire then opens the grid. The level must
        // already be unlocked, because the grid never moves onto a locked level.
        openMenuItem(17);
        press(FIRE);
        while (GameScreen.selectedItem != level) {
            press(DOWN);
        }
        // The first fire chooses the level, the second leaves its help for the loading screen, and
        // screen 18 is play.
        press(FIRE);
        press(FIRE);
        waitForScreen(18, 10000);
        final GameScreen game = screen();
        waitFor(new Condition() {
            public boolean holds() {
                return game.player != null && game.player.getAnimation() == 2;
            }
        }, 10000);
    }

    public static GameMIDlet midlet() {
        return (GameMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Steers under target and fires the selected power (key 5), until done holds.
     */
    public static void fireAt(Sprite target, Condition done, long ms) throws Exception {
        // This uses the same deadline as waitFor, but the message names firing.
        long end = System.currentTimeMillis() + ms;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out firing on screen " + GameScreen.screenState);
            }
            // This is the target's horizontal centre less the player's x less 20. For example, a
            // target at 100 with frame width 46 has its centre at 123, so a player at 90 gives dx
            // 13 and steers right. Within 5 either way it only fires.
            int dx = target.getX() + target.getFrameWidth(0) / 2 - screen().player.getX() - 20;
            if (dx < -5) {
                hold(LEFT, 60);
            } else if (dx > 5) {
                hold(RIGHT, 60);
            }
            // Key code 53 is the 5 key.
            press(53);
        }
    }
}
