/*
 * Sends a form-encoded POST with the saved login, the given name and email, and the registration
 * id to the host named in preferences, then reads the reply only to finish the exchange. Every
 * failure, from encoding through connecting to reading, is caught and logged, so the caller never
 * learns whether registration worked.
 */
package com.elnevio;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Sends the push registration id of this device to the app's server (kmregisterdevice.php).
 * Runs the request on the calling thread, so call it off the UI thread.
 */
public final class ServerUtilities {

	/**
	 * Private constructor, so no instance can be made; only the static method is used.
	 */
	private ServerUtilities() {
	}

	public static void register(final Context context, String name, String email, final String regId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			URL register_url = new URL("https://" + prefs.getString("SERVERNAME", "") + "/kmregisterdevice.php");
			String param = "login=" + URLEncoder.encode(MainActivity.global_user_name, "UTF-8")
					+ "&password=" + URLEncoder.encode(MainActivity.global_password, "UTF-8")
					+ "&name=" + URLEncoder.encode(name, "UTF-8")
					+ "&email=" + URLEncoder.encode(email, "UTF-8")
					+ "&regId=" + URLEncoder.encode(regId, "UTF-8");

			HttpURLConnection conn = (HttpURLConnection) register_url.openConnection();
			conn.setConnectTimeout(10000);
			// Both limits are 10 s; a slower reply counts as a failure and is only logged.
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Content-Length is fixed to the body's byte count; param holds only URLEncoder
			// output, which is ASCII, so the count matches what PrintWriter writes.
			conn.setFixedLengthStreamingMode(param.getBytes().length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				conn.setRequestProperty("Connection", "close");
			}

			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(param);
			out.close();

			// The reply (<RESULTS><ANSWER>OK</ANSWER></RESULTS>) is read through; nothing in it is used.
			InputStream in = conn.getInputStream();
			MainActivity.consumeReply(in);
			in.close();
		} catch (Exception e) {
			// Only the message is logged; the stack trace is dropped.
			Log.e("ServerUtilities", "Server registration failed: " + e.getMessage());
		}
	}
}
