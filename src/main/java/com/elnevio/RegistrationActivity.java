/*
 * Collects a new account's login, password and optional alternate address, checks them on the
 * phone, and registers the account by POSTing a form to the server; it then logs in and sends the
 * phone's timezone before opening MailListActivity. Control runs from the Register button to
 * try_registration_async (TryRegister, then parseInputStream), whose success dialog starts
 * try_login_async (TryLogin, then parseInputStreamforLogin), whose success starts
 * try_sendtimezone_async (TrySendTimeZone). Each step makes its request in doInBackground and
 * picks the next step in onPostExecute from static MainActivity flags and the ANSWER and
 * REGISTRATION_ERROR keys of the default SharedPreferences. The password field also drives a live
 * strength display from calculateStrength, and the Generate button fills both password fields from
 * generatePswd.
 */
package com.elnevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Xml;
import android.view.Display;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Screen for creating an account. Every request it makes writes its outcome to MainActivity's
 * static fields and to the default preferences, and the next task in the chain reads it back from
 * there.
 */
public class RegistrationActivity extends Activity {

	Activity context;
	ProgressDialog dialog;

	// A Pattern object
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	String username;
	String password;
	/**
	 * Set by the Register click handler from the repeat field just before it is compared with the
	 * password.
	 */
	String password2;
	String other_email;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView adds content, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Set the orientation portrait mode lock.
		int version = Integer.parseInt(android.os.Build.VERSION.RELEASE.split("\\.")[0]);
		// The major version is the text before the first dot of the release string, so 2.3.7 gives
		// 2 and locks portrait here. On 3 and above, phones lock instead to their current rotation
		// when registration starts.
		if (version < 3)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_registration);
		MainActivity.resetConnectivity(); 
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();

		Button back_button = (Button) findViewById(R.id.cancel);
		Button register_button = (Button) findViewById(R.id.register);
		Button generate = (Button) findViewById(R.id.generate);
		
		// This removes every key in the app's default preferences, not only this screen's. An
		// ANSWER left by an earlier request is therefore gone before the first attempt, and any
		// other key stored there is lost too. commit writes synchronously, so the clear is done
		// before any listener runs.
		editor.clear();
		editor.commit();

		back_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RegistrationActivity.this.finish();

			}
		});		
		
		final EditText passwordtest = (EditText) findViewById(R.id.password);
		final EditText passwordrepeat = (EditText) findViewById(R.id.password2);
		final TextView password_strength = (TextView) findViewById(R.id.password_strength);
		final TextView password_strength_indicator_bar = (TextView) findViewById(R.id.password_strength_indicator_bar);
		final LinearLayout passwordstrength = (LinearLayout) findViewById(R.id.passwordstrength);
		final CheckBox show_hide_pwd = (CheckBox) findViewById(R.id.pwd_showhide);
		
		//make STRENGTH layout initially not visible
		passwordstrength.setVisibility(View.GONE);
		
		//On inputting password, the strength indicator needs to be shown or hidden
		passwordtest.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// The panel is shown only while the field has text. An empty password would
				// otherwise be displayed as WEAK, since it scores 0.
				if (((EditText) findViewById(R.id.password)).getText().toString().length()>0){
					passwordstrength.setVisibility(View.VISIBLE);
				}else{
					passwordstrength.setVisibility(View.GONE);
				}
				//Based on password weakness/strength update color of the strength indicator bar
				if (calculateStrength(((EditText) findViewById(R.id.password)).getText().toString()).equalsIgnoreCase("WEAK")){
					// WEAK means a score of 0 or 1 and is drawn as five red dashes.
					password_strength.setText(getResources().getString(R.string.pwd_strength_low));
					password_strength_indicator_bar.setText("-----");
					password_strength.setTextColor(Color.parseColor("#C20303"));
					password_strength_indicator_bar.setTextColor(Color.parseColor("#C20303"));
				}else if (calculateStrength(((EditText) findViewById(R.id.password)).getText().toString()).equalsIgnoreCase("MEDIUM")){
					password_strength.setText(getResources().getString(R.string.pwd_strength_medium));
					password_strength_indicator_bar.setText("----------");
					password_strength.setTextColor(Color.parseColor("#C29603"));
					password_strength_indicator_bar.setTextColor(Color.parseColor("#C29603"));
				}else{
					// Any other result is STRONG, a score of 4, drawn as fifteen green dashes. It
					// is the only level the Register button accepts.
					password_strength.setText(getResources().getString(R.string.pwd_strength_high));
					password_strength_indicator_bar.setText("---------------");
					password_strength.setTextColor(Color.parseColor("#0B8E12"));
					password_strength_indicator_bar.setTextColor(Color.parseColor("#0B8E12"));
				}
			}
		});
		
		//GENERATE Secured password onclick of the button
		generate.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View v) {
				// generate 10-12 char long pswd containing  1 capsalpha, 2 digits, 1 spl char 
				int minLen = 10, maxLen = 12, noOfCAPSAlpha = 1, noOfDigits = 2, noOfSplChars = 1;
			    // These arguments always give a STRONG password. A length of 10 to 12 scores the
			    // length point, and the capital plus at least six lowercase letters score the case
			    // point. The symbol and first digit score one point each, 4 in all. With a drawn
			    // length of 11, for example, the result has 1 capital, 2 digits, 1 symbol and 7
			    // lowercase letters.
			    char[] pswd = generatePswd(minLen, maxLen, noOfCAPSAlpha,noOfDigits, noOfSplChars);
				// Both fields get the same text, so the match check on Register passes without
				// retyping.
				passwordtest.setText(new String(pswd));
				passwordrepeat.setText(new String(pswd));
			}});
		
		//SHOW / HIDE PASSWORD CHECKBOX
		show_hide_pwd.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // Unchecked masks both fields with dots; checked shows them as plain text.
	            if (isChecked == false) {
	                // hide password
	                passwordtest.setTransformationMethod(PasswordTransformationMethod.getInstance());
	                passwordrepeat.setTransformationMethod(PasswordTransformationMethod.getInstance());
	            } else {
	                // show password
	                passwordtest.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	                passwordrepeat.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	            }
	        }
	    });
		
		// When Register button is clicked
		register_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					MainActivity.resetConnectivity();
					Boolean other_email_valid=true, same_password = true;
					String username = ((EditText) findViewById(R.id.user_name)).getText().toString();
					String password = ((EditText) findViewById(R.id.password)).getText().toString();
					password2 = ((EditText) findViewById(R.id.password2)).getText().toString();
					String other_email = ((EditText) findViewById(R.id.other_email)).getText().toString();

					if (checkEmail(other_email) || other_email==null || other_email.length()<=0){
						other_email_valid = true;
					}else{
						other_email_valid = false;
					}
					
					// The comparison is case-sensitive, so "Secret1!" and "SECRET1!" do not match.
					if (password.equals(password2)){
						same_password		= true;//passwords match
					}else{
						same_password 		= false;//passwords don't match
					}
					
					//check whether user/pass are valid, else warn
					if (username==null || username.length()<=0 || password==null || password.length()<=0 || !other_email_valid || !same_password)
					{
						// Only one alert is shown, picked in this order. With an empty password
						// and a non-empty repeat, for example, the mismatch message appears rather
						// than the blank-field one.
						if (!other_email_valid) //if Alternate Email is invalid, show error
						{
							showAlert(getResources().getString(R.string.error), 
									getResources().getString(R.string.alternate_email_not_valid));
						}
						else if (!same_password)	//if both passwords do not match, show message
						{
							showAlert(getResources().getString(R.string.error), 
									getResources().getString(R.string.passwords_dont_match));
						}
						else //If username or password is not given, show error
						{
							showAlert(getResources().getString(R.string.error), 
									getResources().getString(R.string.user_pass_not_blank));
						}
					}else{

						//Check password strngth is greaterthan minimum before submittig to server
						if (calculateStrength(((EditText) findViewById(R.id.password)).getText().toString()).equalsIgnoreCase("STRONG")){
							// checkInternetConnection shows its own alert when it returns false,
							// so nothing more is done here in that case.
							if (checkInternetConnection()){
								// The string argument is not used. TryRegister reads the fields
								// itself.
								new try_registration_async().execute("");
							}
						}else{
							// Input that passes every other check but scores below 4 is refused
							// before any request is sent.
							showAlert(getResources().getString(R.string.error), 
									getResources().getString(R.string.pwd_strength_message));
						}		
					}


				}catch(Exception ex)
				{
					// A failure during validation is only logged, and the user sees no alert.
					ex.printStackTrace();
				}
			}
		});
		
		((EditText)findViewById(R.id.user_name)).setOnFocusChangeListener(new OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		    	if (!hasFocus) {
		    		// Spaces are removed only from this local copy. The field itself changes only
		    		// when the domain is appended below.
		    		String username = ((EditText) findViewById(R.id.user_name)).getText().toString().replace(" ", "");
					// A name without @, such as "john doe", becomes "johndoe@" followed by the
					// checkmail_domain_name string. Text that has an @ but fails validMail, such
					// as "john@host", is left as typed, and an empty field stays empty.
					if (!validMail(username)) {
						if (username.length()>0){
							if(!username.contains("@")){
								((EditText)findViewById(R.id.user_name)).setText(username+"@"+getResources().getString(R.string.checkmail_domain_name));
							}
						}
					}
		    	}
		    }
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	/**
	 * Runs on the background thread of try_registration_async. It reads the three fields and POSTs
	 * them, with the phone's language and whole-hour offset, to kmnewaccount.php, then hands the
	 * reply to parseInputStream. Whether the request body could be written is recorded in
	 * MainActivity.connectivity_registration, which onPostExecute reads.
	 */
	public void TryRegister() throws Exception {
		String username = ((EditText) findViewById(R.id.user_name)).getText().toString();
		String password = ((EditText) findViewById(R.id.password)).getText().toString();
		String other_email = ((EditText) findViewById(R.id.other_email)).getText().toString();
		// The string resource is joined directly to the script name, so any separator between them
		// has to be part of the resource.
		URL registration_url = new URL(getResources().getString(R.string.global_serverurl)+"kmnewaccount.php");

		//Get PHone Language Settings
		String language_iso = Locale.getDefault().getLanguage();

		//Get User Phone timezone offset
		TimeZone tz = TimeZone.getDefault();
		// getOffset returns milliseconds; whole hours are sent, as MainActivity's login does (UTC+2
		// gives 2). TrySendTimeZone sends the same value, so change both together.
		int offset = tz.getOffset((new Date()).getTime()) / 1000 / 60 / 60;


		// Integer division truncates the offset toward zero, so UTC+5:30 sends 5 and UTC-3:30
		// sends -3. The offset is sent as a plain number, while the text values are URL-encoded as
		// UTF-8.
		String param = "login=" + URLEncoder.encode(username, "UTF-8") + "&"
				+ "password=" + URLEncoder.encode(password, "UTF-8") + "&language="+ URLEncoder.encode(language_iso, "UTF-8") + "&timezone=" + offset + "&otheremail=" + URLEncoder.encode(other_email, "UTF-8");
		System.err.println("URL: "+registration_url);

		HttpURLConnection registration_conn = (HttpURLConnection) registration_url.openConnection();
		registration_conn.setConnectTimeout(10000);
		registration_conn.setReadTimeout(10000);
		registration_conn.setDoOutput(true);
		registration_conn.setRequestMethod("POST");
		// After URL encoding the body is plain ASCII, so its byte count equals what the
		// PrintWriter writes. A fixed-length body must be exactly this long, or the request fails.
		registration_conn.setFixedLengthStreamingMode(param.getBytes().length);
		registration_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

		//send the POST out
		PrintWriter out = null;
		try{ 
			out = new PrintWriter(registration_conn.getOutputStream());
			out.print(param);
		}catch(ArrayIndexOutOfBoundsException e1){
			System.err.println("Caught ArrayIndexOutOfBoundsException: " +e1.getMessage());
		}catch (IOException e) {
			System.err.println("Caught IOException: " + e.getMessage());
		}finally
		{
			// out is non-null only when getOutputStream succeeded. Closing it flushes the whole
			// body, which must happen before getInputStream waits for the reply. An HTTP error
			// status makes getInputStream throw, and the exception reaches doInBackground with
			// connectivity_registration already set to true.
			if (out!=null){
				MainActivity.connectivity_registration=true;
				out.close();
				InputStream newinputstream = registration_conn.getInputStream();
				parseInputStream(newinputstream);
				if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2)			{
		        }
				
			}else{
				MainActivity.connectivity_registration=false;
				// onPostExecute tests only whether connection_error is non-null, so this text is
				// not what the user sees. The alert shows the nointernetlongmsg resource.
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title), 
						getResources().getString(R.string.nointernetlongmsg));
			}
		}
	}

	/**
	 * Reads the registration reply with a pull parser. The text of an ANSWER tag is stored under
	 * ANSWER, and each ERROR tag's text becomes a localized line appended to REGISTRATION_ERROR.
	 * When the answer contains OK, the entered login and password are copied into MainActivity's
	 * globals, which TryLogin and TrySendTimeZone send.
	 */
	public void parseInputStream(InputStream inputStream) throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();

		XmlPullParser parser = Xml.newPullParser(); // PULL PARSER {XMLPARSER}
		// A null encoding lets the parser detect the charset from the XML declaration or the byte
		// order.
		parser.setInput(inputStream, null);

		int event_type = parser.getEventType();
		String current_selection = null;
		// This is staged on this editor only, and it reaches the preferences when the ANSWER
		// branch below commits.
		editor.putString("REGISTRATION_ERROR", "");	

		while (event_type != XmlPullParser.END_DOCUMENT) {
			switch (event_type) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				// Tags are matched by substring, and current_selection keeps its value until
				// another matching tag opens. The response must open one of these tags before its
				// first text that is not whitespace, because current_selection starts null.
				if (parser.getName().contains("ANSWER")){
					// A tag name containing both words, such as ANSWER_ERROR, counts as ANSWER
					// because this test comes first.
					current_selection = "ANSWER";
				}else if (parser.getName().contains("ERROR")){
					current_selection = "ERROR";
				}
				break;

				// grabs text of the saved answer
			case XmlPullParser.TEXT:
				if (parser.isWhitespace()) break; // the indentation of an indented reply
				if (current_selection.contains("ANSWER")){
					editor.putString("ANSWER", parser.getText());
					editor.commit();
					// This is a substring test, so any answer text containing the letters OK,
					// including words such as TOKEN or BROKEN, counts as success.
					if (parser.getText().contains("OK")){
						//update username/passoword
						MainActivity.global_user_name = ((EditText) findViewById(R.id.user_name)).getText().toString();
						MainActivity.global_password = ((EditText) findViewById(R.id.password)).getText().toString();
					}
				}
				// current_selection holds exactly one of the two words, so a piece of text goes to
				// only one branch. Several ERROR elements each add their own line.
				if (current_selection.contains("ERROR")){
					processRegistrationErrors(parser.getText());
				}
				break;

			}

			// parses next part (if any) or ends loop
			event_type = parser.next();
		}

	}
	
	/**
	 * Run by try_sendtimezone_async after a successful login. It POSTs MainActivity's global login
	 * name and password, which is the TOKEN value if the login reply had one, with the whole-hour
	 * offset to kmsettimezone.php. The reply goes to MainActivity.consumeReply and is not
	 * inspected here; connectivity_timezone records whether the body could be sent.
	 */
	public void TrySendTimeZone() throws Exception {
		//Get User Phone timezone offset
		TimeZone tz = TimeZone.getDefault();	
		Date now = new Date();
		// Same whole-hour offset as in TryRegister, so 2 for UTC+2.
		int offset = tz.getOffset(now.getTime()) / 1000 / 60 / 60;

		URL login_url = new URL(getResources().getString(R.string.global_serverurl)+"kmsettimezone.php");
		String param = "login=" + URLEncoder.encode(MainActivity.global_user_name,"UTF-8") 
				     + "&password="+ URLEncoder.encode(MainActivity.global_password,"UTF-8")				
				     + "&tz=" + offset;

		HttpURLConnection login_conn = (HttpURLConnection) login_url.openConnection();
		login_conn.setConnectTimeout(10000);
		login_conn.setReadTimeout(10000);
		login_conn.setDoOutput(true);
		login_conn.setRequestMethod("POST");
		login_conn.setFixedLengthStreamingMode(param.getBytes().length);
		login_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		// SDK_INT above HONEYCOMB_MR2 means API level 14 or later. Only on those levels is the
		// server asked to close the connection after this reply instead of keeping it for reuse.
		if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2)			{
            login_conn.setRequestProperty("Connection", "close");
        }
		//send the POST out
		PrintWriter out = null;
		try{ 
			out = new PrintWriter(login_conn.getOutputStream());
			out.print(param);
		}catch(ArrayIndexOutOfBoundsException e1){
			System.err.println("Caught ArrayIndexOutOfBoundsException: " +e1.getMessage());
		}catch (IOException e) {
			System.err.println("Caught IOException: " + e.getMessage());
		}finally
		{
			// Closing the writer sends the body. The reply stream is then passed on whole, and
			// this code does not parse it.
			if (out!=null){
				MainActivity.connectivity_timezone=true;
				out.close();
				InputStream newinputstream = login_conn.getInputStream();
				MainActivity.consumeReply(newinputstream);
			}else{
				MainActivity.connectivity_timezone=false;
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title), 
						getResources().getString(R.string.nointernetlongmsg));
			}
		}
	}

	/**
	 * Logs in at kmauthenticate.php with MainActivity's global login name and password, which
	 * parseInputStream set after an OK registration. Unlike the other two requests, the reply is
	 * read after the finally block on both paths. A failure there throws to doInBackground, and
	 * connectivity_login keeps the value set below.
	 */
	public void TryLogin() throws Exception {
		URL login_url = new URL(getResources().getString(R.string.global_serverurl)+"kmauthenticate.php");
		String param = "login=" + URLEncoder.encode(MainActivity.global_user_name,"UTF-8") 
				     + "&password="+ URLEncoder.encode(MainActivity.global_password,"UTF-8");

		HttpURLConnection login_conn = (HttpURLConnection) login_url.openConnection();
		login_conn.setConnectTimeout(10000);
		login_conn.setReadTimeout(10000);
		login_conn.setDoOutput(true);
		login_conn.setRequestMethod("POST");
		login_conn.setFixedLengthStreamingMode(param.getBytes().length);
		login_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2)			{
            login_conn.setRequestProperty("Connection", "close");
        }
		//send the POST out
		PrintWriter out = null;
		try{ 
			out = new PrintWriter(login_conn.getOutputStream());
			out.print(param);
		}catch(ArrayIndexOutOfBoundsException e1){
			System.err.println("Caught ArrayIndexOutOfBoundsException: " +e1.getMessage());
		}catch (IOException e) {
			System.err.println("Caught IOException: " + e.getMessage());
		}finally
		{
			if (out!=null){
				MainActivity.connectivity_login=true;
				out.close();
			}else{
				MainActivity.connectivity_login=false;
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title), 
						getResources().getString(R.string.nointernetlongmsg));
			}
		}
		InputStream newinputstream = login_conn.getInputStream();
		// An ANSWER stored here is what try_login_async.onPostExecute checks for OK.
		parseInputStreamforLogin(newinputstream);
	}

	/**
	 * Stores ANSWER and SERVERNAME text in the default preferences and copies SERVERNAME into
	 * MainActivity.global_server_name. The text of a tag named TOKEN, in any case, replaces
	 * MainActivity.global_password, so TrySendTimeZone then sends the token in place of the typed
	 * password. TOKEN is matched by its whole name, so a tag such as AUTHTOKEN is ignored.
	 */
	public void parseInputStreamforLogin(InputStream inputStream) throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();

		XmlPullParser parser = Xml.newPullParser(); // PULL PARSER {XMLPARSER}
		parser.setInput(inputStream, null);

		int event_type = parser.getEventType();
		String current_selection = null;

		while (event_type != XmlPullParser.END_DOCUMENT) {
			switch (event_type) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				// The three tests are separate ifs, so a later match overrides an earlier one. A
				// name containing both ANSWER and SERVERNAME selects SERVERNAME.
				if (parser.getName().contains("ANSWER")){
					current_selection = "ANSWER";
				}
				if (parser.getName().contains("SERVERNAME")){
					current_selection = "SERVERNAME";
				}
				if (parser.getName().equalsIgnoreCase("TOKEN")){
					current_selection = "TOKEN";
				}
				break;

				// grabs text of the saved answer
			case XmlPullParser.TEXT:
				if (parser.isWhitespace()) break; // the indentation of an indented reply
				if (current_selection.contains("ANSWER")){
					editor.putString("ANSWER", parser.getText());
					editor.commit();
				}
				if (current_selection.contains("SERVERNAME")){
					editor.putString("SERVERNAME", parser.getText());
					editor.commit();
					MainActivity.global_server_name = parser.getText();
				}
				// current_selection is only ever the constant set above, so the case-insensitive
				// compare here matches it exactly.
				if (current_selection.equalsIgnoreCase("TOKEN")){
					MainActivity.global_password = parser.getText();
				}
				break;
			}

			// parses next part (if any) or ends loop
			event_type = parser.next();
		}

	}
	
	/**
	 * Returns true only when there is an active network that reports itself both available and
	 * connected. Otherwise it shows the no-internet alert before returning false, so callers need
	 * not alert again.
	 */
	private boolean checkInternetConnection() {
		// get Connectivity Manager object to check connection
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Check for network connections
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) 
		{
			return true;
		}else {
			showAlert(getResources().getString(R.string.cannot_connect_title), 
					getResources().getString(R.string.nointernetlongmsg));
			return false;
		}
	}

	/**
	 * Shows a modal alert with one OK button whose listener does nothing beyond the default
	 * dismiss. Because it is not cancelable, back presses and taps outside leave it open, so OK is
	 * the only way to close it.
	 */
	private void showAlert(String title, String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(message);
		dlgAlert.setTitle(title);
		dlgAlert.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgAlert.setCancelable(false);
		// create alert dialog
		AlertDialog alertDialog = dlgAlert.create();

		// show alert
		alertDialog.show();
	}

	// Validate an e-mail address

	private boolean checkEmail(String email) {
		// matches() needs the whole string to fit the pattern, not just a part of it.
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}


	/**
	 * Maps a known server error phrase, found by substring, to a localized string; text it does
	 * not recognise is kept as is. The chain stops at the first phrase found, so text with several
	 * phrases gets only the first one's message. The result is appended to REGISTRATION_ERROR,
	 * which onPostExecute shows as the alert body.
	 */
	private void processRegistrationErrors(String error_message)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
		if (error_message.contains("LOGIN OR PASSWORD HAS NOT BEEN SET")) //error shown in case login name is empty
		{
			error_message = getResources().getString(R.string.reg_error_login_name_missing);
		}
		else if (error_message.contains("ACCOUNT ALREADY USED ")) //error shown in case the account already exists
		{
			// The phrase includes its trailing space, so the server text must contain the words
			// followed by a space.
			error_message = getResources().getString(R.string.reg_error_already_used);
		}
		else if (error_message.contains("OTHER EMAIL ADDRESS IS WRONG")) //error shown in case the alternate email is wrong
		{
			error_message = getResources().getString(R.string.reg_error_other_email_wrong);
		}
		else if (error_message.contains("LOGIN CONTAINS WRONG CHARS")) //error shown in case of spl chars in login name
		{
			error_message = getResources().getString(R.string.reg_error_login_name_invalid);
		}
		else if (error_message.contains("PASSORD IS TOO SHORT")) //error shown in case of less than specific length password
		{
			// The phrase is matched literally as written here, so the reply must spell it the same
			// way.
			error_message = getResources().getString(R.string.reg_error_password_too_short);
		}
		else if (error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE NUMBER")) //error shown in case of no digits in password
		{
			error_message = getResources().getString(R.string.reg_error_password_one_number);
		}
		else if (error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE LETTER LOWERCASE")) //error shown in case of no lowercase letter in password
		{
			error_message = getResources().getString(R.string.reg_error_password_one_lowercase);
		}
		else if (error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE LETTER UPPERCASE")) //error shown in case of no uppercase letter in password
		{
			error_message = getResources().getString(R.string.reg_error_password_one_uppercase);
		}
		else if (error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE SIMBOL")) //error shown in case of no spl char in password
		{
			error_message = getResources().getString(R.string.reg_error_password_one_symbol);
		}

		// The stored value is read from the last committed state and extended. Starting from an
		// empty value, two errors give a newline, the first message, a newline and the second
		// message.
		editor.putString("REGISTRATION_ERROR", (preferences.getString("REGISTRATION_ERROR", "")+"\n"+error_message));
		editor.commit();
	}

	// method to lock orientation to the current screen rotation
	@SuppressLint("NewApi")
	public void lockOrientation() {
		int currentOrientation = getRequestedOrientation();
		Display orient = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Each quarter turn from the display's natural orientation maps to the matching fixed
		// orientation. ROTATION_270 falls through to the default, reverse landscape, and
		// ROTATION_0 always maps to portrait.
		int rotation = orient.getRotation();

		switch (rotation) {
		case Surface.ROTATION_0:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		case Surface.ROTATION_90:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
		case Surface.ROTATION_180:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		default:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		}
		setRequestedOrientation(currentOrientation);
	}
	
	private boolean validMail(String EmailString) {
		Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher emailMatcher = emailPattern.matcher(EmailString);
		return emailMatcher.matches();
	}
	
	/**
	 * Scores up to four points and maps 0 or 1 to WEAK, 2 or 3 to MEDIUM and 4 to STRONG. There is
	 * one point for a length over 9, one for the first character that is not a letter or digit,
	 * one for the first digit, and one once an upper-case and a non-upper-case character have both
	 * been seen. Abcdefgh1! scores all four. ABCDEFGH11 scores 3, because its second 1 counts as
	 * the lower-case half.
	 */
	public String calculateStrength(String password) {
	    int currentScore = 0;
	    boolean sawUpper = false;
	    boolean sawLower = false;
	    boolean sawDigit = false;
	    boolean sawSpecial = false;

	    if (password.length() > 9) {			//Password >9 to give extra point
	        currentScore++;
	    }

	    for (int i = 0; i < password.length(); i++) {
	        char c = password.charAt(i);

	        // Only the first symbol is tested here. Later symbols fall through to the letter test
	        // below.
	        if (!sawSpecial && !Character.isLetterOrDigit(c)) {
	            currentScore++; 
	            sawSpecial = true;
	        } else {
	            if (!sawDigit && Character.isDigit(c)) {
	                currentScore++; 
	                sawDigit = true;
	            } else {
	                // Letters reach this test, and so does any digit or symbol after the first of
	                // its kind. isUpperCase is false for those, so they set sawLower. The point is
	                // added on the character that completes the pair, and once both flags are set
	                // the block is skipped, so it adds at most one point.
	                if (!sawUpper || !sawLower) {
	                    if (Character.isUpperCase(c))
	                        sawUpper = true;
	                    else
	                        sawLower = true;
	                    if (sawUpper && sawLower)
	                        currentScore++;
	                }
	            }
	        }
	    }

	    //Calculated currentScore of password
	    switch (currentScore) {
	        // Scores above 4 cannot occur, so the default case serves only 4 in practice.
	        case 0 : return "WEAK";  
	        case 1 : return "WEAK";
	        case 2 : return "MEDIUM";
	        case 3 : return "MEDIUM";
	        case 4 : return "STRONG";
	        default : return "STRONG"; 
	    }
	}
	
	/* Character sets used for generating PASSWORD*/
    private final static String ALPHA_CAPS  = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final static String ALPHA   = "abcdefghijklmnopqrstuvwxyz";
    private final static String NUM     = "0123456789";
    /**
     * Thirteen symbols, none of them a letter or digit, so a generated password's symbol always
     * earns calculateStrength's symbol point.
     */
    private final static String SPL_CHARS   = "!@#$%^&*_=+-/";

    /**
     * Builds a random password with SecureRandom. The length is chosen uniformly from minLen to
     * maxLen inclusive, and the required capitals, digits and symbols go into distinct empty
     * slots. Every slot still holding 0 then gets a lowercase letter. The sum check keeps the
     * required characters within the shortest allowed length, so getNextIndex always has a free
     * slot to find.
     */
    public static char[] generatePswd(int minLen, int maxLen, int noOfCAPSAlpha, 
    				  int noOfDigits, int noOfSplChars) {
            if(minLen > maxLen)
                    throw new IllegalArgumentException("Min. Length > Max. Length!");
            if( (noOfCAPSAlpha + noOfDigits + noOfSplChars) > minLen )
                    throw new IllegalArgumentException
                            ("Min. Length should be atleast sum of (CAPS, DIGITS, SPL CHARS) Length!");
            Random rnd = new SecureRandom();
            // nextInt(3) gives 0 to 2, so the button's arguments give a length of 10, 11 or 12.
            int len = rnd.nextInt(maxLen - minLen + 1) + minLen;
            char[] pswd = new char[len];
            int index = 0;
            for (int i = 0; i < noOfCAPSAlpha; i++) {
                    index = getNextIndex(rnd, len, pswd);
                    pswd[index] = ALPHA_CAPS.charAt(rnd.nextInt(ALPHA_CAPS.length()));
            }
            for (int i = 0; i < noOfDigits; i++) {
                    index = getNextIndex(rnd, len, pswd);
                    pswd[index] = NUM.charAt(rnd.nextInt(NUM.length()));
            }
            for (int i = 0; i < noOfSplChars; i++) {
                    index = getNextIndex(rnd, len, pswd);
                    pswd[index] = SPL_CHARS.charAt(rnd.nextInt(SPL_CHARS.length()));
            }
            for(int i = 0; i < len; i++) {
                    // A new char array starts with every element 0, so 0 marks a slot no earlier
                    // loop has filled.
                    if(pswd[i] == 0) {
                            pswd[i] = ALPHA.charAt(rnd.nextInt(ALPHA.length()));
                    }
            }
            return pswd;
    }
    
    /**
     * Draws indices until one points to a slot still holding 0, then returns it. The loop body is
     * empty, and the assignment inside the index expression does the work. The loop would not end
     * if no slot were free, which generatePswd's count check rules out.
     */
    private static int getNextIndex(Random rnd, int len, char[] pswd) {
            int index = rnd.nextInt(len);
            while(pswd[index = rnd.nextInt(len)] != 0);
            return index;
    }
	
	/**
	 * Runs TryRegister off the main thread, between a progress dialog and a result dialog.
	 * onPreExecute locks the orientation on phones and shows the spinner. onPostExecute then
	 * reports a connection problem, offers the success dialog whose OK starts try_login_async, or
	 * shows the gathered REGISTRATION_ERROR text.
	 */
	private class try_registration_async extends AsyncTask<String, Void, String> {

		private Context context;
		/**
		 * Set in onPreExecute, which runs before onPostExecute reads it.
		 */
		private ProgressDialog progressDialog;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this);

		protected String doInBackground(String... urls) {
			try {
				TryRegister();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// onPostExecute ignores this value and decides from the static flags and the stored
			// preferences.
			return "done";
		}

		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
			      progressDialog.dismiss();
			    }
			
			// Either flag sends the user to the no-internet alert, whatever reply may have been
			// stored.
			if (MainActivity.connection_error!=null || !MainActivity.connectivity_registration) 
			{			
				showAlert(getResources().getString(R.string.cannot_connect_title), 
						getResources().getString(R.string.nointernetlongmsg));
			}else{
				
				// ANSWER is empty when no reply was stored, which takes the error branch. In that
				// case the alert body is REGISTRATION_ERROR, which may also be empty.
				if (preferences.getString("ANSWER", "").contains("OK"))
				{
					
					MainActivity.focus_folder_id = "0"; //default is inbox
					AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationActivity.this);
					alert.setTitle(getResources().getString(R.string.success));
					alert.setMessage(getResources().getString(R.string.registration_success));
					alert.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//log in with the new account
							new try_login_async().execute(new String[0]);
						}

					});
					// Unlike showAlert, this dialog keeps the default cancelable setting, so
					// dismissing it with back skips the login step.
					alert.show();

				}else{
					showAlert(getResources().getString(R.string.error), preferences.getString("REGISTRATION_ERROR", ""));
				}
			}
		}

		protected void onPreExecute() {
			int version = Integer.parseInt(android.os.Build.VERSION.RELEASE.split("\\.")[0]);
			// The lock is skipped where the isTablet resource is true, and on releases before 3,
			// which onCreate already locked to portrait.
			boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
			if (version>=3 && !tabletSize)
			{
				lockOrientation(); //lock orientation for mobiles
			}
			progressDialog = ProgressDialog.show(RegistrationActivity.this,"", getResources().getString(R.string.registeringin));
		}

	}
	
	
	/**
	 * Runs TryLogin between a progress dialog and a result. An ANSWER containing OK starts
	 * try_sendtimezone_async, and any other answer shows the login_error string.
	 */
	private class try_login_async extends AsyncTask<String, Void, String> {

		private Context context;
		private ProgressDialog progressDialog;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this);
		SharedPreferences.Editor editor = preferences.edit();

		protected String doInBackground(String... urls) {
			try {
				TryLogin();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "done";
		}

		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
			      progressDialog.dismiss();
			    }
			
			if (MainActivity.connection_error!=null || !MainActivity.connectivity_login) 
			{			
				showAlert(getResources().getString(R.string.cannot_connect_title), 
						getResources().getString(R.string.nointernetlongmsg));
			}else{
				
				if (preferences.getString("ANSWER", "").contains("OK"))
				{	
					new try_sendtimezone_async().execute("");       
				}else{
					// A rejected login shows a fixed message. Server error text from the login
					// reply is not stored or shown.
					showAlert(getResources().getString(R.string.error), getResources().getString(R.string.login_error));
				}
			}
			
		}

		protected void onPreExecute() {			
			// The registration's OK must not pass as this login's answer if its reply is not read.
			editor.putString("ANSWER", "");
			editor.commit();
			progressDialog = ProgressDialog.show(RegistrationActivity.this,"", getResources().getString(R.string.loggingin));
		}

	}
	
	
	/**
	 * Last step of the chain. It runs TrySendTimeZone and opens MailListActivity when
	 * connection_error is null and the timezone request body was sent; the reply itself is not
	 * checked here.
	 */
	private class try_sendtimezone_async extends AsyncTask<String, Void, String> {

		private Context context;
		private ProgressDialog progressDialog;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RegistrationActivity.this);
		SharedPreferences.Editor editor = preferences.edit();

		protected String doInBackground(String... urls) {
			try {
				TrySendTimeZone();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "done";
		}

		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
			      progressDialog.dismiss();
			    }
			
			if (MainActivity.connection_error!=null || !MainActivity.connectivity_timezone) 
			{			
				showAlert(getResources().getString(R.string.cannot_connect_title), 
						getResources().getString(R.string.nointernetlongmsg));
			}else{
				Intent myIntent = new Intent(RegistrationActivity.this, MailListActivity.class);
				// This activity is not finished, so pressing back from the mail list returns to
				// the registration form.
				startActivity(myIntent);
			}
			
		}

		protected void onPreExecute() {			
			// Shown on the main thread before doInBackground starts and dismissed in
			// onPostExecute.
			progressDialog = ProgressDialog.show(RegistrationActivity.this,"", getResources().getString(R.string.updatingtimezone));
		}

	}
	
}
