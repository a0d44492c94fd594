/*
 * Sets the folderlistfragmentcaller layout and adds nothing else; the fragment it declares is
 * built during setContentView, so callers put the move extras on the Intent before starting it.
 */
package com.elnevio;

import android.app.Activity;
import android.os.Bundle;

/**
 * Folder screen opened from the mail list (folder button and move target): hosts
 * FolderListActivity4Fragment (declared in layout folderlistfragmentcaller), which reads the move
 * extras from this activity's Intent.
 */
public class FolderListFragmentCaller extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderlistfragmentcaller);
	}
}
