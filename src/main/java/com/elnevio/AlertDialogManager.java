/*
 * Builds and shows an alert with one OK button that only dismisses it. A true status picks the
 * platform info icon and false picks the alert icon.
 */
package com.elnevio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a simple alert with an OK button. status true/false picks a success or failure icon;
 * null shows none.
 */
public class AlertDialogManager {

	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		if (status != null) {
			dlgAlert.setIcon(status ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		}
		// The OK label comes from the passed context's resources, and that same context hosts the
		// dialog.
		dlgAlert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlgAlert.create().show();
	}
}
