package org.torravia.decoder;

import java.io.File;

import org.torravia.FileUtils;

public class ImageSourceFactory {

	/**
	 * Creates an ImageSource implementation for an animated image.
	 * 
	 * @param file The file that contains the image.
	 * @param memoryBudgetMb The maximum amount of memory to use in megabytes.
	 * @return A new ImageSource instance.
	 */
	public static ImageSource createAnimated(File file, int memoryBudgetMb) {
		ImageSource source = new AnimatedFileSource(file, memoryBudgetMb);
		((AnimatedFileSource)source).loadInfo();
		return source;
	}
	
	/**
	 * Creates an ImageSource implementation for an image contained in a ZIP file.
	 * 
	 * @param file The ZIP file that contains the target image.
	 * @param entryName The path of the target image in the ZIP file.
	 * @param memoryBudgetMb The maximum amount of memory to use in megabytes.
	 * @return A new ImageSource instance.
	 */
	public static ImageSource createZipEntry(File file, String entryName, int memoryBudgetMb) {
		ImageSource source = new ZipEntryImageSource(file, entryName, memoryBudgetMb);
		((ZipEntryImageSource)source).loadInfo();
		return source;
	}
	
	/**
	 * Creates an ImageSource implementation for an unanimated image.
	 * 
	 * @param file The file that contains the image. Must not be animated.
	 * @param memoryBudgetMb The maximum amount of memory to use in megabytes.
	 * @return A new ImageSource instance.
	 */
	public static ImageSource createBitmap(File file, int memoryBudgetMb) {
		ImageSource source = new FileImageSource(file, memoryBudgetMb);
		((FileImageSource)source).loadInfo();
		return source;
	}
	
	/**
	 * Copies given file to temp dir if that is needed, then creates an ImageSource instance.
	 * 
	 * @param file The file that contains the image.
	 * @param memoryBudgetMb The maximum amount of memory to use in megabytes.
	 * @return A new ImageSource instance.
	 */
	public static ImageSource create(File file, int memoryBudgetMb) {
		// Type detection and decoding both use the returned file, not the argument.
		File tempFile = FileUtils.copyToTempIfNeeded(file);
		if (FileUtils.isAnimatedImage(tempFile)) {
			return createAnimated(tempFile, memoryBudgetMb);
		} else {
			return createBitmap(tempFile, memoryBudgetMb);
		}
	}
}
