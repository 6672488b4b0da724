/*
 * Keeps the image files of one directory, newest first, and decodes them by position at a
 * requested size. Each decode puts its first bitmap into an LRU cache keyed by absolute path. That
 * cache lives on the Animator singleton, so every store shares it. reload must run before entries
 * exist; until then size returns 0, and pathAt and load have nothing to index.
 */
package org.torravia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

import util.log.Logger;

import org.torravia.decoder.AnimationFrames;
import org.torravia.decoder.FileImageSource;
import org.torravia.decoder.ImageSource;
import org.torravia.decoder.ImageSourceFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ImageStore {

    protected File dir;
    protected ArrayList<ImageSource> entries;
    protected LruCache<String, Bitmap> cache;
    protected final int memClass;

    protected Bitmap placeholder = null;

    public ImageStore(File dir, int memClass) {

        this.dir = dir;
        this.memClass = memClass;

        if ((cache = Animator.getInstance().getBitmapCache()) == null) {

            // The budget is an eighth of memClass megabytes, in bytes. For example, memClass 64
            // gives 1024*1024*64*0.125 = 8388608.
            final int s = Math.round(1024 * 1024 * memClass * 0.125f);

            cache = new LruCache<String, Bitmap>(s) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Sizes are in bytes, matching the byte budget given to the cache.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };

            Animator.getInstance().setBitmapCache(cache);

            Logger.log("memClass: %d, Cache size: %d", memClass, s);
        }
    }

    public void deleteFile(File file) throws IOException {

        // The cache key is the absolute path, as in pathAt. Entries still list the file until the
        // next reload.
        cache.remove(file.getAbsolutePath());

        if(!file.delete())
            throw new IOException("File delete failed.");
    }

    public Bitmap getCached(int position) {
        return cache.get(pathAt(position));
    }

    public int size() {

        return entries != null ? entries.size() : 0;
    }

    public String pathAt(int position) {
        // Each entry must be a FileImageSource, or the cast throws ClassCastException.
        return ((FileImageSource)entries.get(position)).getFile().getAbsolutePath();
    }

    public Bitmap getPlaceholder(int size) {

        // The placeholder is built once, at the size of the first call. Later calls with other
        // sizes get the same bitmap.
        if (placeholder == null) {
            placeholder = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            placeholder.eraseColor(Color.GRAY);
        }
        return placeholder;
    }

    protected AnimationFrames load(int position, int size, boolean animated) {

        String path = pathAt(position);
        ImageSource imageSource = entries.get(position);

        // Scale the requested size down for wide images
        if (imageSource.getAspectRatio() > 1) {
            // For example, size 300 with ratio 1.5 becomes 200.
            size = Math.round((float) size / imageSource.getAspectRatio());
        }

        AnimationFrames frames = animated ? imageSource.getAnimationFrames(size) : imageSource.getBitmapFrames(size);

        if (frames != null) {
            // Only the first frame is cached, even for animations.
            cache.put(path, frames.getFirstBitmap());
            Logger.log("Put %s to cache (%d bytes).", path, cache.size());
        }

        return frames;
    }

    public void reload() {

        // With no directory or a failed listing, the previous entries stay as they were.
        if (dir == null) return;

        final File[] files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {

                // Extensions are matched without regard to case and must end the name.
                return name.matches("(?i).*?\\.(jpg|jpeg|gif|png|bmp|webp)$");
            }
        });

        if (files == null) return;

        ArrayList<File> items = new ArrayList<>(Arrays.asList(files));

        // Newest files first
        Collections.sort(items, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                long m1 = o1.lastModified();
                long m2 = o2.lastModified();
                if (m1 == m2) {
                    return 0;
                }
                // A larger lastModified returns -1 and so sorts earlier.
                return m1 < m2 ? 1 : -1;
            }
        });

        ArrayList<ImageSource> result = new ArrayList<>();

        for (File f : items) {

            // FileUtils decides per file whether it gets an animated or a still source.
            if (FileUtils.isAnimatedImage(f))
                result.add(ImageSourceFactory.createAnimated(f, memClass));
            else
                result.add(ImageSourceFactory.createBitmap(f, memClass));
        }

        // The new list is swapped in only once it is fully built.
        entries = result;
    }
}
