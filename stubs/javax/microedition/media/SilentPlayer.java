package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.control.VolumeControl;
import org.microemu.MIDletBridge;

/**
 * Stand-in player for AMR sound, which MicroEmulator cannot play: it plays nothing but goes
 * through the Player states and events for as long as the sound lasts. A sound that ended at
 * once would post endOfMedia before the game has noted which effect it started, and would make
 * a looping effect restart without pause. The length is read from the AMR frame headers.
 */
final class SilentPlayer implements Player, VolumeControl {
    // Bytes after the header byte of an AMR frame, by frame type (bits 3 to 6 of the header).
    private static final int[] FRAME_BYTES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0};

    private final String contentType;
    // Media times are in microseconds, as in MMAPI.
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private int loopsLeft = 1;
    // Media time when last started, stopped or moved; startedAt is the clock then, in ms.
    private long position;
    private long startedAt;
    // Raised by every start and stop, so that a playback thread left over can tell it is stale.
    private int playback;
    private int level = 100;
    private boolean muted;

    SilentPlayer(InputStream stream, String type) throws IOException {
        contentType = type;
        // The file is "#!AMR\n" and then frames of 20 ms each.
        for (int i = 0; i < 6; i++) {
            stream.read();
        }
        int frames = 0;
        int header;
        while ((header = stream.read()) != -1) {
            frames++;
            for (int i = FRAME_BYTES[(header >> 3) & 15]; i > 0; i--) {
                stream.read();
            }
        }
        stream.close();
        duration = frames * 20000L;
    }

    public synchronized void realize() {
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() {
        final int mine;
        long time;
        synchronized (this) {
            // A closed player starts again here, while MMAPI throws IllegalStateException for it.
            if (state == STARTED) {
                return;
            }
            prefetch();
            // MMAPI starts again from the beginning once the end was reached.
            if (position >= duration) {
                position = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            mine = ++playback;
            time = position;
        }
        notifyListeners(PlayerListener.STARTED, new Long(time));
        new Thread() {
            public void run() {
                play(mine);
            }
        }.start();
    }

    public void stop() {
        long time;
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            position = mediaTime();
            state = PREFETCHED;
            playback++;
            notifyAll();
            time = position;
        }
        notifyListeners(PlayerListener.STOPPED, new Long(time));
    }

    public void deallocate() {
        stop();
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            playback++;
            notifyAll();
        }
        MIDletBridge.removeMediaPlayer(this);
        notifyListeners(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) {
        if (now < 0) {
            now = 0;
        } else if (now > duration) {
            now = duration;
        }
        position = now;
        startedAt = System.currentTimeMillis();
        // A waiting playback thread works out its end again.
        notifyAll();
        return now;
    }

    public synchronized long getMediaTime() {
        return mediaTime();
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * A count of 0 is kept and plays once, while MMAPI refuses it with IllegalArgumentException.
     */
    public synchronized void setLoopCount(int count) {
        loopCount = count;
        loopsLeft = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        if (type.equals("VolumeControl")
                || type.equals("javax.microedition.media.control.VolumeControl")) {
            return this;
        }
        return null;
    }

    /**
     * No volumeChanged event is posted, unlike MMAPI's VolumeControl.
     */
    public synchronized void setMute(boolean mute) {
        muted = mute;
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int setLevel(int level) {
        this.level = level < 0 ? 0 : (level > 100 ? 100 : level);
        return this.level;
    }

    public synchronized int getLevel() {
        return level;
    }

    private long mediaTime() {
        if (state != STARTED) {
            return position;
        }
        long time = position + (System.currentTimeMillis() - startedAt) * 1000;
        return time < duration ? time : duration;
    }

    // Waits out the sound and posts endOfMedia at each end, until stopped or the loops run out.
    private void play(int mine) {
        while (true) {
            boolean ended;
            synchronized (this) {
                if (playback != mine) {
                    return;
                }
                long left = duration - mediaTime();
                if (left > 0) {
                    try {
                        wait((left + 999) / 1000);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                // -1 loops for ever.
                if (loopsLeft != -1 && --loopsLeft <= 0) {
                    loopsLeft = loopCount;
                    position = duration;
                    state = PREFETCHED;
                    playback++;
                    ended = true;
                } else {
                    position = 0;
                    startedAt = System.currentTimeMillis();
                    ended = false;
                }
            }
            notifyListeners(PlayerListener.END_OF_MEDIA, new Long(duration));
            if (ended) {
                return;
            }
        }
    }

    // Called without the lock held, since a listener may start or stop other players.
    private void notifyListeners(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }
}
