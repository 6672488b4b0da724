/*
 * Robolectric tests for the audio scene player: starting it from the editor, seeking and returning
 * a frame, recording after a microphone permission request, picking a sound file, and playing
 * sound overlays through MediaPlayer under audio focus. setUp empties FileProvider's static root
 * cache, reports storage mounted and makes AsyncTasks run inline. It then puts a 90-frame scene on
 * the Animator singleton, and the activities work on that same scene. The helpers start the
 * player, raise its surface as a device would, and press buttons in its sound dialog, idling the
 * main looper so that dialogs and posted results appear before each assertion.
 */
package org.torravia.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.poppytoons.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.torravia.Animator;
import org.torravia.FileUtils;
import org.torravia.audio.SoundPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Playback, recording, picking and playing the scene's sound in the player. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Used to build FileProvider URIs and the DataSource keys that the shadow MediaExtractor and
     * MediaPlayer match against, so these keys must equal the ones the player builds.
     */
    private final Context context = Animator.getContext();
    /**
     * Shared with the activities through Animator in setUp, so tests read overlays added or
     * removed by the player straight from this object.
     */
    private Scene scene;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // FileProvider caches its roots statically, while each test gets its own storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection needs access before reading it.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Mounted by default; the pick test unmounts it briefly to end a task early.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted on the application shadow, which answers permission checks for every activity in
        // the test.
        shadowOf(Animator.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Background tasks run at once, their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The frame count of 90 is what the seek bar's maximum is later checked against.
        scene = new Scene(new File(FileUtils.getSavedDir(), "Cartoon1.scene"));
        scene.setFrameCount(90);
        Animator.getInstance().setScene(scene);
    }

    /**
     * setup() drives create, start and resume, so the views and dialogs are ready on return.
     */
    private AudioScenePlayerActivity startPlayer() {
        return Robolectric.buildActivity(AudioScenePlayerActivity.class,
                new Intent(context, AudioScenePlayerActivity.class)).setup().get();
    }

    /** The surface comes up as on a device, whose holder says it is being created. */
    private static void surfaceReady(ScenePlayer player) {
        // A plain FakeSurfaceHolder reports that it is not creating, so this subclass flips only
        // that answer; 1280 by 720 is the reported size.
        player.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public boolean isCreating() {
                return true;
            }
        }, 0, 1280, 720);
    }

    /**
     * The first idle lets the dialog show, and the second runs whatever the pressed button posted.
     * Across the tests, POSITIVE records, NEUTRAL picks a file and NEGATIVE removes the sound.
     */
    private static void clickSoundDialogButton(Activity activity, int which) {
        activity.findViewById(R.id.player_edit_sound_button).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Parent folders are made first; the four bytes give a known length that a copied file must
     * match.
     */
    private File writeFile(File dir, String name) throws IOException {
        File file = new File(dir, name);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        return file;
    }

    @Test
    public void showPlaysFromFrameZeroTogglesSeeksAndReturnsTheFrame() {
        SceneEditorActivity editor = Robolectric.buildActivity(SceneEditorActivity.class).setup().get();
        editor.findViewById(R.id.editor_show_button).performClick();
        Intent show = shadowOf(editor).getNextStartedActivity();
        assertEquals(AudioScenePlayerActivity.class.getName(), show.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AudioScenePlayerActivity.class, show).setup().get();
        ScenePlayer player = activity.findViewById(R.id.player_surface);
        ToggleButton playButton = activity.findViewById(R.id.player_play_button);
        View controls = activity.findViewById(R.id.player_control_layout);
        // Set away from zero so the test can show that a ready surface restarts playback at frame
        // 0.
        player.setCurrentFrame(40);

        surfaceReady(player);
        // 50 ms is enough for the posted start to run, but not for the controls to hide.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(ScenePlayer.PlaybackMode.PLAY, player.getPlaybackMode());
        assertEquals(0, player.getRoundedFrame());
        assertTrue(playButton.isChecked());
        // After a second of playback the controls are hidden.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        playButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ScenePlayer.PlaybackMode.PAUSE, player.getPlaybackMode());
        assertFalse(playButton.isChecked());
        assertEquals(View.VISIBLE, controls.getVisibility());

        SeekBar seekBar = activity.findViewById(R.id.player_seekbar);
        assertEquals(90, seekBar.getMax());
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        // setProgress alone is not a touch, so the listener's start and stop callbacks are called
        // by hand around it, as a drag would.
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(45);
        seek.onStopTrackingTouch(seekBar);
        assertEquals(45, player.getRoundedFrame());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 is the fallback, so a missing extra fails the check instead of matching a frame.
        assertEquals(45, shadowOf(activity).getResultIntent().getIntExtra("CURRENT_FRAME", -1));
    }

    @Test
    public void recordAsksForTheMicrophoneThenAddsTheRecordingWhenPlaybackStops() {
        AudioScenePlayerActivity activity = startPlayer();
        ScenePlayer player = activity.findViewById(R.id.player_surface);
        View status = activity.findViewById(R.id.player_status_label);
        // Set away from zero to show that a granted recording restarts from the beginning.
        player.setCurrentFrame(30);

        clickSoundDialogButton(activity, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code must match the one passed back in onRequestPermissionsResult below.
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        assertEquals(ScenePlayer.PlaybackMode.PAUSE, player.getPlaybackMode());

        // The shadow grant and the callback below together mimic the user accepting the system
        // prompt.
        shadowOf(Animator.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScenePlayer.PlaybackMode.PLAY, player.getPlaybackMode());
        assertEquals(0, player.getRoundedFrame());
        assertEquals(View.VISIBLE, status.getVisibility());
        // Nothing is added while recording runs; the overlay appears only once playback stops.
        assertTrue(scene.getOverlays().isEmpty());

        activity.findViewById(R.id.player_play_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, scene.getOverlays().size());
        SoundPlayer sound = scene.getOverlays().get(0);
        // The new recording lives in the temp folder and starts at frame 0, where recording began.
        assertEquals(FileUtils.getTempDir(), sound.getFile().getParentFile());
        assertEquals(0, sound.getFrame());
        assertEquals(View.GONE, status.getVisibility());
    }

    @Test
    public void pickLoadsASupportedSoundOnlyAndRemoveClearsIt() throws IOException {
        // An existing overlay, to show that a rejected pick leaves it in place.
        scene.addOverlay(new SoundPlayer(writeFile(FileUtils.getTempDir(), "old.3gp")));
        AudioScenePlayerActivity activity = startPlayer();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        Uri song = FileProvider.getUriForFile(context, "com.example.demo.fileprovider",
                writeFile(download, "song.m4a"));
        Uri tune = FileProvider.getUriForFile(context, "com.example.demo.fileprovider",
                writeFile(download, "tune.mp3"));
        // The extractor reports an AAC track for the song and an MP3 track for the tune; only the
        // first is accepted later.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, song, null),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[4]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, tune, null),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), new byte[4]);

        clickSoundDialogButton(activity, DialogInterface.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // The chooser wraps the real GET_CONTENT intent in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("audio/*", pick.getType());
        // A task that starts without storage ends at once, so the loads below still run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        surfaceReady(activity.findViewById(R.id.player_surface));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Counted before the rejected pick, to show that no copy is left behind.
        int tempFiles = FileUtils.getTempDir().list().length;
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(tune));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.invalid_audio), ShadowToast.getTextOfLatestToast());
        assertEquals("old.3gp", scene.getOverlays().get(0).getFile().getName());
        assertEquals(tempFiles, FileUtils.getTempDir().list().length);

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(song));
        ShadowLooper.idleMainLooper();
        assertEquals(1, scene.getOverlays().size());
        File loaded = scene.getOverlays().get(0).getFile();
        assertEquals(FileUtils.getTempDir(), loaded.getParentFile());
        // Four bytes, the same as the written source, so the whole file was copied into the temp
        // folder.
        assertEquals(4, loaded.length());

        clickSoundDialogButton(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(scene.getOverlays().isEmpty());
    }

    @Test
    public void soundsPlayInStepThroughTheFileProviderAndFollowAudioFocus() throws IOException {
        File file = writeFile(FileUtils.getTempDir(), "1.m4a");
        // The sound starts 1000 ms into the scene.
        scene.addOverlay(new SoundPlayer(file, 1000));
        Uri uri = FileProvider.getUriForFile(context, "com.example.demo.fileprovider", file);
        // MediaInfo(10000, 0) declares a 10 s duration and no preparation delay. The key is the
        // content URI, so the player must open the file through FileProvider to find it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer created during the test adds its shadow here, so the list size counts
        // the players made.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        AudioScenePlayerActivity activity = startPlayer();
        ScenePlayer player = activity.findViewById(R.id.player_surface);

        // Frame 90 at 30 fps is 3 s into the scene, 2 s into the sound that starts at 1 s.
        player.setCurrentFrame(90);
        player.play();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(context, uri), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        ShadowLooper.idleMainLooper();
        // The seek is applied only once the main looper idles.
        assertEquals(2000, players.get(0).getCurrentPositionRaw());

        AudioManager.OnAudioFocusChangeListener focus = shadowOf(
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Focus coming back creates a new MediaPlayer instead of restarting the paused one.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss releases the player into the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

        // A paused scene stays silent when focus comes back.
        player.pause();
        ShadowLooper.idleMainLooper();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, players.size());

        // Played from frame 0, the sound waits for its start at 1 s, then plays from its beginning.
        player.setCurrentFrame(0);
        player.play();
        assertEquals(2, players.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(3, players.size());
        // The third player starts at position 0 because playback reached the sound's start from
        // before it.
        assertEquals(0, players.get(2).getCurrentPositionRaw());
    }
}
