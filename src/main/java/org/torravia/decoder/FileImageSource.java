package org.torravia.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import java.io.File;

import timber.log.Timber;

/**
 * Loads an image from a file.
 */
public class FileImageSource extends AbstractImageSource {

	protected final File file;
	protected Options decodeOptions;

	public FileImageSource(File file, int memoryBudgetMb) {
		super(memoryBudgetMb);
		this.file = file;
	}

	private Options readBounds() {
		Options decodeOptions = new Options();
		// Bounds-only decode: fills outWidth and outHeight without allocating pixels.
		decodeOptions.inJustDecodeBounds = true;
		decodeWithOptions(decodeOptions);
		return decodeOptions;
	}

	/**
	 * {@inheritDoc} A single downsampled frame is returned for this image.
	 */
	@Override
	public AnimationFrames getBitmapFrames(int resampleHeight) {
		Options opt = new Options();
		// Power-of-two subsampling chosen from the requested height and the memory budget.
		opt.inSampleSize = computeSampleSize(resampleHeight);
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = decodeWithOptions(opt);
		return AnimationFrames.of(bitmap);
	}

	public File getFile() {
		return file;
	}

	/**
	 * Decodes a bitmap using given decoding options. 
	 * Extending class can refine this as necessary.
	 */
	protected Bitmap decodeWithOptions(Options decodeOptions) {
		// ZipEntryImageSource overrides this, so readBounds and getBitmapFrames work unchanged for
		// ZIP entries.
		Timber.d("%s scale: %d", file.getName(), decodeOptions.inSampleSize);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
	}

	public void loadInfo() {
		// Must run before the sizes are used; width and height stay 0 until then.
		decodeOptions = readBounds();
		width = decodeOptions.outWidth;
		height = decodeOptions.outHeight;
	}
}
