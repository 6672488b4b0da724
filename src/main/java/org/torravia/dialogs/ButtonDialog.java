package org.torravia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Buttons are created with no-op listeners and rewired in onStart(), so a click can keep the dialog
 * open whenever canDismiss() returns false.
 */
public class ButtonDialog extends BaseDialog {
    public static final String TAG = ButtonDialog.class.getName();

    protected String positiveText;
    protected String neutralText;
    protected String negativeText;
    protected View contentView;

    private class NoOpClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface di, int which) {
            // Intentionally empty; the real button handlers are set in onStart()
        }
    }

    /**
     * This is called for every button, including negative and neutral.
     */
    protected boolean canDismiss(int which) {
        // Override this method in a subclass to decide whether
        // the dialog should be dismissed or not.
        return true;
    }

    private class ButtonClickListener implements View.OnClickListener {
        private int buttonId;

        public ButtonClickListener(int id) {
            buttonId = id;
        }

        @Override
        public void onClick(View view) {
            if (canDismiss(buttonId)) {
                // Inside canDismiss(), dialog can pass data using getArguments().putString(key, val);
                // this data will be passed back to requester via a Bundle object.
                if (listener != null) {
                    // The listener takes precedence, and sendResult() runs only when none is
                    // attached. Either way, the dialog is dismissed afterwards.
                    listener.onDialogResult(getDialog(), buttonId, getArguments());
                } else {
                    sendResult(buttonId);
                }
                getDialog().dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);
        dialog.setButton(Dialog.BUTTON_POSITIVE, positiveText, new NoOpClickListener());
        dialog.setButton(Dialog.BUTTON_NEUTRAL, neutralText, new NoOpClickListener());
        dialog.setButton(Dialog.BUTTON_NEGATIVE, negativeText, new NoOpClickListener());
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Now that this dialog _is_ running, we can override the button listener
        // and selectively enable/disable dismiss.
        AlertDialog dialog = (AlertDialog) getDialog();
        Button btn = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Each listener keeps its own button constant, so canDismiss() and the result both report
        // which button was pressed.
        if (btn != null)
            btn.setOnClickListener(new ButtonClickListener(Dialog.BUTTON_POSITIVE));


        btn = dialog.getButton(Dialog.BUTTON_NEUTRAL);
        if (btn != null)
            btn.setOnClickListener(new ButtonClickListener(Dialog.BUTTON_NEUTRAL));

        btn = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        if (btn != null)
            btn.setOnClickListener(new ButtonClickListener(Dialog.BUTTON_NEGATIVE));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        positiveText = bundle.getString("POSITIVE_BUTTON_TEXT");
        neutralText = bundle.getString("NEUTRAL_BUTTON_TEXT");
        negativeText = bundle.getString("NEGATIVE_BUTTON_TEXT");
    }

}
