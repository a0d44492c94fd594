/*
 * Sets the folder_list layout and adds no behaviour of its own; the declared fragment is built
 * during setContentView, so any extras must already be on the starting Intent.
 */
package com.elnevio;

import android.app.Activity;
import android.os.Bundle;

/**
 * Folder screen: hosts FolderListActivity4Fragment (declared in layout folder_list), which holds
 * the folder logic and reads the move extras (to_move_message_id, from_move_folder_id,
 * from_move_folder_name, from_upper_folder_name) from this activity's Intent.
 */
public class FolderListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_list);
	}
}
