import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows a GameScreen and sets it going; pause and destroy hand on to it.
 */
public class GameMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // startApp also runs on each resume; the screen is made only once so the game keeps its
        // state, and start then resumes the loop.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
        }
        screen.start();
    }

    protected void pauseApp() {
        screen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stop();
    }
}
