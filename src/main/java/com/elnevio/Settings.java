/*
 * Implements the account settings screen: it loads the user's alert and receipt flags, alternate
 * email, SMS number and language from the server, shows them, and sends each change back. Every
 * server call is a form-encoded POST over HTTPS to the host stored under the SERVERNAME
 * preference. Each call is made by a method that one of the private AsyncTask classes runs off the
 * UI thread. The XML reply is parsed into MainActivity's static fields or into default
 * SharedPreferences keys, which the task's onPostExecute reads to fill views or to choose a
 * success or error alert. The profile load runs first, then sets LoadComplete, which gates the
 * checkbox listeners, and then starts the language load. An idle timer, restarted on each user
 * interaction, returns to MainActivity after MainActivity.session_timeout_mins minutes.
 */
package com.elnevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.xmlpull.v1.XmlPullParser;

public class Settings extends Activity {
	ProgressDialog dialog;
	Context context;
	/**
	 * False until the profile task has pushed the server's values into the checkboxes. The four
	 * checkbox listeners test it, so the setChecked calls made while loading do not send requests
	 * back to the server.
	 */
	Boolean LoadComplete=false;
	
	/**
	 * Holds the wait dialog of the task started last: every task's onPreExecute assigns a new
	 * dialog here, and its onPostExecute dismisses whatever this field then holds.
	 */
	ProgressDialog progressDialog;

	/**
	 * Assigned only in onDestroy, where the instance is fetched with getInstance so its running
	 * work can be stopped and the helper disposed.
	 */
	private SamsungIapHelper mSamsungIapHelper = null;
	/**
	 * The same mode value goes to the helper's getInstance and, as the IapMode extra, to both
	 * purchase screens started from this activity.
	 */
	private static final int IAP_MODE = 0;
	/**
	 * Sent unchanged as the ItemGroupId extra to both purchase screens.
	 */
	private static final String ITEM_GROUP_ID = "100000102157";
	/**
	 * Sent as the ItemId extra to PurchaseOneItem only; the ItemsInboxList intent carries no item
	 * id.
	 */
	private static final String ITEM_ID = "000001010436";
	
	/**
	 * Runs _idleRunnable on the UI thread after the idle delay. delayedIdle keeps at most one
	 * pending post, and onDestroy removes it.
	 */
	Handler _idleHandler = new Handler();
	/**
	 * Fires only when no user interaction has restarted the countdown for the whole delay, and
	 * then sends the user back to MainActivity.
	 */
	Runnable _idleRunnable = new Runnable() {
          @Override
          public void run() {
        	  ForceLogoutAlert(getResources().getString(R.string.invalid_token_heading),getResources().getString(R.string.login_timeout));
          }
      };
      
      @Override
      protected void onDestroy() {
    	  // The helper is looked up here rather than kept from onCreate; a null result skips the
    	  // stop and dispose calls.
    	  mSamsungIapHelper = SamsungIapHelper.getInstance(this, IAP_MODE);

  		if (mSamsungIapHelper != null) {
  			mSamsungIapHelper.stopRunningTask();
  			mSamsungIapHelper.dispose();
  		}
  		
  		// Once this screen is gone its timeout must not send the user back to the login.
  		_idleHandler.removeCallbacks(_idleRunnable);
  		super.onDestroy();
      }
      /**
       * Leaves the settings screen for MainActivity. FLAG_ACTIVITY_CLEAR_TOP closes any activities
       * stacked above an existing MainActivity in the task, so the user lands on that screen
       * rather than a fresh copy on top of this one.
       */
      private void ForceLogoutAlert(String title,String message)
  	{
  		
  		Intent intent = new Intent(getBaseContext(),
  				MainActivity.class);
  		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		startActivity(intent);
  		// finish is still needed: when MainActivity is not below this screen in the task,
  		// CLEAR_TOP has nothing to remove and this activity would otherwise stay in the back
  		// stack.
  		finish();
  		
  	    
  	}
      
      /**
       * The platform calls this for each touch, key or trackball event dispatched to this
       * activity, so any input restarts the full idle countdown from zero.
       */
      @Override
      public void onUserInteraction() {
          super.onUserInteraction();
          //Reset the timer on user interaction...
          delayedIdle(MainActivity.session_timeout_mins);
      }

      /**
       * Converts minutes to milliseconds in int arithmetic: 15 minutes gives 15 * 1000 * 60 =
       * 900000 ms. Removing the pending runnable first keeps a single timeout, always measured
       * from the latest call. Products above Integer.MAX_VALUE, that is more than 35791 minutes,
       * overflow.
       */
      private void delayedIdle(int delayMinutes) {
          _idleHandler.removeCallbacks(_idleRunnable);
          _idleHandler.postDelayed(_idleRunnable, (delayMinutes * 1000 * 60));
      }
	
	/**
	 * Builds the screen, starts the idle timer and the profile load, and attaches a listener to
	 * every button and checkbox. The listeners only validate input, open dialogs or start tasks
	 * and activities; all network work happens inside the AsyncTask classes below.
	 */
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        // Must come before setContentView, because window features cannot be requested once
	        // the content has been set.
	        requestWindowFeature(Window.FEATURE_NO_TITLE); 
	        setContentView(R.layout.settings);
	        
			
			ImageButton back_button=(ImageButton)findViewById(R.id.btn_back);
			ImageButton message_list_button=(ImageButton)findViewById(R.id.btn_msglist);
			ImageButton compose_button=(ImageButton)findViewById(R.id.btn_compose);
			ImageButton folder_button=(ImageButton)findViewById(R.id.btn_folderlist);
			
			
			CheckBox setalertcheck = (CheckBox) findViewById(R.id.CheckBoxEmailAlerts);
			CheckBox setemailrecieptcheck = (CheckBox) findViewById(R.id.CheckBoxEmailReciepts);
			
			CheckBox setsmsalertcheck = (CheckBox) findViewById(R.id.CheckBoxSmsAlerts);
			CheckBox setsmsrecieptcheck = (CheckBox) findViewById(R.id.CheckBoxSmsReciept);
			// Read from MainActivity, the same source onUserInteraction uses, so the first
			// countdown and every restarted one have the same length.
			int delay_minutes=MainActivity.session_timeout_mins;
			
			// Starts the countdown at once, so the screen also times out if the user never touches
			// it.
			delayedIdle(delay_minutes);
			
			
			Button btn_change_pass=(Button)findViewById(R.id.Changepass);
			Button btn_change_email=(Button)findViewById(R.id.btnChangeEmail);
			Button btn_change_sms=(Button)findViewById(R.id.btnChangeSms);
			Button btn_subscribe_email=(Button)findViewById(R.id.btnSubscribe);
			Button btn_change_pass_submit=(Button)findViewById(R.id.btn_change_pass_submit);
			
			Button btn_subscribe = (Button) findViewById(R.id.subscribe);
			Button btn_already_subscribe = (Button) findViewById(R.id.subscription_history);
			
			//get the current alert and receipt settings and put them into the checkboxes
			new try_get_current_user_profile_async().execute("");

			// Email receipt flag: once loading is done, checking sends Y and unchecking sends N.
			// While LoadComplete is false neither branch runs, so the value set by the profile
			// task is not echoed to the server.
			setemailrecieptcheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		           if(isChecked&&LoadComplete)
		           {
		        	   new try_subscribe_email_reciept_async().execute("Y");
		        	 
		           }
		           else if(!isChecked&&LoadComplete)
		           {
		        	   new try_subscribe_email_reciept_async().execute("N");
		        	 
		           }
		              
		        }
		    });	
			
			// Alternate email alert flag, with the same Y or N rule and load gate. It uses the
			// same task as the subscribe confirmation dialog, so both paths write the same server
			// setting.
			setalertcheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		           if(isChecked&&LoadComplete)
		           {
		        	   new try_subscribe_alternate_email_async().execute("Y");
		        	   
		           }
		           else if(!isChecked&&LoadComplete)
		           {
		        	   
		        	   new try_subscribe_alternate_email_async().execute("N");
		        	   
		           }
		              
		        }
		    });	
			
			// The alternate email field is sent exactly as typed; try_change_alternate_email_async
			// reports the server's answer or its error lines.
			btn_change_email.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					EditText txtAlternateEmail = (EditText) findViewById(R.id.txtAlternateEmail);
					String txtAlternateEmail_text=txtAlternateEmail.getText().toString();
					new try_change_alternate_email_async().execute(txtAlternateEmail_text);
				    
				}
			});
			
			//sms
			
			setsmsrecieptcheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		        // SMS receipt flag, following the same Y or N rule and LoadComplete gate as the
		        // email checkboxes.
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		           if(isChecked&&LoadComplete)
		           {
		        	   new try_subscribe_sms_reciept_async().execute("Y");
		        	 
		           }
		           else if(!isChecked&&LoadComplete)
		           {
		        	   new try_subscribe_sms_reciept_async().execute("N");
		        	 
		           }
		              
		        }
		    });	
			
			setsmsalertcheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {

		        // SMS alert flag, gated the same way and sent through
		        // try_subscribe_sms_alert_async.
		        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		           if(isChecked&&LoadComplete)
		           {
		        	   new try_subscribe_sms_alert_async().execute("Y");
		        	   
		        	   
		           }
		           else if(!isChecked&&LoadComplete)
		           {
		        	   new try_subscribe_sms_alert_async().execute("N");
		        	  
		           }
		              
		        }
		    });	
			// Reads textSmsNumber as typed; ChangeSMSNumber places the literal 00 before it when
			// building the request.
			btn_change_sms.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					EditText txtSMSNumber = (EditText) findViewById(R.id.textSmsNumber);
					String txtSMSNumber_text=txtSMSNumber.getText().toString();
					new try_change_sms_number_async().execute(txtSMSNumber_text);
				    
				}
			});
			
			// The confirmation dialog opens only when the alternate email field has text. With an
			// empty field an error alert is shown and no request is started.
			btn_subscribe_email.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					EditText txtAlternateEmail = (EditText) findViewById(R.id.txtAlternateEmail);
					String txtAlternateEmail_text=txtAlternateEmail.getText().toString();
				    if(txtAlternateEmail_text.length()>0)
				    {
				    	SubscribeUnsubscribeAlert();
				    }
				    else
				    {
				    	showAlert(getResources().getString(R.string.error),getResources().getString(R.string.fields_not_filled));
				    }
				}
			});

			// Back only closes this screen; onDestroy then removes the pending idle timeout.
			back_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					finish();

				}
			});
			//compose, folder and message list buttons
			message_list_button.setOnClickListener(new View.OnClickListener() {
				// This button and the two after it start another screen without finishing this
				// one, so the settings screen stays in the back stack below it.
				public void onClick(View v) {
					Intent myIntent = new Intent(Settings.this,MailListActivity.class);
					startActivity(myIntent);
					
					

				}
			});
			compose_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent = new Intent(Settings.this,ComposeActivity.class);
					startActivity(myIntent);
					
					

				}
			});
			folder_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent myIntent = new Intent(Settings.this,FolderListActivity.class);
					startActivity(myIntent);
					
					

				}
			});
			
			// Both checks run one after another, so an empty field that also differs from its
			// repeat shows two alerts. The request starts only when neither check set error_flag.
			// Example: old a, new b, repeat c gives only the mismatch alert; old empty, new b,
			// repeat b gives only the empty-field alert.
			btn_change_pass_submit.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					EditText old_password = (EditText) findViewById(R.id.old_password);
					EditText new_password = (EditText) findViewById(R.id.new_password);
					EditText repeat_new_password = (EditText) findViewById(R.id.repeat_new_password);
					
					Boolean error_flag=false;
					
					String old_password_text=old_password.getText().toString();
					String new_password_text=new_password.getText().toString();
					String repeat_new_password_text=repeat_new_password.getText().toString();
					//check if empty
					
					if(old_password_text.length()==0||new_password_text.length()==0||repeat_new_password_text.length()==0)
					{
						
						showAlert(getResources().getString(R.string.error),getResources().getString(R.string.fields_not_filled));
						error_flag=true;
					}
					//check if passwords match
					if(!new_password_text.equals(repeat_new_password_text))
					{
						showAlert(getResources().getString(R.string.error),getResources().getString(R.string.passwords_dont_match));
						error_flag=true;
					}
					if(error_flag==false)
					{
						// Passes the old password first and the new one second, the order in which
						// try_change_password_async hands them to ChangePassword.
						new try_change_password_async().execute(old_password_text,new_password_text);
					}
					
					
				    
				}
			});
			
			// Toggles the password form: VISIBLE becomes GONE, and GONE or INVISIBLE becomes
			// VISIBLE.
			btn_change_pass.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					LinearLayout Changepass_layout = (LinearLayout) findViewById(R.id.Changepass_layout);
					if(Changepass_layout.getVisibility()==View.VISIBLE)
					{
						Changepass_layout.setVisibility(View.GONE);
					}
					else
					{
						Changepass_layout.setVisibility(View.VISIBLE);
					}
					

					
				    
				}
			});
			// Opens PurchaseOneItem with the group id, item id and mode as extras.
			btn_subscribe.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					Intent	mIntent = new Intent(Settings.this, PurchaseOneItem.class);	// Purchasing screen
					mIntent.putExtra("ItemGroupId", ITEM_GROUP_ID);
					mIntent.putExtra("ItemId", ITEM_ID);
					mIntent.putExtra("IapMode", IAP_MODE);
					startActivity(mIntent);
					
				}
			});
			
			// Opens ItemsInboxList with the group id and mode only.
			btn_already_subscribe.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					Intent	mIntent = new Intent(Settings.this, ItemsInboxList.class);
					mIntent.putExtra("ItemGroupId", ITEM_GROUP_ID);
					mIntent.putExtra("IapMode", IAP_MODE);
					startActivity(mIntent);
					
				}
			});
			
			
	   




	}
	/**
	 * Runs on the calling thread, which in the shown code is the profile task's doInBackground. It
	 * posts the login and password held in MainActivity's globals to kmgetuserprofile.php on the
	 * SERVERNAME host and passes the reply to parseInputStream_getuserprofile. A failure while
	 * writing the body is caught and logged; a failure when opening the reply or parsing it
	 * propagates to the caller.
	 */
	public void GetUserProfile() throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		String current_user_password=MainActivity.global_password;
		String password=current_user_password;
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmgetuserprofile.php");
		 
		

		 // URLEncoder makes each value form-safe, so a login of a b is sent as a+b. After encoding
		 // the string is plain ASCII, so the byte count taken below equals its length.
		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8");
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 // Connecting and reading each time out after 50000 ms, that is 50 seconds.
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 // Declares the exact body length before connecting. For login a and password b the body
		 // login=a&password=b is 18 bytes, and that same string is written below.
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     // Added only when the API level is above HONEYCOMB_MR2. The HTTP header asks the
       	     // server to close the connection after this reply.
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		// getOutputStream connects and starts the POST; PrintWriter buffers the text until it is
		// closed.
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			// close flushes the buffered body onto the connection. writer stays null only when
			// getOutputStream threw, so the else branch records the failure in connection_error
			// for the task's onPostExecute to report.
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        // Opening the reply completes the request; this throws when the server cannot be reached
        // or answers with an HTTP error status.
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_getuserprofile(newinputstream);
    }
	/**
	 * Walks the XML reply with a pull parser and copies the text of six setting elements into
	 * MainActivity's static fields. Tag names are matched with contains, so a tag such as
	 * XEMAILALERT also counts as EMAILALERT. ANSWER is recognised, but its text matches no branch
	 * below and is dropped.
	 */
	public void parseInputStream_getuserprofile(InputStream inputStream) throws Exception
	{
		String current_selection=null;
		
			XmlPullParser parser = Xml.newPullParser();
				
			// A value the reply leaves empty must not keep the previous account's.
			MainActivity.email_alert=MainActivity.email_reciept=MainActivity.alternate_email="";
			MainActivity.sms_alert=MainActivity.sms_reciept=MainActivity.sms_number="";
		    // A null encoding lets the parser take the encoding from the XML declaration or use
		    // its default.
		    parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
    		
            // current_selection is null until a matching start tag has been seen. It is kept
            // across end tags and unknown tags, so every text event goes to the last matched name;
            // whitespace-only text (an indented reply) is skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
               if(eventType == XmlPullParser.START_DOCUMENT) {
                   
               } else if(eventType == XmlPullParser.START_TAG) {
                   // These checks are not chained with else, so when a name contains more than one
                   // key, the last matching check decides the selection.
                   if(parser.getName().contains("ANSWER"))
				   {
					   current_selection="ANSWER";
				   }
                   if(parser.getName().contains("EMAILALERT"))
				   {
					   current_selection="EMAILALERT";
				   }
                   if(parser.getName().contains("EMAILRECEIPT"))
				   {
					   current_selection="EMAILRECEIPT";
				   }
                   if(parser.getName().contains("OTHEREMAIL"))
				   {
					   current_selection="OTHEREMAIL";
				   }
                   if(parser.getName().contains("SMSALERT"))
				   {
					   current_selection="SMSALERT";
				   }
                   if(parser.getName().contains("SMSRECEIPT"))
				   {
					   current_selection="SMSRECEIPT";
				   }
                   if(parser.getName().contains("SMSNUMBER"))
				   {
					   current_selection="SMSNUMBER";
				   }
                   
               } else
            	   if( eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
            		   
            		   //do stuff based on current selection
            		   if(current_selection.equalsIgnoreCase("EMAILALERT"))
            		   {
            			   // Each matching text event replaces the field, so the last text seen
            			   // under a tag wins. The profile task later treats Y or y here as a
            			   // checked box.
            			   MainActivity.email_alert=parser.getText();
            		   }
                	   if(current_selection.equalsIgnoreCase("EMAILRECEIPT"))
            		   {
            			   MainActivity.email_reciept=parser.getText();
            		   }
                	   if(current_selection.equalsIgnoreCase("OTHEREMAIL"))
            		   {
            			   MainActivity.alternate_email=parser.getText();
            		   }
                	   if(current_selection.equalsIgnoreCase("SMSALERT"))
            		   {
            			   MainActivity.sms_alert=parser.getText();
            		   }
                	   if(current_selection.equalsIgnoreCase("SMSRECEIPT"))
            		   {
            			   MainActivity.sms_reciept=parser.getText();
            		   }
                	   if(current_selection.equalsIgnoreCase("SMSNUMBER"))
            		   {
            			   MainActivity.sms_number=parser.getText();
            			  
            		   }
               } 
            
              // END_TAG and other events match no branch and leave current_selection unchanged.
              eventType = parser.next();
            }
	}
	/**
	 * Returns false and shows the no-connection alert when there is no active network, or it is
	 * not available, or it is not connected; otherwise returns true.
	 */
	private boolean checkInternetConnection() {
		// get Connectivity Manager object to check connection
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		   boolean isInternetPresent = true;

		      // Checking for no data network
		      if (conMgr.getActiveNetworkInfo() == null ||
		              !conMgr.getActiveNetworkInfo().isAvailable() ||
		              !conMgr.getActiveNetworkInfo().isConnected()) {
		           isInternetPresent = false;
		           showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
		      }

		    

		return isInternetPresent;
	}
	/**
	 * Shows a modal alert with a single OK button. setCancelable(false) means the back key does
	 * not close it; only OK does.
	 */
	private void showAlert(String title,String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
				this);

		dlgAlert.setMessage(message);
		dlgAlert.setTitle(title);
		dlgAlert.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						// Do nothing, dismiss

					}
				});

		dlgAlert.setCancelable(false);
		dlgAlert.create().show();

	}
	/**
	 * Same POST as GetUserProfile, sent to kmgetlanguage.php. The reply goes to
	 * parseInputStream_getlang, which sets MainActivity.current_language, and failures are handled
	 * the same way.
	 */
	public void GetLanguage() throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		String current_user_password=MainActivity.global_password;
		String password=current_user_password;
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmgetlanguage.php");
		 
		

		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8");
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_getlang(newinputstream);
    }
	/**
	 * Keeps only the text that follows a tag whose name contains LANGUAGE. Text under ANSWER is
	 * read, but ANSWER does not contain LANGUAGE, so it is ignored. Unlike the profile parser,
	 * this one does not reset the field first.
	 */
	public void parseInputStream_getlang(InputStream inputStream) throws Exception
	{
		String current_selection=null;
		
			XmlPullParser parser = Xml.newPullParser();
				
			
		    parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
    		
            // current_selection is null until a matching start tag has been seen, and it is kept
            // across end tags. Text after LANGUAGE is credited to it; whitespace-only text is skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
               if(eventType == XmlPullParser.START_DOCUMENT) {
                   
               } else if(eventType == XmlPullParser.START_TAG) {
                   if(parser.getName().contains("ANSWER"))
				   {
					   current_selection="ANSWER";
				   }
                   // Checked after ANSWER, so a name containing both keys ends up as LANGUAGE.
                   if(parser.getName().contains("LANGUAGE"))
				   {
					   current_selection="LANGUAGE";
				   }
                   
               } else
            	   if( eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
            		   
            		   //do stuff based on current selection
                	   if(current_selection.contains("LANGUAGE"))
            		   {
            			   // A later text event overwrites it. The language task maps values
            			   // containing EN, HI or IT to a display name.
            			   MainActivity.current_language=parser.getText();
            		   }
               } 
            
              eventType = parser.next();
            }
	}
	/**
	 * Sends the typed old password as the password field and the new one as newpassword, taking
	 * only the login from MainActivity's globals. parseInputStream_change_pass receives the new
	 * password so it can store it in MainActivity.global_password when the answer is OK.
	 */
	public void ChangePassword(String oldpassword,String newpassword) throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmpasswordchange.php");
		 
		

		 // Example: login a, old x and new y give the body login=a&password=x&newpassword=y.
		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(oldpassword, "UTF-8") + "&newpassword=" + URLEncoder.encode(newpassword, "UTF-8");
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_change_pass(newinputstream,newpassword);
    }
	
	/**
	 * Posts the alternate email as otheremail to kmsetotheremail.php with the stored credentials.
	 * parseInputStream_change_email writes the outcome to EMAILCHANGEANSWER and EMAILCHANGE_ERROR.
	 */
	public void ChangeAlternateEmail(String alternate_email) throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		String current_user_password=MainActivity.global_password;
		String password=current_user_password;
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmsetotheremail.php");
		 
		

		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&otheremail=" + URLEncoder.encode(alternate_email, "UTF-8");
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_change_email(newinputstream);
    }
	
	/**
	 * Same flow as ChangeAlternateEmail, sent to kmsetsmsnumber.php and parsed by the same method.
	 * Its outcome therefore lands in the EMAILCHANGE keys, which try_change_sms_number_async
	 * reads.
	 */
	public void ChangeSMSNumber(String sms_number) throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		String current_user_password=MainActivity.global_password;
		String password=current_user_password;
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmsetsmsnumber.php");
		 
		

		 // The literal 00 is placed, unencoded, before the encoded number: a typed 12345 is sent
		 // as smsnumber=0012345.
		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&smsnumber=00" + URLEncoder.encode(sms_number, "UTF-8");
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_change_email(newinputstream);
    }
	
	/**
	 * Posts emailalert with the Y or N given by the caller to kmsetemailalert.php.
	 * parseInputStream_subscribe_email stores the reply under EMAILSETANSWER and EMAILSET_ERROR.
	 */
	public void SubscribeAlternateEmail(String yes_or_no) throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		String current_user_password=MainActivity.global_password;
		String password=current_user_password;
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmsetemailalert.php");
		 
		

		 // yes_or_no is appended without URLEncoder. The shown callers pass only Y or N, which
		 // need no encoding and keep the fixed length count exact.
		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&emailalert="+ yes_or_no;
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_subscribe_email(newinputstream);
    }
	
	/**
	 * Same as SubscribeAlternateEmail, but it posts the emailreceipt field to
	 * kmsetemailreceipt.php.
	 */
	public void SubscribeAlternateEmailReciept(String yes_or_no) throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		String current_user_password=MainActivity.global_password;
		String password=current_user_password;
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmsetemailreceipt.php");
		 
		

		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&emailreceipt="+ yes_or_no;
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_subscribe_email(newinputstream);
    }
	/**
	 * Posts the smsalert field to kmsetsmsalert.php. Its reply is stored under the same EMAILSET
	 * keys that the email subscription calls use.
	 */
	public void SubscribeSmsAlert(String yes_or_no) throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		String current_user_password=MainActivity.global_password;
		String password=current_user_password;
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmsetsmsalert.php");
		 
		

		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&smsalert="+ yes_or_no;
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_subscribe_email(newinputstream);
    }
	
	/**
	 * Posts the smsreceipt field to kmsetsmsreceipt.php and parses the reply into the same
	 * EMAILSET keys.
	 */
	public void SubscribeSmsReciept(String yes_or_no) throws Exception
	{
		
		SharedPreferences preferences_rw = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		
		
		
		String server_name=preferences_rw.getString("SERVERNAME", "");
		String current_user_name=MainActivity.global_user_name;
		String current_user_password=MainActivity.global_password;
		String password=current_user_password;
		String login=current_user_name;
		
		URL list_url = new URL("https://"+server_name+"/kmsetsmsreceipt.php");
		 
		

		 String urlParameters = "login="
					+ URLEncoder.encode(login, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8") + "&smsreceipt="+ yes_or_no;
		 
		 
		 HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
		 list_conn.setConnectTimeout(50000);
		 list_conn.setReadTimeout(50000);
		 list_conn.setDoOutput(true);
		 list_conn.setRequestMethod("POST");
		 list_conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
		 list_conn.setRequestProperty("Content-Type",
				 "application/x-www-form-urlencoded"); 
		// send the request
         if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
       	     list_conn.setRequestProperty("Connection", "close");
        }
        PrintWriter writer = null;
    
        try
        {
		writer = new PrintWriter(list_conn.getOutputStream());
        writer.print(urlParameters);
        }
        catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("Caught ArrayIndexOutOfBoundsException: "
					+ e.getMessage());
		}
		catch (IOException e) {
			// catch any io errors here
			System.err.println("Caught IOException: " + e.getMessage());
		} finally {
			if (writer != null) {
				writer.close();
			} else {
				MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
				
			}
		}
        
        
        InputStream newinputstream=list_conn.getInputStream();
       
        parseInputStream_subscribe_email(newinputstream);
    }
	
	/**
	 * Reads the password-change reply. ANSWER text is saved as PASSCHANGEANSWER, and when it
	 * contains OK the new password replaces MainActivity.global_password, so later requests send
	 * it. ERROR text goes through processPassChangeErrors into PASSCHANGE_ERROR. Example:
	 * <ANSWER>OK</ANSWER> stores OK and updates the global.
	 */
	public void parseInputStream_change_pass(InputStream inputStream,String newpass) throws Exception
	{
		String current_selection=null;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = preferences.edit();
		
			XmlPullParser parser = Xml.newPullParser();
				
			
		    parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
    		
    		// This blank value is written only if the same editor is committed later, which
    		// happens when ANSWER text arrives.
    		editor.putString("REGISTRATION_ERROR", "");
            // current_selection is null until the first matching start tag, so text other than
            // whitespace must not come before one. The selection is not cleared at end tags, so
            // later text is credited to the last matched tag; whitespace-only text is skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
               if(eventType == XmlPullParser.START_DOCUMENT) {
                   
               } else if(eventType == XmlPullParser.START_TAG) {
            	   
                   // Chained with else, so a name containing both ANSWER and ERROR counts as
                   // ANSWER.
                   if(parser.getName().contains("ANSWER"))
				   {
					   current_selection="ANSWER";
					  
				   }
                   else if(parser.getName().contains("ERROR"))
                   {
                	   current_selection="ERROR";
					  
                   }
                   
               } else
            	   if( eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                	   if(current_selection.contains("ANSWER"))
                	   {
                		   editor.putString("PASSCHANGEANSWER", parser.getText());
                           // commit writes synchronously, so onPostExecute, which runs after this
                           // method returns, already sees the stored answer.
                           editor.commit();
                           if(parser.getText().contains("OK"))
                           {
                        	   MainActivity.global_password=newpass;
                           }
                		   
                	   }
                   // Not chained to the ANSWER test, but current_selection holds a single value,
                   // so at most one of the two branches runs for each text event.
                   if(current_selection.contains("ERROR"))
                   {
                	   processPassChangeErrors(parser.getText());
                   }
               } 
            
              eventType = parser.next();
            }
	
	}
	/**
	 * Same structure as the password parser, used for both the alternate email and the SMS number
	 * replies. ANSWER text goes to EMAILCHANGEANSWER, and ERROR text goes through
	 * processEmailChangeErrors into EMAILCHANGE_ERROR.
	 */
	public void parseInputStream_change_email(InputStream inputStream) throws Exception
	{
		String current_selection=null;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = preferences.edit();
		
			XmlPullParser parser = Xml.newPullParser();
				
			
		    parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
    		
    		// As in the password parser, this blank is stored only if an ANSWER text later commits
    		// this editor.
    		editor.putString("REGISTRATION_ERROR", "");
            while (eventType != XmlPullParser.END_DOCUMENT) {
               if(eventType == XmlPullParser.START_DOCUMENT) {
                   
               } else if(eventType == XmlPullParser.START_TAG) {
            	   
                   if(parser.getName().contains("ANSWER"))
				   {
					   current_selection="ANSWER";
					  
				   }
                   else if(parser.getName().contains("ERROR"))
                   {
                	   current_selection="ERROR";
					  
                   }
                   
               } else
            	   if( eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
            		   if(current_selection.equalsIgnoreCase("ANSWER"))
                	   {
                		   editor.putString("EMAILCHANGEANSWER", parser.getText());
                           editor.commit();
                		   
                	   }
                   if(current_selection.contains("ERROR"))
                   {
                	   processEmailChangeErrors(parser.getText());
                   }
               } 
            
              eventType = parser.next();
            }
	
	}
	/**
	 * Shared by all four subscription calls. ANSWER text goes to EMAILSETANSWER, and ERROR text
	 * goes through processEmailSetErrors into EMAILSET_ERROR.
	 */
	public void parseInputStream_subscribe_email(InputStream inputStream) throws Exception
	{
		String current_selection=null;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = preferences.edit();
		
			XmlPullParser parser = Xml.newPullParser();
				
			
		    parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
    		
    		editor.putString("REGISTRATION_ERROR", "");
            while (eventType != XmlPullParser.END_DOCUMENT) {
               if(eventType == XmlPullParser.START_DOCUMENT) {
                   
               } else if(eventType == XmlPullParser.START_TAG) {
            	   
                   if(parser.getName().contains("ANSWER"))
				   {
					   current_selection="ANSWER";
					  
				   }
                   else if(parser.getName().contains("ERROR"))
                   {
                	   current_selection="ERROR";
					  
                   }
                   
               } else
            	   if( eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
            		   if(current_selection.equalsIgnoreCase("ANSWER"))
                	   {
                		   editor.putString("EMAILSETANSWER", parser.getText());
                           editor.commit();
                		   
                	   }
                   if(current_selection.contains("ERROR"))
                   {
                	   processEmailSetErrors(parser.getText());
                   }
               } 
            
              eventType = parser.next();
            }
	
	}
	/**
	 * Compares whole tag names, ignoring case, instead of testing for substrings. Besides ANSWER
	 * and ERROR it also stores ALERT text as EMAILSETALERT.
	 */
	public void parseInputStream_subscribe_email_check(InputStream inputStream) throws Exception
	{
		String current_selection=null;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		SharedPreferences.Editor editor = preferences.edit();
		
			XmlPullParser parser = Xml.newPullParser();
				
			
		    parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
    		
    		editor.putString("REGISTRATION_ERROR", "");
            while (eventType != XmlPullParser.END_DOCUMENT) {
               if(eventType == XmlPullParser.START_DOCUMENT) {
                   
               } else if(eventType == XmlPullParser.START_TAG) {
            	   
                   if(parser.getName().equalsIgnoreCase("ANSWER"))
				   {
					   current_selection="ANSWER";
					  
				   }
                   
                   // This if begins a new chain, so a tag named ANSWER, which matches neither
                   // ALERT nor ERROR, keeps the selection set just above.
                   if(parser.getName().equalsIgnoreCase("ALERT"))
					   current_selection="ALERT";
                   else if(parser.getName().equalsIgnoreCase("ERROR"))
                   {
                	   current_selection="ERROR";
					  
                   }
                   
               } else
            	   if( eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
            		   if(current_selection.equalsIgnoreCase("ANSWER"))
                	   {
                		   editor.putString("EMAILSETANSWER", parser.getText());
                           editor.commit();
                		   
                	   }
            		   if(current_selection.equalsIgnoreCase("ALERT"))
                	   {
                		   editor.putString("EMAILSETALERT", parser.getText());
                           editor.commit();
                		   
                	   }
                   if(current_selection.contains("ERROR"))
                   {
                	   processEmailSetErrors(parser.getText());
                   }
               } 
            
              eventType = parser.next();
            }
	
	}
	   /**
	    * Replaces a recognised server error phrase with the matching localised string, keeps any
	    * other text as sent, and appends the result after a newline to EMAILSET_ERROR. The phrases
	    * are tried in order and the first match wins. Example: after onPreExecute clears the key,
	    * errors A and B leave the value newline A newline B.
	    */
	   private void processEmailSetErrors(String error_message)
	   {
		   SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
		   SharedPreferences.Editor editor = preferences.edit();
		   // contains is case-sensitive, so a phrase is recognised anywhere in the text, but only
		   // in this exact upper-case spelling.
		   if(error_message.contains("PASSORD IS TOO SHORT"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_too_short);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE NUMBER"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_number);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE LETTER LOWERCASE"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_lowercase);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE LETTER UPPERCASE"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_uppercase);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE SIMBOL"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_symbol);
		   }
		   else if(error_message.contains("LOGIN OR PASSWORD ARE WRONG"))
		   {
			   error_message=getResources().getString(R.string.oldpassword_not_correct);
		   }
		   // The previous value is read through preferences, not the editor, so it only includes
		   // earlier errors that were committed, as each call does just below.
		   editor.putString("EMAILSET_ERROR", preferences.getString("EMAILSET_ERROR", "")+"\n"+error_message);
	
		   editor.commit();
		   
	}
	   /**
	    * Same phrase mapping as processEmailSetErrors, appending to EMAILCHANGE_ERROR, which the
	    * email and SMS number tasks show on failure.
	    */
	   private void processEmailChangeErrors(String error_message)
	   {
		   SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
		   SharedPreferences.Editor editor = preferences.edit();
		   if(error_message.contains("PASSORD IS TOO SHORT"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_too_short);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE NUMBER"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_number);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE LETTER LOWERCASE"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_lowercase);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE LETTER UPPERCASE"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_uppercase);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE SIMBOL"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_symbol);
		   }
		   else if(error_message.contains("LOGIN OR PASSWORD ARE WRONG"))
		   {
			   error_message=getResources().getString(R.string.oldpassword_not_correct);
		   }
		   editor.putString("EMAILCHANGE_ERROR", preferences.getString("EMAILCHANGE_ERROR", "")+"\n"+error_message);
	
		   editor.commit();
		   
	}
	   /**
	    * Same phrase mapping, appending to PASSCHANGE_ERROR, which the password task shows when
	    * the answer lacks OK.
	    */
	   private void processPassChangeErrors(String error_message)
	   {
		   SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
		   SharedPreferences.Editor editor = preferences.edit();
		   if(error_message.contains("PASSORD IS TOO SHORT"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_too_short);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE NUMBER"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_number);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE LETTER LOWERCASE"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_lowercase);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE LETTER UPPERCASE"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_uppercase);
		   }
		   else if(error_message.contains("PASSWORD MUST INCLUDE AT LEAST ONE SIMBOL"))
		   {
			   error_message=getResources().getString(R.string.reg_error_password_one_symbol);
		   }
		   else if(error_message.contains("LOGIN OR PASSWORD ARE WRONG"))
		   {
			   error_message=getResources().getString(R.string.oldpassword_not_correct);
		   }
		   editor.putString("PASSCHANGE_ERROR", preferences.getString("PASSCHANGE_ERROR", "")+"\n"+error_message);
	
		   editor.commit();
		   
	}
	   /**
	    * Asks whether to subscribe. The positive button sends Y and the negative button sends N,
	    * both through try_subscribe_alternate_email_async, the same task the alert checkbox uses.
	    * The Builder's default cancelable setting is kept, so closing the dialog with back sends
	    * nothing.
	    */
	   public void SubscribeUnsubscribeAlert()
	   {
		    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		 
		    alertDialog.setTitle(getResources().getString(R.string.confirmation));
		 
		    alertDialog.setMessage(getResources().getString(R.string.alternate_email_alerts_message));
		 
		   
		 
		    alertDialog.setPositiveButton(getResources().getString(R.string.subscribe_option), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            
		        	new try_subscribe_alternate_email_async().execute("Y");
		        }
		    });
		 
		    alertDialog.setNegativeButton(getResources().getString(R.string.unsubscribe_option), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            
		        	new try_subscribe_alternate_email_async().execute("N");
		        }
		    });
		 
		    alertDialog.show();
	   }
	   /**
	    * Runs ChangePassword off the UI thread with the old and new password. onPreExecute clears
	    * both PASSCHANGE keys, so onPostExecute reads only what this reply stored; an answer
	    * containing OK counts as success.
	    */
	   private class try_change_password_async extends AsyncTask<String, Void, String> {
			
			/**
			 * Built when the task object is created, on the UI thread that calls execute.
			 */
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Settings.this);
			/**
			 * Exceptions are printed and swallowed, and the fixed result is not read.
			 * onPostExecute learns the outcome from connection_error and the preference keys
			 * instead.
			 */
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					ChangePassword(u[0],u[1]);
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				// connection_error is set only when the request body could not be written. A later
				// failure, such as no reply, leaves it null and shows up instead as an empty
				// answer.
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					// isShowing guards this first dismiss; the finally block dismisses again
					// whether or not this step threw.
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					
					// Tested with contains, not equals, so any answer with OK in it hides the form
					// and reports success.
					if(preferences.getString("PASSCHANGEANSWER", "").contains("OK"))
					{
						LinearLayout Changepass_layout = (LinearLayout) findViewById(R.id.Changepass_layout);
						
							Changepass_layout.setVisibility(View.GONE);
					
						
						showAlert(getResources().getString(R.string.success),getResources().getString(R.string.password_change_success));
					}
					else
					{
						// Shows the collected error lines, each preceded by a newline. The message
						// is empty when the reply had no ERROR text.
						showAlert(getResources().getString(R.string.error),preferences.getString("PASSCHANGE_ERROR", ""));
					}
					
				}
				
			    
			}

			/**
			 * Runs on the UI thread before doInBackground, so the cleared keys are committed
			 * before the request starts.
			 */
			protected void onPreExecute() {
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.please_wait));
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("PASSCHANGEANSWER", "");
				editor.putString("PASSCHANGE_ERROR", "");
				editor.commit();
				
			}

		}
	   /**
	    * Started by the profile task once it has finished. It loads the language code and shows
	    * its display name in txt_current_lang.
	    */
	   private class try_get_current_lang_async extends AsyncTask<String, Void, String> {
			
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					GetLanguage();
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					TextView current_language = (TextView) findViewById(R.id.txt_current_lang);
					String current_language_full=getResources().getString(R.string.not_available);
					// Case-sensitive contains, tried in the order EN, HI, IT: EN shows English,
					// while en or any other value shows not_available. A value containing two
					// codes takes the first in that order.
					if(MainActivity.current_language.contains("EN"))
					{
						current_language_full=getResources().getString(R.string.select_language_options_english);
						
					}
					else if(MainActivity.current_language.contains("HI"))
					{
						current_language_full=getResources().getString(R.string.select_language_options_hindi);
						
					}
					else if(MainActivity.current_language.contains("IT"))
					{
						current_language_full=getResources().getString(R.string.select_language_options_italian);
						
					}
					
						
					
						current_language.setText(current_language_full);
				
					
					
				}
				
			    
			}

			/**
			 * Assigns its own dialog to progressDialog; the profile task has already dismissed its
			 * dialog before starting this one.
			 */
			protected void onPreExecute() {
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.please_wait));
				
			}

		}
	   /**
	    * Started from onCreate. It loads the profile, then copies the alternate email, the SMS
	    * number and the four Y/N flags into the views, opens the checkbox listeners by setting
	    * LoadComplete, and starts the language task.
	    */
	   private class try_get_current_user_profile_async extends AsyncTask<String, Void, String> {
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Settings.this);
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					GetUserProfile();
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					TextView txtAlternateEmail = (TextView) findViewById(R.id.txtAlternateEmail);
					TextView txtSMSNumber = (TextView) findViewById(R.id.textSmsNumber);
					CheckBox setalertcheck = (CheckBox) findViewById(R.id.CheckBoxEmailAlerts);
					CheckBox setemailrecieptcheck = (CheckBox) findViewById(R.id.CheckBoxEmailReciepts);
					
					CheckBox setsmsalertcheck = (CheckBox) findViewById(R.id.CheckBoxSmsAlerts);
					CheckBox setsmsrecieptcheck = (CheckBox) findViewById(R.id.CheckBoxSmsReciept);
					
					// These are empty strings when the reply lacked the elements, because the
					// parser resets the fields before reading.
					txtAlternateEmail.setText(MainActivity.alternate_email);
					txtSMSNumber.setText(MainActivity.sms_number);
					
					//email alerts enabled
					if(MainActivity.email_alert.equalsIgnoreCase("y"))
					{
						// Only Y or y checks a box; N, an empty value or any other text clears it.
						setalertcheck.setChecked(true);
					}
					else
						setalertcheck.setChecked(false);
					//email reciept enabled
					if(MainActivity.email_reciept.equalsIgnoreCase("y"))
					{
						setemailrecieptcheck.setChecked(true);
					}
					else
						setemailrecieptcheck.setChecked(false);
					
					//sms alerts enabled
					if(MainActivity.sms_alert.equalsIgnoreCase("y"))
					{
						setsmsalertcheck.setChecked(true);
					}
					else
						setsmsalertcheck.setChecked(false);
					//sms reciept enabled
					if(MainActivity.sms_reciept.equalsIgnoreCase("y"))
					{
						setsmsrecieptcheck.setChecked(true);
					}
					else
						setsmsrecieptcheck.setChecked(false);
					
					// Set only after the four setChecked calls. Each call fires a listener
					// registered in onCreate, and those listeners send nothing while this is
					// false, so filling the screen does not write the loaded values back to the
					// server.
					LoadComplete=true;
					// Started only now, as both tasks use the one progressDialog field.
					new try_get_current_lang_async().execute("");
					
				}
				
			    
			}

			protected void onPreExecute() {
				// Every task clears the no-connection flag first, so only its own failure shows.
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.getting_current_settings));
				
			}

		}
	   /**
	    * Sends the alternate email, then reports success from EMAILCHANGEANSWER or shows the
	    * EMAILCHANGE_ERROR lines.
	    */
	   private class try_change_alternate_email_async extends AsyncTask<String, Void, String> {
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Settings.this);
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					ChangeAlternateEmail(u[0]);
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					// "KO", in any case, means failure, and so does an empty answer, as left by
					// onPreExecute when the request fails.
					if(!preferences.getString("EMAILCHANGEANSWER", "").equalsIgnoreCase("KO") && preferences.getString("EMAILCHANGEANSWER", "").length()>0)
					{
					
						
						
						showAlert(getResources().getString(R.string.success),getResources().getString(R.string.othermail_change_success));
					}
					else
					{
						showAlert(getResources().getString(R.string.error),preferences.getString("EMAILCHANGE_ERROR", ""));
					}
					
				}
				
			    
			}

			protected void onPreExecute() {
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.please_wait));
				// Clearing both keys first makes an empty answer afterwards mean that no ANSWER
				// text was parsed in this run.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("EMAILCHANGEANSWER", "");
				editor.putString("EMAILCHANGE_ERROR", "");
				editor.commit();
				
			}

		}
	   /**
	    * Shares the EMAILCHANGE keys with the alternate email task, because ChangeSMSNumber parses
	    * its reply with the email-change parser; only the success message differs.
	    */
	   private class try_change_sms_number_async extends AsyncTask<String, Void, String> {
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Settings.this);
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					 ChangeSMSNumber(u[0]);
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					// An answer of "KO", in any case, counts as failure, and so does an empty
					// answer, as after a failed request.
					if(!preferences.getString("EMAILCHANGEANSWER", "").equalsIgnoreCase("KO") && preferences.getString("EMAILCHANGEANSWER", "").length()>0)
					{
					
						
						
						showAlert(getResources().getString(R.string.success),getResources().getString(R.string.smsno_change_success));
					}
					else
					{
						showAlert(getResources().getString(R.string.error),preferences.getString("EMAILCHANGE_ERROR", ""));
					}
					
				}
				
			    
			}

			protected void onPreExecute() {
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.please_wait));
				// The same reset as in the alternate email task, since both tasks read and write
				// these keys.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("EMAILCHANGEANSWER", "");
				editor.putString("EMAILCHANGE_ERROR", "");
				editor.commit();
				
			}

		}
	   
	   /**
	    * Sends the Y or N given to execute as the alternate email alert flag. It is used by the
	    * alert checkbox and by both buttons of the subscribe dialog.
	    */
	   private class try_subscribe_alternate_email_async extends AsyncTask<String, Void, String> {
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Settings.this);
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					SubscribeAlternateEmail(u[0]);
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					// "KO" or no answer counts as failure, the same rule as the email change.
					if(!preferences.getString("EMAILSETANSWER", "").equalsIgnoreCase("KO") && preferences.getString("EMAILSETANSWER", "").length()>0)
					{
					
						
						
						showAlert(getResources().getString(R.string.success),getResources().getString(R.string.othermail_subscribe_success));
					}
					else
					{
						showAlert(getResources().getString(R.string.error),preferences.getString("EMAILSET_ERROR", ""));
					}
					
				}
				
			    
			}

			protected void onPreExecute() {
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.please_wait));
				// Reset before each run, since processEmailSetErrors appends to EMAILSET_ERROR
				// rather than replacing it.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("EMAILSETANSWER", "");
				editor.putString("EMAILSET_ERROR", "");
				editor.commit();
				
			}

		}
	   
	   /**
	    * Sends the SMS alert flag. Its outcome is read from the EMAILSET keys and reported with
	    * the same success text as the email subscription.
	    */
	   private class try_subscribe_sms_alert_async extends AsyncTask<String, Void, String> {
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Settings.this);
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					SubscribeSmsAlert(u[0]);
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					// Same failure rule ("KO" or no answer) as the other subscription tasks.
					if(!preferences.getString("EMAILSETANSWER", "").equalsIgnoreCase("KO") && preferences.getString("EMAILSETANSWER", "").length()>0)
					{
					
						
						
						showAlert(getResources().getString(R.string.success),getResources().getString(R.string.othermail_subscribe_success));
					}
					else
					{
						showAlert(getResources().getString(R.string.error),preferences.getString("EMAILSET_ERROR", ""));
					}
					
				}
				
			    
			}

			protected void onPreExecute() {
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.please_wait));
				// Reset of the shared EMAILSET keys before this run's request.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("EMAILSETANSWER", "");
				editor.putString("EMAILSET_ERROR", "");
				editor.commit();
				
			}

		}
	   /**
	    * Sends the SMS receipt flag, using the same keys and messages as the other subscription
	    * tasks.
	    */
	   private class try_subscribe_sms_reciept_async extends AsyncTask<String, Void, String> {
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Settings.this);
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					SubscribeSmsReciept(u[0]);
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					// Same failure rule ("KO" or no answer) as the other subscription tasks.
					if(!preferences.getString("EMAILSETANSWER", "").equalsIgnoreCase("KO") && preferences.getString("EMAILSETANSWER", "").length()>0)
					{
					
						
						
						showAlert(getResources().getString(R.string.success),getResources().getString(R.string.othermail_subscribe_success));
					}
					else
					{
						showAlert(getResources().getString(R.string.error),preferences.getString("EMAILSET_ERROR", ""));
					}
					
				}
				
			    
			}

			protected void onPreExecute() {
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.please_wait));
				// Reset of the shared EMAILSET keys before this run's request.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("EMAILSETANSWER", "");
				editor.putString("EMAILSET_ERROR", "");
				editor.commit();
				
			}

		}
	   /**
	    * Sends the email receipt flag through SubscribeAlternateEmailReciept and reports the
	    * result from the EMAILSET keys.
	    */
	   private class try_subscribe_email_reciept_async extends AsyncTask<String, Void, String> {
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(Settings.this);
			protected String doInBackground(String... u) {
				// do stuff in background...
				
				try {
					SubscribeAlternateEmailReciept(u[0]);
				} catch (Exception e1) {

					e1.printStackTrace();
				}
				return "done";
			}

			// update the UI after background processes completed
			protected void onPostExecute(String result) {
				if(MainActivity.connection_error!=null)
				{
					
					showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
					
				}
					
				try
				{
					if(progressDialog.isShowing())
					{
						progressDialog.dismiss();
					}
					
				
				}
				catch(Exception e)
				{
					e.printStackTrace();
					
				}
				finally
				{
					progressDialog.dismiss();
					
					// Same failure rule ("KO" or no answer) as the other subscription tasks.
					if(!preferences.getString("EMAILSETANSWER", "").equalsIgnoreCase("KO") && preferences.getString("EMAILSETANSWER", "").length()>0)
					{
					
						
						
						showAlert(getResources().getString(R.string.success),getResources().getString(R.string.othermail_subscribe_success));
					}
					else
					{
						showAlert(getResources().getString(R.string.error),preferences.getString("EMAILSET_ERROR", ""));
					}
					
				}
				
			    
			}

			protected void onPreExecute() {
				MainActivity.connection_error=null;
				// Show progressDialog
				progressDialog = ProgressDialog.show(Settings.this, "",
						getResources().getString(R.string.please_wait));
				// Reset of the shared EMAILSET keys before this run's request.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("EMAILSETANSWER", "");
				editor.putString("EMAILSET_ERROR", "");
				editor.commit();
				
			}

		}
	
}
