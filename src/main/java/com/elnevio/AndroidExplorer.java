/*
 * Starts at the external storage root and lists one folder at a time, keeping the shown labels in
 * item and the matching full paths in path at the same indices. A click on a folder relists it. A
 * click on a readable file asks for confirmation and then runs try_upload_async, which calls
 * UploadFile off the UI thread and parses the XML reply with parseInputStream. An OK answer flags
 * the attachment reload and closes the browser; any other answer shows the error and leaves the
 * browser open for another choice.
 */
package com.elnevio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * File browser of the device storage. A chosen file is uploaded (kmuploadfile.php) as an
 * attachment of the message MainActivity.attachment_message_id; ComposeActivity then reloads its
 * attachment list because need_reload_attachment is set.
 */
public class AndroidExplorer extends ListActivity {

	/**
	 * Labels shown in the list; entry i belongs to path entry i.
	 */
	private List<String> item = null;
	/**
	 * Full path for each label. onListItemClick reads it by the clicked position, so both lists
	 * are always rebuilt together.
	 */
	private List<String> path = null;
	/**
	 * Top of browsing; a listing of this folder never gets a ".." entry.
	 */
	private File root;
	private TextView myPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer);
		setTitle(getResources().getString(R.string.file_browser_title));
		myPath = (TextView) findViewById(R.id.path);
		root = Environment.getExternalStorageDirectory();
		getDir(root);
	}

	// Lists dir: ".." first (below the storage root), then folders, then files, each by name.
	private void getDir(File dir) {
		myPath.setText(dir.getAbsolutePath());

		// New lists on every call, so no entry from the previous folder survives the change.
		item = new ArrayList<String>();
		path = new ArrayList<String>();

		// The root gets no ".." even though it has a parent; a folder with no parent gets none
		// either.
		if (!dir.equals(root) && dir.getParentFile() != null) {
			item.add("..");
			path.add(dir.getParent());
		}

		// listFiles returns null for an unreadable folder or an I/O error; then only the ".."
		// entry, if any, is listed.
		File[] files = dir.listFiles();
		if (files != null) {
			// Folders come before files, then names compare case-insensitively; e.g. "b.txt",
			// "Music", "apps" become "apps/", "Music/", "b.txt".
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				path.add(file.getPath());
				// The trailing slash marks a folder in the label only; path keeps the plain path.
				if (file.isDirectory())
					item.add(file.getName() + "/");
				else
					item.add(file.getName());
			}
		}

		ArrayAdapter<String> fileList = new ArrayAdapter<String>(this, R.layout.row, R.id.rowtext, item);
		setListAdapter(fileList);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A ".." row maps to the parent's path, so it takes the folder branch below.
		final File file = new File(path.get(position));

		// An unreadable folder is not opened, and the current listing stays on screen.
		if (file.isDirectory()) {
			if (file.canRead())
				getDir(file);
			else
				showAlert(getResources().getString(R.string.error), "[" + file.getName() + "] " + getResources().getString(R.string.file_cantread));
			return;
		}

		if (!file.canRead()) {
			showAlert(getResources().getString(R.string.error), "[" + file.getName() + "] " + getResources().getString(R.string.file_cantread));
			return;
		}

		// The upload starts only after confirmation; Cancel just closes the dialog.
		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		confirm.setTitle(getResources().getString(R.string.confirmation));
		confirm.setMessage(getResources().getString(R.string.confirm_attachment) + "\n" + file.getName());
		confirm.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// file is final so this listener can capture it; the upload itself runs on the
				// AsyncTask's background thread.
				new try_upload_async().execute(file.getAbsolutePath());
			}
		});
		confirm.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		confirm.show();
	}

	private void showAlert(String title, String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Not cancelable, so only OK closes it.
		dlgAlert.setCancelable(false);
		dlgAlert.create().show();
	}

	/**
	 * Posts the file: login, password, msgid, filename, filedata (Base64 NO_WRAP), all URL-encoded.
	 * Result: {ANSWER, ERROR}; ANSWER is "" when the request failed.
	 */
	private String[] UploadFile(String filePath) throws Exception {
		// The host comes from the SERVERNAME preference; login, password and message id come from
		// MainActivity statics, with a null sent as an empty value.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String ip = prefs.getString("SERVERNAME", "");
		String uname = MainActivity.global_user_name == null ? "" : MainActivity.global_user_name;
		String psw = MainActivity.global_password == null ? "" : MainActivity.global_password;
		String msgid = MainActivity.attachment_message_id == null ? "" : MainActivity.attachment_message_id;

		File file = new File(filePath);
		// The whole file is read into memory before encoding, and the stream is closed in finally
		// even if a read fails.
		InputStream fileIn = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = fileIn.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			fileIn.close();
		}
		// NO_WRAP keeps the Base64 text on one line. Every 3 bytes become 4 characters, so a
		// 3-byte file gives 4 characters before URL-encoding turns each '+', '/' and '=' into a
		// three-character escape.
		String filedata = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);

		String param = "login=" + URLEncoder.encode(uname, "UTF-8")
				+ "&password=" + URLEncoder.encode(psw, "UTF-8")
				+ "&msgid=" + URLEncoder.encode(msgid, "UTF-8")
				+ "&filename=" + URLEncoder.encode(file.getName(), "UTF-8")
				+ "&filedata=" + URLEncoder.encode(filedata, "UTF-8");

		// The request always uses HTTPS to the configured host.
		URL upload_url = new URL("https://" + ip + "/kmuploadfile.php");
		HttpURLConnection conn = (HttpURLConnection) upload_url.openConnection();
		try {
			// 10 s to connect but 60 s to read, a longer limit for the reply to a possibly large
			// body.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// param is ASCII (URLEncoder output), so its byte length is what PrintWriter sends.
			conn.setFixedLengthStreamingMode(param.getBytes().length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Above API level 13, the connection is asked to close after this request instead of
			// being kept for reuse.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				conn.setRequestProperty("Connection", "close");
			}

			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(param);
			// Closing the writer flushes the body; the reply is read only after the whole
			// fixed-length body has been sent.
			out.close();

			// getInputStream throws on an HTTP error status; doInBackground turns that into an
			// empty answer carrying the exception's message.
			InputStream in = conn.getInputStream();
			try {
				return parseInputStream(in);
			} finally {
				in.close();
			}
		} finally {
			// Runs after the reply is parsed and also on any failure.
			conn.disconnect();
		}
	}

	// <RESULTS><ANSWER>OK</ANSWER></RESULTS> or <RESULTS><ANSWER>KO</ANSWER><ERROR>text</ERROR></RESULTS>
	private String[] parseInputStream(InputStream inputStream) throws Exception {
		// A null encoding lets the parser detect it from the stream.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);
		String answer = "";
		String error = "";
		// Name of the open element. It is cleared at each end tag, so text after an element closes
		// is not credited to it.
		String current_selection = "";
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_TAG:
					current_selection = parser.getName();
					break;
				case XmlPullParser.TEXT:
					if (current_selection.equals("ANSWER")) {
						// += joins several text events of one element, e.g. text split around an
						// entity.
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
		// A missing element leaves "" in its slot.
		return new String[] { answer, error };
	}

	/**
	 * Takes the path as input and returns {answer, error}; as an inner class it can call
	 * UploadFile and showAlert.
	 */
	private class try_upload_async extends AsyncTask<String, Void, String[]> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// Indeterminate dialog with no title, shown while the upload runs.
			progressDialog = ProgressDialog.show(AndroidExplorer.this, "", getResources().getString(R.string.please_wait), true);
		}

		@Override
		protected String[] doInBackground(String... filePath) {
			try {
				return UploadFile(filePath[0]);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure becomes an empty answer, which sends onPostExecute down the failure
				// branch; a null exception message becomes "".
				return new String[] { "", e.getMessage() == null ? "" : e.getMessage() };
			}
		}

		@Override
		protected void onPostExecute(String[] result) {
			// Checked first, since the dialog may already be gone.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Calling equalsIgnoreCase on the constant also copes with a null answer.
			if ("OK".equalsIgnoreCase(result[0])) {
				// ComposeActivity reads this flag to reload its attachment list when it comes back
				// to the front.
				MainActivity.need_reload_attachment = true;
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.successful_attachment), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				String message = getResources().getString(R.string.failed_attachment);
				// The server's or the exception's text is added on its own line, and only when
				// there is some.
				if (result[1] != null && result[1].length() > 0) {
					message += "\n" + result[1];
				}
				showAlert(getResources().getString(R.string.error), message);
			}
		}
	}
}
