// Stand-in for Google's legacy GCM client library (gcm.jar), which no registry serves: there is no
// push service here, so register() hands out a registration id itself, as the service would, and
// keeps it in the app's SharedPreferences file "GCM". No broadcast is sent.
package com.google.android.gcm;

import java.security.SecureRandom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

public final class GCMRegistrar {

	private static final String PREFERENCES = "GCM";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The library needs API level 8 or later. */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/** Nothing to check: this stand-in needs no receiver or permission in the manifest. */
	public static void checkManifest(Context context) {
	}

	/** The id handed out by register(), or "" before. */
	public static String getRegistrationId(Context context) {
		// The library also returns "" once the app's version code has changed; here the id
		// survives updates.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/** Hands out a new registration id and records it. */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		byte[] random = new byte[105];
		new SecureRandom().nextBytes(random);
		String regId = "APA91b" + Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		// Stored at once, whereas the library stores the id only when the service's reply arrives.
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** Nothing is held between calls. */
	public static void onDestroy(Context context) {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
