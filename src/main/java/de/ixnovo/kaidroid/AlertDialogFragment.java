/*
 * Shows a cancelable AlertDialog built from title and message arguments and, given a positive wait
 * time, removes itself after that delay. KaiDroidMethods.showMessage fills the arguments and shows
 * the dialog under TAG.
 */
package de.ixnovo.kaidroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.ixnovo.Basics.B2Protocol;

/**
 * Alert Dialog Fragment.
 */
@SuppressLint("ValidFragment")
public class AlertDialogFragment extends DialogFragment {

    /**
     * This is the tag under which the dialog is shown and later looked up again for the timed
     * removal.
     */
    public static final String TAG = "AlertDialogFragment";

    public static final String ARG_TITLE = "AlertDialogFragment.title";
    public static final String ARG_MESSAGE = "AlertDialogFragment.message";
    /**
     * The delay is in milliseconds; zero or less keeps the dialog open until the user closes it.
     */
    public static final String ARG_WAITTIME = "AlertDialogFragment.waitTime";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must be set before creation, otherwise this throws; a null or empty title or
        // message is left out.
        Bundle args = getArguments();
        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (title != null && !title.isEmpty())
            builder.setTitle(title);
        if (message != null && !message.isEmpty())
            builder.setMessage(message.trim());

        builder.setCancelable(true)
                ;

        AlertDialog res = builder.create();
        res.setCanceledOnTouchOutside(true);

        // Create the AlertDialog object and return it
        return res;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach (context);

        int waitTime = getArguments().getInt(ARG_WAITTIME, -1);
        if (waitTime > 0) {
            try {
                // Dialog nach bestimmter Zeit selbst entfernen...
                final Handler handler = new Handler();
                // Runs on the thread that calls onAttach. When it fires, it removes whatever
                // fragment then carries TAG, and does nothing once the fragment manager is gone.
                handler.postDelayed(() -> {
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        Fragment fra = fm.findFragmentByTag(TAG);
                        if (fra != null) {
                            // commitAllowingStateLoss lets the removal go through even after the
                            // activity has saved its state.
                            getFragmentManager()
                                    .beginTransaction()
                                    .remove(fra)
                                    .commitAllowingStateLoss();
                        }
                    }
                }, waitTime);
            } catch (Exception ex) {
                B2Protocol.getInstance().error(ex);
            }
        }
    }
}
