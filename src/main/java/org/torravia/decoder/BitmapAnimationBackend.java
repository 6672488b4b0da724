package org.torravia.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil;

/**
 * A backend that renders the frames of an animated image into a cached bitmap.
 */
public class BitmapAnimationBackend implements AnimatedDrawableBackend {

	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final AnimatedImage metadata;
	private final AnimatedDrawableUtil animatedDrawableUtil;
	private final AnimatedDrawableFrameInfo[] frames;
	private final int[] frameDurations;
	private final int durationMs;
	private final int[] frameTimestamps;
	private final AnimatedImageResult animationInfo;
	private final Rect bounds;
	private final boolean fullSize;
	private Bitmap cachedBitmap;

	/**
	 * Frame info is copied out of the metadata once here, so getFrameInfo(index) hands back the same
	 * objects for the life of this backend.
	 */
	public BitmapAnimationBackend(AnimatedDrawableUtil animatedDrawableUtil, AnimatedImageResult animationInfo, Rect displayBounds, boolean fullSize) {
		super();
		this.animatedDrawableUtil = animatedDrawableUtil;
		this.animationInfo = animationInfo;
		this.metadata = animationInfo.getImage();
		this.frameDurations = metadata.getFrameDurations();
		
		animatedDrawableUtil.fixFrameDurations(frameDurations);
		this.durationMs = animatedDrawableUtil.getTotalDurationFromFrameDurations(frameDurations);
		this.frameTimestamps = animatedDrawableUtil.getFrameTimeStampsFromDurations(frameDurations);
		
		// computeBounds caps each side at the animation's own size, so when bounds are given the
		// scale factors in drawFrame are at most 1.
		this.bounds = computeBounds(metadata, displayBounds);
		this.fullSize = fullSize;
		frames = new AnimatedDrawableFrameInfo[metadata.getFrameCount()];
		for (int i = 0; i < metadata.getFrameCount(); i++) {
			frames[i] = metadata.getFrameInfo(i);
		}
	}

	/**
	 * Recycles cached bitmap.
	 */
	private synchronized void recycleCachedBitmap() {
		if (cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

	/**
	 * From given metadata and requested bounds, calculates the bounds to be
	 * used.
	 *
	 * @param animationInfo
	 *            the animation metadata.
	 * @param bounds
	 *            the requested bounds.
	 * @return the bounds to use.
	 */
	private static Rect computeBounds(AnimatedImage animationInfo, Rect bounds) {
		// With no requested bounds the full animation size is used. Otherwise each side is capped:
		// 800x600 requested for a 400x300 animation gives 400x300.
		if (bounds == null) {
			return new Rect(0, 0, animationInfo.getWidth(), animationInfo.getHeight());
		}
		return new Rect(
			0,
			0,
			Math.min(bounds.width(), animationInfo.getWidth()),
			Math.min(bounds.height(), animationInfo.getHeight()));
	}

	/**
	 * Checks if cache bitmap is of right size and prepare it.
	 *
	 * @param width
	 *            the width to prepare.
	 * @param height
	 *            the height to prepare.
	 */
	private synchronized void ensureCachedBitmap(int width, int height) {
		// cached bitmap is too small, so recycle it first.
		if (cachedBitmap != null) {
			// A larger cached bitmap is kept and reused, so srcRect must select only the drawn
			// area and not the whole bitmap.
			if (cachedBitmap.getWidth() < width
				|| cachedBitmap.getHeight() < height)
				recycleCachedBitmap();
		}
		if (cachedBitmap == null) {
			cachedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		// Cleared on every call so that transparent pixels of this frame do not show the previous
		// frame.
		cachedBitmap.eraseColor(Color.TRANSPARENT);
	}

	/**
	 * Draws a frame to a canvas.
	 *
	 * @param parentCanvas
	 *            Canvas to draw the frame on.
	 * @param frameRenderData
	 *            Frame to be drawn.
	 * @param supportsScaling
	 *            Whether the frame can be rendered directly at the scaled size.
	 */
	private void drawFrame(Canvas parentCanvas, AnimatedImageFrame frameRenderData, boolean supportsScaling) {
		// Maps animation coordinates onto bounds. Bounds 200 wide over a 400 wide animation give
		// 0.5, so a 100 pixel frame at x 50 is drawn 50 wide at x 25.
		double scaleWidth = (double) bounds.width() / this.metadata.getWidth();
		double scaleHeight = (double) bounds.height() / this.metadata.getHeight();

		int desiredWidth = (int) Math.round(frameRenderData.getWidth() * scaleWidth);
		int desiredHeight = (int) Math.round(frameRenderData.getHeight() * scaleHeight);

		int desiredX = (int) (frameRenderData.getXOffset() * scaleWidth);
		int desiredY = (int) (frameRenderData.getYOffset() * scaleHeight);

		// The cached bitmap and both rects are shared fields. Holding the lock from rendering to
		// drawing stops another thread from resizing or overwriting them in between.
		synchronized (this) {
			// When true, the frame is rendered straight at its scaled size. Otherwise it is
			// rendered at its own size and drawBitmap scales it into dstRect.
			if (supportsScaling) {
				ensureCachedBitmap(desiredWidth, desiredHeight);
				frameRenderData.renderFrame(desiredWidth, desiredHeight, cachedBitmap);
				srcRect.set(0, 0, desiredWidth, desiredHeight);
			} else {
				ensureCachedBitmap(frameRenderData.getWidth(), frameRenderData.getHeight());
				frameRenderData.renderFrame(frameRenderData.getWidth(), frameRenderData.getHeight(), cachedBitmap);
				srcRect.set(0, 0, frameRenderData.getWidth(), frameRenderData.getHeight());
			}
			dstRect.set(desiredX, desiredY, desiredX + desiredWidth, desiredY + desiredHeight);
			parentCanvas.drawBitmap(cachedBitmap, srcRect, dstRect, null);
		}
	}

	// full height of the animation
	@Override
	public int getHeight() {
		return metadata.getHeight();
	}

	// full width of the animation
	@Override
	public int getWidth() {
		return metadata.getWidth();
	}
	
	// number of frames
	@Override
	public int getFrameCount() {
		return metadata.getFrameCount();
	}

	// loop count
	@Override
	public int getLoopCount() {
		return metadata.getLoopCount();
	}

	// frame info at the given index
	@Override
	public AnimatedDrawableFrameInfo getFrameInfo(int index) {
		return frames[index];
	}

	// renders the given frame onto the canvas
	@Override
	public void renderFrame(int frameNumber, Canvas canvas) {
		AnimatedImageFrame renderData = metadata.getFrame(frameNumber);
		try {
			drawFrame(canvas, renderData, metadata.doesRenderSupportScaling());
		} finally {
			// Runs in finally, so it is called even when drawing throws.
			renderData.dispose();
		}
	}

	// rendered width
	@Override
	public int getRenderedWidth() {
		return bounds.width();
	}

	// duration of the given frame
	@Override
	public int getDurationMsForFrame(int frameNumber) {
		return frameDurations[frameNumber];
	}

	// the animation this backend renders
	@Override
	public AnimatedImageResult getAnimatedImageResult() {
		return animationInfo;
	}

	// a backend for the given bounds
	@Override
	public AnimatedDrawableBackend forNewBounds(Rect bounds) {
		// Returns this when the new bounds resolve to the same size, so no second backend or
		// cached bitmap is created.
		if (computeBounds(metadata, bounds).equals(this.bounds)) {
			return this;
		}
		return new BitmapAnimationBackend(animatedDrawableUtil, animationInfo, bounds, fullSize);
	}

	// rendered height
	@Override
	public int getRenderedHeight() {
		return bounds.height();
	}

	// total duration of one loop
	@Override
	public int getDurationMs() {
		return durationMs;
	}

	// frame shown at the given time of one loop
	@Override
	public int getFrameForTimestampMs(int timestampMs) {
		return animatedDrawableUtil.getFrameForTimestampMs(frameTimestamps, timestampMs);
	}

	// start time of the given frame
	@Override
	public int getTimestampMsForFrame(int frameNumber) {
		return frameTimestamps[frameNumber];
	}

	@Override
	public int getFrameForPreview() {
		return animationInfo.getFrameForPreview();
	}

	// the cached bitmap and the decoded image
	@Override
	public synchronized int getMemoryUsage() {
		int cached = cachedBitmap == null ? 0 : animatedDrawableUtil.getSizeOfBitmap(cachedBitmap);
		return cached + metadata.getSizeInBytes();
	}

	@Override
	public CloseableReference<Bitmap> getPreDecodedFrame(int frameNumber) {
		return animationInfo.getDecodedFrame(frameNumber);
	}

	@Override
	public boolean hasPreDecodedFrame(int frameNumber) {
		return animationInfo.hasDecodedFrame(frameNumber);
	}

	@Override
	public void dropCaches() {
		recycleCachedBitmap();
	}
}
