package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for com.rarepebble.colorpicker.ColorPickerView, which Maven Central does not serve.
 * Only the members the app calls (setColor, getColor) and a touch palette: across is the hue, down
 * goes from white over the full colour to black. A touch picks the colour under the finger.
 */
public class ColorPickerView extends View {

    private int color = Color.BLACK;
    private Bitmap palette;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    /** The palette colour at (x, y) of a w x h view. */
    private static int colorAt(float x, float y, int w, int h) {
        float hue = 360f * Math.max(0f, Math.min(x / w, 1f));
        float t = Math.max(0f, Math.min(y / h, 1f));
        float saturation = t < 0.5f ? 2f * t : 1f;
        float value = t < 0.5f ? 1f : 2f * (1f - t);
        return Color.HSVToColor(new float[]{hue % 360f, saturation, value});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (240 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = colorAt(x, y, w, h);
            }
        }
        palette = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (palette != null) {
            canvas.drawBitmap(palette, 0, 0, null);
        }
        // The picked colour as a swatch in the top left corner, outlined in black.
        float radius = 16 * getResources().getDisplayMetrics().density;
        markerPaint.setStyle(Paint.Style.FILL);
        markerPaint.setColor(color);
        canvas.drawCircle(2 * radius, 2 * radius, radius, markerPaint);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setColor(Color.BLACK);
        canvas.drawCircle(2 * radius, 2 * radius, radius, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                setColor(colorAt(event.getX(), event.getY(), getWidth(), getHeight()));
                return true;
        }
        return super.onTouchEvent(event);
    }
}
