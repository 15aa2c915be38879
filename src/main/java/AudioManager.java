/**
 * Plays the game's tracks: each is loaded into a slot, then played on a channel.
 */
public interface AudioManager {

    /**
     * Reads the track "/id.mid" into slot; loopCount -1 loops it without end, startTime is the
     * millisecond it starts at.
     */
    void load(int slot, int id, int loopCount, int startTime);

    void setEnabled(boolean enabled);

    /**
     * Starts slot's track on channel, ending what that channel played before.
     */
    void play(int channel, int slot);

    void stop(int channel);
}
