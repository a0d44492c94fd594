/*
 * Drives the mail compose screen: it fills recipients, subject and body from a reply, a forward, a
 * stored draft or a contact pick, lets the user attach, copy and delete files kept on the server,
 * and posts the finished message over HTTPS. Server work runs in AsyncTask subclasses whose
 * doInBackground calls a request method that POSTs form fields to the host stored under SERVERNAME
 * and passes the XML reply to a pull-parser method; onPostExecute then updates views or shows
 * alerts. State is shared through static fields of MainActivity (session credentials, the focused
 * message, the current message id, the attachment tables, connection_error) and through default
 * SharedPreferences (the DRAFT_ keys, ANSWER, SENDING_ERROR). A server message id must exist
 * before files can be attached or copied, and that id and the attachment count travel with the
 * send request. An idle timer, restarted on every interaction and on resume and cancelled on
 * pause, returns to MainActivity once the session timeout passes.
 */
package com.elnevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;
import com.samsung.android.sdk.look.airbutton.SlookAirButton;
import com.samsung.android.sdk.look.airbutton.SlookAirButtonAdapter;
import com.samsung.android.sdk.look.writingbuddy.SlookWritingBuddy;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * One compose session. Its instance fields hold the snapshot of address, subject and body text
 * that the send, draft and contact-pick paths read, while message-wide state such as the
 * attachment id, the attachment tables and the error flag lives in MainActivity statics shared
 * with other screens.
 */
public class ComposeActivity extends Activity{
	/**
	 * Shared by every task below: each onPreExecute that shows a dialog stores it here and each
	 * onPostExecute dismisses whatever is stored at that moment, so when two tasks overlap only
	 * the dialog shown last can still be reached through this field.
	 */
	ProgressDialog progressDialog;
	Context context;
	private WebView webView;
	
	/**
	 * Snapshot of the To, Cc and Bcc fields, taken when the send icon, the save button, the back
	 * dialog or the contact picker runs; TrySending encodes these values rather than the live
	 * field text.
	 */
	String to_address;
	String cc_address;
	String bcc_address;
	
	/**
	 * Subject and HTML body captured together with the addresses; the send path trims both, while
	 * the draft paths store them exactly as typed.
	 */
	String subject_text;
	String html_message;
	
	private Button btClose;
	private Dialog webViewDialog;
	private Button btLaunchWVD;
	
 
	/**
	 * Callback waiting for a chosen file; onActivityResult hands it the Uri, or null, once and
	 * then clears it so a second result cannot reach it.
	 */
	private  ValueCallback<Uri> mUploadMessage;

	
	/**
	 * Handwriting input over the two frames of the layout; each buddy's listener replaces the
	 * whole text of its target field with the recognized text instead of appending to it.
	 */
	private SlookWritingBuddy mWritingBuddy;
	private SlookWritingBuddy mWritingBuddy2;
	
	
    /**
     * Request code that onActivityResult matches; results arriving with any other code are ignored
     * there.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    ProgressDialog dialog;
    
    
    //adding contact
    String AddContactResponse="";
	String sending_error=null;
	
	//contact e-mail addresses for autocomplete
	List<String> ContactList=new ArrayList<String>();
	/**
	 * Entries for the pen hover lists on the address fields, each holding a description of the
	 * form name <address> or a bare address; parseContactListStream4ALL appends to it and
	 * getAdapterRecipientList wraps it.
	 */
	ArrayList<SlookAirButtonAdapter.AirButtonItem> itemList = new ArrayList<SlookAirButtonAdapter.AirButtonItem>();
	
	
	//pen support
	private boolean mIsEnabled1 = false;
	private boolean mIsEnabled2 = false;
	/**
	 * Set only for launches whose type contains reply; together with to_reply_msgid it decides
	 * whether the sent message is linked to the one it answers.
	 */
	private boolean isreply= false;
	
	/**
	 * Value sent as the forward parameter of the send request: the send popup resets it to Y each
	 * time it opens and the block-forwarding checkbox switches it to N while checked.
	 */
	String block_forwarding="N";
	/**
	 * Seconds sent as the autodestroy parameter; an empty value means TrySending leaves the
	 * parameter out. The popup resets it to empty and the spinner sets it.
	 */
	String destroy_seconds="0";
	/**
	 * Id of the message being answered, replaced in onCreate by the to_reply_msgid extra; linking
	 * needs it longer than one character, so a value of 0 never starts the link.
	 */
	String to_reply_msgid="0";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of the layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compose);
		// Labels for the auto-destroy spinner; their positions map to the second counts in the
		// popup's switch, so a new label needs a matching case at the same index.
		String[] TimeToDestroy = new String[] {"Never", "10 Sec", "30 Sec", "60  Sec", "2 Mins", "3 Mins", "4 Mins", "5 Mins","10 Mins", "20 Mins","30 Mins", "60 Mins"};
		
		 Slook slook = new Slook();
		    // A failed SDK setup is swallowed here; the isFeatureEnabled check further down then
		    // decides whether the pen controls stay on screen.
		    try {
		        slook.initialize(this);
		    } catch (SsdkUnsupportedException e) {
		    	
		    }
		
		//IDLE****************************************
		delayedIdle(MainActivity.session_timeout_mins);
		//END IDLE************************************		
		FrameLayout fl = (FrameLayout) findViewById(R.id.input);
		FrameLayout fl2 = (FrameLayout) findViewById(R.id.input2);
		
		final EditText content = (EditText) findViewById(R.id.content);
		final EditText subject = (EditText) findViewById(R.id.subject);
		//loggedinas
		TextView loggedinas = (TextView) findViewById(R.id.logged_in_as);
		// Shows the session's user name, read from MainActivity's static login state rather than
		// from preferences.
		loggedinas.setText(MainActivity.global_user_name);
		
		// The first buddy listens over the input frame and writes into the body field; the second
		// one, over input2, writes into the subject field.
		mWritingBuddy = new SlookWritingBuddy(fl);
		mWritingBuddy.setTextWritingListener(new SlookWritingBuddy.TextWritingListener() {
	        @Override
	        public void onTextReceived(CharSequence text) {
	            content.setText(text);
	        }
	    });
		
		mWritingBuddy2 = new SlookWritingBuddy(fl2);
		mWritingBuddy2.setTextWritingListener(new SlookWritingBuddy.TextWritingListener() {
	        @Override
	        public void onTextReceived(CharSequence text) {
	            subject.setText(text);
	        }
	    });
		
		final RelativeLayout subject_writingbuddy = (RelativeLayout) findViewById(R.id.subject_writingbuddy);
		RelativeLayout body_writingbuddy = (RelativeLayout) findViewById(R.id.body_writingbuddy);
	    
		
		ImageButton enableButton = (ImageButton) findViewById(R.id.btn_enable1);
		ImageButton enableButton2 = (ImageButton) findViewById(R.id.btn_enable2);
		ImageButton enableButton3 = (ImageButton) findViewById(R.id.btn_enable3bcc);
		ImageButton enableButton4 = (ImageButton) findViewById(R.id.btn_enable4cc);
		ImageButton enableButton5 = (ImageButton) findViewById(R.id.btn_enable5to);
		LinearLayout speninfolayout = (LinearLayout) findViewById(R.id.speninfolayout);
		
		// Both handwriting areas start hidden; the first two enable buttons reveal them on demand.
		subject_writingbuddy.setVisibility(View.GONE);
		body_writingbuddy.setVisibility(View.GONE);
		
		// Only when the pen feature is present does the screen fetch the full contact list, which
		// feeds the hover lists built by try_get_contact_list_async4all; without it all five pen
		// buttons and the info strip are hidden.
		if (slook.isFeatureEnabled(3)) {
				new try_get_contact_list_async4all().execute("");
		    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.pen_available), Toast.LENGTH_LONG).show();
				speninfolayout.setVisibility(View.VISIBLE);
			
		} else {
	        enableButton.setVisibility(View.GONE);
	        enableButton2.setVisibility(View.GONE);
	        enableButton3.setVisibility(View.GONE);
	        enableButton4.setVisibility(View.GONE);
	        enableButton5.setVisibility(View.GONE);
	        speninfolayout.setVisibility(View.GONE);
		}
		
		// Toggles mIsEnabled1: the subject handwriting area is shown or hidden and the first buddy
		// is enabled or disabled to match, so area visibility and buddy state always agree.
		enableButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        if (mIsEnabled1) {
		        	subject_writingbuddy.setVisibility(View.GONE);
		            mIsEnabled1 = false;
		        } else {
		            mIsEnabled1 = true;
		            subject_writingbuddy.setVisibility(View.VISIBLE);
		        }
		        // Applied after the flag flips, so the buddy ends in the state the area now shows.
		        mWritingBuddy.setEnabled(mIsEnabled1);
		    }
		});
		
		
		// Same toggle for the body handwriting area, driven by mIsEnabled2 and the second buddy.
		enableButton2.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        if (mIsEnabled2) {
		        	body_writingbuddy.setVisibility(View.GONE);
		            mIsEnabled2 = false;
		        } else {
		            mIsEnabled2 = true;
		            body_writingbuddy.setVisibility(View.VISIBLE);
		        }
		        mWritingBuddy2.setEnabled(mIsEnabled2);
		    }
		});
		
		//END PEN SUPPORT
		
		
		//BOOK CONTACTS
		ImageButton add_contact = (ImageButton) findViewById(R.id.addContact);
		
		
		//autocompletetext view
		AutoCompleteTextView acTextView = (AutoCompleteTextView) findViewById(R.id.to);
		// Suggestion lookup for the To field. The result adapter is bound to whichever field
		// which_on_focus names when the reply arrives.
		acTextView.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void afterTextChanged(Editable s) {

	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {

	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        	// Only a change that inserts exactly one character starts a lookup; pastes of
	        	// several characters and deletions send nothing. Typing a then b sends a, then b,
	        	// and each reply replaces the suggestion list.
	        	if(count==1){
	        		// The last character of the whole text, which is the one just typed only when
	        		// the cursor sits at the end of the field.
	        		new try_get_contact_list_async().execute(s.toString().substring(s.toString().length() - 1));
	        	}


	        }
	    });
		//cc
		AutoCompleteTextView acTextViewcc = (AutoCompleteTextView) findViewById(R.id.textSearchTerm);
		// Cc field uses the same one-character lookup as To.
		acTextViewcc.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void afterTextChanged(Editable s) {

	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {

	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        	if(count==1){
	        		new try_get_contact_list_async().execute(s.toString().substring(s.toString().length() - 1));
	        	}


	        }
	    });
		//bcc
		AutoCompleteTextView acTextViewbcc = (AutoCompleteTextView) findViewById(R.id.bcc);
		// Bcc field uses the same one-character lookup as To.
		acTextViewbcc.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void afterTextChanged(Editable s) {

	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                int count, int after) {

	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before,
	                int count) {
	        	if(count==1){
	        		new try_get_contact_list_async().execute(s.toString().substring(s.toString().length() - 1));
	        	}


	        }
	    });
		
		
		// showDialog(0) reaches onCreateDialog only the first time; later taps reuse that same
		// dialog, so its two fields keep whatever was typed before.
		add_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				showDialog(0);
			}
		});
		//END BOOK CONTACTS
		
		//ATTACHMENT CODE
		MainActivity.attachment_message_id="";
		// With the blank id set just before, every screen starts with no server message and no
		// counted attachments; a stored draft or a fresh id request supplies the id later.
		MainActivity.attachment_count=0;
		webViewDialog = new Dialog(this);
		
		
		webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		webViewDialog.requestWindowFeature(Window.FEATURE_PROGRESS);
		
		// On API 19 and later, backslash-escaped apostrophes in the quoted text are turned back
		// into plain ones before the reply or forward body is built from it.
		if(MainActivity.focus_message_text!=null){
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            {
              MainActivity.focus_message_text=MainActivity.focus_message_text.replace("\\'", "'");
            }
		}
		
		// type selects the mode: null restores a stored draft, a value containing reply quotes the
		// focused message, replyall also fills Cc and Bcc, and forward quotes it with a Fwd
		// prefix.
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		// getStringExtra gives null when the extra is absent, replacing the field's default of 0.
		to_reply_msgid=intent.getStringExtra("to_reply_msgid");
		
		if(type!=null){
			// Any typed launch discards the stored draft first, so opening a reply or forward
			// drops an unsent draft.
			delete_draft();
			// contains matches both reply and replyall, so the replyall step further down adds Cc
			// and Bcc on top of the ordinary reply setup.
			if(type.contains("reply")){ 
				isreply=true;
				Button copy_files = (Button) findViewById(R.id.copy_attachment);
				copy_files.setVisibility(View.VISIBLE);
				// Requests a fresh server id in the background; its parser stores it both as the
				// copy destination and as the current attachment id, so copied and newly uploaded
				// files share one message.
				new try_get_msgid_for_copy().execute();	
				EditText to = (EditText) findViewById(R.id.to);
				EditText cc = (EditText) findViewById(R.id.textSearchTerm);
				EditText bcc = (EditText) findViewById(R.id.bcc);
				LinearLayout CcLayout = (LinearLayout) findViewById(R.id.search_wrapper);
				LinearLayout BccLayout = (LinearLayout) findViewById(R.id.bcc_wrapper);
				
				content.requestFocus();
				//keep only the e-mail address of the sender
				if(MainActivity.focus_message_sender.contains(" ")){
					String regex = "(\\w+)(\\.\\w+)*@(\\w+\\.)(\\w+)(\\.\\w+)*";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(MainActivity.focus_message_sender);
					while (matcher.find()) {
						MainActivity.focus_message_sender=matcher.group();
					}
				}
				
				// To is filled from the cleaned sender, so only the address, never the display
				// name, goes into the reply.
				to.setText(MainActivity.focus_message_sender);
				//prepare body html
				subject.setText("Re:"+MainActivity.focus_message_subject);				
				// The quoted header and text are plain text; Html.fromHtml flattens the original's
				// HTML before it is appended under the header lines.
				content.setText("\n\n\n_______ Re: _______\nSent By:"+MainActivity.focus_message_sender+"\nSent To:"+MainActivity.focus_message_recipient+"\nDate and Time:"+MainActivity.focus_message_date+"\nQuoted Text:\n\n"+Html.fromHtml(MainActivity.focus_message_text));

				// Only replyall copies the original Cc and Bcc and opens both rows.
				if(type.contains("replyall")){
					cc.setText(MainActivity.focus_message_cc);
					bcc.setText(MainActivity.focus_message_bcc);
					CcLayout.setVisibility(View.VISIBLE);
					BccLayout.setVisibility(View.VISIBLE);
				}
				// When the original may not be forwarded (flag N), the To field is locked to the
				// sender, the keyboard is hidden and focus moves to the subject.
				if(MainActivity.focus_message_fwd_y_n.equalsIgnoreCase("N")){
					to.setFocusable(false);
					to.setEnabled(false);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(to.getWindowToken(), 0);
					subject.requestFocus();
					
				}
			} else {
				// Every typed launch without reply re-allows forwarding; plain draft launches skip
				// this whole block and keep the flag value left from before.
				MainActivity.focus_message_fwd_y_n="Y";
			}
			// Checked independently of reply, so a type containing both words gets both setups,
			// and the forward subject and body are applied last.
			if(type.contains("forward")){
				Button copy_files = (Button) findViewById(R.id.copy_attachment);
				copy_files.setVisibility(View.VISIBLE);
				new try_get_msgid_for_copy().execute();	
				subject.setText("Fwd:"+MainActivity.focus_message_subject);
				try{
					// A NullPointerException while assembling the quote is swallowed, leaving the
					// body as it was.
					content.setText("\n\n\n_______ Fw: _______\nSent By:"+MainActivity.focus_message_sender+"\nSent To:"+MainActivity.focus_message_recipient+"\nDate and Time:"+MainActivity.focus_message_date+"\nQuoted Text:\n\n"+Html.fromHtml(MainActivity.focus_message_text));
				} catch (NullPointerException  e ){
					
				}
			}
			
		}
		
		//PREFERENCES
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The host comes from preferences and the credentials from MainActivity statics; these
		// values are fixed when the screen is created and the send and attach listeners use them
		// from then on.
		String server_name=preferences.getString("SERVERNAME", "");
		final String user_name=MainActivity.global_user_name;
		final String password=MainActivity.global_password;
		// Reads the same SERVERNAME key as server_name, so the send and attach checks below
		// require the host name to be non-empty and not to contain KO.
		final String answer=preferences.getString("SERVERNAME", "");
		
		ImageButton cc_bcc_button = (ImageButton)findViewById(R.id.btn_cc_bcc);
		ImageButton contact_button = (ImageButton)findViewById(R.id.btnViewContact);
		ImageButton send_button = (ImageButton)findViewById(R.id.btn_send);
		ImageButton back_button = (ImageButton)findViewById(R.id.btn_back);
		ImageButton save_button = (ImageButton)findViewById(R.id.btn_save);
		ImageButton attach_button = (ImageButton)findViewById(R.id.btn_attach);
		
		EditText txtToAddress = (EditText)findViewById(R.id.to);
		EditText txtCcAddress = (EditText)findViewById(R.id.textSearchTerm);
		EditText txtBccAddress = (EditText)findViewById(R.id.bcc);
		// Index of the address field that contact picks and suggestion results go to: 0 To, 1 Cc,
		// 2 Bcc. The listeners below set it whenever that field gains or loses focus.
		MainActivity.which_on_focus=0;
		
		txtToAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        MainActivity.which_on_focus=0;
		    }
		});
		txtCcAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        MainActivity.which_on_focus=1;
		    }
		});
		txtBccAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        MainActivity.which_on_focus=2;
		    }
		});
		
		
	    //view delete
		TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
	    // Starts at zero files; try_get_attachment_list_async replaces this text with the loaded
	    // file names.
	    no_of_files_attached.setText("0 "+getResources().getString(R.string.no_of_files_attached));
	    Button attach_viewdelete = (Button) findViewById(R.id.attachment_view_remove);
	    // View and remove stays invisible until a loaded list reports at least one file.
	    attach_viewdelete.setVisibility(View.INVISIBLE);
		attach_viewdelete.setText(getResources().getString(R.string.attachment_view_delete));
		
		// Blanks the shared attachment table so names left by a previous compose session are
		// neither shown nor offered for deletion.
		clear_all();
		
		// A plain launch restores the stored draft field by field.
		if(type==null){
			if(preferences.getString("DRAFT_TO","")!=null){
				((EditText) findViewById(R.id.to)).setText(preferences.getString("DRAFT_TO",""));
				// A contact_email extra overrides the stored To, so a compose started from a
				// contact addresses that contact.
				String contact_email = intent.getStringExtra("contact_email");
				if(contact_email!=null){
					((EditText) findViewById(R.id.to)).setText(contact_email);
				}
			}
			if(preferences.getString("DRAFT_CC","")!=null){
				((EditText) findViewById(R.id.textSearchTerm)).setText(preferences.getString("DRAFT_CC",""));
			}
			if(preferences.getString("DRAFT_BCC","")!=null){
				((EditText) findViewById(R.id.bcc)).setText(preferences.getString("DRAFT_BCC",""));
			}
			if(preferences.getString("DRAFT_SUBJECT","")!=null){
				((EditText) findViewById(R.id.subject)).setText(preferences.getString("DRAFT_SUBJECT",""));
			}
			// The body was stored as encrypted HTML; it is decrypted first and then rendered back
			// to styled text for editing.
			if(preferences.getString("DRAFT_HTML_MESSAGE","")!=null && preferences.getString("DRAFT_HTML_MESSAGE","").length()>0){
				((EditText) findViewById(R.id.content)).setText(Html.fromHtml(decryptIt(preferences.getString("DRAFT_HTML_MESSAGE", ""))));
			}
			// A stored draft keeps its server id so files already uploaded under it stay attached;
			// without one a new id is requested.
			if(preferences.getString("DRAFT_MESSAGEID","").length()>0){
				MainActivity.attachment_message_id=preferences.getString("DRAFT_MESSAGEID","");
			} else { //GET A NEW ID
				new try_get_msgid_for_copy().execute();	
			}
		}
		
		
		// The back icon always offers to save, whatever the forward flag; the system back key does
		// so only when forwarding is allowed.
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				check_if_draft_Saved();
			}
		} );
		
		// Opens the device contact picker; the chosen address is appended to the field named by
		// which_on_focus.
		contact_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				   /* get all the contacts and their emailid,details */
				getNameEmailDetails();
			}
		});
		
		save_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				//save the draft into shared preferences
				if(MainActivity.focus_message_fwd_y_n.equalsIgnoreCase("N")){
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.fwd_blocked_msg), Toast.LENGTH_LONG);
		             toast.show();
				} else {
				
				// Messages that may not be forwarded are never saved as drafts; otherwise every
				// field is written under the DRAFT_ keys and the body is kept as encrypted HTML.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
				SharedPreferences.Editor editor = preferences.edit(); 
				
				Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.draft_saved), Toast.LENGTH_LONG);
	             toast.show();
	    		
	    		EditText message =	(EditText)findViewById(R.id.content);
	    		
	    		to_address = ((EditText)findViewById(R.id.to)).getText().toString();
	    		cc_address = ((EditText)findViewById(R.id.textSearchTerm)).getText().toString();
	    		bcc_address = ((EditText)findViewById(R.id.bcc)).getText().toString();
	    		subject_text = ((EditText)findViewById(R.id.subject)).getText().toString();
	    		// Html.toHtml keeps the styling of the edited text, which the restore path turns
	    		// back into styled text.
	    		html_message=Html.toHtml(message.getText());
	    		editor.putString("DRAFT_TO", to_address); 
	    		editor.putString("DRAFT_CC", cc_address);
	    		editor.putString("DRAFT_BCC", bcc_address);
	    		editor.putString("DRAFT_SUBJECT", subject_text); 
	    		editor.putString("DRAFT_HTML_MESSAGE",encryptIt(html_message));
	    		// The id is written only when set, so with a null id the previously stored one
	    		// survives.
	    		if(MainActivity.attachment_message_id!=null){
					editor.putString("DRAFT_MESSAGEID",MainActivity.attachment_message_id);
				}
	    		
	    		// commit writes synchronously, so the draft is on disk before the screen can be
	    		// left.
	    		editor.commit();
				}
			}
		});
		
		
		/*---------------------SEND-----------------------------*/
		send_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				
				// A missing host, user or password ends in the session-expired alert instead of
				// opening the send popup.
				if ((server_name!=null && server_name.length()>0) && (user_name!=null && user_name.length()>0) && (password!=null && password.length()>0) && !answer.contains("KO") && answer.length()>0){
				
		    		EditText message =	(EditText)findViewById(R.id.content);
		    		to_address = ((EditText)findViewById(R.id.to)).getText().toString();
		    		cc_address = ((EditText)findViewById(R.id.textSearchTerm)).getText().toString();
		    		bcc_address = ((EditText)findViewById(R.id.bcc)).getText().toString();
		    		// Fields are captured here, when the send icon is tapped; the popup's final
		    		// send button uses this snapshot.
		    		subject_text = ((EditText)findViewById(R.id.subject)).getText().toString().trim();
		    		html_message=Html.toHtml(message.getText());
		    		html_message=html_message.trim();
		    		
		    		// Create pop-up
		    		LayoutInflater layoutInflater =
		    		        (LayoutInflater)getBaseContext()
		    		        .getSystemService(LAYOUT_INFLATER_SERVICE);
		    		        // Inflated without a parent because the popup window, sized to its
		    		        // content, hosts the view.
		    		        View popupView = layoutInflater.inflate(R.layout.auto_destroy_popup, null);
		    		final PopupWindow popupWindow = new PopupWindow(
		    		        popupView, 
		    		        WindowManager.LayoutParams.WRAP_CONTENT, 
		    		        WindowManager.LayoutParams.WRAP_CONTENT);
		    		Button btnDismiss = (Button)popupView.findViewById(R.id.finalsend);
		    		final Spinner popupSpinner = (Spinner)popupView.findViewById(R.id.popupspinner);
		    		final CheckBox setblockforwarding = (CheckBox) popupView.findViewById(R.id.disable_forwarding);
		    		
		    		// The spinner lists TimeToDestroy in order, so positions match the switch
		    		// cases below.
		    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(ComposeActivity.this,android.R.layout.simple_spinner_item,TimeToDestroy);
		    		adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item ); 
		    		popupSpinner.setAdapter(adapter);
		    		
		    		// Dismisses the popup before starting the send, leaving the task's progress
		    		// dialog as the only thing on screen.
		    		btnDismiss.setOnClickListener(new View.OnClickListener(){

		    		    @Override
		    		    public void onClick(View v) {
		    		        popupWindow.dismiss();
		    		        new try_sending_async().execute("");
		    		    }});
		    		
		    		//Display the window
		    		popupWindow.showAsDropDown(send_button, 150, 25 );
		    		
		    		// Defaults restored every time the popup opens: forwarding allowed and no
		    		// auto-destroy, so an earlier choice never carries into the next send.
		    		block_forwarding="Y";
		    		destroy_seconds="";
		    		
				//auto-destroy delay selection
		    		popupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    		    @Override
		    		    public void onItemSelected(AdapterView<?> adapter, View v,int position, long id){
		    		         String item=adapter.getItemAtPosition(position).toString();
		    		         int destroy_minutes= popupSpinner.getSelectedItemPosition();
		    		         // Position maps to seconds: position 4 (2 Mins) gives 120, position
		    		         // 11 (60 Mins) gives 3600, and position 0 leaves the value empty so
		    		         // no autodestroy parameter is sent.
		    		         switch (destroy_minutes) {
			    		    case 0:
			    		    	destroy_seconds="";
			    		    	break;
		    		    case 1:
		    		        destroy_seconds="10";
		    		        break;
		    		    case 2:
		    		    	destroy_seconds="30";
		    		        break;
		    		    case 3:
		    		    	destroy_seconds="60";
		    		        break;
		    		    case 4:
		    		    	destroy_seconds="120";
		    		        break;
		    		    case 5:
		    		    	destroy_seconds="180";
		    		        break;
		    		    case 6:
		    		    	destroy_seconds="240";
		    		        break;
		    		    case 7:
		    		    	destroy_seconds="300";
		    		        break;
		    		    case 8:
		    		    	destroy_seconds="600";
		    		        break;
		    		    case 9:
		    		    	destroy_seconds="1200";
		    		        break;
		    		    case 10:
		    		    	destroy_seconds="1800";
		    		        break;
		    		    case 11:
		    		    	destroy_seconds="3600";
		    		        break;
		    		        
		    			  default:
		    				  destroy_seconds="";
		    				  break;

		    		}
		    		    
		    		    }

		    		    @Override
		    		    public void onNothingSelected(AdapterView<?> parent) {

		    		    }

		    		});
		    		
		    		//CHECKBOX BLOCK FORWARDING
		    		setblockforwarding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    			   @Override
		    			   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    			    // Checked means forwarding is blocked, sent as forward=N; unchecking
		    			    // sends Y again.
		    			    if (isChecked) {
		    			    	block_forwarding="N";
		    			    } else if (!isChecked) {
		    			    	block_forwarding="Y";
		    			    }
		    			   }
		    			  });
		    		
				}  else {
					// Missing session data ends in an alert whose OK opens the login screen.
					showAlert_Session_Expired(getResources().getString(R.string.expired_error_title), getResources().getString(R.string.expired_error_desc));
				}
			}
		} );
		
		cc_bcc_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// The Cc and Bcc toggle is refused for messages that may not be forwarded.
				if(MainActivity.focus_message_fwd_y_n.equalsIgnoreCase("N")){
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.fwd_blocked_msg), Toast.LENGTH_LONG);
		             toast.show();
				} else {
				LinearLayout CcLayout = (LinearLayout) findViewById(R.id.search_wrapper);
				LinearLayout BccLayout = (LinearLayout) findViewById(R.id.bcc_wrapper);
				
				// The Cc row's visibility drives both rows, so they always open and close
				// together.
				if(CcLayout.getVisibility() == View.VISIBLE){
					CcLayout.setVisibility(View.GONE);
					BccLayout.setVisibility(View.GONE);
				} else {
					CcLayout.setVisibility(View.VISIBLE);
					BccLayout.setVisibility(View.VISIBLE);
				}
				}
			}
		});
		
		attach_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Same session check as the send icon.
				if ((server_name!=null && server_name.length()>0) && (user_name!=null && user_name.length()>0) && (password!=null && password.length()>0) && !answer.contains("KO") && answer.length()>0){
				
					// With an id in hand the attachment counter grows here, before any file is
					// chosen, and the explorer opens.
					if(MainActivity.attachment_message_id != ""){
						MainActivity.attachment_count=MainActivity.attachment_count+1;
						show_attachment_explorer();
					} else {
						
						// Without an id, try_get_msgid fetches one first and opens the explorer
						// itself when done.
						new try_get_msgid().execute("");
					} 
				}  else {
					showAlert_Session_Expired(getResources().getString(R.string.expired_error_title), getResources().getString(R.string.expired_error_desc));
				}
			}
		});
		
		
		attach_viewdelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
					showViewDeleteDialog();
					
			}
		});
		
		// The copy button is shown only for reply and forward launches, but its listener is set
		// for every launch.
		Button copy_files = (Button) findViewById(R.id.copy_attachment);
		copy_files.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				new try_get_attachment_list_async_for_copy().execute(MainActivity.focus_message_id);	
			}
		});
		
		// An address left in mailFromVoip fills To once; clearing the static afterwards keeps
		// later compose screens from reusing it.
		if(MainActivity.mailFromVoip != null){
			EditText to = (EditText) findViewById(R.id.to);
			to.setText(MainActivity.mailFromVoip);
			MainActivity.mailFromVoip = null;
		}
		
	}
	
	 @SuppressWarnings("deprecation")
	@Override
	    protected Dialog onCreateDialog(int id) {
	        // Builds the add-contact dialog whatever the id: two stacked fields for name and
	        // address. Nothing is validated here; empty values are sent as they are and the
	        // server's error text is shown by try_add_contact.
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        LinearLayout lila1= new LinearLayout(this);
	        lila1.setOrientation(LinearLayout.VERTICAL);
	        final EditText input = new EditText(this);
	        input.setHint(getResources().getString(R.string.enter_name));
	        final EditText input1 = new EditText(this);
	        input1.setHint(getResources().getString(R.string.enter_email));
	        lila1.addView(input);
	        lila1.addView(input1);
	        alert.setView(lila1);
	        alert.setIcon(R.drawable.ic_button_add_contact_light);
	        alert.setTitle(getResources().getString(R.string.add_contact));
	       
	        // OK sends both trimmed values to the server in the background.
	        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

	        public void onClick(DialogInterface dialog, int whichButton) {
	        
	        	String name = input.getText().toString().trim();
	          	String email = input1.getText().toString().trim();
	          	
	          	new try_add_contact().execute(name, email);
	          }
	        });

	        alert.setNegativeButton("Cancel",
	          new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	              dialog.cancel();
	            }
	          });
	        return alert.create();
	    }
	
	 
    @SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode,
				Intent intent) {
    	// A cancelled chooser or a missing result Intent delivers null, so the waiting callback is
    	// always released.
    	if (requestCode == FILECHOOSER_RESULTCODE) {
			Uri result = null;
	        if (intent == null || resultCode != RESULT_OK)   {
	        	
	        }else {
			    result = intent.getData();
	        }
	        
	        // The callback is cleared after use so each request is answered only once.
	        if(mUploadMessage != null) {
	        	mUploadMessage.onReceiveValue(result);
	        mUploadMessage = null;

	        }
	       
		}

	}
    
	 
	public void onBackPressed() {
		// Forwarding allowed means the content may be kept, so back asks about saving the draft.
		if(MainActivity.focus_message_fwd_y_n.equalsIgnoreCase("Y")){
			//try to save first
			check_if_draft_Saved();
		} else {
	        // Otherwise the screen closes without saving anything.
	        finish();
		}
    }
	

	//GET CONTACT LIST 
	@SuppressLint("NewApi")
	public ArrayList<String> getNameEmailDetails() {
		    // Field text is snapshotted before the dialog opens; the pick appends to this
		    // snapshot, so edits made while the dialog is open are replaced.
		    to_address = ((EditText)findViewById(R.id.to)).getText().toString();
		    cc_address = ((EditText)findViewById(R.id.textSearchTerm)).getText().toString();
		    bcc_address = ((EditText)findViewById(R.id.bcc)).getText().toString();
		    ArrayList<String> emlRecs = new ArrayList<String>();
		    HashSet<String> emlRecsHS = new HashSet<String>();
		    Context context = getApplicationContext();
		    ContentResolver cr = context.getContentResolver();
		    String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email._ID,
		            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
		            ContactsContract.CommonDataKinds.Email.PHOTO_ID,
		            ContactsContract.CommonDataKinds.Email.DATA,
		            ContactsContract.CommonDataKinds.Email.CONTACT_ID, };
		    // Sort order puts contacts whose display name has no @ first, then sorts by name and
		    // then by address ignoring case; entries named only by an address fall to the end.
		    String order = "CASE WHEN " 
		            + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME 
		            + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " 
		            + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME 
		            + ", " 
		            + ContactsContract.CommonDataKinds.Email.DATA
		            + " COLLATE NOCASE";
		    // Skips rows whose address is empty.
		    String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
		    Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
		    if (cur.moveToFirst()) {
		        do {
		            String emlAddr = cur.getString(3);

		            // keep each address once, ignoring case
		            if (emlRecsHS.add(emlAddr.toLowerCase())) {
		                emlRecs.add(emlAddr);
		            }
		        } while (cur.moveToNext());
		    }
		    cur.close();
		    
		    
		    // The dialog uses the AboutDialog style through a theme wrapper.
		    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
		        final ArrayAdapter<String> aa1 = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.select_dialog_singlechoice, emlRecs);
				builder.setSingleChoiceItems(aa1, 0,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
					
						
							final EditText txtToAddress = (EditText)findViewById(R.id.to);
							final EditText txtCcAddress = (EditText)findViewById(R.id.textSearchTerm);
							final EditText txtBccAddress = (EditText)findViewById(R.id.bcc);
							
							// which_on_focus picks the target field: 0 To, 1 Cc, 2 Bcc.
							if(MainActivity.which_on_focus==0){
								if(to_address.length()>0){
									txtToAddress.setText(to_address+","+aa1.getItem(item));
								} else {
									txtToAddress.setText(to_address+aa1.getItem(item));
								}
							} else if(MainActivity.which_on_focus==1) {
								if(cc_address.length()>0){
									txtCcAddress.setText(cc_address+","+aa1.getItem(item));
								} else {
									txtCcAddress.setText(cc_address+aa1.getItem(item));
								}
							} else if(MainActivity.which_on_focus==2) {
								if(bcc_address.length()>0){
									txtBccAddress.setText(bcc_address+","+aa1.getItem(item));
								} else {
									txtBccAddress.setText(bcc_address+aa1.getItem(item));
								}
							} else {
								// Any other index falls back to the To field.
								if(to_address.length()>0){
									txtToAddress.setText(to_address+","+aa1.getItem(item));
								} else {
									txtToAddress.setText(to_address+aa1.getItem(item));
								}
							}
							dialog.dismiss();
						}
					});
				
				builder.setInverseBackgroundForced(true);
				AlertDialog alert = builder.create();
				alert.setTitle(getResources().getString(R.string.contact_emails));
				alert.show();

		    // The list is also returned, though the caller in onCreate ignores the result.
		    return emlRecs;
		}
		
	
//-------------------------------------------------------CONTACTS---------------------------------------------------
public void getContactList(String SearchString) throws Exception{

// Runs on a worker thread: POSTs the login, password and search term, then parses the XML reply.
// An empty search term asks for every contact and fills itemList; any other term replaces
// ContactList.
SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

String server_name=preferences.getString("SERVERNAME", "");
String user_name=MainActivity.global_user_name;
String password=MainActivity.global_password;

// The host is whatever is stored under SERVERNAME; the scheme is always https.
URL msgid_url = new URL("https://" + server_name + "/kmlistcontacts.php");

// All values are URL-encoded, so the body is ASCII and its byte count equals its length, as the
// fixed-length mode below requires.
String param =
		"login=" + URLEncoder.encode(user_name, "UTF-8")+
        "&password=" + URLEncoder.encode(password, "UTF-8")+
        "&search="+URLEncoder.encode(SearchString, "UTF-8");

HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url.openConnection();
// Ten-second connect and read timeouts; an expiry surfaces as an exception caught by the calling
// task.
msgid_conn.setConnectTimeout(10000);
msgid_conn.setReadTimeout(10000);
msgid_conn.setDoOutput(true);

msgid_conn.setRequestMethod("POST");
msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
// Connection: close is requested above API 13 so each request uses a fresh connection.
if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
    msgid_conn.setRequestProperty("Connection", "close");
}
PrintWriter out = null;
// A failure while writing the body is logged and leaves out null, which the finally block treats
// as no connection.
try {
    out = new PrintWriter(msgid_conn.getOutputStream());
    out.print(param);
}
catch (ArrayIndexOutOfBoundsException aioobe) {
    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
}
catch (IOException ioe) {
    System.err.println("Caught IOException: " + ioe.getMessage());
}
finally{
    if (out != null) {
        out.close();
    }
    else {
    	 // Sets the shared connection_error that every task's onPostExecute checks before showing
    	 // the cannot-connect alert.
    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
		 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

    }
}

// getInputStream waits for the reply and throws on an error status, ending the request in the
// task's catch.
InputStream newinputstream  = msgid_conn.getInputStream();

// The empty term is the only thing that routes the reply to the full-list parser.
if(SearchString.length()>0){
	parseContactListStream(newinputstream);
} else {
	//GET ALL THE EMAILS
	parseContactListStream4ALL(newinputstream);
}
}

/**
 * Collects the text of every EMAIL element into a new list. current_selection keeps the last EMAIL
 * or NAME start tag seen, so text is taken until a NAME tag switches the selection away.
 */
public void parseContactListStream(InputStream inputStream) throws Exception {
	// filled here on the worker, then handed over whole: the list an adapter shows is never changed
	List<String> found=new ArrayList<String>();
    
	XmlPullParser parser = Xml.newPullParser();
	// auto-detect the encoding from the stream
	parser.setInput(inputStream, null);
	int eventType = parser.getEventType();
	boolean done = false;
	String current_selection ="";
	// Also zeroes the shared attachment counter used by the attachment parsers.
	MainActivity.focus_message_attachment_counter=0;
	while (eventType != XmlPullParser.END_DOCUMENT && !done) {

		switch (eventType) {
		case XmlPullParser.START_DOCUMENT:
			break;
	        case XmlPullParser.START_TAG:
	            	// Tag names are compared ignoring case, so email and EMAIL both select the
	            	// address.
	            	if (parser.getName().equalsIgnoreCase("EMAIL")) {
	                	current_selection ="EMAIL";
	                	}
	            	if (parser.getName().equalsIgnoreCase("NAME")) {
	                	current_selection ="NAME";
	                	}
	                break;
	            case XmlPullParser.TEXT:
	            	if(current_selection.equalsIgnoreCase("EMAIL")){
	                		found.add(parser.getText());
	                	}
	            break;

	        case XmlPullParser.END_DOCUMENT:
	            break;
		}
	eventType = parser.next();
	}
	ContactList=found;
}

public void parseContactListStream4ALL(InputStream inputStream) throws Exception {
	XmlPullParser parser = Xml.newPullParser();
	// auto-detect the encoding from the stream
	parser.setInput(inputStream, null);
	int eventType = parser.getEventType();
	boolean done = false;
	String current_selection ="";
	// Carried across contacts, so a contact without EMAIL text reuses the previous contact's
	// value.
	String aircontact="";
	MainActivity.focus_message_attachment_counter=0;
	while (eventType != XmlPullParser.END_DOCUMENT && !done) {

		switch (eventType) {
		case XmlPullParser.START_DOCUMENT:
			break;
	        case XmlPullParser.START_TAG:
	            	if (parser.getName().equalsIgnoreCase("EMAIL")) {
	                	current_selection ="EMAIL";
	                	}
	            	if (parser.getName().equalsIgnoreCase("NAME")) {
	                	current_selection ="NAME";
	                	}
	                break;
	            case XmlPullParser.TEXT:
	            	if(current_selection.equalsIgnoreCase("EMAIL")){
	            		aircontact=parser.getText();
	                	}
	            	if(current_selection.equalsIgnoreCase("NAME") && parser.getText()!=null){
	            		aircontact=parser.getText()+" <"+aircontact+">";
	                	}
	            break;
	            
	            case XmlPullParser.END_TAG:
	            	
	                // Each CONTACT end tag adds one item with the recipient icon and an empty
	                // third value.
	                if (parser.getName().equalsIgnoreCase("CONTACT")) {
	                	itemList.add(new SlookAirButtonAdapter.AirButtonItem(getResources().getDrawable(R.drawable.recipient),aircontact,""));
	                }
	                break;
	           

	        case XmlPullParser.END_DOCUMENT:
	            break;
		}
	eventType = parser.next();
	}
}




//ATTACHMENT METHODS & CLASSES

public void getAttachmentList(String Message_id) throws Exception{

	// Lists the files stored under a message id; the id goes into the body without encoding and
	// decrypted=Y is always sent.
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

	String server_name=preferences.getString("SERVERNAME", "");
	String user_name=MainActivity.global_user_name;
	String password=MainActivity.global_password;

	URL msgid_url = new URL("https://" + server_name + "/kmlistfiles.php");

	// Only the login and password are URL-encoded here.
	String param =
			"login=" + URLEncoder.encode(user_name, "UTF-8")+
	        "&password=" + URLEncoder.encode(password, "UTF-8")+
	        "&msgid="+Message_id+
	        "&decrypted=Y";

	HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url.openConnection();
	msgid_conn.setConnectTimeout(10000);
	msgid_conn.setReadTimeout(10000);
	msgid_conn.setDoOutput(true);

	msgid_conn.setRequestMethod("POST");
	msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
	msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
	if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	    msgid_conn.setRequestProperty("Connection", "close");
	}
	PrintWriter out = null;
	try {
	    out = new PrintWriter(msgid_conn.getOutputStream());
	    out.print(param);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
	}
	catch (IOException ioe) {
	    System.err.println("Caught IOException: " + ioe.getMessage());
	}
	finally{
	    if (out != null) {
	        out.close();
	    }
	    else {
	    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
			 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

	    }
	}

	InputStream newinputstream  = msgid_conn.getInputStream();
	parseAttachmentListStream(newinputstream);
}
/**
 * Fills the shared attachment table: row 0 holds file ids and row 1 names, both indexed by
 * focus_message_attachment_counter, which only FILENAME text advances. A FILEID must therefore
 * precede its FILENAME; for two files the pairs land in slots 0 and 1 and the counter ends at 2.
 * MSGID text also replaces the current attachment id, and FILESNUMBER sets focus_message_files.
 */
public void parseAttachmentListStream(InputStream inputStream) throws Exception {
	XmlPullParser parser = Xml.newPullParser();
	// auto-detect the encoding from the stream
	parser.setInput(inputStream, null);
	int eventType = parser.getEventType();
	boolean done = false;
	// Starts on MSGID, so text before any recognized tag is taken as the message id.
	String current_selection="MSGID";
	MainActivity.focus_message_attachment_counter=0;
	while (eventType != XmlPullParser.END_DOCUMENT && !done) {

	    switch (eventType) {
	    case XmlPullParser.START_DOCUMENT:
	        break;
	        case XmlPullParser.START_TAG:
	        	// Tag names are matched with contains, so any name holding one of these words
	        	// selects it.
	        	if (parser.getName().contains("MSGID")) {
	            	current_selection ="MSGID";
	            	}
	        	if (parser.getName().contains("FILESNUMBER")) {
	            	current_selection ="FILESNUMBER";
	            	}
	        	if (parser.getName().contains("FILEID")) {
	            	current_selection ="FILEID";
	            	}
	        	if (parser.getName().contains("FILENAME")) {
	            	current_selection ="FILENAME";
	            	}
	            break;
	            case XmlPullParser.TEXT:
	            	if(current_selection.contains("MSGID")){
	            		MainActivity.attachment_message_id=parser.getText();
	                	}
	            	if(current_selection.equalsIgnoreCase("FILESNUMBER")){
	                		MainActivity.focus_message_files=parser.getText();
	                	}
	            	if(current_selection.equalsIgnoreCase("FILEID")){
	            		// The id goes into the slot the upcoming FILENAME will fill.
	            		MainActivity.focus_message_attachment[0][MainActivity.focus_message_attachment_counter]=parser.getText();
	                	}
	            	if(current_selection.equalsIgnoreCase("FILENAME")){
	                		MainActivity.focus_message_attachment[1][MainActivity.focus_message_attachment_counter]=parser.getText();
	                		// Advancing only here keeps each id paired with its name in the same
	                		// column.
	                		MainActivity.focus_message_attachment_counter=MainActivity.focus_message_attachment_counter+1;
	                	}
	            break;

	        case XmlPullParser.END_DOCUMENT:
	            break;
	        }
	    	eventType = parser.next();
		}
}



/**
 * Same request as getAttachmentList, but the reply goes to the _for_copy fields, leaving the
 * compose message's own table untouched.
 */
public void getAttachmentList_for_copy(String Message_id) throws Exception{

	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

	String server_name=preferences.getString("SERVERNAME", "");
	String user_name=MainActivity.global_user_name;
	String password=MainActivity.global_password;

	URL msgid_url = new URL("https://" + server_name + "/kmlistfiles.php");

	String param =
			"login=" + URLEncoder.encode(user_name, "UTF-8")+
	        "&password=" + URLEncoder.encode(password, "UTF-8")+
	        "&msgid="+Message_id+
	        "&decrypted=Y";

	HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url.openConnection();
	msgid_conn.setConnectTimeout(10000);
	msgid_conn.setReadTimeout(10000);
	msgid_conn.setDoOutput(true);

	msgid_conn.setRequestMethod("POST");
	msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
	msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
	if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	    msgid_conn.setRequestProperty("Connection", "close");
	}
	PrintWriter out = null;
	try {
	    out = new PrintWriter(msgid_conn.getOutputStream());
	    out.print(param);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
	}
	catch (IOException ioe) {
	    System.err.println("Caught IOException: " + ioe.getMessage());
	}
	finally{
	    if (out != null) {
	        out.close();
	    }
	    else {
	    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
			 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

	    }
	}


	InputStream newinputstream  = msgid_conn.getInputStream();
	parseAttachmentListStream_for_copy(newinputstream);
}
/**
 * Mirrors parseAttachmentListStream into the _for_copy table, counter and file count.
 */
public void parseAttachmentListStream_for_copy(InputStream inputStream) throws Exception {
	XmlPullParser parser = Xml.newPullParser();
	// auto-detect the encoding from the stream
	parser.setInput(inputStream, null);
	int eventType = parser.getEventType();
	boolean done = false;
	String current_selection="MSGID";
	MainActivity.focus_message_attachment_counter_for_copy=0;
	while (eventType != XmlPullParser.END_DOCUMENT && !done) {

	    switch (eventType) {
	    case XmlPullParser.START_DOCUMENT:
	        break;
	        case XmlPullParser.START_TAG:
	        	if (parser.getName().contains("MSGID")) {
	            	current_selection ="MSGID";
	            	}
	        	if (parser.getName().contains("FILESNUMBER")) {
	            	current_selection ="FILESNUMBER";
	            	}
	        	if (parser.getName().contains("FILEID")) {
	            	current_selection ="FILEID";
	            	}
	        	if (parser.getName().contains("FILENAME")) {
	            	current_selection ="FILENAME";
	            	}
	            break;
	            case XmlPullParser.TEXT:
	            	if(current_selection.contains("MSGID")){
	            		MainActivity.attachment_message_id_for_copy=parser.getText();
	                	}
	            	if(current_selection.equalsIgnoreCase("FILESNUMBER")){
	                		MainActivity.focus_message_files_for_copy=parser.getText();
	                	}
	            	if(current_selection.equalsIgnoreCase("FILEID")){
	            		MainActivity.focus_message_attachment_for_copy[0][MainActivity.focus_message_attachment_counter_for_copy]=parser.getText();
	                	}
	            	if(current_selection.equalsIgnoreCase("FILENAME")){
	                		MainActivity.focus_message_attachment_for_copy[1][MainActivity.focus_message_attachment_counter_for_copy]=parser.getText();
	                		MainActivity.focus_message_attachment_counter_for_copy=MainActivity.focus_message_attachment_counter_for_copy+1;
	                	}
	            break;

	        case XmlPullParser.END_DOCUMENT:
	            break;
	        }
	    	eventType = parser.next();
		}
}


/**
 * Reloads the current message's file list and shows it: names joined by a comma and two spaces, or
 * the zero-files label, and the view and remove button only when the count is above zero.
 */
private class try_get_attachment_list_async extends AsyncTask<String, Void, String>{
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	@Override
    protected String doInBackground(String... params) {
    try {

                // Exceptions are only logged, so onPostExecute always runs and shows whatever the
                // shared table holds.
                getAttachmentList(params[0]);
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		// connection_error is read, not cleared, here, so the alert reappears for every later task
		// once it is set.
		if(MainActivity.connection_error!=null){
			showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}
		
		try{
		    // A failure while checking the dialog is logged, and the finally block still dismisses
		    // it.
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			progressDialog.dismiss();
		}
		
		TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
		
		no_of_files_attached.setText(MainActivity.focus_message_files+" "+getResources().getString(R.string.no_of_files_attached));
		//show the names of attachments
		String fileListString = "";
		// focus_message_files must be a numeric string; slots with empty names are skipped. Two
		// files named a.pdf and b.png give a.pdf,  b.png.
		for(int j=0;j<Integer.parseInt(MainActivity.focus_message_files);j++){
    		if(MainActivity.focus_message_attachment[1][j].length()>0){
    			if(fileListString.length()>0){
    				fileListString=fileListString+",  "+MainActivity.focus_message_attachment[1][j];
    			} else {
    				fileListString=MainActivity.focus_message_attachment[1][j];
    			}
    		}
    	}
		if(fileListString.length()>0){
			no_of_files_attached.setText(fileListString);
		} else {
			no_of_files_attached.setText("0 "+getResources().getString(R.string.no_of_files_attached));
		}
	    Button attach_viewdelete = (Button) findViewById(R.id.attachment_view_remove);
	    // The same count decides whether the view and remove button can be used.
	    if(Integer.parseInt(MainActivity.focus_message_files)>0){
	    	attach_viewdelete.setVisibility(View.VISIBLE);
	    } else {
	    	attach_viewdelete.setVisibility(View.INVISIBLE);
	    }
		
		
	}
	@Override
    protected void onPreExecute()
    {
		Intent intent = getIntent();
		String type=intent.getStringExtra("type");
		
	// Only plain compose launches show a progress dialog here; for other launches the post step
	// dismisses whatever dialog is already stored.
	if(type==null){
		TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
		no_of_files_attached.setText(getResources().getString(R.string.loading_attachment_details));
		progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.loading_attachment_details));
	}
    }
}


/**
 * Fetches the focused message's file list into the _for_copy table, then opens the copy chooser.
 */
private class try_get_attachment_list_async_for_copy extends AsyncTask<String, Void, String>{
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	@Override
    protected String doInBackground(String... params) {
    try {

                getAttachmentList_for_copy(params[0]);
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		if(MainActivity.connection_error!=null){
			showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}
		
		try{
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			progressDialog.dismiss();
		}
		showViewCopyDialog();
	}
	@Override
    protected void onPreExecute()
    {
		Intent intent = getIntent();
		String type=intent.getStringExtra("type");
		
	// Both branches show the loading dialog; a plain compose launch also shows the loading text in
	// place of the file list.
	if(type!=null){
		
		progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.loading_attachment_details));
	} else {
		TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
		no_of_files_attached.setText(getResources().getString(R.string.loading_attachment_details));
		progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.loading_attachment_details));
	}
    }
}

/**
 * Requests a new server id for a reply, forward or new draft; parseMessageidStream_for_copy stores
 * it as the newest id and as the current attachment id.
 */
private class try_get_msgid_for_copy extends AsyncTask<String, Void, String>{
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	@Override
    protected String doInBackground(String... params) {
		// The older copy id is blanked before the request.
		MainActivity.attachment_message_id_for_copy="";
    try {

                getMessageId_for_copy();
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		if(MainActivity.connection_error!=null){
			showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}
		
		try{
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			progressDialog.dismiss();
		}
		
	}
	@Override
    protected void onPreExecute()
    {
    	progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.msg_id_msg));
    }
}

/**
 * Requests a new message id; the MSGID in the reply becomes the current attachment id.
 */
public void getMessageId() throws Exception{
	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String server_name=preferences.getString("SERVERNAME", "");

		URL msgid_url = new URL("https://" + server_name + "/kmgetnewmsgid.php");
		
		// The body is empty, so no credentials are sent with this request.
		String param = "";

		HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url.openConnection();
		msgid_conn.setConnectTimeout(10000);
		msgid_conn.setReadTimeout(10000);
		msgid_conn.setDoOutput(true);
		
		msgid_conn.setRequestMethod("POST");
		// An empty body gives a fixed length of zero.
		msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
		msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
		if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
		    msgid_conn.setRequestProperty("Connection", "close");
		}
		PrintWriter out = null;
		try {
		    out = new PrintWriter(msgid_conn.getOutputStream());
		    out.print(param);
		}
		catch (ArrayIndexOutOfBoundsException aioobe) {
		    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
		}
		catch (IOException ioe) {
		    System.err.println("Caught IOException: " + ioe.getMessage());
		}
		finally{
		    if (out != null) {
		        out.close();
		    }
		    else {
		    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
				showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		    }
		}

		InputStream newinputstream  = msgid_conn.getInputStream();
		parseMessageidStream(newinputstream);
}

/**
 * Same request as getMessageId, parsed by parseMessageidStream_for_copy so the id also becomes the
 * copy destination.
 */
public void getMessageId_for_copy() throws Exception{

	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	String server_name=preferences.getString("SERVERNAME", "");

	URL msgid_url = new URL("https://" + server_name + "/kmgetnewmsgid.php");
	
	String param = "";

	HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url.openConnection();
	msgid_conn.setConnectTimeout(10000);
	msgid_conn.setReadTimeout(10000);
	msgid_conn.setDoOutput(true);
	
	msgid_conn.setRequestMethod("POST");
	msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
	msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
	if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	    msgid_conn.setRequestProperty("Connection", "close");
	}
	PrintWriter out = null;
	try {
	    out = new PrintWriter(msgid_conn.getOutputStream());
	    out.print(param);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
	}
	catch (IOException ioe) {
	    System.err.println("Caught IOException: " + ioe.getMessage());
	}
	finally{
	    if (out != null) {
	        out.close();
	    }
	    else {
	    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
			showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

	    }
	}

	InputStream newinputstream  = msgid_conn.getInputStream();
	parseMessageidStream_for_copy(newinputstream);
}


//METHOD RELOAD ATTACHMENT LIST
public static void reloadAttachmentList(){
	// a static method has no screen to run the task on: the compose screen reloads on resume
	MainActivity.need_reload_attachment=true;
}

@Override
public void onResume() {
	// Reloads the list when reloadAttachmentList ran while this screen was away, clearing the flag
	// so the reload happens once per request.
	if(MainActivity.need_reload_attachment){
		new try_get_attachment_list_async().execute(MainActivity.attachment_message_id);
		MainActivity.need_reload_attachment=false;
	}
	// Each return restarts the full idle countdown that onPause cancelled.
	delayedIdle(MainActivity.session_timeout_mins);
	
    super.onResume();
}

@Override
public void onPause() {
	// a screen left behind (as after a send) does not log out a user who is busy elsewhere
	_idleHandler.removeCallbacks(_idleRunnable);
	super.onPause();
}

//SPECIFIC ASYNC METHODS


private class try_copy_attachment_async extends AsyncTask<String, Void, String>{
	/**
	 * Copies one named file server-side into the new message, then reloads the current message's
	 * list so the copy appears.
	 */
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	@Override
    protected String doInBackground(String... params) {
    try {

                CopyAttachment(params[0]);
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		if(MainActivity.connection_error!=null){
			showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}
		
		try{
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			progressDialog.dismiss();
		}
		
		//reloading list
		new try_get_attachment_list_async().execute(MainActivity.attachment_message_id);
		
	}
	@Override
    protected void onPreExecute()
    {
		// The file list shows a loading text until the reload replaces it.
		TextView no_of_files_attached = (TextView) findViewById(R.id.no_of_files_attached);
		no_of_files_attached.setText(getResources().getString(R.string.loading_attachment_details));
    	progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.please_wait));
    }
}

/**
 * Deletes one named file from the current message and reloads the list afterwards.
 */
private class try_delete_attachment_async extends AsyncTask<String, Void, String>{
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	@Override
    protected String doInBackground(String... params) {
    try {

                DeleteAttachment(params[0]);
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		if(MainActivity.connection_error!=null){
			showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}
		
		try{
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			progressDialog.dismiss();
		}
		
		//reloading list
		new try_get_attachment_list_async().execute(MainActivity.attachment_message_id);
		
	}
	@Override
    protected void onPreExecute()
    {
	progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.please_wait));
    }
}

/**
 * Fetches a message id when attaching without one; the explorer opens afterwards, and
 * show_attachment_explorer shows the stored error when no id came back.
 */
private class try_get_msgid extends AsyncTask<String, Void, String>{
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	@Override
    protected String doInBackground(String... params) {
    	// Blanked first so a failed request leaves the id empty rather than stale.
    	MainActivity.attachment_message_id="";
    try {

                getMessageId();
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		if(MainActivity.connection_error!=null){
			showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}
		
		try{
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			progressDialog.dismiss();
		}
		
		// Runs after every attempt; the explorer itself decides from the id whether it can open.
		show_attachment_explorer();
		
	}
	@Override
    protected void onPreExecute()
    {
    	progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.msg_id_msg));
    }
}

/**
 * Posts the message; on success it clears the draft and opens the mail list, otherwise it shows
 * the stored server errors, or a generic message when none were stored.
 */
private class try_sending_async extends AsyncTask<String, Void, String>{
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	@Override
    protected String doInBackground(String... params) {
    try {

                TrySending();
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		// connection_error stays set once any request has failed to connect, so the alert precedes
		// the result handling.
		if(MainActivity.connection_error!=null){
		   showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}

		try{
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
		    progressDialog.dismiss();
		}

		//IF REPLY
		
		if(isreply && to_reply_msgid.length()>1 && MainActivity.attachment_message_id.length()>1){
			// Linking runs only after the send result, needs both ids longer than one character
			// and waits three seconds first; a to_reply_msgid of 0 skips it.
			try {
				Thread.sleep(3000);   // 3 seconds
			} catch(InterruptedException e) { 
				e.printStackTrace();
			}
			//link the sent message to the one it answers
			new try_set_answerid().execute(to_reply_msgid,MainActivity.attachment_message_id);	
		
		}
		
		//END IF REPLY
		
		if(preferences.getString("ANSWER", "").contains("OK")){
            // Success clears the draft so it is not offered again on the next plain launch.
            delete_draft();
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.sent_success), Toast.LENGTH_LONG);
            toast.show();
			// The mail list opens on top; this screen is not finished and stays in the back stack.
			Intent myIntent = new Intent(ComposeActivity.this, MailListActivity.class);
			ComposeActivity.this.startActivity(myIntent);
		} else {
			// SENDING_ERROR holds the server's ERROR texts, each after a newline, as joined by
			// processSendingErrors.
			if(preferences.getString("SENDING_ERROR", "").length()==0){
				showAlert(getResources().getString(R.string.error),getResources().getString(R.string.sent_error));
			} else {
				showAlert(getResources().getString(R.string.error),preferences.getString("SENDING_ERROR", ""));
			}
		}
	}
	@Override
    protected void onPreExecute()
    {
		progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.sent_wait));
    }
}

/**
 * Links the sent message id to the answered one; the reply is parsed by parseMessageidStream, so
 * any MSGID in it rewrites the current attachment id.
 */
private class try_set_answerid extends AsyncTask<String, Void, String>{
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	@Override
    protected String doInBackground(String... params) {
    try {

                setAnswerId(params[0],params[1]);
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		if(MainActivity.connection_error!=null){
		   showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}

		try{
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
		    progressDialog.dismiss();
		}
	}
	@Override
    protected void onPreExecute()
    {
		progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.set_answer_id));
    }
}

/**
 * Adds a contact on the server; ERROR text in the reply is shown as an error, and an empty
 * response as success.
 */
private class try_add_contact extends AsyncTask<String, Void, String>{
	@Override
    protected String doInBackground(String... params) {
    try {

                SaveContact(params[0],params[1]);
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		if(MainActivity.connection_error!=null){
		   showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}

		try{
		    if (progressDialog.isShowing()) {
		        progressDialog.dismiss();
		    }
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally{
		    progressDialog.dismiss();
		}
            // parseAddContact blanks AddContactResponse before parsing, so an empty value here
            // means no ERROR text arrived.
            if(AddContactResponse.length()>0){
        		showAlert(getResources().getString(R.string.error),AddContactResponse);
            } else {
            	showAlert(getResources().getString(R.string.success),getResources().getString(R.string.added_succesfully));
            }
	}
	@Override
    protected void onPreExecute()
    {
		progressDialog = ProgressDialog.show(ComposeActivity.this, "", getResources().getString(R.string.saving_contact));
    }
}


/**
 * Full contact fetch for the pen hover lists; when done it attaches a hover list to To, Bcc and
 * Cc, all wrapping the same itemList.
 */
private class try_get_contact_list_async4all extends AsyncTask<String, Void, String>{
	@Override
    protected String doInBackground(String... params) {
    try {
                getContactList("");
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	@Override
	protected void onPostExecute(String result){
		// The widgets are created after the list is parsed, so they open with the fetched entries.
		final EditText txtToAddress2 = (EditText)findViewById(R.id.to);
		createRecipientListWidgetFromView(txtToAddress2);
		final EditText txtBccAddress2 = (EditText)findViewById(R.id.bcc);
		createRecipientListWidgetFromView(txtBccAddress2);
		final EditText txtCcAddress2 = (EditText)findViewById(R.id.textSearchTerm);
		
		createRecipientListWidgetFromView(txtCcAddress2);
	}
	@Override
    protected void onPreExecute()
    {
    }
}

/**
 * One-character suggestion lookup; the adapter goes to the field named by which_on_focus when the
 * reply arrives, which may differ from the field typed in if focus moved meanwhile.
 */
private class try_get_contact_list_async extends AsyncTask<String, Void, String>{
	@Override
    protected String doInBackground(String... params) {
    try {

                getContactList(params[0]);
        } catch (Exception e) {
                e.printStackTrace();
        }
            
        return "done"; 
} 
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(String result){
		if(MainActivity.connection_error!=null){
		   showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

		}

            // A new adapter is built for each reply, all backed by the ContactList replaced in the
            // parser.
            if(MainActivity.which_on_focus==0){
            	ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(ComposeActivity.this,
        			    android.R.layout.simple_dropdown_item_1line, ContactList);

            	AutoCompleteTextView acTextView1 = (AutoCompleteTextView) findViewById(R.id.to);
            	// AutoCompleteTextView raises a threshold of 0 to 1, so suggestions appear from
            	// the first character.
            	acTextView1.setThreshold(0);
            	acTextView1.setAdapter(adapter1);
            } else if(MainActivity.which_on_focus==1) {
            	ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ComposeActivity.this,
        			    android.R.layout.simple_dropdown_item_1line, ContactList);

            	AutoCompleteTextView acTextView2 = (AutoCompleteTextView) findViewById(R.id.textSearchTerm);
            	acTextView2.setThreshold(0);
            	acTextView2.setAdapter(adapter2);
			} else if(MainActivity.which_on_focus==2) {
            	ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(ComposeActivity.this,
        			    android.R.layout.simple_dropdown_item_1line, ContactList);

            	AutoCompleteTextView acTextView3 = (AutoCompleteTextView) findViewById(R.id.bcc);
            	acTextView3.setThreshold(0);
            	acTextView3.setAdapter(adapter3);
			}
	}
	@Override
    protected void onPreExecute()
    {
    }
}

/**
 * POSTs the encoded name and address; parseAddContact leaves any ERROR text in AddContactResponse.
 */
public void SaveContact(String name, String email) throws Exception{

SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

String server_name=preferences.getString("SERVERNAME", "");
String user_name=MainActivity.global_user_name;
String password=MainActivity.global_password;

URL msgid_url = new URL("https://" + server_name + "/kmaddcontact.php");

// Every value is URL-encoded, so names with spaces or ampersands keep the form fields apart.
String param =
		"login=" + URLEncoder.encode(user_name, "UTF-8")+
        "&password=" + URLEncoder.encode(password, "UTF-8")+
        "&email="+URLEncoder.encode(email, "UTF-8")+
        "&name="+URLEncoder.encode(name, "UTF-8")
        ;

HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url.openConnection();
msgid_conn.setConnectTimeout(10000);
msgid_conn.setReadTimeout(10000);
msgid_conn.setDoOutput(true);

msgid_conn.setRequestMethod("POST");
msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
    msgid_conn.setRequestProperty("Connection", "close");
}
PrintWriter out = null;
try {
    out = new PrintWriter(msgid_conn.getOutputStream());
    out.print(param);
}
catch (ArrayIndexOutOfBoundsException aioobe) {
    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
}
catch (IOException ioe) {
    System.err.println("Caught IOException: " + ioe.getMessage());
}
finally{
    if (out != null) {
        out.close();
    }
    else {
    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
		 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

    }
}
InputStream newinputstream  = msgid_conn.getInputStream();

parseAddContact(newinputstream);
}

/**
 * Sends the answered id and the new id; the server's MSGID reply is parsed with
 * parseMessageidStream.
 */
public void setAnswerId(String msgid, String answerid) throws Exception{

	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

	String server_name=preferences.getString("SERVERNAME", "");
	String user_name=MainActivity.global_user_name;
	String password=MainActivity.global_password;

	URL msgid_url = new URL("https://" + server_name + "/kmsetanswerid.php");

	// Both ids go into the body as they are; only the login and password are encoded.
	String param =
			"login=" + URLEncoder.encode(user_name, "UTF-8")+
	        "&password=" + URLEncoder.encode(password, "UTF-8")+
	        "&msgid="+msgid+
	        "&answerid="+answerid;

	HttpURLConnection msgid_conn = (HttpURLConnection) msgid_url.openConnection();
	msgid_conn.setConnectTimeout(10000);
	msgid_conn.setReadTimeout(10000);
	msgid_conn.setDoOutput(true);

	msgid_conn.setRequestMethod("POST");
	msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
	msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
	if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	    msgid_conn.setRequestProperty("Connection", "close");
	}
	PrintWriter out = null;
	try {
	    out = new PrintWriter(msgid_conn.getOutputStream());
	    out.print(param);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
	}
	catch (IOException ioe) {
	    System.err.println("Caught IOException: " + ioe.getMessage());
	}
	finally{
	    if (out != null) {
	        out.close();
	    }
	    else {
	    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
			 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

	    }
	}

	InputStream newinputstream  = msgid_conn.getInputStream();
	parseMessageidStream(newinputstream);
}

/**
 * Stores the text of any MSGID element as the current attachment id.
 */
public void parseMessageidStream(InputStream inputStream) throws Exception {
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	preferences.edit().putString("SENDING_ERROR", "");
	
	System.out.println("URL"+inputStream.toString());
	XmlPullParser parser = Xml.newPullParser();
	// auto-detect the encoding from the stream
	parser.setInput(inputStream, null);
	int eventType = parser.getEventType();
	boolean done = false;

	String current_selection=null;
	// The two next calls skip the start-document and root start-tag events before the loop begins.
	parser.next();


	// current_selection starts null, so the first event examined in the loop must be a start tag.
	eventType = parser.next();

	while (eventType != XmlPullParser.END_DOCUMENT && !done) {

		switch (eventType) {

	        case XmlPullParser.START_TAG:
	        	
	        	if (parser.getName().contains("MSGID")) {
	            	current_selection ="MSGID";
	            	}
	            break;
	            case XmlPullParser.TEXT:
	            	if(current_selection.contains("MSGID")){
	            		MainActivity.attachment_message_id=parser.getText();
	                	}
	            break;
	            case XmlPullParser.END_DOCUMENT:
	            done = true;
	            break;

		}
	eventType = parser.next();
	}

}

/**
 * Records the server's error text for try_add_contact; only text under an ERROR tag is kept, and
 * the last one wins.
 */
public void parseAddContact(InputStream inputStream) throws Exception {
	// Blanked first so an answer without ERROR reads as success.
	AddContactResponse="";
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	preferences.edit().putString("SENDING_ERROR", "");
	
	XmlPullParser parser = Xml.newPullParser();
	// auto-detect the encoding from the stream
	parser.setInput(inputStream, null);
	int eventType = parser.getEventType();
	boolean done = false;

	String current_selection=null;
	parser.next();


	eventType = parser.next();

	while (eventType != XmlPullParser.END_DOCUMENT && !done) {

		switch (eventType) {

	        case XmlPullParser.START_TAG:
	        	
	        	if (parser.getName().contains("ANSWER")) {
	            	current_selection ="ANSWER";
	            	}
	        	if (parser.getName().contains("ERROR")) {
	            	current_selection ="ERROR";
	            	}
	            break;
	            case XmlPullParser.TEXT:
	            	if(current_selection.contains("ERROR")){
	            		AddContactResponse=parser.getText();
	                 }
	            break;
	            case XmlPullParser.END_DOCUMENT:
	            done = true;
	            break;

		}
	eventType = parser.next();
	}

}

/**
 * Stores the new id both as the copy destination and as the current attachment id, so files copied
 * and files uploaded later share one message.
 */
public void parseMessageidStream_for_copy(InputStream inputStream) throws Exception {
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	preferences.edit().putString("SENDING_ERROR", "");
	// Blanked first so a failed request leaves no stale destination for CopyAttachment.
	MainActivity.attachment_message_id_for_copy_newest="";
	
	XmlPullParser parser = Xml.newPullParser();
	// auto-detect the encoding from the stream
	parser.setInput(inputStream, null);
	int eventType = parser.getEventType();
	boolean done = false;

	String current_selection=null;
	parser.next();


	eventType = parser.next();

	while (eventType != XmlPullParser.END_DOCUMENT && !done) {

		switch (eventType) {

	        case XmlPullParser.START_TAG:
	        	
	        	if (parser.getName().contains("MSGID")) {
	            	current_selection ="MSGID";
	            	}
	            break;
	            case XmlPullParser.TEXT:
	            	if(current_selection.contains("MSGID")){
	            		MainActivity.attachment_message_id_for_copy_newest=parser.getText();
	            		MainActivity.attachment_message_id=parser.getText();
	                	}
	            break;
	            case XmlPullParser.END_DOCUMENT:
	            done = true;
	            break;

		}
	eventType = parser.next();
	}

}

/**
 * Lists the non-empty file names of the current message in slot order; choosing one deletes it by
 * name and reloads the list.
 */
private void showViewDeleteDialog() {
	List<String> listItems = new ArrayList<String>();
	// The loop bound comes from focus_message_files, which must be numeric.
	for(int j=0;j<Integer.parseInt(MainActivity.focus_message_files);j++){
		if(MainActivity.focus_message_attachment[1][j].length()>0){
			listItems.add(MainActivity.focus_message_attachment[1][j]);
		}
	}
	
    CharSequence[] options = listItems.toArray(new CharSequence[listItems.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.select_file_to_delete));

    builder.setItems(options, new DialogInterface.OnClickListener() {
    
        public void onClick(DialogInterface dialog, int which) {
        	// The name is taken from the shared table at the chosen index and passed to the delete
        	// task.
        	new try_delete_attachment_async().execute(MainActivity.focus_message_attachment[1][which]);
        }
    });
    AlertDialog dlg = builder.create();
    dlg.show();

}


/**
 * Lists the source message's file names; choosing one copies it by name into the new message.
 */
private void showViewCopyDialog() {
	List<String> listItems2 = new ArrayList<String>();
	
	for(int j=0;j<Integer.parseInt(MainActivity.focus_message_files_for_copy);j++){
		if(MainActivity.focus_message_attachment_for_copy[1][j].length()>0){
			listItems2.add(MainActivity.focus_message_attachment_for_copy[1][j]);
		}
	}
	
    CharSequence[] options = listItems2.toArray(new CharSequence[listItems2.size()]);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.select_file_to_copy));

    builder.setItems(options, new DialogInterface.OnClickListener() {
    
        public void onClick(DialogInterface dialog, int which) {
        	// The name selects the file on the origin message; the destination is the newest id.
        	new try_copy_attachment_async().execute(MainActivity.focus_message_attachment_for_copy[1][which]);
        }
    });
    AlertDialog dlg = builder.create();
    dlg.show();

}


//METHOD CALLED BY ASYNC TASK try_copy_attachment_async();

public void CopyAttachment(String attachment_name) throws Exception{

	// Server-side copy from the focused message's long id to the newest message id.
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

	String server_name=preferences.getString("SERVERNAME", "");
	String user_name=MainActivity.global_user_name;
	String password=MainActivity.global_password;
	
	String destinationmsgid = MainActivity.attachment_message_id_for_copy_newest;
	String originmsgid = MainActivity.focus_message_id_long;
	// The counter grows for copies too, so the send request counts copied files.
	MainActivity.attachment_count=MainActivity.attachment_count+1;

	URL msgid_url = new URL("https://" + server_name + "/kmcopyfile.php");

	// Both ids go into the body as they are; the file name is URL-encoded.
	String param =
			"login=" + URLEncoder.encode(user_name, "UTF-8")+
			"&password=" + URLEncoder.encode(password, "UTF-8")+
			"&originmsgid="+originmsgid+
			"&destinationmsgid="+destinationmsgid+
			"&filename="+URLEncoder.encode(attachment_name, "UTF-8");
	
    HttpsURLConnection msgid_conn = (HttpsURLConnection) msgid_url.openConnection();

    msgid_conn.setConnectTimeout(10000);
	msgid_conn.setReadTimeout(10000);
    msgid_conn.setDoOutput(true);
    msgid_conn.setRequestMethod("POST");
    msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
    msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
    if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        msgid_conn.setRequestProperty("Connection", "close");
    }
    PrintWriter out = null;
	try {
	    out = new PrintWriter(msgid_conn.getOutputStream());
	    out.print(param);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
	}
	catch (IOException ioe) {
	    System.err.println("Caught IOException: " + ioe.getMessage());
	}
	finally{
	    if (out != null) {
	        out.close();
	    }
	    else {
	    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
			 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

	    }
	}

	// Waits for the reply without reading it; an error status throws into the task's catch.
	msgid_conn.getInputStream();
}


//METHOD CALLED BY ASYNC TASK try_delete_attachment_async(); 

public void DeleteAttachment(String attachment_name) throws Exception{
	// Deletes a named file from the current message; the reply is handed to
	// MainActivity.consumeReply.
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

	String server_name=preferences.getString("SERVERNAME", "");
	String user_name=MainActivity.global_user_name;
	String password=MainActivity.global_password;

	URL msgid_url = new URL("https://" + server_name + "/kmdeletefile.php");

	String param =
			"login=" + user_name+
			"&password=" + password+
			"&msgid="+MainActivity.attachment_message_id+
			"&filename="+URLEncoder.encode(attachment_name, "UTF-8");
	
    HttpsURLConnection msgid_conn = (HttpsURLConnection) msgid_url.openConnection();

    msgid_conn.setConnectTimeout(10000);
	msgid_conn.setReadTimeout(10000);
    msgid_conn.setDoOutput(true);
    msgid_conn.setRequestMethod("POST");
    msgid_conn.setFixedLengthStreamingMode(param.getBytes().length);
    msgid_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
    if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
        msgid_conn.setRequestProperty("Connection", "close");
    }
    PrintWriter out = null;
	try {
	    out = new PrintWriter(msgid_conn.getOutputStream());
	    out.print(param);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
	}
	catch (IOException ioe) {
	    System.err.println("Caught IOException: " + ioe.getMessage());
	}
	finally{
	    if (out != null) {
	        out.close();
	    }
	    else {
	    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
			 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));

	    }
	}

	InputStream newinputstream  = msgid_conn.getInputStream();
	MainActivity.consumeReply(newinputstream);
}



/**
 * Blanks ids and names in the first 20 slots of both rows of the shared table.
 */
private void clear_all(){
	for(int i=0;i<20;i++){
		for(int j=0;j<2;j++){
			MainActivity.focus_message_attachment[j][i]="";
		}
	}
	
}

/**
 * Builds the form body from the snapshot fields and POSTs it; parseInputStream then records ANSWER
 * and errors in preferences for onPostExecute.
 */
public void TrySending() throws Exception{
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

	String server_name=preferences.getString("SERVERNAME", "");
	String user_name=MainActivity.global_user_name;
	String password=MainActivity.global_password;
	// The current message id; files and msgid are sent only when it is set.
	String msgid=MainActivity.attachment_message_id;
	String param;
	
	// only this send's reply may leave OK under ANSWER: an earlier one (as the login's) showed a failed send as sent
	preferences.edit().putString("ANSWER", "").commit();

	URL login_url = new URL("https://" + server_name + "/kmpostmessage.php");
	
    // Four variants: with or without a message id, each with or without autodestroy.
    if(msgid !=""){
    	if (destroy_seconds.length() >0){
			// The body has newlines turned into br tags, is wrapped in an html and body document
			// inside CDATA, then URL-encoded; Hi followed by a newline and Bye becomes a CDATA
			// block around html, body, Hi, a br tag and Bye.
			param = "login=" + URLEncoder.encode(user_name, "UTF-8") +
		              "&files=" + MainActivity.attachment_count +
		              "&msgid=" + msgid +
			      		"&password=" + URLEncoder.encode(password, "UTF-8") +
			      		"&cc=" + URLEncoder.encode(cc_address, "UTF-8") +
			      		"&bcc=" + URLEncoder.encode(bcc_address, "UTF-8") +
			      		"&recipients=" + URLEncoder.encode(to_address, "UTF-8") +
			      		"&subject=" + URLEncoder.encode(subject_text, "UTF-8") +
			      		"&msg=" + URLEncoder.encode("<![CDATA[<html><body>"+html_message.replaceAll("\n","<br/>")+"</body></html>]]>", "UTF-8") +
			      		"&forward="+block_forwarding+										
			      		"&autodestroy="+destroy_seconds;
    	} else {
    		param = "login=" + URLEncoder.encode(user_name, "UTF-8") +
		              "&files=" + MainActivity.attachment_count +
		              "&msgid=" + msgid +
			      		"&password=" + URLEncoder.encode(password, "UTF-8") +
			      		"&cc=" + URLEncoder.encode(cc_address, "UTF-8") +
			      		"&bcc=" + URLEncoder.encode(bcc_address, "UTF-8") +
			      		"&recipients=" + URLEncoder.encode(to_address, "UTF-8") +
			      		"&subject=" + URLEncoder.encode(subject_text, "UTF-8") +
			      		"&msg=" + URLEncoder.encode("<![CDATA[<html><body>"+html_message.replaceAll("\n","<br/>")+"</body></html>]]>", "UTF-8") +
			      		"&forward="+block_forwarding				;  		
    	}
	}else {
		if (destroy_seconds.length() >0){
		    param = "login=" + URLEncoder.encode(user_name, "UTF-8") +
		    		"&password=" + URLEncoder.encode(password, "UTF-8") +
		    		"&cc=" + URLEncoder.encode(cc_address, "UTF-8") +
		    		"&bcc=" + URLEncoder.encode(bcc_address, "UTF-8") +
		    		"&recipients=" + URLEncoder.encode(to_address, "UTF-8") +
		    		"&subject=" + URLEncoder.encode(subject_text, "UTF-8") +
		    		"&msg=" + URLEncoder.encode("<![CDATA[<html><body>"+html_message.replaceAll("\n","<br/>")+"</body></html>]]>", "UTF-8") +
		      		"&forward="+block_forwarding+
		      		"&autodestroy="+destroy_seconds;
		} else {
			param = "login=" + URLEncoder.encode(user_name, "UTF-8") +
		    		"&password=" + URLEncoder.encode(password, "UTF-8") +
		    		"&cc=" + URLEncoder.encode(cc_address, "UTF-8") +
		    		"&bcc=" + URLEncoder.encode(bcc_address, "UTF-8") +
		    		"&recipients=" + URLEncoder.encode(to_address, "UTF-8") +
		    		"&subject=" + URLEncoder.encode(subject_text, "UTF-8") +
		    		"&msg=" + URLEncoder.encode("<![CDATA[<html><body>"+html_message.replaceAll("\n","<br/>")+"</body></html>]]>", "UTF-8") +
		      		"&forward="+block_forwarding;
		}
	}

	// Same timeouts and body-writing pattern as the other requests; a null writer marks the
	// connection error.
	HttpURLConnection login_conn = (HttpURLConnection) login_url.openConnection();
	
	login_conn.setConnectTimeout(10000);
	login_conn.setReadTimeout(10000);
	login_conn.setDoOutput(true);
	login_conn.setRequestMethod("POST");
	login_conn.setFixedLengthStreamingMode(param.getBytes().length);
	login_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
	if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
	    login_conn.setRequestProperty("Connection", "close");
	}
	PrintWriter out = null;
	try {
	    out = new PrintWriter(login_conn.getOutputStream());
	    out.print(param);
	}
	catch (ArrayIndexOutOfBoundsException aioobe) {
	    System.err.println("Caught ArrayIndexOutOfBoundsException: " +aioobe.getMessage());
	    
	}
	catch (IOException ioe) {
	    System.err.println("Caught IOException: " + ioe.getMessage());
	}

	finally{
	    if (out != null) {
	        out.close();
	    }
	    else {
	    	 MainActivity.connection_error="Cannot connect to server. Please check your internet connection";
			 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
	    }
	}

	// The reply is parsed into preferences; nothing is returned to the task.
	InputStream newinputstream  = login_conn.getInputStream();
	parseInputStream(newinputstream);
	
}

@SuppressLint("NewApi")
public void parseInputStream(InputStream inputStream) throws Exception {
	// The editor below carries a blank SENDING_ERROR that is only written by the commit following
	// ANSWER text, while processSendingErrors commits through its own editor. ERROR text after
	// ANSWER therefore survives; ERROR text before ANSWER is wiped by that later commit; with no
	// ANSWER at all older errors stay and new ones are appended.
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	SharedPreferences.Editor editor = preferences.edit();
	
	editor.putString("SENDING_ERROR", "");

	XmlPullParser parser = Xml.newPullParser();
	// auto-detect the encoding from the stream
	parser.setInput(inputStream, null);
	int eventType = parser.getEventType();
	
	String current_selection=null;
	while (eventType != XmlPullParser.END_DOCUMENT){
		switch (eventType) {
	        case XmlPullParser.START_DOCUMENT:
	            break;
	        case XmlPullParser.START_TAG:
	        	// A tag holding both MSGID and ERROR counts as MSGID, and MSGID text is not stored
	        	// here.
	        	if (parser.getName().contains("ANSWER")) {
	            	current_selection ="ANSWER";
	        	}
	        	if (parser.getName().contains("MSGID")) {
	            	current_selection ="MSGID";
	        	} else if (parser.getName().contains("ERROR")) {
	            	current_selection ="ERROR";
	        	}
	        break;
	    case XmlPullParser.TEXT:
	        	if(current_selection.contains("ANSWER")){
	        		// The raw answer is kept; onPostExecute checks it for OK.
	        		editor.putString("ANSWER", parser.getText());
	        		editor.commit();
	        		// LASTACCESS is stamped in whole seconds since the epoch on an OK answer.
	        		if(parser.getText().contains("OK")){
	        			editor.putLong("LASTACCESS", (System.currentTimeMillis()/1000L));
	        			editor.commit();
	        		}
	        	}
	        	
	        	// Each ERROR text is appended to the stored list rather than replacing it.
	        	if(current_selection.contains("ERROR")){
	        		processSendingErrors(parser.getText());
	        	 }
	        break;
	        case XmlPullParser.END_DOCUMENT:
	            break;
		}
	eventType = parser.next();
	}
	
}

private boolean checkInternetConnection() {
    // get Connectivity Manager object to check connection
	ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

    if (conMgr.getActiveNetworkInfo() != null
            && conMgr.getActiveNetworkInfo().isAvailable()
            && conMgr.getActiveNetworkInfo().isConnected()) {
        return true;
    } else {
    	showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
        return false;
    }
}

private void processSendingErrors(String error_message){
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	SharedPreferences.Editor editor = preferences.edit();
	
	// Appends the text after a newline: starting from empty, errors E1 and E2 give a newline, E1,
	// a newline, E2.
	String error_list=preferences.getString("SENDING_ERROR", "");
	error_list=error_list+"\n"+error_message;
	
	editor.putString("SENDING_ERROR", error_list);
	editor.commit(); 
}

/**
 * Non-cancelable alert; only its OK button closes it.
 */
private void showAlert(String title, String message){
	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
	
	dlgAlert.setMessage(message);
	dlgAlert.setTitle(title);
	
	dlgAlert.setPositiveButton(getResources().getString(R.string.ok),
	    new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	      //dismiss the dialog  
	        }
	    });
	dlgAlert.setCancelable(false);
	dlgAlert.create().show();
	
}

/**
 * Same alert, but OK opens MainActivity to log in again; this screen is not finished.
 */
private void showAlert_Session_Expired(String title, String message){
	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
	
	dlgAlert.setMessage(message);
	dlgAlert.setTitle(title);
	
	dlgAlert.setPositiveButton(getResources().getString(R.string.ok),
	    new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent myIntent = new Intent(ComposeActivity.this, MainActivity.class);
				ComposeActivity.this.startActivity(myIntent);
	        }
	    });
	dlgAlert.setCancelable(false);
	dlgAlert.create().show();
	
}

private void showAlert_backbtnpress(String title, String message){
	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
	
	dlgAlert.setMessage(message);
	dlgAlert.setTitle(title);
	
	dlgAlert.setPositiveButton(getResources().getString(R.string.ok),
	    new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent myIntent = new Intent(ComposeActivity.this, MainActivity.class);
				ComposeActivity.this.startActivity(myIntent);
	        }
	    });
	dlgAlert.setCancelable(false);
	dlgAlert.create().show();
	
}


@SuppressLint("NewApi")
public void show_attachment_explorer(){
	String needed_api=android.os.Build.VERSION.RELEASE.split("\\.")[0];

	Integer user_api = Integer.parseInt(needed_api);
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);

	// Opens the file explorer only when a message id exists, since uploads go under it; otherwise
	// the stored SENDING_ERROR or a generic message is shown.
	if( MainActivity.attachment_message_id!=""){
		Intent myIntent = new Intent(ComposeActivity.this, AndroidExplorer.class);
		ComposeActivity.this.startActivity(myIntent);
		
	} else {
		if(preferences.getString("SENDING_ERROR", "").length()==0){
			showAlert(getResources().getString(R.string.error),"Cannot Send. Unknown error");
		} else {
			showAlert(getResources().getString(R.string.error),preferences.getString("SENDING_ERROR", "Unknown error!"));
		}
	}
	
}

// the draft body is stored DES-encrypted with a key derived from the account password
@SuppressLint("NewApi")
public String encryptIt( String value ){
	// DESKeySpec takes the first 8 bytes of the password and throws for fewer, so with a
	// six-character password the catch returns the HTML unchanged and the draft is stored
	// unencrypted.
	String cryptoPass = MainActivity.global_password;
	try {
	    DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	     SecretKey key = keyFactory.generateSecret(keySpec);

	    byte[] clearText = value.getBytes("UTF8");

	    Cipher c = Cipher.getInstance("DES");

	    c.init(Cipher.ENCRYPT_MODE, key);

	     // The encrypted bytes are stored as Base64 text.
	     return Base64.encodeToString(c.doFinal(clearText), Base64.DEFAULT);

	} catch (InvalidKeyException e) {
	    e.printStackTrace();
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	} catch (InvalidKeySpecException e) {
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	}
	catch(BadPaddingException bpe){

	    bpe.printStackTrace();

	}

	catch(NoSuchPaddingException npe){

	    npe.printStackTrace();

	}

	catch(IllegalBlockSizeException ibse){

	    ibse.printStackTrace();

	}

	    // Any crypto failure returns the input unchanged.
	    return value;
}

@SuppressLint("NewApi")
public String decryptIt( String value ){
	// Inverse of encryptIt with the same password-derived key.
	String cryptoPass = MainActivity.global_password;
	try {

	    DESKeySpec keySpec = new DESKeySpec(cryptoPass.getBytes("UTF8"));
	    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	     SecretKey key = keyFactory.generateSecret(keySpec);

	     // The stored draft is Base64 text that must decode to whole cipher blocks.
	     byte[] encrypedPwdBytes = Base64.decode(value,Base64.DEFAULT);

	    Cipher cipher = Cipher.getInstance("DES");// cipher is not thread safe

	    cipher.init(Cipher.DECRYPT_MODE, key);

	    byte[] decrypedValueBytes = (cipher.doFinal(encrypedPwdBytes));

	    String decrypedValue = new String(decrypedValueBytes);

	    return decrypedValue;

	} catch (InvalidKeyException e) {
	    e.printStackTrace();
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	} catch (InvalidKeySpecException e) {
	    e.printStackTrace();
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	}
	catch(BadPaddingException bpe){

	    bpe.printStackTrace();

	}

	catch(NoSuchPaddingException npe){

	    npe.printStackTrace();

	}

	catch(IllegalBlockSizeException ibse){

	    ibse.printStackTrace();

	}

	    // Any failure returns the input, so an unencrypted draft from a short password comes back
	    // as is, and a draft saved under another password usually fails the padding check and
	    // returns its Base64 text.
	    return value;
}



public void check_if_draft_Saved(){
	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	
	// Closing without asking needs every draft key to read back as null; otherwise the
	// save-or-discard dialog appears.
	if(preferences.getString("DRAFT_TO","")==null&&preferences.getString("DRAFT_CC",""
			)==null&&preferences.getString("DRAFT_BCC","")==null&&preferences.getString("DRAFT_SUBJECT","")==null&&preferences.getString("DRAFT_HTML_MESSAGE","")==null){
		finish();
	} else {
	AlertDialog.Builder alertDialog = new AlertDialog.Builder(ComposeActivity.this);
	 
    // Setting Dialog Title
    alertDialog.setTitle(getResources().getString(R.string.confirmation));
    // Setting Dialog Message
    alertDialog.setMessage(getResources().getString(R.string.draft_saved_delete_alert));
    // Setting Icon to Dialog
    alertDialog.setIcon(R.drawable.ic_action_save_light);
    // Setting Positive "Yes" Button
    alertDialog.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
        // OK saves every field and the current id, as the save button does but without the
        // forwarding check, then closes.
        public void onClick(DialogInterface dialog,int which) {
        	//save the draft, same as the save button
        	
        	EditText message =	(EditText)findViewById(R.id.content);
    		to_address = ((EditText)findViewById(R.id.to)).getText().toString();
    		cc_address = ((EditText)findViewById(R.id.textSearchTerm)).getText().toString();
    		bcc_address = ((EditText)findViewById(R.id.bcc)).getText().toString();
    		subject_text = ((EditText)findViewById(R.id.subject)).getText().toString();
    		
    		html_message=Html.toHtml(message.getText());
    		SharedPreferences.Editor editor = preferences.edit(); 
    		editor.putString("DRAFT_TO", to_address); 
    		editor.putString("DRAFT_CC", cc_address);
    		editor.putString("DRAFT_BCC", bcc_address);
    		editor.putString("DRAFT_SUBJECT", subject_text); 
    		editor.putString("DRAFT_HTML_MESSAGE",encryptIt(html_message));
    		// The id is written even when null, unlike the save button.
    		editor.putString("DRAFT_MESSAGEID",MainActivity.attachment_message_id);
    		editor.commit();
    		Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.draft_saved), Toast.LENGTH_LONG);
             toast.show();
    		finish();
        	
        }
    });
    // Setting Negative "NO" Button
    alertDialog.setNegativeButton(getResources().getString(R.string.no),
            new DialogInterface.OnClickListener() {
        // No blanks all draft keys, including the message id, before closing.
        public void onClick(DialogInterface dialog, int which) {
        	//remove the draft from shared preferences
        	SharedPreferences.Editor editor = preferences.edit(); 
    		editor.putString("DRAFT_TO", ""); 
    		editor.putString("DRAFT_CC", "");
    		editor.putString("DRAFT_BCC", "");
    		editor.putString("DRAFT_SUBJECT", ""); 
    		editor.putString("DRAFT_HTML_MESSAGE","");
    		editor.putString("DRAFT_MESSAGEID","");
    		editor.commit();
            
            finish();
        }
    });
    
    // Showing Alert Message
    alertDialog.show();
	}
}

/**
 * Blanks every draft key so a later plain launch restores nothing and requests a new id.
 */
public void delete_draft(){
	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ComposeActivity.this);
	SharedPreferences.Editor editor = preferences.edit(); 
	editor.putString("DRAFT_TO", ""); 
	editor.putString("DRAFT_CC", "");
	editor.putString("DRAFT_BCC", "");
	editor.putString("DRAFT_SUBJECT", ""); 
	editor.putString("DRAFT_HTML_MESSAGE","");
	editor.putString("DRAFT_MESSAGEID","");
	editor.commit();
}


/**
 * Attaches a hover list of itemList to the view, with taps handled by mCallback.
 */
public SlookAirButton createRecipientListWidgetFromView(View v) {
    SlookAirButton airButtonWidget = new SlookAirButton(v, getAdapterRecipientList(), 2);
    airButtonWidget.setDirection(2);
    // Offset by -50 on the y axis from the default position.
    airButtonWidget.setPosition(0, -50);
    airButtonWidget.setItemSelectListener(mCallback);
    return airButtonWidget;
}

public SlookAirButtonAdapter getAdapterRecipientList() {
    return new SlookAirButtonAdapter(itemList);
}

private SlookAirButton.ItemSelectListener mCallback = new SlookAirButton.ItemSelectListener() {
	@Override
    public void onItemSelected(View view, int position, Object data) {
		final EditText txtToAddress2 = (EditText)findViewById(R.id.to);
		final EditText txtCcAddress2 = (EditText)findViewById(R.id.textSearchTerm);
		final EditText txtBccAddress2 = (EditText)findViewById(R.id.bcc);
		// A position of -1 is ignored.
		if (position != -1) {
			//keep only the address between <>
			String contact_text=itemList.get(position).getDescription();
			// Entries without both brackets are used as they stand.
			if(contact_text.contains("<") && contact_text.contains(">")){
				contact_text = contact_text.substring(contact_text.indexOf("<") + 1,contact_text.indexOf(">"));
			}
			if (view.getId() == R.id.to) {
				txtToAddress2.setText(contact_text);
			}
			if (view.getId() == R.id.textSearchTerm) {
				txtCcAddress2.setText(contact_text);
			}
			if (view.getId() == R.id.bcc) {
				txtBccAddress2.setText(contact_text);
			}
		}
    }

};


/**
 * Ignores its title and message: it returns to MainActivity, clearing activities above it, and
 * closes this screen.
 */
private void ForceLogoutAlert(String title, String message) {
		
	Intent intent = new Intent(getBaseContext(), MainActivity.class);
	// CLEAR_TOP removes activities above an existing MainActivity.
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	startActivity(intent);
		
	finish();
}



/**** method for Idle ****/

@Override
public void onUserInteraction() {
    super.onUserInteraction();
    // Every touch or key press restarts the idle countdown.
    delayedIdle(MainActivity.session_timeout_mins);
}
  
  
private void delayedIdle(int delayMinutes) {   
	// Cancels any pending logout first, so only one is ever queued.
	_idleHandler.removeCallbacks(_idleRunnable);
    // Minutes are turned into milliseconds: 15 minutes gives 900000 ms. The product is int
    // arithmetic and stays exact up to 35791 minutes.
    _idleHandler.postDelayed(_idleRunnable, (delayMinutes * (1000 * 60)));
}
//Handler used for auto logout - idle handler


Handler _idleHandler = new Handler();
/**
 * Runs on the main thread through _idleHandler, which is created with the activity, so it can
 * start activities directly.
 */
Runnable _idleRunnable = new Runnable() {
    @Override
    public void run() { 
    	ForceLogoutAlert(getResources().getString(R.string.invalid_token_heading),getResources().getString(R.string.login_timeout));
		
    }
	
};

}
