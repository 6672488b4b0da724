/*
 * Plays a scene with an attached soundtrack, lets the user record, load or remove that sound, and
 * launches an export. One SoundRecorder both records the microphone and drives every overlay
 * SoundPlayer. Scene playback events in SceneEventListener and audio-focus changes start, pause
 * and stop those sounds at the millisecond position of the current frame. Recording starts on the
 * rewound scene before player.play(). Each stop path goes through stopAudio(), which ends the
 * recording and adds it to the scene as a new overlay. Dialog buttons, the permission result and
 * activity results come back through request codes 3, 1 and 2.
 */
package org.torravia.scene;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.poppytoons.demo.R;

import java.io.File;
import java.util.ArrayList;

import org.torravia.FileUtils;
import org.torravia.audio.SoundPlayer;
import org.torravia.audio.SoundRecorder;
import org.torravia.dialogs.ButtonDialog;
import org.torravia.dialogs.DialogResultListener;
import org.torravia.export.ExportActivity;
import org.torravia.util.MimeTypes;
import timber.log.Timber;

public class AudioScenePlayerActivity extends PlaybackActivity
        implements DialogResultListener {

    /**
     * Kept for the activity's whole life: besides recording, it starts, pauses and stops the
     * scene's overlay sounds and holds their pending delayed starts.
     */
    private SoundRecorder recorder = new SoundRecorder();

    /**
     * Becomes true after ExportActivity returns RESULT_OK, is sent back to it as AUDIO_ONLY on the
     * next share, and survives recreation through SIS_AUDIO_ONLY.
     */
    private boolean audioOnly = false;

    /**
     * Starts ExportActivity with the scene name, output size, frame count and the absolute paths
     * of the overlay sound files; its result arrives in onActivityResult with request code 2.
     */
    private class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (!FileUtils.ensureStorage(AudioScenePlayerActivity.this)) {
                return;
            }

            // Strips the .scene suffix so the export is named after the scene file.
            String fileName = FileUtils.removeSuffix(
                    player.getScene().getFile().getName(), ".scene");

            // The image is always assumed to use the most commonly used
            // resolution. Make sure both the height and width are even numbers.
            int targetHeight = 720;
            // Worked example: 720 * 16 / 9 = 1280, halved to 640, rounded to 640, doubled back to
            // 1280.
            int targetWidth =
                  Math.round(targetHeight * (16.0f / 9.0f) / 2) * 2;

            Intent intent = new Intent(AudioScenePlayerActivity.this, ExportActivity.class);
            intent.putExtra("FILE_NAME", fileName);
            intent.putExtra("HEIGHT", targetHeight);
            intent.putExtra("WIDTH", targetWidth);
            intent.putExtra("NUM_FRAMES", player.getScene().getFrameCount());
            intent.putExtra("AUDIO_ONLY", audioOnly);

            // loadSound and recording each clear the overlays before adding theirs, but every
            // overlay present is sent.
            ArrayList<String> fileList = new ArrayList<String>();
            for (SoundPlayer sound : player.getScene().getOverlays()) {
                fileList.add(sound.getFile().getAbsolutePath());
            }
            intent.putExtra("SOUND_FILES", fileList);

            startActivityForResult(intent, 2);
        }
    }

    private class EditSoundClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Show dialog to edit the sound attachment
            showEditSoundDialog();
        }
    }

    /**
     * Runs loadSound from doInBackground. Any exception becomes false, which onPostExecute reports
     * with a toast before passing the result on to ProgressTask.
     */
    protected class LoadSoundTask extends PlayerActivity.ProgressTask {

        public LoadSoundTask(Intent intent) {
            super(intent);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The thread name is changed only while the copy runs, and it is restored after a
            // caught failure too.
            Thread.currentThread().setName("LoadSoundTask running");
            boolean result = true;
            try {
                loadSound(intent);
            }
            catch (Exception ex) {
                // File not valid. Inform user and don't do anything else.
                result = false;
            }
            Thread.currentThread().setName("LoadSoundTask");
            return result;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            if (!valid) {
                Toast.makeText(
                        AudioScenePlayerActivity.this,
                        AudioScenePlayerActivity.this.getString(R.string.invalid_audio),
                        Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(valid);
        }
    }

    /**
     * Requested in onResume and onPlay and abandoned in onPause; on a permanent loss it abandons
     * focus itself.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {

        /**
         * @param focusChange
         *
         * AudioManager.AUDIOFOCUS_GAIN
         * AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
         * AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
         * AudioManager.AUDIOFOCUS_LOSS
         * AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
         * AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            // GAIN resumes overlays at the current frame while the scene plays, unless recording.
            // LOSS stops them and gives up focus. Transient losses only pause. Other focus values
            // are ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN: {
                    Timber.d("Audio focus: GAIN");
                    if (!recorder.isRecording()
                            && player.getPlaybackMode() == ScenePlayer.PlaybackMode.PLAY) {
                        // A paused sound keeps its player, which play() would leave paused.
                        recorder.stopAll(player.getScene());
                        // Restarts from the current frame's position so the sounds stay aligned
                        // with the picture; sounds that begin later are rescheduled by playAll.
                        recorder.playAll(player.getScene(),
                                FileUtils.frameDurationMillis(
                                        player.getRoundedFrame(), player.getFps()));
                    }
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS: {
                    Timber.d("Audio focus: LOSS");
                    // stopAll also cancels delayed sound starts and releases every player, unlike
                    // the transient case which only pauses.
                    recorder.stopAll(player.getScene());
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    am.abandonAudioFocus(this);
                    break;
                }
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                    Timber.d("Audio focus: LOSS TRANSIENT");
                    // pauseAll also drops pending delayed starts, which is why GAIN reschedules
                    // through playAll rather than resuming.
                    recorder.pauseAll(player.getScene());
                    break;
                }
            }
        }
    };

    /**
     * Positive starts recording once RECORD_AUDIO is held (request code 3), neutral opens an audio
     * chooser (request code 1), and negative removes all overlays; any other button value does
     * nothing.
     */
    private void onEditSoundDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // Start recording new audio.
                if (FileUtils.ensurePermission(this,
                        Manifest.permission.RECORD_AUDIO, 3)) {
                    startRecordingWithPermission();
                }
                // startRecordingWithPermission() is called from
                // onRequestPermissionsResult() if permission was granted.
                break;
            }
            case DialogInterface.BUTTON_NEUTRAL: { // Load existing
                // Choose a file from storage.
                Intent intent = new Intent();
                // Any audio MIME type is offered here; loadSound rejects unsupported files later.
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                startActivityForResult(
                        Intent.createChooser(intent, getString(R.string.select_audio)), 1);
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE: { // Delete
                // Delete the sound attachment.
                player.getScene().clearOverlays();
                break;
            }
        }
    }

    /**
     * Copies the picked URI into a uniquely named temp file, then replaces all overlays with one
     * sound starting at position 0. It throws on unsupported audio or a failed copy, in both cases
     * before the scene is touched; a failed copy also deletes the output file.
     */
    private void loadSound(Intent intent) {
        Timber.d("loading: sound");
        Uri inputUri = intent.getData();
        String mimeType = MimeTypes.getMimeType(inputUri);
        // Stays null when the MIME type is unknown, and is passed to uniqueFile as is.
        String extension = mimeType != null
                ? MimeTypes.getExtension(mimeType) : null;
        if (!FileUtils.isSupportedAudio(inputUri)) {
            throw new RuntimeException("Audio file not supported.");
        }
        // Copy source file to a temporary location.
        File outputFile = FileUtils.uniqueFile(FileUtils.getTempDir(), "", extension);
        if (!FileUtils.copyUriToFile(inputUri, outputFile)) {
            outputFile.delete();
            throw new RuntimeException("Error copying file.");
        }
        // Only one background sound at the moment.
        player.getScene().clearOverlays();
        player.getScene().addOverlay(new SoundPlayer(outputFile));
    }

    /**
     * The ID DIALOG_EDIT_SOUND is what onDialogResult matches to route button presses to
     * onEditSoundDialogClick.
     */
    private void showEditSoundDialog() {
        Bundle config = new Bundle();
        config.putString("ID", "DIALOG_EDIT_SOUND");
        config.putString("TITLE", getString(R.string.add_sound));
        config.putString("MESSAGE", getString(R.string.add_sound_warning));
        config.putString("POSITIVE_BUTTON_TEXT", getString(R.string.add_sound_record));
        config.putString("NEUTRAL_BUTTON_TEXT", getString(R.string.add_sound_pick));
        config.putString("NEGATIVE_BUTTON_TEXT", getString(R.string.add_sound_remove));

        ButtonDialog dialog = new ButtonDialog();
        dialog.setArguments(config);
        dialogLauncher.showDialog(dialog, ButtonDialog.TAG);
    }

    /**
     * Returns silently without storage. Otherwise it clears the overlays and rewinds to frame 0
     * before reading the start position, so the recording replaces the old sound and is placed
     * where the new playback begins.
     */
    private void startRecordingWithPermission() {
        if (!FileUtils.ensureStorage(this)) {
            return;
        }
        player.getScene().clearOverlays();
        player.setCurrentFrame(0);
        // The recorder starts before playback, so onPlay() sees isRecording() and does not
        // play overlays, and the status label shows.
        recorder.startRecording(
                FileUtils.frameDurationMillis(player.getRoundedFrame(), player.getFps()));

        // Start the frame-by-frame playback.
        player.play();
    }

    /**
     * Shared stop path for scene pause and activity pause. stopAll runs first and cancels delayed
     * starts. stopRecording then ends any recording at the current frame's position and attaches
     * it to the scene at its start position. When nothing is recording, it only clears the
     * recording flag.
     */
    private void stopAudio() {
        // Stop both playback and recording.
        Scene scene = player.getScene();
        recorder.stopAll(scene);
        recorder.stopRecording(scene, FileUtils.frameDurationMillis(
                player.getRoundedFrame(), player.getFps()));
    }

    @Override
    protected void initViews() {
        // Setup the main views.
        super.initViews();

        // Add button layout to be able to inflate from XML.
        ViewGroup layout = (ViewGroup) findViewById(R.id.player_layout);
        // Adds the player_buttons layout as children of player_layout.
        getLayoutInflater().inflate(R.layout.player_buttons, layout);
    }

    @Override
    protected void saveScene() {
        super.saveScene();

        // The edit-sound and share click handlers are attached each time saveScene runs, after the
        // superclass has saved.
        findViewById(R.id.player_edit_sound_button).
                setOnClickListener(new EditSoundClickListener());

        findViewById(R.id.player_share_button).
                setOnClickListener(new ShareClickListener());
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int which, Bundle config) {
        // Only the edit-sound dialog is handled; results from dialogs with other IDs are ignored.
        switch (config.getString("ID")) {
            case "DIALOG_EDIT_SOUND": {
                onEditSoundDialogClick(dialog, which);
                break;
            }
            default: {
                // No action.
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3: {
                // Recording starts only if the first result grants RECORD_AUDIO; an empty result
                // counts as denied and shows the toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                    startRecordingWithPermission();
                }
                else {
                    Toast.makeText(this,
                            R.string.recording_permission_denied, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the audio chooser, loaded through LoadSoundTask, and 2 is
        // ExportActivity; cancelled results and other codes are ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Load audio file.
            runTask(new LoadSoundTask(data));
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Export activity returned successfully.
            audioOnly = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Player volume buttons always affect VOLUME_STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set after super.onCreate, because SceneEventListener's constructor looks up
        // player_buttons_layout with findViewById.
        player.setOnSceneEventListener(new SceneEventListener());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the flag written by onSaveInstanceState, defaulting to false.
        audioOnly = savedInstanceState.getBoolean("SIS_AUDIO_ONLY", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AudioManager am =
                (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // The result is not checked here; onPlay() requests focus again and only plays when
        // granted.
        am.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    protected void onPause() {
        // Audio is stopped, and any recording saved to the scene, before focus is abandoned and
        // the superclass pauses.
        stopAudio();
        AudioManager am =
                (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(audioFocusListener);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("SIS_AUDIO_ONLY", audioOnly);
        super.onSaveInstanceState(outState);
    }

    /**
     * Ties audio and UI to scene playback: onPlay starts the overlays and hides the buttons, while
     * onPause stops all audio, hides the recording label and shows the buttons.
     */
    protected class SceneEventListener extends PlaybackEventHandler {

        View buttonsLayout;

        protected SceneEventListener() {
            super();
            buttonsLayout = findViewById(R.id.player_buttons_layout);
        }

        @Override
        public void onPlay() {
            super.onPlay();

            // Audio playback
            AudioManager am =
                    (AudioManager) AudioScenePlayerActivity.this.getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested on every play. The overlays start only when focus is granted and
            // nothing is recording; an active recording goes on even if focus is refused.
            int result = am.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (!recorder.isRecording() && result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // Only start playing here if we are not recording.
                recorder.playAll(player.getScene(),
                        FileUtils.frameDurationMillis(
                                player.getRoundedFrame(), player.getFps()));
            }

            // Shows the blinking label only while recording.
            setStatusVisible(true);

            // Hide the buttons.
            hideWithAnimation(buttonsLayout,
                    AnimationUtils.loadAnimation(AudioScenePlayerActivity.this, R.anim.animator_fade_out),
                    getResources().getInteger(R.integer.player_hide_animation_time));
        }

        @Override
        public void onPause() {
            // Stop both audio recording and playback.
            stopAudio();

            setStatusVisible(false);

            // Show the buttons.
            showWithAnimation(buttonsLayout,
                    AnimationUtils.loadAnimation(AudioScenePlayerActivity.this, R.anim.animator_fade_in));

            super.onPause();
        }

        /**
         * true shows the label only if recording and otherwise leaves it as it is; false always
         * hides it and stops the blink.
         */
        private void setStatusVisible(boolean visible) {
            // Show or hide the blinking recording status label.
            TextView statusView = (TextView) findViewById(R.id.player_status_label);
            statusView.setTextColor(getResources().getColor(R.color.editor_record_tool_label));
            Animation blinkAnimation = AnimationUtils.loadAnimation(AudioScenePlayerActivity.this, R.anim.animator_blink);

            if (visible) {
                if (recorder.isRecording()) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.startAnimation(blinkAnimation);
                }
            }
            else {
                statusView.setVisibility(View.GONE);
                statusView.clearAnimation();
            }
        }
    }
}
