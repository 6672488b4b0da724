/*
 * Turns touch events into pan and pinch-zoom callbacks for a TransformListener. handleTouch routes
 * each event by whether the inherited second-pointer id is set, and both paths report only the
 * change since the previous event, keeping that previous value in the inherited lastX, lastY and
 * lastSpan. Each callback also carries the inherited pivotX and pivotY.
 */
package org.torravia;

import android.view.MotionEvent;

public class TransformTouchListener extends BaseTouchHandler {

    @Override
    protected void handleTouch(MotionEvent event) {
        // without a second pointer the gesture pans, otherwise it zooms
        if (getSecondPointerId() == -1)
            handlePan(event);
        else
            handleZoom(event);
    }

    public interface TransformListener {
        void onScale(float factor, float x, float y, float px, float py);

        void onPan(float dx, float dy, float px, float py);
    }

    /**
     * Deltas are relative to the previous event. Resetting on ACTION_POINTER_UP moves the baseline
     * to the new focus, so lifting a finger does not make the pan jump.
     */
    void handlePan(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastX = getFocusX(event);
                lastY = getFocusY(event);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = getFocusX(event);
                float y = getFocusY(event);
                float dx = x - lastX;
                float dy = y - lastY;
                lastX = x;
                lastY = y;
                if (listener != null)
                    listener.onPan(dx, dy, pivotX, pivotY);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastX = getFocusX(event);
                lastY = getFocusY(event);
                break;
        }
    }

    /**
     * factor is incremental, the ratio to the previous span: going from 200 to 220 px gives 1.1.
     * ACTION_POINTER_DOWN and ACTION_POINTER_UP reset lastSpan so a change in pointer count does
     * not yield a spurious factor.
     */
    void handleZoom(MotionEvent event) {
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float span = getSpan(event);
                float factor = span / lastSpan;
                lastSpan = span;
                float x = getFocusX(event);
                float y = getFocusY(event);
                if (listener != null)
                    listener.onScale(factor, x, y, pivotX, pivotY);
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = getSpan(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                lastSpan = getSpan(event);
                break;
        }
    }

    /**
     * May be null; both handlers then skip their callbacks.
     */
    public void setListener(TransformListener transformListener) {
        this.listener = transformListener;
    }

    private TransformListener listener;
}
