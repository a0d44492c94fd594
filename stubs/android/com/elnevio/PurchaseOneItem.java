// Stand-in for the Samsung in-app purchase screen (IAP SDK), which no registry serves: a billing
// stand-in that answers unpaid. It says the purchase can't be made here and finishes on OK; no
// purchase ever goes through.
package com.elnevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class PurchaseOneItem extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null || intent.getStringExtra("ItemGroupId") == null || intent.getStringExtra("ItemId") == null || !intent.hasExtra("IapMode")) {
			Toast.makeText(this, getResources().getString(R.string.invalid_activity_params), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(getResources().getString(R.string.in_app_purchase));
		dlgAlert.setMessage(getResources().getString(R.string.msg_iap_is_not_installed));
		dlgAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dlgAlert.setCancelable(false);
		dlgAlert.create().show();
	}
}
