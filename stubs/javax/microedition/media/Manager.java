package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in for MicroEmulator's Manager, placed ahead of it on the class path. MicroEmulator's
 * returns no player for "audio/amr", which stops the game loop, so AMR gets a SilentPlayer
 * that plays nothing. WAV, AU, MP3, MIDI and tones are handed on to MicroEmulator as its own
 * Manager does, and other types get no player there either.
 */
public final class Manager {
    private static PCTone tone;

    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/amr")) {
            SilentPlayer player = new SilentPlayer(stream, type);
            // Registered like the others so that MicroEmulator closes it with the MIDlet.
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // An unknown type gives null here, while MMAPI's Manager throws MediaException.
        return null;
    }

    // Kept because MicroEmulator's PCTonePlayer calls it.
    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        if (tone == null) {
            tone = new PCTone();
        }
        tone.play(note, duration, volume);
    }
}
