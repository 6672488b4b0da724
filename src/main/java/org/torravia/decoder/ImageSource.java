package org.torravia.decoder;

/**
 * Common interface for something providing an image.
 */
public interface ImageSource {
	
	/**
	 * Returns the known aspect ratio of the image.
	 */
	public float getAspectRatio();
	
	/**
	 * Height the source will actually produce for the requested height. Implementations may round
	 * it to their own steps.
	 */
	public int getScaledHeight(int resampleHeight);
	
	
	public AnimationFrames getAnimationFrames(int resampleHeight);
	public AnimationFrames getBitmapFrames(int resampleHeight);
}
