/*
 * Robolectric tests, with native graphics, for the scene editor activity. The IMAGE_FILES,
 * BACKGROUND_FILE and SCENE_FILE extras choose what it loads; menus behind the add, edit, zoom and
 * more buttons are worked by item index; the tests also cover the status label and volume keys
 * that switch modes and tools, the record dialog, the back-press save dialog and the speech
 * balloon round trip. setUp reports storage mounted and runs load tasks inline. Every activity
 * started through start() is recorded and destroyed in tearDown, unless a test already destroyed
 * it. The helpers click and then idle the main looper, so dialogs and posted results are in place
 * before assertions.
 */
package org.torravia.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.poppytoons.demo.R;
import com.rarepebble.colorpicker.ColorPickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.torravia.Animator;
import org.torravia.FileUtils;
import org.torravia.add.AddActivity;
import org.torravia.decoder.ImageSourceFactory;
import org.torravia.decoder.TextImageSource;
import org.torravia.files.XmlFormat;
import org.torravia.scene.SceneEditor.EditorMode;
import org.torravia.scene.SceneEditor.ToolMode;

/** The editor's jobs on the activity side, started as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneEditorActivityTest {

    /**
     * Used only to build the editor's launch intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by start() and by nothing else, so activities built directly in a test are not torn
     * down here.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The editor's load tasks run in order on the calling thread; their results are posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Destroying detaches each surface, which stops its playback thread.
        for (ActivityController<? extends Activity> c : started) {
            // A test that already destroyed its activity must not run the lifecycle a second time,
            // which the isDestroyed check prevents.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the idle that follows delivers the posted load
        // results before the caller reads the scene.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    /**
     * A null value adds no extra, so editorWith(null, null) starts the editor with none.
     */
    private SceneEditorActivity editorWith(String key, Object value) {
        Intent intent = new Intent(app, SceneEditorActivity.class);
        // A list goes in as a string list of paths; any other value, such as a File, goes in as
        // its toString(), which is its path.
        if (value instanceof ArrayList) intent.putStringArrayListExtra(key, toStrings((ArrayList<?>) value));
        else if (value != null) intent.putExtra(key, value.toString());
        return start(SceneEditorActivity.class, intent);
    }

    private static ArrayList<String> toStrings(ArrayList<?> files) {
        ArrayList<String> paths = new ArrayList<>();
        for (Object f : files) paths.add(f.toString());
        return paths;
    }

    /**
     * Each file is a 40 by 40 PNG of one solid colour, named after the colour in hex; for example,
     * Color.RED gives ffff0000.png, so repeating a colour overwrites the same file.
     */
    private static ArrayList<File> images(int... colors) throws IOException {
        ArrayList<File> files = new ArrayList<>();
        for (int color : colors) {
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            File file = new File(FileUtils.getImagesDir(), Integer.toHexString(color) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            files.add(file);
        }
        return files;
    }

    private static SceneEditor editor(Activity a) {
        return a.findViewById(R.id.editor_surface);
    }

    /** The first surfaceChanged of a new surface, which a device reports while the holder is creating. */
    private static void surfaceReady(SceneEditor editor) {
        SurfaceHolder holder = editor.getHolder();
        // The proxy answers isCreating with true and forwards every other call to the real holder,
        // so the editor sees a new surface that still behaves normally.
        SurfaceHolder creating = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("isCreating") ? Boolean.TRUE : method.invoke(holder, args));
        // 320 by 180 matches the bitmaps the drawing tests render into.
        editor.surfaceChanged(creating, PixelFormat.RGBA_8888, 320, 180);
        idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        idle();
    }

    private static void button(int which) {
        latestDialog().getButton(which).performClick();
        idle();
    }

    /** Opens the menu behind a button and picks one of its items. */
    private static void pick(Activity a, int menuButton, int item) {
        click(a, menuButton);
        pickItem(item);
    }

    private static void pickItem(int item) {
        // Clicks a list item by its index in the latest dialog and idles so the choice takes
        // effect.
        shadowOf(latestDialog()).clickOnItem(item);
        idle();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.editor_status_text)).getText().toString();
    }

    private static int seekMax(Activity a) {
        return ((SeekBar) a.findViewById(R.id.editor_seekbar)).getMax();
    }

    /**
     * The view rectangle is read back from the editor's saved-state bundle under SIS_SCENE_RECT,
     * the only way these tests see it.
     */
    private static RectF viewRect(SceneEditor editor) {
        Bundle state = new Bundle();
        editor.saveState(state);
        return state.getParcelable("SIS_SCENE_RECT");
    }

    @Test
    public void imageFilesAddLayersInRowsSelectTheLastAndAreDrawnOnceTheSurfaceIsReady() throws IOException {
        SceneEditorActivity a = editorWith("IMAGE_FILES", images(Color.RED, Color.BLUE));
        SceneEditor editor = editor(a);
        List<SceneLayer> layers = editor.getScene().getElements();

        assertEquals(2, layers.size());
        assertEquals(0f, layers.get(0).positionAt(0).x, 1e-4f);
        // The second image is placed 0.15 further along on both axes; the last one added is the
        // one selected.
        assertEquals(0.15f, layers.get(1).positionAt(0).x, 1e-4f);
        assertEquals(0.15f, layers.get(1).positionAt(0).y, 1e-4f);
        assertFalse(layers.get(0).isSelected());
        assertTrue(layers.get(1).isSelected());

        surfaceReady(editor);
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        editor.getScene().drawFrame(0, new Canvas(frame), editor.getPlayRect());
        // The blue layer sits at 0.15, 0.15 of the play rect.
        assertEquals(Color.BLUE, frame.getPixel(48, 27));
    }

    @Test
    public void backgroundFileSetsTheSelectedBackgroundLayer() throws IOException {
        SceneEditorActivity a = editorWith("BACKGROUND_FILE", images(Color.GREEN).get(0));
        SceneBackgroundLayer background = editor(a).getScene().getBackgroundLayer();

        assertNotNull(background);
        assertTrue(background.isSelected());
        // The background layer counts among the scene's elements.
        assertEquals(1, editor(a).getScene().getElements().size());
    }

    @Test
    public void sceneFileLoadsThatSceneAndTheSeekBarFollowsItsLength() throws IOException {
        File file = new File(FileUtils.getSavedDir(), "Intro.scene");
        Scene saved = new Scene(file);
        saved.addElement(new SceneLayer(0, ImageSourceFactory.create(images(Color.RED).get(0), 16), 0.5f, 0.5f, 0.3f));
        saved.setFrameCount(90);
        // saveSceneTo returns false on failure, which would leave the editor nothing to load.
        assertTrue(XmlFormat.saveSceneTo(saved, file));
        // The temp folder is emptied before the editor starts.
        FileUtils.clearTemp();

        SceneEditorActivity a = editorWith("SCENE_FILE", file);
        Scene scene = editor(a).getScene();

        assertEquals(file, scene.getFile());
        assertEquals(1, scene.getElements().size());
        // The seek bar's maximum follows the loaded frame count of 90, not a default.
        assertEquals(90, seekMax(a));
    }

    @Test
    public void leavingAutosavesToTheTempFolderAndTheNextStartResumesIt() throws IOException {
        SceneEditorActivity a = editorWith("IMAGE_FILES", images(Color.RED));
        // Menu item 2 duplicates, giving two layers after the load's own save.
        pick(a, R.id.editor_add_button, 2); // duplicate, after the load was saved
        ActivityController<? extends Activity> c = started.get(0);
        // Destroying the activity is what writes the autosave to the temp folder.
        c.pause().stop().destroy();
        Animator.getInstance().setScene(null); // as when the app's process has ended

        // With no extras and no scene on Animator, the editor rebuilds from the autosave, hence
        // two layers.
        SceneEditorActivity resumed = editorWith(null, null);

        assertEquals(2, editor(resumed).getScene().getElements().size());
    }

    @Test
    public void statusTapCyclesTheModesAndVolumeKeysCycleTheTools() {
        SceneEditorActivity a = editorWith(null, null);
        SceneEditor editor = editor(a);
        TextView status = a.findViewById(R.id.editor_status_text);

        // The first line is the mode and the second the tool; the label colour changes with the
        // mode.
        assertEquals("EDIT\nMove, Resize", status(a));
        assertEquals(a.getColor(R.color.editor_edit_tool_label), status.getCurrentTextColor());
        click(a, R.id.editor_status_text);
        assertEquals(EditorMode.RECORD, editor.getEditorMode());
        assertEquals("RECORD\nMove, Resize", status(a));
        assertEquals(a.getColor(R.color.editor_record_tool_label), status.getCurrentTextColor());
        click(a, R.id.editor_status_text);
        // In ZOOM the mode line is empty and the control layout is hidden, then shown again on the
        // way back to EDIT.
        assertEquals("\nZOOM", status(a));
        assertEquals(a.getColor(R.color.editor_zoom_tool_label), status.getCurrentTextColor());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.editor_control_layout).getVisibility());
        click(a, R.id.editor_status_text);
        assertEquals(EditorMode.EDIT, editor.getEditorMode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.editor_control_layout).getVisibility());

        // The key down returns true, so the volume key is consumed instead of changing the volume.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(ToolMode.MOVE, editor.getToolMode());
        assertEquals("EDIT\nMove", status(a));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Two volume-down presses from MOVE reach the rotate tool; only key downs are counted
        // here, since the second down has no matching up.
        assertEquals(ToolMode.FEATURE_ROTATE, editor.getToolMode());
        assertEquals("EDIT\nRotate", status(a));
    }

    @Test
    public void recordDialogReturnsToolAndSpeedAndStartEntersRecord() {
        SceneEditorActivity a = editorWith(null, null);
        SceneEditor editor = editor(a);

        click(a, R.id.editor_record_button);
        latestDialog().findViewById(R.id.record_resize_button).performClick();
        ((SeekBar) latestDialog().findViewById(R.id.record_speed_seekbar)).setProgress(0);
        button(DialogInterface.BUTTON_POSITIVE);

        assertEquals(EditorMode.RECORD, editor.getEditorMode());
        assertEquals(ToolMode.RESIZE, editor.getToolMode());
        assertEquals(FileUtils.qualityLevels[0].intValue(), editor.getFps());
        assertEquals("RECORD\nResize", status(a));
    }

    @Test
    public void prepareStaysInEditAndStartIsRefusedWhileTheBackgroundIsSelected() throws IOException {
        SceneEditorActivity a = editorWith("BACKGROUND_FILE", images(Color.GREEN).get(0));
        SceneEditor editor = editor(a);

        click(a, R.id.editor_record_button);
        button(DialogInterface.BUTTON_POSITIVE);
        // With the background selected, confirming the dialog is refused with a toast and the mode
        // stays EDIT.
        assertEquals(EditorMode.EDIT, editor.getEditorMode());
        assertEquals(a.getString(R.string.editor_toast_no_background_image_recording), ShadowToast.getTextOfLatestToast());

        click(a, R.id.editor_status_text); // RECORD
        click(a, R.id.editor_record_button);
        // The negative button in RECORD mode takes the editor back to EDIT.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(EditorMode.EDIT, editor.getEditorMode());
    }

    @Test
    public void addMenuAddsImagesDuplicatesAndRemoves() throws IOException {
        SceneEditorActivity a = editorWith("IMAGE_FILES", images(Color.RED));
        Scene scene = editor(a).getScene();

        pick(a, R.id.editor_add_button, 0);
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());
        // The result carries the new image paths under the same IMAGE_FILES key that the launch
        // intent uses.
        Intent picked = new Intent().putStringArrayListExtra("IMAGE_FILES", toStrings(images(Color.BLUE)));
        shadowOf(a).receiveResult(add, Activity.RESULT_OK, picked);
        idle();
        assertEquals(2, scene.getElements().size());
        SceneLayer blue = scene.getElements().get(1);
        // The added layer becomes the selected one.
        assertTrue(blue.isSelected());

        pick(a, R.id.editor_add_button, 1);
        assertEquals(SpeechBalloonActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        pick(a, R.id.editor_add_button, 2);
        assertEquals(3, scene.getElements().size());
        pick(a, R.id.editor_add_button, 3);
        assertEquals(2, scene.getElements().size());
        // Item 2 duplicates and item 3 removes; afterwards the count is back to two and the
        // original blue layer is the one gone.
        assertFalse(scene.getElements().contains(blue));
    }

    @Test
    public void editMenuShowsHidesStartsStopsMirrorsAndDeletesFutureKeyframes() throws IOException {
        SceneEditorActivity a = editorWith("IMAGE_FILES", images(Color.RED));
        SceneEditor editor = editor(a);
        SceneLayer layer = editor.getScene().getElements().get(0);

        pick(a, R.id.editor_edit_button, 0);
        // At frame 0, item 0 sets opacity 0, item 1 sets visibility 0 and item 2 sets orientation
        // 1.
        assertEquals(0f, layer.opacityAt(0), 0f);
        pick(a, R.id.editor_edit_button, 1);
        assertEquals(0, layer.visibilityAt(0));
        pick(a, R.id.editor_edit_button, 2);
        assertEquals(1, layer.orientationAt(0));

        editor.setCurrentFrame(20);
        pick(a, R.id.editor_edit_button, 0);
        // The same item at frame 20 records opacity 1 there, a keyframe later than frame 0.
        assertEquals(1f, layer.opacityAt(20), 0f);
        editor.setCurrentFrame(10);
        pick(a, R.id.editor_edit_button, 3);
        // Item 3 at frame 10 deletes keyframes after it, so frame 20 falls back to the opacity of
        // 0 set at frame 0.
        assertEquals(0f, layer.opacityAt(20), 0f);
    }

    @Test
    public void zoomMenuAndSettingsAppliedOnReturn() {
        SceneEditorActivity a = editorWith(null, null);
        SceneEditor editor = editor(a);
        surfaceReady(editor);
        float width = editor.getPlayRect().width();

        pick(a, R.id.editor_zoom_button, 2); // all
        // With "all", the expected width is the play rect's width divided by the full bounds'
        // height.
        assertEquals(width / FileUtils.fullBounds.height(), viewRect(editor).width(), 0.01f);
        pick(a, R.id.editor_zoom_button, 1); // optimal, 0.8 by default
        assertEquals(width * 0.8f, viewRect(editor).width(), 0.01f);

        pick(a, R.id.editor_more_button, 3);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(SceneEditorPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(a).edit()
                .putString(a.getString(R.string.pref_editor_optimal_zoom_key), "0.5").commit();
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        pick(a, R.id.editor_zoom_button, 1);
        assertEquals(width * 0.5f, viewRect(editor).width(), 0.01f);

        pick(a, R.id.editor_zoom_button, 0); // adjust
        // Item 0 switches the editor into ZOOM mode for manual adjustment.
        assertEquals(EditorMode.ZOOM, editor.getEditorMode());
    }

    @Test
    public void moreMenuDeselectsCropsAndHandlesTheBackground() throws IOException {
        SceneEditorActivity a = editorWith("BACKGROUND_FILE", images(Color.GREEN).get(0));
        SceneEditor editor = editor(a);
        Scene scene = editor.getScene();

        // Item 0 clears the background's selection, and item 2 of the background submenu selects
        // it again.
        pick(a, R.id.editor_more_button, 0);
        assertFalse(scene.getBackgroundLayer().isSelected());
        pick(a, R.id.editor_more_button, 1);
        pickItem(2); // select
        assertTrue(scene.getBackgroundLayer().isSelected());

        pick(a, R.id.editor_more_button, 1);
        pickItem(0); // colour
        ((ColorPickerView) latestDialog().findViewById(R.id.color_picker)).setColor(Color.YELLOW);
        button(DialogInterface.BUTTON_POSITIVE);
        // The colour submenu entry opens a picker whose confirmed colour becomes the scene's
        // background colour.
        assertEquals(Color.YELLOW, scene.getBackgroundColor());

        pick(a, R.id.editor_more_button, 1);
        pickItem(1); // remove
        assertNull(scene.getBackgroundLayer());

        editor.setCurrentFrame(45);
        pick(a, R.id.editor_more_button, 2);
        // Item 2 cuts the scene at the current frame, so frame 45 becomes the frame count and the
        // seek bar's maximum.
        assertEquals(45, scene.getFrameCount());
        assertEquals(45, seekMax(a));
    }

    @Test
    public void removingTheBackgroundOfASceneWithoutOneKeepsTheSelectedSprites() throws IOException {
        SceneEditorActivity a = editorWith("IMAGE_FILES", images(Color.RED));

        pick(a, R.id.editor_more_button, 1);
        pickItem(1); // remove
        // With no background to remove, the selected sprite is still in the scene.
        assertEquals(1, editor(a).getScene().getElements().size());
    }

    @Test
    public void imagesStillLoadWhenTheKeyframesAloneFillTheMemoryTarget() throws Exception {
        SceneEditorActivity a = editorWith("IMAGE_FILES", images(Color.RED));
        SceneEditor editor = editor(a);
        SceneLayer layer = editor.getScene().getElements().get(0);
        // Position keyframes of 12 bytes each; 700000 of them pass half of the 16 MB memory class.
        layer.saveState(0);
        for (int f = 1; f <= 700000; f++) layer.movePosition(f, 0, 0, 0);
        List<Thread> loads = new ArrayList<>();
        // From here, load tasks run on their own daemon threads, recorded so the test can wait for
        // them; a stuck load cannot keep the test JVM running.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            loads.add(t);
            t.start();
        });

        surfaceReady(editor);
        // Waits up to 60 seconds; a thread still alive means the load never finished.
        loads.get(0).join(60000);
        assertFalse("images still loading", loads.get(0).isAlive());
        idle();
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        editor.getScene().drawFrame(0, new Canvas(frame), editor.getPlayRect());
        // The red layer sits at the origin, so a red corner pixel shows that its image loaded.
        assertEquals(Color.RED, frame.getPixel(0, 0));
    }

    @Test
    public void previousGoesBackToWherePlaybackLastStarted() {
        SceneEditorActivity a = editorWith(null, null);
        SceneEditor editor = editor(a);
        editor.setCurrentFrame(20);
        editor.play();
        editor.setCurrentFrame(50);

        // The first press only pauses, leaving the frame at 50; the second returns to frame 20,
        // where play() was called.
        click(a, R.id.editor_previous_button); // pauses first
        assertEquals(50, editor.getRoundedFrame());
        click(a, R.id.editor_previous_button);
        assertEquals(20, editor.getRoundedFrame());
    }

    @Test
    public void speechBalloonReturnsTextAndRememberedColourAndTheEditorAddsIt() {
        ActivityController<SpeechBalloonActivity> bc =
                Robolectric.buildActivity(SpeechBalloonActivity.class).setup();
        SpeechBalloonActivity b = bc.get();
        idle();
        ((EditText) b.findViewById(R.id.balloon_text)).setText("Hello");
        click(b, R.id.balloon_change_color_button);
        ((ColorPickerView) latestDialog().findViewById(R.id.color_picker)).setColor(Color.YELLOW);
        button(DialogInterface.BUTTON_POSITIVE);
        click(b, R.id.balloon_done_button);
        // Destroyed before the second start, so the colour must be remembered across a new
        // instance.
        bc.pause().stop().destroy();

        Intent result = shadowOf(b).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals("Hello", result.getStringExtra("SPEECHBALLOON_TEXT"));
        assertEquals(Color.YELLOW, result.getIntExtra("SPEECHBALLOON_TEXT_COLOR", 0));
        // A null intent, so the yellow text colour can only come from what was remembered.
        SpeechBalloonActivity again = start(SpeechBalloonActivity.class, null);
        assertEquals(Color.YELLOW, ((EditText) again.findViewById(R.id.balloon_text)).getCurrentTextColor());

        SceneEditorActivity a = editorWith(null, null);
        pick(a, R.id.editor_add_button, 1);
        // The balloon's own result intent is handed back to the editor as the add menu's result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
        idle();
        Scene scene = editor(a).getScene();
        assertEquals(1, scene.getElements().size());
        SceneLayer balloon = scene.getElements().get(0);
        assertTrue(balloon.isSelected());
        // The new layer draws its text through a TextImageSource that carries the returned text
        // and colour.
        assertEquals("Hello", ((TextImageSource) balloon.getImageSource()).getText());
        assertEquals(Color.YELLOW, ((TextImageSource) balloon.getImageSource()).getTextColor());
    }

    @Test
    public void backWithChangesSavesUnderTheTypedNameAndCloses() throws IOException {
        SceneEditorActivity a = editorWith("IMAGE_FILES", images(Color.RED));

        a.onBackPressed();
        idle();
        ((EditText) latestDialog().findViewById(R.id.save_confirmation_filename)).setText("Mine");
        button(DialogInterface.BUTTON_POSITIVE);

        assertTrue(new File(FileUtils.getSavedDir(), "Mine.scene").isFile());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A successful save also empties the temp folder used for autosave.
        assertTrue(FileUtils.isTempDirEmpty());
    }

    @Test
    public void backWithChangesCancelStaysAndCloseLeavesWithoutSaving() throws IOException {
        SceneEditorActivity a = editorWith("IMAGE_FILES", images(Color.RED));

        a.onBackPressed();
        idle();
        // The neutral button dismisses the dialog and leaves the editor open.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(a.isFinishing());

        a.onBackPressed();
        idle();
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // Leaving through the negative button writes nothing to the saved folder.
        assertEquals(0, FileUtils.getSavedDir().list().length);
    }
}
