import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Finds the game's data by number in the jar: images "/id.png", strips "/id.txt" with the images
 * "/id_n.png", animation sets and strings "/id.txt", sounds "/id.mid". Images read since the last
 * flush() are kept, so a number asked for twice is read once; what was handed out stays usable
 * after flush().
 */
public class Resources {

    /**
     * Keyed by the full resource name, so strip images and plain images share one cache.
     */
    private static Hashtable images = new Hashtable();

    public static Image getImage(int id) {
        return loadImage("/" + id + ".png");
    }

    private static Image loadImage(String name) {
        Image image = (Image) images.get(name);

        if (image == null) {
            try {
                image = Image.createImage(name);
            } catch (IOException e) {
                // A missing image stops loading with an unchecked exception naming it.
                throw new RuntimeException("missing image " + name);
            }
            images.put(name, image);
        }
        return image;
    }

    public static void flush() {
        // Only empties the cache; Images already handed out stay with their holders.
        images.clear();
    }

    /**
     * One "frameWidth frameHeight" line a strip; strip n is the image "/id_n.png", its frames side
     * by side.
     */
    public static ImageStrip[] loadStrips(int id) {
        String[] lines = readLines(id);
        ImageStrip[] strips = new ImageStrip[lines.length];

        for (int i = 0; i < lines.length; i++) {
            int[] size = readNumbers(lines[i]);
            // Line i gives strip i; "16 24" makes frames 16 wide and 24 high.
            strips[i] = new ImageStrip(loadImage("/" + id + "_" + i + ".png"), size[0], size[1]);
        }
        return strips;
    }

    /**
     * "anim loop" or "anim once" starts an animation; each "frame strip index dx dy ms" line adds a
     * frame, and each "| x y w h ..." after it a set of collision boxes relative to the sprite.
     */
    public static AnimationSet loadAnimationSet(int id) {
        String[] lines = readLines(id);
        Vector animations = new Vector();
        Animation animation = null;
        AnimationSet set = new AnimationSet();

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("anim")) {
                // Only an "anim" line ending in "loop" loops; any other ending plays once.
                animation = new Animation(set, lines[i].endsWith("loop"));
                animations.addElement(animation);
            } else if (lines[i].startsWith("frame")) {
                int bar = lines[i].indexOf('|');
                // Skips the word "frame"; the numbers before the first '|' are the frame data.
                int[] frame = readNumbers(lines[i].substring(5, bar == -1 ? lines[i].length() : bar));
                Vector boxSets = new Vector();

                while (bar != -1) {
                    int next = lines[i].indexOf('|', bar + 1);
                    int[] numbers = readNumbers(lines[i].substring(bar + 1, next == -1 ? lines[i].length() : next));
                    // Four numbers a box; a leftover 1 to 3 are ignored, so "| 0 0 8 8 4" gives
                    // one box.
                    Rect[] boxes = Rect.allocate(null, numbers.length / 4);

                    for (int j = 0; j < boxes.length; j++) {
                        boxes[j].x = numbers[j * 4];
                        boxes[j].y = numbers[j * 4 + 1];
                        boxes[j].width = numbers[j * 4 + 2];
                        boxes[j].height = numbers[j * 4 + 3];
                    }
                    boxSets.addElement(boxes);
                    // Box sets keep the order of their '|' groups, which is the index getBoxes
                    // takes.
                    bar = next;
                }

                Rect[][] frameBoxes = new Rect[boxSets.size()][];
                boxSets.copyInto(frameBoxes);
                // A "frame" line needs an "anim" line before it to add to.
                animation.addFrame(frame, frameBoxes);
            }
        }

        Animation[] list = new Animation[animations.size()];
        animations.copyInto(list);
        set.setAnimations(list);
        return set;
    }

    /**
     * The whole numbers of a text, split at white space.
     */
    private static int[] readNumbers(String text) {
        Vector words = new Vector();
        int start = -1;

        for (int i = 0; i <= text.length(); i++) {
            // Any character up to ' ', tabs included, separates; the end of the text closes the
            // last word.
            boolean space = i == text.length() || text.charAt(i) <= ' ';
            if (space && start != -1) {
                words.addElement(text.substring(start, i));
                start = -1;
            } else if (!space && start == -1) {
                start = i;
            }
        }

        int[] numbers = new int[words.size()];
        for (int i = 0; i < numbers.length; i++) {
            // Signed decimal only; anything else throws NumberFormatException.
            numbers[i] = Integer.parseInt((String) words.elementAt(i));
        }
        return numbers;
    }

    /**
     * The lines of the UTF-8 text "/id.txt", without blank lines and "#" comments.
     */
    public static String[] readLines(int id) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();

        try {
            InputStream in = Resources.class.getResourceAsStream("/" + id + ".txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c = 0;

            while (c != -1) {
                c = reader.read();

                // End of file also flushes a last line that has no newline.
                if (c == -1 || c == '\n') {
                    // Trimmed first, so indented "#" lines are comments too.
                    String text = line.toString().trim();
                    if (text.length() > 0 && text.charAt(0) != '#') {
                        lines.addElement(text);
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            reader.close();
        } catch (Exception e) {
            // Any failure, a missing file included, becomes an unchecked exception naming the
            // file.
            throw new RuntimeException("cannot read /" + id + ".txt");
        }

        String[] list = new String[lines.size()];
        lines.copyInto(list);
        return list;
    }
}
