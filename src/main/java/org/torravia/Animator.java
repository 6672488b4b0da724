/*
 * Lives as long as the process: onCreate stores the instance in a static field, so getInstance and
 * getContext work from anywhere once it has run, and screens share one scene, one bitmap cache and
 * one set of scene paths through its getters and setters.
 */
package org.torravia;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.LruCache;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.poppytoons.demo.R;

import org.torravia.scene.Scene;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * The application: holds the current scene, the shared bitmap cache and the known scene paths,
 * counts the runs of the app and sets up Timber and Fresco once at start.
 */
public class Animator extends Application {

    private static Animator instance;

    private Scene scene;
    /**
     * Stays null until a caller hands a cache to setBitmapCache.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * getScenePaths returns this set itself, so all callers add to and read the same entries.
     */
    private final Set<String> scenePaths = new HashSet<>();

    public static Animator getInstance() {
        return instance;
    }

    /**
     * Needs onCreate to have run, since instance is null before that.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A tree is planted only when none exists yet, so log lines are not printed twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        Fresco.initialize(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String runCountKey = getString(R.string.pref_run_count_key);
        // A first start with no stored value saves 1, and a stored 4 becomes 5; apply writes in
        // the background.
        prefs.edit().putInt(runCountKey, prefs.getInt(runCountKey, 0) + 1).apply();
    }

    public Scene getScene() {
        return scene;
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    public LruCache<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public void setBitmapCache(LruCache<String, Bitmap> bitmapCache) {
        this.bitmapCache = bitmapCache;
    }

    public Set<String> getScenePaths() {
        return scenePaths;
    }
}
