/*
 * Shows the signed-in user's contacts from a server and lets the user search, add, edit, delete or
 * email them. Each server call runs in an AsyncTask. onPreExecute calls
 * MainActivity.resetConnectivity and shows progressDialog. doInBackground posts a form with the
 * login and password over HTTPS to a PHP endpoint on the host saved under SERVERNAME, then parses
 * the XML reply. onPostExecute reads MainActivity.connection_error,
 * MainActivity.connectivity_contactlist and AddContactResponse to pick a message or list update. A
 * successful add or delete starts a fresh listing task, and an idle timer that restarts on each
 * user interaction returns to MainActivity after MainActivity.session_timeout_mins minutes.
 */
package com.elnevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ContactListActivity extends Activity {
	/**
	 * Shared by all three task classes: each onPreExecute overwrites it, so each onPostExecute
	 * dismisses whichever progress dialog was shown most recently.
	 */
	ProgressDialog progressDialog;
	ListView schedule_listview;
	/**
	 * Holds the ERROR text from an add or delete reply, and stays empty when the reply has none;
	 * both parsers write it on the background thread and the tasks read it in onPostExecute.
	 */
	String AddContactResponse="";
	ProgressDialog dialog;
	/**
	 * These keys are used both when rows are built in parseInputStream and as the SimpleAdapter
	 * "from" array, so the two uses must stay identical.
	 */
	private static final String EMAIL = "email";
	private static final String NAME = "name";
	/**
	 * Replaced with a new list by parseInputStream on the background thread, then read by the
	 * adapter code that onPostExecute posts to the list.
	 */
	private ArrayList<HashMap<String, Object>> contactRows;
	Context context;
	/**
	 * Created while the activity is constructed on the main thread, so the runnable runs on the UI
	 * thread when the delay expires.
	 */
	Handler _idleHandler = new Handler();
	Runnable _idleRunnable = new Runnable() {
		@Override
		public void run() {
			// ForceLogoutAlert receives these strings but uses neither; it only restarts
			// MainActivity and finishes this screen.
			ForceLogoutAlert(getResources().getString(R.string.invalid_token_heading), 
							getResources().getString(R.string.login_timeout));
		}
	};
	
	/**
	 * Sets the layout, starts the first listing request and the idle timer, and then wires every
	 * button and the list; the findViewById calls work only after setContentView.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // for hiding title of app in pop screen
        setContentView(R.layout.contact_list);
        MainActivity.resetConnectivity();
        
        
        ListView lv  = (ListView)findViewById(R.id.folderlistview);
        // Starts empty so contactRows is never null before the first reply has been parsed.
        contactRows = new ArrayList<HashMap<String, Object>>();
        // An empty string, not null, is passed, so GetContactList still sends a "search" field,
        // with an empty value.
        new try_listing_async().execute("");
        // The delay is in minutes; for example, 15 becomes 15 * 1000 * 60 = 900000 ms in
        // delayedIdle.
        delayedIdle(MainActivity.session_timeout_mins);
        ImageButton search_button = (ImageButton)findViewById(R.id.contact_search);
        ImageButton start_search_button = (ImageButton)findViewById(R.id.SearchBtn);
        
        ImageButton settingsbutton = (ImageButton) findViewById(R.id.btn_settings);
        ImageButton backbutton = (ImageButton) findViewById(R.id.btn_back);
        ImageButton addcontactbutton = (ImageButton) findViewById(R.id.add_contact); 
        ImageButton msglistbutton = (ImageButton) findViewById(R.id.btn_msglist);
        ImageButton composebutton = (ImageButton) findViewById(R.id.btn_compose);
        TextView loggedinas= (TextView) findViewById(R.id.logged_in_as);
        
        loggedinas.setText(getResources().getString(R.string.Logged_in_as)+" "+MainActivity.global_user_name);
        // Opens the message list on top of this screen without finishing it, unlike the back
        // button below.
        msglistbutton.setOnClickListener(new View.OnClickListener() {  
        	  public void onClick(View v) {
        		  Intent myIntent = new Intent(ContactListActivity.this, MailListActivity.class);
        		  ContactListActivity.this.startActivity(myIntent);
        	  }
        });
        
        composebutton.setOnClickListener(new View.OnClickListener() {  
      	  public void onClick(View v) {
      		  Intent myIntent = new Intent(ContactListActivity.this, ComposeActivity.class);
      		  ContactListActivity.this.startActivity(myIntent);
      	  }
      });
         
		
		 settingsbutton.setOnClickListener(new View.OnClickListener() {  
       	  public void onClick(View v) {
       		  Intent myIntent = new Intent(ContactListActivity.this, Settings.class);
       		  ContactListActivity.this.startActivity(myIntent);
       	  }
		 });
		 
		 backbutton.setOnClickListener(new View.OnClickListener() {  
	       	  public void onClick(View v) {
	       		  Intent myIntent = new Intent(ContactListActivity.this, MailListActivity.class);   // this will open msg list
	       		  ContactListActivity.this.startActivity(myIntent);
	       		  ContactListActivity.this.finish();
	       	  }
			 });
		 search_button.setOnClickListener(new View.OnClickListener() {	//refresh
		       	public void onClick(View v) {
		       		new try_listing_async().execute("");
		       	}
				});  
		 
		 // Clearing both focus fields makes onCreateDialog build an empty "add" form, and
		 // removeDialog(0) drops the dialog that Activity caches per id, so that onCreateDialog
		 // runs again with the current values.
		 addcontactbutton.setOnClickListener(new View.OnClickListener() {  
        	  public void onClick(View v) {
        		  MainActivity.focus_contact_email=null;
        		  MainActivity.focus_contact_name=null;
        		  removeDialog(0);
        		  showDialog(0);
        	  }
		 });             
	        
		 // A view keeps only one click listener, so this one replaces the refresh listener set
		 // above, and the button toggles the search bar between VISIBLE and GONE.
		 search_button.setOnClickListener(new View.OnClickListener() {  
        	  public void onClick(View v) {
        		  LinearLayout searchlayout = (LinearLayout) findViewById(R.id.search_wrapper) ;
        		 
        		  if (searchlayout.getVisibility() == View.VISIBLE){
        			  searchlayout.setVisibility(View.GONE);
        		  }
        		  else {searchlayout.setVisibility(View.VISIBLE);}
        	  }
		});
		
		// Lists contacts matching the typed text, then closes the soft keyboard of the focused
		// window.
		start_search_button.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
			
        		   EditText mytext = (EditText) findViewById(R.id.textSearchTerm);
				   String search_term = mytext.getText().toString();
				   new try_listing_async().execute(search_term);
        		   InputMethodManager imm = (InputMethodManager) getSystemService
    	     		    (INPUT_METHOD_SERVICE);
    	     		    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        	  }
		});
		
        // The name and email are read back from the row's text views, which SimpleAdapter filled
        // from the EMAIL and NAME keys; they are stored in MainActivity before the options menu
        // opens.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position ,long id) {

			 MainActivity.focus_contact_email = (String) ((TextView)view.findViewById(R.id.contact_email)).getText();
			 MainActivity.focus_contact_name = (String) ((TextView)view.findViewById(R.id.contact_name)).getText();
			 // This is the private no-argument menu below, not Activity.showDialog(int).
			 showDialog();
	    	    }
			
			});   
	   
		 
	}
   
	  /**
	   * Opens the message list without finishing this screen and without calling super, so the
	   * default back handling does not run.
	   */
	  @Override
	  public void onBackPressed() {
	        Intent myIntent = new Intent(ContactListActivity.this, MailListActivity.class);   // this will open msg list
   		    ContactListActivity.this.startActivity(myIntent);
	    }
   
	
	/**
	 * Builds a menu whose item indexes follow the items array: 0 edits, 1 deletes and 2 composes a
	 * message to the focused contact.
	 */
	private void showDialog(){

		final CharSequence[] items={getResources().getString(R.string.edit_contacts),getResources().getString(R.string.delete_contacts),getResources().getString(R.string.send_email)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.select_options));

		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {

		    	if (item==0)
		    	{
                // Edit reuses dialog id 0; focus_contact_email is set by the item click, so
                // onCreateDialog pre-fills the form.
                removeDialog(0);
        		showDialog(0);	
		    	}
		    	else if (item==1)
		    	{
		    		// Deletes by the email saved from the tapped row.
		    		new try_delete_contact().execute(MainActivity.focus_contact_email);
		    	}
		    	else if (item==2)
		    	{
		    	  Intent myIntent = new Intent(ContactListActivity.this, ComposeActivity.class);
         		  // The compose screen receives the address under the extra key "contact_email".
         		  myIntent.putExtra("contact_email", MainActivity.focus_contact_email);
         		  ContactListActivity.this.startActivity(myIntent);
		    	}

		    }
		});

		AlertDialog dlg = builder.create();
		dlg.show();
	}
	
	  /**
	   * Runs on the background thread of try_listing_async. It builds a form body from the saved
	   * credentials and the optional search term, posts it to kmlistcontacts.php, and parses the
	   * XML reply into contactRows. Exceptions reach the caller, which marks the connection as
	   * failed.
	   */
	  public void GetContactList(String search_term) throws Exception {
		  
		  
		    final SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);
		  
		    String global_serverurl = savedValues.getString("SERVERNAME", "");
			String global_user_name = MainActivity.global_user_name;
			String global_password = MainActivity.global_password;
		  
		    URL list_url;
		    // Both branches build the same URL; only the request body depends on the search term.
		    if (search_term!=null){
		    	list_url = new URL("https://"+global_serverurl+"/kmlistcontacts.php");
		    }
		    else
		    {list_url = new URL("https://"+global_serverurl+"/kmlistcontacts.php");}
		    
		    final String login = global_user_name;      
		    final String password = global_password;
			String param="";
		     // A null term omits the search field. URLEncoder turns spaces into '+', so for
		     // example login "ann lee" is sent as "ann+lee".
		     if (search_term!=null){
		    	param = "login="+URLEncoder.encode(login, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&search="+URLEncoder.encode(search_term, "UTF-8");
		     }
		     else
		     { param = "login="+URLEncoder.encode(login, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8");}

		     HttpURLConnection list_conn = (HttpURLConnection)list_url.openConnection();
		     // Both timeouts are in milliseconds, giving 50 seconds each to connect and to read.
		     list_conn.setConnectTimeout(50000);
		     list_conn.setReadTimeout(50000);
		     list_conn.setDoOutput(true);
		     list_conn.setRequestMethod("POST");
		     // Fixed-length mode needs the body size in bytes; URL-encoded text is plain ASCII, so
		     // the byte count equals the character count.
		     list_conn.setFixedLengthStreamingMode(param.getBytes().length);
		     list_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			 // "Connection: close" is sent only on API levels above HONEYCOMB_MR2.
			 if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				 list_conn.setRequestProperty("Connection", "close");
			 }


		     //send username and password
		     PrintWriter out = null;
		     
		     // If getOutputStream throws IOException, out stays null, and the finally block below
		     // reports a failed connection.
		     try {
			     out = new PrintWriter(list_conn.getOutputStream());
			     out.print(param);	 
		     } catch (ArrayIndexOutOfBoundsException e){
		     System.err.println("Caught ArrayIndexOutOfBoundsException: "
		                               +e.getMessage());                              
		     } catch(IOException e) {
		     System.err.println("Caught IOException: " +  e.getMessage());
		     }
		     finally  {
			     // The reply is read and parsed inside the finally block, only when the body was
			     // written; an exception from getInputStream or the parser propagates to
			     // doInBackground.
			     if (out!=null)
			     {	
			     	MainActivity.connectivity_contactlist=true;
			     	out.close();
			    	InputStream newinputstream = list_conn.getInputStream();
			  		parseInputStream(newinputstream);
			     }
		    	 else { 
		       		// On failure both shared flags are set, and onPostExecute then shows the
		       		// no-internet toast instead of building the list.
		       		MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
		       		Toast.makeText(getApplicationContext(),
		       				getResources().getString(R.string.nointernetlongmsg),
		                            Toast.LENGTH_SHORT).show();
		       		MainActivity.connectivity_contactlist=false;
				   }	
		     }

			  }

	/**
	 * Replaces contactRows with a fresh list on every call, so the adapter built afterwards holds only
	 * this response's contacts.
	 */
	public void parseInputStream(InputStream inputStream) throws Exception{

		   contactRows = new ArrayList<HashMap<String, Object>>();
		   // Per-contact values collected while the parser is inside a CONTACT element;
		   // "**empty**" marks that no email has been seen yet.
		   String interim_name="";
		   String interim_email="**empty**";
		   XmlPullParser parser=Xml.newPullParser();
		   parser.setInput(inputStream, null);
		   int eventType = parser.getEventType();
		   String current_selection=null;
		   while (eventType != XmlPullParser.END_DOCUMENT) {
		            // A new map is made on every event, but it is added only at a CONTACT end tag,
		            // so other maps are discarded.
		            HashMap<String, Object> hm = new HashMap<String, Object>();

		            switch (eventType) {
		            case XmlPullParser.START_DOCUMENT:
		                    break;
		            case XmlPullParser.START_TAG:
		                    current_selection ="";
		            		// The tests use contains, not equality, and run in order, so a later
		            		// match wins: a tag named "CONTACT_EMAIL" contains both CONTACT and
		            		// EMAIL and ends up selected as "EMAIL".
		            		if (parser.getName().contains("CONTACT")) {
		                    	current_selection="CONTACT";}
		                    if (parser.getName().contains("EMAIL")) {
		                    	current_selection="EMAIL";}
		                    if (parser.getName().contains("NAME")) {
		                       	current_selection="NAME";}

		                     break;
		            case XmlPullParser.TEXT:
		                    // The selection ends at its end tag, so the whitespace between the
		                    // elements of an indented reply lands in no field.
		                    if (current_selection.contains("EMAIL")){
		                            interim_email = parser.getText();
		                    }
		                    if (current_selection.contains("NAME")){
		                    	interim_name = parser.getText();
		                    }
		                    break;
		            case XmlPullParser.END_TAG:
		                    // The selection ends with its element. Values are reset after each
		                    // contact, so a contact without NAME gets an empty name and one without
		                    // EMAIL is skipped by the "**empty**" marker.
		                    current_selection ="";
		                    // End tags are compared case-insensitively, while the start-tag checks
		                    // above use contains, which is case-sensitive.
		                    if (parser.getName().equalsIgnoreCase("CONTACT")&&!interim_email.equalsIgnoreCase("**empty**")) {
		                    		hm.put(EMAIL,interim_email);
		                    		hm.put(NAME,interim_name);
                                    contactRows.add(hm);
		                    }
		                    if (parser.getName().equalsIgnoreCase("CONTACT")) {
		                    	interim_name=""; interim_email="**empty**";}

		            }
		            // Advances to the next event; the loop stops at END_DOCUMENT, so a reply with
		            // no CONTACT elements leaves contactRows empty.
		            eventType = parser.next();

		    }	
	}
	
	
	/**
	 * Returns true only when an active network exists and reports that it is both available and
	 * connected; otherwise it shows the no-internet alert and returns false.
	 */
	private boolean checkInternetConnection() {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr.getActiveNetworkInfo() != null
				&& conMgr.getActiveNetworkInfo().isAvailable()
				&& conMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} 
		else {
			showAlert(getResources().getString(R.string.cannot_connect_title),
					getResources().getString(R.string.nointernetlongmsg));
			return false;
		}
	}
	
	
	/**
	 * Shows a non-cancelable alert whose only button, OK, closes it without any further action.
	 */
	private void showAlert(String title, String message) {
		   AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		   dlgAlert.setMessage(message);
		   dlgAlert.setTitle(title);
		   dlgAlert.setPositiveButton(getResources().getString(R.string.ok),
		     new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {}
		  });
		  dlgAlert.setCancelable(false);
		  AlertDialog dialog2 = dlgAlert.create();
		  dialog2.show();
		}
	
	
	protected Dialog onPrepareDialog(int id) {
	    return dialog;
	}

	
	 /**
	  * Activity calls this once per dialog id until removeDialog drops the cached dialog, so the
	  * title and pre-filled values reflect the focus fields at creation time. Both add and edit
	  * send the form to try_add_contact, so both go to kmaddcontact.php.
	  */
	 @Override
	    protected Dialog onCreateDialog(int id) {
	        AlertDialog.Builder alert = new AlertDialog.Builder(
	                this);
	    	
	        LinearLayout lay = new LinearLayout(this);
	        lay.setOrientation(LinearLayout.VERTICAL);
	        final EditText input = new EditText(this);
	        input.setHint(getResources().getString(R.string.enter_name));
	        final EditText input2 = new EditText(this);
	        input2.setHint(getResources().getString(R.string.enter_email));
	        
	        lay.addView(input);
	        lay.addView(input2);
	        
	        alert.setView(lay);
	        alert.setIcon(R.drawable.ic_button_add_contact_light);
	        
	        if (MainActivity.focus_contact_email!=null)  // editing an existing contact
	        {
		        alert.setTitle(getResources().getString(R.string.edit_contact));
		        
		        input.setText(MainActivity.focus_contact_name);
		        input2.setText(MainActivity.focus_contact_email);
	        }
	        else
	        {
	        	// In add mode both fields are emptied and keep their hints.
	        	input.setText("");
	        	input.setHint(getResources().getString(R.string.enter_name));
	        	input2.setText("");
	        	input2.setHint(getResources().getString(R.string.enter_email));
	        	alert.setTitle(getResources().getString(R.string.add_contact));
	        }
	        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {  // when button ok clicked
	        public void onClick(DialogInterface dialog, int whichButton) {

	        	   // Surrounding spaces are trimmed, so " Ann " is sent as "Ann".
	        	   String srt = input.getText().toString().trim();
	        	   String srt2 = input2.getText().toString().trim();
	        	   // Argument order is name then email, matching SaveContact(name, email).
	        	   new try_add_contact().execute( srt, srt2);
	               
	               }
	         });

	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {   // when button cancel clicked
	            public void onClick(DialogInterface dialog, int whichButton) {

	              dialog.cancel();
	            }
	        });

	          return alert.create();
	    }
	
/**
 * Saves one contact in the background and then shows an error, success or failure alert based on
 * the shared MainActivity fields and AddContactResponse.
 */
private class try_add_contact extends AsyncTask<String, Void, String> {	
		
		
		@Override
		protected String doInBackground(String... params) {
			
	        try {
	        	// params[0] is the name and params[1] the email, as passed from the dialog's OK
	        	// button.
	        	SaveContact(params[0],params[1]);
			}
			catch (Exception e) {
			        e.printStackTrace();
			        // Any exception, including one from the parser, sets connection_error;
			        // onPostExecute treats that as a failed request.
			        MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
			}
		    
		    // The result string is ignored; the outcome is carried by the shared fields.
		    return "done";
		}
		
		protected void onPostExecute(String result) {
			
        	if (MainActivity.connection_error !=null)
        	{showAlert(getResources().getString(R.string.cannot_connect_title),
        			getResources().getString(R.string.nointernetlongmsg));         
        	}               
	        // The dismiss is wrapped in try/catch so an exception there is only printed, and the
	        // finally block dismisses the dialog again.
	        try{
	       	 if (progressDialog.isShowing())
	        	progressDialog.dismiss();
	        }catch (Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	        finally
	        {
	     	   progressDialog.dismiss();
	        }
	        // A non-empty response means the server returned an ERROR text. Empty means success,
	        // and the list is fetched again. A failed request shows only the alert above.
	        if (MainActivity.connection_error ==null && AddContactResponse.length()>0)
	    	{
	    		showAlert(getResources().getString(R.string.error),AddContactResponse);
	    	}
	    	else if (MainActivity.connection_error ==null)
	    	{   new try_listing_async().execute("");
	    		showAlert(getResources().getString(R.string.success),getResources().getString(R.string.added_succesfully));
	     	}
		}
		
		/**
		 * Runs on the UI thread before doInBackground, so the shared flags are reset before the
		 * request can set them.
		 */
		protected void onPreExecute() {
	        MainActivity.resetConnectivity();
			progressDialog = ProgressDialog.show(ContactListActivity.this, "", 
					getResources().getString(R.string.saving_contact));
	    }
	}
	
	/**
	 * Posts login, password, email and name to kmaddcontact.php with 10-second timeouts, then
	 * parses the reply. Unlike GetContactList, it reads the reply after the finally block whether
	 * or not the body was written, and any exception propagates to try_add_contact.
	 */
	public void SaveContact(String name, String email) throws Exception{
		  
		   final SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);

		        String global_serverurl = savedValues.getString("SERVERNAME", "");
			    String global_user_name = MainActivity.global_user_name;
				String global_password = MainActivity.global_password;
							
				//kmaddcontact.php
			    URL msgid_url = new URL("https://"+global_serverurl+"/kmaddcontact.php");
				
			    final String login = global_user_name;      
				final String password = global_password;
				final String email_sent = email;      
				final String name_sent = name;
				String param = "login="+URLEncoder.encode(login, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&email="+URLEncoder.encode(email_sent, "UTF-8")+"&name="+URLEncoder.encode(name_sent, "UTF-8");

				HttpURLConnection msgid_conn = (HttpURLConnection)msgid_url.openConnection();
				msgid_conn.setConnectTimeout(10000);
				msgid_conn.setReadTimeout(10000);
				msgid_conn.setDoOutput(true);
				msgid_conn.setRequestMethod("POST");
				msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
				
				msgid_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				 if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					 msgid_conn.setRequestProperty("Connection", "close");
				 }
				PrintWriter out2 = null;
				try {
				     out2 = new PrintWriter(msgid_conn.getOutputStream());
				     out2.print(param);	 
			     } catch (ArrayIndexOutOfBoundsException e){
			     System.err.println("Caught ArrayIndexOutOfBoundsException: "
			                               +e.getMessage());                              
			     } catch(IOException e) {
			     System.err.println("Caught IOException: " +  e.getMessage());
				 
			     }
			     finally  {
			    	
				     if (out2!=null)
				     {  out2.close();}
				    	 else { 
				    		MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
				    		showAlert(getResources().getString(R.string.cannot_connect_title),
				                              getResources().getString(R.string.nointernetlongmsg));
						    }	
				     }
			     
				 //parse answer message
				    	InputStream newinputstream = msgid_conn.getInputStream();
				    parseAddContact(newinputstream);
	}
	
public void parseAddContact(InputStream inputStream)throws Exception{
	// Cleared first, so a reply without an ERROR element leaves it empty, and the caller treats
	// empty as success.
	AddContactResponse="";
	  final SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);
	   SharedPreferences.Editor editor = savedValues.edit();
	  editor.putString("SENDING_ERROR", "");//reset
	   
	   XmlPullParser parser=Xml.newPullParser();
	   parser.setInput(inputStream, null);
	   int eventType = parser.getEventType();
	   String current_selection="";
	   eventType = parser.getEventType();
       // The two next() calls move past the first two events before the loop starts. For
       // "<ANSWER><ERROR>x</ERROR></ANSWER>", parsing starts at START_DOCUMENT, then moves to the
       // ANSWER start tag, then to the ERROR start tag, which the loop handles first.
       eventType = parser.next();
       eventType = parser.next();

	   while (eventType != XmlPullParser.END_DOCUMENT) {
	       

	            switch (eventType) {
	            case XmlPullParser.START_DOCUMENT:
	                    break;
	            case XmlPullParser.START_TAG:
	                    // Matching uses contains, so any tag whose name includes ERROR selects
	                    // error text.
	                    if (parser.getName().contains("ANSWER")) {
	                    	current_selection="ANSWER";}
	                    if (parser.getName().contains("ERROR")) {
	                    	current_selection="ERROR";}
	                    break;
	   
	     
	            case XmlPullParser.TEXT:
	                    if (current_selection.contains("ERROR")){
	                    	// Each text event inside an ERROR element replaces the previous value,
	                    	// so the last one wins.
	                    	AddContactResponse = parser.getText();
	                    }
	                    break;
	            case XmlPullParser.END_TAG:
	                    // The selection ends with its element, so whitespace after </ERROR> in an
	                    // indented reply does not replace the error text.
	                    current_selection="";
	                    break;
	            }
	            
	            eventType = parser.next();
	    }

}

/**
 * Posts login, password and email to kmdeletecontact.php with 10-second timeouts; the reply goes
 * to parseDeleteContact, which writes AddContactResponse, the same field try_add_contact reads.
 */
public void DeleteContact(String email) throws Exception{
	  
	   final SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);

	        String global_serverurl = savedValues.getString("SERVERNAME", "");
		    String global_user_name = MainActivity.global_user_name;
			String global_password = MainActivity.global_password;
						
		    URL msgid_url = new URL("https://"+global_serverurl+"/kmdeletecontact.php");
			
		    final String login = global_user_name;      
			final String password = global_password;
			final String email_sent = email;      
			
			String param = "login="+URLEncoder.encode(login, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8")+"&email="+URLEncoder.encode(email_sent, "UTF-8");

			HttpURLConnection msgid_conn = (HttpURLConnection)msgid_url.openConnection();
			msgid_conn.setConnectTimeout(10000);
			msgid_conn.setReadTimeout(10000);
			msgid_conn.setDoOutput(true);
			msgid_conn.setRequestMethod("POST");
			msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
			
			msgid_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			 if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				 msgid_conn.setRequestProperty("Connection", "close");
			 }
			PrintWriter out2 = null;
			try {
			     out2 = new PrintWriter(msgid_conn.getOutputStream());
			     out2.print(param);	 
		     } catch (ArrayIndexOutOfBoundsException e){
		     System.err.println("Caught ArrayIndexOutOfBoundsException: "
		                               +e.getMessage());                              
		     } catch(IOException e) {
		     System.err.println("Caught IOException: " +  e.getMessage());
			 
		     }
		finally  {
		    	
			     if (out2!=null)
			     {  out2.close();}
			    	 else { 
			    		MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
			    		showAlert(getResources().getString(R.string.cannot_connect_title),
			                              getResources().getString(R.string.nointernetlongmsg));
					    }	
			     }
		     
			 //parse answer message
			    	InputStream newinputstream = msgid_conn.getInputStream();
			    parseDeleteContact(newinputstream);
}

/**
 * Parses the delete reply the same way parseAddContact parses the add reply: it skips the first
 * two events and keeps the text of the last ERROR element in AddContactResponse.
 */
public void parseDeleteContact(InputStream inputStream)throws Exception{
	AddContactResponse="";
	  final SharedPreferences savedValues = PreferenceManager.getDefaultSharedPreferences(this);
	   SharedPreferences.Editor editor = savedValues.edit();
	  editor.putString("SENDING_ERROR", "");//reset
	   
	   XmlPullParser parser=Xml.newPullParser();
	   parser.setInput(inputStream, null);
	   int eventType = parser.getEventType();
	   String current_selection="";
	   eventType = parser.getEventType();
       eventType = parser.next();
       eventType = parser.next();
        
	   while (eventType != XmlPullParser.END_DOCUMENT) {
	       

	            switch (eventType) {
	            case XmlPullParser.START_DOCUMENT:
	                    break;
	            case XmlPullParser.START_TAG:
	                    if (parser.getName().contains("ANSWER")) {
	                    	current_selection="ANSWER";}
	                    if (parser.getName().contains("ERROR")) {
	                    	current_selection="ERROR";}
	                    break;
	   
	     
	            case XmlPullParser.TEXT:
	                    if (current_selection.contains("ERROR")){
	                    	AddContactResponse =parser.getText();
	                    }
	                    break;
	            case XmlPullParser.END_TAG:
	                    // Ends the selection, so text after an ERROR end tag is not taken as error
	                    // text.
	                    current_selection="";
	                    break;
	            }
	            
	            eventType = parser.next();
	    }

}
	
	
	 /**
	  * Fetches the contact list for the search term in params[0] and then either rebuilds the list
	  * or shows a toast.
	  */
	 private class try_listing_async extends AsyncTask<String, Void, String> {	
			
			@Override
			protected String doInBackground(String... params) {
		        try {
					   GetContactList(params[0]);
			
				}
				catch (Exception e) {
				        e.printStackTrace();
				        // Any exception clears this flag, so onPostExecute shows the no-internet
				        // toast instead of building the list.
				        MainActivity.connectivity_contactlist=false;
				}
			  
			    return "done";
			}
			
			protected void onPostExecute(String result) {
				
				if (progressDialog.isShowing())
		        	progressDialog.dismiss();
	           	
				// The list is rebuilt only when no error text was set and the request reached the
				// server.
				if (MainActivity.connection_error ==null && MainActivity.connectivity_contactlist==true){ 
			  //create listview
		            final ListView lv  = (ListView)findViewById(R.id.folderlistview);
		            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		            // The update is queued on the UI thread through the list's message queue and
		            // reads contactRows when it runs.
		            lv.post(new Runnable() {
		                @Override
		                public void run() {
		            // An empty result clears the list and shows a toast.
		            if (!contactRows.isEmpty()){   	  	
		            	 //create the adapter
			            // the adapter will take data from the list and inflate the views for the list
		            	SimpleAdapter adapter = new SimpleAdapter(
		            	ContactListActivity.this, 
						   contactRows, 
						   R.layout.contact_list_item,
						   new String[] { EMAIL, NAME}, 
						   new int[] { R.id.contact_email, R.id.contact_name });
			          
	    	            // Each row's contact_email and contact_name views are filled from the map
	    	            // keys; the item click listener reads these same views back.
	    	            lv.setAdapter(adapter);
		            }
			        else
			        	{   			        
			        	// no contacts found
			        	lv.setAdapter(null);
			        	Toast.makeText(getApplicationContext(),
			        			getResources().getString(R.string.empty_contact_details),
			        			Toast.LENGTH_LONG).show();
			        	}
		            
		            	}
		            });   //post end 
				  
			}
				else { 
					// Shown when connection_error is set or the request did not complete.
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.nointernetlongmsg),
		                            Toast.LENGTH_SHORT).show();
				   }	
			}
			
			/**
			 * Resets the shared flags and shows the wait dialog on the UI thread before the
			 * background request starts.
			 */
			protected void onPreExecute() {
				MainActivity.resetConnectivity();
				progressDialog = ProgressDialog.show(ContactListActivity.this, "", 
						getResources().getString(R.string.contact_list_wait));
		    }
		}
	 
	 /**
	  * Deletes the contact whose email is params[0], then shows an error, success or failure alert
	  * and refreshes the list on success.
	  */
	 private class try_delete_contact extends AsyncTask<String, Void, String> {	
			
			
			@Override
			protected String doInBackground(String... params) {
				
		        try {
		        	DeleteContact(params[0]);
				}
				catch (Exception e) {
				        e.printStackTrace();
				        // Any exception marks the request as failed, so only the cannot-connect
				        // alert is shown.
				        MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
				}
			    
			    return "done";
			}
			
			protected void onPostExecute(String result) {
				
	        	if (MainActivity.connection_error !=null)
	        	{showAlert(getResources().getString(R.string.cannot_connect_title),
	        			getResources().getString(R.string.nointernetlongmsg));         
	        	}               
		        try{
		       	 if (progressDialog.isShowing())
		        	progressDialog.dismiss();
		        }catch (Exception ex)
		        {
		        	ex.printStackTrace();
		        }
		        finally
		        {
		     	   progressDialog.dismiss();
		        }
		        // Same decision as adding: error text from the server is shown as it is, and an
		        // empty result refreshes the list and reports success.
		        if (MainActivity.connection_error ==null && AddContactResponse.length()>0)
		    	{
		    		showAlert(getResources().getString(R.string.error),AddContactResponse);
		    	}
		    	else if (MainActivity.connection_error ==null)
		    	{   new try_listing_async().execute("");
		    		showAlert(getResources().getString(R.string.success),getResources().getString(R.string.deleted_succesfully));
		     	}
			}
			
			protected void onPreExecute() {
		        MainActivity.resetConnectivity();
				progressDialog = ProgressDialog.show(ContactListActivity.this, "", 
						getResources().getString(R.string.deleting_contact));
		    }
		}
	 
	////////////////////////////////////////////////////////////////
		// Idle timeout code
		// Idle timer events
	 	
	    @Override
	    public void onUserInteraction() {
	        // Every touch, key or trackball event restarts the full idle countdown.
	        super.onUserInteraction();
	        delayedIdle(MainActivity.session_timeout_mins);
	    }
	    
	    
	   
	 	
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // A screen left with finish() must not log the user out later.
	        _idleHandler.removeCallbacks(_idleRunnable);
	    }
	    
	    /**
	     * Removing pending callbacks before posting keeps at most one timeout queued; for example,
	     * 10 minutes becomes 10 * 1000 * 60 = 600000 ms.
	     */
	    private void delayedIdle(int delayMinutes) {
		       _idleHandler.removeCallbacks(_idleRunnable);
		       _idleHandler.postDelayed(_idleRunnable, (delayMinutes * 1000 * 60));
		} 
		   
	    private void ForceLogoutAlert(String title, String message){
	    	
	    	// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity in the
	    	// task, and finish() closes this screen as well.
	    	Intent intent = new Intent(getBaseContext(), MainActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
			finish();
	    }	   
}
