/*
 * Static helpers for file storage, copying, archiving and a few app-wide queries, most reached
 * through the context from Animator.getContext(). A stored preference picks the storage root:
 * getAppDir and getUsableStorageBytes read isDefaultStorageLocation, so the temp, images and saved
 * folders sit under external storage or the internal files folder, while animations and
 * backgrounds always sit in the internal files folder. Each directory getter passes through
 * ensureDir, creating the folder on demand. The copy, zip and unzip methods log failures instead
 * of throwing, and their finally blocks use the null-tolerant close helpers, so a second close
 * after an explicit one is absorbed.
 */
package org.torravia;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.poppytoons.demo.R;

import util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    public static final Integer[] qualityLevels = {55, 40, 25, 15, 5};

    /**
     * Root folder chosen by isDefaultStorageLocation: external storage when the preference holds
     * its default, the internal files folder otherwise; created if absent.
     */
    public static File getAppDir() {
        File dir;
        if (isDefaultStorageLocation()) {
            dir = new File(Environment.getExternalStorageDirectory(), "PoppyToons");
        } else {
            dir = new File(Animator.getContext().getFilesDir(), "PoppyToons");
        }

        return ensureDir(dir);
    }

    /**
     * key and defaultValue are string resource ids; the resolved default string is returned when
     * nothing is stored under the resolved key.
     */
    public static String getPreferenceString(Context c, int key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getString(c.getString(key), c.getString(defaultValue));
    }

    public static File getTempDir() {
        File dir = new File(getAppDir(), ".temp");
        return ensureDir(dir);
    }

    public static File getImagesDir() {
        File dir = new File(getAppDir(), "images");
        return ensureDir(dir);
    }

    /**
     * An internal location always counts as available; external storage counts only when its state
     * is MEDIA_MOUNTED, so read-only or unmounted media report false.
     */
    public static boolean isStorageAvailable() {
        if (!isDefaultStorageLocation()) {
            return true;
        }
        String state = Environment.getExternalStorageState();
        Logger.debug("Storage state " + state);
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Compares the lower-cased extension, so "Clip.GIF" and "a.webp" match, while a name without a
     * dot yields "" and fails.
     */
    public static boolean isAnimatedImage(File file) {
        String extension = getExtension(file.getName());
        return extension.toLowerCase().equals(".gif") || extension.toLowerCase().equals(".webp");
    }

    /**
     * Only the first track is inspected, and only AAC ("audio/mp4a-latm"), 3GPP and AMR-WB are
     * accepted. An IOException while opening the source answers false, and the finally block
     * releases the extractor either way.
     */
    public static boolean isSupportedAudio(Uri audioUri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(Animator.getContext(), audioUri, null);
            extractor.selectTrack(0);
            MediaFormat format = extractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);
            Logger.debug(String.format("Audio mime %s", mime));
            return mime.equals("audio/mp4a-latm") || mime.equals("audio/3gpp") || mime.equals("audio/amr-wb");
        } catch (IOException e) {
            Logger.debug("Could not read audio mime.");
            return false;
        } finally {
            extractor.release();
        }
    }

    /**
     * A null listing, which listFiles gives for a non-directory or an I/O error, is treated as
     * empty.
     */
    public static boolean isDirEmpty(File dir) {
        File[] files = dir.listFiles();
        return files == null || files.length == 0;
    }

    /**
     * An unset preference falls back to the default string and so counts as the default location.
     */
    public static boolean isDefaultStorageLocation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Animator.getContext());
        String defaultLocation = Animator.getContext().getString(R.string.pref_storage_location_default);
        String selectedLocation = prefs.getString(Animator.getContext().getString(R.string.pref_storage_location_key), defaultLocation);
        return selectedLocation.equals(defaultLocation);
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) Animator.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links, so two differently written paths to
     * one file match; an IOException answers false.
     */
    public static boolean isSameFile(File a, File b) {
        try {
            return a.getCanonicalPath().equals(b.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isTempDirEmpty() {
        return isDirEmpty(FileUtils.getTempDir());
    }

    public static boolean hasExtra(Intent intent, String key) {
        Bundle bundle = intent.getExtras();
        return bundle != null && bundle.containsKey(key);
    }

    /**
     * defaultValue is an integer resource id, resolved to its value before the lookup.
     */
    public static int getPreferenceInt(Context c, int key, int defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        int defInt = c.getResources().getInteger(defaultValue);
        return prefs.getInt(c.getString(key), defInt);
    }

    /**
     * Shrinks (scale below 1) or grows a copy about its center: a 100 by 50 rect with scale 0.8 is
     * inset by 10 and 5, leaving 80 by 40 with the same center. The input rect is not modified.
     */
    public static RectF insetRect(RectF r, float scale) {
        RectF newR = new RectF(r);
        newR.inset((1 - scale) * newR.width() / 2, (1 - scale) * newR.height() / 2);
        return newR;
    }

    /**
     * offsetTo with left plus offset.x and top plus offset.y moves the copy by offset and keeps
     * its size.
     */
    public static RectF offsetRect(RectF r, PointF offset) {
        RectF newR = new RectF(r);
        newR.offsetTo(newR.left + offset.x, newR.top + offset.y);
        return newR;
    }

    /**
     * The backslash escapes the suffix's first character for the regex, so ".png" becomes "\.png$"
     * and only a trailing ".png" is removed.
     */
    public static String removeSuffix(String string, String suffix) {
        return string.replaceFirst("\\" + suffix + "$", "");
    }

    /**
     * Tries the intents in order and stops at the first one an activity accepts; if every one
     * fails, or the array is empty, a short toast says no application was found.
     */
    public static void startAnyActivity(Context context, Intent[] iAnyActivityIntents) {
        boolean bHaveValidActivity = false;
        for (Intent anyActivityIntent : iAnyActivityIntents) {
            try {
                context.startActivity(anyActivityIntent);
                bHaveValidActivity = true;
                break;
            } catch (ActivityNotFoundException ex) {
                // try the next intent
            }
        }
        if (!bHaveValidActivity) {
            Toast.makeText(context, R.string.no_application_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Extracts each entry under targetDirectory, overwriting existing files. Any exception,
     * including an IOException from isInsideDir, is logged and ends the loop, leaving files
     * already written in place.
     */
    public static void unzip(File zipFile, File targetDirectory) {
        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile);
            Enumeration<?> zipFileEnum = zf.entries();
            while (zipFileEnum.hasMoreElements()) {
                ZipEntry item = (ZipEntry) zipFileEnum.nextElement();
                Logger.debug("Unzipping " + item.getName());

                File outFile = new File(targetDirectory, item.getName());
                // Entries whose resolved path leaves targetDirectory, such as "../x", are skipped
                // rather than written.
                if (!isInsideDir(targetDirectory, outFile)) {
                    Logger.warn("Skipping zip entry outside target directory: %s", item.getName());
                    continue;
                }
                // Folder entries only make their folder; a file's folders are made before it.
                if (item.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                // Creates the entry's folders, including ones the archive never lists as separate
                // entries.
                outFile.getParentFile().mkdirs();

                InputStream is = null;
                OutputStream os = null;
                BufferedOutputStream bos = null;

                try {
                    is = zf.getInputStream(item);
                    os = new FileOutputStream(outFile);
                    final int BUFFER_SIZE = 8 * 1024;
                    bos = new BufferedOutputStream(os, BUFFER_SIZE);
                    int currentByte;
                    byte[] data = new byte[BUFFER_SIZE];
                    // Copies in 8 KB chunks until read signals the end of the entry.
                    while ((currentByte = is.read(data, 0, BUFFER_SIZE)) > 0) {
                        bos.write(data, 0, currentByte);
                    }
                    // Closing explicitly flushes the buffer so write errors surface as exceptions
                    // inside the try; the closes in the finally block then have nothing left to
                    // do.
                    bos.close();
                    os.close();
                    is.close();
                } finally {
                    closeStream(bos);
                    closeStream(os);
                    closeStream(is);
                }
            }
            zf.close();
        } catch (Exception e) {
            Logger.error(e, "Failed to unzip.");
        } finally {
            closeZip(zf);
        }
    }

    /**
     * Appending the separator keeps a sibling with a shared prefix out: for dir "/data/out",
     * "/data/outside/f" does not start with "/data/out/". Canonical paths resolve ".." before the
     * comparison; an unresolvable path throws IOException to the caller.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Adds the direct children of sourceDirectory under their bare names, so the archive is flat.
     * Failures are logged, not thrown.
     */
    public static void zip(File zipFilePath, File sourceDirectory) {
        int BUFFER_SIZE = 8 * 1024;

        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFilePath);
            try {
                out = new ZipOutputStream(new BufferedOutputStream(dest));
                // Deflater level 0, so entries are written uncompressed.
                out.setLevel(Deflater.NO_COMPRESSION);
                byte data[] = new byte[BUFFER_SIZE];

                File[] files = sourceDirectory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    Logger.debug("Adding: " + files[i]);
                    FileInputStream fi = new FileInputStream(files[i]);
                    origin = new BufferedInputStream(fi, BUFFER_SIZE);

                    ZipEntry entry = new ZipEntry(files[i].getName());
                    // Each entry is opened, filled from its file in 8 KB chunks, then closed
                    // before the next one starts, the order ZipOutputStream requires.
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                    out.closeEntry();
                }
                // Closing writes the archive's central directory; without it the file is not a
                // readable zip.
                out.close();
            } finally {
                closeStream(origin);
                closeStream(out);
            }

        } catch (FileNotFoundException e) {
            Logger.error(e, "Failed to zip.");
        } catch (IOException e) {
            Logger.error(e, "Failed to zip.");
        }
    }

    /**
     * Returns true only if the permission is already granted. Otherwise the request is started and
     * false is returned; the answer arrives later in the activity's permission result callback
     * with requestCode.
     */
    public static boolean ensurePermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Returns the availability; when storage is unavailable it also starts SdcardWarningActivity
     * before returning false.
     */
    public static boolean ensureStorage(Context context) {
        boolean storageAvailable = FileUtils.isStorageAvailable();
        if (!storageAvailable) {
            context.startActivity(new Intent(context, SdcardWarningActivity.class));
        }
        return storageAvailable;
    }

    /**
     * Clears the scene held by Animator.getInstance() first, then deletes the temp files.
     */
    public static void clearTemp() {
        Animator.getInstance().setScene(null);
        deleteFilesIn(FileUtils.getTempDir());
    }

    /**
     * Removes only direct children; File.delete does not remove a non-empty subdirectory, so such
     * folders and their contents stay. A dir that is not a directory is left alone.
     */
    public static void deleteFilesIn(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Null is ignored and an IOException on close is swallowed.
     */
    public static void closeDescriptor(ParcelFileDescriptor item) {
        if (item != null)
            try {
                item.close();
            } catch (IOException e) {

            }
    }

    /**
     * Null is ignored and an IOException is swallowed, which lets finally blocks call this on
     * streams that may be unset or already closed.
     */
    public static void closeStream(Closeable item) {
        if (item != null)
            try {
                item.close();
            } catch (IOException e) {

            }
    }

    /**
     * Same null-tolerant, exception-swallowing close as closeStream, for ZipFile.
     */
    public static void closeZip(ZipFile zip) {
        if (zip != null)
            try {
                zip.close();
            } catch (IOException e) {

            }
    }

    /**
     * Streams assetFile from the app's assets into targetFile in 8 KB chunks, overwriting it.
     * Returns false on any exception; a partly written target is left for the caller to remove, as
     * copyAssetDir does.
     */
    public static boolean copyAsset(String assetFile, File targetFile) {
        byte[] buf = new byte[8192];
        AssetManager am = Animator.getContext().getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {
            in = am.open(assetFile);
            out = new FileOutputStream(targetFile);
            int nReadBytes;
            while ((nReadBytes = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, nReadBytes);
            }
            out.close();
            in.close();

            return true;
        } catch (Exception e) {
            Logger.error(e, "Failed to copy asset file: %s", assetFile);
            return false;
        } finally {
            closeStream(in);
            closeStream(out);
        }
    }

    /**
     * Copies each item listed in assetDir that is not already in targetDir, so existing files are
     * kept as they are. A failed copy deletes its partial target, letting a later call retry that
     * item.
     */
    public static void copyAssetDir(String assetDir, File targetDir) {
        AssetManager am = Animator.getContext().getAssets();
        try {
            for (String item : am.list(assetDir)) {
                File targetFile = new File(targetDir, item);
                if (!targetFile.exists()) {

                    if (!copyAsset(assetDir + "/" + item, targetFile)) {
                        targetFile.delete();
                    }
                }
            }
        } catch (IOException e) {
            Logger.error(e, "Failed to copy asset.");
        }
    }

    /**
     * Reads through a read-only descriptor from the content resolver, so any uri that resolver can
     * open works. Any exception answers false, and the finally block closes whatever was opened.
     */
    public static boolean copyUriToFile(Uri sourceUri, File targetFile) {
        byte[] buf = new byte[8192];
        ParcelFileDescriptor pfd = null;
        FileInputStream in = null;
        OutputStream out = null;

        try {
            try {
                ContentResolver resolver = Animator.getContext().getContentResolver();
                pfd = resolver.openFileDescriptor(sourceUri, "r");
                Logger.debug("pfd: %s, size: %d", pfd.toString(), pfd.getStatSize());
                in = new FileInputStream(pfd.getFileDescriptor());
                out = new FileOutputStream(targetFile);
                int nReadBytes;
                while ((nReadBytes = in.read(buf, 0, buf.length)) != -1) {
                    out.write(buf, 0, nReadBytes);
                }
                in.close();
                out.close();
                pfd.close();
                return true;
            } catch (Exception e) {
                Logger.warn("Failed to copy file: %s", sourceUri.toString());
                return false;
            }
        } finally {
            closeStream(in);
            closeStream(out);
            closeDescriptor(pfd);
        }
    }

    /**
     * The early return matters: opening dest for writing truncates it, so copying a file onto
     * itself would empty it.
     */
    public static boolean copyFile(File src, File dest) {
        if (isSameFile(src, dest)) {
            return true;
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dest).getChannel();
                // One transferFrom of inChannel.size() bytes, written from position 0 of the
                // freshly truncated dest.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
                outChannel.close();
                inChannel.close();
                return true;
            } catch (Exception e) {
                Logger.error(e, "Failed to copy file.");
                return false;
            }
        } finally {
            closeStream(inChannel);
            closeStream(outChannel);
        }
    }

    /**
     * A file already directly inside the temp folder is returned unchanged; otherwise it is copied
     * to the first free numbered name there with the same lower-cased extension, e.g. "photo.JPG"
     * becomes "1.jpg" when that name is free, and the copy is returned.
     */
    public static File copyToTempIfNeeded(File original) {
        File tempDir = FileUtils.getTempDir();
        if (!isSameFile(original.getParentFile(), tempDir)) {
            File temp = FileUtils.uniqueFile(tempDir, "", FileUtils.getExtension(original.getName()));
            FileUtils.copyFile(original, temp);
            original = temp;
        }
        return original;
    }

    /**
     * mkdirs also creates missing parents; dir is returned either way, with no creation status.
     */
    private static File ensureDir(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * duration is in seconds: 3725 gives 5 s, 2 min and 1 h, so "1:02:05", while 125 gives "2:05".
     * Hours wrap at 24, dropping whole days; Locale.US keeps ASCII digits.
     */
    public static String formatDuration(int duration) {
        int seconds = duration % 60;
        int minutes = (duration / 60) % 60;
        int hours = (duration / 3600) % 24;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * E.g. 0.1 seconds per frame with slowdown 2 gives round(100 / 2) = 50 ms.
     */
    public static int frameDurationMillis(float secondsPerFrame, int slowdown) {
        return Math.round(1000f * secondsPerFrame / slowdown);
    }

    public static File getAnimationsDir() {
        File dir = new File(Animator.getContext().getFilesDir(), "animations");
        return ensureDir(dir);
    }

    public static File getBackgroundsDir() {
        File dir = new File(Animator.getContext().getFilesDir(), "backgrounds");
        return ensureDir(dir);
    }

    /**
     * Returns the lower-cased tail from the last dot: "a.tar.GZ" gives ".gz". Without a dot
     * lastIndexOf gives -1, substring throws, and "" is returned.
     */
    public static String getExtension(String name) {
        String extension = "";
        try {
            extension = name.substring(name.lastIndexOf("."));
        } catch (IndexOutOfBoundsException ignored) {
        }
        extension = extension.toLowerCase(Locale.US);
        return extension;
    }

    /**
     * Numbering starts at 1: with prefix "" and suffix ".png" it returns 1.png, or 2.png if that
     * exists, and so on.
     */
    public static File uniqueFile(File dir, String prefix, String suffix) {
        return uniqueFileFrom(dir, prefix, suffix, 1);
    }

    /**
     * Only checks existence and creates nothing; the caller writes the file.
     */
    public static File uniqueFileFrom(File dir, String prefix, String suffix, int from) {
        int i = from;
        File file = new File(dir, prefix + i + suffix);
        while (file.exists()) {
            ++i;
            file = new File(dir, prefix + i + suffix);
        }
        return file;
    }

    /**
     * Follows the same storage choice as getAppDir.
     */
    public static long getUsableStorageBytes() {
        if (isDefaultStorageLocation()) {
            return Environment.getExternalStorageDirectory().getUsableSpace();
        } else {
            return Animator.getContext().getFilesDir().getUsableSpace();
        }
    }

    /**
     * StatFs reports the bytes free to the app on the filesystem that holds dir.
     */
    public static long getAvailableBytes(File dir) {
        StatFs stat = new StatFs(dir.getAbsolutePath());
        return stat.getAvailableBytes();
    }

    /**
     * getMemoryClass gives the approximate per-app heap limit in megabytes.
     */
    public static int getMemoryClassMb() {
        ActivityManager am = (ActivityManager) Animator.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getMemoryClass();
    }

    /**
     * Continues numbering after existing "prefix<digits>.<ext>" files, matched case-insensitively
     * with any extension. The last file after sorting with FileNameComparator is scanned with
     * non-digit delimiters, so its first digit run is read: "frame12.png" yields 12, so the search
     * starts at 13. uniqueFileFrom then skips taken names; with no matches it starts at 1.
     */
    public static File nextFileName(File dir, final String prefix, String suffix) {
        File[] files = dir.listFiles((dir1, name) -> name.matches("(?i)" + prefix + "\\d+\\..+"));
        int next = 1;
        if (files != null && files.length > 0) {
            List<File> list = new ArrayList<>(Arrays.asList(files));
            Collections.sort(list, new FileNameComparator());
            File last = list.get(list.size() - 1);
            String name = last.getName();
            int i;
            try (Scanner scanner = new Scanner(name)) {
                scanner.useDelimiter("\\D+");
                if (scanner.hasNextInt()) {
                    i = scanner.nextInt();
                    next = i + 1;
                }
            }
        }
        return uniqueFileFrom(dir, prefix, suffix, next);
    }

    public static File getSavedDir() {
        File dir = new File(getAppDir(), "saved");
        return ensureDir(dir);
    }

    /**
     * RectF takes left, top, right, bottom: fullBounds spans -1 to 2 on both axes, and insetBounds
     * lies 0.2 inside it on every side; both are centered on (0.5, 0.5).
     */
    public static final RectF fullBounds = new RectF(-1, -1, 2, 2);
    public static final RectF insetBounds = new RectF(-.8f, -.8f, 1.8f, 1.8f);
}
