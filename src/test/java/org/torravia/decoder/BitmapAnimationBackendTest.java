/*
 * Tests BitmapAnimationBackend against a two-frame AnimatedImageResult built in memory. Its
 * rendered size is the requested bounds capped at the image size, with null bounds meaning the
 * full image. forNewBounds returns the same backend when the capped size does not change. Frames
 * render into those bounds through Fresco's AnimatedDrawableBackendFrameRenderer. The
 * rendersScaled flag switches doesRenderSupportScaling, so both the path where the decoder scales
 * and the path where it does not are covered. Native graphics mode lets the drawn pixels be read
 * back.
 */
package org.torravia.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.facebook.fresco.animation.bitmap.cache.NoOpCache;
import com.facebook.fresco.animation.bitmap.wrapper.AnimatedDrawableBackendFrameRenderer;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo.BlendOperation;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo.DisposalMethod;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Bounds and scaling of the backend, rendered through Fresco's frame renderer as ImageDecoder
 * does. The decoded image is given in memory, since the native GIF/WebP decoders can't load here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapAnimationBackendTest {

    /** A 400x300 image: frame 0 all red, frame 1 a blue 200x100 patch at (200, 100). */
    private static AnimatedImageResult image(boolean rendersScaled) {
        // Each row is x, y, width, height, and it feeds both the frame info used for placement and
        // the frame's own offset and size.
        int[][] rects = {{0, 0, 400, 300}, {200, 100, 200, 100}};
        int[] colors = {Color.RED, Color.BLUE};
        AnimatedImageFrame[] frames = new AnimatedImageFrame[2];
        AnimatedDrawableFrameInfo[] infos = new AnimatedDrawableFrameInfo[2];
        for (int i = 0; i < 2; i++) {
            // Copied into finals so each anonymous frame captures its own iteration's rectangle
            // and colour.
            final int[] r = rects[i];
            final int color = colors[i];
            infos[i] = new AnimatedDrawableFrameInfo(i, r[0], r[1], r[2], r[3],
                    BlendOperation.BLEND_WITH_PREVIOUS, DisposalMethod.DISPOSE_DO_NOT);
            frames[i] = new AnimatedImageFrame() {
                public void dispose() { }
                // Fills whatever size it is asked to render with the frame's colour, so a scaled
                // or unscaled render gives the same solid block.
                public void renderFrame(int width, int height, Bitmap bitmap) {
                    Paint paint = new Paint();
                    paint.setColor(color);
                    new Canvas(bitmap).drawRect(0, 0, width, height, paint);
                }
                public int getDurationMs() { return 100; }
                public int getWidth() { return r[2]; }
                public int getHeight() { return r[3]; }
                public int getXOffset() { return r[0]; }
                public int getYOffset() { return r[1]; }
            };
        }
        return AnimatedImageResult.forAnimatedImage(new AnimatedImage() {
            public void dispose() { }
            public int getWidth() { return 400; }
            public int getHeight() { return 300; }
            public int getFrameCount() { return 2; }
            public int getDuration() { return 200; }
            public int[] getFrameDurations() { return new int[]{100, 100}; }
            public int getLoopCount() { return LOOP_COUNT_INFINITE; }
            public AnimatedImageFrame getFrame(int index) { return frames[index]; }
            public boolean doesRenderSupportScaling() { return rendersScaled; }
            public int getSizeInBytes() { return 400 * 300 * 4; }
            public AnimatedDrawableFrameInfo getFrameInfo(int index) { return infos[index]; }
            public Bitmap.Config getAnimatedBitmapConfig() { return Bitmap.Config.ARGB_8888; }
        });
    }

    @Test
    public void boundsAreCappedAtTheImageAndNewBoundsOfTheSameSizeKeepTheBackend() {
        AnimatedImageResult image = image(true);
        // Bounds of 300x600 on a 400x300 image: the width 300 fits and the height is capped at
        // 300, giving 300x300.
        BitmapAnimationBackend backend = new BitmapAnimationBackend(new AnimatedDrawableUtil(), image, new Rect(0, 0, 300, 600), false);
        assertEquals(300, backend.getRenderedWidth());
        assertEquals(300, backend.getRenderedHeight());

        BitmapAnimationBackend full = new BitmapAnimationBackend(new AnimatedDrawableUtil(), image, null, false);
        assertEquals(400, full.getRenderedWidth());
        assertEquals(300, full.getRenderedHeight());

        // 300x900 caps to the same 300x300, so the same backend instance comes back.
        assertSame(backend, backend.forNewBounds(new Rect(0, 0, 300, 900)));
        // 200x150 lies within the image, so a new backend of exactly that size is made.
        AnimatedDrawableBackend smaller = backend.forNewBounds(new Rect(0, 0, 200, 150));
        assertNotSame(backend, smaller);
        assertEquals(200, smaller.getRenderedWidth());
        assertEquals(150, smaller.getRenderedHeight());
    }

    @Test
    public void framesAreDrawnScaledIntoTheBoundsWhetherOrNotTheDecoderScales() {
        for (boolean rendersScaled : new boolean[]{true, false}) {
            BitmapAnimationBackend backend = new BitmapAnimationBackend(new AnimatedDrawableUtil(),
                    image(rendersScaled), new Rect(0, 0, 200, 300), false);
            Bitmap frame = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);

            // Frame 1 blends with the previous frame and frame 0 is not disposed, so its render
            // also lays the red frame 0 underneath. NoOpCache keeps nothing, so the renderer has
            // to draw both frames itself.
            assertTrue(new AnimatedDrawableBackendFrameRenderer(new NoOpCache(), backend).renderFrame(1, frame));

            // Half width, full height: the patch lands at (100, 100) to (200, 200) over frame 0.
            assertEquals(Color.RED, frame.getPixel(50, 50));
            // Scale is 200/400 = 0.5 across and 300/300 = 1 down. The patch's x range 200..400
            // maps to 100..200 and its y range 100..200 stays, so (99, 150) is just left of the
            // patch and (150, 99) is just above it.
            assertEquals(Color.RED, frame.getPixel(99, 150));
            assertEquals(Color.RED, frame.getPixel(150, 99));
            assertEquals(Color.BLUE, frame.getPixel(100, 100));
            assertEquals(Color.BLUE, frame.getPixel(199, 199));
            // Row 200 is the first row below the patch, so it is red again.
            assertEquals(Color.RED, frame.getPixel(150, 200));
        }
    }
}
