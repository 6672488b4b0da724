/*
 * Robolectric tests that use MainActivity as a user would: the start buttons, the saved-scene list
 * and its item menu, first-run seeding, the storage warning, the progress dialog and the rating
 * prompt. setUp grants storage permission, mounts external storage and runs AsyncTask work inline,
 * so results only wait for the main looper, which idle() drains. Dialogs are found through their
 * fragment tags. Launched activities are read one at a time from the application's queue with
 * nextStarted(). Tests that call markInitDone skip the first-run seeding, so the saved folder
 * holds only what saveScenes puts there.
 */
package org.torravia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.poppytoons.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.torravia.AboutActivity;
import org.torravia.FileUtils;
import org.torravia.RateActivity;
import org.torravia.SdcardWarningActivity;
import org.torravia.add.AddActivity;
import org.torravia.dialogs.ButtonDialog;
import org.torravia.dialogs.ListDialog;
import org.torravia.dialogs.SaveConfirmationDialog;
import org.torravia.fragments.RetainedAdapterFragment;
import org.torravia.scene.SceneEditorActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The main screen's jobs, tried through MainActivity as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fetched again in each setUp, so every test works on the current run's application.
     */
    private Application app;
    /**
     * Default shared preferences, used both to preset the run counters and init flag and to read
     * back what the activity stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Grants write access to external storage up front, so the activity runs without prompting
        // for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work (init task, thumbnails, labels) runs at once; its results arrive on idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity start() {
        // setup() runs create, start and resume. The idle afterwards delivers the results that the
        // inline background tasks posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Clicks the view and then drains the looper, so dialogs and list updates triggered by the
     * click are in place.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns and gives null when none is left.
     * Consecutive calls therefore see consecutive launches, and a null proves nothing was started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns null when no fragment holds that tag. Otherwise it returns the fragment's dialog
     * cast to AlertDialog.
     */
    private static AlertDialog dialog(MainActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Presses a dialog button and drains the looper, so the button's action and any dismissal have
     * run.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static File savedDir() {
        // The folder the scene list reads, under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "PoppyToons/saved");
    }

    /** Puts the bundled starting scene into the saved folder under each name. */
    private void saveScenes(String... names) throws Exception {
        // Copies the first entry of the bundled starting_scenes assets once for each given name.
        // REPLACE_EXISTING lets a name that already exists be overwritten without an error.
        savedDir().mkdirs();
        String asset = app.getAssets().list("starting_scenes")[0];
        for (String name : names) {
            try (InputStream in = app.getAssets().open("starting_scenes/" + asset)) {
                Files.copy(in, new File(savedDir(), name).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reads a row's label text. getChildAt only reaches rows that exist as child views, so the
     * list must be laid out first.
     */
    private static String label(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.scene_list_item_label))
                .getText().toString();
    }

    private void markInitDone() {
        // Setting the init flag skips first-run seeding. emptyListShowsTheLabel depends on this,
        // since seeding would add one .scene file.
        prefs.edit().putBoolean(app.getString(R.string.pref_init_completed_key), true).commit();
    }

    @Test
    public void firstStartSeedsContentAndCountsTheRun() {
        start();

        // On a first start, init sets its flag, stores a timestamp above zero and counts the run
        // as 1.
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_init_completed_key), false));
        assertTrue(prefs.getLong(app.getString(R.string.pref_timestamp_key), 0) > 0);
        assertEquals(1, prefs.getInt(app.getString(R.string.pref_run_count_key), 0));
        // Each seeded folder in the app's files dir must be non-empty and hold only .png files.
        for (String folder : new String[]{"animations", "backgrounds"}) {
            String[] images = new File(app.getFilesDir(), folder).list();
            assertTrue(folder, images.length > 0);
            for (String image : images) assertTrue(image, image.endsWith(".png"));
        }
        String[] scenes = savedDir().list();
        // Seeding leaves exactly one scene file in the saved folder.
        assertEquals(1, scenes.length);
        assertTrue(scenes[0].endsWith(".scene"));
    }

    @Test
    public void missingStorageOpensTheWarning() {
        markInitDone();
        // Storage is removed only after the init flag is set. start() then launches
        // SdcardWarningActivity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();

        Intent warning = nextStarted();
        assertEquals(SdcardWarningActivity.class.getName(), warning.getComponent().getClassName());
        // Builds the warning activity from the captured intent. Its message is read from the first
        // child of the content view.
        Activity shown = Robolectric.buildActivity(SdcardWarningActivity.class, warning).setup().get();
        ViewGroup content = shown.findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.sdcard_warning_message),
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void createOpensAddThenTheEditorWithItsImages() {
        MainActivity activity = start();
        // With no autosaved scene, Create goes straight to AddActivity.
        click(activity, R.id.start_buttons_create);
        Intent add = nextStarted();
        assertEquals(AddActivity.class.getName(), add.getComponent().getClassName());

        // The picked files come back under IMAGE_FILES and are passed on to the editor in the same
        // order.
        Intent picked = new Intent().putStringArrayListExtra("IMAGE_FILES",
                new ArrayList<>(Arrays.asList("/a.png", "/b.png")));
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, picked);
        Intent editor = nextStarted();
        assertEquals(SceneEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList("/a.png", "/b.png"), editor.getStringArrayListExtra("IMAGE_FILES"));
    }

    @Test
    public void createWithAnUnsavedSceneAsksFirst() throws Exception {
        MainActivity activity = start();
        // A scene.xml in the temp dir counts as an unsaved scene. Create then asks first instead
        // of starting an activity.
        File autosaved = new File(FileUtils.getTempDir(), "scene.xml");

        // No: the unsaved scene is discarded and a new one begins.
        assertTrue(autosaved.createNewFile());
        click(activity, R.id.start_buttons_create);
        assertNull(nextStarted());
        press(dialog(activity, ButtonDialog.TAG), DialogInterface.BUTTON_NEGATIVE);
        // No deletes the autosave and goes on to AddActivity.
        assertFalse(autosaved.exists());
        assertEquals(AddActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Yes: the unsaved scene is resumed in the editor.
        assertTrue(autosaved.createNewFile());
        click(activity, R.id.start_buttons_create);
        press(dialog(activity, ButtonDialog.TAG), DialogInterface.BUTTON_POSITIVE);
        Intent editor = nextStarted();
        assertEquals(SceneEditorActivity.class.getName(), editor.getComponent().getClassName());
        // Yes resumes: the editor opens without a SCENE_FILE extra, and the autosave file is left
        // in place.
        assertFalse(editor.hasExtra("SCENE_FILE"));
        assertTrue(autosaved.exists());
    }

    @Test
    public void startScreenSharesShowsAboutTutorialAndOpensTheList() {
        MainActivity activity = start();
        // On a first run (run count 1) the tutorial link is visible.
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.start_buttons_tutorial_link).getVisibility());

        click(activity, R.id.start_buttons_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent under EXTRA_INTENT. Its text must hold an https
        // link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.main_share_dialog_message),
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));

        click(activity, R.id.start_buttons_about);
        Intent about = nextStarted();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Builds AboutActivity from the captured intent to check that it sets up without error.
        Robolectric.buildActivity(AboutActivity.class, about).setup();

        click(activity, R.id.start_buttons_open);
        // Open swaps the start buttons for the scene list. The Create button is no longer in the
        // view hierarchy.
        assertTrue(activity.findViewById(R.id.scene_list).isShown());
        assertNull(activity.findViewById(R.id.start_buttons_create));
        // Back from the list restores the start buttons.
        activity.onBackPressed();
        idle();
        assertTrue(activity.findViewById(R.id.start_buttons_create).isShown());

        // From the second run on, the tutorial link stays hidden.
        prefs.edit().putInt(app.getString(R.string.pref_run_count_key), 2).commit();
        MainActivity second = start();
        assertEquals(View.GONE,
                second.findViewById(R.id.start_buttons_tutorial_link).getVisibility());
    }

    @Test
    public void sceneListShowsSavedScenesAndOpensThem() throws Exception {
        markInitDone();
        // Rows are ordered by number: "Scene 2" comes before "Scene 10", whereas plain string
        // order would put "Scene 10" first. notes.txt is not a .scene file and gets no row, which
        // leaves 2.
        saveScenes("Scene 10.scene", "Scene 2.scene");
        assertTrue(new File(savedDir(), "notes.txt").createNewFile());
        MainActivity activity = start();
        click(activity, R.id.start_buttons_open);
        // A second drain lets the list's loading and thumbnail results arrive.
        idle();

        ListView list = activity.findViewById(R.id.scene_list);
        assertEquals(2, list.getChildCount());
        // A label is the name without ".scene", a newline and a second line. Row 0 is checked in
        // full; row 1 only by its first line.
        assertEquals("Scene 2\n0:03", label(list, 0));
        assertTrue(label(list, 1), label(list, 1).startsWith("Scene 10\n"));
        assertEquals(View.INVISIBLE,
                activity.findViewById(R.id.scene_list_no_files_label).getVisibility());
        RetainedAdapterFragment adapterFragment = (RetainedAdapterFragment) activity
                .getSupportFragmentManager().findFragmentByTag(RetainedAdapterFragment.TAG);
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.scene_list_item_image);
        // The row's bitmap must differ from the 90 px placeholder, which shows the real thumbnail
        // was loaded.
        assertNotSame(adapterFragment.getAdapter().getStore().getPlaceholder(90),
                ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());

        // With no autosave, tapping a row opens the editor with that file's absolute path in
        // SCENE_FILE.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Intent editor = nextStarted();
        assertEquals(SceneEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(savedDir(), "Scene 2.scene").getAbsolutePath(),
                editor.getStringExtra("SCENE_FILE"));

        // With an unsaved scene, No discards it and opens the tapped file.
        assertTrue(new File(FileUtils.getTempDir(), "scene.xml").createNewFile());
        // Row 1 is "Scene 10", so after No the editor gets that file's path.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        press(dialog(activity, ButtonDialog.TAG), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(new File(savedDir(), "Scene 10.scene").getAbsolutePath(),
                nextStarted().getStringExtra("SCENE_FILE"));
    }

    @Test
    public void itemMenuRenamesCopiesAndDeletes() throws Exception {
        markInitDone();
        saveScenes("Scene 1.scene", "Scene 2.scene");
        MainActivity activity = start();
        click(activity, R.id.start_buttons_open);
        ListView list = activity.findViewById(R.id.scene_list);

        // Rename onto another scene's name warns and stays open; a free name moves the file.
        list.getChildAt(0).findViewById(R.id.scene_list_item_button).performClick();
        idle();
        // Item 0 of the row menu is Rename, item 1 Save as and item 2 Delete, as the steps below
        // use them.
        shadowOf(dialog(activity, ListDialog.TAG)).clickOnItem(0);
        idle();
        // The rename dialog opens with the current name minus its extension.
        AlertDialog save = dialog(activity, SaveConfirmationDialog.TAG3);
        EditText name = save.findViewById(R.id.save_confirmation_filename);
        assertEquals("Scene 1", name.getText().toString());
        name.setText("Scene 2");
        press(save, DialogInterface.BUTTON_POSITIVE);
        // A name already taken leaves the dialog open with the overwrite message, and no file
        // moves.
        assertTrue(save.isShowing());
        assertEquals(app.getString(R.string.dialog_overwrite_file_message),
                shadowOf(save).getMessage().toString());
        name.setText("Intro");
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertFalse(save.isShowing());
        // After a rename to a free name, the file is moved and row 0 now shows "Intro".
        assertEquals(Arrays.asList("Intro.scene", "Scene 2.scene"), sorted(savedDir().list()));
        assertTrue(label(list, 0), label(list, 0).startsWith("Intro\n"));

        // Save as keeps the source.
        list.getChildAt(1).findViewById(R.id.scene_list_item_button).performClick();
        idle();
        // Save as on row 1 ("Scene 2") writes a copy and leaves the source in place.
        shadowOf(dialog(activity, ListDialog.TAG)).clickOnItem(1);
        idle();
        save = dialog(activity, SaveConfirmationDialog.TAG3);
        ((EditText) save.findViewById(R.id.save_confirmation_filename)).setText("Copy");
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Copy.scene", "Intro.scene", "Scene 2.scene"),
                sorted(savedDir().list()));
        // The list refreshes to three rows, with "Copy" sorted first.
        assertEquals(3, list.getChildCount());

        // Delete asks first: Cancel keeps the file, OK removes it.
        for (int button : new int[]{DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
            list.getChildAt(0).findViewById(R.id.scene_list_item_button).performClick();
            idle();
            shadowOf(dialog(activity, ListDialog.TAG)).clickOnItem(2);
            idle();
            press(dialog(activity, ButtonDialog.TAG), button);
        }
        assertEquals(Arrays.asList("Intro.scene", "Scene 2.scene"), sorted(savedDir().list()));
        assertEquals(2, list.getChildCount());

        // A rename that cannot be written keeps the scene and says so.
        list.getChildAt(0).findViewById(R.id.scene_list_item_button).performClick();
        idle();
        shadowOf(dialog(activity, ListDialog.TAG)).clickOnItem(0);
        idle();
        save = dialog(activity, SaveConfirmationDialog.TAG3);
        ((EditText) save.findViewById(R.id.save_confirmation_filename)).setText("Act 1/2");
        // This name cannot be written. The files stay unchanged and the command_failed toast
        // appears.
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Intro.scene", "Scene 2.scene"), sorted(savedDir().list()));
        assertEquals(app.getString(R.string.command_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listDialogWithAMessageStillListsItsItems() {
        MainActivity activity = start();
        // The dialog's arguments are built by hand with the ID, MESSAGE and ITEMS keys. The check
        // is that its list view is shown even though a message is set.
        Bundle b = new Bundle();
        b.putString("ID", "DIALOG_ITEM");
        b.putString("MESSAGE", "Pick one");
        b.putStringArrayList("ITEMS", new ArrayList<>(Arrays.asList("Rename", "Save as")));
        ListDialog list = new ListDialog();
        list.setArguments(b);
        list.show(activity.getSupportFragmentManager(), ListDialog.TAG);
        idle();
        assertTrue(dialog(activity, ListDialog.TAG).getListView().isShown());
    }

    @Test
    public void destroyWhileInitRunsLeavesNoProgressDialog() {
        markInitDone();
        // The executor drops every task, so init never completes and the activity waits with its
        // delayed progress dialog.
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        // Destroyed before the delayed show: it never comes.
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        // Even after a second of looper time, the destroyed activity has shown no dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(ShadowDialog.getLatestDialog());

        // Destroyed while it shows: it goes with the activity.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        // With the activity alive, one second is enough for the progress dialog to show.
        // Destroying the activity dismisses it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shown.destroy();
        assertFalse(progress.isShowing());
    }

    @Test
    public void emptyListShowsTheLabel() {
        markInitDone();
        MainActivity activity = start();
        click(activity, R.id.start_buttons_open);
        // With init marked done and nothing saved, the list has no rows and the empty label is
        // visible.
        assertEquals(0, ((ListView) activity.findViewById(R.id.scene_list)).getChildCount());
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.scene_list_no_files_label).getVisibility());
    }

    @Test
    public void backFromTheEditorOffersRatingEveryThirdRunWithNetwork() throws Exception {
        markInitDone();
        saveScenes("Scene 1.scene");
        MainActivity activity = start();
        click(activity, R.id.start_buttons_open);
        ListView list = activity.findViewById(R.id.scene_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Intent editor = nextStarted();
        String runCount = app.getString(R.string.pref_run_count_key);
        String feedbackCount = app.getString(R.string.pref_request_feedback_count_key);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network, set as active to make the device count as online.
        NetworkInfo online = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(online);

        // First run: the request is set for run 3.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
        assertNull(nextStarted());
        assertEquals(3, prefs.getInt(feedbackCount, 0));

        // Third run, offline: not yet.
        prefs.edit().putInt(runCount, 3).commit();
        // At run 3 with no active network, nothing opens.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
        assertNull(nextStarted());

        // Online: the rating screen opens and the next request is 3 runs later.
        shadowOf(cm).setActiveNetworkInfo(online);
        // Online at run 3, RateActivity opens and the request moves to run 6 (3 + 3).
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, null);
        Intent rate = nextStarted();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(6, prefs.getInt(feedbackCount, 0));
        Robolectric.buildActivity(RateActivity.class, rate).setup();

        // Back without changes asks nothing.
        prefs.edit().putInt(runCount, 6).commit();
        // At run 6 a RESULT_CANCELED return still starts nothing.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_CANCELED, null);
        assertNull(nextStarted());
    }

    private static java.util.List<String> sorted(String[] names) {
        // File.list() gives no order, so the names are sorted in place before comparing. The
        // returned list is backed by the same array.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
