/*
 * Wraps one sound file and its start position, and plays it through a MediaPlayer that exists only
 * between play() and stop(). play() builds, prepares, seeks and starts the player. pause() keeps
 * the player. stop(), or a failed open, resets it, releases it and drops it. While a player
 * exists, further play() calls do nothing, so a paused sound must be stopped before it can be
 * played again from a new position. The file reaches MediaPlayer as a FileProvider content URI
 * built with Animator's context.
 */
package org.torravia.audio;

import android.media.MediaPlayer;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import org.torravia.Animator;
import timber.log.Timber;

/**
 * Class responsible for playing the soundtrack file(s) for a {@link Scene}.
 */
public class SoundPlayer {

    /**
     * Start of the sound on the scene timeline, in milliseconds as SoundRecorder.playAll uses it
     * by subtracting it from the scene position; 0 means the sound starts with the scene.
     */
    private int frame;

    private File file;

    /**
     * Non-null only from a successful play() until stop() or a failed open; play() uses it as its
     * already-playing check.
     */
    private MediaPlayer player;


    public SoundPlayer() {
    }

    public SoundPlayer(File inputFile, int triggerFrame) {
        setFile(inputFile);
        setFrame(triggerFrame);
    }

    public SoundPlayer(File inputFile) {
        setFile(inputFile);
        setFrame(0);
    }

    /**
     * Release the player object.
     */
    private void releasePlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Stop the player and release acquired resources.
     */
    public void stop() {
        if (player != null) {
            try {
                // A failure to stop is only logged, so the player is still released and the field
                // cleared.
                player.stop();
            }
            catch (Exception ex) {
                Timber.e(ex, "Could not stop sound playback.");
            }
            releasePlayer();
            Timber.d("playback CLOSE: " + getFile().getName());
        }
    }


    /**
     * Starts playback.
     *
     * @param offset Playback start position in milliseconds.
     */
    public void play(int offset) {
        if (this.player != null) {
            // Ignore the request if a player already exists.
            return;
        }
        if (!getFile().exists()) {
            Timber.w("Sound file %s does not exist!", getFile().getAbsolutePath());
            return;
        }
        Uri uri = FileProvider.getUriForFile(
                Animator.getContext(),
                "com.example.demo.fileprovider", getFile());
        Timber.d("Loading sound from uri: %s", uri);
        try {
            this.player = new MediaPlayer();
            this.player.setDataSource(Animator.getContext(), uri);
            this.player.prepare();
            // Seeking needs a prepared player, so the order setDataSource, prepare, seekTo, start
            // must be kept.
            this.player.seekTo(offset);
            this.player.start();
            Timber.d("playback START: " + getFile().getAbsolutePath());
        }
        catch (Exception ex) {
            Timber.e(ex, "Could not open sound file: %s, uri: %s",
                    getFile().getAbsolutePath(), uri);
            // Dropping the half-built player lets a later play() try again instead of being
            // ignored.
            releasePlayer();
        }
    }

    /**
     * Pauses playback.
     */
    public void pause() {
        if (player != null) {
            player.pause();
            Timber.d("playback PAUSE: " + getFile().getName());
        }
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }
}
