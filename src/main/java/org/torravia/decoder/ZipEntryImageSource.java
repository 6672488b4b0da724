/*
 * Loads an image stored as one entry of a ZIP archive. It keeps FileImageSource's bounds reading
 * and sampling, and only replaces the decode step, which opens the archive on every call.
 */
package org.torravia.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import timber.log.Timber;
import org.torravia.FileUtils;

/**
 * Loads an image file inside a ZIP package.
 */
public class ZipEntryImageSource extends FileImageSource {

	private final String entryName;

	public ZipEntryImageSource(File file, String entryName, int memoryBudgetMb) {
		super(file, memoryBudgetMb);
		this.entryName = entryName;
	}
	
	@Override
	protected Bitmap decodeWithOptions(Options decodeOptions) {
		Timber.d("%s scale: %d",entryName,  decodeOptions.inSampleSize);
		Bitmap bitmap = null;
		InputStream stream = null;
		ZipFile zip = null;
		try {
			zip = new ZipFile(file.getAbsolutePath());
			ZipEntry entry = zip.getEntry(entryName);
			// A missing entry yields null, which getBitmapFrames turns into a null result through
			// AnimationFrames.of.
			if (entry == null) {
				bitmap = null;
			} else {
				stream = zip.getInputStream(entry);
				bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
				stream.close();
			}
			zip.close();
		} catch (Exception e) {
			Timber.e(e, "Failed loading bitmap.");
		} finally {
			FileUtils.closeStream(stream);
			FileUtils.closeZip(zip);
		}
		return bitmap;
	}
	
}
