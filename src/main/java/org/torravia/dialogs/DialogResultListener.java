/*
 * Callback a hosting context implements to receive dialog results directly.
 */
package org.torravia.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

public interface DialogResultListener {
    void onDialogResult(DialogInterface dialog, int which, Bundle args);
}
