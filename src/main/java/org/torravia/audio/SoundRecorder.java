package org.torravia.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import org.torravia.FileUtils;
import org.torravia.scene.Scene;
import timber.log.Timber;

/**
 * Records microphone audio to a temp file, and starts, pauses or stops every SoundPlayer overlay
 * of a scene.
 */
public class SoundRecorder {

    private boolean recording = false;
    private File file;

    private int startFrame;
    private long startNanos;
    private MediaRecorder recorder;
    /**
     * Holds the starts of sounds that begin later on the timeline than the position played from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean isRecording() {
        return recording;
    }

    public void pauseAll(Scene scene) {
        handler.removeCallbacksAndMessages(null);
        if (scene != null) {
            for (SoundPlayer sound : scene.getOverlays()) {
                sound.pause();
            }
        }
    }

    public void playAll(Scene scene, int offset) {
        if (scene != null) {
            for (SoundPlayer sound : scene.getOverlays()) {
                // Converts scene time to file time. For example, scene at 5000 ms and sound
                // starting at 2000 ms seeks to 3000 ms. A sound starting after the scene position
                // is started from its beginning once the scene reaches it.
                if (offset < sound.getFrame()) {
                    handler.postDelayed(() -> sound.play(0), sound.getFrame() - offset);
                }
                else {
                    sound.play(offset - sound.getFrame());
                }
            }
        }
    }

    /**
     * Starts the recorder.
     *
     * @param startFrame Starting position in milliseconds.
     */
    public void startRecording(int startFrame) {
        this.startFrame = startFrame;
        // A new unique temp file per recording, so earlier recordings are never overwritten.
        file = FileUtils.uniqueFile(FileUtils.getTempDir(), "", ".gp3");
        try {
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: audio source, then output format, then output
            // file and encoder, all before prepare().
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.prepare();
            recorder.start();
            // Used only in the stop-failure log to compare wall time with the frame-based
            // duration.
            startNanos = System.nanoTime();
            // Set only after start() succeeded; on failure the flag stays false and the recorder
            // is released.
            recording = true;
            Timber.d("Recording START: " + file.getName());
        }
        catch (Exception ex) {
            Timber.e(ex, "Could not prepare media recorder, file: %s", file.getAbsolutePath());
            releaseRecorder();
        }
    }

    /**
     * Stop all sounds of the scene and release acquired resources.
     */
    public void stopAll(Scene scene) {
        handler.removeCallbacksAndMessages(null);
        if (scene != null) {
            for (SoundPlayer sound : scene.getOverlays()) {
                sound.stop();
            }
        }
    }

    /**
     * Stops the recorder.
     *
     * @param scene Optional scene object. If provided, the new sound object
     *              is added.
     * @param endFrame The position in milliseconds where the recording ends.
     */
    public void stopRecording(Scene scene, int endFrame) {
        // Frame-based duration in ms. For example, endFrame 7500 and startFrame 2500 give 5000.
        int approx = endFrame - startFrame;
        if (recorder != null) {
            try {
                recorder.stop();
                Timber.d("Recording STOP, duration %d ms", approx);
                if (scene != null) {
                    // The new sound is added only if stop() succeeded, anchored at the frame where
                    // recording began.
                    scene.addOverlay(new SoundPlayer(file, startFrame));
                }
            }
            catch (Exception ex) {
                Timber.e(ex,
                        "Could not stop recording: file %s length: %d, duration: %d ms, delta %d",
                        file.getAbsolutePath(), file.length(), approx, System.nanoTime() - startNanos);
            }
        }
        // Runs whether or not a recorder exists, so calling this without an active recording just
        // clears the state.
        releaseRecorder();
        recording = false;
    }

    /**
     * Release the recorder object.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }
}
