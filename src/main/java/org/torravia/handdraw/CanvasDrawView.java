/*
 * Shows an image with freehand pen paths, dashed selection and preview outlines, an optional
 * multi-line text label and a crosshair or circle cursor drawn over it, and can export the drawn
 * content as a cropped bitmap. The paths and penPaints lists are parallel: onDraw and getImage
 * both draw each path with the paint at the same index. The cursor position is shared between the
 * cross and the circle cursor. initSelectionPaints should run before the selection and preview
 * outlines are expected to look dashed.
 */
package org.torravia.handdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.poppytoons.demo.R;

import util.log.Logger;

import java.util.ArrayList;

/**
 * Extension of the basic ImageView to enable user to draw selected areas on top of an image.
 * This is used for example to select areas for hand drawing.
 */
public class CanvasDrawView extends ImageView {

    /**
     * Drawn with selectionPaint in onDraw; setting it to null skips it.
     */
    public ParcelablePath selectionPath = new ParcelablePath(); // selected area
    /** The path to draw. */
    public ParcelablePath previewPath = new ParcelablePath(); // preview
    /**
     * Stays a default Paint until initSelectionPaints styles it.
     */
    private Paint selectionPaint = new Paint();                // display paint
    /** The paint to draw previewPath. */
    private Paint previewPaint = new Paint();
    /**
     * paths.get(i) is drawn with penPaints.get(i), so penPaints must hold at least as many entries
     * as paths or drawing throws IndexOutOfBoundsException.
     */
    ArrayList<ParcelablePath> paths=new ArrayList<ParcelablePath>();
    /**
     * The last entry is taken as the current pen by the circle cursor.
     */
    ArrayList<ParcelablePaint> penPaints=new ArrayList<ParcelablePaint>();
    /** Text to draw. */
    String text=null;
    /** Paint to get text over this view. */
    Paint textPaint=new Paint();
    /**
     * Reused for every circle cursor; its color, style and path effect are reset on each draw.
     */
    Paint cursorPaint=new Paint();
    /**
     * Text size in pixels used by drawTextLabel.
     */
    int fontSize=20;
    /** Bounds of the text label. */
    private RectF textBounds=new RectF();
    /** Where is the cross. */
    private PointF crossPosition=new PointF(-1,-1);
    /** If true, draw center crosshairs. */
    private boolean drawCross;
    /**
     * Changed through setDrawCircle, which also requests a redraw.
     */
    private boolean drawCircle=false;
    private Paint crossPaint= new Paint();

    public CanvasDrawView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Draws a disc in the current pen's color at crossPosition, then outlines it twice with 1 px
     * dashes (black, then gray with the phase shifted by one pixel, so the gray dashes partly
     * cover the black ones).
     */
    private void drawCircleCursor(Canvas canvas){
        Paint penPaint;
        // With no pens yet, a yellow pen of width 10 is assumed, giving a radius of 5.
        if(!penPaints.isEmpty()) {
            penPaint = penPaints.get(penPaints.size() - 1);
        }else{
            penPaint=new Paint();
            penPaint.setColor(Color.YELLOW );
            penPaint.setStrokeWidth(10);
        }

        cursorPaint.setColor(penPaint.getColor() );
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setAntiAlias(true);
        // The radius is half the stroke width, so the disc spans the width a stroke would cover.
        canvas.drawCircle(crossPosition.x, crossPosition.y, penPaint.getStrokeWidth() / 2, cursorPaint );

        cursorPaint.setColor( Color.BLACK );
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeWidth(1);
        cursorPaint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 0));
        canvas.drawCircle(crossPosition.x, crossPosition.y, penPaint.getStrokeWidth() / 2, cursorPaint );
        cursorPaint.setColor( Color.GRAY );
        cursorPaint.setPathEffect(new DashPathEffect(new float[]{2, 2}, 1));
        canvas.drawCircle(crossPosition.x, crossPosition.y, penPaint.getStrokeWidth() / 2, cursorPaint );
    }

    private void drawCross(Canvas canvas){
        crossPaint.setColor( Color.WHITE );
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(1);
        // Horizontal
        float start=crossPosition.x-70;
        float end=crossPosition.x+70;
        float y=crossPosition.y;
        canvas.drawLine(start, y, end, y, crossPaint);
        // Vertical
        start=crossPosition.y-70;
        end=crossPosition.y+70;
        float x=crossPosition.x;
        canvas.drawLine(x, start, x, end, crossPaint);
        // Center
        crossPaint.setColor(Color.LTGRAY);
        // Horizontal
        start=crossPosition.x-14;
        end=crossPosition.x+14;
        y=crossPosition.y;
        canvas.drawLine(start, y, end, y, crossPaint);
        // Vertical
        start=crossPosition.y-14;
        end=crossPosition.y+14;
        x=crossPosition.x;
        canvas.drawLine(x, start, x, end, crossPaint);
    }

    /**
     * Requires text to be non-null; callers check first. Each newline-separated line is drawn as
     * outlined white text, with the first baseline one line height down and each later line one
     * line height lower. The widest line sets the box width, and the box is saved in textBounds
     * for getImage.
     */
    private void drawTextLabel(Canvas canvas){
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(fontSize);
        textPaint.setStyle(Paint.Style.STROKE);
        int x=10;
        // ascent() is negative, so this sums the space above and below the baseline.
        float LINE_HEIGHT=-textPaint.ascent()+textPaint.descent();
        int y=Math.round(LINE_HEIGHT);
        int lineCount=0;
        float maxWidth=0;
        for(String s : text.split("\n")) {
            canvas.drawText(s, x, y, textPaint);
            y += LINE_HEIGHT;
            lineCount++;
            float width=textPaint.measureText(s);
            if(width>maxWidth){
                maxWidth=width;
            }
        }
        // drawRectangle
        textBounds=new RectF(0,5,20+maxWidth,Math.round((lineCount+0.25)*LINE_HEIGHT));
        canvas.drawRoundRect(textBounds, 10,10,textPaint);
    }

    /** Create pens to  draw paths. */
    public void initSelectionPaints() {
        //selectionPaint
        selectionPaint.setColor(Color.RED );
        // The dimension is resolved to pixels; the dash pattern is twice the thickness on and one
        // thickness off, for example 6 on and 3 off for a thickness of 3.
        float thickness=getResources().getDimension(R.dimen.selection_line_width);
        selectionPaint.setStrokeWidth( thickness );
        selectionPaint.setPathEffect(new DashPathEffect(new float[]{2*thickness, thickness}, 1));
        selectionPaint.setAntiAlias(true);
        selectionPaint.setStyle(Paint.Style.STROKE);
        //previewPaint
        previewPaint.set(selectionPaint);
        previewPaint.setColor(Color.YELLOW);
    }


    /**
     * Returns the live object, so changing it moves the cursor at the next redraw.
     */
    public PointF getCrossPosition(){return crossPosition;}

    /**
     * Get the image as a bitmap cut to contain the path and only the path, or null when there are
     * no paths and no text to draw.
     */
    public Bitmap getImage() {
        // Returns null when there is nothing to draw.
        if(paths.isEmpty() && text==null) {
            return null;
        }
        // The union is used only to compute the bounds of all paths together.
        Path union=new Path();
        for(int i=0;i<paths.size();i++) {
            union.addPath(paths.get(i)); // compute limits of all path unions
        }
        RectF bounds = new RectF();
        union.computeBounds(bounds,false);
        Canvas canvas = new Canvas();
        // Drawing on a full view-size bitmap first keeps paths in view coordinates.
        Bitmap image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(image);
        // The bounds cover only path geometry, so half the widest stroke is added on each side.
        // For bounds of 100x50 and a widest stroke of 10, the output is 110x60, copied from a
        // source area starting 5 px left of and above the bounds.
        float strokeFatWidth=0;
        for(int i=0;i<paths.size();i++) {
            canvas.drawPath(paths.get(i), penPaints.get(i));    // draw each path
            if(penPaints.get(i).getStrokeWidth()>strokeFatWidth){
                strokeFatWidth=penPaints.get(i).getStrokeWidth();
            }
        }
        // Merging the label box keeps the text inside the crop.
        if(text!=null) {
            drawTextLabel(canvas);
            bounds.union( textBounds );
        }
        ////////////////////// CONSERVE Part of the image
        Canvas outCanvas = new Canvas();
        Bitmap outImage = Bitmap.createBitmap((int) (bounds.width() + strokeFatWidth),
                (int) (bounds.height() + strokeFatWidth),
                Bitmap.Config.ARGB_8888);
        outCanvas.setBitmap(outImage);
        outCanvas.drawBitmap(image, new Rect((int)(bounds.left - strokeFatWidth/2),
                        (int)(bounds.top - strokeFatWidth/2),
                        (int)(bounds.right + strokeFatWidth/2),
                        (int)(bounds.bottom + strokeFatWidth/2)),
                new Rect(0, 0,
                        (int) (bounds.width() + strokeFatWidth),
                        (int) (bounds.height() + strokeFatWidth)),
                new Paint());
        return outImage;
    }

    /**
     * Later items are drawn on top: black background, image, pen paths, selection, preview, text,
     * cross, circle. Each pen paint is switched to an anti-aliased round stroke here, and it keeps
     * those settings for getImage.
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        super.onDraw(canvas);
        for(int i=0;i<paths.size();i++) {
            Paint currentPaint=penPaints.get(i);
            currentPaint.setStyle( Paint.Style.STROKE );         // default: Hairline-width (really thin)
            currentPaint.setStrokeJoin( Paint.Join.ROUND );      // default: MITER
            currentPaint.setStrokeCap(Paint.Cap.ROUND);
            currentPaint.setAntiAlias(true);
            canvas.drawPath(paths.get(i), currentPaint);
       }
       if(selectionPath!=null) {
            canvas.drawPath(selectionPath, selectionPaint);
        }
        if(previewPath!=null) {
            canvas.drawPath(previewPath, previewPaint);    // preview drawing path
        }
        if(text!=null) {
            drawTextLabel(canvas);
        }
        if(drawCross){
            drawCross(canvas);
        }
        if(drawCircle){
            drawCircleCursor(canvas);
        }

    }


    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // Scales the drawable to fit the view, keeping its aspect ratio and centering it. For
        // example, a 200x100 drawable in a 400x400 view gets scale 2 and a vertical offset of 100.
        if (getDrawable() != null){  //Inital translate to fit bitmap in imageView
            RectF viewRect = new RectF( new Rect(0, 0, w, h) );
            RectF drawableRect = new RectF( new Rect(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight())  );
            Matrix fit = new Matrix();
            fit.setRectToRect( drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
            setImageMatrix(fit);
            setScaleType(ScaleType.MATRIX);
            Logger.log("OnSizeChanged - Initital translate");
        }
    }

    /**
     * Stores the reference without requesting a redraw, unlike setDrawCircle and setDrawCross.
     */
    public void setCrossPosition(PointF crossPosition) {
        this.crossPosition = crossPosition;
    }


    public void setDrawCircle(boolean drawCircle) {
        this.drawCircle = drawCircle;
        postInvalidate();
    }

    public void setDrawCross(boolean drawCross){
        this.drawCross=drawCross;
        postInvalidate();
    }

    /**
     * Takes effect at the next redraw; no invalidate is requested.
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Null hides the label; the change appears at the next redraw.
     */
    public void setText(String text) {
        this.text = text;
    }
}
