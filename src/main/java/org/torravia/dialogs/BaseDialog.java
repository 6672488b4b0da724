/*
 * Base dialog fragment that reads its ID, title and message from the argument bundle in onCreate
 * and builds a plain alert from them in onCreateDialog, which the fragment lifecycle runs
 * afterwards. A result goes to the host context if it implements DialogResultListener, captured in
 * onAttach. Otherwise it goes through the parent fragment manager's fragment-result API, keyed by
 * the dialog ID.
 */
package org.torravia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import timber.log.Timber;

public class BaseDialog extends DialogFragment {

    protected DialogResultListener listener;
    protected String dialogId;
    protected String title;
    protected String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setMessage(message);
        return builder.create();
    }

    /**
     * Writes the index under "WHICH" into the arguments bundle itself and publishes that same
     * bundle, so extra values a subclass put into the arguments travel with the result.
     */
    void sendResult(int which) {
        Bundle result = getArguments();
        result.putInt("WHICH", which);
        getParentFragmentManager().setFragmentResult(dialogId, result);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the cast fails, listener is not set and subclasses fall back to sendResult().
        try {
            // check if the attached context implements the interface
            listener = (DialogResultListener) context;
        } catch (ClassCastException e) {
            Timber.d("%s does not implement BaseDialogInterface, setFragmentResult() will be used");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The ID is required because it is the request key for setFragmentResult; title and
        // message may be null, leaving the alert without them.
        if (bundle == null || bundle.getString("ID") == null) {
            throw new RuntimeException("Dialog ID must always be present!");
        }

        dialogId = bundle.getString("ID");
        title = bundle.getString("TITLE");
        message = bundle.getString("MESSAGE");
    }
}
