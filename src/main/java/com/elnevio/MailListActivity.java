/*
 * Shows one mail folder as a list fetched by form POSTs to the host in the SERVERNAME preference,
 * and offers search, paging, labels, deletion, moving, emptying the trash and a folder drawer.
 * Each action runs an AsyncTask whose doInBackground calls a request method (GetMsgList,
 * DeleteMessage, FlagMessage, EmptyTrash, GetFolderList). That method posts the credentials held
 * in MainActivity and hands the reply to an XML pull parser; onPostExecute then checks
 * MainActivity.connection_error and that action's connectivity flag before it touches the screen.
 * What is selected lives in static MainActivity fields (focus_folder_id, focus_upper_folder_id,
 * focus_message_id, current_folder_name, pagination_limit), so a new instance started by an Intent
 * reads what the previous one wrote. Rows are drawn by displayAllMailRows after the silent refetch
 * that try_listing_async starts, and an idle countdown returns to MainActivity when the session
 * timeout runs out.
 */
package com.elnevio;

import ArrayAdapterWithIcon.ArrayAdapterWithIcon_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.navdrawer.SimpleSideDrawer;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * On screens that getSizeName calls large, onCreate skips the first listing, the ACTION_MAIN
 * receiver, the folder-list and drawer click handlers, and the assignment of expListView.
 * onDestroy uses the same size check to decide which receivers it releases.
 */
public class MailListActivity extends Activity {

/**
 * Static, so all instances share it. parseInputStream sets it true before parsing and false at the
 * first MSGID text. displayAllMailRows and onBackPressed read it to choose between the list and
 * the empty label.
 */
public static boolean isempty = true;
/**
 * Reset to 0 whenever a folder is picked, either from the folder list or from the drawer.
 */
public static int firsttime=0;

/**
 * Set in onCreate to the part of MainActivity.global_user_name before its first '@', while email
 * gets the whole value. Both are sent with the push registration to ServerUtilities.register.
 */
public static String name;
public static String email;


private SamsungIapHelper mSamsungIapHelper = null;
/**
 * Static, so one timer is shared by every instance. callAsynchronousTask replaces it when it sets
 * up periodic checks, and with 0 it cancels whichever timer the field holds at that moment.
 */
static Timer timer = new Timer();
/**
 * Menu Slider
 */
private SimpleSideDrawer mNav;

/**
 * Starts at 1000 entries and doubles when full; addMailRow writes at messageid_listcounter.
 */
static String[] messageid_list =new String[1000];

/**
 * Shared by the empty-trash, label and delete tasks. Each onPreExecute assigns it and each
 * onPostExecute dismisses the dialog it then refers to, so a second task that overlaps the first
 * replaces the reference to the first dialog.
 */
ProgressDialog progressDialog;
ProgressDialog dialog;
ConnectionDetector cd;
Context context;

private NotificationManager mNotificationManager;
 private int SIMPLE_NOTIFICATION_ID;

private BroadcastReceiver deliveryBroadcastReceiver;
private BroadcastReceiver sendBroadcastReceiver;
ListView schedule_listview;

/**
 * Rebuilt by parseInputStreamfolder as maps keyed by FOLDERID, DESCRIPTION, UPPERFOLDER and
 * UPPERFOLDERID. parseInputStream also resets it to an empty list.
 */
private ArrayList<HashMap<String, Object>> folderRows;
private ArrayList<HashMap<String, Object>> folderRows2;

/**
 * Rows from the last full parse, cleared and refilled by parseInputStream through addMailRow.
 * MyCustomAdapter copies this list, so changes here reach the screen only when displayAllMailRows
 * builds a new adapter.
 */
ArrayList<Mail > mailList = new ArrayList<Mail >();
AlertDialogManager alert = new AlertDialogManager();
/**
 * Null until displayAllMailRows first runs. The mass delete and mass move handlers read the ticked
 * rows from the adapter's own copy of the list.
 */
MyCustomAdapter dataAdapter = null;

/**
 * Static so that showFolderNameHeader can set the header without an instance. It points at the
 * header view of the most recently created instance.
 */
static TextView folder_name;
static TextView paginationMessage;


/**
 * Count of ids written into messageid_list by the current parse; parseInputStream resets it to 0
 * before the rows are added.
 */
int messageid_listcounter=0;
private static final String MSGID = "messageid";
private static final String MSGSENDER = "messagesender";
private static final String MSGRECIPIENT = "messagerecipient";
private static final String MSGSUBJECT = "messagesubject";
private static final String MSGDATE = "messagedate";
private static final String MSGFILES = "messagefiles";
private static final String MSGREAD = "messageread";
private static final String MSGFLAG = "messageflag";
/**
 * Keys of the folderRows maps. FOLDERID holds an Integer for the built-in Inbox, Sent and Trash
 * entries and the server's String id for the other folders, so readers must not assume one type.
 */
private static final String FOLDERID = "folderid";
private static final String DESCRIPTION = "description";
private static final String UPPERFOLDER ="upperfolder";
private static final String UPPERFOLDERID ="upperfolderid";
/**
 * Static. When true, the back key asks whether to log out; when false, it closes the folder
 * overlay. It starts true, and every folder choice sets it true again.
 */
private static boolean btn_folder_list_off = true;


/**
 * Created on the thread that constructs the activity, so _idleRunnable runs there. delayedIdle
 * removes the pending post before adding a new one, and onPause and onDestroy remove it, so at
 * most one countdown is pending.
 */
Handler _idleHandler = new Handler();
Runnable _idleRunnable = new Runnable() {
	@Override
	public void run() {


					// Runs after MainActivity.session_timeout_mins minutes without user
					// interaction and leaves through ForceLogoutAlert, which returns to
					// MainActivity and finishes this screen.
					ForceLogoutAlert(getResources().getString(R.string.invalid_token_heading), getResources().getString(R.string.login_timeout));

		}
};


/**
 * Wires up the screen. It picks a layout, sets up the drawer and the idle countdown, fills in
 * defaults for the shared folder state, labels the header and attaches the click handlers. When
 * the device is online it also registers for push messages. Only on screens that getSizeName does
 * not call large does it start the first listing.
 */
@Override
public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

// A window feature has to be requested before setContentView adds content, otherwise the framework
// throws.
requestWindowFeature(Window.FEATURE_NO_TITLE);

	String currentapiVersion = android.os.Build.VERSION.RELEASE;
// Takes the major version from the release string, so "4.4.2" gives 4. Versions from 3 up get
// message_list and older ones get the pre-4x layout. A release whose first part is not a number
// makes parseInt throw.
if (Integer.parseInt(currentapiVersion.split("\\.")[0])>=3)
{
	setContentView(R.layout.message_list);
}
else
{
	setContentView(R.layout.message_list_pre_4x);
}
		// Created after setContentView. try_listing_folder_async opens the left panel once the
		// folder tree has loaded.
		mNav = new SimpleSideDrawer(this);
		mNav.setLeftBehindContentView(R.layout.activity_behind_left_simple);
	
	
	
// Clears any message chosen on an earlier screen, starts the idle countdown and resets the shared
// connectivity state before any request runs.
MainActivity.focus_message_id="";
delayedIdle(MainActivity.session_timeout_mins);
MainActivity.resetConnectivity();






 final ListView listview = (ListView) findViewById(R.id.maillistview);
 folderRows = new ArrayList<HashMap<String, Object>>();
 final ListView listview2 = (ListView) findViewById(R.id.folderlistview2);
 folderRows2 = new ArrayList<HashMap<String, Object>>();
IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
// The ACTION_MAIN receiver does nothing when it receives. It is registered only on non-large
// screens, and onDestroy unregisters it through mainReceiver.
MainActivity.mReceiver2 = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
};


// The mass-action bar stays hidden until a row's checkbox is ticked; the checkbox listener in
// MyCustomAdapter shows and hides it.
LinearLayout mass_action = (LinearLayout) findViewById(R.id.mass_action);
mass_action.setVisibility(View.GONE);

if (!getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
registerReceiver(mainReceiver = MainActivity.mReceiver2, filter);

// Empty terms make GetMsgList list the current folder, unless the Intent carries adv_search_params
// longer than 33 characters.
new try_listing_async().execute("","");
}
final LinearLayout searchWrapper = (LinearLayout) findViewById(R.id.search_wrapper);
final LinearLayout emptytrashWrapper = (LinearLayout) findViewById(R.id.empty_trash_layout);
final ImageButton pagination_button = (ImageButton) findViewById(R.id.pagination);
ImageButton refresh_button = (ImageButton) findViewById(R.id.btn_refresh);
final ImageButton folder_button = (ImageButton) findViewById(R.id.btn_folder);
ImageButton back_button = (ImageButton) findViewById(R.id.btn_back);
ImageButton compose2_button = (ImageButton) findViewById(R.id.btn_compose);
ImageButton searchOnOffBtn = (ImageButton) findViewById(R.id.SearchOnOffBtn);
ImageButton searchBtn = (ImageButton) findViewById(R.id.SearchBtn);
ImageButton advSearchBtn = (ImageButton) findViewById(R.id.btnAdvSearch);
ImageButton emptytrash= (ImageButton) findViewById(R.id.empty_trash);
ImageButton btn_folder_list = (ImageButton) findViewById(R.id.btn_folder_list);
TextView loggedinas = (TextView) findViewById(R.id.logged_in_as);
folder_name = (TextView) findViewById(R.id.folder_name);
final TextView paginationMessage = (TextView) findViewById(R.id.Pagination_text);

// Defaults of folder "0", upper folder "0" and an empty name keep the equalsIgnoreCase calls below
// from running on null.
MainActivity.focus_folder_id=(MainActivity.focus_folder_id==null ? "0" : MainActivity.focus_folder_id);
MainActivity.focus_upper_folder_id=(MainActivity.focus_upper_folder_id==null ? "0" : MainActivity.focus_upper_folder_id);   
MainActivity.current_folder_name=(MainActivity.current_folder_name==null ? "" : MainActivity.current_folder_name);   
try
{

// Folder "2" is the trash, so the empty-trash bar is shown. Choosing Trash in the drawer also sets
// upper folder "2", which matches neither branch below, so the header keeps the Trash label.
if (MainActivity.focus_folder_id.equalsIgnoreCase("2"))
{
	emptytrashWrapper.setVisibility(View.VISIBLE);
	folder_name.setText(getResources().getString(R.string.trash));
}
}
catch (Exception e) {


}

	// Folders 0 and 1 show their name alone. Other folders get their parent as a prefix: folder
	// 17, named Work, under upper folder 0 shows the inbox string, "/" and Work. The same logic
	// lives in showFolderNameHeader.
	if (MainActivity.focus_folder_id.equalsIgnoreCase("0") || MainActivity.focus_folder_id.equalsIgnoreCase("1"))
	{
	folder_name.setText(MainActivity.current_folder_name);	
	}
	else {
	if (MainActivity.focus_upper_folder_id.equalsIgnoreCase("0"))
	{
	folder_name.setText(getResources().getString(R.string.inbox)+"/"+MainActivity.current_folder_name);
	}
	else if (MainActivity.focus_upper_folder_id.equalsIgnoreCase("1"))
	{
		folder_name.setText(getResources().getString(R.string.sent)+"/"+MainActivity.current_folder_name);	
	}
	}
	
loggedinas.setText(MainActivity.global_user_name);
// A limit of 0 means all messages. Any other limit, for example 50, gives the pagination text, "
// 50. " and the touch-and-hold hint.
if (MainActivity.pagination_limit==0)
{
	paginationMessage.setText(getResources().getString(R.string.pagination_message_all));
}
else {
paginationMessage.setText(getResources().getString(R.string.pagination_message)+" "+MainActivity.pagination_limit+". "+getResources().getString(R.string.touch_hold_pagination_message));
}
	
// GetMsgList runs an advanced search when this activity's Intent carries adv_search_params longer
// than 33 characters.
advSearchBtn.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {

    Intent myIntent = new Intent(MailListActivity.this, AdvSearch.class);
    MailListActivity.this.startActivity(myIntent);  


    }
});




searchOnOffBtn.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {

    	if (searchWrapper.getVisibility() == View.VISIBLE)
    	{  
    		searchWrapper.setVisibility(View.GONE);
    	}
    	else{
    		searchWrapper.setVisibility(View.VISIBLE);
    	}

    }
});

searchBtn.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
        EditText searchTermView = (EditText) findViewById(R.id.textSearchTerm);
        String search_term = searchTermView.getText().toString();
        EditText searchTermContentView = (EditText) findViewById(R.id.textSearchTermContent);
        String search_term_content = searchTermContentView.getText().toString();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.fetching_mail_list_Wait),Toast.LENGTH_LONG).show();
        // Both terms come from the search boxes and are never null. A non-empty term selects the
        // simple-search endpoint in GetMsgList.
        new try_listing_async().execute(search_term,search_term_content);


        // Hides the soft keyboard using the window token of whichever view holds focus.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
    
                    }        
        
    });



folder_button.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
      
        if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
        	 
        }
     // focus_from_msg is set to "" when a folder list is opened from here and to "YES" when a
     // message is opened from the list.
     MainActivity.focus_from_msg = "";   
    Intent myIntent = new Intent(MailListActivity.this, FolderListActivity.class);
    startActivity(myIntent);
    }
});




compose2_button.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
      
        if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
        	
        }
    Intent myIntent = new Intent(MailListActivity.this, ComposeActivity.class);
    startActivity(myIntent);
    }
});




back_button.setOnClickListener(new OnClickListener() {
	@SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
    	onBackPressed();


    }
});

refresh_button.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {
    	// Dropping the extra makes the refresh list the folder instead of repeating the advanced
    	// search.
    	getIntent().removeExtra("adv_search_params");
    	new try_listing_async().execute("","");

    }
});



pagination_button.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {

    	showPaginationDialog();

    }
});


emptytrash.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View v) {

    	new try_empty_trash_async().execute("");

    }
});




listview.setOnItemClickListener(new OnItemClickListener() {
@Override
public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	// The id comes from the row's hidden invisibleid view, which getView fills from Mail.getMsgid.
	// It is stored in the shared focus_message_id before MessageViewer starts.
	MainActivity.focus_from_msg = "YES"; 
    TextView foldernameview = (TextView) arg1.findViewById(R.id.invisibleid);
    String s = (String) foldernameview.getText();
    MainActivity.focus_message_id = s;
    
    Intent myIntent = new Intent(MailListActivity.this, MessageViewer.class);
    MailListActivity.this.startActivity(myIntent);
}
});





listview.setOnItemLongClickListener(new OnItemLongClickListener() {
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	        TextView foldernameview = (TextView) arg1.findViewById(R.id.invisibleid);
	        String s = (String) foldernameview.getText();
	        MainActivity.focus_message_id = s;
	        Log.v("long clicked","pos " + arg2);
	        showDialog();
	       
	        // Returning true consumes the long press, so releasing the finger does not also open
	        // the viewer.
	        return true;
	    }
	});


if (!getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
listview2.setOnItemClickListener(new OnItemClickListener() {
@Override
public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	firsttime=0;
    TextView foldernameview = (TextView) arg1.findViewById(R.id.invisibleid);
    String s = (String) foldernameview.getText();
    
    TextView foldernameview2 = (TextView) arg1.findViewById(R.id.folderdescription);
    String s2 = (String) foldernameview2.getText();
    
    TextView foldernameview3 = (TextView) arg1.findViewById(R.id.invisibleparentid);
    String s3 = (String) foldernameview3.getText();
    // The tapped row carries its id, name and parent id in views. They are written to the shared
    // focus state, and a new MailListActivity with a folder_id extra lists that folder.
    btn_folder_list_off=true;
    MainActivity.focus_folder_id = s;
    MainActivity.focus_upper_folder_id = s3;
    Intent myIntent = new Intent(MailListActivity.this, MailListActivity.class);
    myIntent.putExtra("folder_id", s);
    MainActivity.current_folder_name = s2;  
    startActivity(myIntent);
}
});




listview2.setOnItemLongClickListener(new OnItemLongClickListener() {
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// Returning false leaves the long press unconsumed.
			return false;
	    }
	});

	expListView = (ExpandableListView) findViewById(R.id.folderlistview3);


btn_folder_list.setOnClickListener(new OnClickListener() {
    @Override
    public void onClick(View arg0) {
    	// Loads the folders and opens the drawer once the tree is ready.
    	new try_listing_folder_async().execute("");
    }
});


expListView.setOnChildClickListener(new OnChildClickListener() {

@Override
public boolean onChildClick(ExpandableListView parent, View v,
		int groupPosition, int childPosition, long id) {
	String foldername = (String) ( (
			TextView) v.findViewById(R.id.lblListItem) ).getText();
			String s = (String) v.findViewById(R.id.lblListItem).getTag();
	firsttime=0;
	// The tag has the form "parent___id___name", built in parseInputStreamfolder; "0___17___Work"
	// gives upper folder 0 and folder 17.
	String[] separated = s.split("___");
    MainActivity.focus_upper_folder_id=separated[0];
	btn_folder_list_off=true;
	MainActivity.focus_folder_id = separated[1];
	Intent myIntent = new Intent(MailListActivity.this, MailListActivity.class);
	myIntent.putExtra("folder_id", MainActivity.focus_folder_id);
	// The new instance reads focus_folder_id, focus_upper_folder_id and current_folder_name from
	// MainActivity. The folder_id extra makes GetMsgList take its folder-specific branch.
	MainActivity.current_folder_name = foldername;
	startActivity(myIntent);
    return false;
}
});





}
// The mass buttons are wired on every screen size. They read dataAdapter, which displayAllMailRows
// sets, so they depend on at least one silent refresh having finished.
massDeleteButtonClick();
massMoveButtonClick();
cd = new ConnectionDetector(getApplicationContext());
// Without a connection only an alert is shown: no push registration takes place and the push
// receiver is not registered. onDestroy's catch absorbs the error from unregistering it.
if (!cd.isConnectingToInternet()) {
// Device has no connection to internet
	alert.showAlertDialog(this, "Internet Connection Error",
		"Please connect to working Internet connection", false);

} 



else
{
	
	// For a user name without "@", the whole name is used.
	name = MainActivity.global_user_name.split("\\@")[0];
	email = MainActivity.global_user_name;
	if(getResources().getBoolean(R.bool.isTablet)){
	 // Nothing Just Tablet
	}else{
    // Make sure the device has the proper dependencies.
    GCMRegistrar.checkDevice(this);

    // Make sure the manifest was properly set
    GCMRegistrar.checkManifest(this);
	}

    // Register a receiver to provide register/unregister notifications
    registerReceiver(mHandleMessageReceiver, new IntentFilter(
            "com.elnevio.DISPLAY_MESSAGE"));

    // Get GCM registration id
    final String regId = GCMRegistrar.getRegistrationId(this);

    // Check if regid already presents
    if (regId.equals("")) {
        // Registration is not present, register now with GCM          
        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
    } else {
        // Device is already registered on GCM
        if (MainActivity.gcm_logged) {
            // Skips registration.             
            System.out.println("Already registered with GCM value"+MainActivity.gcm_logged);
        } else {
            // Try to register again, but not in the UI thread.
            // It's also necessary to cancel the thread onDestroy(),
            // hence the use of AsyncTask instead of a raw thread.
            final Context context = this;
            // Registers this device with the app server off the main thread. onPostExecute sets
            // MainActivity.gcm_logged so later screens skip this, and clears mRegisterTask so
            // onDestroy has nothing left to cancel.
            mRegisterTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Register on our server
                    ServerUtilities.register(context, name, email, regId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    MainActivity.gcm_logged=true;
                    mRegisterTask = null;             
                }

            };
            mRegisterTask.execute(null, null, null);
        }
    }
    
}

}


/**
 * Non-null only while the server registration started in onCreate is pending; onDestroy cancels
 * it.
 */
AsyncTask<Void, Void, Void> mRegisterTask;
// The ACTION_MAIN receiver this instance registered; MainActivity.mReceiver2 may hold a later one.
BroadcastReceiver mainReceiver;

/**
 * Stops the idle countdown, then releases what this screen registered. Which receivers are
 * released follows the same size check that onCreate used to register them.
 */
@Override
protected void onDestroy() {
	
	
	
	// A finished screen must not log out later from its idle countdown.
	_idleHandler.removeCallbacks(_idleRunnable);
	// On large screens the push receiver and the IAP helper are released.
	if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
		   // Only the push receiver is released here, because the ACTION_MAIN receiver is
		   // registered only on non-large screens. Unregistering a receiver that was never
		   // registered throws, which is why the call is wrapped in a catch.
		   try {
		       this.unregisterReceiver(mHandleMessageReceiver);
		   } catch (Exception e) {
		       Log.e("UnRegisterReceiverError", "> " + e.getMessage());
		   }
		   mSamsungIapHelper = SamsungIapHelper.getInstance(this, IAP_MODE);
		    if (null != mSamsungIapHelper) {
		        mSamsungIapHelper.stopRunningTask();
		        mSamsungIapHelper.dispose();
		    }
	
	super.onDestroy();
	}
	else {
		
		
		
	// Cancel AsyncTask
    if (mRegisterTask != null) {
        mRegisterTask.cancel(true);
    }
    // One try guards all three calls. If unregistering mainReceiver throws, GCMRegistrar.onDestroy
    // and the release of the push receiver are both skipped.
    try {
        this.unregisterReceiver(mainReceiver);
        GCMRegistrar.onDestroy(getApplicationContext());
        this.unregisterReceiver(mHandleMessageReceiver);
    } catch (Exception e) {
        Log.e("UnRegisterReceiverError", "> " + e.getMessage());
    }
    
    
    
    
    
    mSamsungIapHelper = SamsungIapHelper.getInstance(this, IAP_MODE);
    if (null != mSamsungIapHelper) {
        mSamsungIapHelper.stopRunningTask();
        mSamsungIapHelper.dispose();
    }

		
    super.onDestroy();
    
	}


}



/**
 * time selects the mode. 0 stops the shared timer and finishes this activity, 1 runs one silent
 * refetch now, and any other value runs a silent refetch every time seconds starting at once, so
 * 300 gives a period of 300000 ms. Call it on a thread with a Looper, because the Handler created
 * here brings each timer tick back to that thread to start the AsyncTask.
 */
public void callAsynchronousTask(int time) {
    final Handler handler = new Handler();
    TimerTask doAsynchronousTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                public void run() {       
                    try {
                       System.out.println("Auto mail check in maillistactivity.."+time);
                       // Ticks come only from the periodic mode, where time is neither 0 nor 1, so
                       // this check passes for each of them.
                       if (time != 0 && time !=1){
                    	   new try_listing_async_noprogressbar().execute("");
                       }
                    } catch (Exception e) {
                    }
                }
            });
        }
    };
    if (time == 0)
    {
    	// The task built above was never scheduled, so cancelling it only discards it. purge and
    	// cancel act on whatever timer the static field holds, including one started by another
    	// instance.
    	doAsynchronousTask.cancel();
        try
        {
        	timer.purge();
        	timer.cancel();
        }
        catch (final Exception e) {e.printStackTrace(); }
    	
        finish();

    }
    else if (time == 1)
    {
    	new try_listing_async_noprogressbar().execute("");
    }
    else {
    try
    {
    	// A new Timer is created because a cancelled Timer throws when asked to schedule again.
    	timer = new Timer();
    	timer.schedule(doAsynchronousTask, 0, time*1000);
    }
    catch (final Exception e) {e.printStackTrace(); }
    }
}

 /**
  * Posts a new-mail notification whose tap opens MailListActivity with folder_id "0". It always
  * uses notification id 0, so each new one replaces the last, and auto-cancel removes it once
  * tapped.
  */
 @SuppressLint("NewApi")
public void ShowNotification() {
	 mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	 
	 Intent intent = new Intent(this, MailListActivity.class);
     intent.putExtra("folder_id","0"); 
     
     // Request code 0 and flags 0, so an existing PendingIntent for an equal Intent is reused.
     PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
     Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	 // The vibration pattern starts with a 500 ms delay, then alternates 500 ms of vibration with
	 // 500 ms of pause. The light blinks green, 500 ms on and 500 ms off.
	 NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(getApplicationContext())
				    .setSmallIcon(R.drawable.notification_icon)
				    .setContentTitle(getResources().getString(R.string.mail_notification_title))
				    .setContentText(getResources().getString(R.string.mail_notification_text))
				    .setLights(Color.GREEN, 500, 500)
				    .setContentIntent(pIntent)
				    .setAutoCancel(true)
				    .setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 })
				    .setTicker(getResources().getString(R.string.mail_notification_title))
				    //SOUND
				    .setSound(soundUri);
	 mNotificationManager.notify(0, mBuilder.build());
}

/**
 * Long-press menu for the message in MainActivity.focus_message_id. Choice 0 views it, 1 asks
 * before deleting it, 2 opens the folder picker to move it and 3 opens the label dialog. The order
 * of the options must match the which checks below.
 */
private void showDialog() {

    // Creating and Building the Dialog
    CharSequence[] options={getResources().getString(R.string.select_options_view),getResources().getString(R.string.select_options_delete),getResources().getString(R.string.select_options_move),getResources().getString(R.string.select_options_label)};
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.select_options));
    builder.setItems(options, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The 'which' argument
        	if (which==0) { 

                if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
                	
                }
                Intent myIntent = new Intent(MailListActivity.this, MessageViewer.class);
                startActivity(myIntent);



            }
            else if (which==1) { 
            
            	try_delete();



            }
            
            else if (which==2) { 
            	 
                if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
                	
                }
                // The picker gets the message id and the current folder's id and name. It also
                // gets the upper folder id, under the extra name from_upper_folder_name.
                Intent myIntent = new Intent(MailListActivity.this, FolderListFragmentCaller.class);
                myIntent.putExtra("to_move_message_id", MainActivity.focus_message_id);
                myIntent.putExtra("from_move_folder_id", MainActivity.focus_folder_id);
                myIntent.putExtra("from_move_folder_name", MainActivity.current_folder_name);
                myIntent.putExtra("from_upper_folder_name", MainActivity.focus_upper_folder_id);
                startActivity(myIntent);




	    	}
            else if (which==3) { 
            	showFlagDialog();
            }


        }
    });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

/**
 * items and icons are parallel arrays, so a new label needs an entry in both and a which branch.
 * Positions 0 to 4 send the codes A to E, which parseInputStream maps back to red, orange, green,
 * blue and grey. Position 5 sends "" to clear the label.
 */
private void showFlagDialog() {
    String[] items={getResources().getString(R.string.label_important),getResources().getString(R.string.label_work),getResources().getString(R.string.label_personal),getResources().getString(R.string.label_todo),getResources().getString(R.string.label_later),getResources().getString(R.string.label_none)};
       
    Integer[] icons={R.drawable.ic_action_flag_red, R.drawable.ic_action_flag_orange, R.drawable.ic_action_flag_green, R.drawable.ic_action_flag_bue,R.drawable.ic_action_flag_light,R.drawable.ic_action_unflag_light};
    ListAdapter adapter = new ArrayAdapterWithIcon_2(
            getApplicationContext(), items, icons);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.set_label_title));
    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The 'which' argument
            	if (which==0) { 
                	new try_mail_flag_async().execute("A");
                }
	            else if (which==1) { 
	            	new try_mail_flag_async().execute("B");
	            }
            
	            else if (which==2) { 
	            	new try_mail_flag_async().execute("C");
		    	}
	            else if (which==3) { 
	            	new try_mail_flag_async().execute("D");
		    	}
	            else if (which==4) { 
	            	new try_mail_flag_async().execute("E");
		    	}

            	else 
            	{
            		new try_mail_flag_async().execute("");	
            	}
        
        }
    });
        AlertDialog dlg = builder.create();
        dlg.show();
    }



/**
 * Entries 0 to 3 set MainActivity.pagination_limit to 20, 50, 100 or 0 (all) and reload the list.
 * Entries 4 to 7 open contacts, settings, folder options and the premium purchase screen.
 */
private void showPaginationDialog() {

    // Creating and Building the Dialog
    CharSequence[] options={getResources().getString(R.string.to20),getResources().getString(R.string.to50),getResources().getString(R.string.to100),getResources().getString(R.string.toall),getResources().getString(R.string.to_manage_contacts),getResources().getString(R.string.tosettings),getResources().getString(R.string.tofolderoptions),getResources().getString(R.string.topremium)};
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.pagination_title));
    builder.setItems(options, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The 'which' argument
        	if (which==0) { 
        		MainActivity.pagination_limit=20;
        		new try_listing_async().execute("","");

            }
        	else if (which==1) { 
        		MainActivity.pagination_limit=50;
        		new try_listing_async().execute("","");

            
        }

            else if (which==2) { 
            	
            MainActivity.pagination_limit=100;
            new try_listing_async().execute("","");

        }

	    	else if (which==3) { 
	    		MainActivity.pagination_limit=0;
	    		new try_listing_async().execute("","");

	    	}

        	else if (which==4) { 
                if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
                	
                }
        		Intent myIntent = new Intent(MailListActivity.this, ContactListActivity.class);
        		startActivity(myIntent);
            
        }
        	else if (which==5) { 
                if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
                	
                }
        		Intent myIntent = new Intent(MailListActivity.this, Settings.class);
        		startActivity(myIntent);
            
        }
        	else if (which==6) { 

                if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
                	
                }
        		
                MainActivity.focus_from_msg = "";   
                Intent myIntent = new Intent(MailListActivity.this, FolderListActivity.class);
        		startActivity(myIntent);
            
        }
        	else if (which==7) {
        		// Slook.initialize reports an unsupported device by throwing. Only an exception
        		// text containing the toast's wording keeps the purchase screen closed; any other
        		// outcome opens it with the IAP extras.
        		Slook s = new Slook();
        		String error ="";
        		try {
        		    s.initialize(MailListActivity.this);
        		} catch (SsdkUnsupportedException e) {
        		    error = e.toString();
        		}
        		if (error.contains("This device is not samsung product")){
        			Toast.makeText(getApplicationContext(), "This device is not samsung product", Toast.LENGTH_LONG).show();	
        		}
        		else {
        	
                if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
                	
                }
        		Intent intent = new Intent(MailListActivity.this, PurchaseOneItem.class);
                intent.putExtra("ItemGroupId", ITEM_GROUP_ID);
                intent.putExtra("ItemId", ITEM_ID);
                intent.putExtra("IapMode", IAP_MODE);
                startActivity(intent);
        		}
        	}

        	
        	
            // Runs after every choice. A limit of 0 shows the all-messages toast, including for
            // entries 4 to 7 when the limit was already 0, while entries 0 to 2 show the numeric
            // limit followed by the hint.
            if( MainActivity.pagination_limit == 0)
            {
            	Toast.makeText(getApplicationContext(), getResources().getString(R.string.pagination_message_all),Toast.LENGTH_SHORT).show();
            }
            else if (which < 3)
            {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.pagination_message)+" "+MainActivity.pagination_limit+". "+getResources().getString(R.string.touch_hold_pagination_message),Toast.LENGTH_SHORT).show();
            }
    	    }
});
    AlertDialog dlg = builder.create();
    dlg.show();
}


/**
 * With btn_folder_list_off true, the back key asks whether to log out. Otherwise it hides the
 * folder overlay, sets the flag back, and shows the empty label if the last full parse found no
 * message.
 */
@Override
public void onBackPressed() {
	if (btn_folder_list_off)
	{
		
  
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                MailListActivity.this);
 
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.confirmation));
 
        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.logout_alert));
 
        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.back_icon_default);
 
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// 0 stops the shared refresh timer and finishes this activity. The Intent then
            	// brings MainActivity forward with CLEAR_TOP, closing any screens above it in the
            	// task.
            	MailListActivity.this.callAsynchronousTask(0);
                Intent intent = new Intent(getBaseContext(),MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

        });
        
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        
          // Showing Alert Message
        alertDialog.show();
 

	    }	
	

else	{

		// Hides the folder list and restores the white overlay; the list itself is hidden only
		// when isempty is set.
		ListView listview2 = (ListView) findViewById(R.id.folderlistview2);
		ListView listview = (ListView) findViewById(R.id.maillistview);
		listview2.setVisibility(View.GONE);
		btn_folder_list_off=true;
		LinearLayout overlay2 = (LinearLayout) findViewById(R.id.overlay2);
		overlay2.setBackgroundColor(Color.WHITE);
		if (isempty)
		{
		TextView textView3 =  (TextView) findViewById(R.id.empty_text_label);
		listview.setVisibility(View.GONE);
		overlay2.setVisibility(View.GONE);
		textView3.setBackgroundColor(Color.WHITE);
		textView3.setVisibility(View.VISIBLE);
		}
		
	}
}





/**
 * Picks the endpoint. A non-empty subject or body term gives a simple search. Otherwise,
 * adv_search_params longer than 33 characters give an advanced search. Otherwise the current
 * folder is listed, limited to pagination_limit messages (0 for all). A folder_id extra adds that
 * folder to the simple search, and the current folder to the advanced search.
 */
public void GetMsgList(String SearchTerm, String SearchTermContent) throws Exception{

// Credentials come from MainActivity's globals and the host from the SERVERNAME preference. Every
// request method in this class builds its request the same way.
SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

String uname = MainActivity.global_user_name;
String psw = MainActivity.global_password;
String ip = prefs.getString("SERVERNAME", "");




Intent intent_with_param = getIntent();

String adv_search_params = intent_with_param.getStringExtra("adv_search_params");


URL list_url= null;
String param="";

// Both terms go through URLEncoder.encode, so neither may be null once either one is non-empty;
// try_listing_async turns null into "t".
if ((SearchTerm != null && SearchTerm.length()>0) || (SearchTermContent != null && SearchTermContent.length()>0) ){


list_url= new URL("https://"+ip+"/kmsearchmessagesextended.php");
param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&subject="+URLEncoder.encode(SearchTerm, "UTF-8")+"&msg="+URLEncoder.encode(SearchTermContent, "UTF-8")+"&decrypted=Y";

String folder_id = intent_with_param.getStringExtra("folder_id");

if (folder_id != null)
{
	list_url= new URL("https://"+ip+"/kmsearchmessagesextended.php");
	param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&folder="+URLEncoder.encode(folder_id, "UTF-8")+"&subject="+URLEncoder.encode(SearchTerm, "UTF-8")+"&msg="+URLEncoder.encode(SearchTermContent, "UTF-8")+"&decrypted=Y";
}


}


else if (adv_search_params != null  && adv_search_params.length()>33)
{
	
	list_url= new URL("https://"+ip+"/kmsearchmessagesextended.php");
	param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+adv_search_params+"&decrypted=Y";
	
	String folder_id = intent_with_param.getStringExtra("folder_id");

	if (folder_id != null)
	{
		list_url= new URL("https://"+ip+"/kmsearchmessagesextended.php");
		
		param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&folder="+URLEncoder.encode(MainActivity.focus_folder_id, "UTF-8")+adv_search_params+"&decrypted=Y";
	}
	
}

else
{

list_url= new URL("https://"+ip+"/kmlistmessages.php");
// The folder id and the limit are added without encoding, so folder 17 with limit 50 gives
// "&folder=17&nm=50". A limit of 0 is what the "all" choice stores.
param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&folder="+MainActivity.focus_folder_id+"&nm="+MainActivity.pagination_limit+"&decrypted=Y";

String folder_id = intent_with_param.getStringExtra("folder_id");

if (folder_id != null)
{
	list_url= new URL("https://"+ip+"/kmlistmessages.php");
	param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&folder="+MainActivity.focus_folder_id+"&nm="+MainActivity.pagination_limit+"&decrypted=Y";
}
}


PrintWriter out = null;  
// Request pattern used by all request methods: POST with 50 s connect and read timeouts. The fixed
// length comes from param.getBytes(), which uses the platform charset like the PrintWriter below,
// so the declared length matches the bytes written.
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout(50000);
list_conn.setReadTimeout(50000);
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
// Above API 13 (HONEYCOMB_MR2) the server is asked to close the connection after its reply.
if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
	list_conn.setRequestProperty("Connection", "close");
}

// A failure to open the output stream is only logged. out stays null, and the finally block then
// reports that there is no connection.
try {  
out = new PrintWriter(list_conn.getOutputStream());  
out.print(param);  

}  

catch(ArrayIndexOutOfBoundsException e){
  System.err.println("Caught ArrayIndexOutOfBoundsException: " +  e.getMessage()); 
}
catch (IOException e){
System.err.println("Caught IOException: " +  e.getMessage());  
}
finally  
{
// On success the reply is read and parsed here. getInputStream throws for an HTTP error status;
// the exception leaves this method and is handled by try_listing_async.
if (out != null) {  
	MainActivity.connectivity_search = true;
    out.close();   
   	
   	InputStream newinputstream = list_conn.getInputStream();
   	
   	parseInputStream(newinputstream);
    
    
} else {  
	// The false flag and the error text make try_listing_async show the cannot-connect toast.
	MainActivity.connectivity_search = false;
	MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
	Toast.makeText(getApplicationContext(),getResources().getString(R.string.cannot_connect_title), Toast.LENGTH_SHORT).show();
	}  
}
}






/**
 * Silent variant used by try_listing_async_noprogressbar, and SearchTerm is not read. An advanced
 * search runs once, because its extra is removed. Otherwise folder 0 is listed with the current
 * pagination limit, whatever folder is on screen.
 */
public void GetMsgListwithoutalert(String SearchTerm) throws Exception{

SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

String uname = MainActivity.global_user_name;
String psw = MainActivity.global_password;
String ip = prefs.getString("SERVERNAME", "");


Intent intent_with_param = getIntent();

String adv_search_params = intent_with_param.getStringExtra("adv_search_params");



URL list_url= null;
String param="";


if (adv_search_params != null  && adv_search_params.length()>33)
{
	
	list_url= new URL("https://"+ip+"/kmsearchmessagesextended.php");
	param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+adv_search_params+"&decrypted=Y";
	// Removing the extra makes the next silent refresh list folder 0 again.
	intent_with_param.removeExtra("adv_search_params");
	
	
	
}

else
{

list_url= new URL("https://"+ip+"/kmlistmessages.php");
param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&folder=0&nm="+MainActivity.pagination_limit+"&decrypted=Y";
}


PrintWriter out = null;  
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout(50000);
list_conn.setReadTimeout(50000);
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
	list_conn.setRequestProperty("Connection", "close");
}

try {  
out = new PrintWriter(list_conn.getOutputStream());  
out.print(param);  

}  

catch(ArrayIndexOutOfBoundsException e){
  System.err.println("Caught ArrayIndexOutOfBoundsException: " +  e.getMessage()); 
}
catch (IOException e){
System.err.println("Caught IOException: " +  e.getMessage());  
}
finally  
{  
if (out != null) {  
	MainActivity.connectivity_noprogresssearch = true;
    out.close();   
   	
   	InputStream newinputstream = list_conn.getInputStream();
   	
   	
	TextView search_term = (TextView) findViewById(R.id.textSearchTerm);
	TextView search_term_content = (TextView) findViewById(R.id.textSearchTermContent);
	
	// Only folder 0 with both search boxes empty gets the full parse that rebuilds mailList.
	// Everywhere else the light parser only updates LATESTMSGID, so the rows on screen stay those
	// of the shown folder or search, while new inbox mail can still raise a notification.
	if (MainActivity.focus_folder_id.equalsIgnoreCase("0"))
	{
	if ((search_term != null && search_term.length()>0) || (search_term_content != null && search_term_content.length()>0) )
	   	{
	   	parseInputStreamwithoutalert(newinputstream);
	   	}
	else{
		parseInputStream(newinputstream);
	}
	}
	else{
		parseInputStreamwithoutalert(newinputstream);
	}
    


} else {  
	MainActivity.connectivity_noprogresssearch = false;
	MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
	Toast.makeText(getApplicationContext(),getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT).show();
	}  
}
}





/**
 * Reads the reply into one string, parses it and rebuilds mailList, isempty and messageid_list,
 * one row per message. Along the way it tracks the highest message id in the LATESTMSGID
 * preference and marks a rejected login in MainActivity.invalid_token.
 */
public void parseInputStream(InputStream inputStream) throws Exception { 
	
	
// The reader decodes with the platform default charset.
InputStreamReader isr = new InputStreamReader(inputStream);
BufferedReader br = new BufferedReader(isr);

StringBuilder sb = new StringBuilder(512);
      
try
{
	String read = br.readLine();

	// Lines are joined with no separator between them.
	while(read != null) {
		// A space next to a tag is collapsed once per occurrence, so less whitespace between
		// elements becomes a TEXT event credited to the last field. Empty MSGFLAG and MSGANSWERID
		// get "0" because an empty element gives no TEXT event; rows are added on MSGANSWERID
		// text, so without this the message would be dropped.
		sb.append(read.replace("> ", ">").replace(" </","</").replace(" <","<").replace("<MSGFLAG></MSGFLAG>","<MSGFLAG>0</MSGFLAG>").replace("<MSGANSWERID></MSGANSWERID>","<MSGANSWERID>0</MSGANSWERID>"));
		read =br.readLine();
	}
}
	catch(IOException e) {
		// A read error is only logged, and parsing goes on with the text read so far.
		e.printStackTrace();
	
}

XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
factory.setNamespaceAware(false);
XmlPullParser xpp = factory.newPullParser();       

		xpp.setInput( new StringReader ( sb.toString() ) );
		int eventType = xpp.getEventType(); 

		// Field values are set only by TEXT events and are not cleared between messages, so each
		// row takes the latest value seen for each field.
		String current_selection = null;
String msgid = null ;
String msgsender = null;
String msgrecipient = null;
String msgsubject = null;
String msgdate = null;
String msgfiles = null;
String msgread = null;
String msgflag = null;
String msgansid = null;

Boolean latest=false;
SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
Editor editor = prefs.edit();
// The folder rows are emptied here as well.
folderRows = new ArrayList<HashMap<String, Object>>();






// isempty stays true unless a MSGID text appears.
isempty=true;



mailList.clear();
messageid_listcounter=0;
MainActivity.invalid_token=false;
while (eventType != XmlPullParser.END_DOCUMENT){    
if(eventType == XmlPullParser.START_DOCUMENT) {  

    } 
else if(eventType == XmlPullParser.START_TAG) {  
            // Tag names are matched with contains, and a later check overrides an earlier one:
            // MSGANSWERID first matches ANSWER and ends as MSGANSWERID. A tag that matches none
            // keeps the previous selection.
            if (xpp.getName().contains("ANSWER"))
                    current_selection = "ANSWER";  
            if (xpp.getName().contains("ERROR"))
                    current_selection = "ERROR";  
            if (xpp.getName().contains("SERVERNAME"))
                    current_selection = "SERVERNAME";
            if (xpp.getName().contains("MSGID"))
                    current_selection = "MSGID";
            if (xpp.getName().contains("MSGSENDER"))
                    current_selection = "MSGSENDER";
            if (xpp.getName().contains("MSGSENDER"))
                current_selection = "MSGSENDER";
            if (xpp.getName().contains("MSGRECIPIENT"))
                current_selection = "MSGRECIPIENT";
            if (xpp.getName().contains("MSGCC"))
                current_selection = "MSGCC";
            if (xpp.getName().contains("MSGBCC"))
                current_selection = "MSGBCC";
            if (xpp.getName().contains("MSGSUBJECT"))
                current_selection = "MSGSUBJECT";
            if (xpp.getName().contains("MSGDT"))
                current_selection = "MSGDT";
            if (xpp.getName().contains("MSGFILES"))
                current_selection = "MSGFILES";
            if (xpp.getName().contains("MSGREAD"))
                    current_selection = "MSGREAD";
            if (xpp.getName().contains("MSGFLAG"))
                current_selection = "MSGFLAG";
            if (xpp.getName().contains("MSGANSWERID"))
                current_selection = "MSGANSWERID";
            }
	        else if(eventType == XmlPullParser.TEXT) {
            // An ERROR element with this text, in any case, marks the login as rejected;
            // try_listing_async then sends the user back to MainActivity.
            if (current_selection.contains("ERROR") && (xpp.getText().equalsIgnoreCase("LOGIN OR PASSWORD ARE WRONG")))
            {
            MainActivity.invalid_token=true;	
            }
    		// An id that is not numeric makes parseInt throw. The stored maximum rises whatever
    		// order the ids arrive in: stored "120" followed by ids 118 and 125 leaves "125", with
    		// latest true only for 125.
    		if (current_selection.contains("MSGID")) {
                isempty=false;
						Integer msgid_latest = Integer.parseInt(prefs.getString("LATESTMSGID", "0"));
						Integer msgid_new = Integer.parseInt(xpp.getText());
					        if (msgid_latest < msgid_new)
					        {
					        	isempty=false;
					        	editor.putString("LATESTMSGID", xpp.getText());
					            editor.commit(); 
					            latest=true;
					            
					        }
					        else {
					        latest=false;	
					        }
                        msgid = xpp.getText();

    }

            if (current_selection.contains("MSGSENDER")) {
                msgsender = xpp.getText();

    }
	    			if (current_selection.contains("MSGRECIPIENT")) {
	    				msgrecipient = xpp.getText();

    }
	    			
    			if (current_selection.contains("MSGSUBJECT")) {
    				
  	    				// Subjects are cut to fit the screen: more than 18 characters on normal,
  	    				// 14 on small and 30 on large keep that many and add "..". A 25-character
  	    				// subject on a normal screen shows 18 characters and "..".
  	    				if (getSizeName(getApplicationContext()).equalsIgnoreCase("normal"))
  				{
  					if ((xpp.getText()).length()>18){
  				msgsubject = xpp.getText().substring(0, 18)+"..";
  					}
  					else {
  						msgsubject = xpp.getText();
  					}
  				}
  				else if (getSizeName(getApplicationContext()).equalsIgnoreCase("small")){
  					if ((xpp.getText()).length()>14){
  				msgsubject = xpp.getText().substring(0, 14)+"..";
  				}
  					else {
  				msgsubject = xpp.getText();
  				}
  				}
  				else if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
  					if ((xpp.getText()).length()>30){
  				msgsubject = xpp.getText().substring(0, 30)+"..";
  					}
  				else {
  					msgsubject = xpp.getText();
  				}
}
}
			
			if (current_selection.contains("MSGDT")) {
				// Drops the last three characters, so "10:22:33" becomes "10:22". Text shorter
				// than three characters makes substring throw.
				msgdate = xpp.getText().substring(0, xpp.getText().length()-3);

}
			// Any "Y" in the text counts as read, and anything else as unread. latest refers to
			// the most recent MSGID, so LATESTMSGIDREAD holds the read state of the newest
			// message.
			if (current_selection.contains("MSGREAD")) {
				if (xpp.getText().contains("Y"))
				{
				msgread = "Y";
				}
				else {
					msgread = "N";
				}
				
				
				if (latest) {
					editor.putString("LATESTMSGIDREAD", xpp.getText());
					editor.commit(); 
				}
}
			if (current_selection.contains("MSGFILES")) {
				// Only a trimmed "0" means no attachment; any other text, including a count, means
				// yes.
				if (!xpp.getText().trim().equalsIgnoreCase("0"))
				{
					msgfiles = "Y";
				}
				else {
					msgfiles = "N";
				}

}
			// Codes A to E match the ones sent by showFlagDialog. The "0" inserted for an empty
			// flag, and any other text, becomes "none".
			if (current_selection.contains("MSGFLAG")) {
            if (xpp.getText().equalsIgnoreCase("A"))
            {
            msgflag = "red";
            
            }
            else if (xpp.getText().equalsIgnoreCase("B"))
            {
            msgflag = "orange";
            }

            else if (xpp.getText().equalsIgnoreCase("C"))
            {
            msgflag = "green";
            }

            else if (xpp.getText().equalsIgnoreCase("D"))
            {
            msgflag = "blue";
            }
            else if (xpp.getText().equalsIgnoreCase("E"))
            {
            msgflag = "grey";
            }
            else {
            	msgflag = "none";
            }
            

}
			// MSGANSWERID completes a message, so the server must send it after that message's
			// other fields. Folder 1 and its subfolders show the recipient in the sender column.
			if (current_selection.contains("MSGANSWERID")) {
	            msgansid = xpp.getText();
	            



	            if (MainActivity.focus_folder_id.equalsIgnoreCase("1") || MainActivity.focus_upper_folder_id.equalsIgnoreCase("1"))
	            {
	                     	addMailRow(msgsubject, msgrecipient, msgdate,msgflag,msgid,msgfiles,msgread,false,msgansid);
	            }
	            else {
	                    addMailRow(msgsubject, msgsender, msgdate,msgflag,msgid,msgfiles,msgread,false,msgansid);

	            }


    }
	
}
			eventType = xpp.next();                          
}  
	
}




/**
 * Same preprocessing and tag matching as parseInputStream, but it builds no rows. It only updates
 * LATESTMSGID, LATESTMSGIDREAD and MainActivity.invalid_token, and leaves mailList, isempty and
 * messageid_list as they were.
 */
public void parseInputStreamwithoutalert(InputStream inputStream) throws Exception { 
	
	
	InputStreamReader isr = new InputStreamReader(inputStream);
	BufferedReader br = new BufferedReader(isr);

	StringBuilder sb = new StringBuilder(512);
	      
	try
	{
		String read = br.readLine();

		while(read != null) {
			sb.append(read.replace("> ", ">").replace(" </","</").replace(" <","<").replace("<MSGFLAG></MSGFLAG>","<MSGFLAG>0</MSGFLAG>").replace("<MSGANSWERID></MSGANSWERID>","<MSGANSWERID>0</MSGANSWERID>"));
			read =br.readLine();
		}
	}
		catch(IOException e) {
			e.printStackTrace();
		
	}

	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	factory.setNamespaceAware(false);
	XmlPullParser xpp = factory.newPullParser();       

			xpp.setInput( new StringReader ( sb.toString() ) );
			int eventType = xpp.getEventType(); 

			String current_selection = null;
	Boolean latest=false;
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	Editor editor = prefs.edit();
	
	MainActivity.invalid_token=false;
	while (eventType != XmlPullParser.END_DOCUMENT){    
	if(eventType == XmlPullParser.START_DOCUMENT) {  

	    } 
	else if(eventType == XmlPullParser.START_TAG) {  
	            if (xpp.getName().contains("ANSWER"))
	                    current_selection = "ANSWER";  
	            if (xpp.getName().contains("ERROR"))
	                    current_selection = "ERROR";  
	            if (xpp.getName().contains("SERVERNAME"))
	                    current_selection = "SERVERNAME";
	            if (xpp.getName().contains("MSGID"))
	                    current_selection = "MSGID";
	            if (xpp.getName().contains("MSGSENDER"))
	                    current_selection = "MSGSENDER";
	            if (xpp.getName().contains("MSGSENDER"))
	                current_selection = "MSGSENDER";
	            if (xpp.getName().contains("MSGRECIPIENT"))
	                current_selection = "MSGRECIPIENT";
	            if (xpp.getName().contains("MSGCC"))
	                current_selection = "MSGCC";
	            if (xpp.getName().contains("MSGBCC"))
	                current_selection = "MSGBCC";
	            if (xpp.getName().contains("MSGSUBJECT"))
	                current_selection = "MSGSUBJECT";
	            if (xpp.getName().contains("MSGDT"))
	                current_selection = "MSGDT";
	            if (xpp.getName().contains("MSGFILES"))
	                current_selection = "MSGFILES";
	            if (xpp.getName().contains("MSGREAD"))
	                    current_selection = "MSGREAD";
	            if (xpp.getName().contains("MSGFLAG"))
	                current_selection = "MSGFLAG";
	            }
		        else if(eventType == XmlPullParser.TEXT) {
	            if (current_selection.contains("ERROR") && (xpp.getText().equalsIgnoreCase("LOGIN OR PASSWORD ARE WRONG")))
	            {
	            MainActivity.invalid_token=true;	
	            }
	    		// MSGID and MSGREAD are handled as an if/else-if pair, so a MSGREAD text is looked
	    		// at only when the selection is not MSGID.
	    		if (current_selection.contains("MSGID")) {
	                   
							Integer msgid_latest = Integer.parseInt(prefs.getString("LATESTMSGID", "0"));
							Integer msgid_new = Integer.parseInt(xpp.getText());
						        if (msgid_latest < msgid_new)
						        {
						        	editor.putString("LATESTMSGID", xpp.getText());
						            editor.commit(); 
						           latest=true;
						            
						        }
						        else {
						        latest=false;	
						        }
	    }


	    			
			else if (current_selection.contains("MSGREAD")) {
				if (latest)
				{
					editor.putString("LATESTMSGIDREAD", xpp.getText());
					 editor.commit(); 
				}
    

    }
			
	}
					eventType = xpp.next();		                            
	}  
		
	}
















/**
 * Non-cancelable dialog with a single OK button that closes it; FlagMessage uses it when it cannot
 * connect.
 */
private void showAlert(String title, String message) {
    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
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
 * Asks for confirmation, then deletes focus_message_id through try_mail_delete_async. The empty
 * argument selects the single-message endpoint in DeleteMessage.
 */
public void try_delete() {

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
    		 MailListActivity.this);



    alertDialog.setTitle(getResources().getString(R.string.confirmation));


    alertDialog.setMessage(getResources().getString(R.string.delete_alert));


    alertDialog.setIcon(R.drawable.ic_action_delete_light);


    alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {

            new try_mail_delete_async().execute("");

    }

    });

// Setting Negative "NO" Button
    alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        }
    });

  // Showing Alert Message
    alertDialog.show();

   }




/**
 * mass_argument is "" for one message, or the "&msgid_1=...&msgid_2=..." string from the
 * mass-delete button. The reply goes through parseInputStream, which clears and refills mailList
 * from it.
 */
public void DeleteMessage(String mass_argument) throws Exception{


SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

String uname = MainActivity.global_user_name;
String psw = MainActivity.global_password;
String ip = prefs.getString("SERVERNAME", "");


URL list_url= null;
String param="";

if (mass_argument.length()>0){
list_url= new URL("https://"+ip+"/kmdeletemessages.php");
param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+mass_argument;
}
else {
list_url= new URL("https://"+ip+"/kmdeletemessage.php");
// focus_message_id is appended without encoding.
param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&msgid="+MainActivity.focus_message_id;
}

PrintWriter out = null;  
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout(50000);
list_conn.setReadTimeout(50000);
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
	list_conn.setRequestProperty("Connection", "close");
}

try {  
out = new PrintWriter(list_conn.getOutputStream());  
out.print(param);  

}  

catch(ArrayIndexOutOfBoundsException e){
  System.err.println("Caught ArrayIndexOutOfBoundsException: " +  e.getMessage()); 
}
catch (IOException e){
System.err.println("Caught IOException: " +  e.getMessage());  
}
finally  
{  
if (out != null) {  
    out.close();   
    MainActivity.connectivity_delete = true;
   	
   	InputStream newinputstream = list_conn.getInputStream();
   	parseInputStream(newinputstream);
} else {  
	MainActivity.connectivity_delete = false;
	MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
	Toast.makeText(getApplicationContext(),getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_LONG).show();
	}  
}
}




/**
 * FlagId is "A" to "E", or "" to clear. The response goes to MainActivity.consumeReply.
 */
public void FlagMessage(String FlagId) throws Exception{


SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

String uname = MainActivity.global_user_name;
String psw = MainActivity.global_password;
String ip = prefs.getString("SERVERNAME", "");




URL list_url= new URL("https://"+ip+"/kmsetmessageflag.php");
// Message 42 with code B posts "&msgid=42&flag=B", and the clear option posts an empty flag value.
String param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&msgid="+MainActivity.focus_message_id+"&flag="+FlagId;


PrintWriter out = null;  
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout(50000);
list_conn.setReadTimeout(50000);
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
	list_conn.setRequestProperty("Connection", "close");
}

try {  
out = new PrintWriter(list_conn.getOutputStream());  
out.print(param);  

}  

catch(ArrayIndexOutOfBoundsException e){
  System.err.println("Caught ArrayIndexOutOfBoundsException: " +  e.getMessage()); 
}
catch (IOException e){
System.err.println("Caught IOException: " +  e.getMessage());  
}
finally  
{  
if (out != null) {  
	MainActivity.connectivity_flag = true;
    out.close();   
   	
   	InputStream newinputstream = list_conn.getInputStream();
   	MainActivity.consumeReply(newinputstream);
} else {  
	MainActivity.connectivity_flag = false;
	MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
	showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
	}  
}
}




/**
 * Posts the current folder id to the empty-trash endpoint. The button is visible only when
 * onCreate saw folder "2". The reply goes to MainActivity.consumeReply.
 */
public void EmptyTrash() throws Exception{


SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

String uname = MainActivity.global_user_name;
String psw = MainActivity.global_password;
String ip = prefs.getString("SERVERNAME", "");




URL list_url= new URL("https://"+ip+"/kmemptytrash.php");
String param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8")+"&id="+MainActivity.focus_folder_id;

PrintWriter out = null;  
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout(50000);
list_conn.setReadTimeout(50000);
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
	list_conn.setRequestProperty("Connection", "close");
}

try {  
out = new PrintWriter(list_conn.getOutputStream());  
out.print(param);  

}  

catch(ArrayIndexOutOfBoundsException e){
  System.err.println("Caught ArrayIndexOutOfBoundsException: " +  e.getMessage()); 
}
catch (IOException e){
System.err.println("Caught IOException: " +  e.getMessage());  
}
finally  
{  
if (out != null) {  
    out.close();   
    MainActivity.connectivity_emptytrash = true;
   	
   	InputStream newinputstream = list_conn.getInputStream();
   	MainActivity.consumeReply(newinputstream);
} else {  
	MainActivity.connectivity_emptytrash = false;
	MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
	Toast.makeText(getApplicationContext(),getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT).show();
	}  
}
}



/**
 * Static copy of the header logic in onCreate; any Context can supply the strings. It writes into
 * folder_name, so an instance must have run onCreate first. An upper folder id other than 0 or 1
 * leaves the text as it was.
 */
public static void showFolderNameHeader(Context ctx) {
	if (MainActivity.focus_folder_id.equalsIgnoreCase("0") || MainActivity.focus_folder_id.equalsIgnoreCase("1"))
	{
	folder_name.setText(MainActivity.current_folder_name);	
	}
	else {
	if (MainActivity.focus_upper_folder_id.equalsIgnoreCase("0"))
	{
	folder_name.setText(ctx.getResources().getString(R.string.inbox)+"/"+MainActivity.current_folder_name);
	}
	else if (MainActivity.focus_upper_folder_id.equalsIgnoreCase("1"))
	{
	folder_name.setText(ctx.getResources().getString(R.string.sent)+"/"+MainActivity.current_folder_name);	
	}
	}
}







/**
 * Maps the screen-size bits to "small", "normal" or "large", with xlarge counted as large and
 * anything else as normal. Both orientation branches give the same mapping, and releases below
 * major version 3 always give "normal".
 */
private static String getSizeName(Context context) {
	String currentapiVersion = Build.VERSION.RELEASE;
	int size = context.getResources().getConfiguration().screenLayout;
	// Keeps only the size bits of screenLayout and drops the other layout flags.
	size &= Configuration.SCREENLAYOUT_SIZE_MASK;
	String sizeString = null;
    if (Integer.parseInt(currentapiVersion.split("\\.")[0])>=3)
{
	// Determine which size has been reported.
	if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			sizeString = "small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			sizeString = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			sizeString = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			sizeString = "large";
			 break;
    	default:
    		sizeString = "normal";
    		 break;
    }
	} else {
		switch (size) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			sizeString = "small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			sizeString = "normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			sizeString = "large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			sizeString = "large";
			 break;
    	default:
    		sizeString = "normal";
    		 break;
    }	
	}
}
    else {
    	sizeString = "normal";	
    }
 
	// Return the size name.
	return sizeString;
}






// Adds new mail item
private void addMailRow(String subject, String sender,String date, String flag,String msgid,String files,String read,
		boolean selected,String reply) {
	// messageid_list is filled in order through messageid_listcounter, which each parse resets.
	Mail  emaillist = new Mail (subject, sender,date, flag,msgid,files,read,selected,reply);
	mailList.add(emaillist);
	// When the array is full its size doubles: the 1001st id first copies the 1000 entries into a
	// 2000-slot array.
	if (messageid_listcounter==messageid_list.length)
		messageid_list=Arrays.copyOf(messageid_list, messageid_listcounter*2);
	messageid_list[messageid_listcounter]=msgid.toString();
	messageid_listcounter++;
}
/**
 * Binds a new MyCustomAdapter over a copy of mailList. With no messages, it shows a toast and
 * hides the list, and on non-large screens it also hides the overlay and shows the empty label.
 * Otherwise it hides the nomessage text and shows the list, plus the overlay on non-large screens.
 */
private void displayAllMailRows() {
	dataAdapter = new MyCustomAdapter(this,
			R.layout.message_list_item, mailList);
	ListView listView = (ListView) findViewById(R.id.maillistview);
	// Assign adapter to ListView
	listView.setAdapter(dataAdapter);
	if (isempty)
	{
	TextView textView3 =  (TextView) findViewById(R.id.empty_text_label);
	 LinearLayout overlay2 = (LinearLayout) findViewById(R.id.overlay2);
	 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_messages), Toast.LENGTH_SHORT).show();
	listView.setVisibility(View.GONE);
	if (!getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
	overlay2.setVisibility(View.GONE);
	textView3.setVisibility(View.VISIBLE);
	}
	}
	else
	{
	LinearLayout overlay2 =  (LinearLayout) findViewById(R.id.overlay2);
	TextView textView =  (TextView) findViewById(R.id.nomessage);
	TextView textView3 =  (TextView) findViewById(R.id.empty_text_label);
	textView.setVisibility(View.GONE);
	if (!getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
	overlay2.setVisibility(View.VISIBLE);
	textView3.setVisibility(View.GONE);
	}
	listView.setVisibility(View.VISIBLE);
	}
	}	


/**
 * Builds "&msgid_1=..&msgid_2=.." from the ticked rows in adapter order, numbering from 1, so
 * ticked ids 5 and 9 give "&msgid_1=5&msgid_2=9". DeleteMessage uses the string, and an empty one
 * falls back to deleting focus_message_id.
 */
private void massDeleteButtonClick() {

		ImageButton myButton = (ImageButton) findViewById(R.id.mass_delete);

		myButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuffer responseText = new StringBuffer();
				ArrayList<Mail > mailList = dataAdapter.mailList;
				int j =1;
				for (int i = 0; i < mailList.size(); i++) {
					Mail  emaillist = mailList.get(i);

					if (emaillist.isSelected()) {
						responseText.append("&msgid_"+j+"="+emaillist.getMsgid());
						j++;
					}
				}
				try {
				
					  new try_mail_delete_async().execute(responseText.toString());


                   } catch (Exception e) {
                       e.printStackTrace();
                   }

				
			}
		});

	}






/**
 * Builds the same id string as mass delete, shows it in a toast and stores it in
 * MainActivity.mass_argument_for_movement. The folder picker gets the literal "000" as
 * to_move_message_id, plus the current folder's id, name and upper folder id.
 */
private void massMoveButtonClick() {

		ImageButton myButton = (ImageButton) findViewById(R.id.mass_move);

		myButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuffer responseText = new StringBuffer();
				ArrayList<Mail > mailList = dataAdapter.mailList;
				int j =1;
				for (int i = 0; i < mailList.size(); i++) {
					Mail  emaillist = mailList.get(i);

					if (emaillist.isSelected()) {
						responseText.append("&msgid_"+j+"="+emaillist.getMsgid());
						j++;
					}
				}
			
		
				Toast.makeText(getApplicationContext(),	responseText, Toast.LENGTH_SHORT).show();
				
				if (getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
                	
                }
				 Intent myIntent = new Intent(MailListActivity.this, FolderListActivity.class);
				 myIntent.putExtra("to_move_message_id", "000");
				 myIntent.putExtra("from_move_folder_id", MainActivity.focus_folder_id);
				 myIntent.putExtra("from_move_folder_name", MainActivity.current_folder_name);
				 myIntent.putExtra("from_upper_folder_name", MainActivity.focus_upper_folder_id);
			     MainActivity.mass_argument_for_movement=responseText.toString();
			     startActivity(myIntent);
			}
		});

	}




/**
 * Fetches the folders and fills the drawer data through parseInputStreamfolder.
 */
public void GetFolderList() throws Exception{


SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

String uname = MainActivity.global_user_name;
String psw = MainActivity.global_password;
String ip = prefs.getString("SERVERNAME", "");




URL list_url= new URL("https://"+ip+"/kmlistfolders.php");
// Only the credentials are sent.
String param="login=" +URLEncoder.encode(uname, "UTF-8")+"&password="+URLEncoder.encode(psw, "UTF-8");


PrintWriter out = null;  
HttpURLConnection list_conn = (HttpURLConnection) list_url.openConnection();
list_conn.setConnectTimeout(50000);
list_conn.setReadTimeout(50000);
list_conn.setDoOutput(true);
list_conn.setRequestMethod("POST");
list_conn.setFixedLengthStreamingMode(param.getBytes().length);
list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
if ((Build.VERSION.SDK != null) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)) {
	list_conn.setRequestProperty("Connection", "close");
}

try {  
out = new PrintWriter(list_conn.getOutputStream());  
out.print(param);  

}  

catch(ArrayIndexOutOfBoundsException e){
  System.err.println("Caught ArrayIndexOutOfBoundsException: " +  e.getMessage()); 
}
catch (IOException e){
System.err.println("Caught IOException: " +  e.getMessage());  
}
finally  
{  
if (out != null) {  
	MainActivity.connectivity_folderlist = true;
    out.close();   
   	
   	InputStream newinputstream = list_conn.getInputStream();
   	parseInputStreamfolder(newinputstream);
} else {  
    // The false flag makes try_listing_folder_async show the no-connection toast instead of
    // opening the drawer.
    MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
    Toast.makeText(getApplicationContext(),getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT).show();
    MainActivity.connectivity_folderlist = false;
}  
}
}






/**
 * Builds the drawer data: three headers (Inbox, Sent, Trash) whose children are encoded
 * "parent___id___name"; "0___17___Work" is folder 17 under Inbox. Built-in ids are Inbox 0, Sent 1
 * and Trash 2, each listed under its own id. Subfolders whose parent is neither 0 nor 1 appear
 * only in folderRows.
 */
public void parseInputStreamfolder(InputStream inputStream) throws Exception { 


listDataHeader = new ArrayList<String>();
listDataChild = new HashMap<String, List<String>>();

listDataHeader.add(getResources().getString(R.string.inbox));
listDataHeader.add(getResources().getString(R.string.sent));
listDataHeader.add(getResources().getString(R.string.trash));




// Adding child data
List<String> inbox = new ArrayList<String>();
List<String> sent = new ArrayList<String>();
List<String> trash = new ArrayList<String>();

inbox.add("0"+"___"+"0"+"___"+getResources().getString(R.string.inbox));
sent.add("1"+"___"+"1"+"___"+getResources().getString(R.string.sent));
trash.add("2"+"___"+"2"+"___"+getResources().getString(R.string.trash));





folderRows = new ArrayList<HashMap<String, Object>>();

// A null input encoding lets the parser detect the encoding itself.
XmlPullParser parser = Xml.newPullParser();
parser.setInput(inputStream, null);

String current_selection = "";
String current_parent = null;
String current_folder_id = null;
String current_folder_name = null;
int eventType = parser.getEventType();
int sent_counter =0;

// The Inbox entry goes in first, before any server folder.
HashMap<String, Object> map = new HashMap<String, Object>();
// folderRows starts with Inbox and ends with Trash.
map.put(FOLDERID,0);
map.put(DESCRIPTION,getResources().getString(R.string.inbox));
folderRows.add(map);

HashMap<String, Object> folderMap = new HashMap<String, Object>();

// Folders (0,17,Work) and (1,20,Archive), in that order, give folderRows Inbox, Work, Sent,
// Archive, Trash. The Inbox children are "0___0___Inbox" and "0___17___Work", and the Sent
// children are "1___1___Sent" and "1___20___Archive".
while (eventType != XmlPullParser.END_DOCUMENT) {
    switch (eventType) {

    case XmlPullParser.START_TAG:

        // Reset at each start tag so the text of unrelated elements is ignored. The last matching
        // check wins, so a name containing both UPPERFOLDER and ID counts as ID.
        current_selection = "";
        if (parser.getName().contains("UPPERFOLDER"))
                current_selection = "UPPERFOLDER";
        if (parser.getName().contains("ID"))
                current_selection = "ID";
        if (parser.getName().contains("DESCRIPTION"))
            current_selection = "DESCRIPTION";

        break;

    case XmlPullParser.TEXT:

            // UPPERFOLDER starts a new folder map, so each folder's elements must come in the
            // order UPPERFOLDER, ID, DESCRIPTION, and DESCRIPTION completes and stores the map. A
            // parent id that is not numeric makes parseInt throw.
            if (current_selection.contains("UPPERFOLDER")) {
        		  current_parent = parser.getText();


                    // sent_counter puts the Sent entry into folderRows once, just before its first
                    // subfolder. If there are none, Sent is added after the loop.
                    if (Integer.parseInt(parser.getText())==1 && sent_counter ==0)
                    {
                    	HashMap<String, Object> map2 = new HashMap<String, Object>();
                        map2.put(FOLDERID,1);
                        map2.put(DESCRIPTION,getResources().getString(R.string.sent));
                        folderRows.add(map2);	
                    	
                    	
                    }

                    folderMap = new HashMap<String, Object>();
                    if (Integer.parseInt(parser.getText())==0)
                    {
                    folderMap.put(UPPERFOLDER,getResources().getString(R.string.inbox)+"/");	
                    }
                    if (Integer.parseInt(parser.getText())==1)
                    {
                    	sent_counter++;
                    folderMap.put(UPPERFOLDER,getResources().getString(R.string.sent)+"/");	
                    }
                    folderMap.put(UPPERFOLDERID,Integer.parseInt(parser.getText()));

        }


            if (current_selection.contains("ID")) {
                current_folder_id = parser.getText();
            folderMap.put(FOLDERID,current_folder_id);

        }
            if (current_selection.contains("DESCRIPTION")) {
                current_folder_name = parser.getText();
                
                // Only children of 0 and 1 go into the drawer lists.
                if (current_parent.equalsIgnoreCase("0")) 
                {
                inbox.add(current_parent+"___"+current_folder_id+"___"+current_folder_name);
                }
                else if (current_parent.equalsIgnoreCase("1")) 
                {
                sent.add(current_parent+"___"+current_folder_id+"___"+current_folder_name);
                }
                
                folderMap.put(DESCRIPTION,current_folder_name);
                folderRows.add(folderMap);

        }
        break;
    default:
        break;
    }
    eventType = parser.next();
}
// No subfolder of Sent was seen, so Sent goes just before Trash.
if (sent_counter==0)
{
	
	HashMap<String, Object> map2 = new HashMap<String, Object>();
	
    map2.put(FOLDERID,1);
    map2.put(DESCRIPTION,getResources().getString(R.string.sent));
    folderRows.add(map2);	
	
	
}

HashMap<String, Object> map3 = new HashMap<String, Object>();
map3.put(FOLDERID,2);
map3.put(DESCRIPTION,getResources().getString(R.string.trash));
folderRows.add(map3);




// Adding child data

listDataChild.put(listDataHeader.get(0), inbox); // Header, Child data
listDataChild.put(listDataHeader.get(1), sent);
listDataChild.put(listDataHeader.get(2), trash);


}










	/**
	 * Drawer data. parseInputStreamfolder replaces listDataHeader and listDataChild, and
	 * try_listing_folder_async turns them into listAdapter for expListView.
	 */
	ExpandableListAdapter listAdapter;
	ExpandableListView expListView;
	List<String> listDataHeader;
	HashMap<String, List<String>> listDataChild;


/**
 * Loads the folder tree off the main thread. On success it binds the tree to expListView and opens
 * the left drawer.
 */
private class try_listing_folder_async extends AsyncTask<String, Void, String> {
  @Override protected String doInBackground(String... foldercode) {


 try { 
  
  
   MailListActivity.this.GetFolderList();
} catch (Exception e) {
 e.printStackTrace();
} 
   return "done";
  }
  @Override protected void onPostExecute(String result) {
// Success needs connection_error still null and the folder-list flag set by GetFolderList.
if (MainActivity.connection_error == null && MainActivity.connectivity_folderlist)
{
	listAdapter = new ExpandableListAdapter(MailListActivity.this, listDataHeader, listDataChild);

	
	expListView.setAdapter(listAdapter);
	

	mNav.toggleLeftDrawer();
	
}
else {
	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT).show();	    
}
			}
   @Override protected void onPreExecute() {
    // Setting http.keepAlive to false makes HttpURLConnection open a new connection for each
    // request.
    System.setProperty("http.keepAlive", "false");
        MainActivity.resetConnectivity();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.folder_list_wait), Toast.LENGTH_LONG).show();



  
        }
    }


/**
 * Listing with a toast. GetMsgList runs in the background. Afterwards the task either leaves for
 * MainActivity on a rejected login, or rebinds the list, records the newest id and starts the
 * silent refetch that draws the rows.
 */
private class try_listing_async extends AsyncTask<String, Void, String> {
  @Override protected String doInBackground(String... urls) {
 
 try {
// A null term becomes "t", which is non-empty and so would choose the simple-search branch in
// GetMsgList.
if(urls[0]==null)
urls[0]="t";
if(urls[1]==null)
urls[1]="t";
  MailListActivity.this.GetMsgList(urls[0],urls[1]);
} catch (Exception e) {
e.printStackTrace();
// An error status or a failed parse after the body went out is no listing.
MainActivity.connectivity_search = false;
} 
   return "done";
  }
  @Override protected void onPostExecute(String result) {
if (MainActivity.connection_error == null && MainActivity.connectivity_search)
{
	
	// A rejected login from the server returns to MainActivity and finishes this screen.
	if (MainActivity.invalid_token)
	{
		

		
				ForceLogoutAlert(getResources().getString(R.string.invalid_token_heading), getResources().getString(R.string.invalid_token));

			
	}
	else 
	{
		
		
	ListView listView = (ListView) findViewById(R.id.maillistview);
	listView.refreshDrawableState();
	// dataAdapter is assigned only in displayAllMailRows, so the list here keeps the adapter from
	// the last silent refresh, null before the first. callAsynchronousTask(1) below starts the
	// refetch that draws the new rows.
	listView.setAdapter(dataAdapter);

	
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailListActivity.this);
    // latest_message_id_new becomes the baseline for the new-mail check in
    // try_listing_async_noprogressbar.
    MainActivity.latest_message_id_new=prefs.getString("LATESTMSGID", "0");
    
    
    
    
   // A pending notification target opens the newest message at once on non-large screens; it is
   // cleared first, so this happens once.
   if (MainActivity.notification_mailid != null) 
   {
	   if (!getSizeName(getApplicationContext()).equalsIgnoreCase("large")){
			MainActivity.notification_mailid = null;
			MainActivity.focus_message_id=MainActivity.latest_message_id_new;
			Intent myIntent = new Intent(MailListActivity.this, MessageViewer.class);
			startActivity(myIntent);
	   }
   }
    

	callAsynchronousTask(1);

	
	}
	
}
else {
	 Toast.makeText(getApplicationContext(), getResources().getString(R.string.cannot_connect_title), Toast.LENGTH_SHORT).show();	    
}
			}
   @Override protected void onPreExecute() {
        TextView textView = (TextView) findViewById(R.id.nomessage);
        textView.setVisibility(View.GONE);
        MainActivity.resetConnectivity();
    
    
    
    Toast.makeText(getApplicationContext(), getResources().getString(R.string.fetching_mail_list_Wait), Toast.LENGTH_LONG).show();



  
        }
    }





/**
 * Silent refresh for timer ticks, push messages and callAsynchronousTask(1): it shows no wait
 * toast, skips everything after a rejected login, and on success redraws the rows through
 * displayAllMailRows.
 */
private class try_listing_async_noprogressbar extends AsyncTask<String, Void, String> {
  @Override protected String doInBackground(String... nulling) {

 try {
  MailListActivity.this.GetMsgListwithoutalert(nulling[0]);
} catch (Exception e) {
e.printStackTrace();
} 
   return "done";
  }
  @Override protected void onPostExecute(String result) {
if (MainActivity.connection_error == null && MainActivity.connectivity_noprogresssearch && !MainActivity.invalid_token)
{
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MailListActivity.this);
	String msgidlatest = prefs.getString("LATESTMSGID", "");


    
	// latest_message_id_new only increases. "0" means unknown and is replaced; "120" with a stored
	// "125" becomes "125" and shows the new-mail notification.
	if (MainActivity.latest_message_id_new.length()>0 && msgidlatest.length()>0)
	{
		
		
		


		if (MainActivity.latest_message_id_new.equalsIgnoreCase("0"))
	    {
			MainActivity.latest_message_id_new=msgidlatest;	
	    }
		else if (Integer.parseInt(MainActivity.latest_message_id_new)< Integer.parseInt(msgidlatest))
        {
            ShowNotification();
            MainActivity.latest_message_id_new=msgidlatest; 
        }
		
		
		
	}



	ListView listView = (ListView) findViewById(R.id.maillistview);
	listView.refreshDrawableState();
	// Replaced straight away by displayAllMailRows, which builds a new adapter from mailList.
	listView.setAdapter(dataAdapter);

	displayAllMailRows();
	}
}
   @Override protected void onPreExecute() {
  TextView textView = (TextView) findViewById(R.id.nomessage);
  textView.setVisibility(View.GONE);
        MainActivity.resetConnectivity();



  
        }
    }











	/**
	 * Holds its own copy of the Mail list it is given, and getCount and getView follow that copy.
	 * The Mail objects themselves are shared, so the ticked state written into them is what the
	 * mass buttons read.
	 */
	private class MyCustomAdapter extends ArrayAdapter<Mail > {




		private ArrayList<Mail > mailList = new ArrayList<Mail >();

		/**
		 * The base ArrayAdapter also gets the list that was passed in, but this class counts and
		 * binds from its copy.
		 */
		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<Mail > mailList) {
			super(context, textViewResourceId, mailList);
			this.mailList.addAll(mailList);
		}

		private class ViewHolder {
			TextView subject;
			TextView sender;
			TextView invisibleid;
			TextView date;
			ImageView contact_badge;
			ImageView flag;
			ImageView attachment;
			CheckBox checkBox;
		}

		@Override
		public int getCount() {
			return mailList.size();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// Inflates and wires a row only when no recycled view is offered. The holder caches
			// the child views, and the checkbox listener is attached once for each inflated row.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.message_list_item, null);

				holder = new ViewHolder();
				holder.subject = (TextView) convertView.findViewById(R.id.subject);
				holder.sender = (TextView) convertView.findViewById(R.id.sender);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.invisibleid = (TextView) convertView.findViewById(R.id.invisibleid);
				holder.contact_badge = (ImageView) convertView.findViewById(R.id.contact_badge);
				holder.flag = (ImageView) convertView.findViewById(R.id.flag);
				holder.attachment = (ImageView) convertView.findViewById(R.id.attachment);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox2);
				convertView.setTag(holder);

				holder.checkBox.setOnClickListener( new View.OnClickListener() {  
					public void onClick(View v) {  
						CheckBox cb = (CheckBox) v ;  
						// The Mail comes from the tag set during binding below, so a recycled row
						// acts on the message it shows now.
						Mail  emaillist = (Mail ) cb.getTag();  

						emaillist.setSelected(cb.isChecked());  



					
						// Only whether anything was appended matters: the mass-action bar is
						// visible exactly while at least one row is ticked.
						StringBuffer responseText = new StringBuffer();
						ArrayList<Mail > mailList = dataAdapter.mailList;
						for (int i = 0; i < mailList.size(); i++) {
							Mail  listedmail = mailList.get(i);

							if (listedmail.isSelected()) {
								responseText.append(emaillist.getMsgid());
							
							}
						}
					    if (responseText.length()==0)
					    {
					    	((LinearLayout)findViewById(R.id.mass_action)).setVisibility(View.GONE);	
					    	
					    }
					    else
					    {
					    	((LinearLayout)findViewById(R.id.mass_action)).setVisibility(View.VISIBLE);	
					    }
					}  

				});


			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Mail  emaillist = mailList.get(position);
			holder.subject.setText(emaillist.getSubject());
			holder.sender.setText(emaillist.getSender());		
			holder.date.setText(emaillist.getDate());
			holder.invisibleid.setText(emaillist.getMsgid());
			// A read message with reply id "0" gets the read icon, a read message with any other
			// reply id gets the replied icon, and an unread message gets the unread icon. Reply
			// ids come from MSGANSWERID, where an empty value became "0".
			if (emaillist.getRead().equalsIgnoreCase("Y") && emaillist.getReply().equalsIgnoreCase("0"))
			{
			      holder.contact_badge.setImageResource(R.drawable.ic_action_mark_as_read_light);	
			}
			else if (!emaillist.getReply().equalsIgnoreCase("0") && emaillist.getRead().equalsIgnoreCase("Y"))
			{
			      holder.contact_badge.setImageResource(R.drawable.ic_action_mark_as_read_light_reply);	

			}
			else {
			      holder.contact_badge.setImageResource(R.drawable.ic_action_mark_as_unread_light);
			}
			

            	
            
			if (emaillist.getAttachment().equalsIgnoreCase("Y"))
			{
			      holder.attachment.setImageResource(R.drawable.ic_email_attachment);	
			}
			else {
			      // Clears any attachment icon left from the message a recycled row showed before.
			      holder.attachment.setImageResource(android.R.color.transparent);	
			}
			// Colour names come from parseInputStream's mapping of codes A to E; "none", and any
			// other value, shows the unflagged icon.
			if (emaillist.getFlag().equalsIgnoreCase("red"))
			{
			      holder.flag.setImageResource(R.drawable.ic_action_flag_red);	
			}
			else if (emaillist.getFlag().equalsIgnoreCase("orange"))
			{
			      holder.flag.setImageResource(R.drawable.ic_action_flag_orange);	
			}
			else if (emaillist.getFlag().equalsIgnoreCase("green"))
			{
			      holder.flag.setImageResource(R.drawable.ic_action_flag_green);	
			}
			else if (emaillist.getFlag().equalsIgnoreCase("blue"))
			{
			      holder.flag.setImageResource(R.drawable.ic_action_flag_bue);	
			}
			else if (emaillist.getFlag().equalsIgnoreCase("grey"))
			{
			      holder.flag.setImageResource(R.drawable.ic_action_flag_light);	
			}
			else {
			      holder.flag.setImageResource(R.drawable.ic_action_unflag_light);
			}
			
			// The checked state and the tag are set again at every bind, since recycled rows still
			// carry the previous message's state.
			holder.checkBox.setChecked(emaillist.isSelected());  
			holder.checkBox.setTag(emaillist); 
			

			return convertView;

		}

	





	}

	
/**
 * Shows a progress dialog around EmptyTrash. On success a new MailListActivity is started on top
 * of this one, which is not finished.
 */
private class try_empty_trash_async extends AsyncTask<String, Void, String> {
 @Override protected String doInBackground(String... nulling) {

try {
	  MailListActivity.this.EmptyTrash();
} catch (Exception e) {
e.printStackTrace();
}
  return "done";
 }
 @Override protected void onPostExecute(String result) {
 
  if (progressDialog.isShowing()) {
	    progressDialog.dismiss();
  
}
if (MainActivity.connection_error == null && MainActivity.connectivity_emptytrash)
{
	// The new instance lists the folder held in the shared focus state, which is still the trash.
	Intent myIntent = new Intent(MailListActivity.this, MailListActivity.class);
	MailListActivity.this.startActivity(myIntent);

}
else {
	Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT).show();	    
}
 }
 @Override protected void onPreExecute() {
	 MainActivity.resetConnectivity();
progressDialog = ProgressDialog.show(MailListActivity.this,"", getResources().getString(R.string.emptying_please_wait));

}
}


/**
 * Shows a progress dialog around FlagMessage with the code chosen in showFlagDialog, and on
 * success starts a new list screen on top.
 */
private class try_mail_flag_async extends AsyncTask<String, Void, String> {
 @Override protected String doInBackground(String... nulling) {

try {
  MailListActivity.this.FlagMessage(nulling[0]);
} catch (Exception e) {
e.printStackTrace();
}
  return "done";
 }
 @Override protected void onPostExecute(String result) {
  if (progressDialog.isShowing()) {
    progressDialog.dismiss();
  
}
if (MainActivity.connection_error == null && MainActivity.connectivity_flag)
{
	Intent myIntent = new Intent(MailListActivity.this, MailListActivity.class);
	MailListActivity.this.startActivity(myIntent);

}
else {
	Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT).show();	    
}
 }
 @Override protected void onPreExecute() {
	 MainActivity.resetConnectivity();
progressDialog = ProgressDialog.show(MailListActivity.this,"", getResources().getString(R.string.flag_Wait));

}
}







/**
 * Shows a progress dialog around DeleteMessage, with either "" or the mass id string, and on
 * success starts a new list screen on top.
 */
private class try_mail_delete_async extends AsyncTask<String, Void, String> {
 @Override protected String doInBackground(String... nulling) {

try {
  MailListActivity.this.DeleteMessage(nulling[0]);
} catch (Exception e) {
e.printStackTrace();
}
  return "done";
 }
 @Override protected void onPostExecute(String result) {
  if (progressDialog.isShowing()) {
    progressDialog.dismiss();
  
}
if (MainActivity.connection_error == null && MainActivity.connectivity_delete)
{
	Intent myIntent = new Intent(MailListActivity.this, MailListActivity.class);
	MailListActivity.this.startActivity(myIntent);

}
else {
	Toast.makeText(getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_LONG).show();	    
}
 }
 @Override protected void onPreExecute() {
	 MainActivity.resetConnectivity();
progressDialog = ProgressDialog.show(MailListActivity.this,"", getResources().getString(R.string.delete_Wait));

}
}







/**
 * Brings MainActivity forward with CLEAR_TOP and finishes this screen; the idle timeout and a
 * rejected login both end the session this way.
 */
private void ForceLogoutAlert(String title, String message) {
	
    Intent intent = new Intent(getBaseContext(),MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();

}





/**
 * Passed as extras to PurchaseOneItem. IAP_MODE also selects the helper instance that onDestroy
 * releases.
 */
static final int IAP_MODE = 0;
static final String ITEM_GROUP_ID = "YOUR_ITEM_GROUP_ID";
static final String ITEM_ID = "YOUR_ITEM_ID";

/**
 * Refreshes the mail list when a push message arrives
 */
private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String newMessage = intent.getExtras().getString("message");
        
        // Waking up mobile if it is sleeping
        WakeLocker.acquire(getApplicationContext());
        // callAsynchronousTask(1) only starts the AsyncTask, so the wake lock is released right
        // after the fetch begins, not when it ends.
        callAsynchronousTask(1);
        // Releasing wake lock
        WakeLocker.release();
    }
};












	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// Any touch or key press restarts the idle countdown.
		delayedIdle(MainActivity.session_timeout_mins);
	}
	/**
	 * A list left for another screen, such as the list of another folder, stops its countdown; it
	 * starts again when the list comes back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		_idleHandler.removeCallbacks(_idleRunnable);
	}
	@Override
	protected void onResume() {
		super.onResume();
		delayedIdle(MainActivity.session_timeout_mins);
	}
	/**
	 * Removes any pending post before scheduling, so only one countdown exists. Minutes become
	 * milliseconds, so 15 gives 900000; values above 35791 overflow the int product.
	 */
	private void delayedIdle(int delayMinutes) {

		_idleHandler.removeCallbacks(_idleRunnable);
		_idleHandler.postDelayed(_idleRunnable, (delayMinutes * 1000*60));
	}




}
