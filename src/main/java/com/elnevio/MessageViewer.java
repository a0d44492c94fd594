/*
 * Shows one mail message from the server in two passes and offers actions on it. The first
 * background task fetches the message undecrypted, shows Base64 forms of its headers and its raw
 * text, and only then starts a second task that fetches it decrypted, renders the HTML body in a
 * WebView, loads the attachment list and may start a self-destruct countdown. All message data
 * passes through static focus_message_* fields on MainActivity: the XML parsers write them and
 * each task's onPostExecute reads them, judging success by a connectivity flag plus a null
 * connection_error. Reply, forward, delete, flag, previous and next each cancel the countdown,
 * finish this screen and start another. An idle timer, restarted on every user interaction, sends
 * the user back to MainActivity after the session timeout.
 */
package com.elnevio;

import ArrayAdapterWithIcon.ArrayAdapterWithIcon_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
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
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageViewer extends Activity {
/**
 * Shared by all the AsyncTasks: each onPreExecute replaces it and the matching onPostExecute
 * dismisses it, so the first task dismisses its own dialog before it starts the decrypt task,
 * which then shows a new one.
 */
ProgressDialog progressDialog;
Context context;
WebView content;
/**
 * Running byte count written by the download worker thread and read by the UI-thread runnables it
 * posts. It is only ever added to, so it counts from whatever value an earlier download in this
 * instance left.
 */
int downloadedSize = 0;
/**
 * Content length the server reports, set before the read loop; HttpURLConnection gives -1 when no
 * length is sent.
 */
int totalSize = 0;
/**
 * cur_val, pb and dialog1 are created by showProgress on the UI thread, so showProgress must run
 * before downloadFile touches them.
 */
TextView cur_val;
ProgressDialog dialog;
ProgressBar pb;
Dialog dialog1;
/**
 * Self-destruct countdown, null until the decrypted view starts it. Every path that leaves this
 * screen cancels it first, so its onFinish cannot open the mail list after the user has already
 * moved on.
 */
private CountDownTimer mCountDown;

/**
 * Pairs of (character, entity name without the & and ;) used by unescapeHtml3; the order does not
 * matter because the pairs are loaded into a map.
 */
private static final String[][] ESCAPES = {
{ "\"", "quot" }, // " - double-quote
{ "&", "amp" }, // & - ampersand
{ "<", "lt" }, // < - less-than
{ ">", "gt" }, // > - greater-than
// Mapping to escape ISO-8859-1 characters to their named HTML 3.x equivalents.
{ "\u00A0", "nbsp" }, // non-breaking space
{ "\u00A1", "iexcl" }, // inverted exclamation mark
{ "\u00A2", "cent" }, // cent sign
{ "\u00A3", "pound" }, // pound sign
{ "\u00A4", "curren" }, // currency sign
{ "\u00A5", "yen" }, // yen sign = yuan sign
{ "\u00A6", "brvbar" }, // broken bar = broken vertical bar
{ "\u00A7", "sect" }, // section sign
{ "\u00A8", "uml" }, // diaeresis = spacing diaeresis
{ "\u00A9", "copy" }, // ? - copyright sign
{ "\u00AA", "ordf" }, // feminine ordinal indicator
{ "\u00AB", "laquo" }, // left-pointing double angle quotation mark = left pointing guillemet 
{ "\u00AC", "not" }, // not sign = angled dash
{ "\u00AD", "shy" }, // soft hyphen = discretionary hyphen 
{ "\u00AE", "reg" }, // ? - registered sign = registered trade mark sign
{ "\u00AF", "macr" }, // macron = spacing macron = overline = APL overbar
{ "\u00B0", "deg" }, // degree sign
{ "\u00B1", "plusmn" }, // plus-minus sign = plus-or-minus sign
{ "\u00B2", "sup2" }, // superscript two = superscript digit two = squared
{ "\u00B3", "sup3" }, // superscript three = superscript digit three = cubed
{ "\u00B4", "acute" }, // acute accent = spacing acute
{ "\u00B5", "micro" }, // micro sign
{ "\u00B6", "para" }, // pilcrow sign = paragraph sign
{ "\u00B7", "middot" }, // middle dot = Georgian comma = Greek middle dot
{ "\u00B8", "cedil" }, // cedilla = spacing cedilla
{ "\u00B9", "sup1" }, // superscript one = superscript digit one
{ "\u00BA", "ordm" }, // masculine ordinal indicator
{ "\u00BB", "raquo" }, // right-pointing double angle quotation mark = right pointing guillemet
{ "\u00BC", "frac14" }, // vulgar fraction one quarter = fraction one quarter
{ "\u00BD", "frac12" }, // vulgar fraction one half = fraction one half
{ "\u00BE", "frac34" }, // vulgar fraction three quarters = fraction three quarters
{ "\u00BF", "iquest" }, // inverted question mark = turned question mark
{ "\u00C0", "Agrave" }, // ? - uppercase A, grave accent
{ "\u00C1", "Aacute" }, // ? - uppercase A, acute accent
{ "\u00C2", "Acirc" }, // ? - uppercase A, circumflex accent
{ "\u00C3", "Atilde" }, // ? - uppercase A, tilde
{ "\u00C4", "Auml" }, // ? - uppercase A, umlaut
{ "\u00C5", "Aring" }, // ? - uppercase A, ring
{ "\u00C6", "AElig" }, // ? - uppercase AE
{ "\u00C7", "Ccedil" }, // ? - uppercase C, cedilla
{ "\u00C8", "Egrave" }, // ? - uppercase E, grave accent
{ "\u00C9", "Eacute" }, // ? - uppercase E, acute accent
{ "\u00CA", "Ecirc" }, // ? - uppercase E, circumflex accent
{ "\u00CB", "Euml" }, // ? - uppercase E, umlaut
{ "\u00CC", "Igrave" }, // ? - uppercase I, grave accent
{ "\u00CD", "Iacute" }, // ? - uppercase I, acute accent
{ "\u00CE", "Icirc" }, // ? - uppercase I, circumflex accent
{ "\u00CF", "Iuml" }, // ? - uppercase I, umlaut
{ "\u00D0", "ETH" }, // ? - uppercase Eth, Icelandic
{ "\u00D1", "Ntilde" }, // ? - uppercase N, tilde
{ "\u00D2", "Ograve" }, // ? - uppercase O, grave accent
{ "\u00D3", "Oacute" }, // ? - uppercase O, acute accent
{ "\u00D4", "Ocirc" }, // ? - uppercase O, circumflex accent
{ "\u00D5", "Otilde" }, // ? - uppercase O, tilde
{ "\u00D6", "Ouml" }, // ? - uppercase O, umlaut
{ "\u00D7", "times" }, //   ? - multiplication sign
{ "\u00D8", "Oslash" }, // ? - uppercase O, slash
{ "\u00D9", "Ugrave" }, // ? - uppercase U, grave accent
{ "\u00DA", "Uacute" }, // ? - uppercase U, acute accent
{ "\u00DB", "Ucirc" }, // ? - uppercase U, circumflex accent
{ "\u00DC", "Uuml" }, // ? - uppercase U, umlaut
{ "\u00DD", "Yacute" }, // ? - uppercase Y, acute accent
{ "\u00DE", "THORN" }, // ? - uppercase THORN, Icelandic
{ "\u00DF", "szlig" }, // ? - lowercase sharps, German
{ "\u00E0", "agrave" }, // ? - lowercase a, grave accent
{ "\u00E1", "aacute" }, // ? - lowercase a, acute accent
{ "\u00E2", "acirc" }, // ? - lowercase a, circumflex accent
{ "\u00E3", "atilde" }, // ? - lowercase a, tilde
{ "\u00E4", "auml" }, // ? - lowercase a, umlaut
{ "\u00E5", "aring" }, // ? - lowercase a, ring
{ "\u00E6", "aelig" }, // ? - lowercase ae
{ "\u00E7", "ccedil" }, // ? - lowercase c, cedilla
{ "\u00E8", "egrave" }, // ? - lowercase e, grave accent
{ "\u00E9", "eacute" }, // ? - lowercase e, acute accent
{ "\u00EA", "ecirc" }, // ? - lowercase e, circumflex accent
{ "\u00EB", "euml" }, // ? - lowercase e, umlaut
{ "\u00EC", "igrave" }, // ? - lowercase i, grave accent
{ "\u00ED", "iacute" }, // ? - lowercase i, acute accent
{ "\u00EE", "icirc" }, // ? - lowercase i, circumflex accent
{ "\u00EF", "iuml" }, // ? - lowercase i, umlaut
{ "\u00F0", "eth" }, // ? - lowercase eth, Icelandic
{ "\u00F1", "ntilde" }, // ? - lowercase n, tilde
{ "\u00F2", "ograve" }, // ? - lowercase o, grave accent
{ "\u00F3", "oacute" }, // ? - lowercase o, acute accent
{ "\u00F4", "ocirc" }, // ? - lowercase o, circumflex accent
{ "\u00F5", "otilde" }, // ? - lowercase o, tilde
{ "\u00F6", "ouml" }, // ? - lowercase o, umlaut
{ "\u00F7", "divide" }, // ? - division sign
{ "\u00F8", "oslash" }, // ? - lowercase o, slash
{ "\u00F9", "ugrave" }, // ? - lowercase u, grave accent
{ "\u00FA", "uacute" }, // ? - lowercase u, acute accent
{ "\u00FB", "ucirc" }, // ? - lowercase u, circumflex accent
{ "\u00FC", "uuml" }, // ? - lowercase u, umlaut
{ "\u00FD", "yacute" }, // ? - lowercase y, acute accent
{ "\u00FE", "thorn" }, // ? - lowercase thorn, Icelandic
{ "\u00FF", "yuml" }, // ? - lowercase y, umlaut
};
/**
 * Bounds on the text between '&' and ';': the shortest names here ("lt", "gt") have 2 characters
 * and the longest ("plusmn", "frac14", "Agrave") have 6. Numeric bodies obey the same limit, so
 * "&#99999;" (6 characters) is decoded but "&#x1F600;" (7 characters) is left untouched.
 */
private static final int MIN_ESCAPE = 2;
private static final int MAX_ESCAPE = 6;

/**
 * Reverse of ESCAPES, from entity name to character, built once when the class loads; lookups are
 * case-sensitive, so "AMP" finds nothing.
 */
private static final HashMap<String, CharSequence> lookupMap;

static {
lookupMap = new HashMap<String, CharSequence>();
for (CharSequence[] seq : ESCAPES) {
// Key is the name column seq[1] and value the character column seq[0], so a lookup of "amp" gives
// "&".
lookupMap.put(seq[1].toString(), seq[0]);
}
}

@Override
public void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
requestWindowFeature(Window.FEATURE_NO_TITLE);
setContentView(R.layout.view_message);
// Switches off HTTP keep-alive for the whole process so each POST below uses a fresh connection;
// downloadFile sets it back to true and only this line sets it to false again.
System.setProperty("http.keepAlive", "false");
MainActivity.resetConnectivity();
// Arms the idle-logout timer as soon as the screen opens, before the user has touched anything.
delayedIdle(MainActivity.session_timeout_mins);
// Resets every focused-message field so nothing from the previously viewed message shows if the
// fetch fails. Forwarding defaults to "Y", and the file count to "0" so the Integer.parseInt calls
// later get a number even when no MSGFILES tag arrives.
MainActivity.focus_message_fwd_y_n = "Y";
MainActivity.focus_message_sender  = "";
MainActivity.focus_message_recipient = "";
MainActivity.focus_message_cc  = "";
MainActivity.focus_message_bcc  = "";
MainActivity.focus_message_subject  = "";
MainActivity.focus_message_text  = "";
MainActivity.focus_message_date  = "";
MainActivity.focus_message_files  = "0";
// focus_message_read starts as null rather than "", unlike the other fields.
MainActivity.focus_message_read  = null;
MainActivity.focus_message_flag  = "";

final ImageButton replyall = (ImageButton) findViewById(R.id.btn_replyall);
final ImageButton prev = (ImageButton) findViewById(R.id.btn_back);
final ImageButton next = (ImageButton) findViewById(R.id.btn_fwd);
final ImageButton delete = (ImageButton) findViewById(R.id.btn_delete);
final ImageButton reply = (ImageButton) findViewById(R.id.btn_reply);
final ImageView FlagImg = (ImageView) findViewById(R.id.imgFlag);
final ImageButton forward = (ImageButton) findViewById(R.id.btn_forward);
// Empties both attachment rows before any fetch, so the dialogs that skip empty names never offer
// a name left over from another message.
clear_all();

// Starts the first, undecrypted fetch; its onPostExecute chains to the decrypt task, so one
// execute here drives the whole load sequence.
try_mail_view_async thread = new try_mail_view_async();
thread.execute("");
// Opens the message that comes before the current id in MailListActivity.messageid_list by
// finishing this screen and starting a new instance with focus_message_id changed.
prev.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
MainActivity.focus_from_msg = "YES";
// indexOf returns -1 when the id is not in the list; subtracting 1 gives -2, which throws like
// index -1 does at the first message.
int actualIndex = Arrays.asList(MailListActivity.messageid_list).indexOf(MainActivity.focus_message_id);
try {
MainActivity.focus_message_id = MailListActivity.messageid_list[actualIndex-1];
Intent myIntent = new Intent(MessageViewer.this, MessageViewer.class);
startActivity(myIntent);
} catch(IndexOutOfBoundsException e) {

}
}
});

next.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
MainActivity.focus_from_msg = "YES";
// At the last message actualIndex+1 equals the array length and throws; when the id is not found,
// -1+1 gives 0, so the first message of the list opens.
int actualIndex = Arrays.asList(MailListActivity.messageid_list).indexOf(MainActivity.focus_message_id);
try {
MainActivity.focus_message_id = MailListActivity.messageid_list[actualIndex+1];
Intent myIntent = new Intent(MessageViewer.this, MessageViewer.class);
startActivity(myIntent);
} catch(IndexOutOfBoundsException e) {

}
}
});



replyall.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
Intent myIntent = new Intent(MessageViewer.this, ComposeActivity.class);
myIntent.putExtra("type", "replyall");
// The reply-all and reply buttons pass the id as an extra, while forward passes nothing and leaves
// ComposeActivity to read the focused fields.
myIntent.putExtra("to_reply_msgid", MainActivity.focus_message_id);
startActivity(myIntent);
}
});
// This button stays invisible until the decrypted view or the attachment-list task sees a file
// count above zero.
final Button attach_viewdelete = (Button) findViewById(R.id.attachment_view_remove);
attach_viewdelete.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
showViewDeleteDialog();
}
});
delete.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {  
try_delete();
}
});
reply.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
Intent myIntent = new Intent(MessageViewer.this, ComposeActivity.class);
myIntent.putExtra("type", "reply");
myIntent.putExtra("to_reply_msgid", MainActivity.focus_message_id);
startActivity(myIntent);
}
});
forward.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
// "N" comes from the MSGFORWARD tag of the decrypted reply; any other value, including the "Y"
// default set in onCreate, allows forwarding.
if(MainActivity.focus_message_fwd_y_n.equalsIgnoreCase("Y")) {
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
Intent myIntent = new Intent(MessageViewer.this, ComposeActivity.class);
myIntent.putExtra("type", "forward");
startActivity(myIntent);
} else {
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.fwd_blocked_msg), Toast.LENGTH_LONG);
toast.show();
}
}
});
FlagImg.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
showFlagDialog();
}
});
}

/**
 * Same steps as the back-key branch of onKeyDown: cancel the countdown, finish, open the mail
 * list.
 */
public void onBackPresed() {
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
Intent myIntent = new Intent(MessageViewer.this, MailListActivity.class);
startActivity(myIntent);
}
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
boolean consumed = false;
switch(keyCode) {
case KeyEvent.KEYCODE_BACK:
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
Intent myIntent = new Intent(MessageViewer.this, MailListActivity.class);
startActivity(myIntent);
consumed = true;
break;
default:
consumed = super.onKeyDown(keyCode, event);
}
return consumed;
}
/**
 * Offers the attachment names as a list and downloads the chosen one inside the app.
 */
private void showViewDeleteDialog() {
List<String> listItems=new ArrayList<String>();
// The loop bound is the server's file count string (from MSGFILES or FILESNUMBER), parsed on each
// pass; empty names in the first count columns are left out of the list.
for(int j=0;j<Integer.parseInt(MainActivity.focus_message_files);j++) {
if(MainActivity.focus_message_attachment[1][j].length()>0) {
listItems.add(MainActivity.focus_message_attachment[1][j]);
}
}
final CharSequence[] options = listItems.toArray(new CharSequence[listItems.size()]);
AlertDialog.Builder builder = new AlertDialog.Builder(MessageViewer.this);
builder.setTitle(getResources().getString(R.string.select_file_to_download));
// The server host comes from the default preferences key SERVERNAME, read once here and captured
// by the click listener.
final String server_name = PreferenceManager.getDefaultSharedPreferences(MessageViewer.this).getString("SERVERNAME", "");
final String user_name = MainActivity.global_user_name;
final String password = MainActivity.global_password;
builder.setItems(options, new DialogInterface.OnClickListener() {        
@Override
public void onClick(DialogInterface dialog, int which) {
// Row 0 of focus_message_attachment holds file ids and row 1 file names, both indexed by the
// clicked position; the credentials go in the query string, Uri-encoded.
String dwnload_file_path = "https://" + server_name + "/kmdownloadfileview.php?login=" + Uri.encode(user_name) + "&password=" + Uri.encode(password) + "&id=" + MainActivity.focus_message_attachment[0][which];
String dwnload_file_name = MainActivity.focus_message_attachment[1][which];
downloadInApp(dwnload_file_path, dwnload_file_name);
}
});
final AlertDialog dlg = builder.create();
dlg.show();
}
/* download in the app: the URL holds the login, so it is not handed to another app */
void downloadInApp(final String dwnload_file_path, final String dwnload_file_name){
// showProgress runs first on the UI thread so pb and cur_val exist before the worker thread posts
// updates to them.
showProgress(dwnload_file_path, dwnload_file_name);
// A plain Thread rather than an AsyncTask; every UI change it makes is posted back with
// runOnUiThread.
new Thread(new Runnable() {
public void run() {
downloadFile(dwnload_file_path, dwnload_file_name);
}
}).start();
}
/**
 * Streams the file to the root of external storage under the server's file name, posting progress
 * to the dialog after every chunk and an alert when it is done; all failures end in a toast via
 * showError.
 */
void downloadFile(String dwnload_file_path,final String dwnload_file_name){
try {
URL url = new URL(dwnload_file_path);
HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
// Re-enables keep-alive process-wide; it stays on for later requests until onCreate runs again.
System.setProperty("http.keepAlive", "true");
urlConnection.setRequestMethod("GET");
urlConnection.setDoOutput(true);
urlConnection.connect();
File SDCardRoot = Environment.getExternalStorageDirectory();
// FileOutputStream truncates an existing file, so a second download with the same name replaces
// the first.
File file = new File(SDCardRoot,dwnload_file_name);
FileOutputStream fileOutput = new FileOutputStream(file);
InputStream inputStream = urlConnection.getInputStream();
totalSize = urlConnection.getContentLength();
runOnUiThread(new Runnable() {
public void run() {
pb.setMax(totalSize);
}
});            
byte[] buffer = new byte[1024];
int bufferLength = 0;
// read returns -1 at end of stream, which ends the loop; the buffer holds at most 1024 bytes per
// pass.
while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
fileOutput.write(buffer, 0, bufferLength);
downloadedSize += bufferLength;
runOnUiThread(new Runnable() {
public void run() {
pb.setProgress(downloadedSize);
// Percentage from the running count, e.g. 512000 of 1024000 gives 50.0, shown as 50 after the int
// cast.
float per = ((float)downloadedSize/totalSize) * 100;
cur_val.setText("Downloaded " + downloadedSize + "KB / " + totalSize + "KB (" + (int)per + "%)" );
}
});
}
fileOutput.close();
runOnUiThread(new Runnable() {
public void run() {
// Dismissing dialog1 and showing the completion alert happen on the UI thread, after the file has
// been closed.
dialog1.dismiss();
showAlert(getResources().getString(R.string.download_complete_title),getResources().getString(R.string.download_complete_text) + dwnload_file_name);
}
});
} catch (final MalformedURLException e) {
showError("Error : MalformedURLException " + e);        
e.printStackTrace();
}
catch (final IOException e) {
showError("Error : IOException " + e);
e.printStackTrace();
}
catch (final Exception e) {
showError("Error : Pleasecheck your internet connection " + e);
}
}
/**
 * Can be called from the download thread because the toast itself is posted to the UI thread.
 */
void showError(final String err){
runOnUiThread(new Runnable() {
public void run() {
Toast.makeText(MessageViewer.this, err, Toast.LENGTH_LONG).show();
}
});
}
/**
 * Builds the custom progress dialog and stores its progress bar and counter text view in fields
 * for downloadFile to update.
 */
void showProgress(String file_path,String dwnload_file_name){
dialog1 = new Dialog(MessageViewer.this);
dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
dialog1.setContentView(R.layout.myprogressdialog);    
dialog1.setTitle("Download Progress");
TextView text = (TextView) dialog1.findViewById(R.id.tv1);
// The path shown is fixed text; the file itself goes wherever
// Environment.getExternalStorageDirectory points.
text.setText("Downloading to /sdcard/" + dwnload_file_name);
cur_val = (TextView) dialog1.findViewById(R.id.cur_pg_tv);
cur_val.setText("Starting download...");
dialog1.show();
pb = (ProgressBar) dialog1.findViewById(R.id.progress_bar);
pb.setProgress(0);
pb.setProgressDrawable(getResources().getDrawable(R.drawable.green_progress));
}
/**
 * POSTs the credentials and message id to kmlistfiles.php and parses the XML reply into the
 * attachment rows and file count. It runs on the attachment task's worker thread, with 10-second
 * timeouts against 50 seconds for the message requests.
 */
public void getAttachmentList(String Message_id) throws Exception {
SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MessageViewer.this);
String server_name = preferences.getString("SERVERNAME", "");
String user_name = MainActivity.global_user_name;
String password = MainActivity.global_password;
URL msgid_url = new URL("https://" + server_name + "/kmlistfiles.php");
// The login and password are URL-encoded but the message id is appended as it is, so the body
// length below is counted in bytes of the platform default charset.
String param =  "login=" + URLEncoder.encode(user_name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&msgid=" + Message_id + "&decrypted=Y";
PrintWriter out = null;
HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url.openConnection();
msgid_conn.setConnectTimeout( 10000 /*milliseconds*/ );
msgid_conn.setReadTimeout( 10000 /*milliseconds*/ );
msgid_conn.setDoOutput(true);
msgid_conn.setRequestMethod("POST");
// Fixed-length streaming needs the exact byte count in advance; URL-encoded text is ASCII, so
// bytes equal characters for the encoded fields.
msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
// Build.VERSION.SDK is the legacy string form of the version, and the check sends "Connection:
// close" only above API level 13.
if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
msgid_conn.setRequestProperty("Connection", "close");
}
try {
out = new PrintWriter(msgid_conn.getOutputStream());
out.print(param);
} 
catch (ArrayIndexOutOfBoundsException eLe) {
System.err.println("Caught ArrayIndexOutOfBoundsException: " + eLe.getMessage());
}
catch (IOException e) {
System.err.println("Caught IOException: " + e.getMessage());
}
finally {
// Success is judged only by whether the PrintWriter was created; an exception from getInputStream
// or the parser is thrown on to the task's doInBackground, which prints it.
if (out != null) {
/* set flag indicating successful retrieval of the attachment list */
MainActivity.connectivity_messageattachment = true;
out.close();
InputStream newinputstream = msgid_conn.getInputStream();
parseAttachmentListStream(newinputstream);     
} else {
/* set flag indicating unsuccessful retrieval of the attachment list */
MainActivity.connectivity_messageattachment = false;
/* set error message */
MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
}
}
}
/**
 * Pull-parses the attachment-list XML, tracking the last start tag seen and storing every text
 * event under it. Tags are matched with contains, so any tag whose name includes "FILEID", for
 * example, also counts.
 */
public void parseAttachmentListStream(InputStream inputStream) throws Exception {
XmlPullParser parser = Xml.newPullParser();
parser.setInput(inputStream, null);
// Starts at "MSGID", so text that arrives before any start tag is written to
// attachment_message_id.
String current_selection = "MSGID";
int eventType = parser.getEventType();
// The column counter restarts at zero, so a FILEID text goes into the current column and the
// FILENAME text that follows it fills the same column and then advances; each file's id must come
// before its name.
MainActivity.focus_message_attachment_counter = 0;
while (eventType != XmlPullParser.END_DOCUMENT) {
switch (eventType) {
case XmlPullParser.START_DOCUMENT:
break;
case XmlPullParser.START_TAG:
if (parser.getName().contains("MSGID")) {
current_selection = "MSGID";
}
if (parser.getName().contains("FILESNUMBER")) {
current_selection = "FILESNUMBER";
}
if (parser.getName().contains("FILEID")) {
current_selection = "FILEID";
}
if (parser.getName().contains("FILENAME")) {
current_selection = "FILENAME";
}
break;
case XmlPullParser.TEXT: 
if (current_selection.contains("MSGID")) {
MainActivity.attachment_message_id = parser.getText();	
}
if (current_selection.equalsIgnoreCase("FILESNUMBER")) {
MainActivity.focus_message_files = parser.getText();
}
if (current_selection.equalsIgnoreCase("FILEID")) {
MainActivity.focus_message_attachment[0][MainActivity.focus_message_attachment_counter] = parser.getText();
}
if (current_selection.equalsIgnoreCase("FILENAME")) {
MainActivity.focus_message_attachment[1][MainActivity.focus_message_attachment_counter] = parser.getText();
// Advancing only after a name keeps id and name in one column: for two files the ids go to [0][0]
// and [0][1] and the names to [1][0] and [1][1].
MainActivity.focus_message_attachment_counter++;
}
break;
case XmlPullParser.END_TAG: 
break;
}
eventType = parser.next();
}
}

/**
 * Asks for confirmation before deleting; only the positive button starts the delete task, and the
 * negative one just closes the dialog.
 */
public void try_delete() {
AlertDialog.Builder alertDialog = new AlertDialog.Builder(MessageViewer.this);
// Setting Dialog Title
alertDialog.setTitle(getResources().getString(R.string.confirmation));
// Setting Dialog Message
alertDialog.setMessage(getResources().getString(R.string.delete_alert));
alertDialog.setIcon(R.drawable.ic_action_delete_light);
// Setting Positive "Yes" Button
alertDialog.setPositiveButton(getResources().getString(R.string.ok),
new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog,int which) {
try_mail_delete_async thread = new try_mail_delete_async();
thread.execute("");
}
});
// Setting Negative "NO" Button
alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int which) {
}
});
// Showing Alert Message
alertDialog.show();
}

/**
 * Deletes the focused message in the background, then returns to the mail list on success or shows
 * an alert otherwise.
 */
private class try_mail_delete_async extends AsyncTask<String, Void, String> {
protected void onPreExecute() {
/* reset flags */
MainActivity.resetConnectivity();
progressDialog = ProgressDialog.show(MessageViewer.this, "","Deleting mail.. Please wait");
}
@Override
protected String doInBackground(String... message) {
// Exceptions are printed and swallowed, and "done" is returned in every case, so onPostExecute
// decides the outcome only from the shared flags.
try {
DeleteMessage();
} catch (Exception e) {
e.printStackTrace();
}
return "done";
}

@Override
protected void onPostExecute(String result) {
if (progressDialog.isShowing()) 
progressDialog.dismiss();
// Both checks are needed: connectivity_messagedelete only says the request body was written, while
// connection_error is the shared error text.
if ((MainActivity.connection_error == null) && (MainActivity.connectivity_messagedelete == true)) {
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
Intent myIntent = new Intent(MessageViewer.this, MailListActivity.class);
startActivity(myIntent);
} else {
showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
}	
}
}

/**
 * Second pass: fetches the decrypted message and fills the header fields, body, flag icon,
 * attachment state and countdown.
 */
private class try_mail_view_async_decrypted extends AsyncTask<String, Void, String> {
protected void onPreExecute() {
/* reset flags */
MainActivity.resetConnectivity();
progressDialog = ProgressDialog.show(MessageViewer.this, "",getResources().getString(R.string.decrypting_mail_Wait));
}
@Override
protected String doInBackground(String... message) {
try {
GetMsgViewDecrypted();
} catch (Exception e) {
e.printStackTrace();
}
return "done";
}

@Override
protected void onPostExecute(String result) {
if (progressDialog.isShowing()) 
progressDialog.dismiss();
if ((MainActivity.connection_error == null) && (MainActivity.connectivity_messagedecryptview == true)) {
TextView from = (TextView) findViewById(R.id.from);
TextView to = (TextView) findViewById(R.id.to);
TextView cc = (TextView) findViewById(R.id.textSearchTerm);
TextView bcc = (TextView) findViewById(R.id.bcc);
TextView subject = (TextView) findViewById(R.id.subject);
// Unlike the first pass, the headers are shown as plain text here, read from the fields
// parseInputStream has just overwritten.
subject.setText(getResources().getString(R.string.message_compose_subject_hint) + ": " + MainActivity.focus_message_subject);	
from.setText(getResources().getString(R.string.message_compose_from_hint) + ": " + MainActivity.focus_message_sender);
to.setText(getResources().getString(R.string.message_compose_to_hint) + ": " + MainActivity.focus_message_recipient);
// The attachment list is fetched only when MSGFILES reported a positive count; that task later
// replaces the count with FILESNUMBER.
if (Integer.parseInt(MainActivity.focus_message_files) > 0) {
/* get list of attachments */
try_get_attachment_list_async thread = new try_get_attachment_list_async();
thread.execute(MainActivity.focus_message_id);
}
/* fill in cc and bcc values */
if (MainActivity.focus_message_cc.length() <=0 && MainActivity.focus_message_bcc.length() <= 0) {
/* hide if both empty */
LinearLayout CcLayout = (LinearLayout) findViewById(R.id.bcc_wrapper);
CcLayout.setVisibility(View.GONE);
} else {
/* show if one is filled */
if(MainActivity.focus_message_cc.length()>0) {
cc.setText(getResources().getString(R.string.message_compose_cc_hint)+ ": " + MainActivity.focus_message_cc);
} else {
cc.setText(getResources().getString(R.string.message_compose_cc_hint)+ ": ");
}
if(MainActivity.focus_message_bcc.length()>0) {
bcc.setText(getResources().getString(R.string.message_compose_bcc_hint)+ ": " + MainActivity.focus_message_bcc);
} else {
bcc.setText(getResources().getString(R.string.message_compose_bcc_hint)+ ": ");
}
}

/* display message */
WebView wv = (WebView) findViewById(R.id.content);
TextView encrypted_text = (TextView) findViewById(R.id.txtEncrypted);
encrypted_text.setVisibility(View.GONE);
wv.setVisibility(View.VISIBLE);
wv.setVerticalScrollBarEnabled(true);
wv.setHorizontalScrollBarEnabled(true);
String html = MainActivity.focus_message_text;
if(html!=null) {
// On KitKat and later, backslash-escaped apostrophes in the body are turned into plain ones before
// rendering.
if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
html = html.replace("\\'","'");
}				
}
// An empty base URL with text/html and UTF-8 renders the body string directly in the WebView.
wv.loadDataWithBaseURL("",html,"text/html","UTF-8","");
ImageView FlagImg = (ImageView) findViewById(R.id.imgFlag);
//set color of the flag - default none
if(MainActivity.focus_message_flag.equalsIgnoreCase("A")) {
FlagImg.setImageResource(R.drawable.ic_action_flag_red);
} else if(MainActivity.focus_message_flag.equalsIgnoreCase("B")) {
FlagImg.setImageResource(R.drawable.ic_action_flag_orange);
} else if(MainActivity.focus_message_flag.equalsIgnoreCase("C")) {
FlagImg.setImageResource(R.drawable.ic_action_flag_green);
} else if(MainActivity.focus_message_flag.equalsIgnoreCase("D")) {
FlagImg.setImageResource(R.drawable.ic_action_flag_bue);
} else if(MainActivity.focus_message_flag.equalsIgnoreCase("E")) {
FlagImg.setImageResource(R.drawable.ic_action_flag_light);
} else {
FlagImg.setImageResource(R.drawable.ic_action_unflag_light);
}
TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
no_of_files_attached.setText(MainActivity.focus_message_files + " " + getResources().getString(R.string.no_of_files_attached));
Button attach_viewdelete = (Button) findViewById(R.id.attachment_view_remove);
no_of_files_attached.setVisibility(View.VISIBLE);
// With a count of zero the button becomes INVISIBLE, not GONE, so it still takes up its space in
// the layout.
if (Integer.parseInt(MainActivity.focus_message_files) > 0) {
attach_viewdelete.setVisibility(View.VISIBLE);
no_of_files_attached.setVisibility(View.VISIBLE);
} else {
attach_viewdelete.setVisibility(View.INVISIBLE);
}
} else {
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT);
toast.show();	
}
/* disable copy/paste from this message */
if(MainActivity.focus_message_fwd_y_n.equalsIgnoreCase("N")) {
WebView wv = (WebView) findViewById(R.id.content);
wv.setOnLongClickListener(new View.OnLongClickListener() {
@Override
public boolean onLongClick(View v) {	
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.fwd_blocked_msg), Toast.LENGTH_LONG);
toast.show();
return true;
}
});
wv.setLongClickable(false); 
}
final TextView auto_destroy_counter = (TextView) findViewById(R.id.timer_display);
final TextView hr_min_sec = (TextView) findViewById(R.id.hr_min_sec);
// "#00.###" pads whole numbers to at least two digits, so 5 prints as "05" and 12 as "12".
final DecimalFormat formatter = new DecimalFormat("#00.###");
final WebView wv = (WebView) findViewById(R.id.content);
final TextView encrypted_text = (TextView) findViewById(R.id.txtEncrypted);
final LinearLayout autodestroy_layout = (LinearLayout) findViewById(R.id.autodestroy_layout);
final LinearLayout destroy_animation_layout = (LinearLayout) findViewById(R.id.destroy_animation_layout);

/* start auto-destroy timer */
if (!(MainActivity.focus_message_auto_destroy_time.equalsIgnoreCase("0"))) {
autodestroy_layout.setVisibility(View.VISIBLE);
// Ticks every 1000 ms; for example "3725" seconds gives 3725000 ms and a first display of
// "01:02:05" with the hours label.
mCountDown = new CountDownTimer(Long.parseLong(MainActivity.focus_message_auto_destroy_time) * 1000, 1000) {
@SuppressLint("NewApi")
public void onTick(long millisUntilFinished) {
// The unit label follows the largest non-zero part: 90000 ms has no hours but one minute, so it
// shows "00:01:30" with the minutes label.
if((((millisUntilFinished / 3600000) % 24)>0)) {
hr_min_sec.setText(getResources().getString(R.string.hours));
} else if (((millisUntilFinished / 60000) % 60)>0) {				
hr_min_sec.setText(getResources().getString(R.string.mins));
} else {				
hr_min_sec.setText(getResources().getString(R.string.seconds));
}
// Hours are taken modulo 24, so a countdown of 25 hours (90000000 ms) shows "01:00:00".
auto_destroy_counter.setText(formatter.format(((millisUntilFinished / 3600000) % 24)) + ":" +
formatter.format(((millisUntilFinished / 60000) % 60)) + ":" +
formatter.format(((millisUntilFinished / 1000) % 60)));
}
// When time runs out both the body WebView and the encrypted text are hidden and the destroy
// animation shown; two seconds later the mail list is started.
public void onFinish() {
destroy_animation_layout.setVisibility(View.VISIBLE);
auto_destroy_counter.setText("00:00:00");
encrypted_text.setVisibility(View.GONE);
wv.setVisibility(View.GONE);
Handler handler = new Handler(); 
handler.postDelayed(new Runnable() {
public void run() {
Intent myIntent = new Intent(MessageViewer.this, MailListActivity.class);
startActivity(myIntent);
} 
}, 2000); 		
}
}.start();
}
}
}

/**
 * First pass: fetches the message without decryption, shows it in its encoded form and, if it
 * exists, starts the decrypt task.
 */
private class try_mail_view_async extends AsyncTask<String, Void, String> {
protected void onPreExecute() {
/* reset flags */
MainActivity.resetConnectivity();
WebView wv = (WebView) findViewById(R.id.content);
// The WebView stays hidden until the decrypted pass makes it visible, so only the raw text view is
// seen during the first pass.
wv.setVisibility(View.GONE);
progressDialog = ProgressDialog.show(MessageViewer.this, "",getResources().getString(R.string.fetching_mail_Wait));
}
@Override
protected String doInBackground(String... message) {
try {
GetMsgView();
} catch (Exception e) {
e.printStackTrace();
}
return "done";
}

@Override
protected void onPostExecute(String result) {
if (progressDialog.isShowing()) 
progressDialog.dismiss();
if ((MainActivity.connection_error == null) && (MainActivity.connectivity_messageview == true)) {
// The sender was reset to "" in onCreate, so an empty sender after parsing means the server
// returned no message, and the else branch sends the user back to the list.
if(MainActivity.focus_message_sender.length()>0) {
TextView from = (TextView) findViewById(R.id.from);
TextView to = (TextView) findViewById(R.id.to);
TextView cc = (TextView) findViewById(R.id.textSearchTerm);
TextView bcc = (TextView) findViewById(R.id.bcc);
TextView subject = (TextView) findViewById(R.id.subject);

// Headers are shown Base64-encoded from their default-charset bytes; Base64.DEFAULT adds a line
// break after the encoded text.
subject.setText(getResources().getString(R.string.message_compose_subject_hint) + ": " + Base64.encodeToString(MainActivity.focus_message_subject.getBytes(),Base64.DEFAULT));	
from.setText(getResources().getString(R.string.message_compose_from_hint) + ": " + Base64.encodeToString(MainActivity.focus_message_sender.getBytes(),Base64.DEFAULT));
to.setText(getResources().getString(R.string.message_compose_to_hint) + ": " + Base64.encodeToString(MainActivity.focus_message_recipient.getBytes(),Base64.DEFAULT));

/* fill in cc and bcc values */
if (MainActivity.focus_message_cc.length() <=0 && MainActivity.focus_message_bcc.length() <= 0) { 
/* hide Cc/Bcc layout */
LinearLayout CcLayout = (LinearLayout) findViewById(R.id.bcc_wrapper);
CcLayout.setVisibility(View.GONE);
} else { 
if(MainActivity.focus_message_cc.length()>0) {
cc.setText(getResources().getString(R.string.message_compose_cc_hint)+ ": " + Base64.encodeToString(MainActivity.focus_message_cc.getBytes(),Base64.DEFAULT));
} else {
cc.setText(getResources().getString(R.string.message_compose_cc_hint)+ ": ");
}
if(MainActivity.focus_message_bcc.length()>0) {
bcc.setText(getResources().getString(R.string.message_compose_bcc_hint)+ ": " + Base64.encodeToString(MainActivity.focus_message_bcc.getBytes(),Base64.DEFAULT));
} else {
bcc.setText(getResources().getString(R.string.message_compose_bcc_hint)+ ": ");
}
}
/* display message */
TextView encrypted_text = (TextView) findViewById(R.id.txtEncrypted);
encrypted_text.setVisibility(View.VISIBLE);
encrypted_text.setText(MainActivity.focus_message_text);
/* remove list of attachments (encrypted message) */
TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
Button attach_viewdelete = (Button) findViewById(R.id.attachment_view_remove);
// Attachments stay hidden during the encrypted pass; the decrypted pass and the attachment task
// show them again.
attach_viewdelete.setVisibility(View.INVISIBLE);
no_of_files_attached.setVisibility(View.INVISIBLE);
/* start decrypt process */
try_mail_view_async_decrypted thread = new try_mail_view_async_decrypted();
thread.execute("");
} else {
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_exist), Toast.LENGTH_SHORT);
toast.show();
Intent myIntent = new Intent(MessageViewer.this, MailListActivity.class);
startActivity(myIntent);
}
} else {
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT);
toast.show();	
}
}
}
/**
 * Runs on the first task's worker thread: POSTs the credentials and focused id to kmgetmessage.php
 * with decrypted=N, then hands the reply to parseInputStream, which overwrites the focus_message_*
 * fields.
 */
public void GetMsgView() throws Exception {
/* fetch the focused message without decryption */
SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MessageViewer.this);
String server_name = preferences.getString("SERVERNAME", "");
String user_name = MainActivity.global_user_name;
String password = MainActivity.global_password;
URL list_url = new URL("https://" + server_name + "/kmgetmessage.php");
String param =  "login=" + URLEncoder.encode(user_name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&msgid=" + MainActivity.focus_message_id + "&decrypted=N";
PrintWriter out = null;
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout( 50000 /*milliseconds*/ );
list_conn.setReadTimeout( 50000 /*milliseconds*/ );
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
list_conn.setRequestProperty("Connection", "close");
}
try {
out = new PrintWriter(list_conn.getOutputStream());
out.print(param);
}
catch (ArrayIndexOutOfBoundsException eLe) {
System.err.println("Caught ArrayIndexOutOfBoundsException: " + eLe.getMessage());
}
catch (IOException e) {
System.err.println("Caught IOException: " + e.getMessage());
}
finally {
// connectivity_messageview is set before the reply is read, so a failure in getInputStream or
// parsing leaves it true and ends in the task's catch.
if (out != null) {
/* set flag indicating successful retrieval of the message */
MainActivity.connectivity_messageview = true;
out.close();
InputStream newinputstream = list_conn.getInputStream();
parseInputStream(newinputstream);
} else {
/* set flag indicating unsuccessful retrieval of the message */
MainActivity.connectivity_messageview = false;
/* set error message */
MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT);
toast.show();
}
}
}

/**
 * Same request as GetMsgView except for decrypted=Y and the connectivity_messagedecryptview flag
 * it sets; both write into the same focused fields.
 */
public void GetMsgViewDecrypted() throws Exception {
/* fetch the focused message decrypted */
SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MessageViewer.this);
String server_name = preferences.getString("SERVERNAME", "");
String user_name = MainActivity.global_user_name;
String password = MainActivity.global_password;
URL list_url = new URL("https://" + server_name + "/kmgetmessage.php");
String param =  "login=" + URLEncoder.encode(user_name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&msgid=" + MainActivity.focus_message_id + "&decrypted=Y";
PrintWriter out = null;
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout( 50000 /*milliseconds*/ );
list_conn.setReadTimeout( 50000 /*milliseconds*/ );
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
list_conn.setRequestProperty("Connection", "close");
}
try {
out = new PrintWriter(list_conn.getOutputStream());
out.print(param);
}
catch (ArrayIndexOutOfBoundsException eLe) {
System.err.println("Caught ArrayIndexOutOfBoundsException: " + eLe.getMessage());
}
catch (IOException e) {
System.err.println("Caught IOException: " + e.getMessage());
}
finally {
if (out != null) {
out.close();
/* set flag indicating successful retrieval of the message */
MainActivity.connectivity_messagedecryptview = true;
InputStream newinputstream = list_conn.getInputStream();
parseInputStream(newinputstream);
} else {
/* set flag indicating unsuccessful retrieval of the message */
MainActivity.connectivity_messagedecryptview = false;
/* set error message */
MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT);
toast.show();
}
}
}

// parse the message XML into the focused-message fields
public void parseInputStream(InputStream inputStream) throws Exception {
InputStreamReader isr = new InputStreamReader(inputStream); 
BufferedReader br = new BufferedReader(isr);
StringBuilder xmlAsString = new StringBuilder(512);
String currentLine = null;
try {
// readLine drops line terminators and nothing is put back, so "a\nb" across two lines becomes "ab"
// before parsing.
while ((currentLine = br.readLine()) != null) {
xmlAsString.append(currentLine);
}
} catch (IOException e) {
e.printStackTrace();
}
String xmlAsString_tostring = xmlAsString.toString();
// Entities are decoded before parsing, so a body holding "&lt;p&gt;" turns into real "<p>" tags.
// That is why MSGTEXT is wrapped in CDATA next: without it the decoded HTML would be read as XML
// elements.
xmlAsString_tostring = unescapeHtml3(xmlAsString_tostring);
/* wrap message content in CDATA so it won't be flagged as "invalid XML" */
xmlAsString_tostring = xmlAsString_tostring.replace("<MSGTEXT>", "<MSGTEXT><![CDATA[");
xmlAsString_tostring = xmlAsString_tostring.replace("</MSGTEXT>", "]]></MSGTEXT>");
// Backslash-escaped double quotes become the &quot; entity so the parser reads them as quote
// characters where entities are decoded.
xmlAsString_tostring = xmlAsString_tostring.replace("\\\"", "&quot;");
XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
factory.setNamespaceAware(false);
XmlPullParser parser = factory.newPullParser();
parser.setInput(new StringReader (xmlAsString_tostring));
int eventType = parser.getEventType();
String current_selection = null;
// The flag is cleared before parsing so a reply without a valid MSGFLAG shows no flag; the
// attachment counter restarts at column zero.
MainActivity.focus_message_flag = "";
MainActivity.focus_message_attachment_counter = 0;

while (eventType != XmlPullParser.END_DOCUMENT) {
switch (eventType) {
case XmlPullParser.START_DOCUMENT:
break;
case XmlPullParser.START_TAG:
// Tag names are matched exactly, ignoring case, unlike the contains matching in
// parseAttachmentListStream and parseDeleteStream.
if (parser.getName().equalsIgnoreCase("ANSWER")) {
current_selection = "ANSWER";
}
if (parser.getName().equalsIgnoreCase("MSGID")) {
current_selection = "MSGID";
}
if (parser.getName().equalsIgnoreCase("MSGIDLONG")) {
current_selection = "MSGIDLONG";
}
if (parser.getName().equalsIgnoreCase("MSGSENDER")) {
current_selection = "MSGSENDER";
}
if (parser.getName().equalsIgnoreCase("MSGRECIPIENT")) {
current_selection = "MSGRECIPIENT";
}
if (parser.getName().equalsIgnoreCase("MSGCC")) {
current_selection = "MSGCC";
}
if (parser.getName().equalsIgnoreCase("MSGBCC")) {
current_selection = "MSGBCC";
}
if (parser.getName().equalsIgnoreCase("MSGSUBJECT")) {			
current_selection = "MSGSUBJECT";
}
if (parser.getName().equalsIgnoreCase("MSGTEXT")) {
current_selection = "MSGTEXT";
}
if (parser.getName().equalsIgnoreCase("MSGDT")) {
current_selection = "MSGDT";
}
if (parser.getName().equalsIgnoreCase("MSGFILES")) {
current_selection = "MSGFILES";
}
if (parser.getName().equalsIgnoreCase("MSGREAD")) {
current_selection = "MSGREAD";
}
if (parser.getName().equalsIgnoreCase("MSGFLAG")) {
current_selection = "MSGFLAG";
}
if (parser.getName().equalsIgnoreCase("FILEID")) {
current_selection = "FILEID";
}
if (parser.getName().equalsIgnoreCase("FILENAME")) {
current_selection = "FILENAME";
}
if (parser.getName().equalsIgnoreCase("MSGFORWARD")) {
current_selection = "MSGFORWARD";
}
if (parser.getName().equalsIgnoreCase("MSGAUTODESTROY")) {
current_selection = "MSGAUTODESTROY";
}
break;
// Every text event goes to the field of the last start tag seen, so text that follows a closing
// tag is also written to that tag's field.
case XmlPullParser.TEXT:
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
String strippedtext = parser.getText();
// Removes the two-character sequences backslash-n and backslash-r that the server leaves in the
// text; real line breaks were already dropped while reading.
strippedtext = strippedtext.replace("\\n", "");
strippedtext = strippedtext.replace("\\r", "");			
MainActivity.focus_message_text = strippedtext;
}
if (current_selection.equalsIgnoreCase("MSGDT")) {
MainActivity.focus_message_date = parser.getText();
}
if (current_selection.equalsIgnoreCase("MSGREAD")) {			
MainActivity.focus_message_read = parser.getText();
}
if (current_selection.equalsIgnoreCase("MSGFILES")) {			
MainActivity.focus_message_files = parser.getText();
}
if (current_selection.equalsIgnoreCase("MSGFORWARD")) {			
MainActivity.focus_message_fwd_y_n = parser.getText();
}
if (current_selection.equalsIgnoreCase("MSGAUTODESTROY")) {			
MainActivity.focus_message_auto_destroy_time = parser.getText();
}
if (current_selection.equalsIgnoreCase("MSGFLAG")) {
// Only the five flag letters are accepted; any other text leaves the flag as the "" set above.
if(parser.getText().equalsIgnoreCase("A") || parser.getText().equalsIgnoreCase("B") || parser.getText().equalsIgnoreCase("C") || parser.getText().equalsIgnoreCase("D") || parser.getText().equalsIgnoreCase("E")) {
MainActivity.focus_message_flag = parser.getText();
}
}
if (current_selection.equalsIgnoreCase("FILEID")) {			
// FILEID and FILENAME use the same column scheme as parseAttachmentListStream: the id fills the
// current column and the name fills it and advances the counter.
MainActivity.focus_message_attachment[0][MainActivity.focus_message_attachment_counter] = parser.getText();
}
if (current_selection.equalsIgnoreCase("FILENAME")) {			
MainActivity.focus_message_attachment[1][MainActivity.focus_message_attachment_counter] = parser.getText();
MainActivity.focus_message_attachment_counter++;
}
break;
case XmlPullParser.END_TAG:
break;
}
eventType = parser.next();
}
}

/**
 * Posts the delete request for the focused id to kmdeletemessage.php; the task's onPostExecute
 * relies on connectivity_messagedelete, which is set as soon as the body is written.
 */
public void DeleteMessage() throws Exception {
SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MessageViewer.this);
String server_name = preferences.getString("SERVERNAME", "");
String user_name = MainActivity.global_user_name;
String password = MainActivity.global_password;
URL list_url = new URL("https://" + server_name + "/kmdeletemessage.php");
String param =  "login=" + URLEncoder.encode(user_name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&msgid=" + MainActivity.focus_message_id + "&decrypted=Y";
PrintWriter out = null;
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout( 50000 /*milliseconds*/ );
list_conn.setReadTimeout( 50000 /*milliseconds*/ );
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
list_conn.setRequestProperty("Connection", "close");
}
try {
out = new PrintWriter(list_conn.getOutputStream());
out.print(param);
}
catch (ArrayIndexOutOfBoundsException eLe) {
System.err.println("Caught ArrayIndexOutOfBoundsException: " + eLe.getMessage());
}
catch (IOException e) {
System.err.println("Caught IOException: " + e.getMessage());
}
finally {
if (out != null) {
out.close();
/* set flag indicating the delete request was sent */
MainActivity.connectivity_messagedelete = true;
} else {
/* set flag indicating the delete request failed */
MainActivity.connectivity_messagedelete = false;
/* set error message */
MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT);
toast.show();
}
}
// Runs after the finally block whether or not the body was written; the reply goes through
// parseInputStream, so any tags it contains overwrite the focused-message fields.
InputStream newinputstream = list_conn.getInputStream();      
parseInputStream(newinputstream);
}

/**
 * Stores the text of any tag whose name contains "ANSWER" into focus_message_delete_confirm; text
 * before any such tag would find current_selection still null.
 */
public void parseDeleteStream(InputStream inputStream) throws Exception {
XmlPullParser parser = Xml.newPullParser();
parser.setInput(inputStream, null);
int eventType = parser.getEventType();
String current_selection = null;

while (eventType != XmlPullParser.END_DOCUMENT) {
switch (eventType) {
case XmlPullParser.START_DOCUMENT:
break;
case XmlPullParser.START_TAG:
if (parser.getName().contains("ANSWER")) {
current_selection = "ANSWER";
}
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
/**
 * Reports a connection only when there is an active network that is both available and connected;
 * otherwise it shows the no-connection alert and returns false.
 */
private boolean checkInternetConnection() {
/* setup connectivity manager */
ConnectivityManager conMgr = (ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
/* ensure Internet connection is available */
Boolean res;
if (conMgr.getActiveNetworkInfo() != null
&& conMgr.getActiveNetworkInfo().isAvailable()
&& conMgr.getActiveNetworkInfo().isConnected()) {
res = true;
} else {
showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
res = false;
}
return res;
}
/**
 * A dialog that cannot be cancelled by tapping outside or pressing back; its only OK button just
 * closes it.
 */
private void showAlert(String title,String message) {
AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
dlgAlert.setMessage(message);
dlgAlert.setTitle(title);
dlgAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int which) {
}
});
dlgAlert.setCancelable(false);
dlgAlert.create().show();
}
/**
 * Like showViewDeleteDialog, but it scans all 20 columns of names instead of stopping at the
 * reported file count.
 */
private void showDialog() {
List<String> listItems=new ArrayList<String>();
for(int j=0;j<20;j++) {
if(MainActivity.focus_message_attachment[1][j].length()>0) {
listItems.add(MainActivity.focus_message_attachment[1][j]);
}
}
final CharSequence[] options = listItems.toArray(new CharSequence[listItems.size()]);
AlertDialog.Builder builder = new AlertDialog.Builder(MessageViewer.this);
builder.setTitle(getResources().getString(R.string.select_file_to_download));
final String server_name = PreferenceManager.getDefaultSharedPreferences(MessageViewer.this).getString("SERVERNAME", "");
final String user_name = MainActivity.global_user_name;
final String password = MainActivity.global_password;
builder.setItems(options, new DialogInterface.OnClickListener() {        
@Override
public void onClick(DialogInterface dialog, int which) {
String dwnload_file_path = "https://" + server_name + "/kmdownloadfileview.php?login=" + Uri.encode(user_name) + "&password=" + Uri.encode(password) + "&id=" + MainActivity.focus_message_attachment[0][which];
String dwnload_file_name = MainActivity.focus_message_attachment[1][which];
downloadInApp(dwnload_file_path, dwnload_file_name);
}
});
final AlertDialog dlg = builder.create();
dlg.show();
}
/**
 * Writes "" into rows 0 and 1 of columns 0 to 19, so focus_message_attachment must have at least 2
 * rows of 20 entries.
 */
private void clear_all() {
for(int i=0;i<20;i++) {
for(int j=0;j<2;j++) {
MainActivity.focus_message_attachment[j][i]="";
}	
}
}

/**
 * Lets the user pick a label and sends its letter to the server through try_mail_flag_async.
 */
void showFlagDialog() {
/* pull in localized field names */
String label_important = getResources().getString(R.string.label_important);
String label_work = getResources().getString(R.string.label_work);
String label_personal = getResources().getString(R.string.label_personal);
String label_todo = getResources().getString(R.string.label_todo);
String label_later = getResources().getString(R.string.label_later);
String label_none = getResources().getString(R.string.label_none);
/* arrays of flags/labels */
String[] items = { label_important, label_work, label_personal,label_todo, label_later, label_none };
Integer[] icons = { R.drawable.ic_action_flag_red, R.drawable.ic_action_flag_orange, R.drawable.ic_action_flag_green, R.drawable.ic_action_flag_bue, R.drawable.ic_action_flag_light, R.drawable.ic_action_unflag_light };
ListAdapter adapter = new ArrayAdapterWithIcon_2(getApplicationContext(), items, icons);
AlertDialog.Builder builder = new AlertDialog.Builder(MessageViewer.this);
builder.setTitle(getResources().getString(R.string.set_label_title));
builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
public void onClick(DialogInterface dialog, int which) {
if(which==0) {
try_mail_flag_async thread = new try_mail_flag_async();
thread.execute("A");
} else if (which==1) {
try_mail_flag_async thread = new try_mail_flag_async();
thread.execute("B");
} else if (which==2) {
try_mail_flag_async thread = new try_mail_flag_async();
thread.execute("C");
} else if (which==3) {
try_mail_flag_async thread = new try_mail_flag_async();
thread.execute("D");
} else if (which==4) {
try_mail_flag_async thread = new try_mail_flag_async();
thread.execute("E");
} else {
try_mail_flag_async thread = new try_mail_flag_async();
// The last entry, "none", sends an empty flag, which parseInputStream later shows as unflagged.
thread.execute("");
}
}
});
AlertDialog dlg = builder.create();
dlg.show();
}

/**
 * Posts the focused id and flag letter to kmsetmessageflag.php; connectivity_flag is set once the
 * body is written, and the reply stream is then passed to MainActivity.consumeReply.
 */
public void FlagMessage(String FlagId) throws Exception {
SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MessageViewer.this);
String server_name = preferences.getString("SERVERNAME", "");
String user_name = MainActivity.global_user_name;
String password = MainActivity.global_password;
URL list_url = new URL("https://" + server_name + "/kmsetmessageflag.php");
// FlagId is appended without encoding; showFlagDialog only ever sends "A" to "E" or "".
String param =  "login=" + URLEncoder.encode(user_name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&msgid=" + MainActivity.focus_message_id + "&flag=" + FlagId;
PrintWriter out = null;
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout( 50000 /*milliseconds*/ );
list_conn.setReadTimeout( 50000 /*milliseconds*/ );
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
list_conn.setRequestProperty("Connection", "close");
}
try {
out = new PrintWriter(list_conn.getOutputStream());
out.print(param);
}
catch (ArrayIndexOutOfBoundsException eLe) {
System.err.println("Caught ArrayIndexOutOfBoundsException: " + eLe.getMessage());
}
catch (IOException e) {
System.err.println("Caught IOException: " + e.getMessage());
}
finally {
if (out != null) {
/* set flag indicating the flag request was sent */
MainActivity.connectivity_flag = true;
out.close();
InputStream newinputstream = list_conn.getInputStream();
MainActivity.consumeReply(newinputstream);
} else {
/* set flag indicating the flag request failed */
MainActivity.connectivity_flag = false;
/* set error message */
MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
}

}
}
/**
 * Sets the flag in the background; on success this screen is finished and reopened, so the message
 * is fetched again and the new flag icon comes from the server's reply.
 */
private class try_mail_flag_async extends AsyncTask<String, Void, String> {
protected void onPreExecute() {
/* reset flags */
MainActivity.resetConnectivity();
progressDialog = ProgressDialog.show(MessageViewer.this, "",getResources().getString(R.string.flag_Wait));
}
@Override
protected String doInBackground(String... message) {
try {
FlagMessage(message[0]);
} catch (Exception e) {
e.printStackTrace();
}
return "done";
}

@Override
protected void onPostExecute(String result) {
if (progressDialog.isShowing()) 
progressDialog.dismiss();
if ((MainActivity.connection_error == null) && (MainActivity.connectivity_flag == true)) {
if(mCountDown != null) {
mCountDown.cancel();
}
finish();
Intent myIntent = new Intent(MessageViewer.this, MessageViewer.class);
startActivity(myIntent);
} else {
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT);
toast.show();
}	
}
}

/**
 * The title and message arguments are not used; FLAG_ACTIVITY_CLEAR_TOP makes an existing
 * MainActivity in the task come to the top and closes the activities above it.
 */
private void ForceLogoutAlert(String title, String message) {
Intent intent = new Intent(getBaseContext(), MainActivity.class);
intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
startActivity(intent);
}
@Override
public void onUserInteraction() {
super.onUserInteraction();
delayedIdle(MainActivity.session_timeout_mins);
}
@Override
protected void onPause() {
super.onPause();
/* a screen left behind does not log out a user who is busy elsewhere */
_idleHandler.removeCallbacks(_idleRunnable);
}
@Override
protected void onResume() {
super.onResume();
delayedIdle(MainActivity.session_timeout_mins);
}
/**
 * Created while the activity is constructed on the main thread, so the logout runnable runs on the
 * UI thread.
 */
Handler _idleHandler = new Handler();
Runnable _idleRunnable = new Runnable() {
@SuppressLint("NewApi")
public void run() {
ForceLogoutAlert(getResources().getString(R.string.invalid_token_heading), getResources().getString(R.string.login_timeout));
}
};
/**
 * Removing before posting keeps at most one pending logout; minutes become milliseconds, e.g. 15
 * gives 900000 ms, and the int product overflows above 35791 minutes.
 */
private void delayedIdle(int delayMinutes) {
_idleHandler.removeCallbacks(_idleRunnable);
_idleHandler.postDelayed(_idleRunnable, (delayMinutes * 1000 * 60));
}

/**
 * Decodes numeric entities and the named entities in ESCAPES in one pass, copying the text between
 * them. The writer is created only at the first decoded entity, so input without any returns the
 * same string instance.
 */
public static final String unescapeHtml3(final String input) {
StringWriter writer = null;
int len = input.length();
// i is kept one past the character being checked, so when the scan stops, charAt(i-1) is the '&'
// and i points at the start of the entity name; st marks the start of text not yet copied.
int i = 1;
int st = 0;
loop: while (true) {
// look for '&'
while (i < len && input.charAt(i - 1) != '&') {
i++;
}
// Reached when no further '&' exists or when '&' is the last character; the rest from st is copied
// after the loop.
if (i >= len) {
break;
}
// found '&', look for ';'
int j = i;
while (j < len && j < i + MAX_ESCAPE + 1 && input.charAt(j) != ';') {
j++;
}
// Skips this '&' and keeps scanning when there is no ';' before the end, the body has fewer than 2
// characters, or it has more than 6; for example "&#;" is rejected here, so the charAt below never
// reads past the ';'.
if (j == len || j < i + MIN_ESCAPE || j == i + MAX_ESCAPE + 1) {
i++;
continue;
}
// found escape
if (input.charAt(i) == '#') {
// numeric escape
int k = i + 1;
int radix = 10;
// "&#x41;" switches to radix 16 and gives 'A', and "&#65;" gives the same; "&#x;" leaves an empty
// substring, parseInt throws and the '&' is skipped.
final char firstChar = input.charAt(k);
if (firstChar == 'x' || firstChar == 'X') {
k++;
radix = 16;
}
try {
final int entityValue = Integer.parseInt(input.substring(k, j), radix);
if (writer == null) {
writer = new StringWriter(input.length());
}
writer.append(input.substring(st, i - 1));
// Values above 0xFFFF need a surrogate pair, so both chars from Character.toChars are written;
// e.g. 99999 becomes two UTF-16 units.
if (entityValue > 0xFFFF) {
final char[] chrs = Character.toChars(entityValue);
writer.write(chrs[0]);
writer.write(chrs[1]);
} else {
writer.write(entityValue);
}
} catch (final NumberFormatException ex) {
i++;
continue;
}
} else {
// named escape
final CharSequence value = lookupMap.get(input.substring(i, j));
if (value == null) {
i++;
continue;
}
if (writer == null) {
writer = new StringWriter(input.length());
}
writer.append(input.substring(st, i - 1));
writer.append(value);
}
// skip escape
st = j + 1;
i = st;
}
if (writer != null) {
writer.append(input.substring(st, len));
return writer.toString();
}
return input;
}

/**
 * Fetches the attachment list for the given message id and updates the file count and download
 * button from the FILESNUMBER value.
 */
private class try_get_attachment_list_async extends AsyncTask<String, Void, String> {
SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MessageViewer.this);
protected void onPreExecute() {
/* show loading state for attachments */
final TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
no_of_files_attached.setText(getResources().getString(R.string.loading_attachment_details));
Toast loadattachmsg = Toast.makeText(getApplicationContext(), getResources().getString(R.string.loading_attachment_details), Toast.LENGTH_SHORT);
loadattachmsg.show();
}
@Override
protected String doInBackground(String... message) {
try {
getAttachmentList(message[0]);
} catch (Exception e) {
e.printStackTrace();
}
return "done";
}
@Override
protected void onPostExecute(String result) {
if ((MainActivity.connection_error == null) && (MainActivity.connectivity_messageattachment == true)) {
TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
no_of_files_attached.setText(MainActivity.focus_message_files + " " + getResources().getString(R.string.no_of_files_attached));
Button attach_viewdelete = (Button) findViewById(R.id.attachment_view_remove);
// FILESNUMBER replaces the count set by MSGFILES, so the button visibility here follows the list
// reply rather than the message reply.
if (Integer.parseInt(MainActivity.focus_message_files) > 0) {
attach_viewdelete.setVisibility(View.VISIBLE);
} else {
attach_viewdelete.setVisibility(View.INVISIBLE);
}
} else {
Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT);
toast.show();	
}		
}
}

}
