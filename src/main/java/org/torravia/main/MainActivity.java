/*
 * Runs the home screen: a start fragment that can be swapped for the scene list, plus the dialogs
 * and activities reached from them. Fragment callbacks either open a screen directly or show a
 * dialog through dialogLauncher. Each dialog carries an ID string and usually a file path in its
 * arguments, and onDialogResult routes the user's choice to the matching handle method. New scenes
 * go to the add screen first, and its result is forwarded to the scene editor; a changed scene
 * coming back from the editor may lead to the rating screen. InitTask copies bundled content in
 * the background and refreshes the list, and every task is kept in initTasks so that onDestroy can
 * cancel it and drop its progress dialog.
 */
package org.torravia.main;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.poppytoons.demo.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import util.log.Logger;
import org.torravia.AboutActivity;
import org.torravia.Animator;
import org.torravia.FileUtils;
import org.torravia.ImageStore;
import org.torravia.RateActivity;
import org.torravia.add.AddActivity;
import org.torravia.dialogs.ButtonDialog;
import org.torravia.dialogs.DialogLauncher;
import org.torravia.dialogs.DialogResultListener;
import org.torravia.dialogs.ListDialog;
import org.torravia.dialogs.SaveConfirmationDialog;
import org.torravia.fragments.RetainedAdapterFragment;
import org.torravia.fragments.SceneListFragment;
import org.torravia.fragments.StartFragment;
import org.torravia.scene.SceneEditorActivity;

public class MainActivity extends AppCompatActivity implements DialogResultListener,
        StartFragment.StartFragmentListener, SceneListFragment.SceneListFragmentListener {
    /**
     * Created in onCreate and bound to this activity's lifecycle there, so every show method
     * depends on onCreate having run first.
     */
    private DialogLauncher dialogLauncher;
    /**
     * Every InitTask started by this activity, kept so that onDestroy can cancel each one and
     * dismiss its progress dialog; the list is cleared there.
     */
    private ArrayList<InitTask> initTasks = new ArrayList<InitTask>();

    /**
     * Handles the autosave question. It does nothing at all when storage is not ready. The No
     * button empties the temp folder and then carries on with the original request: EXTRA_FILE is
     * present when a listed scene was tapped and absent for a new scene. Yes opens the editor with
     * no file and leaves the temp folder as it is. Any other button is ignored.
     */
    private void handleAutosaveResult(DialogInterface dialog, int which, Bundle args) {
        if (!FileUtils.ensureStorage(this)) return;
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            FileUtils.clearTemp();
            String fileName = args.getString("EXTRA_FILE");
            if (fileName != null) {
                openEditor(new File(fileName));
            } else {
                newScene();
            }
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            openEditor(null);
        }
    }

    /**
     * Runs once the storage permission is settled, whether granted or not. The storage location is
     * settled first. The init flag and the full InitTask, which also copies starting scenes,
     * happen only when external storage is available; otherwise the flag stays unset and onCreate
     * tries again on the next launch. The timestamp is saved in both cases.
     */
    private void initApp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Editor prefsEditor = prefs.edit();
        ensureStorageLocation(prefsEditor);
        if (FileUtils.isStorageAvailable()) {
            prefsEditor.putBoolean(getString(R.string.pref_init_completed_key), true);
            // commit writes synchronously, so the flag is stored before the background copy
            // starts.
            prefsEditor.commit();
            Logger.debug("Running init task");
            InitTask initTask = new InitTask();
            initTasks.add(initTask);
            initTask.execute();
        }
        saveTimestamp();
    }

    /**
     * which is the list position, in the order showItemDialog adds its items: 0 is rename, 1 is
     * save as, 2 is delete. Rename and save as share the save dialog and differ only in the rename
     * flag. Other values are ignored.
     */
    private void handleItemResult(DialogInterface dialog, int which, Bundle args) {
        File srcFile = new File(args.getString("EXTRA_FILE"));
        switch (which) {
            case 0:
                showSaveDialog(srcFile, Boolean.TRUE);
                break;
            case 1:
                showSaveDialog(srcFile, Boolean.FALSE);
                break;
            case 2:
                showDeleteDialog(srcFile);
                break;
        }
    }

    /**
     * Nothing happens when both paths name the same file. Otherwise the source is copied, and
     * deleted afterwards only when rename is true and the copy succeeded.
     */
    private void renameScene(File srcFile, File dstFile, Boolean rename) {
        if (!FileUtils.isSameFile(srcFile, dstFile)) {
            // A failed copy, e.g. to a name with a folder that does not exist, keeps the source.
            if (!FileUtils.copyFile(srcFile, dstFile)) {
                Toast.makeText(this, R.string.command_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // The copy may have overwritten an existing scene at the destination, so its cached
            // preview is dropped and will be read again from the new file.
            Animator.getInstance().getBitmapCache().remove(dstFile.getAbsolutePath());
            // The source is removed only after the copy succeeded, so a failed copy never loses
            // the scene.
            if (rename) {
                srcFile.delete();
                Animator.getInstance().getBitmapCache().remove(srcFile.getAbsolutePath());
            }
            // The retained fragment owns the list adapter. Notifying it redraws the list with the
            // new or moved file.
            RetainedAdapterFragment fragment = (RetainedAdapterFragment) getSupportFragmentManager().findFragmentByTag(
                    RetainedAdapterFragment.TAG);
            fragment.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only the OK button acts. showSaveDialog does not put EXTRA_DESTINATION_FILE in, so the
     * result args must carry it; EXTRA_RENAME is the flag that showSaveDialog stored.
     */
    private void handleSaveConfirmResult(DialogInterface dialog, int which, Bundle args) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            renameScene(
                    new File(args.getString("EXTRA_FILE")),
                    new File(args.getString("EXTRA_DESTINATION_FILE")),
                    args.getBoolean("EXTRA_RENAME"));
        }
    }

    /**
     * Stores the run count at which the next feedback request may be shown. shouldShowRateDialog
     * reads it, and a stored 0 turns requests off.
     */
    private void saveFeedbackCount(int feedbackCount) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(getString(R.string.pref_request_feedback_count_key),
                feedbackCount);
        prefsEditor.commit();
    }

    /**
     * Records the current time in milliseconds. It is called from initApp and again whenever the
     * rating screen is opened.
     */
    private void saveTimestamp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(getString(R.string.pref_timestamp_key), System.currentTimeMillis());
        prefsEditor.commit();
    }

    /**
     * Switches the storage preference to internal when external storage is missing or the app
     * folder cannot be made there, and logs device details for diagnosis. When the folder already
     * exists or is created, the preference is left as it is. mkdir creates only the last folder of
     * the path, so a missing parent also leads to the internal fallback.
     */
    private void ensureStorageLocation(Editor prefsEditor) {
        int api = android.os.Build.VERSION.SDK_INT;
        if (FileUtils.isStorageAvailable()) {
            File appDir = FileUtils.getAppDir();
            appDir.mkdir();
            if (! appDir.isDirectory()) {
                // Locale.US keeps the numbers in the log message in plain digits whatever the
                // device language.
                String msg = String.format(Locale.US,
                        "Folder not created: state %s, path exists %b, free space %d, " +
                        "manufacturer %s, model %s, API %d",
                        Environment.getExternalStorageState(), appDir.exists(),
                        FileUtils.getUsableStorageBytes(),
                        android.os.Build.MANUFACTURER, android.os.Build.MODEL, api);
                prefsEditor.putString(getString(R.string.pref_storage_location_key),
                        getString(R.string.pref_storage_location_internal));
                prefsEditor.commit();
                Logger.warn(msg);
            }
        } else {
            String msg = String.format(Locale.US,
                    "No ext. storage: state %s, manufacturer %s, model %s, API %d",
                    Environment.getExternalStorageState(), android.os.Build.MANUFACTURER,
                    android.os.Build.MODEL, api);
            prefsEditor.putString(getString(R.string.pref_storage_location_key),
                    getString(R.string.pref_storage_location_internal));
            prefsEditor.commit();
            Logger.warn(msg);
        }
    }

    /**
     * Shown by onCreateScene and onSceneOpened when the temp folder is not empty. srcFile is the
     * tapped scene, or null for a new scene. The path is stored only when present, so
     * handleAutosaveResult can tell the two cases apart.
     */
    private void showAutosaveDialog(File srcFile) {
        Bundle b = new Bundle();
        b.putString("ID", "DIALOG_AUTOSAVE");
        b.putString("TITLE", getString(R.string.main_autosave_dialog_title));
        b.putString("MESSAGE", getString(R.string.main_autosave_dialog_message));
        b.putString("POSITIVE_BUTTON_TEXT", getString(R.string.dialog_yes_button));
        b.putString("NEGATIVE_BUTTON_TEXT", getString(R.string.dialog_no_button));
        if (srcFile != null) {
            b.putString("EXTRA_FILE", srcFile.getAbsolutePath());
        }
        ButtonDialog dlg = new ButtonDialog();
        dlg.setArguments(b);
        dialogLauncher.showDialog(dlg, ButtonDialog.TAG);
    }

    /**
     * Only OK leads to a deletion in handleDeleteResult; Cancel is the neutral button and leaves
     * the file alone. The message shows the file name without its .scene suffix.
     */
    private void showDeleteDialog(File srcFile) {
        Bundle b = new Bundle();
        b.putString("ID", "DIALOG_CONFIRM_DELETE");
        String msg = String.format(getString(R.string.main_delete_scene_dialog_message),
                FileUtils.removeSuffix(srcFile.getName(), ".scene"));
        b.putString("TITLE", getString(R.string.warning));
        b.putString("MESSAGE", msg);
        b.putString("POSITIVE_BUTTON_TEXT", getString(R.string.dialog_ok_button));
        b.putString("NEUTRAL_BUTTON_TEXT", getString(R.string.dialog_cancel_button));
        b.putString("EXTRA_FILE", srcFile.getAbsolutePath());
        ButtonDialog dlg = new ButtonDialog();
        dlg.setArguments(b);
        dialogLauncher.showDialog(dlg, ButtonDialog.TAG);
    }

    /**
     * The order of the items here fixes the indexes that handleItemResult switches on, so the two
     * must change together.
     */
    private void showItemDialog(File srcFile) {
        Bundle b = new Bundle();
        b.putString("ID", "DIALOG_ITEM");
        String fileName = FileUtils.removeSuffix(srcFile.getName(), ".scene");
        b.putString("TITLE",
                String.format(getString(R.string.main_file_name_dialog_title), fileName));
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.scene_list_menu_rename));
        items.add(getString(R.string.scene_list_menu_save_as));
        items.add(getString(R.string.scene_list_menu_delete));
        b.putStringArrayList("ITEMS", items);
        b.putString("EXTRA_FILE", srcFile.getAbsolutePath());
        ListDialog dlg = new ListDialog();
        dlg.setArguments(b);
        dialogLauncher.showDialog(dlg, ListDialog.TAG);
    }

    /**
     * Shows the file name dialog for rename (rename is true) or save as (false). The flag travels
     * in the args to handleSaveConfirmResult.
     */
    private void showSaveDialog(File srcFile, Boolean rename) {
        Bundle b = new Bundle();
        b.putString("ID", "DIALOG_CONFIRM_SAVE");
        String fileName = FileUtils.removeSuffix(srcFile.getName(), ".scene");
        b.putString("TITLE",
                String.format(getString(R.string.main_file_name_dialog_title), fileName));
        b.putString("POSITIVE_BUTTON_TEXT", getString(R.string.dialog_ok_button));
        b.putString("NEUTRAL_BUTTON_TEXT", getString(R.string.dialog_cancel_button));
        b.putString("EXTRA_FILE", srcFile.getAbsolutePath());
        b.putBoolean("EXTRA_RENAME", rename);
        SaveConfirmationDialog dlg = new SaveConfirmationDialog();
        dlg.setArguments(b);
        dialogLauncher.showDialog(dlg, SaveConfirmationDialog.TAG3);
    }

    /**
     * Request code 1 marks the add screen; onActivityResult forwards its OK result to the editor.
     */
    private void newScene() {
        Intent intent = new Intent(this, AddActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 2 marks the editor. With a null srcFile no SCENE_FILE extra is set; the Yes
     * path of handleAutosaveResult relies on this.
     */
    private void openEditor(File srcFile) {
        Intent editorIntent = new Intent(this, SceneEditorActivity.class);
        if (srcFile != null) {
            editorIntent.putExtra("SCENE_FILE", srcFile.getAbsolutePath());
        }
        startActivityForResult(editorIntent, 2);
    }

    /**
     * Decides whether to show the rating screen after an edit, using the stored run count and a
     * threshold kept in the feedback count. Example: with nothing stored, the threshold is set to
     * 3 and false is returned. Later, with a runCount of 3, the check 3 >= 3 passes, the threshold
     * moves to 6 and true is returned. Without a network connection it returns false and changes
     * nothing.
     */
    private boolean shouldShowRateDialog() {
        if (!FileUtils.isNetworkConnected()) return false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int runCount = prefs.getInt(getString(R.string.pref_run_count_key), 0);
        int feedbackCount = prefs.getInt(
                getString(R.string.pref_request_feedback_count_key), -1);

        if (feedbackCount == -1) {
            // no feedback count stored yet, ask once the run count reaches 3
            saveFeedbackCount(3);
            return false;
        } else if (feedbackCount == 0) {
            // a count of 0 disables the request
            return false;
        } else if (runCount >= feedbackCount) {
            // ask for feedback again after 3 more runs
            saveFeedbackCount(runCount + 3);
            return true;
        }
        return false;
    }

    /**
     * Deletion goes through the adapter's store, so the store can drop its own cached data for the
     * file; a SceneInfoCache evicts the label first. A failed delete shows a message, but the list
     * is refreshed either way.
     */
    public void handleDeleteResult(DialogInterface dialog, int which, Bundle args) {
       File srcFile = new File(args.getString("EXTRA_FILE"));
        RetainedAdapterFragment fragment = (RetainedAdapterFragment) getSupportFragmentManager().findFragmentByTag(
                RetainedAdapterFragment.TAG);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (!FileUtils.ensureStorage(this)) return;
            ImageStore store = fragment.getAdapter().getStore();
            try {
                store.deleteFile(srcFile);
            } catch (IOException e) {
                Toast.makeText(this, R.string.command_failed, Toast.LENGTH_SHORT).show();
            }
            fragment.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onShare() {
        // Sends a fixed plain-text subject and message through the system chooser, which lets the
        // user pick the sharing app.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.main_share_dialog_message));
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "\n\nhttps://play.google.com/store/apps/details?id=org.example.animator");
        startActivity(Intent.createChooser(sendIntent,
                getString(R.string.main_share_dialog_title)));
    }

    @Override
    public void onCreateScene() {
        // Leftover temp files trigger the autosave question first; handleAutosaveResult then goes
        // on to newScene or the editor.
        if (!FileUtils.ensureStorage(this)) return;
        if (FileUtils.isTempDirEmpty()) {
            MainActivity.this.newScene();
        } else {
            MainActivity.this.showAutosaveDialog(null);
        }
    }

    @Override
    public void onOpen() {
        // The list is looked up by its view id. When it is not shown yet, it replaces the start
        // screen, and the back stack entry lets Back return to the start screen, where
        // onBackPressed restores the app title.
        SceneListFragment sceneListFragment = (SceneListFragment)
                getSupportFragmentManager().findFragmentById(R.id.main_list);
        if (sceneListFragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            sceneListFragment = new SceneListFragment();
            fragmentTransaction.replace(R.id.main_layout, sceneListFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
            setTitle(getString(R.string.main_activity_title));
       }
    }

    @Override
    public void onAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    @Override
    public void onDialogResult(DialogInterface dialog, int which, Bundle args) {
        // Each of the four show methods puts an ID into its dialog's args, and that ID picks the
        // handler here. Unknown IDs are ignored.
        String dialogId = args.getString("ID");
        switch (dialogId) {
            case "DIALOG_ITEM":
                handleItemResult(dialog, which, args);
                break;
            case "DIALOG_CONFIRM_DELETE":
                handleDeleteResult(dialog, which, args);
                break;
            case "DIALOG_CONFIRM_SAVE":
                handleSaveConfirmResult(dialog, which, args);
                break;
            case "DIALOG_AUTOSAVE":
                handleAutosaveResult(dialog, which, args);
                break;
        }
    }

    @Override
    public void onSceneOpened(File srcFile) {
        // Works like onCreateScene, but carries the tapped file through the autosave question to
        // the editor.
        if (!FileUtils.ensureStorage(this)) return;
        if (FileUtils.isTempDirEmpty()) {
            MainActivity.this.openEditor(srcFile);
        } else {
            MainActivity.this.showAutosaveDialog(srcFile);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the add screen. Its OK result intent is reused with the editor as target,
        // so the extras returned by the add screen reach the editor, which is started as request
        // 2. Request 2 is the editor: on OK the rating screen may open, and the timestamp is
        // renewed when it does. Results that are not OK are ignored.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    data.setClass(MainActivity.this, SceneEditorActivity.class);
                    startActivityForResult(data, 2);
                }
                break;

            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    Logger.debug("Back from editor with changes.");
                    if (shouldShowRateDialog()) {
                        saveTimestamp();
                        Intent intent = new Intent(this, RateActivity.class);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Resets the title that onOpen changed, before the back stack pops.
        setTitle(R.string.app_name);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; a request made later throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        dialogLauncher = new DialogLauncher(getSupportFragmentManager());
        getLifecycle().addObserver(dialogLauncher);

        // check for fragment container
        if (findViewById(R.id.main_layout) != null) {
            // however if we're being restored from a previous state, then we don't
            // need to do anything and should return or we could end up with
            // overlapping fragments
            if (savedInstanceState != null) {
                // On restore the fragment manager re-adds the saved fragments itself. Returning
                // here also skips the init check and the refresh task below.
                return;
            }

            // add the start screen
            StartFragment start = new StartFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.main_layout, start).commit();
        }

        // ask the user for write access to device storage
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                getString(R.string.pref_init_completed_key), false)) {
            // Request code 3 is matched in onRequestPermissionsResult, which calls initApp once
            // the user answers. When the permission is already held, initApp runs right away.
            if (FileUtils.ensurePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    3)) {
                // permission already granted
                initApp();
            }
        }

        // we need to refresh the scene list whether we took a screen rotation or not
        InitTask initTask = new InitTask(false);
        initTasks.add(initTask);
        initTask.execute();
    }

    @Override
    protected void onDestroy() {
        for (InitTask initTask: initTasks) {
            // cancel(false) lets a running copy finish but keeps onPostExecute from running
            // against this destroyed activity.
            initTask.cancel(false);
            // A cancelled task never reaches onPostExecute, so its delayed show is dropped and a
            // shown dialog is dismissed here, before the window goes.
            initTask.handler.removeCallbacksAndMessages(null);
            // progressDialog is never null here, because onPreExecute runs synchronously inside
            // execute(), right after each task is added.
            initTask.progressDialog.dismiss();
        }
        initTasks.clear();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3:
                // Only the first result is checked. A denial shows a message, but initApp still
                // runs, and ensureStorageLocation switches to internal storage if the app folder
                // cannot be made.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || !permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this,
                            R.string.write_external_storage_permission_denied,
                            Toast.LENGTH_LONG).show();
                }
                initApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check that storage is still available
        FileUtils.ensureStorage(this);
    }

    @Override
    public void onSceneMenuClicked(File srcFile) {
        // Opens the item menu. Deleting waits for the confirmation dialog.
        showItemDialog(srcFile);
    }

    /**
     * App init and scene list update steps that are common to initialization and rotation
     * scenarios.
     */
    private class InitTask extends AsyncTask<Void, Void, Void> {
        /**
         * Built in onPreExecute on the UI thread. It is dismissed by onPostExecute, or by
         * onDestroy when the task is cancelled.
         */
        private ProgressDialog progressDialog;
        /**
         * Created along with the task on the UI thread, so the delayed show runs there. Both
         * onPostExecute and onDestroy clear its pending posts.
         */
        private final Handler handler = new Handler();
        /**
         * True only for the task that initApp starts, which also fills an empty saved folder with
         * the starting scenes.
         */
        private final boolean copyStarting;

        public InitTask() {
            this(true);
        }

        public InitTask(boolean copyStarting) {
            this.copyStarting = copyStarting;
        }

        private void showProgress() {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both copy steps run off the UI thread inside one try. An exception skips the
            // remaining steps and is logged, and the list is still refreshed in onPostExecute.
            // Once the temp zip exists, the finally block deletes it.
            File zipFile = null;
            try {
                // unpack the bundled content if the animations folder is empty
                if (FileUtils.isDirEmpty(FileUtils.getAnimationsDir())) {
                    zipFile = File.createTempFile("tmp", "zip");
                    Logger.debug("Created temp zip file: %s", zipFile.getAbsolutePath());
                    FileUtils.copyAsset("all_content.zip", zipFile);
                    // The archive is unpacked into the app's internal files folder, not into the
                    // animations folder that was checked above.
                    String destDir = getApplicationContext().getFilesDir().getPath();
                    final ZipFile zipExtractor = new ZipFile(zipFile);
                    zipExtractor.extractAll(destDir);
                }

                if (copyStarting) {
                    // copy the starting scenes if the saved folder is empty
                    File destDir = FileUtils.getSavedDir();
                    if (FileUtils.isDirEmpty(destDir)) {
                        FileUtils.copyAssetDir("starting_scenes", destDir);
                    }
                }
            } catch (Exception e) {
                Logger.error(e, "Failed to copy starting files.");
            } finally {
                if (zipFile != null) zipFile.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list is refreshed only when the scene list is on screen; the start screen has no
            // main_list view.
            if (findViewById(R.id.main_list) != null) {
                SceneListFragment sceneList = (SceneListFragment) getSupportFragmentManager().findFragmentById(R.id.main_list);
                if (sceneList != null) {
                    sceneList.refreshScenes();
                }
            }
            // Removing the pending post before dismissing covers both cases. Example: a task that
            // ends after 150 ms cancels the 200 ms show before it fires, so no dialog ever
            // appears.
            handler.removeCallbacksAndMessages(null);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // show the progress dialog only after a short delay
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(getString(R.string.main_init_dialog_title));
            progressDialog.setMessage(getString(R.string.main_init_dialog_message));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss it while content is being copied.
            handler.postDelayed(() -> showProgress(), 200);
        }
    }
}
