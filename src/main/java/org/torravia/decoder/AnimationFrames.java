package org.torravia.decoder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.Objects;

import org.torravia.Animator;

/**
 * A class for storing the bitmaps of an animated image. It can also turn itself into an AnimationDrawable object.
 */
public class AnimationFrames {

	private final ArrayList<Bitmap> bitmaps = new ArrayList<>();
	/**
	 * Parallel to bitmaps: addFrame is the only writer, so index i of both lists always refers to
	 * the same frame.
	 */
	private final ArrayList<Integer> durations = new ArrayList<>();

	public AnimationFrames() {
	}

	public AnimationFrames(Bitmap bitmap) {
		this(bitmap, 0);
	}

	public AnimationFrames(Bitmap bitmap, int duration) {
		addFrame(bitmap, duration);
	}

	/**
	 * Creates a new AnimationFrames from a Bitmap. If the Bitmap is null, null is returned.
	 */
	public static AnimationFrames of(Bitmap bitmap) {
		return bitmap == null ? null : new AnimationFrames(bitmap);
	}

	/**
	 * Add a frame of given duration to this holder.
	 *
	 * @param bitmap The frame bitmap to add. Can't be null.
	 * @param duration The duration of the frame (may be zero).
	 */
	public void addFrame(Bitmap bitmap, int duration) {
		// Rejected here so that a null never reaches toAnimationDrawable or getFirstBitmap.
		Objects.requireNonNull(bitmap, "Null bitmap passed to BitmapHolder.");
		bitmaps.add(bitmap);
		durations.add(duration);
	}

	public int getHeight() {
		return getFirstBitmap().getHeight();
	}

	public int getWidth() {
		return getFirstBitmap().getWidth();
	}

	/**
	 * Create an AnimationDrawable out of the frames of this AnimationFrames.
	 */
	public AnimationDrawable toAnimationDrawable() {
		Resources resources = Animator.getContext().getResources();
		AnimationDrawable drawable = new AnimationDrawable();
		for (int i = 0; i < bitmaps.size(); ++i) {
			drawable.addFrame(new BitmapDrawable(resources, bitmaps.get(i)), durations.get(i));
		}
		// The drawable loops forever instead of stopping after the last frame.
		drawable.setOneShot(false);
		return drawable;
	}
	
	/**
	 * Returns the first bitmap in this holder.
	 */
	public Bitmap getFirstBitmap() {
		// Throws IndexOutOfBoundsException when no frame has been added. getHeight and getWidth
		// inherit this.
		return bitmaps.get(0);
	}

	/**
	 * Returns the bitmap for the frame that is supposed to be displayed at given animation time.
	 *
	 * @param milliseconds The animation time to fetch the bitmap for.
	 *
	 * @return The bitmap the frame should display.
	 */
	public Bitmap getFrameForTime(int milliseconds) {
		int totalDuration = 0;
		for (Integer duration : durations) {
			totalDuration += duration;
		}
		
		// All-zero durations, as from the single-bitmap constructors, would make the modulo below
		// divide by zero.
		if (totalDuration == 0) {
			return getFirstBitmap();
		}

		int currentFrame = 0;
		int iterativeTotalDuration = durations.get(currentFrame);
		// Time wraps at the total. With durations 100, 100, 100, a time of 350 becomes 50 and
		// lands in frame 0. A time exactly at a frame's end still selects that frame.
		while (iterativeTotalDuration < milliseconds % totalDuration) {
			iterativeTotalDuration += durations.get(++currentFrame);
		}
		return bitmaps.get(currentFrame);
	}
	
}
