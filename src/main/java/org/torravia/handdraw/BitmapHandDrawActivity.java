/*
 * Lets the user draw a bitmap with finger strokes and save it as a PNG in the images directory.
 * Each touch becomes a cross position, shifted by an offset chosen in preferences. Drawing starts
 * at touch down, or, when a hold delay is set, only once holdRunnable sees the finger held still
 * past the delay. Every stroke adds one ParcelablePath and one ParcelablePaint at the same index
 * of canvasView's paths and penPaints lists, which undo, clear, instance-state saving and the exit
 * check all work on. Pen color and thickness go to shared preferences on pause and are read back
 * in onCreate; offset and delay are reread when the settings screen returns.
 */
package org.torravia.handdraw;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import util.log.Logger;

import com.poppytoons.demo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.torravia.FileUtils;
import org.torravia.dialogs.ColorPickerDialog;
import org.torravia.dialogs.DialogLauncher;
import org.torravia.dialogs.DialogResultListener;
import org.torravia.dialogs.ListDialog;

public class BitmapHandDrawActivity extends AppCompatActivity implements DialogResultListener {

    /**
     * Selects how beginStroke builds the next stroke's paint: colored ink, or a CLEAR transfer
     * mode that wipes pixels.
     */
    private enum DrawMode {draw, erase}

    private DialogLauncher dialogLauncher;
    private ImageButton doneButton, undoButton, eraserButton, penButton, changeColorButton, thicknessButton, moreButton;
    /**
     * ARGB value used until loadPenSettings replaces it in onCreate.
     */
    private int penColor = 0xFFFF0000;
    private int penThickness = 5;
    private CanvasDrawView canvasView;
    /**
     * Paint of the stroke in progress; touch down and touch up set it to null, so the next drawing
     * touch starts a new path.
     */
    private ParcelablePaint strokePaint;
    private ParcelablePath currentPath;
    /**
     * Time of the last ACTION_DOWN; holdRunnable measures the hold delay from it, and movement
     * does not reset it.
     */
    private long lastTouchTime;
    /**
     * True once the current touch has begun drawing; moves only extend the path while it is set.
     */
    private boolean drawing = false;
    /**
     * Touch position as a fraction of the view size; the previous pair is the position
     * holdRunnable recorded on its last tick.
     */
    private float normalizedX, normalizedY, previousNormalizedX = 0f, previousNormalizedY = 0f;
    /**
     * The cross is the on-screen brush position in pixels (touch minus offset); lastDrawn is the
     * last point actually added to the path.
     */
    float crossX, crossY, lastDrawnX, lastDrawnY;
    /**
     * Largest movement, in normalized units, between two 100 ms ticks that still counts as holding
     * still; on a 1000-pixel-wide view, 0.002 is 2 pixels horizontally.
     */
    private double moveThreshold = 0.002f;
    /**
     * Pixel shift subtracted from the touch point so the brush lands away from the finger; set by
     * loadBrushOffset.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Hold time before drawing starts; zero means drawing starts on touch down.
     */
    private long delayMillis;
    private DrawMode mode = DrawMode.draw;


    /**
     * "More" menu button was pressed
     *
     * @param which which menu item was pressed
     */
    private void handleMoreMenuChoice(DialogInterface dialog, int which) {
        // Item indexes follow the order showMoreMenu adds them: 0 is new image, 1 is settings.
        switch (which)
        {
            case 0:
                // confirmClear only shows the dialog; the clear happens later, if the user
                // confirms.
                confirmClear();
                updateToolButtons();
                break;

            case 1:
                Intent prefsIntent = new Intent(this, BitmapHandDrawPreferencesActivity.class);
                // Request code 1 is matched in onActivityResult, which reloads brush offset and
                // hold delay when the settings screen closes.
                startActivityForResult(prefsIntent, 1);
                break;
        }
    }

    /**
     * Handle color dialog result
     *
     * @param which result code
     * @param extras extra bundle
     */
    private void handleColorPicked(int which, Bundle extras) {
        // Only OK applies the color. Because each stroke owns its paint, the new color affects
        // only strokes begun afterwards.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            penColor = extras.getInt("CURRENT_COLOR");
            changeColorButton.setBackgroundColor(penColor);
            updateToolButtons();
        }
    }

    private void loadPenSettings() {
        // These keys are the ones savePenSettings writes in onPause.
        penColor = FileUtils.getPreferenceInt(this, R.string.pref_handdraw_pen_color_key, R.color.pref_handdraw_pen_color_default);
        penThickness = FileUtils.getPreferenceInt(this, R.string.pref_handdraw_pen_thickness_key, R.integer.pref_handdraw_pen_thickness_default);
    }

    private void saveAndFinish() {
        // An empty image, or one whose strokes were all undone, writes no file, but the activity
        // still finishes with RESULT_OK.
        Bitmap image = imageEmpty ? null : canvasView.getImage();
        if(image != null) {
            try {
                File outputFile = FileUtils.nextFileName(FileUtils.getImagesDir(), getString(R.string.default_sprite_filename), ".png");
                try (FileOutputStream outputStream = new FileOutputStream(outputFile.getAbsolutePath())) {
                    // compress reports failure by returning false, so the false is turned into an
                    // exception to reach the shared error path. The quality value is ignored for
                    // lossless PNG.
                    if (!image.compress(Bitmap.CompressFormat.PNG, 80, outputStream)) {
                        throw new IOException("PNG not written");
                    }
                }
            }
            catch (Exception ex) {
                // The drawing stays open, with no result, so the user can try again or discard it.
                Logger.error(ex, "Failed to save image.");
                Toast.makeText(this, R.string.command_failed, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Intent result = new Intent();
        // The result intent carries no data; the caller learns only that the activity ended with
        // RESULT_OK.
        setResult(RESULT_OK, result);
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // paths and penPaints are parallel lists, so the last stroke is removed from both
                // at the same index to keep them aligned. imageEmpty is not changed here.
                int numPaths = canvasView.paths.size();

                if(numPaths>0) {
                    canvasView.paths.remove(numPaths-1);
                    canvasView.penPaints.remove(numPaths-1);
                    canvasView.invalidate();
                }
            }
        });

        thicknessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the current color and thickness; confirming changes only the
                // thickness used for later strokes.
                new PenThicknessDialog(BitmapHandDrawActivity.this, penColor, penThickness, new PenThicknessDialog.Listener() {
                    @Override
                    public void onConfirm(PenThicknessDialog dialog, int thickness) {
                        penThickness = thickness;
                        updateToolButtons();
                    }

                    @Override
                    public void onCancel(PenThicknessDialog dialog) {

                    }
                }).show();
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = DrawMode.erase;
                Logger.log("Eraser");
                updateToolButtons();
            }
        });

        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mode = DrawMode.draw;
                Logger.log("Brush");
                updateToolButtons();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

        changeColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog();
            }
        });

        // The default handler still sees ACTION_DOWN and moves. ACTION_UP is consumed after
        // performing the click, so the default handler does not clear the pressed state that
        // updateToolButtons uses to mark the selected tool.
        View.OnTouchListener normalToolTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_UP) {
                    v.performClick();
                    return true;
                }

                return false;
            }
        };

        penButton.setOnTouchListener(normalToolTouchListener);
        eraserButton.setOnTouchListener(normalToolTouchListener);
        canvasView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int viewWidth = v.getWidth();
                int viewHeight = v.getHeight();
                int action = event.getAction();
                // holdRunnable compares these normalized values between ticks; multiplying by the
                // view size below gives the raw pixel position back.
                normalizedX = event.getX() / (float) viewWidth;
                normalizedY = event.getY() / (float) viewHeight;

                // ACTION_MASK strips the pointer index bits. A cancel ends the touch like a lift.
                // Actions not listed here, such as a second pointer, only trigger the redraw below.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchTime = System.currentTimeMillis();
                        drawing = false;
                        strokePaint = null;
                        canvasView.setDrawCross(true);
                        // Example: a touch at x 400 with offsetX 30 puts the cross at 370.
                        crossX = (normalizedX * (float) viewWidth) - offsetX;
                        crossY = (normalizedY * (float) viewHeight) - offsetY;

                        // With a delay, holdRunnable first checks 100 ms later and then every 100
                        // ms; without one, a stroke begins right at the cross.
                        if (delayMillis != 0) {
                            handler.postDelayed(holdRunnable, 100);
                        } else {
                            startDrawing();
                        }

                        canvasView.setCrossPosition(new PointF(crossX, crossY));

                        Logger.log("Action down at: %f %f", crossX, crossY);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Logger.log("Action up");
                        // Ending the stroke here means the next drawing touch starts a new path
                        // instead of extending this one.
                        strokePaint = null;
                        drawing = false;
                        canvasView.setDrawCross(false);
                        canvasView.setDrawCircle(false);
                        // holdRunnable reposts itself while delayMillis is nonzero, so this (or
                        // onDestroy) is the point that stops the polling.
                        handler.removeCallbacks(holdRunnable);
                        crossX = (normalizedX * (float) viewWidth) - offsetX;
                        crossY = (normalizedY * (float) viewHeight) - offsetY;

                        canvasView.setCrossPosition(new PointF(crossX, crossY));
                        break;

                    case MotionEvent.ACTION_MOVE:
                        Logger.log("Move");
                        crossX = (normalizedX * (float) viewWidth) - offsetX;
                        crossY = (normalizedY * (float) viewHeight) - offsetY;
                        canvasView.setCrossPosition(new PointF(crossX, crossY));

                        if (drawing) {
                            if (strokePaint == null) {
                                beginStroke(crossX, crossY);
                                lastDrawnX = crossX;
                                lastDrawnY = crossY;
                            } else {
                                // Points within 5 pixels of the last drawn point are skipped. From
                                // (100,100), a move to (103,104) is exactly 5 and skipped;
                                // (104,104) is about 5.66 and added.
                                if (Math.sqrt(Math.pow(crossX - lastDrawnX, 2) + Math.pow(crossY - lastDrawnY, 2)) > 5) {
                                    currentPath.lineTo(crossX, crossY);
                                    lastDrawnX = crossX;
                                    lastDrawnY = crossY;
                                }
                            }

                            // Any move while drawing marks the image as having content;
                            // saveAndFinish checks this flag.
                            imageEmpty = false;
                        }
                        break;
                }

                // Every event redraws so the cross or circle follows the finger; returning true
                // keeps the move and up events coming to this view.
                canvasView.invalidate();
                return true;
            }
        });
    }

    /**
     * Updates the button selected state indicators
     */
    private void updateToolButtons() {
        // Returns quietly if called before onCreate has found the tool buttons.
        if(penButton != null && eraserButton != null) {
            if(mode == DrawMode.draw) {
                // setPressed serves as the selected-tool indicator.
                penButton.setPressed(true);
                eraserButton.setPressed(false);
            }
            else {
                penButton.setPressed(false);
                eraserButton.setPressed(true);
            }

            changeColorButton.setBackgroundColor(penColor);
        }
    }

    /**
     * Shows the color picker dialog
     */
    private void showColorDialog() {
        Bundle extras = new Bundle();
        // The ID comes back in the result extras; onDialogResult switches on it to route the
        // result to handleColorPicked.
        extras.putString("ID", "DIALOG_PICK_COLOR");
        extras.putString("POSITIVE_BUTTON_TEXT", getString(R.string.dialog_ok_button));
        extras.putString("NEUTRAL_BUTTON_TEXT", getString(R.string.dialog_cancel_button));
        extras.putInt("CURRENT_COLOR", penColor);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(extras);
        dialogLauncher.showDialog(dialog, ColorPickerDialog.TAG);
    }

    /**
     * Shows the activity menu
     */
    private void showMoreMenu() {
        Bundle extras = new Bundle();
        // onDialogResult routes results carrying this ID to handleMoreMenuChoice.
        extras.putString("ID", "DIALOG_MORE");
        extras.putString("TITLE", getString(R.string.bitmaphanddraw_menu_title));
        ArrayList<String> items = new ArrayList<>();
        // Order matters: handleMoreMenuChoice maps index 0 to new and 1 to settings.
        items.add(getString(R.string.bitmaphanddraw_menu_new));
        items.add(getString(R.string.bitmaphanddraw_menu_settings));
        extras.putStringArrayList("ITEMS", items);
        ListDialog dialog = new ListDialog();
        dialog.setArguments(extras);
        dialogLauncher.showDialog(dialog, ListDialog.TAG);
    }

    /**
     * Created with the activity on the UI thread, so holdRunnable runs on the same thread as the
     * touch listener and shares its fields with it.
     */
    Handler handler = new Handler();
    // Starts drawing once the touch has been held still for longer than the configured delay
    Runnable holdRunnable = new Runnable() {

        @Override
        public void run() {
            // Distance, in normalized units, between the current touch and the position recorded
            // at the previous tick.
            double distance = Math.sqrt(Math.pow(previousNormalizedX - normalizedX, 2) +  Math.pow(previousNormalizedY - normalizedY, 2));
            // Example with a 500 ms delay: the ticks at 100 to 500 ms only record the position. At
            // the 600 ms tick, drawing starts if the finger moved less than 0.002 since the 500 ms
            // tick. After the delay has passed, any still tick starts drawing.
            if(System.currentTimeMillis() - lastTouchTime <= delayMillis || distance >= moveThreshold || drawing)
            {
                previousNormalizedX = normalizedX;
                previousNormalizedY = normalizedY;
            }
            else
                startDrawing();

            // Reposting continues until ACTION_UP, ACTION_CANCEL or onDestroy removes the callback.
            if(delayMillis!=0)
                handler.postDelayed(this, 100);
        }

    };

    private void startDrawing() {
        // Setting drawing first makes the next ACTION_MOVE extend this path rather than start
        // another.
        drawing = true;
        canvasView.setDrawCross(false);
        // Swaps the cross for the circle to show that the brush is now laying ink.
        canvasView.setDrawCircle(true);
        beginStroke(crossX, crossY);

        Logger.log("Start drawing");
        // A delayed redraw shows the circle even when no touch event follows, as when holdRunnable
        // starts the drawing.
        canvasView.postInvalidateDelayed(100);
    }

    private void beginStroke(float x, float y) {
        // A fresh paint per stroke keeps earlier strokes in their own color and width after the
        // pen settings change.
        strokePaint = new ParcelablePaint();
        strokePaint.setColor(penColor);
        strokePaint.setStrokeWidth(penThickness);
        strokePaint.setAntiAlias(true);
        Paint.Style style = Paint.Style.STROKE;
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        if (mode == DrawMode.erase) {
            // CLEAR makes the stroke wipe the pixels it covers to transparent instead of painting
            // over them.
            PorterDuffXfermode eraser = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
            strokePaint.setXfermode(eraser);
            strokePaint.setColor(Color.TRANSPARENT);
        }

        strokePaint.setStyle(style);
        currentPath = new ParcelablePath();
        currentPath.moveTo(x, y);
        // Adding to both lists together keeps index i of paths paired with index i of penPaints,
        // which undo relies on.
        canvasView.paths.add(currentPath);
        canvasView.penPaints.add(strokePaint);
    }

    private void savePenSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(getString(R.string.pref_handdraw_pen_color_key), penColor);
        editor.putInt(getString(R.string.pref_handdraw_pen_thickness_key), penThickness);
        // commit writes synchronously, so the values are stored before the paused activity can be
        // killed.
        editor.commit();
    }

    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.bitmaphanddraw_confirm_delete_title)
                .setMessage(R.string.bitmaphanddraw_confirm_delete_question)
                .setPositiveButton(R.string.dialog_yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                            // Empties both lists together and marks the image empty, so saving
                            // afterwards writes no file.
                            canvasView.paths.clear();
                            canvasView.penPaints.clear();
                            canvasView.invalidate();
                            imageEmpty = true;
                    }
                })
                .setNegativeButton(R.string.dialog_no_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
        // Runs as soon as the dialog is shown, not after the user answers.
        updateToolButtons();
    }

    /**
     * Called when user presses the back button
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Confirm exit, if saving or not
     */
    private void confirmExit() {
        // With no strokes, the activity exits without prompting and without setting a result.
        if(canvasView.paths.isEmpty())
            finish();
        else
            new AlertDialog.Builder(this)
                    .setMessage(R.string.bitmaphanddraw_confirm_save)
                    .setPositiveButton(R.string.dialog_yes_button, (dialog, which) -> onSaveConfirmed(dialog, which))
                    .setNegativeButton(R.string.dialog_no_button, (dialog, which) -> onDiscardConfirmed(dialog, which))
                    .setNeutralButton(R.string.dialog_cancel_button, (dialog, which) -> {
                    })
                    .show();
    }

    /**
     * Save confirmed
     * @param dialog dialog
     * @param which button used
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        saveAndFinish();
    }

    /**
     * Discard confirmed
     * @param dialog dialog
     * @param which button used
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    protected boolean imageEmpty = true;
    /**
     * Parses the offset preference, stored as a numeric string, into a pixel shift. Value 0 means
     * no shift, 1 shifts only vertically, and 2 and 3 shift vertically and by the x dimension in
     * opposite horizontal directions. Any other value keeps the previous offsets, and
     * Integer.parseInt throws on a non-numeric string.
     */
    public void loadBrushOffset(Context context)
    {
        String offset = FileUtils.getPreferenceString(this, R.string.pref_handdraw_brush_offset_key, R.string.pref_handdraw_brush_offset_default);
        switch(Integer.parseInt(offset))
        {
            case 0:
                offsetX = 0;
                offsetY = 0;
                break;

            case 1:
                offsetX = 0;
                offsetY = getResources().getDimension(R.dimen.handdraw_y_offset);
                break;

            case 2:
                offsetX = getResources().getDimension(R.dimen.handdraw_x_offset);
                offsetY = getResources().getDimension(R.dimen.handdraw_y_offset);
                break;

            case 3:
                offsetX = -getResources().getDimension(R.dimen.handdraw_x_offset);
                offsetY = getResources().getDimension(R.dimen.handdraw_y_offset);
                break;
        }

        // The delay is also stored as a string; zero turns off the hold check.
        delayMillis = Integer.parseInt(FileUtils.getPreferenceString(this, R.string.pref_handdraw_time_delay_key, R.string.pref_handdraw_time_delay_default));
    }

    //region DialogResultListener Members

    /**
     * Processes the result
     *
     * @param dialogInterface calling dialog
     * @param which           which button from result
     * @param extras          extras
     */
    @Override
    public void onDialogResult(DialogInterface dialogInterface, int which, Bundle extras) {
        // The ID was put into the dialog arguments when the dialog was built; an unrecognized ID
        // is ignored.
        switch (extras.getString("ID")) {
            case "DIALOG_MORE":
                handleMoreMenuChoice(dialogInterface, which);
                break;

            case "DIALOG_PICK_COLOR":
                handleColorPicked(which, extras);
                break;
        }
    }

    //endregion

    //region Activity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored, so the offset and delay are reread even if the user backs
        // out of settings.
        switch (requestCode) {
            case 1:
                loadBrushOffset(this);
                break;
        }
    }
    //endregion

    //region Activity Members
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen and no title bar give the canvas the whole screen; requestWindowFeature has
        // to come before setContentView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.handdraw);

        dialogLauncher = new DialogLauncher(getSupportFragmentManager());
        getLifecycle().addObserver(dialogLauncher);

        if(savedInstanceState!=null) {
            Logger.log("savedInstanceState!=null");
        }

        // Reads only preferences and resources, so it can run before the views are found.
        loadBrushOffset(this);
        canvasView = findViewById(R.id.handdraw_canvas);
        moreButton = findViewById(R.id.handdraw_more_button);
        thicknessButton = findViewById(R.id.handdraw_line_thickness_button);
        eraserButton = findViewById(R.id.handdraw_eraser_button);
        penButton = findViewById(R.id.handdraw_pen_button);
        changeColorButton = findViewById(R.id.handdraw_change_color_button);
        doneButton = findViewById(R.id.handdraw_done_button);
        undoButton = findViewById(R.id.handdraw_undo_button);

        // Pen settings load before updateToolButtons so the color button shows the saved color.
        loadPenSettings();
        updateToolButtons();
        setupListeners();
        if (!FileUtils.ensureStorage(this)) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets color and thickness survive the activity being closed or
        // killed.
        savePenSettings();
    }

    @Override
    protected void onDestroy() {
        // Stops the hold polling so the runnable does not keep reposting after the activity is
        // gone.
        handler.removeCallbacks(holdRunnable);
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the canvas lists with the ones stored in onSaveInstanceState, so strokes
        // survive a recreation such as rotation; onCreate has found canvasView before this runs.
        canvasView.penPaints = savedInstanceState.getParcelableArrayList("paintList");
        canvasView.paths = savedInstanceState.getParcelableArrayList("brushLines");
        imageEmpty = savedInstanceState.getBoolean("isImageEmpty");
        Logger.log("Paint list length: %d", canvasView.penPaints.size());
        Logger.log("Path list length: %d", canvasView.paths.size());
        Logger.log("onRestoreInstanceState called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateToolButtons();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both lists are stored as Parcelable array lists, which requires the stroke types to be
        // ParcelablePath and ParcelablePaint.
        outState.putParcelableArrayList("paintList", canvasView.penPaints);
        outState.putParcelableArrayList("brushLines", canvasView.paths);
        outState.putBoolean("isImageEmpty", imageEmpty);
        Logger.log("Paint list length: %d", canvasView.penPaints.size());
        Logger.log("Path list length: %d", canvasView.paths.size());
        Logger.log("onSaveInstanceState called");
    }
    //endregion



}
