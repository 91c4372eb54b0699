/*
 * Builds a non-cancelable, indeterminate progress dialog showing the "message" string from the
 * arguments, which must be set before the dialog is created.
 */
package com.tortator.sandag.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class ProgressDialogFragment extends DialogFragment {


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		String message = getArguments().getString("message");

		ProgressDialog progress = new ProgressDialog(getActivity());
		progress.setMessage(message);
		progress.setCancelable(false);
		progress.setIndeterminate(true);

		return progress;
	}
}
