/*
 * Lifecycle observer that shows dialog fragments through one fragment manager only while its owner
 * is resumed. showDialog shows at once when resumed; otherwise it stores the dialog and tag,
 * replacing any earlier pending one. onResume shows the stored dialog and empties the slot, while
 * onDestroy drops it unshown. It must be added to the owner's lifecycle, or isResumed never
 * becomes true.
 */
package org.torravia.dialogs;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

// Dialogs requested while not resumed are kept and shown on the next resume.
public class DialogLauncher implements DefaultLifecycleObserver {

    private final FragmentManager fragmentManager;
    /**
     * Starts false, so every request before the first onResume is deferred.
     */
    private boolean isResumed = false;
    private DialogFragment pendingDialog = null;
    private String pendingTag;

    public DialogLauncher(FragmentManager fm) {
        fragmentManager = fm;
        clearPending();
    }

    private void storePending(DialogFragment dialog, String tag) {
        pendingDialog = dialog;
        pendingTag = tag;
    }

    private void clearPending() {
        pendingDialog = null;
        pendingTag = null;
    }

    @Override
    public void onResume(LifecycleOwner lifecycleOwner) {
        isResumed = true;
        // Only one dialog is held; a second deferred request overwrites the first, which is never
        // shown.
        if (pendingDialog != null && pendingTag != null) {
            pendingDialog.show(fragmentManager, pendingTag);
        }
        clearPending();
    }

    @Override
    public void onDestroy(LifecycleOwner lifecycleOwner) {
        clearPending();
    }

    @Override
    public void onPause(LifecycleOwner lifecycleOwner) {
        // Only clears the flag; any stored dialog stays until onResume() or onDestroy() runs.
        isResumed = false;
    }

    public void showDialog(DialogFragment dialog, String tag) {
        if (isResumed) {
            dialog.show(fragmentManager, tag);
        } else {
            storePending(dialog, tag);
        }
    }
}
