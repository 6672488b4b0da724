package org.torravia.decoder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

/**
 * A class that can decode images to static bitmaps.
 */
class ImageDecoder {
	
	private c.a.j.e.h_2 memoryCache;
	private int memoryLimit;
	
	/**
	 * Set by the most recent decode. The getters return 0 until a decode has run.
	 */
	private int width, height, frameCount;

	ImageDecoder(c.a.j.e.h_2 cache, int memoryLimit) {
		this.memoryCache = cache;
		this.memoryLimit = memoryLimit;
	}
	
    private void checkMemoryLimit() {
    	// Estimate uses the full image size at 4 bytes per pixel, not the resampled size. For
    	// example, 2000x1500 gives 12,000,000 bytes.
    	int estImageBytes = this.width * 4 * this.height;
    	if (estImageBytes > memoryLimit)
    		throw new RuntimeException("Memory limit for loading image hit.");
    }
    
    /**
     * Renders a frame from a frame renderer and returns it as a Bitmap.
     *
     * @param renderer The frame renderer to use.
     * @param frameIndex The index of the frame that needs to be rendered.
     * @param resampleWidth The width of the desired render.
     * @param resampleHeight The height of the desired render.
     * @return A Bitmap object containing the rendered frame.
     */
    private Bitmap renderBitmap(c.a.h.a.b.f.b_2 renderer, int frameIndex, int resampleWidth, int resampleHeight) {
        // Every frame gets a new bitmap, because AnimationFrames keeps all of them.
        Bitmap canvas = Bitmap.createBitmap(resampleWidth, resampleHeight, Bitmap.Config.ARGB_8888);
        renderer.c(frameIndex, canvas);
        return canvas;
    }
    
	/**
	 * Fetches a closeable reference to the decoded image.
	 */
	private c.a.d.h.a_2<c.a.j.j.c_2> fetchCloseableReference(c.a.j.m.a_2 request) {
		// The data source is closed in finally, whether the fetch succeeded or threw. Any
		// Throwable is wrapped, so callers only need to catch RuntimeException.
		c.a.e.c_2<c.a.d.h.a_2<c.a.j.j.c_2>> dataSource = memoryCache.a(request, null);
		c.a.d.h.a_2<c.a.j.j.c_2> reference = null;
		try {
			reference = c.a.e.d_2.c(dataSource);
		} catch (Throwable e) {
			throw new RuntimeException("DataSource could not fetch result.", e);
		} finally {
			dataSource.close();
		}
		// A null result is also an error, so callers always receive a non-null reference.
		if (reference == null) {
			throw new RuntimeException("Null closeable reference.");
		} else {
			return reference;
		}
	}
	
	private c.a.j.m.a_2 buildRequest(Uri imageUri) {
		h.a.a_2.a("Requesting URI: %s", imageUri);
		c.a.j.m.b_2 builder = c.a.j.m.b_2.t(imageUri);
		builder.b();
		builder.c();
		return builder.a();
	}

	private c.a.h.a.b.f.b_2 createFrameRenderer(c.a.j.j.a_2 animatedImage, int resampleWidth, int resampleHeight) {

		c.a.j.a.a.e_2 animationInfo = animatedImage.N();
		Rect renderBounds = new Rect(0, 0, resampleWidth, resampleHeight);
		// Render bounds equal the resample size, which decodeEncodedImage has already capped at
		// the image size.
		BitmapAnimationBackend animationBackend = new BitmapAnimationBackend(new c.a.j.a.d.a_2(), animationInfo, renderBounds, false);

		c.a.h.a.b.d.d_2 frameCache = new c.a.h.a.b.d.d_2();

		return new c.a.h.a.b.f.b_2(frameCache, animationBackend);
	}

	private AnimationFrames decodeImage(DecodeMode mode, Uri uri, int resampleWidth, int resampleHeight) {
		c.a.j.m.a_2 request = buildRequest(uri);
		c.a.d.h.a_2<c.a.j.j.c_2> reference = fetchCloseableReference(request);
		// The reference is closed when decoding returns or throws. Anything returned must
		// therefore live in bitmaps created during the decode.
		try {
			c.a.j.j.c_2 image = reference.Y();
			if (image instanceof c.a.j.j.a_2) {
				return decodeEncodedImage(mode, (c.a.j.j.a_2) image, resampleWidth, resampleHeight);
			} else if (image instanceof c.a.j.j.d_2) {
				return decodeStaticDrawable(mode, (c.a.j.j.d_2) image, resampleWidth, resampleHeight);
			} else {
				throw new RuntimeException("Unsupported image type");
			}
		} finally {
			if (reference != null) {
				reference.close();
			}
		}
	}

	/* Animation data extraction. */

	/**
	 * Extracts the frames from the animated image.
	 *
	 * @param animatedImage The image returned by the image pipeline.
	 * @param resampleWidth Frame resample width.
	 * @param resampleHeight Frame resample height.
	 *
	 * @return An AnimationFrames instance containing the image data.
	 */
	private AnimationFrames decodeAnimatedFrames(c.a.j.j.a_2 animatedImage, int resampleWidth, int resampleHeight) {

		AnimationFrames holder = new AnimationFrames();
		c.a.h.a.b.f.b_2 renderer = createFrameRenderer(animatedImage, resampleWidth, resampleHeight);

		// Relies on frameCount having been set by decodeEncodedImage just before this call.
		for (int i = 0; i < this.frameCount; ++i) {
			c.a.j.a.a.d_2 renderData = animatedImage.J().i(i);
			final int duration = renderData.c(); // duration in milliseconds.
			Bitmap bitmap = renderBitmap(renderer, i, resampleWidth, resampleHeight);
			holder.addFrame(bitmap, duration);
		}

		return holder;
	}

	/**
	 * Gets a single bitmap from the animated image.
	 *
	 * @param animatedImage The image returned by the image pipeline.
	 * @param resampleWidth Bitmap resample width.
	 * @param resampleHeight Bitmap resample height.
	 *
	 * @return An AnimationFrames instance containing the first frame.
	 */
	private AnimationFrames decodeSingleBitmap(c.a.j.j.a_2 animatedImage, int resampleWidth, int resampleHeight) {
		c.a.h.a.b.f.b_2 renderer = createFrameRenderer(animatedImage, resampleWidth, resampleHeight);
		Bitmap bitmap = renderBitmap(renderer, 0, resampleWidth, resampleHeight);
		return new AnimationFrames(bitmap);
	}
	
	/**
	 * Uses the image pipeline result to render the animated image to bitmaps.
	 *
	 * @param mode The decode mode.
	 * @param image The image to collect the information from
	 * @param resampleWidth The desired width of the bitmaps.
	 * @param resampleHeight The desired height of the bitmaps.
	 *
	 * @return The AnimationFrames instance. If the decode mode was INFO, then this return value is null.
	 */
	private AnimationFrames decodeEncodedImage(DecodeMode mode, c.a.j.j.a_2 image, int resampleWidth, int resampleHeight) {
		c.a.j.a.a.c_2 info = image.J();
		if (info == null) {
			throw new RuntimeException("Null image");
		} else {
			width = info.b();
			height = info.a();
			frameCount =  info.c();
			// Requested sizes are capped so frames are never upscaled: 1000x800 requested for a
			// 500x400 image gives 500x400.
			resampleWidth = Math.min(resampleWidth, width);
			resampleHeight = Math.min(resampleHeight, height);
			if (mode == DecodeMode.BITMAP) {
				// The limit is checked only in the rendering modes, so INFO can always read sizes
				// of large images.
				this.checkMemoryLimit();
				return decodeSingleBitmap(image, resampleWidth, resampleHeight);
			} else if (mode == DecodeMode.ANIMATION) {
				this.checkMemoryLimit();
				return decodeAnimatedFrames(image, resampleWidth, resampleHeight);
			} else {
				return null;
			}
		}
 	}
	
	private AnimationFrames decodeStaticDrawable(DecodeMode mode, c.a.j.j.d_2 image, int resampleWidth, int resampleHeight) {
		this.width = image.b();
		this.height = image.a();
		// Static images report 0 frames.
		this.frameCount = 0;
		if (mode == DecodeMode.BITMAP || mode == DecodeMode.ANIMATION) {
			this.checkMemoryLimit();
			AnimationFrames frames = new AnimationFrames();
			Bitmap origBitmap = image.J();
			// Unlike the animated path, the requested size is used as given, without capping.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(origBitmap, resampleWidth, resampleHeight, true);
			// createScaledBitmap may return the source bitmap itself when no scaling is needed.
			// That bitmap belongs to the reference closed in decodeImage, so a mutable copy is
			// stored instead.
			Bitmap bitmap = scaledBitmap == origBitmap ? origBitmap.copy(origBitmap.getConfig(), true) : scaledBitmap;
			frames.addFrame(bitmap, 0);
			return frames;
		} else {
			return null;
		}
	}
	
	/**
	 * Utility method for decoding the bitmaps of an animated image.
	 * All bitmaps are rendered at the same size.
	 *
	 * @param uri The URI identifying the animated image to load.
	 * @param resampleWidth The desired width of the bitmaps.
	 * @param resampleHeight The desired height of the bitmaps.
	 *
	 * @return The AnimationFrames instance.
	 */
	AnimationFrames getAnimationFrames(Uri uri, int resampleWidth, int resampleHeight) {
		return decodeImage(DecodeMode.ANIMATION, uri, resampleWidth, resampleHeight);
	}

	/**
	 * Same as {@link #getAnimationFrames}, but only fetches the first frame of the animation.
	 */
	AnimationFrames getBitmapFrames(Uri uri, int resampleWidth, int resampleHeight) {
		return decodeImage(DecodeMode.BITMAP, uri, resampleWidth, resampleHeight);
	}

	void prefetchInfo(Uri uri) {
		// Sizes of 0 are never used, because INFO renders nothing.
		decodeImage(DecodeMode.INFO, uri, 0, 0);
	}
	
	public int getFrameCount() {
		return frameCount;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
}
