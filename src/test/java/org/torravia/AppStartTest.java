/*
 * Starts the launcher activity under Robolectric with storage-write permission granted. It checks
 * that each of the four start buttons is visible and actually shown, then prints the app name
 * followed by the buttons' labels in order.
 */
package org.torravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.torravia.main.MainActivity;

import com.poppytoons.demo.R;

/** The README's start command: starts the app's launcher activity and prints its start screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityShowsStartScreen() {
        // Granted before the activity is built, so its creation already sees the permission as
        // held.
        Shadows.shadowOf(Animator.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted during setup, so the buttons are checked in their settled
        // state.
        ShadowLooper.idleMainLooper();

        StringBuilder screen = new StringBuilder();
        for (int id : new int[]{R.id.start_buttons_create, R.id.start_buttons_open,
                R.id.start_buttons_share, R.id.start_buttons_about}) {
            TextView button = activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.isShown());
            // Each label is appended as " [label]", so the printed line ends with four bracketed
            // labels after "is up:".
            screen.append(" [").append(button.getText()).append(']');
        }
        System.out.println(activity.getString(R.string.app_name) + " is up:" + screen);
    }
}
