/*
 * Hosts the export screen: onCreate takes the current scene from the Animator singleton and starts
 * a background task that runs Export.runExport with the activity's own intent. Progress callbacks
 * from that thread are posted to the UI thread, where they drive a progress bar and a status
 * label. When the task ends, the result becomes the activity result, and a successful file is
 * media-scanned and then offered to a share chooser. exportFinished controls whether the back and
 * cancel buttons close the screen.
 */
package org.torravia.export;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.poppytoons.demo.R;

import java.io.File;

import util.log.Logger;
import org.torravia.Animator;
import org.torravia.scene.Scene;

public class ExportActivity extends Activity {
    private ExportTask exportTask;
    /** Only set by the UI thread, no race conditions */
    private boolean exportFinished;

    public static enum ExportResult {
        OK, NO_AUDIO, FAILED, CANCELLED
    }

    private static enum ExportStage {
        VIDEO, MUXING
    }


    /**
     * Listens for the cancel button
     */
    private class ExportCancelListener implements View.OnClickListener {
        /**
         * While an export runs, this only asks it to stop; the screen closes later, when
         * onPostExecute handles CANCELLED.
         */
        @Override
        public void onClick(View v) {
            cancelExportTask();
            if (exportFinished) {
                finish();
            }
        }
    }

    private void cancelExportTask() {
        if (exportTask != null) {
            exportTask.cancel();
        }
    }


    /**
     * Every callback arrives on the export thread, so each one posts its view change through
     * runOnUiThread. The constructor looks up the progress bar, so it must run after
     * setContentView.
     */
    private class ExportProgressListener implements Export.ExportListener {
        final ProgressBar progressBar;
        public ExportProgressListener() {
            progressBar = (ProgressBar) findViewById(R.id.export_progressbar);
        }

        @Override
        public void onFrameRendered(final int frame) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(frame);
                }
            });
        }

        @Override
        public void onVideoStarted(final int frameCount) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The maximum is the frame count passed to exportVideo, including the ending
                    // frames, and matches the frame indices reported by getFrame.
                    progressBar.setMax(frameCount);
                    showStage(ExportStage.VIDEO);
                }
            });
        }

        @Override
        public void onMuxingStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStage(ExportStage.MUXING);
                }
            });
        }

    }

    private void showStage(ExportStage stage) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.export_progressbar);
        TextView exportLabel = (TextView) findViewById(R.id.export_status_label);

        switch (stage) {
        case VIDEO:
            exportLabel.setText(getString(R.string.exporting_video));
            break;
        case MUXING:
            exportLabel.setText(getString(R.string.export_processing));
            // Muxing reports no progress, so the bar switches to indeterminate.
            progressBar.setIndeterminate(true);
            break;
        }
    }

    /**
     * Background task that renders the video, muxes it with the audio and then saves the file to the Movies folder.
     */
    private class ExportTask extends AsyncTask<Intent, Void, ExportResult> {
        private Export exporter;

        /**
         * Initialize the export task.
         */
        public ExportTask(Context context, Scene scene, Export.ExportListener listener) {
            this.exporter = new Export(context, scene);
            exporter.setListener(listener);
        }

        public void cancel() {
            exporter.cancel();
        }


        @Override
        protected ExportResult doInBackground(Intent... args) {
            Thread.currentThread().setName("ExportTask");

            // args[0] is the intent passed by startExport.
            return exporter.runExport(args[0]);
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            exportFinished = true;
            switch (result) {
            // NO_AUDIO shows its toast and then falls into the OK branch, which shares the
            // video-only file.
            case NO_AUDIO:
                Toast.makeText(ExportActivity.this, getString(R.string.export_no_audio),
                        Toast.LENGTH_SHORT).show();
                //$FALL-THROUGH$
            case OK:
                setResult(RESULT_OK);
                File file = exporter.getOutputFile();
                scanAndShare(file);
                break;
            case FAILED:
                Toast.makeText(ExportActivity.this, getString(R.string.export_failed),
                        Toast.LENGTH_LONG).show();
                // RESULT_FIRST_USER tells the calling activity that the export failed.
                setResult(RESULT_FIRST_USER);
                finish();
                break;
            case CANCELLED:
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        }

        @Override
        protected void onPreExecute() {
            exportFinished = false;
        };
    }


    /**
     * Scan the video file and open the share intent, then finish the activity.
     */
    private void scanAndShare(File file) {
        // The file is scanned first so a content URI is available for sharing; the activity closes
        // only once the scan callback runs.
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[] { file.getAbsolutePath() },
                new String[] { "video/*" },
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.debug("Scanned %s as %s", path, uri);
                        shareVideo(uri);
                        finish();
                    }
                });
    }

    private void startExport(Scene scene) {
        Export.ExportListener listener = new ExportProgressListener();
        exportTask = new ExportTask(this, scene, listener);
        // The launching intent carries the NUM_FRAMES, WIDTH, HEIGHT, SOUND_FILES, AUDIO_ONLY and
        // FILE_NAME extras that runExport reads.
        exportTask.execute(getIntent());
    }

    private void shareVideo(Uri uri) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("video/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        /* Give the receiving app permission to read the file. */
        sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(sharingIntent, getString(R.string.upload_video)));
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while the export is running.
        if (exportFinished) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export);
        // Keeps the screen from closing on an outside touch while the export runs.
        setFinishOnTouchOutside(false);

        findViewById(R.id.export_cancel_button).setOnClickListener(new ExportCancelListener());

        Scene scene = Animator.getInstance().getScene();
        // Without a scene there is nothing to render, so the screen closes before any task starts.
        if (scene == null) {
            Toast.makeText(
                    this,
                    getString(R.string.export_aborted),
                    Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        startExport(scene);
    }

    @Override
    protected void onDestroy() {
        // Asks a running export to stop at its next check, because the task outlives the activity.
        cancelExportTask();
        super.onDestroy();
    }
}
