/*
 * Save-as or rename dialog that shows the current scene file's name without its .scene suffix in
 * an editable field and picks its message from the EXTRA_RENAME flag. The negative and neutral
 * buttons always close it. The positive button closes it only when the typed name, with .scene
 * appended in the same directory, is the current file or does not exist yet, and then stores that
 * path under EXTRA_DESTINATION_FILE for the caller. Otherwise it shows an overwrite message and
 * stays open; any edit to the name brings the normal message back.
 */
package org.torravia.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.File;

import com.poppytoons.demo.R;

import org.torravia.FileUtils;

public class SaveConfirmationDialog extends ButtonDialog {
    public static final String TAG3 = SaveConfirmationDialog.class.getName();
    /**
     * Built from EXTRA_FILE in onCreateDialog; canDismiss resolves new names against its parent
     * directory.
     */
    private File file;

    private void updateMessage(AlertDialog dialog) {
        Bundle bundle = getArguments();

        // A missing EXTRA_RENAME reads as false, which gives the save-as message.
        Boolean isRename = bundle.getBoolean("EXTRA_RENAME");
        if (isRename)
            dialog.setMessage(getString(R.string.dialog_rename_message));
        else
            dialog.setMessage(getString(R.string.dialog_save_as_message));
    }

    private class FilenameWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            AlertDialog dialog = (AlertDialog) getDialog();
            updateMessage(dialog);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = (AlertDialog) super.onCreateDialog(savedInstanceState);

        contentView = getActivity().getLayoutInflater().inflate(R.layout.save_confirmation, null);
        dialog.setView(contentView);
        updateMessage(dialog);

        String currentFilePath = getArguments().getString("EXTRA_FILE");
        file = new File(currentFilePath);

        EditText filename = contentView.findViewById(R.id.save_confirmation_filename);
        filename.setText(FileUtils.removeSuffix(file.getName(), ".scene"));
        filename.addTextChangedListener(new FilenameWatcher());

        return dialog;
    }

    @Override
    protected boolean canDismiss(int which) {
        // We overrode the default Button behaviour so we can
        // keep the dialog open if the chosen file already exists.
        if (which == Dialog.BUTTON_NEGATIVE || which == Dialog.BUTTON_NEUTRAL)
            return true;

        EditText filename = contentView.findViewById(R.id.save_confirmation_filename);
        String newFileName = filename.getText().toString();
        // For example, current file scenes/a.scene and typed name b give scenes/b.scene.
        File newFile = new File(file.getParentFile(), newFileName + ".scene");

        // Is it different from current path?
        if (!FileUtils.isSameFile(newFile, file)) {
            if (newFile.exists()) {
                AlertDialog dialog = (AlertDialog) getDialog();
                dialog.setMessage(getString(R.string.dialog_overwrite_file_message));
                return false;
            }
        }

        Bundle bundle = getArguments();
        bundle.putString("EXTRA_DESTINATION_FILE", newFile.getAbsolutePath());

        return true;
    }

}
