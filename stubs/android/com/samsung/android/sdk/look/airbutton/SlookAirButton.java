// Stand-in for the Samsung Look SDK: this machine is no Samsung device.
package com.samsung.android.sdk.look.airbutton;

import android.view.View;

/**
 * Pen hover menu attached to a view. Without the Samsung pen service the menu never opens, so the
 * listener is never called; the settings are only kept.
 */
public class SlookAirButton {

	public interface ItemSelectListener {
		void onItemSelected(View view, int position, Object data);
	}

	private final View anchor;
	private final SlookAirButtonAdapter adapter;
	private final int uiType;
	private int direction;
	private int x;
	private int y;
	private ItemSelectListener listener;

	public SlookAirButton(View anchor, SlookAirButtonAdapter adapter, int uiType) {
		this.anchor = anchor;
		this.adapter = adapter;
		this.uiType = uiType;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setItemSelectListener(ItemSelectListener listener) {
		this.listener = listener;
	}
}
