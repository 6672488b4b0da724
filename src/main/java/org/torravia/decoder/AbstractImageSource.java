package org.torravia.decoder;

import android.graphics.Bitmap;

import timber.log.Timber;

/**
 * Common base class for simpler ImageSource implementations.
 */
public abstract class AbstractImageSource implements ImageSource {

	protected int width, height;
	protected final int memoryBudgetMb;

	public AbstractImageSource(int memoryBudgetMb) {
		this.memoryBudgetMb = memoryBudgetMb;
	}

	public static int getBytesPerPixel(Bitmap.Config config) {
		int bytesPerPixel;
		switch (config) {
		case ALPHA_8:
			bytesPerPixel = 1;
			break;
		case ARGB_4444:
		case RGB_565:
			bytesPerPixel = 2;
			break;
		default:
			// Falls through to the ARGB_8888 case after logging, so unknown configs count as 4
			// bytes.
			Timber.w("Unknown Bitmap.Config value.");
		case ARGB_8888:
			bytesPerPixel = 4;
			break;
		}
		return bytesPerPixel;
	}

	public static int getBitmapSize(int width, int height, Bitmap.Config config) {
		return getBytesPerPixel(config) * width * height;
	}

	// largest height whose ARGB_8888 bitmap fits into a sixth of the memory budget
	private int getMaxSampleHeight() {
		// With a 96 MB budget and aspect 1.5: 16,777,216 / (4 * 1.5) = 2,796,202.7. Its square
		// root floors to a cap of 1672.
		int memoryBudgetBytes = Math.round(memoryBudgetMb * 1024 * 1024 * 0.16666667F);
		double dSampleHeight = Math.sqrt(memoryBudgetBytes / (getBytesPerPixel(Bitmap.Config.ARGB_8888) * getAspectRatio()));
		return (int) Math.floor(dSampleHeight);
	}

	@Override
	public float getAspectRatio() {
		return ((float) width) / ((float) height);
	}

	@Override
	public int getScaledHeight(int resampleHeight) {
		int downsample = computeSampleSize(resampleHeight);
		// A height of 3000 sampled by 4 gives 750.
		return (int) Math.floor((float) height / downsample);
	}

	@Override
	public abstract AnimationFrames getBitmapFrames(int resampleHeight);

	@Override
	public AnimationFrames getAnimationFrames(int resampleHeight) {
		// By default, an animation is just the single bitmap frame.
		return getBitmapFrames(resampleHeight);
	}

	/**
	 * Utility function for calculating the inSampleSize parameter of Options.
	 *
	 * @param resampleHeight The target resample height.
	 *            The sizes of the returned bitmap will be between the
	 *            resampleHeight and resampleHeight*2.
	 *
	 * @return The inSampleSize parameter that can be plugged into BitmapFactory.Options.
	 */
	protected int computeSampleSize(float resampleHeight) {
		// Calculate inSampleSize
		int inSampleSize = 1;
		int maxSampleHeight = getMaxSampleHeight();
		while (true) {
			float currHeight = (float) height / inSampleSize;
			// Doubles while the height exceeds twice the target or the memory cap. Height 3000,
			// target 500, cap 1672: 3000, 1500, 750, stopping at 4.
			if (currHeight > resampleHeight * 2 || currHeight > maxSampleHeight) {
				inSampleSize *= 2;
			} else {
				break;
			}
		}
		return inSampleSize;
	}
}
