/*
 * Turns raw touch events into GestureListener callbacks and picks the gesture handlers by the
 * ToolMode that the caller passes with each event to onTouch. handleTouch first updates press
 * state, then checks for a tap, then runs the handlers for the mode. All the handlers share the
 * position, angle and span baselines kept between events. A window of holdTimeout measured from
 * each ACTION_DOWN splits the output: a release inside it is a tap, and movement callbacks are
 * suppressed until it has passed.
 */
package org.torravia.scene;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import util.log.Logger;

import org.torravia.BaseTouchHandler;

/**
 * Turns touch events into GestureListener callbacks according to the ToolMode passed with each
 * event. Taps are reported only within holdTimeout of the last ACTION_DOWN, gestures only after it.
 */
public class GestureController extends BaseTouchHandler
{
    public interface GestureListener
    {
        void onRotate(float deg);

        void onScale(float size);

        void onMove(float dx, float dy, float dDeg);

        void onOpacityChange(float dv);

        void onTap(float x, float y, boolean picked);

        void onRelease();

        void onDragStart();
    }

    /**
     * Set by onTouch before every dispatch; handleTouch switches on it, so it must not be null
     * when an event arrives.
     */
    private SceneEditor.ToolMode mode;

    private GestureListener listener;

    /**
     * Milliseconds, and 0 until setHoldTimeout is called; with 0 isWithinHoldWindow is always
     * false, so no tap is reported and no gesture is held back.
     */
    private long holdTimeout;
    private long downTime;
    private boolean pressed = false;
    /**
     * Set by every gesture callback and cleared by each reported tap, so onTap receives whether
     * any gesture fired since the previous tap; it starts true, so the first tap reports true.
     */
    private boolean moved = true;

    /**
     * Degrees between -180 and 180 of the tracked pointer around the view centre; a pointer
     * straight right of centre gives 0 and one straight below gives 90, since screen y grows
     * downward. A missing pointer returns the stored angle, which gives a zero delta.
     */
    private float angleOf(MotionEvent event)
    {
        int pointerIndex = event.findPointerIndex(getPointerId());
        if (pointerIndex < 0)
        {
            return this.lastAngle;
        }
        float x = event.getX(pointerIndex) - viewWidth / 2;
        float y = event.getY(pointerIndex) - viewHeight / 2;
        return (float) (Math.atan2(y, x) * 180. / Math.PI);
    }

    /**
     * onDragStart fires at most once per press, on the first move after the hold window.
     */
    private void handleTouchState(MotionEvent event)
    {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                downTime = SystemClock.uptimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                if (listener != null && pressed && !isWithinHoldWindow())
                {
                    listener.onDragStart();
                    pressed = false;
                }
                break;

            // onRelease fires on every final up, tap or not; pressed is reset only by the next
            // ACTION_DOWN.
            case MotionEvent.ACTION_UP:
                if (listener != null)
                {
                    listener.onRelease();
                }
                break;
        }
    }

    @Override
    protected void handleTouch(MotionEvent event)
    {
        handleTouchState(event);
        // State and tap handling run in every mode; modes not named in the switch get only these
        // two.
        handleTap(event); // tap before gestures

        switch (mode)
        {
            case OPACITY:
                handleOpacityDrag(event);
                break;
            case MOVE:
                handlePan(event);
                break;
            case RESIZE:
                handleResize(event);
                break;
            case FEATURE_ROTATE:
                handleRotate(event);
                break;
            // Both handlers see the same event, so one move can produce onMove and onScale
            // together.
            case MULTI:
                handlePan(event);
                handleResize(event);
                break;
        }
    }

    void handlePan(MotionEvent event)
    {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            // DOWN and both POINTER cases reset the baselines, so a change in pointer count, which
            // shifts the focus point, is not reported as a jump.
            case MotionEvent.ACTION_DOWN:
                lastX = getFocusX(event);
                lastY = getFocusY(event);
                lastAngle = pointerAngle(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                lastX = getFocusX(event);
                lastY = getFocusY(event);
                lastAngle = pointerAngle(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                lastX = getFocusX(event);
                lastY = getFocusY(event);
                lastAngle = pointerAngle(event);
                break;

            case MotionEvent.ACTION_MOVE:
                float tempX = getFocusX(event);
                float tempY = getFocusY(event);
                float tempAng = pointerAngle(event);

                float dx = tempX - lastX;
                float dy = tempY - lastY;
                float dd = tempAng - lastAngle;
                // The baselines below advance even when nothing is reported, so movement inside
                // the hold window is dropped rather than delivered in one burst later.
                if (listener != null && !isWithinHoldWindow())
                {
                    listener.onMove(dx, dy, dd);
                    moved = true;
                }

                lastX = tempX;
                lastY = tempY;
                lastAngle = tempAng;
                break;
        }
    }

    void handleOpacityDrag(MotionEvent event)
    {
        int action = event.getAction();
        // When the tracked pointer is missing from the event, nothing happens and lastX is left
        // unchanged.
        int pointerIndex = event.findPointerIndex(getPointerId());
        if (pointerIndex < 0)
        {
            return;
        }

        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX(pointerIndex);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX(pointerIndex);
                // Normalised by view width and scaled by 1.5: on a 1000 px view a 100 px drag
                // right gives 0.15 and a full-width drag gives 1.5; leftward drags are negative.
                float dx = (x - lastX) * 1.5f / viewWidth;
                if (listener != null && !isWithinHoldWindow())
                {
                    listener.onOpacityChange(dx);
                    moved = true;
                }
                lastX = x;
                break;
        }
    }

    void handleResize(MotionEvent event)
    {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            // The span baseline is retaken whenever a pointer joins or leaves, and moves with a
            // single pointer are skipped below.
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = getSpan(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpan = getSpan(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (getSecondPointerId() == -1) return;
                float span = getSpan(event);
                // Ratio to the previous move, not to the start of the pinch: spans 200 then 220
                // give 1.1, and each ratio is delivered in turn.
                float size = span / lastSpan;

                if (listener != null && !isWithinHoldWindow())
                {
                    listener.onScale(size);
                    moved = true;
                }
                lastSpan = span;
                Logger.d("orig: %f, size: %f, scale: %f", span, lastSpan, size);
                break;
        }
    }

    void handleRotate(MotionEvent event)
    {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                lastAngle = angleOf(event);
                break;
            case MotionEvent.ACTION_MOVE:
                float tempAng = angleOf(event);
                float dd = tempAng - lastAngle;
                if (listener != null && !isWithinHoldWindow())
                {
                    listener.onRotate(dd);
                    moved = true;
                }
                lastAngle = tempAng;
                break;
        }
    }

    void handleTap(MotionEvent event)
    {
        int action = event.getAction();
        int pointerIndex = event.findPointerIndex(getPointerId());
        if (pointerIndex < 0)
        {
            return;
        }
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_UP:
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                // Only a release inside the hold window counts as a tap, reported at the tracked
                // pointer's position.
                if (listener != null && isWithinHoldWindow())
                {
                    listener.onTap(x, y, moved);
                    moved = false;
                }
                break;
        }
    }

    public Boolean isWithinHoldWindow()
    {
        // Uptime is monotonic, so delta is never negative; with holdTimeout 300, an event 250 ms
        // after down returns true and one 300 ms after returns false.
        long delta = SystemClock.uptimeMillis() - downTime;
        if (delta < holdTimeout)
        {
            return true;
        }
        return false;
    }

    /**
     * mode is stored before dispatch because touch handling reads it; the result is whatever
     * dispatch returns.
     */
    public boolean onTouch(View view, MotionEvent event, SceneEditor.ToolMode mode)
    {
        this.mode = mode;
        return super.dispatch(view, event);
    }

    void setListener(GestureListener listener)
    {
        this.listener = listener;
    }

    public void setHoldTimeout(long timeout)
    {
        this.holdTimeout = timeout;
    }
}
