/*
 * Callback types a caller can implement to learn when a DialogFragment is dismissed or cancelled.
 */
package de.ixnovo.kaidroid.inventar.fragments;

import androidx.fragment.app.DialogFragment;

public interface DialogFragmentInterface {

    interface OnDismissListener
    {
        void onDismiss(DialogFragment dialog);
    }

    interface OnCancelListener
    {
        void onCancel(DialogFragment dialog);
    }
}
