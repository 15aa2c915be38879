import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas with the game loop, key state, strings and saved records. The loop calls
 * changeState(0) once, then each frame tick() and a repaint whose paint calls paintLoop. Hidden or
 * paused gives changeState(1), shown again changeState(5); both are run on the loop's thread.
 */
public abstract class EngineCanvas extends Canvas implements Runnable {

    /**
     * Shared cursors for the helpers below; set the buffer and its position before a run of calls.
     */
    public static byte[] readBuffer;
    public static int readPos;
    public static byte[] writeBuffer;
    public static int writePos;

    private MIDlet midlet;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean paused;
    /**
     * Set by pause and resume on system threads and read by the loop, hence volatile; -1 means
     * none waiting.
     */
    private volatile int pendingState = -1;
    private int state = -1;
    private int frameTime = 60;
    private int sleepTime = 100;
    private long lastFrame;
    private int frameDelta;
    private int keysHeld;
    private int keysPressed;
    private int keysDown;
    private String[] strings;

    public EngineCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public abstract void tick();

    public abstract void paintLoop(Graphics graphics);

    public void changeState(int newState) {
        state = newState;
    }

    /**
     * Starts the loop the first time; later calls resume it after pause().
     */
    public void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        } else {
            resume();
        }
    }

    public void pause() {
        // Before the loop's first changeState, state is -1 and a pause is ignored.
        if (!paused && state != -1) {
            paused = true;
            pendingState = 1;
        }
    }

    public void stop() {
        running = false;
    }

    private void resume() {
        if (paused) {
            paused = false;
            pendingState = 5;
        }
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        resume();
    }

    public void run() {
        changeState(0);
        lastFrame = System.currentTimeMillis();

        while (running) {
            long start = System.currentTimeMillis();

            // State changes asked for from other threads run here, on the loop's thread, between
            // frames.
            if (pendingState != -1) {
                int newState = pendingState;
                pendingState = -1;
                changeState(newState);
                // Resets the clock so time spent paused is not handed on as one long frame delta.
                lastFrame = start;
            }

            if (paused) {
                // No tick or paint while paused; resume's pendingState 5 ends this.
                sleep(sleepTime);
                continue;
            }

            frameDelta = (int) (start - lastFrame);
            lastFrame = start;

            tick();
            repaint();
            // Waits for the paint to finish, so the next tick never overlaps it.
            serviceRepaints();

            // Sleeps what is left of the frame: a 20 ms frame at rate 60 sleeps 40.
            sleep(frameTime - (int) (System.currentTimeMillis() - start));
        }
    }

    private static void sleep(int ms) {
        try {
            // At least 1 ms, so an overlong frame still yields to other threads.
            Thread.sleep(ms < 1 ? 1 : ms);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics graphics) {
        // Nothing is painted until the loop has called changeState(0).
        if (state != -1) {
            paintLoop(graphics);
        }
    }

    /**
     * The loop's pace: a frame every rate milliseconds at most, so 60 gives about 16 frames a
     * second, the pace GameScreen's frame-counted timers are written for.
     */
    public void setFrameRate(int rate) {
        frameTime = rate;
    }

    /**
     * Milliseconds the loop waits between checks while the game is hidden or paused.
     */
    public void setSleepTime(int ms) {
        sleepTime = ms;
    }

    /**
     * Milliseconds since the previous frame.
     */
    public int getFrameDelta() {
        return frameDelta;
    }

    /**
     * Key codes: game actions UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8; number keys 0 to 9 as 16 to
     * 25; left soft key 27; right soft key 29. Digits are mapped before game actions.
     */
    private int toCode(int keyCode) {
        // Digits first, since getGameAction may also map number keys to directions or fire.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        // -6 and -7 are the soft key codes this mapping handles; Canvas has no constant for them.
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }

        int action = 0;
        try {
            // getGameAction throws for a key code that is not valid; such keys are dropped.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }

        if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE) {
            return action;
        }
        return -1;
    }

    protected synchronized void keyPressed(int keyCode) {
        int code = toCode(keyCode);
        if (code != -1) {
            // Codes run 1 to 29, one bit each in an int.
            keysHeld |= 1 << code;
            keysPressed |= 1 << code;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int code = toCode(keyCode);
        if (code != -1) {
            // keysPressed stays set, so a tap shorter than a frame is still seen by pollKeys.
            keysHeld &= ~(1 << code);
        }
    }

    /**
     * Takes the keys held now and those pressed since the last frame, so a press released before
     * the next frame still counts once.
     */
    public synchronized void pollKeys() {
        keysDown = keysHeld | keysPressed;
        keysPressed = 0;
    }

    public boolean isKeyDown(byte code) {
        // Reflects only the last pollKeys call.
        return (keysDown & (1 << code)) != 0;
    }

    /**
     * Drops every key, held ones too, so a key acts again only once it is pressed anew.
     */
    public synchronized void clearKeys() {
        keysDown = 0;
        keysPressed = 0;
        keysHeld = 0;
    }

    /**
     * Reads the strings file: one "id=text" line a string.
     */
    public void loadStrings(int id) {
        String[] lines = Resources.readLines(id);
        strings = new String[0];

        for (int i = 0; i < lines.length; i++) {
            int split = lines[i].indexOf('=');
            if (split > 0) {
                // Ids need not be contiguous or ordered: the array grows to the largest, gaps stay
                // null and a repeated id keeps its last text. Lines starting with '=' or without
                // one are skipped; a non-numeric id throws NumberFormatException.
                int key = Integer.parseInt(lines[i].substring(0, split).trim());
                if (key >= strings.length) {
                    String[] grown = new String[key + 1];
                    System.arraycopy(strings, 0, grown, 0, strings.length);
                    strings = grown;
                }
                // The text is everything after the first '=', so it may contain more '='.
                strings[key] = lines[i].substring(split + 1);
            }
        }
    }

    public String getString(int id) {
        return strings[id];
    }

    /**
     * Ends the MIDlet (3).
     */
    public void runPlatformAction(int action) {
        if (action == 3) {
            // Stops the loop before the MIDlet is ended.
            running = false;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Records live in a record store each, "record0", "record1"...; null for one never saved.
     */
    public byte[] loadRecord(int record) {
        try {
            // false: a store never created throws, and the catch gives null.
            RecordStore store = RecordStore.openRecordStore("record" + record, false);
            // Each store holds one record, with id 1, the first id a record store assigns.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public void saveRecord(int record, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("record" + record, true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readString() {
        int length = readInt();
        StringBuffer buffer = new StringBuffer(length);

        for (int i = 0; i < length; i++) {
            // Two bytes a character, high byte first, after a 4-byte length: "AB" is 0 0 0 2 0 65
            // 0 66.
            buffer.append((char) (((readBuffer[readPos++] & 0xff) << 8) | (readBuffer[readPos++] & 0xff)));
        }
        return buffer.toString();
    }

    public static boolean readBoolean() {
        return readBuffer[readPos++] != 0;
    }

    public static int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: bytes 0 0 1 2 read as 258.
            value = (value << 8) | (readBuffer[readPos++] & 0xff);
        }
        return value;
    }

    public static void writeString(String value) {
        // Takes 4 + 2 × length bytes; writeBuffer must already have room for them.
        writeInt(value.length());

        for (int i = 0; i < value.length(); i++) {
            writeBuffer[writePos++] = (byte) (value.charAt(i) >> 8);
            writeBuffer[writePos++] = (byte) value.charAt(i);
        }
    }

    public static void writeBoolean(boolean value) {
        writeBuffer[writePos++] = (byte) (value ? 1 : 0);
    }

    public static void writeInt(int value) {
        for (int i = 24; i >= 0; i -= 8) {
            // High byte first, matching readInt: 258 writes 0 0 1 2.
            writeBuffer[writePos++] = (byte) (value >> i);
        }
    }
}
