package com.alvavex.svenbenny.mibkit.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * A progress dialog showing the "message" argument.
 */
public class AlvaVexProgressDialog extends DialogFragment {

    public static final String TAG = "AlvaVexProgressDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments() != null ? getArguments().getString("message") : null);
        dialog.setIndeterminate(true);
        setCancelable(false);
        return dialog;
    }

    /**
     * Whether the activity already shows a progress dialog under the tag it is shown with.
     */
    public static boolean checkDialogExists(FragmentActivity activity) {
        return activity != null && activity.getSupportFragmentManager().findFragmentByTag(TAG) != null;
    }
}
