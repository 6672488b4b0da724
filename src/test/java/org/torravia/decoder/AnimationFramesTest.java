/*
 * Checks AnimationFrames, an ordered list of bitmaps that each carry a duration in milliseconds.
 * getFrameForTime wraps a time at the total duration and returns the frame whose span holds it.
 * toAnimationDrawable turns the same list into a looping AnimationDrawable. The tests use
 * assertSame to show that both paths hand back the very bitmaps that were added.
 */
package org.torravia.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frame timing of decoded animations, as a scene plays them and a selected grid item shows them. */
@RunWith(RobolectricTestRunner.class)
public class AnimationFramesTest {

    /**
     * Each call makes a new 2x2 bitmap, so frames differ only by identity, which is what
     * assertSame compares.
     */
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void frameForTimeWrapsAtTheTotalAndKeepsEachFrameUpToItsEnd() {
        Bitmap a = bitmap(), b = bitmap(), c = bitmap();
        // Durations 100, 50 and 150 give a total of 300: a covers 0..100, b covers 101..150 and c
        // covers 151..299, so an end time still belongs to the frame ending there.
        AnimationFrames frames = new AnimationFrames(a, 100);
        frames.addFrame(b, 50);
        frames.addFrame(c, 150);

        assertSame(a, frames.getFrameForTime(0));
        assertSame(a, frames.getFrameForTime(100));
        assertSame(b, frames.getFrameForTime(101));
        assertSame(b, frames.getFrameForTime(150));
        assertSame(c, frames.getFrameForTime(151));
        assertSame(c, frames.getFrameForTime(299));
        assertSame(a, frames.getFrameForTime(300));
        // 2220 wraps to 2220 mod 300 = 120, which falls in b's span 101..150.
        assertSame(b, frames.getFrameForTime(300 * 7 + 120));

        // A single still frame has no duration: every time shows it.
        Bitmap still = bitmap();
        assertSame(still, AnimationFrames.of(still).getFrameForTime(12345));
    }

    @Test
    public void animationDrawableLoopsTheFramesWithTheirDurations() {
        Bitmap a = bitmap(), b = bitmap();
        AnimationFrames frames = new AnimationFrames(a, 100);
        frames.addFrame(b, 200);

        AnimationDrawable drawable = frames.toAnimationDrawable();
        assertEquals(2, drawable.getNumberOfFrames());
        assertSame(a, ((BitmapDrawable) drawable.getFrame(0)).getBitmap());
        assertSame(b, ((BitmapDrawable) drawable.getFrame(1)).getBitmap());
        assertEquals(100, drawable.getDuration(0));
        assertEquals(200, drawable.getDuration(1));
        // Not one-shot, so the drawable starts over after the last frame.
        assertFalse(drawable.isOneShot());

        try {
            // A rejected null must leave the list unchanged, so the catch block checks the
            // drawable still has two frames.
            frames.addFrame(null, 100);
            fail("a null frame was accepted");
        } catch (NullPointerException expected) {
            assertEquals(2, frames.toAnimationDrawable().getNumberOfFrames());
        }
    }
}
