package org.torravia.dialogs;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.d_2;
import androidx.lifecycle.c_2;
import androidx.lifecycle.i;

// Dialogs requested while not resumed are kept and shown on the next resume.
public class DialogLauncher implements c_2 {

    private final FragmentManager fragmentManager;
    private boolean isResumed = false;
    private d_2 pendingDialog = null;
    private String pendingTag;

    public DialogLauncher(FragmentManager fm) {
        fragmentManager = fm;
        clearPending();
    }

    private void storePending(d_2 dialog, String tag) {
        pendingDialog = dialog;
        pendingTag = tag;
    }

    private void clearPending() {
        pendingDialog = null;
        pendingTag = null;
    }

    @Override
    public void a(i lifecycleOwner) {
        isResumed = true;
        // Both the dialog and its tag must be stored for it to be shown; clearPending() then runs
        // regardless, so a stored dialog without a tag is dropped.
        if (pendingDialog != null && pendingTag != null) {
            pendingDialog.Z1(fragmentManager, pendingTag);
        }
        clearPending();
    }

    @Override
    public void b(i lifecycleOwner) {
        clearPending();
    }

    @Override
    public void e(i lifecycleOwner) {
        // Only clears the flag; any stored dialog stays until a() or b() runs.
        isResumed = false;
    }

    /**
     * Only the last request made while not resumed is kept, because each one replaces the stored
     * dialog and tag.
     */
    public void showDialog(d_2 dialog, String tag) {
        if (isResumed) {
            dialog.Z1(fragmentManager, tag);
        } else {
            storePending(dialog, tag);
        }
    }
}
