/*
 * Drives AddActivity's three tabs under native graphics, using small PNGs written into the app's
 * folders. AsyncTask work is captured in a list instead of being run, so a test first sees
 * placeholders and then releases the loads with runPending. Grid cells are found by the file path
 * tagged on their checkbox, and the tap, click and choose helpers each drain the main looper
 * afterwards. Activities started by a click are not run by themselves: the test reads the started
 * intent from the shadow and feeds results back with receiveResult. canHandle registers a fake
 * handler so that implicit intents resolve.
 */
package org.torravia.add;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.poppytoons.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.torravia.Animator;
import org.torravia.FileUtils;
import org.torravia.ImageAdapter;
import org.torravia.cutter.BitmapCutterActivity;
import org.torravia.handdraw.BitmapHandDrawActivity;
import org.torravia.main.MainActivity;
import org.torravia.scene.SceneEditorActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AddActivity's jobs, driven through its tabs, grids, buttons and dialogs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddActivityTest {

    /** AsyncTasks wait here until a test runs them; their results still arrive through the looper. */
    private final List<Runnable> pending = new ArrayList<>();

    @Before
    public void setUp() {
        // Reports external storage as mounted before any activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Loads started by a tap stay pending: a selected image's looping drawable would otherwise
        // keep the paused looper busy at one instant.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
    }

    @After
    public void tearDown() {
        // Restores the default executor, so later tests do not keep queuing tasks into a list that
        // nothing drains.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs tasks first-in first-out and idles after each, so their results reach the UI. A task
     * that queues another is run too, because the loop checks the list again.
     */
    private void runPending() {
        while (!pending.isEmpty()) {
            pending.remove(0).run();
            idle();
        }
    }

    /** A small red PNG; a higher order makes it newer, and any of them is newer than the app's own. */
    private static File png(File dir, String name, int order) throws IOException {
        // An 8 x 8 image filled red, so a loaded thumbnail reads Color.RED at pixel (0, 0).
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Order 1 gives 3_000_000_001_000 ms and order 2 gives 3_000_000_002_000 ms, so order 2
        // sorts ahead in a newest-first grid.
        file.setLastModified(3_000_000_000_000L + order * 1000L);
        return file;
    }

    private static AddActivity start(Intent intent) {
        // setup() creates, starts and resumes the activity; the idle then lets the view pager
        // create and attach its current page.
        AddActivity activity = Robolectric.buildActivity(AddActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static AddActivity start(int tab) {
        // TAB_INDEX chooses the page shown first; the tabs test checks this with index 1.
        return start(new Intent(Animator.getContext(), AddActivity.class).putExtra("TAB_INDEX", tab));
    }

    /** The view of the tab's fragment, as FragmentStateAdapter tags it. */
    private static View page(AddActivity activity, int tab) {
        // Returns null for a page never created, which then throws; requireView throws if the
        // fragment has no view.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + tab).requireView();
    }

    private static View item(View page, File file) {
        GridView grid = page.findViewById(R.id.add_grid);
        // Only laid-out children are searched, so the file's cell must be on screen.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // The checkbox tag holds the absolute path of the cell's file.
            if (file.getAbsolutePath().equals(item.findViewById(R.id.grid_item_checkbox).getTag()))
                return item;
        }
        // fail always throws, so the null return is never reached.
        fail(file + " not in the grid");
        return null;
    }

    private static void tap(View page, File file) {
        // The tap goes to the cell's image, not to the checkbox itself.
        item(page, file).findViewById(R.id.grid_item_image).performClick();
        idle();
    }

    private static boolean checked(View page, File file) {
        return ((CheckBox) item(page, file).findViewById(R.id.grid_item_checkbox)).isChecked();
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** Picks an item of the list dialog that the New or More button opened. */
    private static void choose(int index) {
        // Uses the newest dialog Robolectric recorded, so it must run right after the button that
        // opened the list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        idle();
    }

    private static void canHandle(Intent intent) {
        // A handler in a made-up package; registering it lets package-manager lookups find someone
        // to handle the intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Handler";
        shadowOf(Animator.getContext().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void threeTabsTitledByTheAdapterAndTabIndexPicksTheFirstShown() {
        AddActivity activity = start(1);

        TabLayout tabs = activity.findViewById(R.id.add_tabs);
        // Three tabs whose titles come from the three string resources, in order.
        assertEquals(3, tabs.getTabCount());
        int[] titles = {R.string.add_tab_1, R.string.add_tab_2, R.string.add_tab_3};
        for (int i = 0; i < 3; i++)
            assertEquals(activity.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.add_view_pager)).getCurrentItem());
        // "f1" is the tag FragmentStateAdapter gives position 1; being resumed marks it as the
        // current page.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("f1").isResumed());

        // Selecting tab 2 must move the pager and resume the user-images fragment.
        tabs.getTabAt(2).select();
        idle();
        Fragment mine = activity.getSupportFragmentManager().findFragmentByTag("f2");
        assertTrue(mine instanceof AddUserFragment && mine.isResumed());
    }

    @Test
    public void gridShowsItsFolderNewestFirstWithPlaceholderUntilTheThumbnailLoads() throws Exception {
        // Order 1 against order 2 makes newer.png the newer file, so it takes cell 0.
        File older = png(FileUtils.getBackgroundsDir(), "older.png", 1);
        File newer = png(FileUtils.getBackgroundsDir(), "newer.png", 2);

        View page = page(start(1), 1);
        GridView grid = page.findViewById(R.id.add_grid);
        assertEquals(2, grid.getCount());
        assertEquals(newer.getAbsolutePath(), grid.getChildAt(0).findViewById(R.id.grid_item_checkbox).getTag());
        assertEquals(older.getAbsolutePath(), grid.getChildAt(1).findViewById(R.id.grid_item_checkbox).getTag());
        ImageView image = grid.getChildAt(0).findViewById(R.id.grid_item_image);
        // While its load is queued, cell 0 shows the very placeholder bitmap object held by the
        // adapter's store.
        Bitmap placeholder = ((ImageAdapter) grid.getAdapter()).getStore().getPlaceholder(0);
        assertSame(placeholder, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertFalse(pending.isEmpty());

        // Once the queued load runs, the same ImageView holds the decoded image, whose first pixel
        // is red.
        runPending();
        Bitmap thumbnail = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.RED, thumbnail.getPixel(0, 0));
    }

    @Test
    public void emptyFolderSaysNoImagesAndTapTogglesTheCheckBoxThatDoneNeeds() throws Exception {
        // Tab 0 opens on an animations folder that is still empty.
        View page = page(start(0), 0);
        TextView label = page.findViewById(R.id.add_no_images_label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(page.getContext().getString(R.string.no_image_files), label.getText().toString());

        File image = png(FileUtils.getAnimationsDir(), "walk.png", 1);
        // A fresh activity is started so the grid lists the file just written.
        page = page(start(0), 0);
        View done = page.findViewById(R.id.add_done_button);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.add_no_images_label).getVisibility());
        // Before any tap neither the box is checked nor Done enabled; each tap toggles both
        // together.
        assertFalse(checked(page, image) || done.isEnabled());
        tap(page, image);
        assertTrue(checked(page, image) && done.isEnabled());
        tap(page, image);
        assertFalse(checked(page, image) || done.isEnabled());
    }

    @Test
    public void selectionKeptOverRotationKeepsDoneEnabled() throws Exception {
        File image = png(FileUtils.getAnimationsDir(), "walk.png", 1);
        // Without TAB_INDEX the first page shown is tab 0, whose animations folder holds the file.
        ActivityController<AddActivity> controller = Robolectric.buildActivity(AddActivity.class).setup();
        idle();
        tap(page(controller.get(), 0), image);
        // recreate destroys the activity and rebuilds it from saved state; the new page must
        // restore both the checked item and Done.
        controller.recreate();
        idle();
        View page = page(controller.get(), 0);
        assertTrue(checked(page, image) && page.findViewById(R.id.add_done_button).isEnabled());
    }

    @Test
    public void doneReturnsAnimationsInPickedOrderToTheEditorAndTheLastBackground() throws Exception {
        Animator app = Animator.getInstance();
        // Granted before MainActivity starts, as the start test also does.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The create button lives in MainActivity's decor view; clicking it must start AddActivity
        // for a result.
        click(main.getWindow().getDecorView(), R.id.start_buttons_create);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddActivity.class.getName(), request.intent.getComponent().getClassName());

        File first = png(FileUtils.getAnimationsDir(), "first.png", 1);
        File second = png(FileUtils.getAnimationsDir(), "second.png", 2);
        // Built from the exact request intent, so the result fed back below matches that request.
        AddActivity add = start(request.intent);
        View page = page(add, 0);
        // first is tapped before second, and IMAGE_FILES must keep that tap order even though
        // second is newer and listed first.
        tap(page, first);
        tap(page, second);
        click(page, R.id.add_done_button);
        assertTrue(add.isFinishing());
        // Feeds AddActivity's code and data back to MainActivity, which must then start the scene
        // editor with the picked list.
        shadowOf(main).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Arrays.asList(first.getAbsolutePath(), second.getAbsolutePath()),
                editor.getStringArrayListExtra("IMAGE_FILES"));

        // sky is older than sea. The taps go sea then sky, and BACKGROUND_FILE holds sky, the last
        // one tapped.
        File sky = png(FileUtils.getBackgroundsDir(), "sky.png", 1);
        File sea = png(FileUtils.getBackgroundsDir(), "sea.png", 2);
        add = start(1);
        page = page(add, 1);
        tap(page, sea);
        tap(page, sky);
        click(page, R.id.add_done_button);
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(sky.getAbsolutePath(), result.getStringExtra("BACKGROUND_FILE"));
        // A background pick carries no IMAGE_FILES extra.
        assertFalse(result.hasExtra("IMAGE_FILES"));
    }

    @Test
    public void doneOnMyImagesReturnsTheSelectedImages() throws Exception {
        // Tab 2 lists the images folder.
        File mine = png(FileUtils.getImagesDir(), "Image1.png", 1);
        AddActivity add = start(2);
        View page = page(add, 2);
        tap(page, mine);
        click(page, R.id.add_done_button);
        assertEquals(Arrays.asList(mine.getAbsolutePath()),
                shadowOf(add).getResultIntent().getStringArrayListExtra("IMAGE_FILES"));
    }

    /** A gallery app's provider: serves the picked image, named without an extension, as a PNG. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static, so the test can set the file before Robolectric creates the provider.
         */
        static File picked;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every uri opens the same file, read-only.
            return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only getType and openFile serve anything; the rest return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryPickIsCopiedUnderTheNextDefaultNameWithItsMimeExtension() throws Exception {
        // Image1.png already exists and the test expects the copy as Image2.png. The source file
        // "picked" has no extension, so the .png can only come from the image/png type.
        png(FileUtils.getImagesDir(), "Image1.png", 1);
        GalleryProvider.picked = png(Environment.getExternalStorageDirectory(), "picked", 2);
        // Registers the provider under authority gallery.test, the authority of the uri returned
        // below.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        canHandle(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        AddActivity add = start(2);
        View page = page(add, 2);

        click(page, R.id.add_new_button);
        // Item 0 of the New list starts the gallery pick.
        choose(0);
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        Uri uri = Uri.parse("content://gallery.test/media/42");
        // The returned uri's authority routes the read to GalleryProvider.
        shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy runs on a queued AsyncTask, so it is released before the file is checked.
        runPending();

        File copy = new File(FileUtils.getImagesDir(), "Image2.png");
        assertArrayEquals(Files.readAllBytes(GalleryProvider.picked.toPath()), Files.readAllBytes(copy.toPath()));
        // The refreshed grid now holds two cells, the copy among them.
        assertEquals(2, ((GridView) page.findViewById(R.id.add_grid)).getCount());
        assertNotNull(item(page, copy));
    }

    @Test
    public void handDrawOpensTheHandDrawActivity() {
        AddActivity add = start(2);
        click(page(add, 2), R.id.add_new_button);
        // Item 1 of the New list opens hand drawing.
        choose(1);
        Intent started = shadowOf(add).getNextStartedActivity();
        assertEquals(BitmapHandDrawActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void cameraIsAskedToWriteANewJpgThroughTheFileProvider() throws Exception {
        // Declaring a camera feature along with a capture handler gives the New list a third
        // entry, as the count below checks.
        shadowOf(Animator.getContext().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        canHandle(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        AddActivity add = start(2);
        click(page(add, 2), R.id.add_new_button);
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        choose(2);

        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri uses the FileProvider authority. Writing 3 bytes through it must land in
        // Image1.jpg, the first default name, with a jpg extension, in the images folder.
        assertEquals("com.example.animator.fileprovider", output.getAuthority());
        try (OutputStream out = add.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        assertEquals(3, new File(FileUtils.getImagesDir(), "Image1.jpg").length());
    }

    @Test
    public void cutOpensTheCutterWithTheSelectionAndClearsItAfter() throws Exception {
        File mine = png(FileUtils.getImagesDir(), "Image1.png", 1);
        AddActivity add = start(2);
        View page = page(add, 2);
        tap(page, mine);
        assertTrue(page.findViewById(R.id.add_cut_button).isEnabled());

        // Cut starts the cutter for a result, with the selected paths in IMAGE_FILES.
        click(page, R.id.add_cut_button);
        ShadowActivity.IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(BitmapCutterActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(Arrays.asList(mine.getAbsolutePath()), request.intent.getStringArrayListExtra("IMAGE_FILES"));
        // RESULT_OK with no data stands for a finished cut; the page must then clear its selection
        // and disable Cut.
        shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertFalse(checked(page, mine) || page.findViewById(R.id.add_cut_button).isEnabled());
    }

    @Test
    public void deleteAsksThenDeletesTheSelectedImagesAndSaysSo() throws Exception {
        File kept = png(FileUtils.getImagesDir(), "Image1.png", 1);
        // Only Image2 gets selected below; Image1 must survive.
        File doomed = png(FileUtils.getImagesDir(), "Image2.png", 2);
        AddActivity add = start(2);
        View page = page(add, 2);
        tap(page, doomed);
        click(page, R.id.add_more_button);
        // Item 0 of the More list is delete, which first asks for confirmation.
        choose(0);

        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(doomed.exists());
        // Confirming removes only the selected file, shows the deleted toast and leaves one cell
        // in the grid.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(doomed.exists());
        assertTrue(kept.exists());
        assertEquals(add.getString(R.string.images_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((GridView) page.findViewById(R.id.add_grid)).getCount());
    }

    @Test
    public void useAsBackgroundReturnsTheLastSelectedImage() throws Exception {
        File one = png(FileUtils.getImagesDir(), "Image1.png", 1);
        File two = png(FileUtils.getImagesDir(), "Image2.png", 2);
        AddActivity add = start(2);
        View page = page(add, 2);
        // two is tapped before one, and BACKGROUND_FILE must be one, the last tapped.
        tap(page, two);
        tap(page, one);
        click(page, R.id.add_more_button);
        choose(1);

        assertTrue(add.isFinishing());
        assertEquals(one.getAbsolutePath(), shadowOf(add).getResultIntent().getStringExtra("BACKGROUND_FILE"));
    }
}
