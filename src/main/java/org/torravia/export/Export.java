/*
 * Renders a scene to an MP4 video at 30 frames per second, appends 60 ending frames showing a QR
 * code and a watermark, optionally combines the result with the first sound file, and copies it
 * into the public Movies folder. runExport drives the stages in order: it creates the shared frame
 * bitmap, has VideoExporter pull frames through getFrame, muxes, then copies. The frame bitmap
 * exists only while exportVideo runs. The cancelled flag is shared with other threads under this
 * object's lock and is checked between stages. The listener hears about the video start, each
 * rendered frame and the muxing start.
 */
package org.torravia.export;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.SystemClock;

import com.poppytoons.demo.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import util.log.Logger;
import org.torravia.FileUtils;
import org.torravia.export.ExportActivity.ExportResult;
import org.torravia.scene.Scene;

/**
 * Manages the encoding of video (including audio)
 */
public class Export {
    /**
     * Callbacks run on the thread that runs the export, so implementations that touch views must
     * post to the UI thread.
     */
    public static interface ExportListener {
        void onVideoStarted(int frameCount);
        void onMuxingStarted();
        void onFrameRendered(int n);
    }

    private Canvas canvas;
    private Context context;
    /**
     * Guarded by this object's monitor: cancel writes it from another thread and isCancelled reads
     * it from the export thread.
     */
    private boolean cancelled = false;
    /**
     * Created in runExport just before exportVideo and recycled right after, so getFrame is only
     * usable during that window; every getFrame call draws into and returns this same bitmap.
     */
    private Bitmap frameBitmap;
    private ExportListener listener;
    private Paint paint;
    private Scene scene;
    private File outputFile;

    private int width;
    private int height;
    /**
     * Number of scene frames from the intent, excluding the 60 ending frames that runExport adds.
     */
    private int frameCount;


    public Export(Context context, Scene scene) {
        Logger.debug("Constructing export class...");
        this.canvas = new Canvas();
        this.paint = new Paint();
        this.context = context;
        this.scene = scene;
    }


    /**
     * Alignment 5 with margin 0 centres the text on the frame; the text size is a eighteenth of
     * the height, for example 10 px on a 180 px frame.
     */
    private void drawWatermark() {
        canvas.setBitmap(frameBitmap);
        paint.reset();
        paint.setTextSize(canvas.getHeight() / 18.0F);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        drawAlignedText("Created with PoppyToons", 5, 0, canvas, paint);
    }

    /**
     * Draws text at one of nine positions (1-9, row by row from top-left). Any other alignment places the text at the
     * margin.
     */
    private void drawAlignedText(String text, int alignment, float margin, Canvas canvas, Paint paint) {
        paint.setAntiAlias(true);
        float x;
        float y;
        // Used for horizontal placement; for example, on a 320 px canvas, text 120 px wide is
        // centred at x = (320 - 120) / 2 = 100.
        float textwidth = paint.measureText(text);
        switch (alignment) {
        // Top line
        case 1:
            // top-left
        case 2:
            // top-center
        case 3:
            // top-right
            y = margin;
            break;

        // Middle line
        case 4:
            // middle-left
        case 5:
            // middle-center
        case 6:
            // middle-right
            y = ((canvas.getHeight() / 2) - paint.descent());
            break;

        // Bottom line
        case 7:
            // bottom-left
        case 8:
            // bottom-center
        case 9:
            // bottom-right
            y = ((canvas.getHeight() - paint.descent()) - margin);
            break;

        default:
            y = margin;
            break;
        }
        switch (alignment) {
        // Left line
        case 1:
            // top-left
        case 4:
            // middle-left
        case 7:
            // bottom-left
            x = margin;
            break;

        // Center line
        case 2:
            // top-center
        case 5:
            // middle-center
        case 8:
            // bottom-center
            x = (canvas.getWidth() - textwidth) / 2;
            break;

        // Right line
        case 3:
            // top-right
        case 6:
            // middle-right
        case 9:
            // bottom-right
            x = (canvas.getWidth() - textwidth) - margin;
            break;

        default:
            x = margin;
            break;
        }
        canvas.drawText(text, x, y, paint);
    }

    private void muxAudioVideo(File videoFile, File audioFile, File movieFile, float movieLength) {
        if (listener != null) {
            listener.onMuxingStarted();
        }

        MediaMuxerTask muxingTask = new MediaMuxerTask(videoFile, audioFile, movieFile);
        try {
            muxingTask.mux();
        } catch (IOException e) {
            Logger.error(e, "Muxing failed.");
            // Wrapping in a RuntimeException lets runExport's catch block turn a muxing failure
            // into NO_AUDIO.
            throw new RuntimeException("Muxing failed.", e);
        }
    }
    
    public void cancel() {
        synchronized (this) {
            // Only requests a stop; runExport notices it at its next isCancelled check.
            cancelled = true;
        }
    }
    
    public File getOutputFile() {
        return outputFile;
    }

    /**
     * Indices below frameCount come from the scene; index frameCount draws the QR ending card;
     * higher indices draw nothing new, so the bitmap still holds that card. The listener is told
     * about every index.
     */
    public Bitmap getFrame(int n) {
        Logger.debug("getFrame called with n = " + n);
        if (n < this.frameCount) {
            scene.renderFrameTo(n, frameBitmap);
        } else if (n == this.frameCount) {
            // The frames after the scene show a QR code
            canvas.setBitmap(frameBitmap);
            canvas.drawColor(Color.BLACK);

            Bitmap qr = BitmapFactory.decodeResource(context.getResources(), R.drawable.qr_code);
            int x_offset = (canvas.getWidth() - qr.getWidth()) / 2; // Center
            // Centres the QR code at three quarters of the height: with a height of 180 and a 60
            // px code, (540 - 120) / 4 = 105, so its centre is at 135.
            int y_offset = (canvas.getHeight() * 3 - qr.getHeight() * 2) / 4;
            canvas.drawBitmap(qr, x_offset, y_offset, paint);
            // The pixels are already drawn into frameBitmap, so the decoded resource can be freed
            // on every call.
            qr.recycle();

            drawWatermark();
        }

        if (listener != null) {
            listener.onFrameRendered(n);
        }

        return frameBitmap;
    }
    
    public boolean isCancelled() {
        boolean ret;
        synchronized (this) {
            ret = cancelled;
        }
        return ret;
    }
    
    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the export with the current intent.
     * @param intent
     * @return the outcome of the export
     */
    public ExportResult runExport(Intent intent) {
        Logger.debug("Starting export");

        // Missing extras fall back to zero scene frames and a 320x180 frame.
        this.frameCount = intent.getIntExtra("NUM_FRAMES", 0);
        this.width = intent.getIntExtra("WIDTH", 320);
        this.height = intent.getIntExtra("HEIGHT", 180);
        ArrayList<String> soundFileNames = null;
        // soundFileNames stays null without this extra, which skips muxing later.
        if (FileUtils.hasExtra(intent,"SOUND_FILES")) {
            soundFileNames = intent.getExtras().getStringArrayList("SOUND_FILES");
        }

        File movieFile = new File(FileUtils.getAppDir(), "movie.mp4");

        File videoFile = new File(FileUtils.getAppDir(), "video.mp4");
        // With AUDIO_ONLY set and a video.mp4 left from an earlier run, the render is skipped and
        // that file is reused.
        boolean audioOnly = intent.getBooleanExtra("AUDIO_ONLY",false);
        int extraFrames = 60;
        int totalVideoFrames = frameCount + extraFrames;
        // For example, 90 scene frames give 150 video frames, which last 150 / 30 = 5.0 s.
        float movieLength = totalVideoFrames / 30.0F;

        ExportResult result = ExportResult.OK;
        if (!audioOnly || !videoFile.exists()) {
            try {
                frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                exportVideo(videoFile, totalVideoFrames);
                outputFile = videoFile;
            } catch (RuntimeException e) {
                Logger.info("videoFile exists %b, size %d, free space %d", videoFile.exists(),videoFile.length(),FileUtils.getAvailableBytes(videoFile.getParentFile()));
                Logger.error(e, "Video export failed.");
                // The partial video is removed before reporting FAILED.
                videoFile.delete();
                return ExportResult.FAILED;

            } finally {
                // Runs on success and on failure, which ends the bitmap's lifetime before muxing
                // starts.
                frameBitmap.recycle();
            }

        } else {
            outputFile = videoFile;
        }
        // A stop requested during rendering returns here, before the copy step.
        if (isCancelled()) {
            return ExportResult.CANCELLED;
        }

        if (soundFileNames != null && soundFileNames.size() > 0) {
            // Only muxing a single audio file is supported now.
            File audioFile = new File(soundFileNames.get(0));
            try {
                muxAudioVideo(videoFile, audioFile, movieFile, movieLength);
                outputFile = movieFile;
            } catch (RuntimeException e) {
                Logger.info("videoFile exists %b, size %d, free space %d", videoFile.exists(),videoFile.length(),FileUtils.getAvailableBytes(videoFile.getParentFile()));
                Logger.info("audioFile exists %b, size %d, free space %d", audioFile.exists(),audioFile.length(),FileUtils.getAvailableBytes(audioFile.getParentFile()));
                Logger.info("movieFile exists %b, size %d, free space %d", movieFile.exists(),movieFile.length(),FileUtils.getAvailableBytes(movieFile.getParentFile()));
                Logger.error(e, "Audio muxing failed.");
                movieFile.delete();
                // outputFile still points at the video-only file, so the export goes on without
                // sound.
                result = ExportResult.NO_AUDIO;
            }
        }
        if (isCancelled()) {
            return ExportResult.CANCELLED;
        }

        // Export to the public Movies folder
        String fileName = intent.getStringExtra("FILE_NAME") + FileUtils.getExtension("movie.mp4");

        File destPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PoppyToons");
        destPath.mkdirs();
        File destFile = new File(destPath, fileName);
        // On success the public copy becomes the output that ExportActivity scans and shares.
        if (FileUtils.copyFile(getOutputFile(), destFile)) {
            outputFile = destFile;
        } else {
            // The file stays in the app directory and is made readable by all users, with its
            // directory searchable; the result is left as it was.
            outputFile.getParentFile().setExecutable(true, false);
            outputFile.setReadable(true, false);
            Logger.warn("Copy failed: movieFile.length() %d, outFile.length() %d, getUsableSpace() %d", getOutputFile().length(), destFile.length(), FileUtils.getAppDir().getUsableSpace());
            destFile.delete();
        }

        return result;
    }

    public void exportVideo(File output, int frameCount) {
        if (listener != null) {
            listener.onVideoStarted(frameCount);
        }

        long t1 = SystemClock.uptimeMillis();
        // The encoder receives this instance, the frame size, the frame count including the ending
        // frames, and a rate of 30 frames per second.
        VideoExporter encoder = new VideoExporter(this,
                output.getAbsolutePath(), width, height, frameCount, 30);
        try {
            encoder.encode();
        } catch (IOException e) {
            // Rethrown like a muxing failure, so runExport reports FAILED.
            Logger.error(e, "Video export failed");
            throw new RuntimeException("Video export failed.", e);
        }
        float dt = (SystemClock.uptimeMillis() - t1) / 1000f;
        Logger.debug("Exported video in %f s", dt);
    }

}
