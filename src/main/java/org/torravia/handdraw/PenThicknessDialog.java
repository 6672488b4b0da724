package org.torravia.handdraw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.TextView;

import com.poppytoons.demo.R;

/**
 * Dialog used to select the pen thickness.
 */
public class PenThicknessDialog {
    /** The dialog shown to the user. */
    final AlertDialog dialog;
    /** Where to propagate the changes. */
    final CanvasDrawView preview;
    final Listener listener;
    /** Shows the thickness value. */
    final TextView label;
    /** The slider to change the pen thickness. */
    final SeekBar thicknessSlider;
    /** In pixels. */
    private int thickness=5;
    private int color= Color.GREEN;

    private int getThickness() {
        return thickness;
    }

    /** Refresh the dialog title and the thickness label. */
    private void refreshLabels(){
        dialog.setTitle(preview.getResources().getString(R.string.bitmaphanddraw_penthickness_title));
        label.setText(Integer.toString(thickness));
    }

    /**
     * Requires penPaints to be non-empty; the layout listener below adds the first paint. The
     * paint moves from the front to the end of the list, and the preview cursor uses the last
     * paint.
     */
    protected void applyThickness(){
        ParcelablePaint paint=preview.penPaints.get(0);
        paint.setStrokeWidth(thickness);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        preview.penPaints.remove(0);
        preview.penPaints.add(paint);
        preview.invalidate();
    }

    /** Call back the given interface. */
    public interface Listener {
        void onConfirm(PenThicknessDialog dialog, int thickness);
        void onCancel(PenThicknessDialog dialog);
    }

    public PenThicknessDialog(Activity activity, int penColor, int initialThickness, Listener listener){
        this.listener=listener;
        color=penColor;
        thickness=initialThickness;
        // Get our dialog and the widgets.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.pen_thickness, null);
        preview = (CanvasDrawView)dialogView.findViewById(R.id.pen_thickness_image);
        label=(TextView)dialogView.findViewById(R.id.pen_thickness_label);
        thicknessSlider
                = (SeekBar)dialogView.findViewById(R.id.pen_thickness_seekbar);
        // The progress is set before the listener is attached, so onProgressChanged does not fire.
        // Progress is thickness-1, the inverse of the mapping below.
        thicknessSlider.setProgress(initialThickness-1); // Set default value
        // Progress 0 maps to a 1-pixel pen, so a stroke never has zero width. The preview and
        // label update on every move.
        thicknessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Thickness is progress+1
                PenThicknessDialog.this.thickness=progress+1;
                applyThickness();
                refreshLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        dialog = new AlertDialog.Builder(activity)
                // Ok to validate the new thickness
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the last slider value, or the initial thickness if the slider
                        // never moved.
                        final Listener listener1 = PenThicknessDialog.this.listener;
                        if (listener1 != null) {
                            listener1.onConfirm(PenThicknessDialog.this, getThickness());
                        }
                    }
                })
                // Cancel to cancel the new thickness
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the Cancel button and dismissing the dialog report onCancel. The
                        // thickness already applied to the preview is not reverted here.
                        if (listener != null) {
                            listener.onCancel(PenThicknessDialog.this);
                        }
                    }
                })
                // OnCancel to cancel the new value
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onCancel(PenThicknessDialog.this);
                        }
                    }
                })
                .create();
        // Zero spacing lets the inflated layout fill the dialog.
        dialog.setView(dialogView, 0, 0, 0, 0);
        //refresh the title and the thickness label
        refreshLabels();
        // On the first layout, draw the preview line.
        preview.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed at once so the preview line is built only on the first
                // layout.
                preview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int centerX=preview.getMeasuredWidth()/2;
                int centerY=preview.getMeasuredHeight()/2;
                // A one-pixel segment at the view centre becomes a round dot whose diameter is the
                // pen thickness.
                final ParcelablePath path = new ParcelablePath();
                // Create a line
                path.moveTo(centerX, centerY);
                path.lineTo(centerX+1, centerY+1);
                preview.paths.add(path);
                // Paint it
                final ParcelablePaint paint=new ParcelablePaint();
                // applyThickness overwrites width 50 and yellow with the chosen thickness and
                // colour.
                paint.setStrokeWidth( 50 );
                paint.setColor(Color.YELLOW);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setAntiAlias(true);
                preview.penPaints.add(paint);
                // Apply the thickness
                applyThickness();
            }
        });
    }
    public void show(){
        dialog.show();
    }
}
