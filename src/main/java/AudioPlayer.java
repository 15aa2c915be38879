/*
 * Loads MIDI tracks from the jar into byte arrays by slot and plays them on channels, each channel
 * holding at most one Player. A slot must be filled by load before play can sound it, and a slot
 * that failed to load stays null, so play does nothing for it. setEnabled(false) stops every
 * channel and play refuses while disabled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays MIDI tracks through javax.microedition.media. Without an audio device the players fail
 * or stay silent, and the game goes on without sound.
 */
public class AudioPlayer implements AudioManager {

    private Object owner;
    private Player[] channels;
    /**
     * Indexed by slot; the constructor sizes these and channels alike, so slots and channels both
     * run from 0 to channelCount - 1.
     */
    private byte[][] tracks;
    private int[] loopCounts;
    private int[] startTimes;
    private boolean enabled;

    /**
     * Tracks are read through owner's class; channels and slots number as many as given.
     */
    public AudioPlayer(Object owner, int channelCount) {
        this.owner = owner;
        channels = new Player[channelCount];
        tracks = new byte[channelCount][];
        loopCounts = new int[channelCount];
        startTimes = new int[channelCount];
    }

    public void load(int slot, int id, int loopCount, int startTime) {
        try {
            // A missing resource gives null here; the read below then throws and the catch leaves
            // the slot null.
            InputStream in = owner.getClass().getResourceAsStream("/" + id + ".mid");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();

            tracks[slot] = out.toByteArray();
            loopCounts[slot] = loopCount;
            startTimes[slot] = startTime;
        } catch (Exception e) {
            tracks[slot] = null;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (!enabled) {
            for (int i = 0; i < channels.length; i++) {
                stop(i);
            }
        }
    }

    public void play(int channel, int slot) {
        stop(channel);

        if (!enabled || tracks[slot] == null) {
            return;
        }

        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(tracks[slot]), "audio/midi");
            // Stored before realize so the catch below can stop and close a player that failed
            // halfway.
            channels[channel] = player;
            player.realize();
            player.setLoopCount(loopCounts[slot]);
            if (startTimes[slot] > 0) {
                // setMediaTime takes microseconds, so 1500 ms becomes 1500000, computed as a long.
                player.setMediaTime(startTimes[slot] * 1000L);
            }
            player.start();
        } catch (Exception e) {
            stop(channel);
        }
    }

    public void stop(int channel) {
        Player player = channels[channel];
        // Cleared first so a second stop finds nothing; a failing player.stop is ignored so close
        // still runs.
        channels[channel] = null;

        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
        }
    }

}
