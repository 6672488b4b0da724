/*
 * Exercises the three settings screens and the colour picker dialog under Robolectric. The list
 * helper finds a list preference in the fragment held by the screen's container. It checks that
 * both the stored value and FileUtils' read equal the resource default, and each test then parses
 * every entry value as the type its reader needs. The hand-draw test goes from drawing to the More
 * menu, into settings and back, and checks that a single touch then begins a stroke. The editor
 * test checks that a written value is readable and that the result is RESULT_OK, and the colour
 * test checks that the picked colour and button reach a fragment result listener.
 */
package org.torravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.poppytoons.demo.R;
import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.torravia.cutter.BitmapCutterPreferencesActivity;
import org.torravia.dialogs.ColorPickerDialog;
import org.torravia.dialogs.ListDialog;
import org.torravia.handdraw.BitmapHandDrawActivity;
import org.torravia.handdraw.BitmapHandDrawPreferencesActivity;
import org.torravia.scene.SceneEditor;
import org.torravia.scene.SceneEditorPreferenceActivity;

/** The three settings screens (BasePreferenceActivity) and the colour picker dialog. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

    /**
     * Runs the main-looper tasks due now, so the fragment transactions and dialog shows posted by
     * clicks finish before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The settings fragment sits in the pref_container view; the casts throw if the activity is
     * not an AppCompatActivity or the fragment is not a PreferenceFragmentCompat.
     */
    private static PreferenceFragmentCompat screen(Activity activity) {
        return (PreferenceFragmentCompat) ((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.pref_container);
    }

    /** The list preference of that key, showing the default the code reads under it. */
    private static ListPreference list(Activity activity, int key, int defaultValue) {
        ListPreference pref = screen(activity).findPreference(activity.getString(key));
        // Fails with the key string as its message when the screen has no preference under that
        // key.
        assertNotNull(activity.getString(key), pref);
        assertEquals(activity.getString(defaultValue), pref.getValue());
        // FileUtils reads the same key with the same default resource, so what the screen shows
        // before any edit is what the reading code gets.
        assertEquals(activity.getString(defaultValue), FileUtils.getPreferenceString(activity, key, defaultValue));
        return pref;
    }

    @Test
    public void handDrawSettingsOpenFromMoreAndApplyOnReturn() {
        BitmapHandDrawActivity draw = Robolectric.buildActivity(BitmapHandDrawActivity.class).setup().get();
        draw.findViewById(R.id.handdraw_more_button).performClick();
        idle();
        DialogFragment menu = (DialogFragment) draw.getSupportFragmentManager().findFragmentByTag(ListDialog.TAG);
        // Item 1 of the More list; the next lines check that it starts the hand-draw settings
        // activity.
        shadowOf((AlertDialog) menu.getDialog()).clickOnItem(1);
        Intent started = shadowOf(draw).getNextStartedActivity();
        assertEquals(BitmapHandDrawPreferencesActivity.class.getName(), started.getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(BitmapHandDrawPreferencesActivity.class, started).setup().get();
        ListPreference offset = list(settings, R.string.pref_handdraw_brush_offset_key, R.string.pref_handdraw_brush_offset_default);
        ListPreference delay = list(settings, R.string.pref_handdraw_time_delay_key, R.string.pref_handdraw_time_delay_default);
        // Every entry must parse as an int; a non-numeric entry throws NumberFormatException and
        // fails the test.
        for (CharSequence value : offset.getEntryValues()) {
            Integer.parseInt(value.toString());
        }
        for (CharSequence value : delay.getEntryValues()) {
            Integer.parseInt(value.toString());
        }
        // The user picks no hold delay; back in the drawing, a touch draws at once.
        delay.setValue("0");
        settings.finish();
        // Hands the settings' result code back to the drawing with no data, as happens when
        // settings closes.
        shadowOf(draw).receiveResult(started, shadowOf(settings).getResultCode(), null);

        // With a delay of "0", a bare down at (100, 200), with no move or up, already begins a
        // stroke, so back is held for a save prompt instead of finishing.
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 200, 0);
        draw.findViewById(R.id.handdraw_canvas).dispatchTouchEvent(down);
        draw.onBackPressed();
        assertFalse("the touch began a stroke, so back asks to save", draw.isFinishing());
    }

    @Test
    public void cutterSettingsShowTheHoldDelay() {
        Activity settings = Robolectric.buildActivity(BitmapCutterPreferencesActivity.class).setup().get();
        for (CharSequence value : list(settings, R.string.pref_cutter_time_delay_key,
                R.string.pref_cutter_time_delay_default).getEntryValues()) {
            // Each hold-delay entry must parse as an int.
            Integer.parseInt(value.toString());
        }
    }

    @Test
    public void editorSettingsStoreWhatTheEditorReadsAndReturnOk() {
        Activity settings = Robolectric.buildActivity(SceneEditorPreferenceActivity.class).setup().get();
        ListPreference mode = list(settings, R.string.pref_editor_starting_mode_key, R.string.pref_editor_starting_mode_default);
        for (CharSequence value : mode.getEntryValues()) {
            // valueOf throws IllegalArgumentException unless each entry exactly names an
            // EditorMode constant.
            SceneEditor.EditorMode.valueOf(value.toString());
        }
        for (CharSequence value : list(settings, R.string.pref_editor_optimal_zoom_key,
                R.string.pref_editor_optimal_zoom_default).getEntryValues()) {
            // Zoom entries must parse as float, and select-speed entries below as long.
            Float.parseFloat(value.toString());
        }
        for (CharSequence value : list(settings, R.string.pref_editor_select_speed_key,
                R.string.pref_editor_select_speed_default).getEntryValues()) {
            Long.parseLong(value.toString());
        }
        // Persisted on set, so FileUtils reads "ZOOM" while the screen is still open.
        mode.setValue("ZOOM");
        assertEquals("ZOOM", FileUtils.getPreferenceString(settings, R.string.pref_editor_starting_mode_key,
                R.string.pref_editor_starting_mode_default));

        settings.finish();
        // The editor applies its preferences only on RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /** A host that is no DialogResultListener, so the result goes through the fragment result API. */
    public static class Host extends AppCompatActivity {
    }

    @Test
    public void colorPickerShowsCurrentColourAndReturnsPickedOne() {
        AppCompatActivity host = Robolectric.buildActivity(Host.class).setup().get();
        Bundle[] result = new Bundle[1];
        // The listener keyed "PICK" stores the bundle in a one-slot array, because the lambda can
        // only capture an effectively final local.
        host.getSupportFragmentManager().setFragmentResultListener("PICK", host, (key, bundle) -> result[0] = bundle);
        Bundle args = new Bundle();
        // ID is the fragment result key the dialog answers under, matching the listener above.
        args.putString("ID", "PICK");
        args.putString("POSITIVE_BUTTON_TEXT", "OK");
        args.putInt("CURRENT_COLOR", Color.GREEN);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), ColorPickerDialog.TAG2);
        idle();

        AlertDialog shown = (AlertDialog) dialog.getDialog();
        ColorPickerView picker = shown.findViewById(R.id.color_picker);
        // The dialog seeds the picker with CURRENT_COLOR.
        assertEquals(Color.GREEN, picker.getColor());
        // A down at the picker's centre moves its selection, so the colour it returns differs from
        // green.
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                picker.getWidth() / 2f, picker.getHeight() / 2f, 0);
        picker.dispatchTouchEvent(touch);
        int picked = picker.getColor();
        assertTrue(picked != Color.GREEN);

        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The result bundle reuses CURRENT_COLOR for the picked colour and carries the pressed
        // button under WHICH.
        assertEquals(picked, result[0].getInt("CURRENT_COLOR"));
        assertEquals(DialogInterface.BUTTON_POSITIVE, result[0].getInt("WHICH"));
    }
}
