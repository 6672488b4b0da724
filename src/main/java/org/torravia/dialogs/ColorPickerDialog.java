/*
 * Colour-choosing variant of the button dialog: onCreateDialog inflates a colour picker and seeds
 * it from the CURRENT_COLOR argument, defaulting to 0. canDismiss writes the picked colour back
 * under that key before a button's result is delivered, so the caller reads it from the returned
 * bundle.
 */
package org.torravia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.poppytoons.demo.R;
import com.rarepebble.colorpicker.ColorPickerView;

public class ColorPickerDialog extends ButtonDialog {
    public static final String TAG2 = ColorPickerDialog.class.getName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        contentView = getActivity().getLayoutInflater().inflate(R.layout.color_picker, null);
        dialog.setView(contentView);

        int currentColor = getArguments().getInt("CURRENT_COLOR", 0);
        ColorPickerView pickerView = contentView.findViewById(R.id.color_picker);
        pickerView.setColor(currentColor);

        return dialog;
    }

    @Override
    protected boolean canDismiss(int which) {
        ColorPickerView pickerView = contentView.findViewById(R.id.color_picker);
        // This runs for every button, the negative one included, so the bundle always carries the
        // picker's current colour.
        getArguments().putInt("CURRENT_COLOR", pickerView.getColor());

        return true;
    }

}
