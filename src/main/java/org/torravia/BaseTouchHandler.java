package org.torravia;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tracks up to two pointers of a touch gesture and hands each event to handleTouch. The first
 * finger down is the primary pointer and the next one the second; when one of them lifts, a finger
 * still down takes its place. Focus, span and angle are measured over the tracked pointers.
 */
public abstract class BaseTouchHandler implements View.OnTouchListener {

    protected float lastX;
    protected float lastY;
    protected float lastSpan;
    protected float lastAngle;
    /**
     * Focus point where the current set of pointers went down.
     */
    protected float pivotX;
    protected float pivotY;
    protected int viewWidth;
    protected int viewHeight;

    private int pointerId = -1;
    private int secondPointerId = -1;
    private boolean touchActive = false;

    protected abstract void handleTouch(MotionEvent event);

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return dispatch(view, event);
    }

    /**
     * Updates the tracked pointers before handleTouch sees the event, so a pointer going down or up
     * is already counted (or no longer counted) by the handler. After ACTION_UP or ACTION_CANCEL
     * nothing is tracked.
     */
    public boolean dispatch(View view, MotionEvent event) {
        viewWidth = view.getWidth();
        viewHeight = view.getHeight();

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                secondPointerId = -1;
                touchActive = true;
                setPivot(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (secondPointerId == -1) {
                    secondPointerId = event.getPointerId(event.getActionIndex());
                    setPivot(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int liftedId = event.getPointerId(event.getActionIndex());
                if (liftedId == pointerId) {
                    pointerId = secondPointerId != -1 ? secondPointerId : otherPointerId(event, liftedId, -1);
                    secondPointerId = otherPointerId(event, liftedId, pointerId);
                    setPivot(event);
                } else if (liftedId == secondPointerId) {
                    secondPointerId = otherPointerId(event, liftedId, pointerId);
                    setPivot(event);
                }
                break;
        }

        handleTouch(event);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pointerId = -1;
            secondPointerId = -1;
            touchActive = false;
        }
        return true;
    }

    /**
     * Id of a pointer in the event other than the two given, or -1 if there is none.
     */
    private int otherPointerId(MotionEvent event, int excludedId, int trackedId) {
        for (int i = 0; i < event.getPointerCount(); ++i) {
            int id = event.getPointerId(i);
            if (id != excludedId && id != trackedId)
                return id;
        }
        return -1;
    }

    private void setPivot(MotionEvent event) {
        pivotX = getFocusX(event);
        pivotY = getFocusY(event);
    }

    protected int getPointerId() {
        return pointerId;
    }

    /**
     * @return the id of the second tracked pointer, or -1 while only one finger is down.
     */
    protected int getSecondPointerId() {
        return secondPointerId;
    }

    /**
     * Midpoint of the two tracked pointers, or the primary pointer alone.
     */
    protected float getFocusX(MotionEvent event) {
        int first = event.findPointerIndex(pointerId);
        int second = event.findPointerIndex(secondPointerId);
        if (first < 0)
            return event.getX();
        if (second < 0)
            return event.getX(first);
        return (event.getX(first) + event.getX(second)) / 2;
    }

    protected float getFocusY(MotionEvent event) {
        int first = event.findPointerIndex(pointerId);
        int second = event.findPointerIndex(secondPointerId);
        if (first < 0)
            return event.getY();
        if (second < 0)
            return event.getY(first);
        return (event.getY(first) + event.getY(second)) / 2;
    }

    /**
     * Distance between the two tracked pointers, 0 with one pointer.
     */
    protected float getSpan(MotionEvent event) {
        int first = event.findPointerIndex(pointerId);
        int second = event.findPointerIndex(secondPointerId);
        if (first < 0 || second < 0)
            return 0;
        float dx = event.getX(second) - event.getX(first);
        float dy = event.getY(second) - event.getY(first);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Angle in degrees of the line from the primary to the second pointer, from -180 to 180; 0 with
     * one pointer.
     */
    protected float pointerAngle(MotionEvent event) {
        int first = event.findPointerIndex(pointerId);
        int second = event.findPointerIndex(secondPointerId);
        if (first < 0 || second < 0)
            return 0;
        float dx = event.getX(second) - event.getX(first);
        float dy = event.getY(second) - event.getY(first);
        return (float) (Math.atan2(dy, dx) * 180. / Math.PI);
    }

    /**
     * @return true from ACTION_DOWN until the last finger lifts.
     */
    public boolean isTouchActive() {
        return touchActive;
    }
}
