package org.torravia.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * A backend that renders the frames of an animated image into a cached bitmap.
 */
public class BitmapAnimationBackend implements c.a.j.a.a.a_2 {

	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private final c.a.j.a.a.c_2 metadata;
	private final c.a.j.a.d.a_2 bitmapPool;
	private final c.a.j.a.a.b_2[] frames;
	private final int[] frameDurations;
	private final c.a.j.a.a.e_2 animationInfo;
	private final Rect bounds;
	private final boolean fullSize;
	private Bitmap cachedBitmap;

	/**
	 * Frame info is copied out of the metadata once here, so e(index) hands back the same objects
	 * for the life of this backend.
	 */
	public BitmapAnimationBackend(c.a.j.a.d.a_2 bitmapPool, c.a.j.a.a.e_2 animationInfo, Rect displayBounds, boolean fullSize) {
		super();
		this.bitmapPool = bitmapPool;
		this.animationInfo = animationInfo;
		this.metadata = animationInfo.d();
		this.frameDurations = metadata.h();
		
		bitmapPool.a(frameDurations);
		bitmapPool.c(frameDurations);
		bitmapPool.b(frameDurations);
		
		// computeBounds caps each side at the animation's own size, so when bounds are given the
		// scale factors in drawFrame are at most 1.
		this.bounds = computeBounds(metadata, displayBounds);
		this.fullSize = fullSize;
		frames = new c.a.j.a.a.b_2[metadata.c()];
		for (int i = 0; i < metadata.c(); i++) {
			frames[i] = metadata.e(i);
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
	private static Rect computeBounds(c.a.j.a.a.c_2 animationInfo, Rect bounds) {
		// With no requested bounds the full animation size is used. Otherwise each side is capped:
		// 800x600 requested for a 400x300 animation gives 400x300.
		if (bounds == null) {
			return new Rect(0, 0, animationInfo.b(), animationInfo.a());
		}
		return new Rect(
			0,
			0,
			Math.min(bounds.width(), animationInfo.b()),
			Math.min(bounds.height(), animationInfo.a()));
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
	 * @param useBoundsFromFrame
	 *            Whether the frame can be rendered directly at the scaled size.
	 */
	private void drawFrame(Canvas parentCanvas, c.a.j.a.a.d_2 frameRenderData, boolean useBoundsFromFrame) {
		// Maps animation coordinates onto bounds. Bounds 200 wide over a 400 wide animation give
		// 0.5, so a 100 pixel frame at x 50 is drawn 50 wide at x 25.
		double scaleWidth = (double) bounds.width() / this.metadata.b();
		double scaleHeight = (double) bounds.height() / this.metadata.a();

		int desiredWidth = (int) Math.round(frameRenderData.b() * scaleWidth);
		int desiredHeight = (int) Math.round(frameRenderData.a() * scaleHeight);

		int desiredX = (int) (frameRenderData.f() * scaleWidth);
		int desiredY = (int) (frameRenderData.g() * scaleHeight);

		// The cached bitmap and both rects are shared fields. Holding the lock from rendering to
		// drawing stops another thread from resizing or overwriting them in between.
		synchronized (this) {
			// When true, the frame is rendered straight at its scaled size. Otherwise it is
			// rendered at its own size and drawBitmap scales it into dstRect.
			if (useBoundsFromFrame) {
				ensureCachedBitmap(desiredWidth, desiredHeight);
				frameRenderData.e(desiredWidth, desiredHeight, cachedBitmap);
				srcRect.set(0, 0, desiredWidth, desiredHeight);
			} else {
				ensureCachedBitmap(frameRenderData.b(), frameRenderData.a());
				frameRenderData.e(frameRenderData.b(), frameRenderData.a(), cachedBitmap);
				srcRect.set(0, 0, frameRenderData.b(), frameRenderData.a());
			}
			dstRect.set(desiredX, desiredY, desiredX + desiredWidth, desiredY + desiredHeight);
			parentCanvas.drawBitmap(cachedBitmap, srcRect, dstRect, null);
		}
	}

	// full height of the animation
	@Override
	public int a() {
		return metadata.a();
	}

	// full width of the animation
	@Override
	public int b() {
		return metadata.b();
	}
	
	// number of frames
	@Override
	public int c() {
		return metadata.c();
	}

	// loop count
	@Override
	public int d() {
		return metadata.d();
	}

	// frame info at the given index
	@Override
	public c.a.j.a.a.b_2 e(int index) {
		return frames[index];
	}

	// renders the given frame onto the canvas
	@Override
	public void f(int frameNumber, Canvas canvas) {
		c.a.j.a.a.d_2 renderData = metadata.i(frameNumber);
		try {
			drawFrame(canvas, renderData, metadata.k());
		} finally {
			// Runs in finally, so it is called even when drawing throws.
			renderData.d();
		}
	}

	// rendered width
	@Override
	public int g() {
		return bounds.width();
	}

	// duration of the given frame
	@Override
	public int h(int frameNumber) {
		return frameDurations[frameNumber];
	}

	// the animation this backend renders
	@Override
	public c.a.j.a.a.e_2 i() {
		return animationInfo;
	}

	// a backend for the given bounds
	@Override
	public c.a.j.a.a.a_2 j(Rect bounds) {
		// Returns this when the new bounds resolve to the same size, so no second backend or
		// cached bitmap is created.
		if (computeBounds(metadata, bounds).equals(this.bounds)) {
			return this;
		}
		return new BitmapAnimationBackend(bitmapPool, animationInfo, bounds, fullSize);
	}

	// rendered height
	@Override
	public int k() {
		return bounds.height();
	}
}
