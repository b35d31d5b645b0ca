/*
 * A DialogFragment whose message travels in its arguments bundle, which the framework restores
 * when it recreates the fragment; create it with newInstance, because onCreateDialog reads the
 * "message" argument and a fragment built any other way has no arguments.
 */
package com.x0.wallpapers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog showing the message it is created with.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static ProgressDialogFragment newInstance(String message) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        final Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);

        return dialog;
    }
}
