// Stand-in for the Samsung Look SDK: this machine is no Samsung device.
package com.samsung.android.sdk.look.airbutton;

import java.util.ArrayList;

import android.graphics.drawable.Drawable;

/**
 * Items of an air-button (pen hover) menu.
 */
public class SlookAirButtonAdapter {

	public static class AirButtonItem {
		private final Drawable image;
		private final String description;
		private final Object data;

		public AirButtonItem(Drawable image, String description, Object data) {
			this.image = image;
			this.description = description;
			this.data = data;
		}

		public String getDescription() {
			return description;
		}
	}

	private final ArrayList<AirButtonItem> items;

	public SlookAirButtonAdapter(ArrayList<AirButtonItem> items) {
		this.items = items;
	}
}
