/*
 * Runs the login screen of a mail client and signs the user in against a server over form-encoded
 * HTTP POST requests. A login click reads the two text fields, checks for a network and starts
 * try_login_async. Its background TryLogin posts the credentials and passes the XML reply to
 * parseInputStream, which saves ANSWER and SERVERNAME in the default shared preferences and keeps
 * TOKEN in global_password. When the saved answer contains "OK", try_sendtimezone_async posts the
 * device's UTC offset with that token and then opens the mail list. The public static fields hold
 * session state; resetConnectivity clears the connectivity_ flags and connection_error before each
 * attempt, and the network methods lower them to report failure to onPostExecute.
 */
package com.elnevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.Display;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * The fields below are public static, so they keep their values across new instances of this
 * activity for as long as the process lives.
 */
public class MainActivity extends Activity {
	
	
    ProgressDialog dialog;
    Activity context;
    EditText username;
    EditText password;
    String username_text;
	String password_text;
	public static BroadcastReceiver mReceiver2;
	/**
	 * Null means no connection failure. The network methods set it to a message when the request
	 * body cannot be sent, and both onPostExecute methods check it.
	 */
	public static String connection_error = null;
    /**
     * Set false by TryLogin when its output stream cannot be opened, and true when the request
     * went out. try_login_async.onPostExecute reads it to choose between the login result and the
     * no-connection alert.
     */
    public static boolean connectivity_login = true;
	/**
	 * Set by TrySendTimeZone in the same way as connectivity_login is set by TryLogin.
	 * try_sendtimezone_async.onPostExecute reads it.
	 */
	public static boolean connectivity_timezone = true;
	public static boolean connectivity_registration = true;
	public static boolean connectivity_search = true;
	public static boolean connectivity_noprogresssearch = true;
	public static boolean connectivity_emptytrash = true;
	public static boolean connectivity_delete = true;
	public static boolean connectivity_flag = true;
	public static boolean connectivity_folderlist = true;
	public static boolean connectivity_contactlist = true;
	public static boolean connectivity_folderdelete = true;
	public static boolean connectivity_foldermove = true;
	public static boolean connectivity_folderrename = true;
	public static boolean connectivity_foldercreate = true;
	public static boolean connectivity_messageattachment = true;
	public static boolean connectivity_messageview = true;
	public static boolean connectivity_messagedecryptview = true;
	public static boolean connectivity_messagedelete = true;
	public static boolean invalid_token = false;
	public static boolean gcm_logged = false;
	public static boolean need_reload_attachment = false;
	/**
	 * Mirrors the "Remember login" checkbox. It decides whether global_password takes the typed
	 * password on a login click and whether onCreate refills the password field.
	 */
	public static boolean remember_login = false;
	public static int pagination_limit = 20;
	public static int which_on_focus = 0;
	public static int focus_message_attachment_counter_for_copy = 0;
    public static int focus_message_attachment_counter = 0;
    public static int attachment_count = 0; 
    public static String mass_argument_for_movement = "";
	public static String global_user_name = null;
    /**
     * On a login click this first takes the typed password, or "" when remember_login is off.
     * parseInputStream then replaces it with the reply's TOKEN text, and TrySendTimeZone sends
     * that value as the password.
     */
    public static String global_password = null;
    /**
     * Filled from the SERVERNAME element of the login reply. The same text is also saved under the
     * SERVERNAME preference.
     */
    public static String global_server_name = null;
	public static String focus_message_id = null;
    public static String from_move_folder_id = null;
    public static String from_move_folder_name = null;
    public static String focus_message_id_long = null;
    public static String focus_message_sender = null;
    public static String focus_message_recipient = null;
    public static String focus_message_cc = null;
    public static String focus_message_bcc = null;
    public static String focus_message_subject = null;
    public static String focus_message_text = null;
    public static String focus_message_date = null;
    public static String focus_message_files = "0";
    public static String focus_message_fwd_y_n = "Y";
    public static String focus_message_auto_destroy_time = "0";
    public static String focus_message_read = null;
    public static String focus_message_flag = null;
    public static String[][] focus_message_attachment = new String[2][20]; 
    public static String[][] focus_message_attachment_for_copy = new String[2][20];
    public static String focus_message_files_for_copy = "0";
    public static String attachment_message_id_for_copy = null;
    public static String attachment_message_id_for_copy_newest = null;
    public static String attachment_message_id = null;
    public static String focus_message_delete_confirm = null;
    public static String focus_from_msg = null;
    public static String focus_folder_id = null;
    public static String focus_upper_folder_id = null;
    public static String focus_folder_rename = null;
    public static String focus_folder_newname = null;
    public static String focus_folder_newparent = null;
    public static String current_language = "";
    public static String email_alert = "";
    public static String email_reciept = "";
    public static String alternate_email = "";
    public static String sms_alert = "";
    public static String sms_reciept = "";
    public static String sms_number = "";
    /**
     * Set to the localized inbox name on each login click, right after the login task starts.
     */
    public static String current_folder_name = "INBOX";
	public static String set_language_reply = null;
	public static String latest_message_id_old = "0";
	public static String latest_message_id_new = "0";
	public static String focus_contact_email = null;
	public static String focus_contact_name = null;
	public static String notification_mailid = null;
	public static String[][] folder_list_under_inbox = new String[3][100];
	public static String[][] folder_list_under_sent = new String[3][100];
	public static int session_timeout_mins = 30;
	/**
	 * Null when the activity starts without extras. Otherwise it holds the EMAIL_FROM_VOIP extra
	 * with "sip:" removed, and any non-null value makes the timezone task open ComposeActivity
	 * after it finishes.
	 */
	public static String mailFromVoip = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        String currentapiVersion = android.os.Build.VERSION.RELEASE;

    	// Takes the major number of the release string; for example "4.4.2" splits on dots to "4"
    	// and gives 4.
    	int myversion = Integer.parseInt(currentapiVersion.split("\\.")[0]);
    	
    	if (myversion < 3) {
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
        
        setContentView(R.layout.activity_main);
        
        // Clears failure flags and connection_error that an earlier session may have left, so the
        // first login is judged only on its own outcome.
        resetConnectivity();
        
        // reset stored login answer and message ids
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		SharedPreferences.Editor editor = preferences.edit();
		// An empty ANSWER means the "OK" test in try_login_async cannot pass on a reply saved
		// before this screen opened.
		editor.putString("ANSWER", "");
		editor.putString("LATESTMSGID", "0");
		editor.putString("LATESTMSGIDREAD", "");
		editor.commit();
		
		// pre-fill account credentials
		
		if (global_user_name == null || global_password == null) {
			// Both are set to "" if either one is null, so the setText and length() calls below
			// never receive null.
			global_user_name = "";
			global_password = "";
		}
		
		// get buttons from xml
		
        Button login_button = (Button) findViewById(R.id.login);
        Button register_button = (Button) findViewById(R.id.manual_setup);
        Button info_button = (Button) findViewById(R.id.info);
        Button exit_button = (Button) findViewById(R.id.exit);
        CheckBox remember_login = (CheckBox) findViewById(R.id.remember_login);
        EditText user_name = (EditText) findViewById(R.id.user_name);
        EditText password = (EditText) findViewById(R.id.password);
        
        // Check if this is first run
        
        boolean firstrun = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                .getBoolean("firstrun", true);

        // The flag lives in the private "PREFERENCE" file and defaults to true. It is written
        // false right after the alert is shown, whichever button the user then picks, so the alert
        // appears only until that flag is stored.
        if (firstrun) {
        	show_firstrun_alert();
        	getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
		        .putBoolean("firstrun", false)
		        .commit();    
        }
        
        // fill username and password if had them before
        
    	user_name.setText(global_user_name);
        
    	// The password field is filled and the remember box ticked only when "Remember login" was
    	// ticked and a non-empty password was kept in memory (a login stores its TOKEN there).
    	if (MainActivity.remember_login && global_password.length() > 0) {
	    	MainActivity.remember_login = true;
	    	// The checked-change listener is attached further down, so ticking the box here does
	    	// not bring up the remember-login warning.
	    	remember_login.setChecked(true);
	    	password.setText(global_password);
    	}
    	
    	// info button
        
        info_button.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Opens the help page in whatever app handles ACTION_VIEW for a web
						// address, usually the browser.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("https://www.quickpost.example/android/howtouse/"));
						startActivity(i);
					}

				});
        
        // exit button
        
        exit_button.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						show_exit_alert();
					}

				});
        
        // register button
        
        register_button.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// Cleared before leaving for registration, the same way the login button
						// clears it.
						gcm_logged = false;
						Intent myIntent = new Intent(MainActivity.this, RegistrationActivity.class);
						startActivity(myIntent);
					}

				});
        
        // login button
        
		login_button.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					gcm_logged = false;
			
					// Each attempt starts with clean flags; otherwise a failure from an earlier
					// attempt would make onPostExecute show the no-connection alert.
					resetConnectivity();
			
					// hasActiveInternetConnection shows its own alert when it returns false, so
					// this branch needs no else.
					if (hasActiveInternetConnection()) { // check internet connection
						
						username_text = ((EditText) findViewById(R.id.user_name)).getText().toString();
						password_text = ((EditText) findViewById(R.id.password)).getText().toString();
					
						// check empty username and password which may cause error
			
						global_user_name = username_text.toString();
						// With remember_login off, the typed password is not kept in memory. In
						// both cases a TOKEN in the login reply overwrites this value later.
						if (MainActivity.remember_login == true) {
							global_password = password_text.toString();
						} else {
							global_password = "";
						}
						
					
						// The globals above are updated before this check, so even a rejected
						// click with a blank field changes global_user_name.
						if (username_text == null || username_text.length() == 0 || password_text == null || password_text.length() == 0) { 
							showAlert(getResources().getString(R.string.error), getResources().getString(R.string.user_pass_not_blank)); 
					
						} else {
							// Both folder ids go back to "0" so that the mail list begins from
							// that folder after login.
							focus_folder_id = "0";
							focus_upper_folder_id = "0";
							// execute returns at once; the next line runs on the UI thread before
							// the request finishes.
							try_login_async testAsync = new try_login_async ();
					        	testAsync.execute(new String(""));
					        	current_folder_name = getResources().getString(R.string.inbox);
						}
					}
				}
				});
		
		
		// auto correct username focus loss if needed
		
	    EditText et = (EditText) findViewById(R.id.user_name);
	    
	    // When the username field loses focus, spaces are stripped and the domain resource is
	    // appended only if the text is non-empty, fails validMail and has no "@". For example, "jo
	    // hn" becomes "john@" plus the domain. "a@b" fails validMail but is left as typed because
	    // it contains "@". When nothing is appended, the space-free text is not written back to
	    // the field.
	    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
	
		String mail_temp = ((EditText) findViewById(R.id.user_name)).getText().toString();
		mail_temp = mail_temp.replace(" ", "");
			
		if (validMail(mail_temp) == false) {
			if (mail_temp.length() > 0) {
				if (!mail_temp.contains("@")) {
					// auto correct email
					mail_temp += "@" + getResources().getString(R.string.checkmail_domain_name);
					((EditText) findViewById(R.id.user_name)).setText(mail_temp);
				}
			}
		}	
		
		}
	    }
	    });
		
		// warn when "Remember login" gets checked
		
		remember_login.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The warning dialog appears on every tick, including a tick made after the box
				// was cleared.
				if(isChecked) {
					showAlert(getResources().getString(R.string.remember_alert_title),getResources().getString(R.string.remember_alert_text));
					MainActivity.remember_login = true;
				} else if(!isChecked){
					MainActivity.remember_login = false;
				}	 
			}
		});
		
        // A launch that carries EMAIL_FROM_VOIP logs in at once. performClick runs the login
        // listener synchronously with whatever the fields hold at this point, which is the
        // refilled name and password when remember_login applied.
        Bundle extras = getIntent().getExtras();
        if(extras ==null) {
        	mailFromVoip= null;
        } else {
        	if (extras.getString("EMAIL_FROM_VOIP")!=null) {
	           mailFromVoip= extras.getString("EMAIL_FROM_VOIP");
	           mailFromVoip = mailFromVoip.replace("sip:", "");
	           login_button.performClick();
	           Toast.makeText(getApplicationContext(), "Logging in to send email to "+mailFromVoip, Toast.LENGTH_LONG).show();
	           

        	}
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
    /**
     * Second step of login: it runs only after try_login_async sees an "OK" answer. It opens the
     * mail list on success and the compose screen whenever mailFromVoip is non-null.
     */
    private class try_sendtimezone_async extends AsyncTask<String, Void, String> {
		 
        private Context context;
        private ProgressDialog progressDialog;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		SharedPreferences.Editor editor = preferences.edit();
        
    	@Override
    	protected String doInBackground(String... urls) {
    		
    	      try {
    	    	  // Exceptions are only printed, and "done" is always returned. The outcome
    	    	  // reaches onPostExecute through connection_error and connectivity_timezone.
    	    	  TrySendTimeZone();
    	      	// Send Timezone
    	      } catch (Exception e) {
    	    	  e.printStackTrace();
    	      }
    	      
    		return "done";
    		
    	}
    	
    	// PRE-EXECUTE *************************************************
     
	    @Override
	    protected void onPreExecute() {
	    	
	        progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.updatingtimezone));
	        
	    }
	
	    // POST-EXECUTE ************************************************
        
	    @Override
	    protected void onPostExecute(String result) {
	    	
		    if (progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
	    	
	        // Opening the mail list is the last step of a successful login.
	        if (connection_error == null && connectivity_timezone == true) { // no connection error (timeout, url not found)
	        	
	        	Intent myIntent = new Intent(MainActivity.this, MailListActivity.class);
				startActivity(myIntent);
	    	
			} else {
				showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
			}
	        
		    // This check does not depend on the success branch above, so the compose screen can
		    // open even after the connection alert.
		    if (mailFromVoip != null) {
		    	Intent myIntent = new Intent(MainActivity.this, ComposeActivity.class);
	        	startActivity(myIntent);
		    }
		    
	    }
	}
    
    /**
     * Posts the login name, the token kept in global_password and the whole-hour UTC offset to the
     * server, then reads the XML reply and discards it.
     */
    public void TrySendTimeZone()
			throws Exception {
        
        TimeZone tz = TimeZone.getDefault();
    	
    	Date now = new Date();
		// getOffset includes daylight time for the current moment. Integer division truncates
		// toward zero: -14400000 ms gives -4, and a +5:30 zone (19800000 ms) gives 5.
		int offsetFromUtc = tz.getOffset(now.getTime()) / 1000 / 60 / 60; // milliseconds to hours - example: -4
    	
		URL login_url = new URL(getResources().getString(R.string.global_serverurl) + "kmsettimezone.php");
       
       // username_text is the name typed at the last login click; global_password holds the TOKEN
       // by now, because parseInputStream ran before this task started.
       String param = "login=" + URLEncoder.encode(username_text, "UTF-8") + 
      			 "&password=" + URLEncoder.encode(global_password, "UTF-8") +
      			 "&tz=" +  offsetFromUtc;
              
       HttpURLConnection login_conn = (HttpURLConnection) login_url.openConnection();
  	 					
       login_conn.setConnectTimeout(10000); // 10 sec to connect to server
       login_conn.setReadTimeout(10000); // 10 sec to read data from server
       login_conn.setDoOutput(true);
       login_conn.setRequestMethod("POST");
       // The parameters are URL-encoded, so their bytes are ASCII and the byte count equals the
       // character count in any default charset.
       login_conn.setFixedLengthStreamingMode(param.getBytes().length);
       login_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	   
       // close the connection after the request on API 14+
       if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {                                       
    	   // The condition is SDK_INT above 13; the header asks the server to close the socket
    	   // instead of keeping it alive.
    	   login_conn.setRequestProperty("Connection", "close");
       } 
       
	   // start send data
	                
	   PrintWriter out = null; // stays null if the output stream cannot be opened
		   
	   try {
			   
		   // getOutputStream opens the connection. If that throws an IOException, out stays null
		   // and the finally block takes the failure branch.
		   out = new PrintWriter(login_conn.getOutputStream());
		   out.print(param);
		
       } catch (ArrayIndexOutOfBoundsException aioobe) {
	
           System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
	
       } catch (IOException ioe) {
	
           System.err.println("Caught IOException: " + ioe.getMessage());
	
	   } finally {
		
		   //try to connect to server
		
		   if (out != null) {
			   
	   		connectivity_timezone = true;
	   		
	   		out.close();
	   		
	       	// This runs inside finally, so an exception from reading the reply propagates to
	       	// doInBackground, where it is printed.
	       	InputStream newinputstream = login_conn.getInputStream();
	       	consumeReply(newinputstream);
	
	       } else {
	        	
	    	connectivity_timezone = false;
	       	connection_error = "Cannot connect to server. Please check your internet connection";
       		showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
       	
       }

	}
}

    /**
     * First step of login. It runs TryLogin off the UI thread behind a progress dialog and then
     * either starts try_sendtimezone_async or shows an error.
     */
    private class try_login_async extends AsyncTask<String, Void, String> {
 
        private Context context;
        private ProgressDialog progressDialog;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		SharedPreferences.Editor editor = preferences.edit();
        
    	@Override
    	protected String doInBackground(String... urls) {
    		
    	      try {
    	    	  TryLogin();
    	      } catch (Exception e) {
    	    	  e.printStackTrace();
    	      }
    	      
    		return "done";
    		
    	}
    	
    	// PRE-EXECUTE *************************************************
     
	    @Override
	    @SuppressLint("NewApi")
	    protected void onPreExecute() {
	    	
	    	// lock screen orientation on phones
	    	String currentapiVersion = android.os.Build.VERSION.RELEASE;
	 	    // On Android 3 and later, a non-tablet device is held at its current rotation while
	 	    // the dialog is up. The tablet decision comes from the isTablet boolean resource, not
	 	    // from the static isTablet method.
	 	    int ver_com = Integer.parseInt(currentapiVersion.split("\\.")[0]);
	 	    int ver_compat = 3;
	 	    
	 	    boolean isTablet = getResources().getBoolean(R.bool.isTablet);
	 	    
	 	    if (ver_com >= ver_compat) { 	 	    	
	 		   	if (isTablet == false) {
	 		   		lockOrientation();
	 		   	}
	 	    }
	        progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.loggingin));
	        
	    }
	
	    // POST-EXECUTE ************************************************
        
	    @Override
	    protected void onPostExecute(String result) {
	    	
		    if (progressDialog.isShowing()) {
	            progressDialog.dismiss();
	        }
	    	
	        // The no-connection alert covers both a failed send and a connection_error message set
	        // by any earlier step.
	        if (connection_error == null && connectivity_login == true) { // no connection error (timeout, url not found)
	        	
	        	// This is a substring test, so any ANSWER text containing "OK" counts as success.
	        	// An empty or missing ANSWER falls to the login error.
	        	if (preferences.getString("ANSWER", "").contains("OK")) {
	    	    	global_user_name = username_text.toString();
	    	    	try_sendtimezone_async testAsync = new try_sendtimezone_async ();
		        		testAsync.execute(new String(""));
		        	      
	    	        
	        	} else if (!preferences.getString("ANSWER", "").contains("OK") && connectivity_login == true) {
	        		showAlert(getResources().getString(R.string.error), getResources().getString(R.string.login_error));
	        	}
			} else {
				showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
			}
	        
		    
		    
	    }
	}
    
    /**
     * Builds the same kind of POST as TrySendTimeZone, but it sends the typed password_text and
     * gives the reply to parseInputStream instead of discarding it.
     */
    public void TryLogin()
			throws Exception {
    
              URL login_url = new URL(getResources().getString(R.string.global_serverurl) + "kmauthenticate.php");
   			
              String param = "login=" + URLEncoder.encode(username_text, "UTF-8") + 
              			 "&password=" + URLEncoder.encode(password_text, "UTF-8");
              
              
              HttpURLConnection login_conn = (HttpURLConnection) login_url.openConnection();
  	 					
              login_conn.setConnectTimeout(10000); // 10 sec to connect to server
              login_conn.setReadTimeout(10000); // 10 sec to read data from server
              login_conn.setDoOutput(true);
              login_conn.setRequestMethod("POST");
              login_conn.setFixedLengthStreamingMode(param.getBytes().length);
              login_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
              
              // close the connection after the request on API 14+
              if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {                                       
            	  login_conn.setRequestProperty("Connection", "close");
              } 
              
        	   // start send data
        	                
        	  PrintWriter out = null; // stays null if the output stream cannot be opened
        		   
        		   try {
        			   
        			   out = new PrintWriter(login_conn.getOutputStream());
        			   
        			   out.print(param);
        			   
        			   
        			
        		   } catch (ArrayIndexOutOfBoundsException aioobe) {
        			
        	           System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
        			
        	       } catch (IOException ioe) {
        			
        	           System.err.println("Caught IOException: " + ioe.getMessage());
        			
        	  	   } finally {
        			
        			 //try to connect to server
        			
        			   if (out != null) {
        				   
        	       		connectivity_login = true;
        	       	
        	       		out.close();
        	       		
        	           	InputStream newinputstream = login_conn.getInputStream();
        	           	// After this returns, the ANSWER preference and global_password hold what
        	           	// the server sent. try_login_async reads them in onPostExecute.
        	           	parseInputStream(newinputstream);
        	
        	           } else {
        	            	
        	        	   connectivity_login = false;
        	           	connection_error = "Cannot connect to server. Please check your internet connection";
                    	showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
                    	
                    }
        	
        	         
        	
        		   }
        	
        	   }
		         
    /**
     * current_selection remembers the most recent start tag that is ANSWER, SERVERNAME or TOKEN.
     * Each following text event writes to that tag's target: ANSWER and SERVERNAME go to
     * preferences, and TOKEN goes only to memory. For a reply such as
     * <ANSWER>OK</ANSWER><TOKEN>t</TOKEN>, the ANSWER preference becomes "OK" and global_password
     * becomes "t".
     */
    public void parseInputStream(InputStream inputStream) throws Exception {
    	
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		SharedPreferences.Editor editor = preferences.edit();
    	
		String current_selection = null;
    	
		XmlPullParser parser = Xml.newPullParser();
  	  	// A null encoding lets the parser detect the charset from the XML declaration or the
  	  	// stream.
  	  	parser.setInput(inputStream, null);

  	  	int eventType = parser.getEventType();
  	  	  
  	  	while (eventType != XmlPullParser.END_DOCUMENT) {
  		
  	  		switch (eventType) {

  	  			case XmlPullParser.START_TAG:
  	  			
  	  				if (parser.getName().equalsIgnoreCase("ANSWER")) {
  	  					current_selection = "ANSWER";
  	  				}
  	  			
  	  			if (parser.getName().equalsIgnoreCase("SERVERNAME")) {
		  				current_selection = "SERVERNAME";
		  			}
  	  			
  	  			if (parser.getName().equalsIgnoreCase("TOKEN")) {
		  				current_selection = "TOKEN";
		  			}
  	  			
  	  			break;
  	  
  	  			case XmlPullParser.TEXT:
  	  				if (current_selection.equalsIgnoreCase("ANSWER")) {
  	  					editor.putString("ANSWER", parser.getText());
  	  					// commit writes synchronously, which is acceptable because this runs on
  	  					// the task's background thread.
  	  					editor.commit();
  	  				}
  	  				
  	  				if (current_selection.equalsIgnoreCase("SERVERNAME")) {
	  	  				editor.putString("SERVERNAME", parser.getText());
	  	  				editor.commit();	
	  	  				global_server_name = parser.getText();				
		  			}
  	  				
  	  				if (current_selection.equalsIgnoreCase("TOKEN")) {
		  					global_password =  parser.getText();
		  			}
  	  				
  	  			break;

  	  			case XmlPullParser.END_TAG:

  	  			break;

  	  		}

  	  		eventType = parser.next();
  	  	}
	}
    
    @Override
    public void onBackPressed(){
    	show_exit_alert();
    }
    
    /**
     * Shows a modal dialog that back cannot dismiss. Its only button closes it.
     */
    private void showAlert(String title, String message){

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
    	 
        dlgAlert.setMessage(message);
        dlgAlert.setTitle(title);
        dlgAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				//dismiss the dialog 
			  }
		});
			         
		dlgAlert.setCancelable(false);
		dlgAlert.create().show();

    }
    
    // reads a reply to its end; nothing in it is used
    public static void consumeReply(InputStream inputStream) throws Exception {
    		    
    	// Parsing to END_DOCUMENT reads the whole reply before the connection is dropped. A
    	// malformed reply throws to the caller.
    	XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, null);

		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {

				case XmlPullParser.START_TAG:
					
				if (parser.getName().contains("task")) {
				}
				
				break;

				case XmlPullParser.TEXT:
				
				break;

				case XmlPullParser.END_TAG:
				
				break;
			}

			eventType = parser.next();
		}

	}
    
    /**
     * Confirms leaving the screen. OK clears both in-memory credentials and finishes the activity,
     * while Cancel only closes the dialog.
     */
    private void show_exit_alert(){
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(getResources().getString(R.string.confirmation));
        myAlertDialog.setMessage(getResources().getString(R.string.exit_alert));
        
        myAlertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface arg0, int arg1) {

				global_user_name = "";
				global_password = "";
				finish();
			   
		   }
		});
        
        myAlertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
 		   public void onClick(DialogInterface arg0, int arg1) {
 		   
 		   }
 		});
        
        myAlertDialog.show();
        
        }
    
    /**
     * Shown on first launch. OK keeps the user on this screen and Exit finishes the activity.
     */
    private void show_firstrun_alert(){
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
        myAlertDialog.setTitle(getResources().getString(R.string.info));
        myAlertDialog.setMessage(getResources().getString(R.string.first_run_message));
        
        myAlertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface arg0, int arg1) {

		   }
		});
        
        myAlertDialog.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
 		   public void onClick(DialogInterface arg0, int arg1) {
 		   
 			  finish();
 		   }
 		});
        
        myAlertDialog.show();
        
        }
    
    /**
     * Returns true as soon as any network reported by getAllNetworkInfo is CONNECTED. If none is,
     * or the service is null, it shows the no-connection alert and returns false.
     */
    public boolean hasActiveInternetConnection() {
        
    	ConnectivityManager cm =
    		(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (cm != null) {
    		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
    		if (netInfo != null) 
    			for (int i=0; i<netInfo.length; i++) 
    				if (netInfo[i].getState()==NetworkInfo.State.CONNECTED) {
    				return true;
    			}
    		}
    		
    		showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
            return false;
    	
     }
    
    /**
     * Sets the connectivity_ flags listed below back to true and connection_error back to null, so
     * a new request starts with no recorded failure. The version number parsed at the start is not
     * used.
     */
    public static void resetConnectivity() {
    	
    	String currentapiVersion = android.os.Build.VERSION.RELEASE;
	    int myversion = Integer.parseInt(currentapiVersion.split("\\.")[0]);
	    
	    connectivity_login = true;
	     
		connectivity_timezone = true;
		 
		connectivity_registration = true;
		 
		connectivity_search = true;
		 
		connectivity_noprogresssearch = true;
		   
		connectivity_emptytrash = true;
		
		connectivity_delete = true;
		
		connectivity_flag = true;
		
		connectivity_folderdelete = true;
		
		connectivity_foldermove = true;
		
		connectivity_folderrename = true;
		
		connectivity_foldercreate = true;
		
		connectivity_messageattachment = true;
		
		connectivity_messageview = true;
		
		connectivity_messagedecryptview = true;
		
		connectivity_messagedelete = true;
		 
		connection_error = null;
		
		connectivity_folderlist = true;
	    
    }
    
	/**
	 * Pins the screen to the orientation it currently shows: rotation 0 gives portrait, 90
	 * landscape, 180 reverse portrait, and any other value (270) reverse landscape.
	 */
	@SuppressLint("NewApi")
	public void lockOrientation() {
	    WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    int rotation = display.getRotation();
	    int request;
	    switch (rotation) {
	    case Surface.ROTATION_0:
	        request = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        break;
	    case Surface.ROTATION_90:
	        request = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        break;
	    case Surface.ROTATION_180:
	        request = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	        break;
	    default:
	        request = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    }
	    setRequestedOrientation(request);
	}
	
	public void unlockOrientation() {
	    // UNSPECIFIED hands orientation back to the system and the sensor.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * Masks screenLayout down to its size bits, so LARGE and XLARGE screens return true and SMALL
	 * or NORMAL screens return false.
	 */
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
    private boolean validMail(String EmailString) {
        Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher emailMatcher = emailPattern.matcher(EmailString);
         return emailMatcher.matches();
        }
    
 
}
