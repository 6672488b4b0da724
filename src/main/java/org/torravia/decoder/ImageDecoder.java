package org.torravia.decoder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.fresco.animation.bitmap.cache.NoOpCache;
import com.facebook.fresco.animation.bitmap.wrapper.AnimatedDrawableBackendFrameRenderer;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;
import com.facebook.imagepipeline.animated.util.AnimatedDrawableUtil;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * A class that can decode images to static bitmaps.
 */
class ImageDecoder {
	
	/**
	 * Longest wait for the image pipeline. Its workers catch only Exceptions: a decoder whose native
	 * library can't load (UnsatisfiedLinkError) ends its worker and never finishes the data source.
	 */
	private static final int FETCH_TIMEOUT_SECONDS = 5;

	private ImagePipeline imagePipeline;
	private int memoryLimit;
	
	/**
	 * Set by the most recent decode. The getters return 0 until a decode has run.
	 */
	private int width, height, frameCount;

	ImageDecoder(ImagePipeline imagePipeline, int memoryLimit) {
		this.imagePipeline = imagePipeline;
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
    private Bitmap renderBitmap(AnimatedDrawableBackendFrameRenderer renderer, int frameIndex, int resampleWidth, int resampleHeight) {
        // Every frame gets a new bitmap, because AnimationFrames keeps all of them.
        Bitmap bitmap = Bitmap.createBitmap(resampleWidth, resampleHeight, Bitmap.Config.ARGB_8888);
        renderer.renderFrame(frameIndex, bitmap);
        return bitmap;
    }
    
	/**
	 * Fetches a closeable reference to the decoded image.
	 */
	private CloseableReference<CloseableImage> fetchCloseableReference(ImageRequest request) {
		// The data source is closed in finally, whether the fetch succeeded or threw. Any
		// Throwable is wrapped, so callers only need to catch RuntimeException.
		DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(request, null);
		CloseableReference<CloseableImage> reference = null;
		try {
			reference = waitForFinalResult(dataSource);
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
	
	/**
	 * DataSources.waitForFinalResult, bounded by FETCH_TIMEOUT_SECONDS.
	 */
	private static <T> T waitForFinalResult(DataSource<T> dataSource) throws Throwable {
		final CountDownLatch finished = new CountDownLatch(1);
		final AtomicReference<T> result = new AtomicReference<>();
		final AtomicReference<Throwable> failure = new AtomicReference<>();
		dataSource.subscribe(new BaseDataSubscriber<T>() {
			@Override
			protected void onNewResultImpl(DataSource<T> source) {
				if (source.isFinished()) {
					result.set(source.getResult());
					finished.countDown();
				}
			}

			@Override
			protected void onFailureImpl(DataSource<T> source) {
				failure.set(source.getFailureCause());
				finished.countDown();
			}
		}, CallerThreadExecutor.getInstance());
		if (!finished.await(FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			throw new TimeoutException("No result from the image pipeline.");
		}
		if (failure.get() != null) {
			throw failure.get();
		}
		return result.get();
	}

	private ImageRequest buildRequest(Uri imageUri) {
		Timber.d("Requesting URI: %s", imageUri);
		ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(imageUri);
		builder.disableDiskCache();
		builder.disableMemoryCache();
		return builder.build();
	}

	private AnimatedDrawableBackendFrameRenderer createFrameRenderer(CloseableAnimatedImage animatedImage, int resampleWidth, int resampleHeight) {

		AnimatedImageResult animationInfo = animatedImage.getImageResult();
		Rect renderBounds = new Rect(0, 0, resampleWidth, resampleHeight);
		// Render bounds equal the resample size, which decodeEncodedImage has already capped at
		// the image size.
		BitmapAnimationBackend animationBackend = new BitmapAnimationBackend(new AnimatedDrawableUtil(), animationInfo, renderBounds, false);

		NoOpCache frameCache = new NoOpCache();

		return new AnimatedDrawableBackendFrameRenderer(frameCache, animationBackend);
	}

	private AnimationFrames decodeImage(DecodeMode mode, Uri uri, int resampleWidth, int resampleHeight) {
		ImageRequest request = buildRequest(uri);
		CloseableReference<CloseableImage> reference = fetchCloseableReference(request);
		// The reference is closed when decoding returns or throws. Anything returned must
		// therefore live in bitmaps created during the decode.
		try {
			CloseableImage image = reference.get();
			if (image instanceof CloseableAnimatedImage) {
				return decodeEncodedImage(mode, (CloseableAnimatedImage) image, resampleWidth, resampleHeight);
			} else if (image instanceof CloseableStaticBitmap) {
				return decodeStaticDrawable(mode, (CloseableStaticBitmap) image, resampleWidth, resampleHeight);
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
	private AnimationFrames decodeAnimatedFrames(CloseableAnimatedImage animatedImage, int resampleWidth, int resampleHeight) {

		AnimationFrames holder = new AnimationFrames();
		AnimatedDrawableBackendFrameRenderer renderer = createFrameRenderer(animatedImage, resampleWidth, resampleHeight);

		// Relies on frameCount having been set by decodeEncodedImage just before this call.
		for (int i = 0; i < this.frameCount; ++i) {
			AnimatedImageFrame renderData = animatedImage.getImage().getFrame(i);
			final int duration = renderData.getDurationMs(); // duration in milliseconds.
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
	private AnimationFrames decodeSingleBitmap(CloseableAnimatedImage animatedImage, int resampleWidth, int resampleHeight) {
		AnimatedDrawableBackendFrameRenderer renderer = createFrameRenderer(animatedImage, resampleWidth, resampleHeight);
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
	private AnimationFrames decodeEncodedImage(DecodeMode mode, CloseableAnimatedImage image, int resampleWidth, int resampleHeight) {
		AnimatedImage info = image.getImage();
		if (info == null) {
			throw new RuntimeException("Null image");
		} else {
			width = info.getWidth();
			height = info.getHeight();
			frameCount =  info.getFrameCount();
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
	
	private AnimationFrames decodeStaticDrawable(DecodeMode mode, CloseableStaticBitmap image, int resampleWidth, int resampleHeight) {
		this.width = image.getWidth();
		this.height = image.getHeight();
		// Static images report 0 frames.
		this.frameCount = 0;
		if (mode == DecodeMode.BITMAP || mode == DecodeMode.ANIMATION) {
			this.checkMemoryLimit();
			AnimationFrames frames = new AnimationFrames();
			Bitmap origBitmap = image.getUnderlyingBitmap();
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
