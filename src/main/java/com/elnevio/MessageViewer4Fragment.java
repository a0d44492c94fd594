/*
 * Shows one secure-mail message, fetched from the server named by the SERVERNAME preference, and
 * lets the user download attachments, label, reply to, forward or delete it. A broadcast carrying
 * a focus_message_id extra starts a two-stage load. try_mail_view_async posts with decrypted=N and
 * shows the fields Base64-encoded, then chains try_mail_view_async_decrypted. That second stage
 * posts with decrypted=Y, renders the HTML body and flag, fetches the attachment list and may
 * start a self-destruct countdown. All message data travels through MainActivity static fields
 * (focus_message_*, the connectivity_* flags and connection_error): the request methods write them
 * on background threads and each task's onPostExecute reads them afterwards.
 */
package com.elnevio;

import ArrayAdapterWithIcon.ArrayAdapterWithIcon_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Message state lives mostly in MainActivity statics rather than in instance fields, so each
 * onPostExecute rebuilds the visible views from those statics after its request finishes.
 */
@SuppressLint("NewApi")
public class MessageViewer4Fragment extends Fragment {

	/**
	 * Static so the reply, forward and delete handlers can cancel the running self-destruct
	 * countdown; cancelling keeps onFinish from switching to the mail list after the user has
	 * moved on. Only one countdown is tracked: each decrypted load with a non-zero timer
	 * overwrites the reference.
	 */
	static CountDownTimer mCountDown;

	WebView content;
	Context context;
	ProgressBar pb;
	Dialog dialog1;
	int downloadedSize = 0;
	int totalSize = 0;
	/**
	 * Progress dialog shown while try_mail_delete_async runs; its onPostExecute dismisses it.
	 */
	ProgressDialog progressDialog_viewer;

	TextView cur_val;
	ProgressDialog dialog;

	ProgressDialog progressDialog; // for flag action

	BroadcastReceiver mReceiver; // registered in onStart, unregistered in onStop

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.view_message4fragment, container,
				false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// clear connectivity flags
		MainActivity.resetConnectivity();
		// Forwarding stays allowed until a fetched MSGFORWARD value replaces this, so a reply
		// without that tag leaves the message forwardable.
		MainActivity.focus_message_fwd_y_n = "Y";
		// The receiver below listens on ACTION_MAIN; a broadcast with a focus_message_id extra
		// triggers a load, and one without it hides the option bar.
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);

		// Process-wide system property: it turns off connection reuse for every HttpURLConnection
		// opened afterwards, not only for the requests in this fragment.
		System.setProperty("http.keepAlive", "false");

		// reset
		MainActivity.focus_message_sender = "";
		MainActivity.focus_message_recipient = "";
		MainActivity.focus_message_cc = "";
		MainActivity.focus_message_bcc = "";
		MainActivity.focus_message_subject = "";
		MainActivity.focus_message_text = "";
		MainActivity.focus_message_date = "";
		// Set to "0" rather than empty because later code runs Integer.parseInt on it, which
		// throws NumberFormatException on an empty string.
		MainActivity.focus_message_files = "0";
		MainActivity.focus_message_read = null;
		// An empty flag makes the decrypted view show the unflag icon unless the reply carries a
		// code from A to E.
		MainActivity.focus_message_flag = "";

		// Views are looked up once and captured as finals by the listeners and the receiver;
		// getView() is non-null here because onStart runs after onCreateView.
		final ImageButton back = (ImageButton) getView().findViewById(
				R.id.btn_back);
		final ImageButton delete = (ImageButton) getView().findViewById(
				R.id.btn_delete);
		final ImageButton reply = (ImageButton) getView().findViewById(
				R.id.btn_reply);
		final ImageButton forward = (ImageButton) getView().findViewById(
				R.id.btn_forward);
		final ImageView FlagImg = (ImageView) getView()
				.findViewById(R.id.imgFlag);
		final LinearLayout view_top = (LinearLayout) getView().findViewById(
				R.id.view_top);
		final ImageView default_view_text = (ImageView) getView().findViewById(
				R.id.default_view_text);
		final LinearLayout fragment_view_options = (LinearLayout) getView()
				.findViewById(R.id.fragment_view_options);

		// clear previous contents of attachments
		clear_all();

		// kept here, not in MainActivity.mReceiver2, which the mail list pane
		// unregisters as its own when it pauses
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra only signals that a message was chosen; the fetch itself reads
				// MainActivity.focus_message_id, not this value.
				final String focus_message_id = intent
						.getStringExtra("focus_message_id");
				if (focus_message_id != null) {
					System.out.println("Received mReceiver2 for message viewing");
					view_top.setVisibility(View.VISIBLE);
					default_view_text.setVisibility(View.GONE);
					fragment_view_options.setVisibility(View.VISIBLE);
					// Each broadcast starts its own fetch task, independent of any fetch still
					// running.
					new try_mail_view_async().execute();
				}

				else
					fragment_view_options.setVisibility(View.GONE);
			}
		};
		// Registered on every onStart and paired with unregisterReceiver in onStop, so the
		// fragment reacts to broadcasts only while it is started.
		getActivity().registerReceiver(mReceiver, intentFilter);

		// act on the "back" press
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Finishes the hosting activity and opens the mail list as a new activity instead
				// of relying on the back stack.
				getActivity().finish();
				Intent myIntent = new Intent(getActivity(),
						MailListActivity.class);
				getActivity().startActivity(myIntent);
			}
		});

		// act on the "view attachment or delete attachment .." press
		final Button attach_viewdelete = (Button) getView().findViewById(
				R.id.attachment_view_remove);
		attach_viewdelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showViewDeleteDialog();
			}
		});

		// act on the "delete"
		delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try_delete();
			}
		});

		// act on the "reply"
		reply.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cancel the countdown so its onFinish cannot switch to the mail list while the
				// user is composing.
				if (MessageViewer4Fragment.mCountDown != null) {
					MessageViewer4Fragment.mCountDown.cancel();
				}
				Intent myIntent = new Intent(getActivity(), ComposeActivity.class);
				myIntent.putExtra("type", "reply");
				// A reply carries the current message id; forwarding below passes only the type.
				myIntent.putExtra("to_reply_msgid", MainActivity.focus_message_id);
				getActivity().startActivity(myIntent);
			}
		});

		// act on the "forward"
		forward.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (MessageViewer4Fragment.mCountDown != null) {
					MessageViewer4Fragment.mCountDown.cancel();
				}

				// Any value other than Y, in any case, blocks forwarding and shows the blocked
				// toast instead of opening the composer.
				if (MainActivity.focus_message_fwd_y_n
						.equalsIgnoreCase("Y")) {
					Intent myIntent = new Intent(getActivity(),
							ComposeActivity.class);
					myIntent.putExtra("type", "forward");
					getActivity().startActivity(myIntent);
				} else {
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.fwd_blocked_msg),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// act on the "flag"
		FlagImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showFlagDialog();
			}
		});

	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregisters the receiver created in onStart; since each onStart creates a new receiver,
		// every start/stop pair balances.
		getActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * Same navigation as the back button handler: finish the hosting activity, then start the mail
	 * list.
	 */
	public void onBackPresed() {

		getActivity().finish();
		Intent myIntent = new Intent(getActivity(), MailListActivity.class);
		getActivity().startActivity(myIntent);
	}

	private void showViewDeleteDialog() {

		List<String> listItems = new ArrayList<String>();

		// Bound is the file count from the server, parsed on each pass; slots past the parsed
		// entries stay empty from clear_all and are skipped by the length check.
		for (int j = 0; j < Integer
				.parseInt(MainActivity.focus_message_files); j++) {
			if (MainActivity.focus_message_attachment[1][j].length() > 0) {
				listItems.add(MainActivity.focus_message_attachment[1][j]);
			}
		}

		// The list position is used directly as the table index in the click handler, so list
		// order must match slot order; parsing fills slots from 0 upward in document order.
		final CharSequence[] options = listItems
				.toArray(new CharSequence[listItems.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(getResources().getString(
				R.string.select_file_to_download));
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Server and credentials are read now and captured, so a click uses the values current
		// when the dialog opened.
		final String server_name = preferences.getString("SERVERNAME", "");
		final String user_name = MainActivity.global_user_name;
		final String password = MainActivity.global_password;

		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Login and password are percent-encoded by Uri.encode; the id from row 0 of the
				// attachment table is appended as received.
				String url = "https://" + server_name
						+ "/kmdownloadfileview.php?login=" + Uri.encode(user_name)
						+ "&password=" + Uri.encode(password) + "&id="
						+ MainActivity.focus_message_attachment[0][which];
				String filename = MainActivity.focus_message_attachment[1][which];
				downloadFile(url, filename);
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();

	}

	// downloads an attachment in the app: its URL holds the login, so it is
	// not handed to another app
	void downloadFile(final String dwnload_file_path,
			final String dwnload_file_name) {
		// Captured on the UI thread before the worker starts, so the worker never calls
		// getActivity(), which returns null once the fragment is detached.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection urlConnection = (HttpURLConnection) new URL(
							dwnload_file_path).openConnection();
					InputStream inputStream = urlConnection.getInputStream();
					// Saved under the server-supplied name in the external storage root; an
					// existing file with that name is overwritten.
					FileOutputStream fileOutput = new FileOutputStream(new File(
							Environment.getExternalStorageDirectory(),
							dwnload_file_name));
					// Copies in 1 KB chunks until read returns -1 at end of stream.
					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
					}
					fileOutput.close();
					// Dialogs and toasts must be created on the UI thread, hence runOnUiThread for
					// both outcomes.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							showAlert(
									activity.getString(R.string.download_complete_title),
									activity.getString(R.string.download_complete_text)
											+ dwnload_file_name);
						}
					});
				} catch (final Exception e) {
					// Any failure, whether connecting, an HTTP error raised by getInputStream, or
					// writing the file, ends as a long toast with the exception text.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "Error : " + e,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Posts the message id to kmlistfiles.php and fills the attachment table and
	 * focus_message_files from the reply. Runs on the try_get_attachment_list_async worker, and
	 * exceptions from reading the response propagate to that task's catch.
	 */
	public void getAttachmentList(String Message_id) throws Exception {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String server_name = preferences.getString("SERVERNAME", "");
		String user_name = MainActivity.global_user_name;
		String password = MainActivity.global_password;

		URL msgid_url = new URL("https://" + server_name + "/kmlistfiles.php");
		String param = "login=" + URLEncoder.encode(user_name, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&msgid=" + Message_id + "&decrypted=Y";

		HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url
				.openConnection();
		// Ten-second timeouts here, against fifty seconds for the message fetch, delete and flag
		// requests.
		msgid_conn.setConnectTimeout(10000);
		msgid_conn.setReadTimeout(10000);
		msgid_conn.setDoOutput(true);
		msgid_conn.setRequestMethod("POST");
		// Fixed-length mode needs the exact byte count; PrintWriter writes with the default
		// charset, the same one getBytes() uses, so the declared and written lengths agree.
		msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
		msgid_conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		// Build.VERSION.SDK is the legacy string form and only guards the integer check; above API
		// 13 the request asks the server to close the connection after replying.
		if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			msgid_conn.setRequestProperty("Connection", "close");
		}

		// out stays null only when getOutputStream throws, which is where a failed connect
		// surfaces; the finally block uses that as its connectivity test.
		PrintWriter out = null;
		try {

			out = new PrintWriter(msgid_conn.getOutputStream());
			out.print(param);
		} catch (final ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		} catch (final IOException e) {
			System.err.println("Caught IOException: " + e.getMessage());
		}

		finally {
			if (out != null) {
				// Set before the response is read; the calling task's onPostExecute checks it
				// together with connection_error.
				MainActivity.connectivity_messageattachment = true;
				out.close();
				// getInputStream completes the request and waits for the reply; a timeout or an
				// HTTP error status throws out of this method.
				InputStream newinputstream = msgid_conn.getInputStream();
				parseAttachmentListStream(newinputstream);
			} else {
				MainActivity.connectivity_messageattachment = false;
				MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
				Toast.makeText(getActivity().getApplicationContext(),
						getResources().getString(R.string.nointernetlongmsg),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Tags are matched with contains, so any tag whose name includes FILEID, FILENAME, MSGID or
	 * FILESNUMBER selects that field. The selection starts at MSGID, so text before the first tag
	 * goes to attachment_message_id.
	 */
	public void parseAttachmentListStream(InputStream inputStream)
			throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		String current_selection = "MSGID";

		parser.setInput(inputStream, null);
		int eventType = parser.getEventType();

		// The counter restarts at 0 so the new list overwrites slots from the start.
		MainActivity.focus_message_attachment_counter = 0;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// The selection stays set after an element closes, so any later text before the
				// next start tag is assigned to the same field.
				if (parser.getName().contains("MSGID"))
					current_selection = "MSGID";
				if (parser.getName().contains("FILESNUMBER"))
					current_selection = "FILESNUMBER";
				if (parser.getName().contains("FILEID")) {
					current_selection = "FILEID";
				}
				if (parser.getName().contains("FILENAME")) {
					current_selection = "FILENAME";
				}
				break;
			case XmlPullParser.TEXT:
				// Only MSGID uses contains here; the other fields need an exact, case-insensitive
				// match.
				if (current_selection.contains("MSGID")) {
					MainActivity.attachment_message_id = parser.getText();
				}
				if (current_selection.equalsIgnoreCase("FILESNUMBER"))
					MainActivity.focus_message_files = parser.getText();
				if (current_selection.equalsIgnoreCase("FILEID")) {
					// FILEID fills row 0 at the current counter without advancing it; the FILENAME
					// that follows fills row 1 at the same slot and then advances, pairing each id
					// with the name after it.
					MainActivity.focus_message_attachment[0][MainActivity.focus_message_attachment_counter] = parser
							.getText();
				}
				if (current_selection.equalsIgnoreCase("FILENAME")) {
					MainActivity.focus_message_attachment[1][MainActivity.focus_message_attachment_counter] = parser
							.getText();
					MainActivity.focus_message_attachment_counter = MainActivity.focus_message_attachment_counter + 1;
				}
				break;
			case XmlPullParser.END_TAG:

				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Asks for confirmation first; only OK cancels the countdown and starts the delete task, while
	 * Cancel does nothing.
	 */
	public void try_delete() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(getResources().getString(R.string.confirmation));

		alertDialog.setMessage(getResources()
				.getString(R.string.delete_alert));

		alertDialog.setIcon(R.drawable.ic_action_delete_light);

		alertDialog.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (MessageViewer4Fragment.mCountDown != null) {
							MessageViewer4Fragment.mCountDown.cancel();
						}

						// The String argument is ignored; DeleteMessage reads the id from
						// MainActivity.focus_message_id.
						new try_mail_delete_async().execute(new String[] { "" });
					}
				});

		alertDialog.setNegativeButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alertDialog.show();

	}

	/**
	 * Same request as GetMsgView but with decrypted=Y, so the reply carries the readable fields;
	 * both feed parseInputStream, which overwrites the focus_message_* fields.
	 */
	public void GetMsgViewDecrypted() throws Exception {
		String param;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String server_name = preferences.getString("SERVERNAME", "");
		String user_name = MainActivity.global_user_name;
		String password = MainActivity.global_password;

		URL list_url = new URL("https://" + server_name + "/kmgetmessage.php");
		param = "login=" + URLEncoder.encode(user_name, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&msgid=" + MainActivity.focus_message_id + "&decrypted=Y";
		HttpURLConnection list_conn = (HttpURLConnection) list_url
				.openConnection();
		// Fifty-second connect and read timeouts for the message fetch.
		list_conn.setConnectTimeout(50000);
		list_conn.setReadTimeout(50000);
		list_conn.setDoOutput(true);
		list_conn.setRequestMethod("POST");
		list_conn.setFixedLengthStreamingMode(param.getBytes().length);
		list_conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			list_conn.setRequestProperty("Connection", "close");
		}

		PrintWriter out = null;
		try {

			out = new PrintWriter(list_conn.getOutputStream());
			out.print(param);
		} catch (final ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		} catch (final IOException e) {
			System.err.println("Caught IOException: " + e.getMessage());
		}

		finally {
			if (out != null) {
				// connectivity_messagedecryptview is the flag try_mail_view_async_decrypted
				// checks.
				MainActivity.connectivity_messagedecryptview = true;
				out.close();
				InputStream newinputstream = list_conn.getInputStream();

				parseInputStream(newinputstream);

			} else {
				MainActivity.connectivity_messagedecryptview = false;
				MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
				showAlert(
						getResources().getString(
								R.string.cannot_connect_title),
						getResources().getString(R.string.nointernetlongmsg));
			}
		}

	}

	/**
	 * Undecrypted fetch with decrypted=N; its reply supplies the fields that try_mail_view_async
	 * shows Base64-encoded before the decrypted fetch starts.
	 */
	public void GetMsgView() throws Exception {
		String param;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String server_name = preferences.getString("SERVERNAME", "");
		String user_name = MainActivity.global_user_name;
		String password = MainActivity.global_password;

		URL list_url = new URL("https://" + server_name + "/kmgetmessage.php");
		param = "login=" + URLEncoder.encode(user_name, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&msgid=" + MainActivity.focus_message_id + "&decrypted=N";
		HttpURLConnection list_conn = (HttpURLConnection) list_url
				.openConnection();
		list_conn.setConnectTimeout(50000);
		list_conn.setReadTimeout(50000);
		list_conn.setDoOutput(true);
		list_conn.setRequestMethod("POST");
		list_conn.setFixedLengthStreamingMode(param.getBytes().length);
		list_conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			list_conn.setRequestProperty("Connection", "close");
		}

		PrintWriter out = null;
		try {

			out = new PrintWriter(list_conn.getOutputStream());
			out.print(param);
		} catch (final ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		} catch (final IOException e) {
			System.err.println("Caught IOException: " + e.getMessage());
		}

		finally {
			if (out != null) {
				// connectivity_messageview is the flag try_mail_view_async.onPostExecute checks.
				MainActivity.connectivity_messageview = true;
				out.close();
				InputStream newinputstream = list_conn.getInputStream();

				parseInputStream(newinputstream);
			} else {
				MainActivity.connectivity_messageview = false;
				MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
				showAlert(
						getResources().getString(
								R.string.cannot_connect_title),
						getResources().getString(R.string.nointernetlongmsg));
			}
		}

	}

	// reads the whole response, patches known malformed markup, then parses
	// the message fields
	public void parseInputStream(InputStream inputStream) throws Exception {

		final InputStreamReader isr = new InputStreamReader(inputStream);
		final BufferedReader br = new BufferedReader(isr);
		final StringBuilder xmlAsString = new StringBuilder(512);

		try {
			// Lines are joined without separators, so the parser sees one line and text spanning
			// several lines loses its line breaks.
			for (;;) {
				final String line = br.readLine();

				if (line == null)
					break;
				xmlAsString
						.append(line
								.replace("></MSGSENDER>", "</MSGSENDER>")
								.replace(" <", " ")
								.replace("<MSGFLAG></MSGFLAG>",
										"<MSGFLAG>0</MSGFLAG>"));
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Namespaces are off, so tag names are compared as plain text.
		factory.setNamespaceAware(false);

		final XmlPullParser parser = factory.newPullParser();
		parser.setInput(new StringReader(xmlAsString.toString()));

		// Starts null, so the TEXT branch relies on a start tag arriving before any text.
		String current_selection = null;
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		preferences.edit();

		int eventType = parser.getEventType();
		// Cleared before parsing so a reply without a valid MSGFLAG leaves the message unflagged;
		// the attachment counter restarts at slot 0.
		MainActivity.focus_message_flag = "";
		MainActivity.focus_message_attachment_counter = 0;

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:

				// Names are compared exactly and case-insensitively. ANSWER is selected, but the
				// TEXT branch stores nothing for it.
				if (parser.getName().equalsIgnoreCase("ANSWER"))
					current_selection = "ANSWER";

				if (parser.getName().equalsIgnoreCase("MSGID"))
					current_selection = "MSGID";
				if (parser.getName().equalsIgnoreCase("MSGIDLONG"))
					current_selection = "MSGIDLONG";
				if (parser.getName().equalsIgnoreCase("MSGSENDER"))
					current_selection = "MSGSENDER";
				if (parser.getName().equalsIgnoreCase("MSGRECIPIENT"))
					current_selection = "MSGRECIPIENT";
				if (parser.getName().equalsIgnoreCase("MSGCC"))
					current_selection = "MSGCC";
				if (parser.getName().equalsIgnoreCase("MSGBCC"))
					current_selection = "MSGBCC";
				if (parser.getName().equalsIgnoreCase("MSGSUBJECT"))
					current_selection = "MSGSUBJECT";
				if (parser.getName().equalsIgnoreCase("MSGTEXT"))
					current_selection = "MSGTEXT";
				if (parser.getName().equalsIgnoreCase("MSGDT"))
					current_selection = "MSGDT";
				if (parser.getName().equalsIgnoreCase("MSGFILES"))
					current_selection = "MSGFILES";
				if (parser.getName().equalsIgnoreCase("MSGREAD"))
					current_selection = "MSGREAD";

				if (parser.getName().equalsIgnoreCase("MSGFLAG")) {
					current_selection = "MSGFLAG";
				}

				// attachments
				if (parser.getName().equalsIgnoreCase("FILEID")) {
					current_selection = "FILEID";
				}
				if (parser.getName().equalsIgnoreCase("FILENAME")) {
					current_selection = "FILENAME";
				}

				// MSGFORWARD and MSGAUTODESTROY drive the forward button and the self-destruct
				// countdown.
				if (parser.getName().equalsIgnoreCase("MSGFORWARD")) {
					current_selection = "MSGFORWARD";
				}

				if (parser.getName().equalsIgnoreCase("MSGAUTODESTROY")) {
					current_selection = "MSGAUTODESTROY";
				}

				break;
			case XmlPullParser.TEXT:

				// Text goes to the last opened tag; a field missing from the reply keeps its
				// previous value, such as the empty strings set in onStart.
				if (current_selection.equalsIgnoreCase("MSGID")) {
					MainActivity.focus_message_id = parser.getText();
				}
				if (current_selection.equalsIgnoreCase("MSGIDLONG")) {
					MainActivity.focus_message_id_long = parser.getText();
				}
				if (current_selection.equalsIgnoreCase("MSGSENDER")) {
					MainActivity.focus_message_sender = parser.getText();
				}
				if (current_selection.equalsIgnoreCase("MSGRECIPIENT")) {
					MainActivity.focus_message_recipient = parser.getText();
				}
				if (current_selection.equalsIgnoreCase("MSGCC")) {
					MainActivity.focus_message_cc = parser.getText();
				}
				if (current_selection.equalsIgnoreCase("MSGBCC")) {
					MainActivity.focus_message_bcc = parser.getText();
				}
				if (current_selection.equalsIgnoreCase("MSGSUBJECT")) {
					MainActivity.focus_message_subject = parser.getText();
				}
				if (current_selection.equalsIgnoreCase("MSGTEXT")) {
					// Removes the two-character sequences backslash-n and backslash-r, not real
					// line breaks: an a, a literal backslash, an n and a b become ab.
					MainActivity.focus_message_text = parser.getText()
							.replace("\\n", "").replace("\\r", "");
				}
				if (current_selection.equalsIgnoreCase("MSGDT"))
					MainActivity.focus_message_date = parser.getText();
				if (current_selection.equalsIgnoreCase("MSGREAD"))
					MainActivity.focus_message_read = parser.getText();
				if (current_selection.equalsIgnoreCase("MSGFILES"))
					MainActivity.focus_message_files = parser.getText();

				if (current_selection.equalsIgnoreCase("MSGFLAG")) {
					// Only A to E are stored; these are the codes showFlagDialog sends and the
					// decrypted view maps to icons. Any other value, including 0, leaves the flag
					// empty.
					if (parser.getText().equalsIgnoreCase("A")
							|| parser.getText().equalsIgnoreCase("B")
							|| parser.getText().equalsIgnoreCase("C")
							|| parser.getText().equalsIgnoreCase("D")
							|| parser.getText().equalsIgnoreCase("E")) {
						MainActivity.focus_message_flag = parser.getText();
					}
				}

				if (current_selection.equalsIgnoreCase("FILEID")) {
					// Same id/name pairing as parseAttachmentListStream: FILEID writes row 0, and
					// FILENAME writes row 1 and advances the counter.
					MainActivity.focus_message_attachment[0][MainActivity.focus_message_attachment_counter] = parser
							.getText();
				}
				if (current_selection.equalsIgnoreCase("FILENAME")) {
					MainActivity.focus_message_attachment[1][MainActivity.focus_message_attachment_counter] = parser
							.getText();
					MainActivity.focus_message_attachment_counter = MainActivity.focus_message_attachment_counter + 1;
				}

				if (current_selection.equalsIgnoreCase("MSGFORWARD")) {
					// Stored as received; the forward button allows only Y, and the decrypted view
					// blocks long-press only for N.
					MainActivity.focus_message_fwd_y_n = parser.getText();
				}

				if (current_selection.equalsIgnoreCase("MSGAUTODESTROY")) {
					// Seconds as a decimal string, where "0" means no countdown;
					// try_mail_view_async_decrypted passes it to Long.parseLong.
					MainActivity.focus_message_auto_destroy_time = parser
							.getText();
				}

				break;
			case XmlPullParser.END_TAG:

				break;

			}
			eventType = parser.next();

		}

	}

	/**
	 * Posts the id to kmdeletemessage.php. The reply goes through parseInputStream, so any message
	 * fields it carries overwrite the focus_message_* values; focus_message_delete_confirm is not
	 * set on this path.
	 */
	public void DeleteMessage() throws Exception {
		String param;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String server_name = preferences.getString("SERVERNAME", "");
		String user_name = MainActivity.global_user_name;
		String password = MainActivity.global_password;

		URL list_url = new URL("https://" + server_name
				+ "/kmdeletemessage.php");
		param = "login=" + URLEncoder.encode(user_name, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&msgid=" + MainActivity.focus_message_id + "&decrypted=Y";
		HttpURLConnection list_conn = (HttpURLConnection) list_url
				.openConnection();
		list_conn.setConnectTimeout(50000);
		list_conn.setReadTimeout(50000);
		list_conn.setDoOutput(true);
		list_conn.setRequestMethod("POST");
		list_conn.setFixedLengthStreamingMode(param.getBytes().length);
		list_conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			list_conn.setRequestProperty("Connection", "close");
		}

		PrintWriter out = null;
		try {

			out = new PrintWriter(list_conn.getOutputStream());
			out.print(param);
		} catch (final ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		} catch (final IOException e) {
			System.err.println("Caught IOException: " + e.getMessage());
		}

		finally {
			if (out != null) {
				// connectivity_messagedelete is the flag try_mail_delete_async checks.
				MainActivity.connectivity_messagedelete = true;
				out.close();
				InputStream newinputstream = list_conn.getInputStream();

				parseInputStream(newinputstream);

			} else {
				MainActivity.connectivity_messagedelete = false;
				MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
				showAlert(
						getResources().getString(
								R.string.cannot_connect_title),
						getResources().getString(R.string.nointernetlongmsg));
			}
		}

	}

	/**
	 * Stores the text under the last tag whose name contains ANSWER into
	 * focus_message_delete_confirm; every other tag is ignored.
	 */
	public void parseDeleteStream(InputStream inputStream) throws Exception {

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		preferences.edit();

		final XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);
		String current_selection = null;
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if (parser.getName().contains("ANSWER"))
					current_selection = "ANSWER";
				break;
			case XmlPullParser.TEXT:
				if (current_selection.contains("ANSWER")) {
					MainActivity.focus_message_delete_confirm = parser.getText();
				}
				break;
			case XmlPullParser.END_TAG:

				break;
			}
			eventType = parser.next();
		}
	}

	// check internet connection
	private boolean checkInternetConnection() {
		// Returns true only when an active network exists and reports itself both available and
		// connected. Otherwise it shows the no-connection alert and returns false.
		// getActiveNetworkInfo is read afresh on each of the three checks.
		ConnectivityManager conMgr = (ConnectivityManager) getActivity()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

		// ARE WE CONNECTED TO THE NET
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;

		} else {
			showAlert(
					getResources().getString(R.string.cannot_connect_title),
					getResources().getString(R.string.nointernetlongmsg));
			return false;
		}

	}

	// error message in AlerDialog
	private void showAlert(String title, String message) {
		// Builds a new dialog on each call. The OK handler can stay empty because pressing a
		// dialog button dismisses it, and setCancelable also lets the back key close it.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
		dlgAlert.setMessage(message);
		dlgAlert.setTitle(title);
		dlgAlert.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// dismiss the dialog
					}
				});
		dlgAlert.setCancelable(true);

		dlgAlert.create().show();
	}

	// lets the user pick an attachment to download
	private void showDialog() {

		List<String> listItems = new ArrayList<String>();

		// Scans all 20 slots instead of using focus_message_files; otherwise it works the same as
		// showViewDeleteDialog.
		for (int j = 0; j < 20; j++) {
			if (MainActivity.focus_message_attachment[1][j].length() > 0) {
				listItems.add(MainActivity.focus_message_attachment[1][j]);
			}
		}

		final CharSequence[] options = listItems
				.toArray(new CharSequence[listItems.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(
				R.string.select_file_to_download));

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		final String server_name = preferences.getString("SERVERNAME", "");
		final String user_name = MainActivity.global_user_name;
		final String password = MainActivity.global_password;

		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same URL shape as in showViewDeleteDialog; the list position indexes the
				// attachment table directly.
				downloadFile("https://" + server_name
						+ "/kmdownloadfileview.php?login=" + Uri.encode(user_name)
						+ "&password=" + Uri.encode(password) + "&id="
						+ MainActivity.focus_message_attachment[0][which],
						MainActivity.focus_message_attachment[1][which]);
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();

	}

	/**
	 * Empties both rows (ids in row 0, names in row 1) for slots 0 to 19, so a new message never
	 * lists the previous message's files.
	 */
	private void clear_all() {
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 2; j++) {
				MainActivity.focus_message_attachment[j][i] = "";
			}
		}
	}

	/**
	 * Item order, icon order and the codes sent by the click handler line up by index: positions 0
	 * to 4 send A to E, and position 5 sends an empty code.
	 */
	void showFlagDialog() {

		final ImageView FlagImg = (ImageView) getView()
				.findViewById(R.id.imgFlag);

		String[] items = { getResources().getString(R.string.label_important),
				getResources().getString(R.string.label_work),
				getResources().getString(R.string.label_personal),
				getResources().getString(R.string.label_todo),
				getResources().getString(R.string.label_later),
				getResources().getString(R.string.label_none) };
		Integer[] icons = { R.drawable.ic_action_flag_red,
				R.drawable.ic_action_flag_orange,
				R.drawable.ic_action_flag_green, R.drawable.ic_action_flag_bue,
				R.drawable.ic_action_flag_light, R.drawable.ic_action_unflag_light };

		ListAdapter adapter = new ArrayAdapterWithIcon_2(getActivity()
				.getApplicationContext(), items, icons);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.set_label_title));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if (which == 0) {
					// The icon changes before the server answers; a failed request is reported
					// only by the toast in try_mail_flag_async, and the icon is not reverted.
					FlagImg.setImageResource(R.drawable.ic_action_flag_red);
					new try_mail_flag_async().execute(new String[] { "A" });
				} else if (which == 1) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_orange);
					new try_mail_flag_async().execute(new String[] { "B" });
				} else if (which == 2) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_green);
					new try_mail_flag_async().execute(new String[] { "C" });
				} else if (which == 3) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_bue);
					new try_mail_flag_async().execute(new String[] { "D" });
				} else if (which == 4) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_light);
					new try_mail_flag_async().execute(new String[] { "E" });
				} else {// default - "none"
					FlagImg.setImageResource(R.drawable.ic_action_unflag_light);
					// An empty code clears the label; on the next load parseInputStream treats any
					// flag outside A to E as unflagged.
					new try_mail_flag_async().execute(new String[] { "" });
				}

			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();

	}

	/**
	 * Posts the id and the flag code to kmsetmessageflag.php; the code is one of A to E or empty,
	 * so it is appended without encoding.
	 */
	public void FlagMessage(String FlagId) throws Exception {
		String param;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String server_name = preferences.getString("SERVERNAME", "");
		String user_name = MainActivity.global_user_name;
		String password = MainActivity.global_password;

		URL list_url = new URL("https://" + server_name
				+ "/kmsetmessageflag.php");
		param = "login=" + URLEncoder.encode(user_name, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&msgid=" + MainActivity.focus_message_id + "&flag="
				+ FlagId;
		HttpURLConnection list_conn = (HttpURLConnection) list_url
				.openConnection();
		list_conn.setConnectTimeout(50000);
		list_conn.setReadTimeout(50000);
		list_conn.setDoOutput(true);
		list_conn.setRequestMethod("POST");
		list_conn.setFixedLengthStreamingMode(param.getBytes().length);
		list_conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			list_conn.setRequestProperty("Connection", "close");
		}

		PrintWriter out = null;
		try {

			out = new PrintWriter(list_conn.getOutputStream());
			out.print(param);
		} catch (final ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		} catch (final IOException e) {
			System.err.println("Caught IOException: " + e.getMessage());
		}

		finally {
			if (out != null) {
				MainActivity.connectivity_flag = true;
				out.close();
				InputStream newinputstream = list_conn.getInputStream();
				// The reply body is handed to MainActivity.consumeReply rather than parsed here,
				// so the icon reflects only the user's choice.
				MainActivity.consumeReply(newinputstream);

			} else {
				MainActivity.connectivity_flag = false;
				MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
				showAlert(
						getResources().getString(
								R.string.cannot_connect_title),
						getResources().getString(R.string.nointernetlongmsg));
			}
		}

	}

	/**
	 * First load stage. Its onPostExecute chains try_mail_view_async_decrypted, so a successful
	 * raw fetch always leads to the decrypted fetch.
	 */
	private class try_mail_view_async extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... msgid) {
			try {
				// Exceptions are only logged; onPostExecute judges success from the shared flag
				// and connection_error.
				GetMsgView();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "done";
		}

		@Override
		protected void onPreExecute() {

			// Reset before the request so onPostExecute sees only this request's outcome.
			MainActivity.resetConnectivity();
			((WebView) getView().findViewById(R.id.content))
					.setVisibility(View.GONE);
			Toast.makeText(
					getActivity()
							.getApplicationContext(),
					getResources()
							.getString(
									R.string.fetching_mail_Wait),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(String result) {

			// Success requires no connection_error and connectivity_messageview set by GetMsgView.
			if (MainActivity.connection_error == null
					&& MainActivity.connectivity_messageview == true) {
				// An empty sender after the fetch is treated as a message that no longer exists,
				// since onStart cleared the field beforehand.
				if (MainActivity.focus_message_sender.length() > 0) {
					final TextView from = (TextView) getView().findViewById(
							R.id.from);
					final TextView to = (TextView) getView().findViewById(
							R.id.to);
					// The cc line lives in the view with id textSearchTerm.
					final TextView cc = (TextView) getView().findViewById(
							R.id.textSearchTerm);
					final TextView bcc = (TextView) getView().findViewById(
							R.id.bcc);
					final TextView subject = (TextView) getView().findViewById(
							R.id.subject);

					// Fields from the undecrypted reply are shown Base64-encoded with the default
					// charset; Base64.DEFAULT also appends a line break to the encoded text.
					subject.setText(getResources().getString(
							R.string.message_compose_subject_hint)
							+ ": "
							+ Base64.encodeToString(
									MainActivity.focus_message_subject
											.getBytes(), Base64.DEFAULT));
					from.setText(getResources().getString(
							R.string.message_compose_from_hint)
							+ ": "
							+ Base64.encodeToString(
									MainActivity.focus_message_sender
											.getBytes(), Base64.DEFAULT));
					to.setText(getResources().getString(
							R.string.message_compose_to_hint)
							+ ": "
							+ Base64.encodeToString(
									MainActivity.focus_message_recipient
											.getBytes(), Base64.DEFAULT));

					// cc and bcc share the bcc_wrapper row, which is hidden only when both are
					// empty; an empty member of the pair shows just its label.
					if (MainActivity.focus_message_cc.length() > 0
							|| MainActivity.focus_message_bcc.length() > 0) {
						if (MainActivity.focus_message_cc.length() > 0) {
							cc.setText(getResources().getString(
									R.string.message_compose_cc_hint)
									+ ": "
									+ Base64.encodeToString(
											MainActivity.focus_message_cc
													.getBytes(), Base64.DEFAULT));
						} else {
							cc.setText(getResources().getString(
									R.string.message_compose_cc_hint)
									+ ": ");
						}
						if (MainActivity.focus_message_bcc.length() > 0) {
							bcc.setText(getResources().getString(
									R.string.message_compose_bcc_hint)
									+ ": "
									+ Base64.encodeToString(
											MainActivity.focus_message_bcc
													.getBytes(), Base64.DEFAULT));
						} else {
							bcc.setText(getResources().getString(
									R.string.message_compose_bcc_hint)
									+ ": ");
						}
					} else {
						final LinearLayout CcLayout = (LinearLayout) getView()
								.findViewById(R.id.bcc_wrapper);
						CcLayout.setVisibility(View.GONE);
					}

					// let's do msg decrypt
					final TextView encrypted_text = (TextView) getView()
							.findViewById(R.id.txtEncrypted);
					// The raw body goes into the txtEncrypted text view while the WebView stays
					// hidden; the decrypted stage swaps the two.
					encrypted_text.setVisibility(View.VISIBLE);
					encrypted_text
							.setText(MainActivity.focus_message_text);

					final TextView no_of_files_attached = (TextView) getView()
							.findViewById(R.id.no_of_files_attached);

					final Button attach_viewdelete = (Button) getView()
							.findViewById(R.id.attachment_view_remove);
					// Attachment controls stay hidden until the decrypted stage knows the file
					// count.
					attach_viewdelete.setVisibility(View.INVISIBLE);
					no_of_files_attached.setVisibility(View.INVISIBLE);

					// Starts the second stage, which rewrites these same views with readable
					// values.
					new try_mail_view_async_decrypted()
							.execute(new String[] { "" });

				} else {
					// Message gone: show a toast and open the mail list; the hosting activity is
					// not finished here.
					Toast.makeText(
							getActivity()
									.getApplicationContext(),
							getResources().getString(
									R.string.not_exist),
							Toast.LENGTH_SHORT).show();
							Intent myIntent = new Intent(getActivity(),
									MailListActivity.class);
							getActivity().startActivity(myIntent);
				}
			} else {
				// On failure the current view stays as it is and only a short toast appears.
				Toast.makeText(
						getActivity()
								.getApplicationContext(),
						getResources().getString(
								R.string.nointernetlongmsg),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Second load stage. It fetches the decrypted fields, renders the body as HTML, and shows the
	 * flag and attachment count. It then applies forward blocking and the self-destruct countdown.
	 */
	private class try_mail_view_async_decrypted extends
			AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... msgid) {
			try {
				GetMsgViewDecrypted();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "done";
		}

		@Override
		protected void onPreExecute() {

			// Reset before the request so onPostExecute judges only this fetch.
			MainActivity.resetConnectivity();
			Toast.makeText(
					getActivity()
							.getApplicationContext(),
					getResources().getString(
							R.string.decrypting_mail_Wait),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(String result) {
			// connectivity_messagedecryptview is set by GetMsgViewDecrypted.
			if (MainActivity.connection_error == null
					&& MainActivity.connectivity_messagedecryptview == true) {

				final TextView from = (TextView) getView().findViewById(
						R.id.from);
				final TextView to = (TextView) getView().findViewById(R.id.to);
				final TextView cc = (TextView) getView().findViewById(
						R.id.textSearchTerm);
				final TextView bcc = (TextView) getView().findViewById(R.id.bcc);
				final TextView subject = (TextView) getView().findViewById(
						R.id.subject);

				subject.setText(getResources().getString(
						R.string.message_compose_subject_hint)
						+ ": "
						+ MainActivity.focus_message_subject);
				from.setText(getResources().getString(
						R.string.message_compose_from_hint)
						+ ": " + MainActivity.focus_message_sender);
				to.setText(getResources().getString(
						R.string.message_compose_to_hint)
						+ ": " + MainActivity.focus_message_recipient);

				// The attachment list is fetched by a separate request only when the count is
				// above zero; parseInt throws if the field is not a number.
				if (Integer.parseInt(MainActivity.focus_message_files) > 0) {
					new try_get_attachment_list_async()
							.execute(new String[] { MainActivity.focus_message_id });
				}

				if (MainActivity.focus_message_cc.length() > 0
						|| MainActivity.focus_message_bcc.length() > 0) {
					if (MainActivity.focus_message_cc.length() > 0) {
						cc.setText(getResources().getString(
								R.string.message_compose_cc_hint)
								+ ": " + MainActivity.focus_message_cc);
					} else {
						cc.setText(getResources().getString(
								R.string.message_compose_cc_hint)
								+ ": ");
					}
					if (MainActivity.focus_message_bcc.length() > 0) {
						bcc.setText(getResources().getString(
								R.string.message_compose_bcc_hint)
								+ ": " + MainActivity.focus_message_bcc);
					} else {
						bcc.setText(getResources().getString(
								R.string.message_compose_bcc_hint)
								+ ": ");
					}
				} else {
					final LinearLayout CcLayout = (LinearLayout) getView()
							.findViewById(R.id.bcc_wrapper);
					CcLayout.setVisibility(View.GONE);
				}

				final WebView wv = (WebView) getView().findViewById(R.id.content);
				final TextView encrypted_text = (TextView) getView()
						.findViewById(R.id.txtEncrypted);
				encrypted_text.setVisibility(View.GONE);
				wv.setVisibility(View.VISIBLE);
				wv.setVerticalScrollBarEnabled(true);
				wv.setHorizontalScrollBarEnabled(true);
				String html = MainActivity.focus_message_text;
				// Loaded with an empty base URL and UTF-8 encoding, so the body is rendered as
				// HTML.
				wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");

				final ImageView FlagImg = (ImageView) getView().findViewById(
						R.id.imgFlag);

				// Maps codes A to E to the same icons showFlagDialog uses; an empty or unknown
				// flag shows the unflag icon.
				if (MainActivity.focus_message_flag
						.equalsIgnoreCase("A")) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_red);
				} else if (MainActivity.focus_message_flag.equalsIgnoreCase("B")) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_orange);
				} else if (MainActivity.focus_message_flag
						.equalsIgnoreCase("C")) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_green);
				} else if (MainActivity.focus_message_flag
						.equalsIgnoreCase("D")) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_bue);
				} else if (MainActivity.focus_message_flag
						.equalsIgnoreCase("E")) {
					FlagImg.setImageResource(R.drawable.ic_action_flag_light);
				} else {
					FlagImg.setImageResource(R.drawable.ic_action_unflag_light);
				}

				final TextView no_of_files_attached = (TextView) getView()
						.findViewById(R.id.no_of_files_attached);

				// The count comes from MSGFILES; try_get_attachment_list_async rewrites this text
				// when the list arrives.
				no_of_files_attached.setText(MainActivity.focus_message_files
						+ " "
						+ getResources().getString(
								R.string.no_of_files_attached));

				final Button attach_viewdelete = (Button) getView()
						.findViewById(R.id.attachment_view_remove);

				// With no files, no_of_files_attached keeps the invisible state the first stage
				// gave it.
				if (Integer.parseInt(MainActivity.focus_message_files) > 0) {
					attach_viewdelete.setVisibility(View.VISIBLE);
					no_of_files_attached.setVisibility(View.VISIBLE);
				} else
					attach_viewdelete.setVisibility(View.INVISIBLE);

			} else {
				showAlert(
						getResources().getString(
								R.string.cannot_connect_title),
						getResources().getString(R.string.nointernetlongmsg));
			}

			// Runs whether or not the fetch succeeded. Only an N value, in any case, blocks
			// long-press, and the listener shows the same message as the blocked forward button.
			if (MainActivity.focus_message_fwd_y_n
					.equalsIgnoreCase("N")) {
				final WebView wv = (WebView) getView().findViewById(R.id.content);
				wv.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View arg0) {
						Toast.makeText(
								getActivity()
										.getApplicationContext(),
								getResources()
										.getString(
												R.string.fwd_blocked_msg),
								Toast.LENGTH_LONG).show();
						return true;
					}
				});
				wv.setLongClickable(false);

			}

			final TextView auto_destroy_counter = (TextView) getView()
					.findViewById(R.id.timer_display);
			final TextView hr_min_sec = (TextView) getView().findViewById(
					R.id.hr_min_sec);

			// The pattern #00.### pads to two digits, so 5 becomes 05; the inputs are whole
			// numbers, so no decimals appear.
			final DecimalFormat formatter = new DecimalFormat("#00.###");

			final WebView wv = (WebView) getView().findViewById(R.id.content);
			final TextView encrypted_text = (TextView) getView()
					.findViewById(R.id.txtEncrypted);
			final LinearLayout autodestroy_layout = (LinearLayout) getView()
					.findViewById(R.id.autodestroy_layout);
			final LinearLayout destroy_animation_layout = (LinearLayout) getView()
					.findViewById(R.id.destroy_animation_layout);
			final LinearLayout fragment_view_options = (LinearLayout) getView()
					.findViewById(R.id.fragment_view_options);

			// Any value other than "0" starts a countdown; Long.parseLong throws on a non-numeric
			// value.
			if (!MainActivity.focus_message_auto_destroy_time.equalsIgnoreCase("0")) {
				autodestroy_layout.setVisibility(View.VISIBLE);

				// Total time is the seconds value times 1000, with one tick per second; for
				// example, 90 gives 90000 ms.
				mCountDown = new CountDownTimer(Long.parseLong(MainActivity.focus_message_auto_destroy_time) * 1000, 1000) {
					public void onTick(long millisUntilFinished) {

						// The unit label names the largest non-zero part. Example: at 3725000 ms
						// left it shows hours and 01:02:05, and at 65000 ms it shows mins and
						// 00:01:05. Hours are taken modulo 24.
						if ((millisUntilFinished / (1000 * 60 * 60)) % 24 > 0) {
							hr_min_sec.setText(getResources().getString(
									R.string.hours));
						} else if ((millisUntilFinished / (1000 * 60)) % 60 > 0) {
							hr_min_sec.setText(getResources().getString(
									R.string.mins));
						} else {
							hr_min_sec.setText(getResources().getString(
									R.string.seconds));
						}
						auto_destroy_counter.setText(formatter
								.format((millisUntilFinished / (1000 * 60 * 60)) % 24)
								+ ":"
								+ formatter
										.format((millisUntilFinished / (1000 * 60)) % 60)
								+ ":"
								+ formatter
										.format((millisUntilFinished / 1000) % 60));
					}

					// At zero the body and options are hidden and the destroy animation layout is
					// shown; two seconds later the mail list opens.
					public void onFinish() {

						destroy_animation_layout.setVisibility(View.VISIBLE);
						auto_destroy_counter.setText("00:00:00");
						fragment_view_options.setVisibility(View.GONE);
						encrypted_text.setVisibility(View.GONE);
						wv.setVisibility(View.GONE);

						// The Handler is created on the main thread, where the timer callbacks
						// run, so the delayed runnable runs there too.
						final Handler handler = new Handler();

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {

								Intent myIntent = new Intent(getActivity(),
										MailListActivity.class);
								getActivity().startActivity(myIntent);
							}
						}, 2000);

					}
				};
				mCountDown.start();

			}

		}

	}

	/**
	 * Fetches the attachment table for the id passed to execute, updates the file count and shows
	 * the download button when there are files.
	 */
	private class try_get_attachment_list_async extends
			AsyncTask<String, Void, String> {

		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		@Override
		protected String doInBackground(String... msgid) {
			try {
				// msgid[0] is the id passed by try_mail_view_async_decrypted.
				getAttachmentList(msgid[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "done";
		}

		@Override
		protected void onPreExecute() {
			final TextView no_of_files_attached = (TextView) getView()
					.findViewById(R.id.no_of_files_attached);
			// Placeholder text shown until onPostExecute writes the count.
			no_of_files_attached.setText(getResources().getString(
					R.string.loading_attachment_details));
			
			Toast.makeText(
					getActivity(),
					getResources().getString(
							R.string.loading_attachment_details),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(String result) {
			// Unlike the other tasks, this one does not call resetConnectivity first, so
			// connection_error still holds whatever the preceding decrypted fetch left.
			if (MainActivity.connection_error == null
					&& MainActivity.connectivity_messageattachment == true) {

				final TextView no_of_files_attached = (TextView) getView()
						.findViewById(R.id.no_of_files_attached);

				// focus_message_files may have been replaced by the list's FILESNUMBER value.
				no_of_files_attached.setText(MainActivity.focus_message_files
						+ " "
						+ getResources().getString(
								R.string.no_of_files_attached));

				final Button attach_viewdelete = (Button) getView()
						.findViewById(R.id.attachment_view_remove);

				if (Integer.parseInt(MainActivity.focus_message_files) > 0) {
					attach_viewdelete.setVisibility(View.VISIBLE);
				} else
					attach_viewdelete.setVisibility(View.INVISIBLE);

			} else {
				showAlert(
						getResources().getString(
								R.string.cannot_connect_title),
						getResources().getString(R.string.nointernetlongmsg));
			}
		}
	}

	/**
	 * Sends the flag code given to execute and reports only failure, with a toast; success is
	 * silent because the icon was already changed.
	 */
	private class try_mail_flag_async extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... msgid) {

			try {
				FlagMessage(msgid[0]);
			} catch (Exception e) {
				e.printStackTrace();

			}

			return "done";
		}

		@Override
		protected void onPreExecute() {

			MainActivity.resetConnectivity();
			// Kept in the progressDialog field so onPostExecute can dismiss it.
			progressDialog = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.flag_Wait));
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Failure means an error message is set or connectivity_flag was left false.
			if (MainActivity.connection_error != null
					|| MainActivity.connectivity_flag == false) {
				Toast.makeText(
						getActivity()
								.getApplicationContext(),
						getResources().getString(
								R.string.nointernetlongmsg),
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Deletes the current message, then always returns to the mail list, showing the connection
	 * alert first if the request failed.
	 */
	private class try_mail_delete_async extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... msgid) {
			try {
				DeleteMessage();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "done";
		}

		@Override
		protected void onPreExecute() {

			MainActivity.resetConnectivity();
			// The dialog text is a literal, not a string resource.
			progressDialog_viewer = ProgressDialog.show(getActivity(), "",
					"Deleting mail.. Please wait");
		}

		@Override
		protected void onPostExecute(String result) {

			if (MainActivity.connection_error != null
					|| MainActivity.connectivity_messagedelete == false) {
				showAlert(
						getResources().getString(
								R.string.cannot_connect_title),
						getResources().getString(R.string.nointernetlongmsg));
			}

			// Dismissal is wrapped in try because dismiss can throw once the window is gone; the
			// finally block dismisses again and opens the mail list either way.
			try {
				if (progressDialog_viewer.isShowing()) {
					progressDialog_viewer.dismiss();

				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {

				progressDialog_viewer.dismiss();
							Intent myIntent = new Intent(getActivity(),
									MailListActivity.class);
							getActivity().startActivity(myIntent);
			}

		}

	}

}
