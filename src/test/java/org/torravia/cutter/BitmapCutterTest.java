/*
 * Drives BitmapCutterActivity on a 200 x 200 image with a red left half and a green right half,
 * with the hold delay set to 100 ms. Synthetic MotionEvents go to the canvas. outline first moves
 * the cross with a quick drag, then holds past the delay and traces a closed rectangle. The
 * selection is checked by turning selectionPath into a Region, and zoom by reading the image
 * matrix's scale. Tests cover fitting, hold timing, plus and minus modes, panning and pinching in
 * zoom mode, saving the cut, back, and the More list.
 */
package org.torravia.cutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import androidx.fragment.app.DialogFragment;

import com.poppytoons.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.torravia.FileUtils;
import org.torravia.dialogs.ListDialog;
import org.torravia.handdraw.CanvasDrawView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** Cut: BitmapCutterActivity started with IMAGE_FILES, as AddUserFragment starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCutterTest {

    /**
     * The launch intent, kept so a second activity can be built from it.
     */
    private Intent intent;
    private BitmapCutterActivity activity;
    private CanvasDrawView canvas;
    /**
     * The canvas centre in view pixels, read after setup; the fitted image is centred here.
     */
    private float cx, cy;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The hold is timed on the wall clock: a short one keeps the tests quick.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_cutter_time_delay_key), "100").commit();
        // 200 x 200 source: left half red, right half green.
        Bitmap source = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int y = 0; y < 200; y++) {
            for (int x = 100; x < 200; x++) {
                source.setPixel(x, y, Color.GREEN);
            }
        }
        // The images folder then holds just this file, which the back test relies on when it
        // counts files.
        File file = new File(FileUtils.getImagesDir(), "Photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> files = new ArrayList<>();
        files.add(file.getAbsolutePath());
        intent = new Intent(RuntimeEnvironment.getApplication(), BitmapCutterActivity.class);
        intent.putExtra("IMAGE_FILES", files);
        // The idle after setup runs the activity's posted fit, so the image matrix is final before
        // any test reads it.
        activity = Robolectric.buildActivity(BitmapCutterActivity.class, intent).setup().get();
        idle();
        canvas = activity.findViewById(R.id.cutter_canvas);
        cx = canvas.getWidth() / 2f;
        cy = canvas.getHeight() / 2f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        // Down time 0 and meta state 0, with a single pointer at (x, y).
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        canvas.dispatchTouchEvent(e);
        e.recycle();
    }

    private void touch2(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1, so the two pointers are 0 and 1.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Two pointers, button state 0, x/y precision 1, device 0, edge flags 0, source 0 and
        // flags 0.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        canvas.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A quick drag brings the cross to (l, t); a held drag from there outlines the rectangle. */
    private void outline(float l, float t, float r, float b, long holdMillis) {
        // The quick drag starts at the cross's current position and leaves the cross at (l, t),
        // where the held drag begins.
        PointF cross = canvas.getCrossPosition();
        touch(MotionEvent.ACTION_DOWN, cross.x, cross.y);
        touch(MotionEvent.ACTION_MOVE, l, t);
        touch(MotionEvent.ACTION_UP, l, t);

        touch(MotionEvent.ACTION_DOWN, l, t);
        // The hold is timed on the wall clock, so the thread really sleeps; idleFor then advances
        // the looper 200 ms, so anything it has scheduled within that span also runs.
        try {
            Thread.sleep(holdMillis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Five points go from (l, t) to (r, t), to (r, b), to (l, b) and back to (l, t), closing
        // the rectangle.
        float[] corners = {l, t, r, t, r, b, l, b, l, t};
        for (int i = 0; i < corners.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, corners[i], corners[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, l, t);
    }

    private void outline(float l, float t, float r, float b) {
        // 150 ms is longer than the 100 ms delay set in setUp.
        outline(l, t, r, b, 150);
    }

    private boolean selected(float x, float y) {
        Region region = new Region();
        // The ±10000 clip region is wide enough to hold any path on the canvas; contains checks an
        // integer pixel, so fractional coordinates are truncated.
        region.setPath(canvas.selectionPath, new Region(-10000, -10000, 10000, 10000));
        return region.contains((int) x, (int) y);
    }

    private float imageScale() {
        float[] m = new float[9];
        // Reads only the horizontal scale of the image matrix.
        canvas.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }

    @Test
    public void opensFirstImageFittedToView() {
        // The first IMAGE_FILES entry is shown at its own 200 pixel width.
        assertEquals(200, canvas.getDrawable().getIntrinsicWidth());
        RectF shown = new RectF(0, 0, 200, 200);
        canvas.getImageMatrix().mapRect(shown);
        // The fit puts the square image at 90% of the view's shorter side, centred on (cx, cy),
        // within 1 px.
        float side = Math.min(canvas.getWidth(), canvas.getHeight()) * 0.9f;
        assertEquals(side, shown.width(), 1f);
        assertEquals(side, shown.height(), 1f);
        assertEquals(cx, shown.centerX(), 1f);
        assertEquals(cy, shown.centerY(), 1f);
    }

    @Test
    public void canvasLaidOutWithImageFitsIt() {
        CanvasDrawView view = Robolectric.buildActivity(BitmapCutterActivity.class, intent).create().get()
                .findViewById(R.id.cutter_canvas);
        // Its first layout, before the activity's posted 90% fit: the view alone fits the image.
        view.layout(0, 0, 400, 300);
        RectF shown = new RectF(0, 0, 200, 200);
        view.getImageMatrix().mapRect(shown);
        // Fitting 200 x 200 into 400 x 300 scales by 300 / 200 = 1.5 to 300 x 300, centred with
        // (400 - 300) / 2 = 50 on each side, which gives (50, 0, 350, 300).
        assertEquals(new RectF(50, 0, 350, 300), shown);
    }

    @Test
    public void dragOutlinesAreaOnlyAfterHoldDelay() {
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 30, cy - 30);
        touch(MotionEvent.ACTION_UP, cx - 30, cy - 30);
        // With no hold there is no selection, and the cross follows the drag, moving by -30.
        assertTrue("a quick drag only moves the cross", canvas.selectionPath.isEmpty());
        assertEquals(cx - 30, canvas.getCrossPosition().x, 0.5f);

        outline(cx - 30, cy - 30, cx + 30, cy + 30);
        // The centre lies inside the 60 x 60 square, and cx + 40 lies beyond its right edge at cx
        // + 30.
        assertTrue(selected(cx, cy));
        assertFalse(selected(cx + 40, cy));
    }

    @Test
    public void plusAddsAndMinusCutsOut() {
        outline(cx - 40, cy - 40, cx + 40, cy + 40);
        // In plus mode the next outline is added. The second rectangle spans cx + 20 to cx + 80,
        // overlapping the first, so the union covers both cx - 30 and cx + 60.
        activity.findViewById(R.id.cutter_plus_button).performClick();
        outline(cx + 20, cy - 20, cx + 80, cy + 20);
        assertTrue(selected(cx - 30, cy));
        assertTrue(selected(cx + 60, cy));

        activity.findViewById(R.id.cutter_minus_button).performClick();
        // In minus mode a 40 x 40 hole is cut at the centre, while both sides stay selected.
        outline(cx - 20, cy - 20, cx + 20, cy + 20);
        assertFalse(selected(cx, cy));
        assertTrue(selected(cx - 30, cy));
        assertTrue(selected(cx + 60, cy));
    }

    @Test
    public void zoomPansAndPinchesImageWithSelection() {
        outline(cx - 20, cy - 20, cx + 20, cy + 20);
        // In zoom mode drags move the image and the selection together and draw no outline; the
        // scale is noted before the pinch.
        activity.findViewById(R.id.cutter_zoom_button).performClick();
        float scale = imageScale();

        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + 30, cy + 10);
        touch(MotionEvent.ACTION_UP, cx + 30, cy + 10);
        // The ±20 square moves by (30, 10) to span cx + 10 to cx + 50, so cx + 45 is inside and cx
        // - 15 is outside.
        assertTrue(selected(cx + 30 + 15, cy + 10));
        assertFalse(selected(cx - 15, cy));
        assertTrue("no new outline while zooming", canvas.previewPath.isEmpty());

        // Pointers start 100 apart and spread to 200 apart, a ratio of 2. The scale doubles and
        // the 40-wide selection becomes about 80 wide.
        touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
        // The pointer index 1 is shifted into the action, so the POINTER_DOWN belongs to the
        // second pointer.
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        touch2(MotionEvent.ACTION_MOVE, cx - 100, cy, cx + 100, cy);
        touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100, cy, cx + 100, cy);
        assertEquals(2 * scale, imageScale(), 0.01f);
        RectF bounds = new RectF();
        canvas.selectionPath.computeBounds(bounds, true);
        assertEquals(80, bounds.width(), 3f);
    }

    @Test
    public void doneSavesSelectedPartAsPng() {
        // Runs AsyncTasks inline, so the save finishes within the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        float scale = imageScale();
        outline(cx - 36, cy - 36, cx + 36, cy + 36);
        activity.findViewById(R.id.cutter_done_button).performClick();
        idle();

        // The saved file is named with the default sprite name followed by 1.
        File png = new File(FileUtils.getImagesDir(), activity.getString(R.string.default_sprite_filename) + "1.png");
        Bitmap cut = BitmapFactory.decodeFile(png.getAbsolutePath());
        // 72 view pixels divided by the view-per-image scale gives image pixels; a scale of 1.5,
        // for example, gives 48.
        assertEquals(72 / scale, cut.getWidth(), 2f);
        assertEquals(72 / scale, cut.getHeight(), 2f);
        // Centred on the image: red on the left, green on the right.
        assertEquals(Color.RED, cut.getPixel(cut.getWidth() / 4, cut.getHeight() / 2));
        assertEquals(Color.GREEN, cut.getPixel(cut.getWidth() * 3 / 4, cut.getHeight() / 2));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithSelectionAsksToSave() {
        outline(cx - 30, cy - 30, cx + 30, cy + 30);
        // With a selection, back does not finish at once but asks. The negative button declines,
        // the activity then finishes, and the folder still holds only Photo.png.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, FileUtils.getImagesDir().list().length);
    }

    private void chooseMore(int item) {
        activity.findViewById(R.id.cutter_more_button).performClick();
        // The idle lets the ListDialog fragment show before one of its items is clicked.
        idle();
        DialogFragment menu = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ListDialog.TAG);
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void moreMenuClearsAndOpensSettingsWhoseDelayIsReread() {
        outline(cx - 30, cy - 30, cx + 30, cy + 30);
        // Item 0 clears the selection; item 1 below opens the settings.
        chooseMore(0);
        assertTrue(canvas.selectionPath.isEmpty());

        chooseMore(1);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(BitmapCutterPreferencesActivity.class.getName(), settings.getComponent().getClassName());

        // Back from settings with a 1 s delay, a short hold no longer outlines.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_cutter_time_delay_key), "1000").commit();
        // Even with RESULT_CANCELED the delay is read again, since the 150 ms hold that follows no
        // longer outlines anything.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        outline(cx - 30, cy - 30, cx + 30, cy + 30);
        assertTrue(canvas.selectionPath.isEmpty());
    }
}
