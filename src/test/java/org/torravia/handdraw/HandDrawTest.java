/*
 * Robolectric tests that drive BitmapHandDrawActivity by dispatching synthetic MotionEvents to its
 * canvas view. Results are checked either by drawing the view into an ARGB bitmap and reading
 * pixels, or by reading the canvas's paths and penPaints lists directly. Native graphics mode
 * makes the canvas draw real pixels, so the colour checks mean something. setUp writes the pen
 * preferences before each test. Every test then calls start() to build the activity, and tests
 * that change preferences do so before that call. The stroke, shot and idle helpers are shared by
 * all the tests.
 */
package org.torravia.handdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.poppytoons.demo.R;
import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.torravia.FileUtils;
import org.torravia.dialogs.ButtonDialog;
import org.torravia.dialogs.ColorPickerDialog;

import java.io.File;
import java.time.Duration;

/** New > Hand draw: BitmapHandDrawActivity on its real canvas, touched with MotionEvents. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandDrawTest {

    /**
     * Kept so strokesSurviveConfigurationChange can recreate the activity. activity and canvas are
     * reassigned by start() and after each recreate, so they always point at the current instance.
     */
    private ActivityController<BitmapHandDrawActivity> controller;
    private BitmapHandDrawActivity activity;
    private CanvasDrawView canvas;

    @Before
    public void setUp() {
        // Marks external storage as mounted for the tests that save a PNG through the done button
        // or the back dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Blue pen (black is the canvas background), 10 px, no hold delay, no offset.
        prefs().putInt(str(R.string.pref_handdraw_pen_color_key), Color.BLUE)
                .putInt(str(R.string.pref_handdraw_pen_thickness_key), 10)
                .putString(str(R.string.pref_handdraw_time_delay_key), "0")
                .putString(str(R.string.pref_handdraw_brush_offset_key), "0").commit();
    }

    /**
     * Returns a new editor on each call. Callers chain puts or removes onto it and must end with
     * commit() for the values to stick.
     */
    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * setup() takes the activity through create, start and resume. The canvas is looked up after
     * that, so it is the laid-out view with a real width and height.
     */
    private void start() {
        controller = Robolectric.buildActivity(BitmapHandDrawActivity.class).setup();
        activity = controller.get();
        canvas = activity.findViewById(R.id.handdraw_canvas);
    }

    /**
     * downTime is 0 and eventTime is now; the trailing 0 is the meta state. The event is recycled
     * after dispatch because obtain() hands out pooled instances.
     */
    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Down at the first point, a move to each next one, up at the last. */
    static void stroke(View v, float... xy) {
        // xy must hold an even count of at least two values. With exactly two, as in the colour
        // picker tap, the loop is skipped and only down and up are sent. Example: stroke(v,
        // 50,100, 150,100, 250,100) sends down(50,100), move(150,100), move(250,100), up(250,100).
        touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        // The up event repeats the last point, so no extra segment is added.
        touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /**
     * The bitmap takes the view's current size. Bitmap.createBitmap throws on a zero width or
     * height, so the view must already be laid out.
     */
    static Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as dialog fragment transactions and click
        // handlers posted by the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File[] images() {
        // Counts only .png entries, so the tests can tell whether the done button or the save
        // dialog wrote an image.
        return FileUtils.getImagesDir().listFiles((d, name) -> name.endsWith(".png"));
    }

    @Test
    public void penDrawsStrokeInPenColourAndThickness() {
        start();
        // A horizontal line at y=100 from x=50 to x=250, with the 10 px pen from setUp.
        stroke(canvas, 50, 100, 150, 100, 250, 100);

        Bitmap b = shot(canvas);
        // With a 10 px pen the line covers about 5 px on each side of y=100. So y=103 (3 px off)
        // is blue, and y=108 (8 px off) and y=130 are the black background.
        assertEquals(Color.BLUE, b.getPixel(150, 100));
        assertEquals(Color.BLUE, b.getPixel(150, 103));
        assertEquals(Color.BLACK, b.getPixel(150, 108));
        assertEquals(Color.BLACK, b.getPixel(150, 130));
    }

    @Test
    public void drawingStartsAfterHoldDelayAboveTheFinger() throws InterruptedException {
        // Removing the three keys makes the activity fall back to its defaults. The thickness
        // stays at 10 from setUp.
        prefs().remove(str(R.string.pref_handdraw_time_delay_key))
                .remove(str(R.string.pref_handdraw_brush_offset_key))
                .remove(str(R.string.pref_handdraw_pen_color_key)).commit();
        start();
        // Defaults: pen colour, 300 ms hold, brush offset 1 = handdraw_y_offset (48 px at mdpi) above the finger.
        touch(canvas, MotionEvent.ACTION_DOWN, 50, 200);
        // A move at the same point as the down: the finger is held still, and before the hold time
        // no path may exist.
        touch(canvas, MotionEvent.ACTION_MOVE, 50, 200);
        assertTrue("no stroke before the hold", canvas.paths.isEmpty());

        // The hold is timed on the wall clock, polled by the main looper.
        Thread.sleep(350);
        // The sleep passes the 300 ms default on the wall clock. idleFor then advances the looper
        // 200 ms so the polling task runs and starts exactly one path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, canvas.paths.size());
        // The line is drawn 48 px above the finger. Example: the finger at y=200 minus 48 gives
        // y=152, which is the row read below.
        touch(canvas, MotionEvent.ACTION_MOVE, 250, 200);
        touch(canvas, MotionEvent.ACTION_UP, 250, 200);

        Bitmap b = shot(canvas);
        assertEquals(activity.getColor(R.color.pref_handdraw_pen_color_default), b.getPixel(150, 152));
        // The finger's own row stays background, which proves the offset was applied.
        assertEquals(Color.BLACK, b.getPixel(150, 200));
        assertNotEquals("the default pen shows on the canvas", b.getPixel(150, 200), b.getPixel(150, 152));
    }

    @Test
    public void eraserErases() {
        start();
        stroke(canvas, 50, 100, 250, 100);
        // After the eraser button, the next stroke from x=50 to x=150 removes the blue under it.
        // x=220 lies beyond the erased span and keeps the first stroke's colour.
        activity.findViewById(R.id.handdraw_eraser_button).performClick();
        stroke(canvas, 50, 100, 150, 100);

        Bitmap b = shot(canvas);
        // Only checks that the erased pixel is no longer blue, not which colour it now has.
        assertNotEquals(Color.BLUE, b.getPixel(100, 100));
        assertEquals(Color.BLUE, b.getPixel(220, 100));
    }

    @Test
    public void colourButtonOpensPickerAndPenTakesPickedColour() {
        start();
        // The colour button shows a ColorPickerDialog fragment under ButtonDialog.TAG. idle()
        // commits that fragment so getDialog() returns a shown dialog.
        activity.findViewById(R.id.handdraw_change_color_button).performClick();
        idle();
        ColorPickerDialog fragment = (ColorPickerDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(ButtonDialog.TAG);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ColorPickerView picker = dialog.findViewById(R.id.color_picker);
        assertEquals("shows the pen colour", Color.BLUE, picker.getColor());

        // Two values make a plain tap (down and up) at x=2, half way down the picker. The test
        // expects this to select a colour other than blue.
        stroke(picker, 2, picker.getHeight() / 2f);
        int picked = picker.getColor();
        assertNotEquals(Color.BLUE, picked);
        // The positive button closes the dialog and hands the picked colour to the pen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        stroke(canvas, 50, 100, 250, 100);
        // penPaints index 0 belongs to the first stroke drawn after the dialog.
        assertEquals(picked, canvas.penPaints.get(0).getColor());
        assertEquals(picked, shot(canvas).getPixel(150, 100));
    }

    @Test
    public void thicknessDialogOkAppliesCancelKeeps() {
        start();
        activity.findViewById(R.id.handdraw_line_thickness_button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.pen_thickness_seekbar)).setProgress(19);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        stroke(canvas, 50, 100, 250, 100);
        assertEquals(20f, canvas.penPaints.get(0).getStrokeWidth(), 0f);

        activity.findViewById(R.id.handdraw_line_thickness_button).performClick();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.pen_thickness_seekbar)).setProgress(2);
        // Cancel after setProgress(2) must leave the 20 px from the first dialog. This is checked
        // on the second stroke's paint at index 1.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        stroke(canvas, 50, 150, 250, 150);
        assertEquals(20f, canvas.penPaints.get(1).getStrokeWidth(), 0f);
    }

    @Test
    public void thicknessSliderMovedAndReturnedKeepsThickness() {
        start();
        activity.findViewById(R.id.handdraw_line_thickness_button).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar slider = dialog.findViewById(R.id.pen_thickness_seekbar);
        // The slider opens at the progress for the current 10 px pen. Moving it 5 up and back,
        // then pressing OK, must still give exactly 10 px.
        int initial = slider.getProgress();
        slider.setProgress(initial + 5);
        slider.setProgress(initial);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        stroke(canvas, 50, 100, 250, 100);
        assertEquals(10f, canvas.penPaints.get(0).getStrokeWidth(), 0f);
    }

    @Test
    public void undoRemovesLastStroke() {
        start();
        stroke(canvas, 50, 100, 250, 100);
        // The first path object is kept so assertSame can show that undo left it in place rather
        // than rebuilding the list.
        ParcelablePath first = canvas.paths.get(0);
        stroke(canvas, 50, 150, 250, 150);

        activity.findViewById(R.id.handdraw_undo_button).performClick();
        // Undo drops the newer stroke from penPaints and paths together. The y=150 row returns to
        // black while y=100 stays blue.
        assertEquals(1, canvas.penPaints.size());
        assertSame(first, canvas.paths.get(0));
        Bitmap b = shot(canvas);
        assertEquals(Color.BLUE, b.getPixel(150, 100));
        assertEquals(Color.BLACK, b.getPixel(150, 150));
    }

    @Test
    public void doneWritesPngToImagesDir() {
        start();
        stroke(canvas, 50, 100, 250, 100);
        activity.findViewById(R.id.handdraw_done_button).performClick();

        // The file name is the default sprite name resource followed by "1.png".
        File png = new File(FileUtils.getImagesDir(), str(R.string.default_sprite_filename) + "1.png");
        assertTrue(png.exists());
        Bitmap image = BitmapFactory.decodeFile(png.getAbsolutePath());
        // The drawing is cut to the stroke: 200 px long plus the 10 px pen width.
        assertEquals(210, image.getWidth());
        // Height 10 is the pen width. (105,5) is the centre of the 210 x 10 crop, which sits on
        // the line.
        assertEquals(10, image.getHeight());
        assertEquals(Color.BLUE, image.getPixel(105, 5));
        // A successful save returns RESULT_OK and finishes the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWithEveryStrokeUndoneClosesWithoutFile() {
        start();
        stroke(canvas, 50, 100, 250, 100);
        // Undo removes the only stroke. Done then writes no PNG but still returns RESULT_OK and
        // finishes.
        activity.findViewById(R.id.handdraw_undo_button).performClick();
        activity.findViewById(R.id.handdraw_done_button).performClick();

        assertEquals(0, images().length);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneWhenImageCannotBeWrittenKeepsDrawingOpen() throws Exception {
        start();
        stroke(canvas, 50, 100, 250, 100);
        // The images folder is unavailable: a plain file stands where it should be.
        File dir = FileUtils.getImagesDir();
        // delete() succeeds only on an empty folder, so this also proves nothing was saved yet.
        // createNewFile() then puts a plain file at the folder's path.
        assertTrue(dir.delete() && dir.createNewFile());
        activity.findViewById(R.id.handdraw_done_button).performClick();

        // When the write fails the activity stays open and keeps the default RESULT_CANCELED. It
        // shows the command_failed toast and keeps the stroke.
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(str(R.string.command_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, canvas.paths.size());
    }

    @Test
    public void backAsksToSaveOnlyWithStrokes() {
        start();
        // With no strokes, back finishes at once and no dialog was ever shown.
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());

        // A second activity is built. start() overwrites the fields, so the following lines act on
        // it.
        start();
        stroke(canvas, 50, 100, 250, 100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The positive button of the save prompt writes one PNG and then finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(1, images().length);
    }

    @Test
    public void strokesSurviveConfigurationChange() {
        start();
        stroke(canvas, 50, 100, 250, 100);
        stroke(canvas, 50, 150, 250, 150);

        // recreate() builds a new activity instance, so activity and canvas must be looked up
        // again before use.
        controller.recreate();
        activity = controller.get();
        canvas = activity.findViewById(R.id.handdraw_canvas);
        assertEquals(2, canvas.paths.size());
        Bitmap b = shot(canvas);
        assertEquals(Color.BLUE, b.getPixel(150, 100));
        assertEquals(Color.BLUE, b.getPixel(150, 150));

        // Done on the recreated activity still saves the restored strokes as one PNG.
        activity.findViewById(R.id.handdraw_done_button).performClick();
        assertEquals(1, images().length);
    }
}
