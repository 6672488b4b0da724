/*
 * Robolectric tests for the scene editor's touch handling. Most tests open the editor activity on
 * two generated images via open(), set an editor and tool mode, and dispatch MotionEvents to the
 * editor surface. They then check the selected layer's keyframes at FRAME, or the scene rectangle
 * read back from saved state. The last three tests feed events straight into GestureController and
 * TransformTouchListener and compare what their listeners are told as formatted strings. The
 * shadow clock is advanced past the hold time by hold(), and that decides whether a press is a tap
 * or a gesture.
 */
package org.torravia.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.poppytoons.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.torravia.FileUtils;
import org.torravia.TransformTouchListener;
import org.torravia.scene.SceneEditor.EditorMode;
import org.torravia.scene.SceneEditor.ToolMode;

/** Touch tools and modes of the editor, driven by MotionEvents on the editor's surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneEditorTouchTest {

    /**
     * The frame every edit is written at; it is not 0, so a test can check that the keyframe at 0
     * is left alone.
     */
    private static final int FRAME = 12;
    /**
     * hold() advances the shadow clock by this many milliseconds between events, so the next move
     * is handled as a gesture and the next lift is not taken as a tap.
     */
    private static final long HOLD = 600; // past the 500 ms select speed

    private ActivityController<SceneEditorActivity> controller;
    private SceneEditorActivity activity;
    private SceneEditor editor;
    private SceneLayer layer; // the selected one, at 0.15, 0.15 with scale 0.3
    /**
     * The scene rectangle in view pixels. Layer positions are fractions of it, so a drag of d
     * pixels moves a layer by d / width or d / height.
     */
    private RectF viewRect;
    /**
     * Centre of the editor view in pixels, used as the origin for pinches and turns.
     */
    private float cx, cy;

    @Before
    public void setUp() {
        // External storage is reported as mounted before FileUtils.getImagesDir() is used to hold
        // the test images.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their work is done by the time the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The editor as Create > two images > Done opens it, its surface ready, at frame FRAME. */
    private void open() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        ArrayList<String> files = new ArrayList<>();
        // Writes one 40 by 40 PNG per colour. The file name is the colour in hex, so the two files
        // never collide.
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            File file = new File(FileUtils.getImagesDir(), Integer.toHexString(color) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            files.add(file.getPath());
        }
        // The paths go to the activity in the same order they were written.
        Intent intent = new Intent(app, SceneEditorActivity.class).putStringArrayListExtra("IMAGE_FILES", files);
        // setup() takes the activity through create, start and resume; idling the looper then runs
        // any work those steps posted.
        controller = Robolectric.buildActivity(SceneEditorActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        activity = controller.get();
        editor = activity.findViewById(R.id.editor_surface);
        layer = editor.getScene().getElements().get(1);
        // The fake holder does not report a surface by itself, so a surface of the view's own size
        // is announced before the first frame is drawn.
        shadowOf(editor).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, editor.getWidth(), editor.getHeight());
        drawFrame();
        // Read once per test; zoom tests compare later reads against it.
        viewRect = viewRect();
        cx = editor.getWidth() / 2f;
        cy = editor.getHeight() / 2f;
        // Later edits land on FRAME; idling lets any work this posts run before the test touches
        // the editor.
        editor.setCurrentFrame(FRAME);
        ShadowLooper.idleMainLooper();
    }

    /**
     * controller stays null in the tests that never call open(), so nothing is torn down for them.
     */
    @After
    public void tearDown() {
        // Destroying detaches the surface, which stops the editor's thread.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** One frame as the editor's playback thread draws it (Robolectric's holder gives the thread no canvas). */
    private void drawFrame() {
        // The offscreen bitmap matches the view size, so rendering uses the same geometry that
        // touches are mapped through.
        Bitmap bitmap = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        editor.playbackThread.renderScene(new Canvas(bitmap));
    }

    private RectF viewRect() {
        // A fresh bundle on each call, so every call reports the rectangle as it is now.
        Bundle state = new Bundle();
        editor.saveState(state);
        return state.getParcelable("SIS_SCENE_RECT");
    }

    /** A touch event with pointers firstId, firstId + 1, ... at the given x, y pairs. */
    static MotionEvent ev(int action, int firstId, float... xy) {
        // n is half the argument count; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer index i gets id firstId + i. Passing firstId 1 builds an event for a finger
            // whose id is 1 after finger 0 has lifted.
            props[i].id = firstId + i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time both come from the shadow clock, so hold() between two events
        // puts them 600 ms apart.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static int pointer(int action, int index) {
        // Packs the pointer index into the action bits. For example, pointer(ACTION_POINTER_DOWN,
        // 1) is 5 | (1 << 8) = 0x105.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    static void hold() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(HOLD));
    }

    /**
     * Pointer ids always start at 0 here.
     */
    private void touch(int action, float... xy) {
        editor.dispatchTouchEvent(ev(action, 0, xy));
    }

    private float screenX(SceneLayer l) {
        // For the layer at 0.15, this is viewRect.left + 0.15 * viewRect.width().
        return viewRect.left + l.positionAt(FRAME).x * viewRect.width();
    }

    private float screenY(SceneLayer l) {
        return viewRect.top + l.positionAt(FRAME).y * viewRect.height();
    }

    /** Two fingers 100 px apart around the centre, held, spread to 150 px and moved by (mx, my). */
    private void pinch(float mx, float my) {
        touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), cx - 50, cy, cx + 50, cy);
        // The hold comes after the second finger is down, so the spread that follows is a held
        // two-finger gesture. A span of 100 to 150 is a factor of 1.5, and the midpoint moves by
        // (mx, my).
        hold();
        touch(MotionEvent.ACTION_MOVE, cx - 75 + mx, cy + my, cx + 75 + mx, cy + my);
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 1), cx - 75 + mx, cy + my, cx + 75 + mx, cy + my);
        touch(MotionEvent.ACTION_UP, cx - 75 + mx, cy + my);
    }

    @Test
    public void aQuickTapSelectsTheLayerUnderTheFingerAndAHeldPressDoesNot() throws IOException {
        open();
        SceneLayer first = editor.getScene().getElements().get(0);
        float x = screenX(first), y = screenY(first);

        // A quick tap on the first layer selects it, and the layer selected before loses its
        // selection.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        assertTrue(first.isSelected());
        assertFalse(layer.isSelected());

        touch(MotionEvent.ACTION_DOWN, screenX(layer), screenY(layer));
        // The same press held past HOLD counts as a gesture, so the layer under the finger is not
        // selected.
        hold();
        touch(MotionEvent.ACTION_UP, screenX(layer), screenY(layer));
        assertFalse(layer.isSelected());
    }

    @Test
    public void moveDragsTheSelectedLayer() throws IOException {
        open();
        editor.setModes(EditorMode.EDIT, ToolMode.MOVE);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        hold();
        // A drag of 40 by 30 px moves the layer by 40 / width and 30 / height of the scene
        // rectangle, and leaves its angle at 0.
        touch(MotionEvent.ACTION_MOVE, 140, 130);
        touch(MotionEvent.ACTION_UP, 140, 130);

        Pose2D p = layer.getPositions().get(FRAME);
        assertEquals(0.15f + 40 / viewRect.width(), p.x, 1e-4f);
        assertEquals(0.15f + 30 / viewRect.height(), p.y, 1e-4f);
        assertEquals(0f, p.angle, 1e-4f);
        assertEquals(0.15f, layer.positionAt(0).x, 1e-4f); // the keyframe before stays
    }

    @Test
    public void resizeScalesWithTwoFingers() throws IOException {
        open();
        editor.setModes(EditorMode.EDIT, ToolMode.RESIZE);
        // The spread from 100 to 150 px scales 0.3 by 1.5 to 0.45; the scale is read from the
        // angle field of the Pose2D. Resize writes no position keyframe.
        pinch(0, 0);
        assertEquals(0.45f, layer.getScales().get(FRAME).angle, 1e-4f);
        assertNull(layer.getPositions().get(FRAME));
    }

    @Test
    public void opacityFadesByAHorizontalDrag() throws IOException {
        open();
        editor.setModes(EditorMode.EDIT, ToolMode.OPACITY);
        // The drag runs leftward over a third of the view width, which gives an opacity of 0.5.
        float third = editor.getWidth() / 3f;
        touch(MotionEvent.ACTION_DOWN, cx + third / 2, cy);
        hold();
        touch(MotionEvent.ACTION_MOVE, cx - third / 2, cy);
        touch(MotionEvent.ACTION_UP, cx - third / 2, cy);
        assertEquals(0.5f, layer.getOpacities().get(FRAME), 1e-3f);
    }

    @Test
    public void featureRotateTurnsTheLayerAroundTheViewCentre() throws IOException {
        open();
        editor.setModes(EditorMode.EDIT, ToolMode.FEATURE_ROTATE);
        // Relative to the view centre, the finger goes from 100 px right to 100 px below. With y
        // pointing down that is a 90 degree turn.
        touch(MotionEvent.ACTION_DOWN, cx + 100, cy);
        hold();
        touch(MotionEvent.ACTION_MOVE, cx, cy + 100);
        touch(MotionEvent.ACTION_UP, cx, cy + 100);
        assertEquals(90f, layer.getRotations().get(FRAME), 0.5f);
    }

    @Test
    public void multiMovesAndScales() throws IOException {
        open();
        editor.setModes(EditorMode.EDIT, ToolMode.MULTI);
        // The same pinch as resize, with its midpoint moved by 40, 20 px, so the layer is both
        // scaled to 0.45 and moved.
        pinch(40, 20);
        assertEquals(0.45f, layer.getScales().get(FRAME).angle, 1e-4f);
        assertEquals(0.15f + 40 / viewRect.width(), layer.getPositions().get(FRAME).x, 1e-4f);
        assertEquals(0.15f + 20 / viewRect.height(), layer.getPositions().get(FRAME).y, 1e-4f);
    }

    @Test
    public void recordDragPlaysWritesAsFramesPassAndReachingTheEndAddsThreeSeconds() throws IOException {
        open();
        // The scene is only 10 frames longer than FRAME, so a second of playback runs past its
        // end.
        int length = FRAME + 10;
        editor.getScene().setFrameCount(length);
        editor.setModes(EditorMode.RECORD, ToolMode.MOVE);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        hold();
        // This first move happens while still at the start frame, so only the later 20 px from 110
        // to 130 is written.
        touch(MotionEvent.ACTION_MOVE, 110, 100); // at the start frame: not written
        assertEquals(ScenePlayer.PlaybackMode.PLAY, editor.getPlaybackMode());
        assertNull(layer.getPositions().get(FRAME));

        drawFrame(); // starts the clock
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        drawFrame(); // a second later, past the end of the scene
        int frame = editor.getRoundedFrame();
        // One second of playback advances exactly fps frames.
        assertEquals(FRAME + editor.getFps(), frame);
        touch(MotionEvent.ACTION_MOVE, 130, 100);
        touch(MotionEvent.ACTION_UP, 130, 100);
        // After the lift the editor pauses, and the scene has grown by 3 * fps frames. The
        // seekbar's maximum follows the new frame count.
        ShadowLooper.idleMainLooper();

        assertEquals(ScenePlayer.PlaybackMode.PAUSE, editor.getPlaybackMode());
        assertEquals(0.15f + 20 / viewRect.width(), layer.getPositions().get(frame).x, 1e-4f);
        assertEquals(length + 3 * editor.getFps(), editor.getScene().getFrameCount());
        assertEquals(editor.getScene().getFrameCount(), ((SeekBar) activity.findViewById(R.id.editor_seekbar)).getMax());
    }

    @Test
    public void zoomPinchZoomsAroundTheFocusAndOneFingerPans() throws IOException {
        open();
        editor.setModes(EditorMode.ZOOM, ToolMode.MULTI);
        float vx = viewRect.centerX(), vy = viewRect.centerY();
        // The focus is the rectangle's own centre, so spreading from 100 to 120 px widens it by
        // 1.2 and keeps its centre where it was.
        touch(MotionEvent.ACTION_DOWN, vx - 50, vy);
        touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), vx - 50, vy, vx + 50, vy);
        touch(MotionEvent.ACTION_MOVE, vx - 60, vy, vx + 60, vy);
        RectF zoomed = viewRect();
        assertEquals(viewRect.width() * 1.2f, zoomed.width(), 0.01f);
        assertEquals(vx, zoomed.centerX(), 0.01f);

        // Lifting a finger does not pan; the one left pans the view by its own move.
        touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), vx - 60, vy, vx + 60, vy);
        // After pointer index 0 lifts, the remaining finger has id 1. Its move from vx + 60 to vx
        // + 70 pans the view by 10, 5, and the width stays the same.
        editor.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, 1, vx + 70, vy + 5));
        editor.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 1, vx + 70, vy + 5));
        RectF panned = viewRect();
        assertEquals(zoomed.left + 10, panned.left, 0.01f);
        assertEquals(zoomed.top + 5, panned.top, 0.01f);
        assertEquals(zoomed.width(), panned.width(), 0.01f);
    }

    // Rules of the gesture controller, with a listener that records what it is told.

    private static class Recorder implements GestureController.GestureListener {
        /**
         * Each callback is stored as a string with fixed decimals, so a whole sequence can be
         * compared in one assertEquals.
         */
        final List<String> calls = new ArrayList<>();
        public void onRotate(float deg) { calls.add(String.format("rotate %.1f", deg)); }
        public void onScale(float size) { calls.add(String.format("scale %.2f", size)); }
        public void onMove(float dx, float dy, float dDeg) { calls.add(String.format("move %.1f %.1f %.1f", dx, dy, dDeg)); }
        public void onOpacityChange(float dv) { calls.add(String.format("opacity %.2f", dv)); }
        public void onTap(float x, float y, boolean picked) { calls.add("tap " + picked); }
        public void onRelease() { calls.add("release"); }
        public void onDragStart() { calls.add("drag"); }
    }

    private static View view() {
        View view = new View(RuntimeEnvironment.getApplication());
        // A 1000 by 500 view has its centre at 500, 250. The feature rotate turn goes from 100 px
        // right of that centre to 100 px below it.
        view.layout(0, 0, 1000, 500);
        return view;
    }

    @Test
    public void tapsComeWithinTheHoldTimeGesturesAfterItAndADragStartsOncePerPress() {
        GestureController c = new GestureController();
        Recorder r = new Recorder();
        c.setListener(r);
        c.setHoldTimeout(500);
        View v = view();
        ToolMode m = ToolMode.MOVE;

        // Each lift reports release before any tap. The first quick tap reports picked as true; a
        // second tap with nothing moved in between reports false.
        c.onTouch(v, ev(MotionEvent.ACTION_DOWN, 0, 10, 10), m);
        c.onTouch(v, ev(MotionEvent.ACTION_UP, 0, 10, 10), m);          // quick tap, first one picks
        c.onTouch(v, ev(MotionEvent.ACTION_DOWN, 0, 10, 10), m);
        c.onTouch(v, ev(MotionEvent.ACTION_UP, 0, 10, 10), m);          // quick tap, nothing moved since
        c.onTouch(v, ev(MotionEvent.ACTION_DOWN, 0, 10, 10), m);
        // This move inside the hold time reports nothing but still becomes the reference, so the
        // first held move reports 5 px (15 to 20), not 10.
        c.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 15, 10), m);        // within the hold: nothing
        hold();
        // drag is reported once, right before the first held move of the press.
        c.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 20, 10), m);
        c.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 20, 14), m);
        assertTrue(c.isTouchActive());
        c.onTouch(v, ev(MotionEvent.ACTION_UP, 0, 20, 14), m);          // held: no tap
        assertFalse(c.isTouchActive());
        // A tap after a gesture reports picked as true again.
        c.onTouch(v, ev(MotionEvent.ACTION_DOWN, 0, 10, 10), m);
        c.onTouch(v, ev(MotionEvent.ACTION_UP, 0, 10, 10), m);          // after a gesture it picks anew

        assertEquals(List.of("release", "tap true", "release", "tap false",
                "drag", "move 5.0 0.0 0.0", "move 0.0 4.0 0.0", "release",
                "release", "tap true"), r.calls);
    }

    @Test
    public void fingersGoingDownOrUpDoNotJumpAndTheFingerLeftCarriesOn() {
        GestureController c = new GestureController();
        Recorder r = new Recorder();
        c.setListener(r);
        c.setHoldTimeout(500);
        View v = view();

        // A turn around the centre, then a one-finger move starts from no angle.
        c.onTouch(v, ev(MotionEvent.ACTION_DOWN, 0, 600, 250), ToolMode.FEATURE_ROTATE);
        hold();
        c.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 500, 350), ToolMode.FEATURE_ROTATE);
        c.onTouch(v, ev(MotionEvent.ACTION_UP, 0, 500, 350), ToolMode.FEATURE_ROTATE);
        r.calls.clear();

        ToolMode m = ToolMode.MULTI;
        c.onTouch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100), m);
        hold();
        c.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 110, 100), m);
        // A finger going down reports nothing, so the two-finger reference starts here without a
        // jump.
        c.onTouch(v, ev(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 110, 100, 310, 100), m);
        // The midpoint goes from 210 to 220, giving a move of 10. The span goes from 200 to 220,
        // giving scale 1.10. Scale is relative to the previous event.
        c.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 110, 100, 330, 100), m);          // span 200 -> 220
        // The midpoint moves from 220, 100 to 110, 210 and the line between the fingers turns from
        // horizontal to vertical: move -110 110 with 90 degrees. The span is unchanged, so scale
        // is 1.00.
        c.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 110, 100, 110, 320), m);          // a quarter turn
        c.onTouch(v, ev(pointer(MotionEvent.ACTION_POINTER_UP, 0), 0, 110, 100, 110, 320), m);
        // Finger 1 carries on from its own last position with no angle: move 10 0 0. The held lift
        // then reports release and no tap.
        c.onTouch(v, ev(MotionEvent.ACTION_MOVE, 1, 120, 320), m);
        c.onTouch(v, ev(MotionEvent.ACTION_UP, 1, 120, 320), m);

        assertEquals(List.of("drag", "move 10.0 0.0 0.0",
                "move 10.0 0.0 0.0", "scale 1.10",
                "move -110.0 110.0 90.0", "scale 1.00",
                "move 10.0 0.0 0.0", "release"), r.calls);
    }

    @Test
    public void zoomListenerReportsPanAndIncrementalScaleAroundTheFocus() {
        TransformTouchListener t = new TransformTouchListener();
        List<String> calls = new ArrayList<>();
        t.setListener(new TransformTouchListener.TransformListener() {
            public void onScale(float f, float x, float y, float px, float py) {
                calls.add(String.format("scale %.2f at %.0f %.0f", f, x, y));
            }
            public void onPan(float dx, float dy, float px, float py) {
                calls.add(String.format("pan %.0f %.0f", dx, dy));
            }
        });
        View v = view();
        t.onTouch(v, ev(MotionEvent.ACTION_DOWN, 0, 100, 100));
        // One finger pans by its own delta, here 10, 5.
        t.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 110, 105));
        t.onTouch(v, ev(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 0, 110, 105, 310, 105));
        // The span goes 200 to 220 and then 220 to 242, a factor of 1.10 each time. Each scale is
        // reported at that event's midpoint, 210 and then 211. A midpoint shift during a pinch
        // gives no pan.
        t.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 100, 105, 320, 105));
        t.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 90, 105, 332, 105));
        t.onTouch(v, ev(pointer(MotionEvent.ACTION_POINTER_UP, 1), 0, 90, 105, 332, 105));
        // After the second finger lifts, the first pans from its last position, 90 to 95, with no
        // jump.
        t.onTouch(v, ev(MotionEvent.ACTION_MOVE, 0, 95, 105));
        t.onTouch(v, ev(MotionEvent.ACTION_UP, 0, 95, 105));

        assertEquals(List.of("pan 10 5", "scale 1.10 at 210 105", "scale 1.10 at 211 105", "pan 5 0"), calls);
    }
}
