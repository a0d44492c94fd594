package com.elnevio;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

/**
 * Sends the push registration id of this device to the app's server (kmregisterdevice.php).
 * Runs the request on the calling thread, so call it off the UI thread.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";

	private ServerUtilities() {
	}

	/**
	 * Registers this device with the server. The reply is <RESULTS><ANSWER>OK</ANSWER></RESULTS>,
	 * or ANSWER KO with an ERROR text.
	 */
	public static void register(final Context context, String name, String email, final String regId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String ip = prefs.getString("SERVERNAME", "");
		String uname = MainActivity.global_user_name == null ? "" : MainActivity.global_user_name;
		String psw = MainActivity.global_password == null ? "" : MainActivity.global_password;

		HttpURLConnection conn = null;
		try {
			URL register_url = new URL("https://" + ip + "/kmregisterdevice.php");
			String param = "login=" + URLEncoder.encode(uname, "UTF-8")
					+ "&password=" + URLEncoder.encode(psw, "UTF-8")
					+ "&name=" + URLEncoder.encode(name == null ? "" : name, "UTF-8")
					+ "&email=" + URLEncoder.encode(email == null ? "" : email, "UTF-8")
					+ "&regId=" + URLEncoder.encode(regId == null ? "" : regId, "UTF-8");

			conn = (HttpURLConnection) register_url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setFixedLengthStreamingMode(param.getBytes().length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			if (Build.VERSION.SDK_INT > 13) {
				conn.setRequestProperty("Connection", "close");
			}

			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(param);
			out.close();

			InputStream in = conn.getInputStream();
			String[] answer = parseAnswer(in);
			in.close();
			if ("OK".equalsIgnoreCase(answer[0])) {
				Log.i(TAG, "Device registered on server");
			} else {
				Log.e(TAG, "Server registration failed: " + answer[1]);
			}
		} catch (IOException e) {
			Log.e(TAG, "Server registration failed: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Server registration reply unreadable: " + e.getMessage());
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	// Returns {ANSWER text, ERROR text}.
	private static String[] parseAnswer(InputStream inputStream) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);
		String answer = "";
		String error = "";
		String current_selection = "";
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					current_selection = parser.getName();
					break;
				case XmlPullParser.TEXT:
					if (current_selection.equals("ANSWER")) {
						answer += parser.getText().trim();
					} else if (current_selection.equals("ERROR")) {
						error += parser.getText().trim();
					}
					break;
				case XmlPullParser.END_TAG:
					current_selection = "";
					break;
			}
			eventType = parser.next();
		}
		return new String[] { answer, error };
	}
}
