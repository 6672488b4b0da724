/*
 * Runs the scene editor screen, where an animated scene on a SceneEditor surface is edited.
 * Toolbar buttons open list, colour, record and save dialogs, and every result comes back through
 * onDialogResult, keyed by the "ID" string each show method puts in its arguments. List picks
 * arrive as item indexes, so each result handler's case numbers must follow the item order of its
 * matching show method. Adding images, speech balloons and changing settings run as child
 * activities under request codes 1 to 3, and their content loads in background tasks. Mode changes
 * all go through applyModes, which updates the editor and then redraws the status label and
 * controls.
 */
package org.torravia.scene;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.poppytoons.demo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torravia.FileUtils;
import org.torravia.add.AddActivity;
import org.torravia.decoder.TextImageSource;
import org.torravia.dialogs.ColorPickerDialog;
import org.torravia.dialogs.DialogResultListener;
import org.torravia.dialogs.ListDialog;
import org.torravia.dialogs.RecordDialog;
import org.torravia.dialogs.SaveConfirmationDialog;
import org.torravia.files.XmlFormat;
import org.torravia.scene.SceneEditor.EditorMode;
import org.torravia.scene.SceneEditor.ToolMode;
import org.torravia.scene.ScenePlayer.PlaybackMode;

import timber.log.Timber;

public class SceneEditorActivity extends PlayerActivity implements DialogResultListener {

	/**
	 * Background task that adds a background to the current scene from the intent it was built
	 * with, returning true on success.
	 */
	protected class BackgroundLoadTask extends ProgressTask {

		public BackgroundLoadTask(Intent extras) {
			super(extras);
		}

		@Override
		protected Boolean doInBackground(Void... parameters) {
			// The thread name is changed only while the work runs and is set back afterwards. Any
			// exception is swallowed, so a failed load shows up only as a false result.
			Thread.currentThread().setName("LoadBackgroundSpriteTask running");
			boolean loaded = false;
			try {
				loadBackground(player.getScene(), intent);
				loaded = true;
			} catch (Exception e) {
				// failure is reported through the result
			}
			Thread.currentThread().setName("LoadBackgroundSpriteTask");
			return loaded;
		}
	}
	
	/**
	 * Background task that adds a speech balloon layer from the returned intent; it has the same
	 * error handling as BackgroundLoadTask.
	 */
	protected class SpeechBubbleLoadTask extends ProgressTask {
		
		public SpeechBubbleLoadTask(Intent extras) {
			super(extras);
		}

		@Override
		protected Boolean doInBackground(Void... parameters) {
			Thread.currentThread().setName("LoadSpeechBubbleTask running");
			boolean loaded = false;
			try {
				loadSpeechBalloon(player.getScene(), intent);
				loaded = true;
			} catch (Exception e) {
				// failure is reported through the result
			}
			Thread.currentThread().setName("LoadSpeechBubbleTask");
			return loaded;
		}
	}

	/**
	 * Scene listener that keeps the elapsed-time label in step with playback and makes the status
	 * text blink while recording plays.
	 */
	protected class SceneEditorListener extends SceneEventHandler {

		private final TextView elapsedTimeLabel;
		
		protected SceneEditorListener() {
			super();
			// findViewById is called here, so this listener can only be built after the editor
			// layout has been set.
			elapsedTimeLabel = (TextView) findViewById(R.id.editor_elapsed_time_label);
		}

		/**
		 * Has an effect only in RECORD mode. In other modes no animation is started or cleared, so
		 * any blink already running is left unchanged.
		 */
		private void setStatusBlinking(boolean blinking) {
			TextView statusText = (TextView) findViewById(R.id.editor_status_text);
			SceneEditor editor = (SceneEditor) player;
			Animation blinkAnimation = AnimationUtils.loadAnimation(SceneEditorActivity.this,
					R.anim.animator_blink);
			if (editor.getEditorMode() == EditorMode.RECORD) {
				if (blinking) {
					statusText.startAnimation(blinkAnimation);
				}
				else {
					statusText.clearAnimation();
				}
			}
		}
		
		@Override
		public void onFrame(int frame) {
			super.onFrame(frame);
			// 30 frames per second
			int seconds = Math.round(frame / 30.0F);
			String formattedElapsedTime = FileUtils.formatDuration(seconds);
			elapsedTimeLabel.setText(formattedElapsedTime);
		}
		
		@Override
		public void onPlay() {
			super.onPlay();
			setStatusBlinking(true);
		}

		@Override
		public void onPause() {
			super.onPause();
			setStatusBlinking(false);
		}
	}

	private class AddButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showAddDialog();
		}
	}

	private class EditButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showEditDialog();
		}
	}

	private class MoreButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showMoreDialog();
		}
	}

	private class PreviousButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// During playback a press only pauses. Only a press while stopped steps back to the
			// previous frame.
			if (player.getPlaybackMode() == PlaybackMode.PLAY) {
				player.pause();
				return;
			}
			player.setCurrentFrame(((SceneEditor) player).getPreviousFrame());
		}
	}

	private class RecordButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showRecordDialog();
		}
	}

	private class ShowButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			Scene scene = player.getScene();
			// An empty scene is not opened in the player; a short toast is shown instead.
			if (scene.getFrameCount() > 0) {
				Intent intent = new Intent(SceneEditorActivity.this, AudioScenePlayerActivity.class);
				startActivity(intent);
			}
			else {
				Toast.makeText(SceneEditorActivity.this,
						getString(R.string.zero_length),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class StatusTextClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			cycleEditorMode();
		}
		
	}

	private class ZoomButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showZoomDialog();
		}
	}

	/**
	 * This is the only path used here to change modes. It always redraws the status text and
	 * control visibility after the editor takes the new modes.
	 */
	private void applyModes(EditorMode editorMode, ToolMode toolMode) {
		((SceneEditor) player).setModes(editorMode, toolMode);
		refreshControls();
	}

	/**
	 * Only the positive button applies the colour. The neutral Cancel button leaves the background
	 * colour unchanged.
	 */
	private void applyPickedColor(int buttonId, Bundle extras) {
		if (buttonId == DialogInterface.BUTTON_POSITIVE) {
			int color = extras.getInt("CURRENT_COLOR");
			player.getScene().setBackgroundColor(color);
		}
	}

	private EditorMode defaultEditorMode() {
		// The stored preference must be the exact name of an EditorMode constant; otherwise
		// valueOf throws IllegalArgumentException.
		return EditorMode.valueOf(FileUtils.getPreferenceString(this,
				R.string.pref_editor_starting_mode_key,
				R.string.pref_editor_starting_mode_default));
	}
	
	@Override
	protected void saveScene() {
		// Besides calling the parent, this attaches a new click listener to every toolbar button
		// and the status text, then redraws the controls.
		super.saveScene();
		findViewById(R.id.editor_record_button).setOnClickListener(new RecordButtonClickListener());
		findViewById(R.id.editor_add_button).setOnClickListener(new AddButtonClickListener());
		findViewById(R.id.editor_edit_button).setOnClickListener(new EditButtonClickListener());
		findViewById(R.id.editor_zoom_button).setOnClickListener(new ZoomButtonClickListener());
		findViewById(R.id.editor_more_button).setOnClickListener(new MoreButtonClickListener());
		findViewById(R.id.editor_show_button).setOnClickListener(new ShowButtonClickListener());
		findViewById(R.id.editor_previous_button).setOnClickListener(new PreviousButtonClickListener());
		findViewById(R.id.editor_status_text).setOnClickListener(new StatusTextClickListener());
		refreshControls();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		// Both volume keys are always consumed, so the system volume never changes on this screen.
		// Volume up cycles forward when the key is released, and volume down cycles back when it
		// is pressed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_UP) {
				cycleToolMode(true);
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				cycleToolMode(false);
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.editor);
		// Binds the shared player, seek bar and progress fields to this layout's views. The player
		// is cast to SceneEditor, which many methods here rely on.
		player = (SceneEditor) findViewById(R.id.editor_surface);
		seekBar = (SeekBar) findViewById(R.id.editor_seekbar);
		progressBar = (ProgressBar) findViewById(R.id.editor_progress);
	}

	private void loadSpeechBalloon(Scene scene, Intent extras) {
		Timber.d("loading: speech balloons");
		
		// Without the text extra nothing is added and images are not reloaded.
		if (FileUtils.hasExtra(extras, "SPEECHBALLOON_TEXT")) {
			String text = extras.getStringExtra("SPEECHBALLOON_TEXT");
			int color = extras.getIntExtra("SPEECHBALLOON_TEXT_COLOR", Color.WHITE);
			
			// The new layer starts at the current rounded frame and is selected at once, so the
			// edit menu applies to it next.
			int frame = player.getRoundedFrame();
			SceneLayer textElement = new SceneLayer(frame, new TextImageSource(text, color),
					0.5f, 0.5f, 0.2f);
			scene.addElement(textElement);
			scene.selectLastElement();
			
			loadImages();
		}
	}

	@Override
	public void onBackPressed() {
		Timber.d("onBackPressed");
		// With unsaved changes the save dialog opens in exit mode and decides whether to close.
		// Otherwise the screen closes with RESULT_CANCELED.
		if (player.getScene().isDirty()) {
			showSaveDialog(true);
		}
		else {
			setResult(Activity.RESULT_CANCELED);
			closePlayer();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("onActivityResult");
		// Results other than RESULT_OK are ignored. Codes 1 and 2 come from onAddDialogResult and
		// code 3 from onMoreDialogResult.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// If both extras are present, the image files win and the background file is
				// ignored.
				if (FileUtils.hasExtra(data, "IMAGE_FILES")) {
					runTask(new LoadSpritesTask(data));
					applyModes(defaultEditorMode(), ToolMode.MULTI);
				}
				else if (FileUtils.hasExtra(data, "BACKGROUND_FILE")) {
					runTask(new BackgroundLoadTask(data));
					applyModes(EditorMode.EDIT, ToolMode.MULTI);
				}
				break;
			case 2:
				runTask(new SpeechBubbleLoadTask(data));
				applyModes(defaultEditorMode(), ToolMode.MULTI);
				break;
			case 3:
				((SceneEditor) player).applyPreferences();
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses player right after super.onCreate, so player must be non-null by then; initViews is
		// where this class sets it.
		player.setOnSceneEventListener(new SceneEditorListener());
	}
	
	@Override
	public void onDialogResult(DialogInterface dialog, int buttonId, Bundle extras) {
		// extras must carry an ID, because a switch on a null String throws NullPointerException.
		// Unknown IDs are ignored.
		switch (extras.getString("ID")) {
		case "DIALOG_ADD":
			onAddDialogResult(dialog, buttonId);
			break;
		case "DIALOG_BACKGROUND":
			onBackgroundDialogResult(dialog, buttonId);
			break;
		case "DIALOG_CONFIRM_SAVE":
			onSaveDialogResult(dialog, buttonId, extras);
			break;
		case "DIALOG_EDIT":
			onEditDialogResult(dialog, buttonId);
			break;
		case "DIALOG_MORE":
			onMoreDialogResult(dialog, buttonId);
			break;
		case "DIALOG_PICK_COLOR":
			applyPickedColor(buttonId, extras);
			break;
		case "DIALOG_RECORD":
			onRecordDialogResult(dialog, buttonId, extras);
			break;
		case "DIALOG_ZOOM":
			onZoomDialogResult(dialog, buttonId);
			break;
		}
	}

	private void onAddDialogResult(DialogInterface dialog, int which) {
		Scene scene = player.getScene();
		// Indexes follow showAddDialog: image, speech bubble, duplicate, remove.
		switch (which) {
		case 0:
			startActivityForResult(new Intent(this, AddActivity.class), 1);
			break;
		case 1:
			startActivityForResult(new Intent(getBaseContext(), SpeechBalloonActivity.class), 2);
			break;
		case 2:
			// The copy is made at the current rounded frame, and images are reloaded in a task
			// afterwards. Removing selected elements needs no reload.
			scene.duplicateSelected(player.getRoundedFrame());
			runTask(new LoadImagesTask());
			break;
		case 3:
			scene.removeSelectedElements();
			break;
		}
	}

	private void onBackgroundDialogResult(DialogInterface dialog, int which) {
		Scene scene = player.getScene();
		switch (which) {
		case 0:
			showColorDialog();
			break;
		case 1:
			// Selecting the background deselects the sprites first, so the removal that follows
			// takes the background alone. Without a background the selected sprites would go.
			if (scene.getBackgroundLayer() != null) {
				scene.setBackgroundSelected(true);
				scene.removeSelectedElements();
			}
			break;
		case 2:
			scene.setBackgroundSelected(true);
			applyModes(EditorMode.EDIT, ToolMode.MULTI);
			break;
		}
	}

	private void onEditDialogResult(DialogInterface dialog, int which) {
		Scene scene = player.getScene();
		int frame = player.getRoundedFrame();
		// Indexes follow showEditDialog: show/hide, start/stop, mirror, delete future. All four
		// act on the selection at the current rounded frame.
		switch (which) {
		case 0:
			scene.showOrHideSelected(frame);
			break;
		case 1:
			scene.toggleSelectedAnimation(frame);
			break;
		case 2:
			scene.toggleSelectedOrientation(frame, 1);
			break;
		case 3:
			scene.trimSelectedAfter(frame);
			break;
		}
	}
	
	private void onMoreDialogResult(DialogInterface dialog, int which) {
		// Indexes follow showMoreDialog: deselect all, background, crop, settings.
		switch (which) {
		case 0:
			player.getScene().deselectAll();
			break;
		case 1:
			showBackgroundDialog();
			break;
		case 2:
			int frame = player.getRoundedFrame();
			player.getScene().cropAt(frame);
			// The seek bar's maximum is refreshed after the scene is cut at the current frame.
			updateSeekMax();
			break;
		case 3:
			startActivityForResult(new Intent(this, SceneEditorPreferenceActivity.class), 3);
			break;
		}
	}
	
	private void onRecordDialogResult(DialogInterface dialog, int buttonId, Bundle extras) {
		// The chosen speed is applied whichever button closed the dialog.
		int fps = extras.getInt("SPEED");
		player.setFps(fps);
		switch (buttonId) {
		// Prepare switches to EDIT mode. Start switches to RECORD unless the background is
		// selected.
		case DialogInterface.BUTTON_NEGATIVE:
			applyModes(EditorMode.EDIT, ((SceneEditor) player).getToolMode());
			break;
		case DialogInterface.BUTTON_POSITIVE:
			SceneLayer layer = player.getScene().getBackgroundLayer();
			// Recording is refused while the background image is selected; the editor stays in EDIT
			// mode and a toast explains why.
			if (layer != null && layer.isSelected()) {
				applyModes(EditorMode.EDIT, ((SceneEditor) player).getToolMode());
				Toast.makeText(this, R.string.editor_toast_no_background_image_recording, Toast.LENGTH_SHORT).show();
			}
			else {
				applyModes(EditorMode.RECORD, ((SceneEditor) player).getToolMode());
			}
			break;
		}
		// A second applyModes sets the tool mode picked in the dialog, keeping the editor mode
		// chosen above. Controls are therefore redrawn twice.
		ToolMode toolMode = (ToolMode) extras.getSerializable("TOOLMODE");
		applyModes(((SceneEditor) player).getEditorMode(), toolMode);
	}
	
	private void onSaveDialogResult(DialogInterface dialog, int buttonId, Bundle extras) {
		switch (buttonId) {
		// Cancel does nothing and the editor stays open, even when the dialog was opened on exit.
		case DialogInterface.BUTTON_NEUTRAL:
			break;
		case DialogInterface.BUTTON_POSITIVE:
			File destination = new File(extras.getString("EXTRA_DESTINATION_FILE"));
			String name = FileUtils.removeSuffix(destination.getName(), ".scene");
			// If storage is not available the method returns before saving, and the screen stays
			// open even in exit mode.
			if (!FileUtils.ensureStorage(this)) {
				return;
			}
			Scene scene = player.getScene();
			boolean saved = XmlFormat.saveSceneTo(scene, destination);
			String message = saved
					? String.format(getString(R.string.editor_toast_file_saved), name)
					: String.format(getString(R.string.editor_toast_file_could_not_be_saved), name);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			// falls through
		default:
			// Reached after a save attempt and by the Close button. In exit mode the screen closes
			// with RESULT_OK, even when the save failed or Close skipped saving.
			if (extras.getBoolean("EXTRA_ON_EXIT")) {
				setResult(RESULT_OK);
				closePlayer();
			}
			break;
		}
	}
	
	private void onZoomDialogResult(DialogInterface dialog, int which) {
		SceneEditor scenePlayer = (SceneEditor) player;
		// Indexes follow showZoomDialog. Only the first enters ZOOM mode; the other two change the
		// zoom without changing mode.
		switch (which) {
		case 0:
			applyModes(EditorMode.ZOOM, scenePlayer.getToolMode());
			break;
		case 1:
			scenePlayer.restoreZoom();
			break;
		case 2:
			scenePlayer.zoomToFitHeight();
			break;
		}
	}

	private void refreshControls() {
		TextView elapsedTimeLabel = (TextView) findViewById(R.id.editor_elapsed_time_label);
		TextView statusText = (TextView) findViewById(R.id.editor_status_text);
		View controlLayout = findViewById(R.id.editor_control_layout);
		SceneEditor editor = (SceneEditor) player;
		EditorMode editorMode = editor.getEditorMode();
		String statusString = editorModeLabel(editorMode);
		// The status text is always two lines. In ZOOM it is a blank line plus the mode name;
		// otherwise it is the mode name over the tool label.
		if (editorMode == EditorMode.ZOOM) {
			statusString = "\n" + statusString;
		}
		else {
			statusString += "\n" + toolModeLabel(editor.getToolMode());
		}
		statusText.setText(statusString);
		switch (editor.getEditorMode()) {
		case EDIT:
			controlLayout.setVisibility(View.VISIBLE);
			elapsedTimeLabel.setVisibility(View.VISIBLE);
			elapsedTimeLabel.setTextColor(getResources().getColor(R.color.editor_edit_tool_label));
			statusText.setTextColor(getResources().getColor(R.color.editor_edit_tool_label));
			break;
		case RECORD:
			controlLayout.setVisibility(View.VISIBLE);
			elapsedTimeLabel.setVisibility(View.VISIBLE);
			elapsedTimeLabel.setTextColor(getResources().getColor(R.color.editor_record_tool_label));
			statusText.setTextColor(getResources().getColor(R.color.editor_record_tool_label));
			break;
		// ZOOM hides the controls and time label and recolours only the status text.
		case ZOOM:
			controlLayout.setVisibility(View.INVISIBLE);
			elapsedTimeLabel.setVisibility(View.INVISIBLE);
			statusText.setTextColor(getResources().getColor(R.color.editor_zoom_tool_label));
			break;
		}
	}

	private void showAddDialog() {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_ADD");
		args.putString("TITLE", getString(R.string.editor_menu_add));
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.editor_menu_add_image));
		items.add(getString(R.string.editor_menu_add_speechbubble));
		items.add(getString(R.string.editor_menu_add_duplicate));
		items.add(getString(R.string.editor_menu_add_remove));
		args.putStringArrayList("ITEMS", items);

		ListDialog addListDialog = new ListDialog();
		addListDialog.setArguments(args);
		// ListDialog gets its title and items from these arguments, and the ID is handed back to
		// onDialogResult.
		dialogLauncher.showDialog(addListDialog, ListDialog.TAG);
	}
	
	private void showBackgroundDialog() {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_BACKGROUND");
		args.putString("TITLE", getString(R.string.editor_menu_background));
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.editor_menu_background_color));
		items.add(getString(R.string.editor_menu_background_remove));
		items.add(getString(R.string.editor_menu_background_select));
		args.putStringArrayList("ITEMS", items);

		ListDialog backgroundListDialog = new ListDialog();
		backgroundListDialog.setArguments(args);
		dialogLauncher.showDialog(backgroundListDialog, ListDialog.TAG);
	}
	
	private void showColorDialog() {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_PICK_COLOR");
		args.putString("POSITIVE_BUTTON_TEXT", getString(R.string.dialog_ok_button));
		args.putString("NEUTRAL_BUTTON_TEXT", getString(R.string.dialog_cancel_button));
		// The current background colour is passed in so the picker starts from it; the chosen
		// value comes back under the same key.
		args.putInt("CURRENT_COLOR", player.getScene().getBackgroundColor());
		
		ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
		colorPickerDialog.setArguments(args);
		dialogLauncher.showDialog(colorPickerDialog, ColorPickerDialog.TAG2);
	}
	
	private void showEditDialog() {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_EDIT");
		args.putString("TITLE", getString(R.string.editor_menu_edit));
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.editor_menu_edit_show_hide));
		items.add(getString(R.string.editor_menu_edit_start_stop));
		items.add(getString(R.string.editor_menu_edit_mirror));
		items.add(getString(R.string.editor_menu_edit_delete_future));
		args.putStringArrayList("ITEMS", items);

		ListDialog editListDialog = new ListDialog();
		editListDialog.setArguments(args);
		dialogLauncher.showDialog(editListDialog, ListDialog.TAG);
	}
	
	private void showMoreDialog() {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_MORE");
		args.putString("TITLE", getString(R.string.editor_menu_more));
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.editor_menu_more_deselect_all));
		items.add(getString(R.string.editor_menu_more_background));
		items.add(getString(R.string.editor_menu_more_crop));
		items.add(getString(R.string.editor_menu_more_settings));
		args.putStringArrayList("ITEMS", items);
		
		ListDialog moreListDialog = new ListDialog();
		moreListDialog.setArguments(args);
		dialogLauncher.showDialog(moreListDialog, ListDialog.TAG);
	}
	
	private void showRecordDialog() {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_RECORD");
		args.putString("TITLE", getString(R.string.record));
		args.putString("POSITIVE_BUTTON_TEXT", getString(R.string.record_dialog_start_button));
		args.putString("NEGATIVE_BUTTON_TEXT", getString(R.string.record_dialog_prepare_button));
		// Current fps and tool mode are passed in so onRecordDialogResult can read the user's
		// choice back under the same keys.
		args.putInt("SPEED", player.getFps());
		args.putSerializable("TOOLMODE", ((SceneEditor) player).getToolMode());
	
		RecordDialog recordDialog = new RecordDialog();
		recordDialog.setArguments(args);
		dialogLauncher.showDialog(recordDialog, SaveConfirmationDialog.TAG3);
		
	}
	
	private void showSaveDialog(boolean beforeExit) {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_CONFIRM_SAVE");
		args.putString("TITLE", getString(R.string.editor_save_scene));
		args.putString("POSITIVE_BUTTON_TEXT", getString(R.string.dialog_save_button));
		args.putString("NEUTRAL_BUTTON_TEXT", getString(R.string.dialog_cancel_button));
		args.putBoolean("EXTRA_ON_EXIT", beforeExit);
		args.putString("EXTRA_FILE", player.getScene().getFile().getAbsolutePath());
		// The Close button is offered only when leaving the screen. Without it the dialog can only
		// save or cancel.
		if (beforeExit) {
			args.putString("NEGATIVE_BUTTON_TEXT", getString(R.string.dialog_close_button));
		}

		SaveConfirmationDialog saveDialog = new SaveConfirmationDialog();
		saveDialog.setArguments(args);
		dialogLauncher.showDialog(saveDialog, SaveConfirmationDialog.TAG3);
	}
	
	private void showZoomDialog() {
		Bundle args = new Bundle();
		args.putString("ID", "DIALOG_ZOOM");
		args.putString("TITLE", getString(R.string.editor_menu_zoom));
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.editor_menu_zoom_adjust));
		items.add(getString(R.string.editor_menu_zoom_optimal));
		items.add(getString(R.string.editor_menu_zoom_all));
		args.putStringArrayList("ITEMS", items);

		ListDialog zoomListDialog = new ListDialog();
		zoomListDialog.setArguments(args);
		dialogLauncher.showDialog(zoomListDialog, ListDialog.TAG);
	}

	private void cycleEditorMode() {
		SceneEditor editor = (SceneEditor) player;
		EditorMode[] editorModes = EditorMode.values();
		// Moves to the next constant in declaration order and wraps from the last back to the
		// first.
		int newModeIndex = (editor.getEditorMode().ordinal() + 1) % editorModes.length;
		applyModes(EditorMode.values()[newModeIndex], editor.getToolMode());
	}
	
	private void cycleToolMode(boolean up) {
		SceneEditor editor = (SceneEditor) player;
		List<ToolMode> toolModes = new ArrayList<>(Arrays.asList(ToolMode.values()));
		int length = toolModes.size();
		int index = toolModes.indexOf(editor.getToolMode());
		// Forward is (index+1) mod length; back adds length first so the result stays
		// non-negative. For example, with length 5 and index 0, back gives (0+5-1)%5 = 4.
		int newIndex = up
				? ++index % length
				: (index + length - 1) % length;
		applyModes(editor.getEditorMode(), toolModes.get(newIndex));
	}

	private String editorModeLabel(EditorMode editorMode) {
		switch (editorMode) {
		case EDIT:
			return getString(R.string.editor_tooltip_edit);
		case RECORD:
			return getString(R.string.editor_tooltip_record);
		case ZOOM:
			return getString(R.string.editor_tooltip_zoom);
		default:
			return "";
		}
	}
	
	public String toolModeLabel(ToolMode toolMode) {
		switch (toolMode) {
		case MULTI:
			// MULTI lists both the move and resize labels, joined by a comma.
			return String.format("%s, %s", getString(R.string.record_tooltip_move), getString(R.string.record_tooltip_resize));
		case MOVE:
			return String.format("%s", getString(R.string.record_tooltip_move));
		case RESIZE:
			return String.format("%s", getString(R.string.record_tooltip_resize));
		case OPACITY:
			return String.format("%s", getString(R.string.record_tooltip_fade));
		case FEATURE_ROTATE:
			return String.format("%s", getString(R.string.record_tooltip_feature_rotate));
		default:
			return "";
		}
	}

}
