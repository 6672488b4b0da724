/*
 * Picking dialog that lists the ITEMS strings from its arguments and reports the tapped item's
 * index, either to the listener or through sendResult. The message is used only when the list is
 * empty.
 */
package org.torravia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Objects;

public class ListDialog extends BaseDialog {
    public static final String TAG = ListDialog.class.getName();

    protected CharSequence[] items;

    /**
     * which is the zero-based position in items, for example 1 for the second entry; the listener
     * gets the whole argument bundle, and sendResult adds the index under WHICH.
     */
    private void onItemSelected(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogResult(dialog, which, getArguments());
        } else {
            sendResult(which);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        // A message would take the place of the item list, so it is shown only when there are
        // no items to pick.
        if (items.length == 0)
            builder.setMessage(message);

        builder.setItems(items, (dialog, which) -> {
            onItemSelected(dialog, which);
        });


        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // ITEMS must be stored as a string list; it is turned into an array because setItems takes
        // a CharSequence array.
        items = (bundle.getStringArrayList("ITEMS")).toArray(new String[0]);
        Objects.requireNonNull(items, "No items defined, use setArguments().");
    }
}
