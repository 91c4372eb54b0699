package com.tortator.sandag.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class MyDialogFragment extends DialogFragment {


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Arguments with a "message" key are required, as in ProgressDialogFragment.
		String message = getArguments().getString("message");

		// With no listener the button only closes the dialog.
		return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
