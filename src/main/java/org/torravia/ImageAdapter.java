/*
 * Base list adapter that shows images from an ImageStore, decoding them off the UI thread on one
 * pool shared by every adapter. Subclasses call needsReload to see whether a row view already has
 * a live task for its position. If not, they call startTask, which tags the view with a task and
 * runs it. LoadTask asks the store for frames in the background and then sets an animation, a
 * still bitmap or the store's placeholder on the view. notifyDataSetChanged cancels all tracked
 * tasks, reloads the store and then notifies the optional listener.
 */
package org.torravia;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import util.log.Logger;

import org.torravia.decoder.AnimationFrames;

import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ImageAdapter extends BaseAdapter {

    public static interface Listener {

        void onChanged();
    }

    protected Activity activity;

    protected ImageStore store;

    private Listener listener;

    /**
     * Static, so every adapter instance shares it. It has five core and five maximum threads, and
     * the unbounded queue makes extra tasks wait rather than be rejected.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 10, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Used as a weak set of started tasks so they can be cancelled together; a task no longer
     * referenced elsewhere drops out on its own.
     */
    private WeakHashMap<ViewLoadTask, Void> tasks = new WeakHashMap<>();

    public ImageAdapter(Activity activity, ImageStore store) {

        this.activity = activity;
        this.store = store;
    }

    private void clearTasks() {

        Logger.log("Clearing all tasks: %d", tasks.size());

        for (ViewLoadTask v : tasks.keySet()) {
            v.cancel(true);
        }
        tasks.clear();
    }

    /**
     * Returns false only when the view's task is for the same position and not cancelled. Any
     * other task on a recycled view is cancelled so it cannot fill the view with an old row.
     */
    protected boolean needsReload(int position, View view) {

        ViewLoadTask task = ViewLoadTask.fromView(view);

        if (task != null) {
            if (position == task.getPosition() && !task.isCancelled()) {
                return false;
            }
            task.cancel(true);
        }

        return true;
    }

    public ImageStore getStore() {
        return store;
    }

    /**
     * A retained adapter outlives its activity, so each new host hands itself in here.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void startTask(ViewLoadTask task, View view) {

        // The tag is set before execution so that a later needsReload on this view finds the task.
        view.setTag(task);
        tasks.put(task, null);
        task.executeOnExecutor(executor);
        Logger.log("active threads: " + executor.getActiveCount());
    }

    @Override
    public int getCount() {
        return store.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are just their positions; callers read images through the store.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {

        // Tasks are cancelled before the store reloads, since running loads would otherwise read
        // positions against the new entry list.
        clearTasks();
        store.reload();
        super.notifyDataSetChanged();

        if (listener != null)
            listener.onChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class LoadTask extends ViewLoadTask {

        private int size;

        private boolean animated;

        public LoadTask(int position, ImageView view, int size, boolean animated) {
            super(position, view);
            this.size = size;
            this.animated = animated;
        }

        @Override
        protected AnimationFrames doInBackground(Void... voids) {
            return store.load(position, size, animated);
        }

        @Override
        protected void onPostExecute(Object o) {

            // Results that isStale rejects are dropped so they never reach the view.
            if (isStale()) return;

            ImageView v = (ImageView) viewRef.get();
            // A null result from the store means no frames were produced, so the shared gray
            // placeholder is shown instead.
            if (o != null) {
                AnimationFrames frames = (AnimationFrames) o;
                // Animated tasks start the built drawable at once; still tasks show only the first
                // frame.
                if (animated) {
                    AnimationDrawable anim = frames.toAnimationDrawable();
                    v.setImageDrawable(anim);
                    anim.start();
                } else {
                    v.setImageBitmap(frames.getFirstBitmap());
                }
            } else {
                v.setImageBitmap(store.getPlaceholder(size));
            }
        }
    }

}
