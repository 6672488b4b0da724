package org.torravia;

import android.os.AsyncTask;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Loads something for one adapter position off the UI thread and hands it to a view in
 * onPostExecute. ImageAdapter.startTask tags the view with its task, so a recycled view that has
 * been given a newer task makes this one stale.
 */
public abstract class ViewLoadTask extends AsyncTask<Void, Void, Object> {

    protected final int position;

    /**
     * Weak, so a task still running does not keep a view of a closed screen alive.
     */
    protected final WeakReference<View> viewRef;

    public ViewLoadTask(int position, View view) {
        this.position = position;
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * The task the view is tagged with, or null if it has none.
     */
    public static ViewLoadTask fromView(View view) {
        Object tag = view.getTag();
        return tag instanceof ViewLoadTask ? (ViewLoadTask) tag : null;
    }

    public int getPosition() {
        return position;
    }

    /**
     * True when the view is gone or has since been given another task.
     */
    protected boolean isStale() {
        View view = viewRef.get();
        return view == null || fromView(view) != this;
    }
}
