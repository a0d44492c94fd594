// Stand-in for the Samsung in-app purchase history screen (IAP SDK), which no registry serves: a
// billing stand-in that answers unpaid, so the purchase history is always empty.
package com.elnevio;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class ItemsInboxList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent == null || intent.getStringExtra("ItemGroupId") == null || !intent.hasExtra("IapMode")) {
			Toast.makeText(this, getResources().getString(R.string.invalid_activity_params), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		setContentView(R.layout.item_inbox_list_layout);
		ListView itemInboxList = (ListView) findViewById(R.id.itemInboxList);
		TextView noDataText = (TextView) findViewById(R.id.noDataText);
		itemInboxList.setEmptyView(noDataText);
		itemInboxList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>()));
	}
}
