/*
 * Keeps a fixed number of sound slots, each a resource path with a MIME type picked from its file
 * extension, and plays at most one of them at a time through a single Player. Playing the slot
 * already held by the player rewinds and restarts it; any other slot closes the player and queues
 * the slot for a background thread that creates and prefetches a new player, then starts it only
 * if that slot is still the one wanted. pendingIndex, loopCount, player and loaderThread are
 * shared with that thread, which reads and sets them inside a synchronized block on the pool, as
 * startPlayback and stopPlayback do. Muting stops playback, and play does nothing while muted.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPool implements Runnable, PlayerListener {

    private static final String[] mimeTypes = {"audio/midi", "audio/sp-midi", "audio/amr", "audio/mpeg", "audio/x-wav", "audio/x-mmf", "audio/imelody", "audio/mp4a-latm", "audio/x-beatnik-rmf"};

    // Parallel to mimeTypes: the extension at index i maps to mimeTypes[i]
    private static final String[] fileExtensions = {".mid", ".spm", ".amr", ".mp3", ".wav", ".mmf", ".imy", ".aac", ".rmf"};

    private int capacity = 0;

    private boolean muted = false;

    private Player player = null;

    /**
     * Slot whose sound the current player holds, or -1; lets play restart instead of reloading.
     */
    private int playingIndex = -1;

    /**
     * formats[i] indexes mimeTypes or is -1 for an unknown extension; a null sources[i] marks a
     * free slot.
     */
    private int[] formats = null;
    private String[] sources = null;

    private Thread loaderThread = null;

    /**
     * Slot the loader should start next, or -1; loopCount is the loop setting that goes with it.
     */
    private int pendingIndex = -1;
    private int loopCount = 1;


    private final void allocateSlots(int count) {
        sources = new String[count];
        formats = new int[count];

        for (int i = 0; i < count; ++i) {
            sources[i] = null;
            formats[i] = -1;
        }
    }

    // Creates and starts the player for the pending slot on a background thread;
    // a play or stop called meanwhile changes pendingIndex, and is taken before the start
    public final void run() {
        int index = -1;
        Player created = null;

        while (true) {
            synchronized (this) {
                // A freshly built player is started only if no later play or stop changed
                // pendingIndex while it was being created.
                if (index >= 0 && index == pendingIndex) {
                    pendingIndex = -1;

                    if (created != null) {
                        player = created;
                        created = null;

                        try {
                            player.setLoopCount(loopCount);
                        } catch (Exception ex) {
                        }

                        try {
                            player.start();
                            playingIndex = index;
                        } catch (Exception ex) {
                        }
                    }
                }

                // not wanted any more: another slot or a stop was asked for
                if (created != null) {
                    created.close();
                    created = null;
                }

                // If another slot was asked for during creation, this picks it up and the loop
                // loads that one.
                index = pendingIndex;
                if (index < 0) {
                    // Cleared under the lock, so the next startPlayback sees no loader and starts
                    // a new thread.
                    loaderThread = null;
                    return;
                }
            }

            try {
                // Runs outside the lock so play and stop are not blocked; a failure here,
                // including a format of -1 failing the array lookup, leaves nothing started for
                // that slot.
                created = Manager.createPlayer(getClass().getResourceAsStream(sources[index]), mimeTypes[formats[index]]);
                created.addPlayerListener(this);

                try {
                    created.realize();
                    created.prefetch();
                } catch (Exception ex) {
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }


    private final int registerSource(String source) {
        int slot = 0;
        // Takes the first free slot: with capacity 3 and slots 0 and 1 in use, slot 2; a full pool
        // gives -1, and a repeated name takes a new slot.
        while ((slot < capacity) && (sources[slot] != null)) {
            ++slot;
        }

        if (slot == capacity) {
            return -1;
        }
 
        int extIndex = 0;
        while (extIndex < fileExtensions.length) {

            // Case-sensitive: "a.mp3" matches index 3, giving "audio/mpeg", but "a.MP3" gets -1.
            if (source.endsWith(fileExtensions[extIndex])) {
                break;
            }
            ++extIndex;
        }

        if (extIndex == fileExtensions.length) {
            formats[slot] = -1;
        } else {
            formats[slot] = extIndex;
        }

        sources[slot] = source;
        return slot;
    }


    private final void clearSlot(int index) {
        if (sources[index] == null) {
            return;
        }

        sources[index] = null;
        formats[index] = -1;
        // With playingIndex at -1, the next play of any slot goes through the loader.
        playingIndex = -1;
    }

    // A loop count of 0 means loop indefinitely
    private final synchronized void startPlayback(int soundIndex, int loops) {
        if (sources[soundIndex] == null) {
            return;
        }

        if (loops == 0) {
            // Player loop counts use -1 for endless.
            loops = -1;
        }

        try {
            if (player == null || playingIndex != soundIndex) {

                if (player != null) {
                    player.close();
                    player = null;
                }

                // A running loader reads this on its next pass.
                pendingIndex = soundIndex;
                loopCount = loops;

                if (loaderThread == null) {
                    loaderThread = new Thread(this);
                    loaderThread.start();
                }
            } else {
                // Same slot and player already built: rewind and start again.
                try {
                    player.stop();
                } catch (Exception ex) {
                }

                try {
                    player.setMediaTime(0);
                } catch (Exception ex) {
                }

                try {
                    player.setLoopCount(loops);
                } catch (Exception ex) {
                }

                player.start();
                playingIndex = soundIndex;
            }
        } catch (Exception ex) {
            return;
        }
    }

    private final synchronized void stopPlayback() {
        // a player still being created is not started
        pendingIndex = -1;

        if (player == null) {
            return;
        }

        try {
            player.stop();
        } catch (Exception ex) {
        }

        // The player is stopped but kept, so a later play of the same slot restarts it.
        loopCount = 1;
    }

    public SoundPool(int maxSounds) throws IllegalArgumentException {
        if (maxSounds <= 0) {
            throw new IllegalArgumentException("maxSounds must be greater than 0!");
        }

        allocateSlots(maxSounds);
        capacity = maxSounds;
    }

    public final int addSource(String name) {
        return registerSource(name);
    }

    public final void play(int soundIndex, int loopCount) {
        if (!muted) {
            startPlayback(soundIndex, loopCount);
        }
    }

    public final void stop(int soundIndex) {
        // Stops whatever is playing, whichever index is given.
        stopPlayback();
    }

    // A negative index unloads every slot
    public final void unload(int soundIndex) {
        if (soundIndex < 0) {
            for (int i = 0; i < capacity; ++i) {
                clearSlot(i);
            }
        } else {
            clearSlot(soundIndex);
        }
    }

    public final void setMuted(boolean muted) {
        if (muted) {
            stopPlayback();
        }

        // Unmuting does not resume a stopped sound.
        this.muted = muted;
    }
}
