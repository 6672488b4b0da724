package org.torravia.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.poppytoons.demo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.torravia.Animator;
import org.torravia.FileUtils;
import org.torravia.ImageAdapter;
import org.torravia.add.AddActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * An animated GIF in the Animations tab goes through Fresco's image pipeline (info when the grid
 * lists it, the first frame for its thumbnail, every frame once it is selected). Fresco's native
 * libraries can't load on a desktop JVM, so here each decode fails and ends as the code says.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimatedGifGridTest {

    /** 1x1, black for 100 ms then white for 200 ms, looping. */
    private static final byte[] GIF = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            0x21, (byte) 0xff, 0x0b, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0,
            0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
            0x21, (byte) 0xf9, 4, 0, 20, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0,
            0x3b};

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void selectedGifInTheGridKeepsThePlaceholderWhenFrescoCannotDecode() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Thumbnail loads run as soon as they are started; their results arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File gif = new File(FileUtils.getAnimationsDir(), "wave.gif");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            out.write(GIF);
        }

        AddActivity activity = Robolectric.buildActivity(AddActivity.class,
                new Intent(Animator.getContext(), AddActivity.class).putExtra("TAB_INDEX", 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View page = activity.getSupportFragmentManager().findFragmentByTag("f0").requireView();
        GridView grid = page.findViewById(R.id.add_grid);
        ImageAdapter adapter = (ImageAdapter) grid.getAdapter();
        assertEquals(1, grid.getCount());
        assertEquals(gif.getAbsolutePath(), adapter.getStore().pathAt(0));

        View item = grid.getChildAt(0);
        ImageView image = item.findViewById(R.id.grid_item_image);
        image.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((CheckBox) item.findViewById(R.id.grid_item_checkbox)).isChecked());
        // No frames: nothing cached, the grey placeholder stays, the screen stays up.
        assertNull(adapter.getStore().getCached(0));
        assertSame(adapter.getStore().getPlaceholder(0), ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertFalse(activity.isFinishing());
        assertTrue(page.isShown());
    }
}
