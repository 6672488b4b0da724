package org.torravia.scene;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.poppytoons.demo.R;

import util.log.Logger;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import org.torravia.FileUtils;
import org.torravia.TransformTouchListener;

/**
 * Handle user interaction with a Scene
 */
public class SceneEditor extends ScenePlayer {
    public enum EditorMode {EDIT, RECORD, ZOOM}

    public enum ToolMode {MULTI, MOVE, RESIZE, OPACITY, FEATURE_ROTATE}

    /**
     * Zoom used for the initial display and by restoreZoom.
     */
    private float optimalZoom;

    private EditorMode editorMode;
    private ToolMode toolMode = ToolMode.MULTI;
    private Stack<Integer> previousFrames = new Stack<>();
    private RectF viewRect = null;
    private Paint selectPaint = new Paint();
    private Boolean touchHandled = false;
    private Boolean waiting = false;
    private int frameAtStart;
    private OverlayRenderer visualAid = new OverlayRenderer();

    private GestureController touchController = new GestureController();
    private TransformTouchListener zoomController;

    public SceneEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        touchController.setListener(new GestureListener());
        zoomController = new TransformTouchListener();
        zoomController.setListener(new ZoomListener());

        // valueOf throws IllegalArgumentException unless the stored string is exactly one of the
        // EditorMode names.
        editorMode = EditorMode.valueOf(FileUtils.getPreferenceString(getContext(),
            R.string.pref_editor_starting_mode_key, R.string.pref_editor_starting_mode_default));

        applyPreferences();
    }

    /**
     * Set the editor mode, ie. ZOOM, EDIT or RECORD
     *
     * @param mode
     */
    private void setEditorMode(EditorMode mode) {
        editorMode = mode;
        Logger.log("editor mode: %s", mode);
    }

    /**
     * Add frame number to a stack so we can undo many times (once per previous frame)
     *
     * @param frame
     */
    private void setPreviousFrame(int frame) {
        int peek = 0;
        try {
            peek = previousFrames.peek();
        } catch (EmptyStackException ignored) {
        } // stack is empty

        // Only frames later than the top are pushed, so the stack rises from bottom to top. An
        // empty stack counts as 0, so frame 0 is never pushed.
        if (frame > peek) {
            previousFrames.push(frame);
        }
    }

    /**
     * Set the tools mode, this determines what happens when the user
     * touches/drags in the EDIT and RECORD modes
     *
     * @param mode
     */
    private void setToolMode(ToolMode mode) {
        toolMode = mode;
        Logger.log("tool mode: %s", mode);
    }

    /**
     * Set waiting variable properly and synchronized
     *
     * @param waiting
     */
    private void setWaiting(Boolean waiting) {
        // Changed under the lock because renderScene reads it while holding that lock.
        synchronized (lock) {
            this.waiting = waiting;
        }
    }

    /**
     * Overridden to create a PlaybackThread that supports the
     * EDIT and RECORD modes
     */
    @Override
    protected void startPlaybackThread() {
        playbackThread = new EditorThread(getContext(), new Handler());
        // The thread starts suspended, so the editor opens paused.
        suspendPlayback();
        Logger.log("thread created");
    }

    @Override
    public void play() {
        // Records where playback began, so getPreviousFrame can return here later.
        setPreviousFrame(getRoundedFrame());
        super.play();
    }

    /**
     * Override to restore SceneEditor state
     *
     * @param savedInstanceState
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        setModes((EditorMode) savedInstanceState.getSerializable("SIS_EDITOR_MODE"),
            (ToolMode) savedInstanceState.getSerializable("SIS_TOOL_MODE"));
        previousFrames = new Stack<>();
        previousFrames.addAll(savedInstanceState.getIntegerArrayList("SIS_PREVIOUS_FRAMES"));
        viewRect = savedInstanceState.getParcelable("SIS_SCENE_RECT");
    }

    /**
     * Get the editor mode
     */
    public EditorMode getEditorMode() {
        return editorMode;
    }

    public int getPreviousFrame() {
        int peek = 0;
        try {
            do {
                // Entries past the current frame are discarded. With [10, 50, 90] and the current
                // frame at 60, 90 and 50 are popped, 50 is returned and [10] is left. An empty
                // stack gives 0.
                peek = previousFrames.pop();
            } while (peek > getRoundedFrame());
        } catch (EmptyStackException ignored) {
            peek = 0; // stack is empty
        }
        return peek;
    }

    /**
     * Get the tool mode
     */
    ToolMode getToolMode() {
        return toolMode;
    }

    /**
     * Override to store SceneEditor state
     *
     * @param outState
     */
    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);

        outState.putSerializable("SIS_EDITOR_MODE", getEditorMode());
        outState.putSerializable("SIS_TOOL_MODE", getToolMode());
        // A Stack iterates from bottom to top, so this list and the addAll in restoreState keep
        // the same top entry.
        outState.putIntegerArrayList("SIS_PREVIOUS_FRAMES", new ArrayList<Integer>(previousFrames));
        outState.putParcelable("SIS_SCENE_RECT", viewRect);
    }

    /**
     * Handle touch. In ZOOM mode the zoom controller handles it; otherwise the gesture
     * controller handles it while holding the lock shared with the EditorThread.
     * <p>
     * If the previous touch has not been drawn by the EditorThread yet, we wait up to a
     * frame time for it, then mark this touch as seen and notify the thread.
     *
     * @param view
     * @param event
     * @return whether the event was consumed
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (getEditorMode()) {
            case ZOOM:
                return zoomController.onTouch(view, event);

            default:
                synchronized (lock) {
                    if (touchHandled) {
                        try {
                            // The previous touch has not been drawn yet, so wait up to one frame
                            // time in milliseconds (40 at 25 fps) for the EditorThread to clear
                            // touchHandled. An interrupt or timeout just lets this touch through.
                            lock.wait(1000 / getFps());
                        } catch (InterruptedException e) {
                        }
                    }

                    Boolean consumeEvent = touchController.onTouch(view, event, getToolMode());
                    // Set under the lock so the EditorThread sees that a touch is pending; it
                    // clears the flag after drawing and notifies back.
                    touchHandled = true;
                    lock.notify();
                    return consumeEvent;
                }
        }
    }

    /**
     * Set the mode of the editor, ie. ZOOM, EDIT, RECORD,
     * and the tool if the editor mode is EDIT or RECORD.
     *
     * @param editMode
     * @param toolMode
     */
    public void setModes(EditorMode editMode, ToolMode toolMode) {
        setEditorMode(editMode);
        // In ZOOM mode the tool mode is left unchanged, so EDIT or RECORD resume with the last
        // tool.
        if (getEditorMode() == EditorMode.ZOOM) return;
        setToolMode(toolMode);
    }

    /**
     * Zoom so the height of the full bounds fits the play rect
     */
    public void zoomToFitHeight() {
        // The reciprocal of the full bounds height: a height of 0.5 gives 2.
        float zoomPercentage = 1.0f / FileUtils.fullBounds.height();
        viewRect = FileUtils.insetRect(getPlayRect(), zoomPercentage);
    }

    /**
     * Zoom to default value
     */
    public void restoreZoom() {
        viewRect = FileUtils.insetRect(getPlayRect(), optimalZoom);
    }

    public void applyPreferences() {
        // Float.parseFloat and Long.parseLong below throw NumberFormatException if the stored
        // preference is not numeric.
        optimalZoom = Float.parseFloat(
            FileUtils.getPreferenceString(
                getContext(),
                R.string.pref_editor_optimal_zoom_key,
                R.string.pref_editor_optimal_zoom_default
            )
        );

        int selectColor = FileUtils.getPreferenceInt(
            getContext(),
            R.string.pref_editor_select_color_key,
            R.color.pref_editor_select_color_default
        );

        visualAid.configure(
            getResources().getDimension(R.dimen.visual_aid_marker_size),
            selectColor
        );

        selectPaint.reset();
        selectPaint.setColor(selectColor);
        selectPaint.setStyle(Paint.Style.STROKE);
        float width = getResources().getDimension(R.dimen.selection_line_width);
        selectPaint.setStrokeWidth(width);
        // The dash pattern draws twice the line width and skips one width: width 3 gives 6 on and
        // 3 off.
        selectPaint
            .setPathEffect(new DashPathEffect(new float[]{width * 2, width}, 1));
        selectPaint.setAntiAlias(true);

        long speed =
            Long.parseLong(FileUtils.getPreferenceString(
                    getContext(),
                    R.string.pref_editor_select_speed_key,
                    R.string.pref_editor_select_speed_default
                )
            );
        touchController.setHoldTimeout(speed);
    }

    private class EditorThread extends PlaybackThread {
        public EditorThread(Context context, Handler handler) {
            super(context, handler);
            setName("EditorThread");
        }

        @Override
        protected void renderScene(Canvas canvas) {
            synchronized (lock) {
                // if no touch is pending while a gesture is in progress
                if (!touchHandled && waiting) {
                    try {
                        // wait for a frame time
                        lock.wait(1000 / getFps());
                    } catch (InterruptedException e) {
                    }
                }

                if (playbackMode == PlaybackMode.PLAY) {
                    advanceAndCheckEnd();
                }

                // Computed on first draw when no rect was restored or set by zooming.
                if (viewRect == null) {
                    viewRect = FileUtils.insetRect(getPlayRect(), optimalZoom);
                }

                if (scene != null && canvas != null) {
                    scene.draw(getRoundedFrame(), canvas, viewRect, selectPaint);
                }

                // Draw an overlay on the screen
                if (touchController.isTouchActive() && !touchController.isWithinHoldWindow()) {
                    visualAid.draw(canvas, getToolMode());
                }

                // Mark that we're done
                touchHandled = false;
                lock.notify();
            }
        }

        @Override
        protected void advanceAndCheckEnd() {
            setCurrentFrame(advanceFrame());

            if (getEditorMode() == EditorMode.RECORD) {
                // Recording past the last frame adds three seconds of frames: 75 at 25 fps.
                if (getRoundedFrame() > scene.getFrameCount()) {
                    // add three seconds to scene length
                    final int newFrameCount = scene.getFrameCount() + Math.round(getFps() * 3);
                    scene.setFrameCount(newFrameCount);
                    // notify the listener that the scene was extended
                    if (listener != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSceneEnded();
                            }
                        });
                }
            }
        }
    }

    private class GestureListener implements GestureController.GestureListener {
        @Override
        public void onDragStart() {
            // store the frame number at the start of each animation operation
            frameAtStart = getRoundedFrame();
            // tell the scene where the animation operation was started
            scene.setSelectedStartFrame(frameAtStart);
            // let the editor thread wait for touches
            setWaiting(true);

            if (getEditorMode() == EditorMode.RECORD) play();
        }

        @Override
        public void onRelease() {
            // Cleared before pausing so the renderer stops waiting for touches.
            setWaiting(false);
            pause();
        }

        @Override
        public void onTap(float x, float y, boolean newElement) {
            // Selecting only happens in EDIT or while paused, so a recording drag keeps its
            // selection.
            if (getEditorMode() == EditorMode.EDIT || playbackMode == PlaybackMode.PAUSE) {
                if (newElement) scene.deselectAll();

                // Touch position as a fraction of viewRect: with left 100 and width 800, x = 500
                // gives 0.5.
                float xPercentage = (x - viewRect.left) / viewRect.width();
                float yPercentage = (y - viewRect.top) / viewRect.height();
                scene.selectElementAt(getRoundedFrame(), xPercentage, yPercentage);
            }
        }

        @Override
        public void onOpacityChange(float dv) {
            int frame = getRoundedFrame();
            // In RECORD, changes are written only after playback has moved past the frame where
            // the gesture started; EDIT always writes at the current frame.
            if (getEditorMode() == EditorMode.EDIT
                || frameAtStart != frame)
                scene.setSelectedAlpha(frame, dv);
        }

        @Override
        public void onMove(float deltaX, float deltaY, float rotation) {
            float xPercentage = deltaX / viewRect.width();
            float yPercentage = deltaY / viewRect.height();
            int frame = getRoundedFrame();
            if (getEditorMode() == EditorMode.EDIT
                || frameAtStart != frame)
                scene.transformSelected(frame, xPercentage, yPercentage, rotation);
        }

        @Override
        public void onRotate(float deg) {
            int frame = getRoundedFrame();
            if (getEditorMode() == EditorMode.EDIT
                || frameAtStart != frame)
                scene.setSelectedRotation(frame, deg);
        }

        @Override
        public void onScale(float size) {
            int frame = getRoundedFrame();
            if (getEditorMode() == EditorMode.EDIT
                || frameAtStart != frame)
                scene.setSelectedScale(frame, size);
        }
    }

    private class ZoomListener implements TransformTouchListener.TransformListener {
        private RectF mapToPlayRect(RectF rect) {
            // fullBounds is given as fractions of the rect: with rect left 0 and width 1000, a
            // fullBounds left of -0.1 maps to -100.
            float left = rect.left + FileUtils.fullBounds.left * rect.width();
            float top = rect.top + FileUtils.fullBounds.top * rect.height();
            float right = rect.left + FileUtils.fullBounds.right * rect.width();
            float bottom = rect.top + FileUtils.fullBounds.bottom * rect.height();
            return new RectF(left, top, right, bottom);
        }

        private RectF clampToPlayRect(RectF rect) {
            RectF clampedRect = mapToPlayRect(rect);

            // shift the rect back when its mapping does not cover the play rectangle
            if (!clampedRect.contains(getPlayRect())) {
                float compensateX, compensateY;
                compensateX = getPlayRect().left - clampedRect.left;
                compensateY = 0;
                if (compensateX > 0) {
                    compensateX = getPlayRect().right - clampedRect.right;
                    if (compensateX < 0) compensateX = 0;
                }
                compensateY = getPlayRect().top - clampedRect.top;
                if (compensateY > 0) {
                    compensateY = getPlayRect().bottom - clampedRect.bottom;
                    if (compensateY < 0) compensateY = 0;
                }
                rect = FileUtils.offsetRect(rect, new PointF(compensateX, compensateY));
            }

            return rect;
        }

        @Override
        public void onScale(float scaleFactor, float focalX, float focalY, float deltaX, float deltaY) {
            // Subtract 1 from the scale factor so it represents how much to adjust the scene
            // (we are working in percentages now, not pixels).
            float adjustment = scaleFactor - 1;
            // Come up with the difference relative from the zoom focus point, to the center
            float differenceX = adjustment * (viewRect.centerX() - focalX);
            // With scaleFactor 1.1, center 500 and focal 300, differenceX is 0.1 * 200 = 20,
            // keeping the focal point roughly fixed.
            float differenceY = adjustment * (viewRect.centerY() - focalY);
            // create the new viewRect by scaling it and offsetting it by the difference
            RectF newViewRect = FileUtils.insetRect(
                viewRect,
                scaleFactor
            );
            newViewRect = FileUtils.offsetRect(newViewRect, new PointF(differenceX, differenceY));

            // accept the new rect only if its mapping is larger than the play rect
            RectF mappedRect = mapToPlayRect(newViewRect);
            // this ratio stops zooming out
            float ratio = newViewRect.height() / getPlayRect().height();

            // The view rect must stay under four times the play rect height, and its mapping must
            // cover more than the play rect on both axes; otherwise this scale step is ignored and
            // viewRect is unchanged.
            if (ratio < 4
                && mappedRect.width() > getPlayRect().width()
                && mappedRect.height() > getPlayRect().height()) {
                viewRect = clampToPlayRect(newViewRect);
            }
        }

        @Override
        public void onPan(float deltaX, float deltaY, float focalX, float focalY) {
            RectF newViewRect = FileUtils.offsetRect(viewRect, new PointF(deltaX, deltaY));
            // Every pan is clamped, so the play rect stays covered after each drag.
            viewRect = clampToPlayRect(newViewRect);
        }
    }
}
