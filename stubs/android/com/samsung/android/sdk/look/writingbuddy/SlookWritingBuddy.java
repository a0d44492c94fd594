// Stand-in for the Samsung Look SDK: this machine is no Samsung device.
package com.samsung.android.sdk.look.writingbuddy;

import android.view.View;

/**
 * Pen handwriting input attached to a view. Without the Samsung pen service no text is ever
 * received; the listener and the enabled state are only kept.
 */
public final class SlookWritingBuddy {

	public interface TextWritingListener {
		void onTextReceived(CharSequence text);
	}

	private final View parent;
	private TextWritingListener listener;
	private boolean enabled = true;

	public SlookWritingBuddy(View parent) {
		this.parent = parent;
	}

	public void setTextWritingListener(TextWritingListener listener) {
		this.listener = listener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
