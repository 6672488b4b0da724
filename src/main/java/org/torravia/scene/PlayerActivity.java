/*
 * Hosts a ScenePlayer with a seek bar and progress bar and loads content through ProgressTasks run
 * one at a time from a FIFO queue. While tasks run, touch and playback are suspended, and the
 * progress bar appears only if a chain lasts over 500 ms. An existing scene in the Animator
 * singleton is reused; otherwise LoadSceneTask builds one from the temp directory or intent
 * extras. Frame events move the seek bar, user drags on it move the player, and a dirty scene is
 * saved on stop.
 */
package org.torravia.scene;

import android.content.Intent;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.poppytoons.demo.R;

import util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.torravia.Animator;
import org.torravia.FileUtils;
import org.torravia.decoder.ImageSourceFactory;
import org.torravia.dialogs.DialogLauncher;
import org.torravia.files.XmlFormat;

public class PlayerActivity extends AppCompatActivity
{
    protected SeekBar seekBar;
    protected ProgressBar progressBar;
    /**
     * The head is the task currently running; the others wait and are started one by one from
     * onPostExecute.
     */
    private LinkedList<ProgressTask> taskQueue = new LinkedList<ProgressTask>();
    private Handler handler = new Handler();
    /**
     * True from the first onPreExecute of a chain until the queue drains, so the progress delay is
     * posted once per chain, not once per task.
     */
    private boolean taskRunning;

    protected DialogLauncher dialogLauncher;
    protected ScenePlayer player;

    // Asynchronous task setup
    // - - - - - - - - - - - - - - - - - - - - - - - - - - -

    protected class ProgressTask extends AsyncTask<Void,Void,Boolean>
    {
        /**
         * Read by subclasses in doInBackground; null for LoadImagesTask.
         */
        protected Intent intent;

        public ProgressTask(Intent intent)
        {
            this.intent = intent;
        }

        private void showProgress()
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) { return null; }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);

            // This task, at the head, is removed before the next one starts; the result value is
            // not used here.
            taskQueue.poll(); // remove this one

            ProgressTask next = taskQueue.peek();
            if (next != null)
            {
                Logger.d("onPostExecute: starting new task");
                next.execute();
            }
            else
            {
                Logger.d("onPostExecute: finishing task");
                // Drops the pending showProgress when the chain finished before its 500 ms delay.
                handler.removeCallbacksAndMessages(null);
                taskRunning = false;
                progressBar.setVisibility(View.GONE);
                player.resumePlayback();
                player.enableTouchControl(true);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // A cancelled AsyncTask skips doInBackground and onPostExecute, so the task ends here as
            // a failed one, which takes it off the queue. Touch and playback are only changed
            // after this check.
            if (!FileUtils.ensureStorage(PlayerActivity.this))
            {
                cancel(true);
                // For a LoadSceneTask this calls its override, which shows the load error and
                // closes the player.
                onPostExecute(false);
                return;
            }

            player.enableTouchControl(false);
            player.suspendPlayback();

            if (!taskRunning)
            {
                taskRunning = true;
                handler.postDelayed(() -> showProgress(), 500);
            }
        }
    }

    protected class LoadImagesTask extends ProgressTask
    {
        public LoadImagesTask()
        {
            super(null);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Thread.currentThread().setName("LoadImagesTask running");
            boolean success = false;
            try
            {
                loadImages();
                success = true;
            }
            catch (Exception ex)
            {
                // doInBackground runs on a worker thread, so the toast is posted to the UI thread;
                // the false result still advances the queue through the base onPostExecute.
                runOnUiThread(() -> Toast.makeText(PlayerActivity.this,
                        R.string.could_not_load, Toast.LENGTH_SHORT).show());
            }
            Thread.currentThread().setName("LoadImagesTask");
            return success;
        }
    }

    protected class LoadSceneTask extends ProgressTask
    {
        public LoadSceneTask(Intent intent)
        {
            super(intent);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Thread.currentThread().setName("LoadSceneTask running");
            boolean success = false;
            try
            {
                loadScene(intent);
                success = true;
            }
            catch (Exception ex)
            {
            }
            Thread.currentThread().setName("LoadSceneTask");
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // On success the loaded scene is saved before the queue advances; on failure super is
            // not called, and the base closePlayer ends the activity and empties the queue through
            // cancelAllTasks.
            if (result)
            {
                saveScene();
                super.onPostExecute(result);
            }
            else
            {
                Toast.makeText(PlayerActivity.this, R.string.could_not_load, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                closePlayer();
            }
        }
    }

    protected class LoadSpritesTask extends ProgressTask
    {
        public LoadSpritesTask(Intent intent)
        {
            super(intent);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Thread.currentThread().setName("LoadSpritesTask running");
            boolean success = false;
            try
            {
                loadSprites(player.getScene(),intent);
                success = true;
            }
            catch (Exception ex)
            {
                runOnUiThread(() -> Toast.makeText(PlayerActivity.this,
                        R.string.error_adding_images, Toast.LENGTH_SHORT).show());
            }
            Thread.currentThread().setName("LoadSpritesTask");
            return success;
        }
    }

    private void cancelAllTasks()
    {
        Logger.d("cancelAllTasks");
        // Only the head can have been started, so only it is cancelled; waiting tasks are just
        // dropped.
        AsyncTask task = taskQueue.poll();
        taskQueue.clear();
        if (task != null)
        {
            task.cancel(true);
        }
    }

    private void showNoImagesToast()
    {
        Toast.makeText(this,getString(R.string.editor_toast_no_images_selected), Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the LoadSceneTask worker thread. A new scene named with the next free file name is
     * filled from the first source that applies: a non-empty temp directory, then the SCENE_FILE,
     * IMAGE_FILES or BACKGROUND_FILE extra; with none it stays empty. It is then set on both the
     * player and Animator.
     */
    private void loadScene(Intent fromIntent)
    {
        Logger.d("loading: scene");
        File file = FileUtils.nextFileName(FileUtils.getSavedDir(), getString(R.string.default_scene_filename), ".scene");
        Scene scene = new Scene(file);
        if (!FileUtils.isTempDirEmpty())
        {
            XmlFormat.loadScene(scene, null);
        }
        else if (FileUtils.hasExtra(fromIntent, "SCENE_FILE"))
        {
            Bundle b = fromIntent.getExtras();
            XmlFormat.loadScene(scene, new File(b.getString("SCENE_FILE")));
        }
        else if (FileUtils.hasExtra(fromIntent, "IMAGE_FILES"))
        {
            loadSprites(scene,fromIntent);
        }
        else if (FileUtils.hasExtra(fromIntent, "BACKGROUND_FILE"))
        {
            loadBackground(scene,fromIntent);
        }
        player.setScene(scene);
        Animator.getInstance().setScene(scene);
    }

    private void loadSprites(Scene scene, Intent fromIntent)
    {
        Logger.d("loading: sprites");
        // Layers go left to right from x 0 in steps of 0.15: placed x values run 0 to 0.9, seven
        // per row, then x passes 1 and a row starts 0.3 lower. Rows sit at y 0.15, 0.45 and 0.75;
        // the next would be 1.05, so placement wraps to the top row and later images overlap
        // earlier ones.
        float x = 0f, y = 0.15f;

        ArrayList<String> files = getImageFiles(fromIntent);
        if (files == null)
        {
            // Called from a worker thread, so the toast is posted to the UI thread; the scene is
            // left unchanged.
            runOnUiThread(() -> showNoImagesToast());
            return;
        }
        for (String filename : files)
        {
            File file = new File(filename);
            // Each image becomes a layer at scale 0.3 that starts at the player's current rounded
            // frame.
            scene.addElement(new SceneLayer(player.getRoundedFrame(),
                ImageSourceFactory.create(file, FileUtils.getMemoryClassMb()),
                    x, y, 0.3f));
            x += 0.15f;
            if (x > 1f)
            {
                y += 0.3f;
                x = 0;
            }
            if (y > 1f)
            {
                // start again from the top row
                y = 0.15f;
            }
        }
        scene.selectLastElement();
        loadImages();
    }

    protected void saveScene()
    {
        // Nothing is saved and the seek range is not updated when storage is unavailable.
        if (!FileUtils.ensureStorage(this))
        {
            return;
        }
        XmlFormat.saveScene(player.getScene());
        updateSeekMax();
    }

    protected void closePlayer()
    {
        cancelAllTasks();

        // Cleared so that onStop, which saves only dirty scenes, does not save it again.
        player.getScene().markDirty(false);

        if (FileUtils.ensureStorage(this))
        {
            FileUtils.clearTemp();
        }
        finish();
    }

    protected String getBackgroundFile(Intent fromIntent)
    {
        Bundle extras = fromIntent.getExtras();
        return (extras != null) ? extras.getString("BACKGROUND_FILE") : null;
    }

    protected ArrayList<String> getImageFiles(Intent fromIntent)
    {
        Bundle extras = fromIntent.getExtras();
        ArrayList<String> files = (extras != null) ? extras.getStringArrayList("IMAGE_FILES") : null;
        // An empty list becomes null, so callers only need to test for null.
        return (files != null && files.size() > 0) ? files : null;
    }

    protected void loadBackground(Scene scene, Intent fromIntent)
    {
        String filename;
        if ((filename = getBackgroundFile(fromIntent)) != null)
        {
            File file = new File(filename);
            // The background is centred at 0.5, 0.5 with scale 1.1 and selected; without the extra
            // nothing changes.
            scene.setBackgroundLayer(new SceneBackgroundLayer(
                ImageSourceFactory.create(file, FileUtils.getMemoryClassMb()),
                0.5f, 0.5f, 1.1f));
            scene.setBackgroundSelected(true);
            loadImages();
        }
    }

    protected void loadImages()
    {
        Scene scene = player.getScene();
        // Images load only once the player reports a play rectangle; without one this only logs a
        // warning.
        RectF rect = player.getPlayRect();
        if (rect != null)
        {
            Logger.d("loading: images");
            try
            {
                scene.trimToMemory(rect);
            }
            catch (OutOfMemoryError oom)
            {
                // On running out of memory the scene is saved and removed from Animator before the
                // error is rethrown; being an Error, it passes the tasks' catch (Exception)
                // blocks.
                XmlFormat.saveScene(scene);
                Animator.getInstance().setScene(null);
                throw oom;
            }
        }
        else
        {
            Logger.w("loading: images not loaded (null playrect)");
        }
    }

    protected void initViews()
    {
        // Must run before any use of player, seekBar or progressBar.
        setContentView(R.layout.player);
        player = (ScenePlayer)findViewById(R.id.player_surface);
        seekBar = (SeekBar)findViewById(R.id.player_seekbar);
        progressBar = (ProgressBar)findViewById(R.id.player_progress);
    }

    protected void runTask(ProgressTask task)
    {
        Logger.d("runTask: %s (%d)", task.getClass().getSimpleName(), taskQueue.size());

        // Emptiness is checked before the offer: only a task added to an empty queue is started
        // here, and later ones start from the previous task's onPostExecute.
        boolean empty = taskQueue.peek() == null;

        if (!taskQueue.offer(task))
        {
            Logger.w("requested task will not be started");
        }
        else if (empty)
        {
            task.execute();
        }
    }

    protected void updateSeekMax()
    {
        Scene s = player.getScene();
        if (s != null)
        {
            // The seek range equals the scene's frame count; nothing changes while no scene is
            // set.
            seekBar.setMax(s.getFrameCount());
        }
    }

    protected class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Only user drags move the frame. onFrame also sets the seek bar progress, and without
         * this flag that change would be fed back into the player.
         */
        private Boolean tracking = false;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (tracking)
            {
                // The progress value is used directly as the frame number.
                player.setCurrentFrame(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            tracking = true;
            // Starting a drag pauses playback, and tracking then lets each progress change set the
            // frame.
            player.pause();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            tracking = false;
        }
    }

    protected class SceneEventHandler implements ScenePlayer.SceneEventListener
    {
        @Override
        public void onSceneEnded()
        {
            updateSeekMax();
        }

        @Override
        public void onSurfaceReady()
        {
            Logger.d("SceneEventListener.onSurfaceReady");
            // Queued like any other task, so it waits behind a running LoadSceneTask.
            runTask(new LoadImagesTask());
        }

        @Override
        public void onFrame(int frame)
        {
            seekBar.setProgress(frame);
        }

        @Override
        public void onPlay()
        {
        }

        @Override
        public void onPause()
        {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialogLauncher = new DialogLauncher(getSupportFragmentManager());
        getLifecycle().addObserver(dialogLauncher);
        initViews();

        Scene scene;
        // An existing scene in Animator is reused and saved at once; otherwise a placeholder scene
        // with the next free file name lets the player hold a scene while LoadSceneTask builds the
        // real one.
        if ((scene = Animator.getInstance().getScene()) != null)
        {
            player.setScene(scene);
            saveScene();
        }
        else
        {
            if (!FileUtils.ensureStorage(this))
            {
                // Without storage the activity finishes before any listener is set.
                finish();
                return;
            }
            File file = FileUtils.nextFileName(FileUtils.getSavedDir(), getString(R.string.default_scene_filename), ".scene");
            player.setScene(new Scene(file));
            runTask(new LoadSceneTask(getIntent()));
        }

        player.setOnSceneEventListener(new SceneEventHandler());
        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.d("onDestroy");
        // A cancelled task skips onPostExecute, so it cannot resume playback or re-enable touch
        // after the scene is detached.
        cancelAllTasks();
        player.setScene(null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.d("onPause (base)");
        player.pause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.d("onRestoreInstanceState");
        player.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Logger.d("onSaveInstanceState");
        player.saveState(outState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.d("onStop (base)");
        Scene scene = player.getScene();
        // Saved only when marked dirty; the base closePlayer clears the mark, so closing through
        // it saves nothing here.
        if (scene.isDirty())
        {
            XmlFormat.saveScene(scene);
        }
    }
}
