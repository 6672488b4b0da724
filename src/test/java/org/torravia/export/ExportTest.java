/*
 * Drives ExportActivity end to end under Robolectric. AsyncTask work is queued in a list and only
 * runs when finishExport calls it. A shadow AVC encoder copies each input frame straight to its
 * output, and MediaExtractor is seeded with samples so muxing can go ahead. The raw video file can
 * then be read back as consecutive NV12 frames and its luma bytes checked. The first test shares
 * from the scene player, the second cancels before any queued work runs, and the third covers a
 * sound that cannot be muxed and a video that cannot be written.
 */
package org.torravia.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.poppytoons.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.torravia.Animator;
import org.torravia.FileUtils;
import org.torravia.audio.SoundPlayer;
import org.torravia.scene.AudioScenePlayerActivity;
import org.torravia.scene.Scene;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Share exports the scene as an H.264 MP4 with its sound. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    private static final int WIDTH = 128;
    private static final int HEIGHT = 72;
    /**
     * NV12 holds a full-size luma plane followed by a half-size interleaved chroma plane: 128 * 72
     * * 3 / 2 = 13824 bytes per frame.
     */
    private static final int FRAME_BYTES = WIDTH * HEIGHT * 3 / 2;
    private final Context context = Animator.getContext();
    /**
     * AsyncTask work lands here instead of running, so a test can press buttons before the export
     * work starts.
     */
    private final List<Runnable> background = new ArrayList<>();
    private Scene scene;
    private File videoFile;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Animator.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Robolectric's stand-in encoder passes each input buffer on as it is, so the video file
        // holds the NV12 frames that were fed to the encoder.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> out.put(in)));
        scene = new Scene(new File(FileUtils.getSavedDir(), "Cartoon1.scene"));
        scene.setFrameCount(2);
        scene.setBackgroundColor(Color.RED);
        // The player and the export both read the scene from the Animator singleton.
        Animator.getInstance().setScene(scene);
        // The encoder's raw output, which the tests read back frame by frame.
        videoFile = new File(FileUtils.getAppDir(), "video.mp4");
    }

    private Intent exportIntent(String... soundFiles) {
        return new Intent(context, ExportActivity.class).putExtra("FILE_NAME", "Cartoon1")
                .putExtra("WIDTH", WIDTH).putExtra("HEIGHT", HEIGHT).putExtra("NUM_FRAMES", 2)
                .putStringArrayListExtra("SOUND_FILES", new ArrayList<>(List.of(soundFiles)));
    }

    /**
     * Runs the queued tasks in order, then drains the main looper so the results they posted
     * (progress, toasts, activity result) are delivered.
     */
    private void finishExport() {
        for (Runnable task : background) {
            task.run();
        }
        ShadowLooper.idleMainLooper();
    }

    private File movie() {
        // Where the finished movie is offered to the user.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "PoppyToons/Cartoon1.mp4");
    }

    private static int luma(byte[] video, int frame, int x, int y) {
        // Each frame starts with its luma plane, so byte y * WIDTH + x of frame n is the Y value
        // at (x, y); the & 0xff reads it as unsigned 0..255.
        return video[frame * FRAME_BYTES + y * WIDTH + x] & 0xff;
    }

    @Test
    public void shareEncodesEveryFrameAndTheEndCardMuxesTheSoundAndOffersTheMovie() throws IOException {
        File sound = new File(FileUtils.getTempDir(), "1.3gp");
        scene.addOverlay(new SoundPlayer(sound));
        Activity player = Robolectric.buildActivity(AudioScenePlayerActivity.class).setup().get();
        player.findViewById(R.id.player_share_button).performClick();
        ShadowActivity.IntentForResult share = shadowOf(player).getNextStartedActivityForResult();
        // The player starts the export for a result with request code 2.
        assertEquals(2, share.requestCode);
        Intent intent = share.intent;
        assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Cartoon1", intent.getStringExtra("FILE_NAME"));
        assertEquals(1280, intent.getIntExtra("WIDTH", 0));
        assertEquals(720, intent.getIntExtra("HEIGHT", 0));
        assertEquals(2, intent.getIntExtra("NUM_FRAMES", 0));
        assertFalse(intent.getBooleanExtra("AUDIO_ONLY", true));
        assertEquals(Collections.singletonList(sound.getAbsolutePath()),
                intent.getStringArrayListExtra("SOUND_FILES"));

        // MediaExtractor only gives back samples handed to Robolectric beforehand.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(videoFile.getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT), new byte[300]);
        // The sound file gets its own seeded audio track so the mux step finds samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(sound.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[200]);
        // Shrinks the player's 1280x720 request to the test size, so each frame matches the
        // FRAME_BYTES the encoder was set up with.
        intent.putExtra("WIDTH", WIDTH).putExtra("HEIGHT", HEIGHT);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        finishExport();

        byte[] video = Files.readAllBytes(videoFile.toPath());
        // Two scene frames plus 60 end-card frames were encoded.
        assertEquals((2 + 60) * FRAME_BYTES, video.length);
        // 82 is the luma that the red background becomes, found at opposite corners of both scene
        // frames; 16 is the black luma of the first end-card frame.
        assertEquals(82, luma(video, 0, 0, 0));
        assertEquals(82, luma(video, 1, WIDTH - 1, HEIGHT - 1));
        assertEquals(16, luma(video, 2, 0, 0));
        // The end card's 64 px placeholder is centred at (64, 54) and must show on the black card.
        assertTrue("end card placeholder shows", luma(video, 2, 64, 54) > 128);
        // The bottom centre of the last end-card frame is brighter than black, so something is
        // drawn there.
        assertTrue(luma(video, 61, WIDTH / 2, HEIGHT - 10) > 16);
        ProgressBar progress = export.findViewById(R.id.export_progressbar);
        // The maximum is one step per encoded frame (2 + 60); once the frames are done, the bar is
        // left indeterminate under the processing label.
        assertEquals(62, progress.getMax());
        assertTrue(progress.isIndeterminate());
        assertEquals(export.getString(R.string.export_processing),
                ((TextView) export.findViewById(R.id.export_status_label)).getText().toString());

        // The public movie is a byte-for-byte copy of movie.mp4 in the app directory, and it is
        // handed to the media scanner.
        assertArrayEquals(Files.readAllBytes(new File(FileUtils.getAppDir(), "movie.mp4").toPath()),
                Files.readAllBytes(movie().toPath()));
        assertTrue(movie().length() > 0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(movie().getAbsolutePath()));
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());

        // After the player gets RESULT_OK back, its next share asks for AUDIO_ONLY.
        shadowOf(player).receiveResult(intent, Activity.RESULT_OK, null);
        player.findViewById(R.id.player_share_button).performClick();
        assertTrue(shadowOf(player).getNextStartedActivityForResult().intent
                .getBooleanExtra("AUDIO_ONLY", false));
    }

    @Test
    public void cancelStopsTheExportBeforeTheNextFrame() {
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, exportIntent()).setup().get();
        // Cancel is pressed before any queued task has run; the activity stays open until the
        // tasks notice the cancel.
        export.findViewById(R.id.export_cancel_button).performClick();
        assertFalse(export.isFinishing());

        finishExport();
        // No frame reached the encoder and no movie was copied out.
        assertEquals(0, videoFile.length());
        assertFalse(movie().exists());
        assertTrue(export.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(export).getResultCode());
    }

    @Test
    public void failuresShowTheirToastsAndResults() {
        // Sound that cannot be muxed: the silent video is still offered.
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class,
                exportIntent(new File(FileUtils.getTempDir(), "2.3gp").getAbsolutePath())).setup().get();
        // No extractor track was added for 2.3gp, so muxing its sound fails.
        finishExport();
        assertEquals(export.getString(R.string.export_no_audio), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(export).getResultCode());
        // The offered movie is the silent video, exactly the 62 raw frames long.
        assertEquals(62 * FRAME_BYTES, movie().length());

        // Video that cannot be written: nothing is offered.
        assertTrue(videoFile.delete() && videoFile.mkdir());
        // Drops the first export's spent tasks so that only the new export's tasks run.
        background.clear();
        export = Robolectric.buildActivity(ExportActivity.class, exportIntent()).setup().get();
        finishExport();
        assertEquals(export.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(export).getResultCode());
        assertTrue(export.isFinishing());
        // The failed export leaves nothing at the video path, not even the directory.
        assertFalse(videoFile.exists());
    }
}
