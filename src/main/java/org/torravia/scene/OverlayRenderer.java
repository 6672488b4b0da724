/*
 * Draws a centered overlay chosen by tool mode: a stroked spiral for feature rotation, or a
 * horizontal bar shaded from black to the configured color for opacity. configure stores the
 * radius and color, resets both paints and drops the cached spiral and gradient. draw then
 * rebuilds them on its next call, using the canvas center at that time.
 */
package org.torravia.scene;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

/**
 * Renderer for feature visualization that overlays the scene: rotation spiral and opacity gradient.
 */
public class OverlayRenderer {

    private float radius;
    private Paint strokePaint = new Paint();
    private Path spiralPath = new Path();
    private Paint fillPaint = new Paint();
    private LinearGradient gradient = null;
    private int color;

    /**
     * Build a spiral path around (cx, cy) growing to maxRadius.
     *
     * @param maxRadius
     * @return the spiral path
     */
    private Path buildSpiralPath(float cx, float cy, float maxRadius) {
        double twoPi = Math.PI * 2;
        // The spiral makes 2.25 turns in steps of pi/15 (12 degrees), so the loop adds 68 points
        // (k = 0..67, since k*pi/15 < 4.5*pi).
        double maxPhi = twoPi * 2.25;
        double x, y, r, dphi = Math.PI / 15;
        Path path = new Path();
        path.moveTo(cx, cy);
        for (double phi = 0; phi < maxPhi; phi += dphi) {
            // The 0.8 exponent widens the inner turns; halfway through the angle, r is about 0.57
            // of maxRadius.
            r = maxRadius * Math.pow(phi / maxPhi, 0.8f);
            x = cx + r * Math.cos(phi);
            y = cy + r * Math.sin(phi);
            path.lineTo((float) x, (float) y);
        }

        return path;
    }

    public void draw(Canvas canvas, SceneEditor.ToolMode mode) {
        float cx = canvas.getWidth() / 2;
        float cy = canvas.getHeight() / 2;
        float left;
        float top;
        float right;
        float bottom;

        switch (mode) {
            case FEATURE_ROTATE:
                // The cached path keeps the center from when it was built, so a canvas size change
                // without configure leaves the spiral off-center.
                if (spiralPath == null) spiralPath = buildSpiralPath(cx, cy, radius);
                canvas.drawPath(spiralPath, strokePaint);
                break;
            case OPACITY:
                // The bar is five radii wide and one radius tall; radius 20 gives a 100 by 20
                // rectangle around the center.
                left = cx - radius * 2.5f;
                top = cy - radius / 2;
                right = cx + radius * 2.5f;
                bottom = cy + radius / 2;
                if (gradient == null) {
                    // The gradient varies only along x, and CLAMP keeps the area outside the bar's
                    // ends solid black or solid color.
                    gradient = new LinearGradient(left, 0, right, 0, Color.BLACK, color, Shader.TileMode.CLAMP);
                    fillPaint.setShader(gradient);
                }
                canvas.drawRect(left, top, right, bottom, fillPaint);
                break;
        }
    }

    /**
     * @param newRadius
     * @param newColor
     */
    public void configure(float newRadius, int newColor) {
        radius = newRadius;
        color = newColor;
        strokePaint.reset();
        strokePaint.setColor(newColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        spiralPath = null;
        fillPaint.reset();
        fillPaint.setColor(newColor);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gradient = null;
    }
}
