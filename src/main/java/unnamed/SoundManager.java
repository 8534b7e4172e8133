/*
 * Plays background music from MIDI resources under /sound/ through one shared Player. play(String,
 * int) releases the current player through setMusic(false, 0), then creates, prefetches, loops,
 * sets the volume of and starts a new one. setMusic(true, loops) restarts the kept player instead,
 * and errors are printed and swallowed.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** The music now playing: one MIDI player at a time. */
public final class SoundManager {
    public static Player musicPlayer;
    // Carried by a loaded save and written back by the next save
    public static String savedFlags = "";

    public static void play(String file, int loops) {
        if (!OptionMenu.soundOn) {
            return;
        }

        // The old player is closed and cleared first, so a missing file below leaves musicPlayer
        // null rather than the previous tune.
        setMusic(false, 0);
        try {
            InputStream input = SoundManager.class.getResourceAsStream("/sound/" + file);
            if (input == null) {
                return;
            }

            musicPlayer = Manager.createPlayer(input, "audio/midi");
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(loops);
            VolumeControl volume = (VolumeControl) musicPlayer.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(OptionMenu.getVolume());
            }

            musicPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void play(Player player, int loops) {
        if (player == null) {
            return;
        }

        try {
            // An MMAPI player must not be started when setLoopCount is called, so it is stopped
            // first.
            player.stop();
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopAll() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setMusic(boolean on, int loops) {
        if (on) {
            play(musicPlayer, loops);
        } else if (musicPlayer != null) {
            stopAll();
            musicPlayer.close();
            // Once cleared, stopAll does nothing and setMusic(true, ...) returns early in
            // play(Player, int) until a new file is played.
            musicPlayer = null;
        }
    }
}
