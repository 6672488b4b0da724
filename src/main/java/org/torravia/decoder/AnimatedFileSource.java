package org.torravia.decoder;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.File;

import timber.log.Timber;

/**
 * An image source based on file data that can also be animated.
 */
public class AnimatedFileSource extends FileImageSource {

	public AnimatedFileSource(File file, int memoryBudgetMb) {
		super(file, memoryBudgetMb);
	}

	private int frameCount;

	/**
	 * Creates a new ImageDecoder instance with the appropriate settings.
	 * 
	 * @return A new ImageDecoder instance.
	 */
	private ImageDecoder createDecoder() {
		ImagePipeline imagePipeline = Fresco.getImagePipeline();
		// A sixth of the budget, in bytes: 96 MB gives 16,777,216 bytes. ImageDecoder rejects
		// images whose width*4*height exceeds this.
		int memoryBudgetBytes = Math.round(memoryBudgetMb * 1024 * 1024 * 0.16666667F);
		return new ImageDecoder(imagePipeline, memoryBudgetBytes);
	}

	/**
	 * {@inheritDoc} The height is not downsampled, only capped at the image height.
	 */
	@Override
	public int getScaledHeight(int resampleHeight) {
		// The decoder renders at any size, so the height is not rounded to the power-of-two steps
		// of the base class.
		return Math.min(resampleHeight, height);
	}

	@Override
	public AnimationFrames getAnimationFrames(int resampleHeight) {
		// Width follows the aspect ratio. The decoder then caps both sides at the image size.
		int resampleWidth = Math.round(getAspectRatio() * resampleHeight);
		ImageDecoder decoder = createDecoder();
		try {
			return decoder.getAnimationFrames(getUri(), resampleWidth, resampleHeight);
		} catch (RuntimeException e) {
			Timber.e(e, "Could not decode animation.");
			return null;
		}
	}

	@Override
	public AnimationFrames getBitmapFrames(int resampleHeight) {
		int resampleWidth = Math.round(getAspectRatio() * resampleHeight);
		ImageDecoder decoder = createDecoder();
		try {
			return decoder.getBitmapFrames(getUri(), resampleWidth, resampleHeight);
		} catch (RuntimeException e) {
			Timber.e(e, "Could not decode bitmap.");
			return null;
		}
	}

	@Override
	public void loadInfo() {
		ImageDecoder decoder = createDecoder();
		try {
			decoder.prefetchInfo(getUri());
		} catch (RuntimeException e) {
			Timber.e(e, "Could not fetch image info.");
		}
		// If prefetchInfo failed before the sizes were read, these stay 0 from the fresh decoder.
		this.width = decoder.getWidth();
		this.height = decoder.getHeight();
		this.frameCount = decoder.getFrameCount();
		Timber.d("Animation info: file %s, w %d, h %d, count %d", file.getName(), width, height, frameCount);
	}
	

	/**
	 * Returns the number of frames of the sourced image.
	 */
	public int getFrameCount() {
		return frameCount;
	}
	
	/**
	 * Returns a URI referring to the file that is backing this source.
	 * 
	 * @return A file URI for the decoder.
	 */
	protected Uri getUri() {
		return Uri.fromFile(file);
	}
}
