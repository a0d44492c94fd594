// Stand-in for the Samsung Look SDK: this machine is no Samsung device.
package com.samsung.android.sdk.look;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Entry point of the Look SDK. Here no device is a Samsung product: initialize always throws and
 * no feature is enabled.
 */
public final class Slook {

	public Slook() {
	}

	public void initialize(Context context) throws SsdkUnsupportedException {
		throw new SsdkUnsupportedException("This device is not samsung product.", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
	}

	public boolean isFeatureEnabled(int type) {
		return false;
	}
}
