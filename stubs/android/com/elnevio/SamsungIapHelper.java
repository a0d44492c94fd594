// Stand-in for the Samsung in-app purchase helper (IAP SDK), which no registry serves: a billing
// stand-in that answers unpaid. It binds no service and starts no task, so there is nothing to stop.
package com.elnevio;

import android.content.Context;

public class SamsungIapHelper {

	private static SamsungIapHelper mInstance = null;

	private final int mMode;

	private SamsungIapHelper(Context context, int mode) {
		mMode = mode;
	}

	public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
		if (mInstance == null || mInstance.mMode != mode) {
			mInstance = new SamsungIapHelper(context.getApplicationContext(), mode);
		}
		return mInstance;
	}

	/** No task is ever running. */
	public void stopRunningTask() {
	}

	/** No service is bound; forgets the instance. */
	public void dispose() {
		synchronized (SamsungIapHelper.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
	}
}
