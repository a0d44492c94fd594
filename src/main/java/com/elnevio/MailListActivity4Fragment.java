/*
 * Shows one mail folder's message list fetched over HTTPS and lets the user search, open, flag,
 * move, delete and bulk-act on messages. onStart wires the buttons and two broadcast receivers.
 * Each action starts an AsyncTask whose doInBackground posts a form to a server script and parses
 * the XML reply into mailList, and whose onPostExecute refreshes the list or shows an error. State
 * is shared through MainActivity's static fields and through the activity intent's folder_id and
 * adv_search_params extras. A full listing fetches twice: try_listing_async fetches and parses,
 * then starts try_listing_async_noprogressbar, which fetches again, may notify of new mail and
 * builds the adapter.
 */
package com.elnevio;

import ArrayAdapterWithIcon.ArrayAdapterWithIcon_2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the platform android.app.Fragment. Every method below reaches its activity through
 * getActivity() and its views through getView(), so each one assumes the fragment is attached and
 * its view has been created.
 */
@SuppressLint("NewApi")
public class MailListActivity4Fragment extends Fragment{
	
    /**
     * Set and used only in ShowNotification, which posts the new-mail notification through it.
     */
    private NotificationManager mNotificationManager;
     private BroadcastReceiver mReceiver;
    
    private int SIMPLE_NOTIFICATION_ID;
    Context context;
    /**
     * Reset to an empty list in onStart and at the start of each parseInputStream call; the rows
     * actually shown are kept in mailList.
     */
    private ArrayList<HashMap<String, Object>> myBooks;
    ListView schedule_listview;
	private static final String MSGID = "messageid";
	private static final String MSGSENDER = "messagesender";
	private static final String MSGRECIPIENT = "messagerecipient";
	private static final String MSGSUBJECT = "messagesubject";
	private static final String MSGDATE = "messagedate";
	private static final String MSGFILES = "messagefiles";
	private static final String MSGREAD = "messageread";
	private static final String MSGFLAG = "messageflag";
	/**
	 * Rows of the current listing, cleared and refilled by parseInputStream through addMailRow.
	 * displayAllMailRows hands it to a new adapter, which copies it, so later changes show only
	 * after the next adapter is built.
	 */
	ArrayList<Mail> mailList = new ArrayList<Mail>();
    /**
     * Null until displayAllMailRows first runs. The checkbox handler and the mass delete and move
     * buttons read its own copy of the rows, so they depend on a listing having been displayed.
     */
    MyCustomAdapter dataAdapter = null;
	/**
	 * Static, so one auto-check Timer is shared by every instance. callAsynchronousTask replaces
	 * or cancels it, and StopTimer cancels it and sets it to null.
	 */
	static Timer timer = new Timer();
	/**
	 * Track whether each receiver is registered, so onStop unregisters each one at most once;
	 * unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private boolean ismReceiverRegistered = false;
	private boolean ismReceiver2Registered = false;
	/**
	 * Static, so it counts every broadcast handled by MainActivity.mReceiver2 across all instances
	 * of this fragment.
	 */
	private static int broadcast_counter1 = 0;	
	/**
	 * True until parseInputStream sees a MSGID text. displayAllMailRows uses it to choose between
	 * the list and the no-messages label.
	 */
	public static boolean isempty = true;
	/**
	 * progressDialog_maillist is created in onPreExecute of the delete, flag and empty-trash tasks
	 * and dismissed in their onPostExecute.
	 */
	ProgressDialog progressDialog_maillist,dialog;
	
	  @Override
	    public View onCreateView(LayoutInflater inflator, ViewGroup container,Bundle savedInstanceState) {
		  // attachToRoot is false because the fragment machinery adds the returned view to
		  // container itself.
		  return inflator.inflate(R.layout.message_list4fragment, container, false);
	    }
	 
	  @Override
	  public void onStart() {
	    super.onStart();
	    // MainActivity.resetConnectivity runs here, and again in every task's onPreExecute, before
	    // the connectivity flags are read in onPostExecute.
	    MainActivity.resetConnectivity();
	    // Both receivers listen to the same action, android.intent.action.MAIN, which is broadcast
	    // with different extras. Each receiver decides from the extras whether to act.
	    IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
	    final LinearLayout emptytrash_wrapper = (LinearLayout) getView().findViewById(R.id.empty_trash_layout);
	    final ImageButton pagination_button = (ImageButton) getView().findViewById(R.id.pagination);
	    final ImageButton refresh_button = (ImageButton) getView().findViewById(R.id.btn_refresh);
	    final ImageButton folder_button = (ImageButton) getView().findViewById(R.id.btn_folder);
	    final ImageButton back_button = (ImageButton) getView().findViewById(R.id.btn_back);
	    final ImageButton compose2_button = (ImageButton) getView().findViewById(R.id.btn_compose);
	    final ImageButton searchOnOffBtn = (ImageButton) getView().findViewById(R.id.SearchOnOffBtn);
	    final ImageButton searchBtn = (ImageButton) getView().findViewById(R.id.SearchBtn);
	    final ImageButton advSearchBtn = (ImageButton) getView().findViewById(R.id.btnAdvSearch);
	    final ImageButton emptytrash = (ImageButton) getView().findViewById(R.id.empty_trash);
	    final TextView loggedinas = (TextView) getView().findViewById(R.id.logged_in_as) ;
	    final TextView folder_name = (TextView) getView().findViewById(R.id.folder_name) ;
	    
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	
	    // Acts only on broadcasts that carry a folder_id extra. It relabels the folder header from
	    // MainActivity's focused folder, toggles the Trash bar and lists the new folder. Example:
	    // focus_folder_id "5" with focus_upper_folder_id "1" shows the sent string, then "/", then
	    // current_folder_name.
	    mReceiver = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	           String msg_for_me = intent.getStringExtra("folder_id");
	           if(msg_for_me!=null)
	           {
	        	   // Ids "0" and "1" are top-level folders labelled with current_folder_name, "2"
	        	   // is Trash with a fixed label, and any other id is a subfolder prefixed by its
	        	   // parent's label. A subfolder whose parent is neither "0" nor "1" keeps its
	        	   // previous label.
	        	   if(MainActivity.focus_folder_id.equalsIgnoreCase("0") || MainActivity.focus_folder_id.equalsIgnoreCase("1"))
	        	   {	        		   
	        		   folder_name.setText(MainActivity.current_folder_name);
	        	   }
	        	   else if(MainActivity.focus_folder_id.equalsIgnoreCase("2"))
	        	   {
	        		   folder_name.setText(getResources().getString(R.string.trash));
	        	   }
	        	   else
	        	   {
	        		   if(MainActivity.focus_upper_folder_id.equalsIgnoreCase("0"))
		        	   {
		        		   folder_name.setText(getResources().getString(R.string.inbox) + "/" + MainActivity.current_folder_name);
		        	   }
	        		   else
	        			   if(MainActivity.focus_upper_folder_id.equalsIgnoreCase("1"))
	        			   {
	        				   folder_name.setText(getResources().getString(R.string.sent) + "/" + MainActivity.current_folder_name);
	        			   }
	        	   }
	        	   // The pane is not restarted on a folder change, so the Trash bar follows the folder here.
	        	   emptytrash_wrapper.setVisibility(MainActivity.focus_folder_id.equalsIgnoreCase("2") ? View.VISIBLE : View.GONE);
	        	   loggedinas.setText(MainActivity.global_user_name);
	        	   MailListActivity.showFolderNameHeader(MailListActivity4Fragment.this.getActivity());
	        	   // With two empty arguments GetMsgList skips the quick-search branch, so it
	        	   // lists the folder or runs a stored advanced search.
	        	   new try_listing_async().execute("",""); 
	           }
			}
	       };
	    // Registered here and unregistered in onStop, so the pane reacts to these broadcasts only
	    // between start and stop.
	    getActivity().registerReceiver(mReceiver, intentFilter);
	    ismReceiverRegistered = true;
	    // No message is focused when the pane starts; a row click or long click sets one again.
	    MainActivity.focus_message_id="";	
	    ListView listView = (ListView) getView().findViewById(R.id.maillistview);
	 	myBooks = new ArrayList<HashMap<String, Object>> ();
	    // Stored in MainActivity's static field so that onStop unregisters the same object. It
	    // starts a one-argument listing for every broadcast on the MAIN action, whatever its
	    // extras, including the focus_message_id broadcast sent by a row click; both branches run
	    // the same listing.
	    MainActivity.mReceiver2 = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	          String folder_listing_finished = intent.getStringExtra("folder_listing_finished");
	          broadcast_counter1++;
	          if(folder_listing_finished!=null && broadcast_counter1==1)
	          {
	        	  new try_listing_async().execute("");
	          }
	          else
	          {
	        	  new try_listing_async().execute("");
	          }  
	        }
	       };
	    getActivity().registerReceiver(MainActivity.mReceiver2, intentFilter);
	    ismReceiver2Registered = true;
	    // Only the Trash case is set here. For other folders the Trash bar keeps the visibility it
	    // has from the layout, and the header is set when a folder_id broadcast arrives.
	    if(MainActivity.focus_folder_id.equalsIgnoreCase("2"))
    	{
    		emptytrash_wrapper.setVisibility(View.VISIBLE);
    		folder_name.setText(getResources().getString(R.string.trash));
    	}
	    // A pagination_limit of 0 requests the whole folder, because it is sent as nm=0. Any other
	    // value appears in the toast, for example "... 20." followed by the touch-and-hold hint.
	    if(MainActivity.pagination_limit==0)
        {
	    	Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.pagination_message_all), Toast.LENGTH_SHORT).show();
        }
        else
        {
        	Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.pagination_message) + " " + MainActivity.pagination_limit + ". " + getResources().getString(R.string.touch_hold_pagination_message) , Toast.LENGTH_SHORT).show();
        }
        advSearchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.AdvSearch.class);
            	MailListActivity4Fragment.this.getActivity().startActivity(myIntent);

            }
              });
        searchOnOffBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Toggles the search row between VISIBLE and GONE; GONE also gives up its layout
            	// space.
            	final LinearLayout search_wrapper = (LinearLayout) getView().findViewById(R.id.search_wrapper);
            	if(search_wrapper.getVisibility()==View.VISIBLE)
            		search_wrapper.setVisibility(View.GONE);
            	else
            		search_wrapper.setVisibility(View.VISIBLE);
            }
              });
        searchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
    	        // Both terms are read at click time. If both are empty, GetMsgList falls back to
    	        // the plain listing instead of a search.
    	        final String search_term = ((EditText) getView().findViewById(R.id.textSearchTerm)).getText().toString();
    	        final String search_term_content = ((EditText) getView().findViewById(R.id.textSearchTermContent)).getText().toString();
    	        Toast.makeText(getActivity(), getResources().getString(R.string.fetching_mail_list_Wait), Toast.LENGTH_SHORT).show();
    	        
    	        new try_listing_async().execute(search_term,search_term_content); 
    	        // hideSoftInputFromWindow needs a window token, which is taken here from the
    	        // activity's currently focused view.
    	        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	        imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);

            }
              });
        folder_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// focus_from_msg is emptied before the folder list opens; a row click sets it to
            	// "YES".
            	MainActivity.focus_from_msg="";
            	
            		Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.FolderListFragmentCaller.class);
            		MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
          
            }
              });
        compose2_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            
	            	// If the viewer's countdown exists, it is cancelled before the compose screen
	            	// starts.
	            	if(MessageViewer4Fragment.mCountDown!=null)
	            	{
	            		MessageViewer4Fragment.mCountDown.cancel();
	            	}
	            	Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.ComposeActivity.class);
	            	MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
            
            }
              });
        back_button.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(View v) {
            	
            }
              });
        refresh_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Removing adv_search_params ends any advanced search, so this one-argument
            	// listing returns to the plain folder view.
            	MailListActivity4Fragment.this.getActivity().getIntent().removeExtra("adv_search_params");
            	
            	new try_listing_async().execute("");
            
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
            	
            	// Empties the folder in MainActivity.focus_folder_id. The bar holding this button
            	// is made visible only for folder "2".
            	new try_empty_trash_async().execute("");
            }
              });        
        // Each row keeps its message id in a hidden TextView (invisibleid, filled in
        // MyCustomAdapter.getView), so the click reads the id from the row view and not from
        // position.
        listView.setOnItemClickListener(new OnItemClickListener() {
	          public void onItemClick(AdapterView<?> parent, View view,
	            int position, long id) {
	        	MainActivity.focus_from_msg="YES";
	            String s = (String) ((TextView) view.findViewById(R.id.invisibleid)).getText();
	            MainActivity.focus_message_id = s;
	            // The chosen id is broadcast on the MAIN action to whichever receivers handle
	            // focus_message_id. This fragment's own mReceiver2 also receives it and relists.
	            Intent i = new Intent("android.intent.action.MAIN").putExtra("focus_message_id",MainActivity.focus_message_id);
		        MailListActivity4Fragment.this.getActivity().sendBroadcast(i); 
	          }
	         });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {

   	            // The focused id set here is what showDialog's actions work on. Returning true
   	            // consumes the long press, so the ordinary item click does not also fire.
   	            String s = (String) ((TextView) v.findViewById(R.id.invisibleid)).getText();
   	            MainActivity.focus_message_id = s;
   	            showDialog();
                return true;
            }
        }); 
        // Both mass buttons are wired after the rest of the view. They read dataAdapter only when
        // clicked.
        massDeleteButtonClick() ;        
		massMoveButtonClick();
	  }
	  
	  /**
	   * Starts or stops the periodic background check. A positive time schedules a new Timer that
	   * fires at once and then every time seconds; for example, 60 gives a 60000 ms period. Each
	   * tick posts a try_listing_async_noprogressbar to the Handler's thread. A time of 0 cancels
	   * the shared timer and finishes the activity.
	   */
	  public void callAsynchronousTask(final int time) {
		   // The Handler binds to the calling thread's Looper. The method must therefore be called
		   // on a Looper thread, normally the UI thread, and the AsyncTask is then started on that
		   // thread.
		   final Handler handler = new Handler();
		   TimerTask doAsynchronousTask = new TimerTask() {       
		       @Override
		       public void run() {
		           handler.post(new Runnable() {
		               public void run() {       
		                  // An exception from starting the task is swallowed, so it does not
		                  // escape the posted Runnable.
		                  try {                       
		                	   System.out.println("Auto mail check..  maillistactivity in 4Fragment");
		                	   new try_listing_async_noprogressbar().execute("");
		                	  } catch (Exception e) {
		                  }
		               }
		           });
		       }
		   };
		   
		   if(time==0)
		   {
		    	doAsynchronousTask.cancel();
		    	try{
					// purge followed by cancel discards queued tasks and stops the timer thread. A
					// cancelled Timer cannot be scheduled again, which is why the other branch
					// always creates a new one.
					Timer timer_1 = timer;
					timer_1.purge();
					timer_1.cancel();
				}catch(Exception e){
					e.printStackTrace();
				}
					// Stopping also finishes the host activity, so callers such as
					// ForceLogoutAlert lose this screen as well.
					MailListActivity4Fragment.this.getActivity().finish();
		    }
		   else
		   {
			  
			   try{
					// A cancelled Timer cannot be rescheduled, so a fresh one is created for every
					// start.
					timer = new Timer();
					timer.schedule(doAsynchronousTask, 0, time*1000);
				}catch(Exception e){
					e.printStackTrace();
				}
		   }		  
		
		}
	  
	  /**
	   * Static, so it can be called without an instance. Setting the field to null makes a second
	   * call do nothing.
	   */
	  public static void StopTimer() 
		{
		        if (timer != null) {
		            timer.cancel();
		            timer.purge();
		            timer = null;
		        }
		    }
	  
	    @SuppressLint("NewApi")
		
		public void ShowNotification()
		{
	        // Reuses this activity's own intent with folder_id "0", so tapping the notification
	        // reopens the activity aimed at folder "0". With request code 0 and flags 0, an
	        // existing matching PendingIntent is returned as it is.
	        Intent intent = getActivity().getIntent();
	        intent.putExtra("folder_id", "0");
	        PendingIntent pIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
	        mNotificationManager =
	            (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        
	        // The light blinks green, 500 ms on and 500 ms off. The vibrate pattern alternates 500
	        // ms waits and pulses, starting with a wait. setAutoCancel removes the notification
	        // when it is tapped.
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity())
	    		
	        .setContentTitle(getResources().getString(R.string.mail_notification_title))
	        .setContentText(getResources().getString(R.string.mail_notification_text))
	        .setLights(Color.GREEN, 500, 500)
	        .setSmallIcon(R.drawable.notification_icon)
			.setContentIntent(pIntent)
			.setAutoCancel(true)
			.setSound(soundUri)
			.setVibrate(new long[]{ 500, 500, 500, 500, 500, 500, 500, 500, 500 })
			.setTicker(getResources().getString(R.string.mail_notification_title)) ;			

	        // The id is fixed at 0, so a new notification replaces the previous one instead of
	        // stacking.
	        mNotificationManager.notify(0, mBuilder.build());
	   }
	  /**
	   * Long-press menu acting on MainActivity.focus_message_id: index 0 opens the viewer, 1 asks
	   * to delete, 2 opens the folder picker to move, and 3 opens the label choice.
	   */
	  private void showDialog() {
		  CharSequence options[] = new CharSequence[] {getResources().getString(R.string.select_options_view), getResources().getString(R.string.select_options_delete), getResources().getString(R.string.select_options_move), getResources().getString(R.string.select_options_label)};
		  
		  AlertDialog.Builder builder = new AlertDialog.Builder(MailListActivity4Fragment.this.getActivity());
		  builder.setTitle(getResources().getString(R.string.select_options));
		  builder.setItems(options, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {

				  if(which==0)
				  {
						Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.MessageViewer.class);
						MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
				  }
				  else
				  if(which==1)
				  {
					  try_delete();
						
				  }
				  else
				  if(which==2)
				  {
					  	// The extras tell the folder picker which message to move, and the folder
					  	// it comes from with its name and parent id.
					  	Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.FolderListFragmentCaller.class);
			            myIntent.putExtra("to_move_message_id", MainActivity.focus_message_id);
			            myIntent.putExtra("from_move_folder_id", MainActivity.focus_folder_id);	
			            myIntent.putExtra("from_move_folder_name", MainActivity.current_folder_name);
			            myIntent.putExtra("from_upper_folder_name", MainActivity.focus_upper_folder_id);	            
			            MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
				  }
				  else
				  if(which==3)
				  {
					  showFlagDialog() ;
				  }
			  }
		  });
		  AlertDialog dlg = builder.create();
		  dlg.show();
	  }
	  /**
	   * Labels map to server flag codes by position: 0→A, 1→B, 2→C, 3→D, 4→E, and the last entry
	   * sends an empty code. parseInputStream maps A–E back to red, orange, green, blue and grey,
	   * the same order as the icons in imgid.
	   */
	  private void showFlagDialog() {
		  
		  final String[] items = {getResources().getString(R.string.label_important), getResources().getString(R.string.label_work), getResources().getString(R.string.label_personal),getResources().getString(R.string.label_todo),getResources().getString(R.string.label_later),getResources().getString(R.string.label_none)};
		  Integer[] imgid={
	                R.drawable.ic_action_flag_red,
	                R.drawable.ic_action_flag_orange,
	                R.drawable.ic_action_flag_green,
	                R.drawable.ic_action_flag_bue,
	                R.drawable.ic_action_flag_light,
	                R.drawable.ic_action_unflag_light,
			};

		    // The label strings and the icon ids are listed in matching order, one icon per label.
		    ListAdapter adapter = new ArrayAdapterWithIcon_2(MailListActivity4Fragment.this.getActivity().getApplicationContext(), items, imgid);

		   AlertDialog.Builder builder = new AlertDialog.Builder(MailListActivity4Fragment.this.getActivity());
		   builder.setTitle(getResources().getString(R.string.set_label_title));
		   builder.setAdapter(adapter,new DialogInterface.OnClickListener() {
					@Override
            public void onClick( DialogInterface dialog, int which) {
            	
			        	if(which==0)
			        	{
			        		new try_mail_flag_async().execute("A");
			        	}
			        	else
			        	if(which==1)
			        	{
			        		new try_mail_flag_async().execute("B");
			        	}
			        	else
			        	if(which==2)
			        	{
			        		new try_mail_flag_async().execute("C");
			        	}
			        	else
			        	if(which==3)
			        	{
			        		new try_mail_flag_async().execute("D");
			        	}
			        	else
			        	if(which==4)
			        	{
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
	   * Each of the first four choices stores a page size in MainActivity.pagination_limit (20,
	   * 50, 100, or 0 for all) and starts MailListActivity; listings send that size as nm. The
	   * fifth choice opens the purchase screen unless Slook initialization reports the
	   * unsupported-device message.
	   */
	  private void showPaginationDialog() {
		  CharSequence options[] = new CharSequence[] {getResources().getString(R.string.to20), getResources().getString(R.string.to50), getResources().getString(R.string.to100), getResources().getString(R.string.toall), getResources().getString(R.string.topremium)};
		  AlertDialog.Builder builder = new AlertDialog.Builder(MailListActivity4Fragment.this.getActivity());
		  builder.setTitle(getResources().getString(R.string.pagination_title));
		  builder.setItems(options, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {

				  if(which==0)
				  {
					  	Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.MailListActivity.class);
		                MainActivity.pagination_limit = 20;	            
		                MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
				  }
				  else
				  if(which==1)
				  {
					  	Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.MailListActivity.class);
		                MainActivity.pagination_limit = 50;				            
		                MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
				  }
				  else
				  if(which==2)
				  {
					  	Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.MailListActivity.class);
		                MainActivity.pagination_limit = 100;				            
		                MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
				  }
				  else
				  if(which==3)
				  {
					  	Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.MailListActivity.class);
		                MainActivity.pagination_limit = 0;				            
		                MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
				  }
				  else
				  if(which==4)
				  {
					  	// Slook.initialize throws SsdkUnsupportedException when the SDK is not
					  	// supported. Only that one message text blocks the purchase; any other
					  	// failure, or none, opens the purchase screen.
					  	Slook s = new Slook();
					  	String error ="";
					  	try {
					  		s.initialize(MailListActivity4Fragment.this.getActivity());
					  	} catch (SsdkUnsupportedException e) {
					  		error = e.toString();
					  	}
					  	if (error.contains("This device is not samsung product"))
					  	{
					  		Toast.makeText(getActivity().getApplicationContext(), "This device is not samsung product", Toast.LENGTH_LONG).show();
					  	}
					  	else
					  	{
					  		Intent intent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.PurchaseOneItem.class);
					  		// The item group, item id and purchase mode are taken from
					  		// MailListActivity's constants.
					  		intent.putExtra("ItemGroupId", MailListActivity.ITEM_GROUP_ID);
					  		intent.putExtra("ItemId", MailListActivity.ITEM_ID);
					  		intent.putExtra("IapMode", MailListActivity.IAP_MODE);
					  		MailListActivity4Fragment.this.getActivity().startActivity(intent);
					  	}
				  }
			  }
		  });
		  AlertDialog dlg = builder.create();
		  dlg.show();
	  }
	  
	/**
	 * Builds and sends the listing or search request and, on success, parses the reply into
	 * mailList. Quick search is used when either term is non-empty. Otherwise an adv_search_params
	 * extra longer than 33 characters selects the advanced search. Otherwise
	 * MainActivity.focus_folder_id is listed with nm set to pagination_limit. A search is limited
	 * to a folder only when the intent has a folder_id extra.
	 */
	public void GetMsgList(String SearchTerm,String SearchTermContent) throws Exception 
		{
			
			java.net.URL list_url;
			String param;
			 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String server_name = preferences.getString("SERVERNAME","");
			String user_name = MainActivity.global_user_name;
			String password = MainActivity.global_password;    
			
        Intent intent = MailListActivity4Fragment.this.getActivity().getIntent();
        String adv_search_params = intent.getStringExtra("adv_search_params");
        
        // Both terms are URL-encoded and sent as subject and msg. decrypted=Y is added to every
        // variant.
        if((SearchTerm!=null && SearchTerm.length()>0) || (SearchTermContent!=null && SearchTermContent.length()>0))
        {
	        list_url = new java.net.URL("https://" + server_name + "/kmsearchmessagesextended.php");
			param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&subject="+URLEncoder.encode(SearchTerm,"UTF-8")+"&msg="+URLEncoder.encode(SearchTermContent,"UTF-8")+"&decrypted=Y";
			String folder_id = intent.getStringExtra("folder_id");
			if(folder_id!=null)
				{
					list_url = new java.net.URL("https://" + server_name + "/kmsearchmessagesextended.php");
					// This variant sends the folder_id taken from the intent, not
					// MainActivity.focus_folder_id.
					param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&folder="+folder_id+ "&subject="+URLEncoder.encode(SearchTerm,"UTF-8")+"&msg="+URLEncoder.encode(SearchTermContent,"UTF-8")+"&decrypted=Y";
				}
        }
        else
        {
			if(adv_search_params!=null && adv_search_params.length()>33)
		        {
					list_url = new java.net.URL("https://" + server_name + "/kmsearchmessagesextended.php");
					// adv_search_params is appended as it is, so it must already be an encoded
					// string of &name=value pairs.
					param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+ adv_search_params + "&decrypted=Y";
					String folder_id = intent.getStringExtra("folder_id");
			        if(folder_id!=null)
			        {
						list_url = new java.net.URL("https://" + server_name + "/kmsearchmessagesextended.php");
						// With a folder_id extra present, the advanced search is limited to
						// MainActivity.focus_folder_id.
						param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&folder="+MainActivity.focus_folder_id + adv_search_params + "&decrypted=Y";
			        }
		        }	        	
	        else
	        {        	
	            list_url = new java.net.URL("https://" + server_name + "/kmlistmessages.php");
	    		// Example: folder "0" with pagination_limit 50 sends "&folder=0&nm=50&decrypted=Y"
	    		// after the encoded credentials.
	    		param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&folder="+MainActivity.focus_folder_id+"&nm="+MainActivity.pagination_limit+"&decrypted=Y"; 
			String folder_id = intent.getStringExtra("folder_id");
	        if(folder_id!=null)
	        {
	        	list_url = new java.net.URL("https://" + server_name + "/kmlistmessages.php");
				param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&folder="+MainActivity.focus_folder_id+"&nm="+MainActivity.pagination_limit+"&decrypted=Y"; 
	        }
	        }
        }
		// Every request in this class uses the same POST setup: 50 s connect and read timeouts, a
		// form-encoded body of fixed length, and Connection: close on API levels above
		// HONEYCOMB_MR2.
		HttpURLConnection list_conn = (HttpURLConnection)list_url.openConnection();
		list_conn.setConnectTimeout(50000);
		list_conn.setReadTimeout(50000);
		list_conn.setDoOutput(true);
		list_conn.setRequestMethod("POST");
		// Fixed-length mode needs the exact byte count before anything is written, so it is taken
		// from the whole param string.
		list_conn.setFixedLengthStreamingMode(param.getBytes().length);
		list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
			list_conn.setRequestProperty("Connection", "close"); 
		 } 
		PrintWriter out = null;		
		// If opening the output stream fails, out stays null and the finally block records the
		// failure instead of reading a reply.
		try {out=new PrintWriter(list_conn.getOutputStream());
			out.print(param);} 
	      catch(ArrayIndexOutOfBoundsException e) 
	      {System.err.println("Caught ArrayIndexOutOfBoundsException: " +e.getMessage());} 
	      catch(IOException e){System.err.println("Caught IOException: " +e.getMessage());} finally {
    		// The reply is read inside finally, after close has flushed the body. If
    		// getInputStream throws, for example on an HTTP error, the exception leaves the method
    		// and try_listing_async sets connectivity_search to false.
    		if (out != null) {
    			MainActivity.connectivity_search = true;
                out.close();
				InputStream newinputstream =  list_conn.getInputStream();
	  			parseInputStream(newinputstream);
    		}
    		else
    		{
    			// onPostExecute shows the cannot-connect alert when connection_error is non-null.
    			MainActivity.connectivity_search = false;
    			MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
    			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.nointernetlongmsg), Toast.LENGTH_SHORT).show();
    		}
		}
	}

/**
 * Background variant used by the auto-check and after each full listing. It sends a stored
 * advanced search once, or otherwise lists folder "0" with the current page size. A failure only
 * clears connectivity_noprogresssearch, so try_listing_async_noprogressbar shows nothing.
 */
public void GetMsgListwithoutalert(String SearchTerm) throws Exception 
{
	
	java.net.URL list_url;
	String param;
	 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	String server_name = preferences.getString("SERVERNAME","");
	String user_name = MainActivity.global_user_name;
	String password = MainActivity.global_password;    
	
Intent intent = MailListActivity4Fragment.this.getActivity().getIntent();
String adv_search_params = intent.getStringExtra("adv_search_params");

if(adv_search_params!=null && adv_search_params.length()>33)
    {
		list_url = new java.net.URL("https://" + server_name + "/kmsearchmessagesextended.php");
		param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+ adv_search_params + "&decrypted=Y";
		// Removing the extra makes this path run the advanced search only once; later ticks list
		// folder "0".
		intent.removeExtra("adv_search_params");
    }
else
{        	
    list_url = new java.net.URL("https://" + server_name + "/kmlistmessages.php");
	// The folder is fixed to "0" here, whatever folder is focused.
	param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&folder=0&nm="+MainActivity.pagination_limit+"&decrypted=Y"; 
}
	HttpURLConnection list_conn = (HttpURLConnection)list_url.openConnection();
	list_conn.setConnectTimeout(50000);
	list_conn.setReadTimeout(50000);
	list_conn.setDoOutput(true);
	list_conn.setRequestMethod("POST");
	list_conn.setFixedLengthStreamingMode(param.getBytes().length);
	list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
		list_conn.setRequestProperty("Connection", "close"); 
	 } 
	PrintWriter out = null;		
	try {out=new PrintWriter(list_conn.getOutputStream());
		out.print(param);} 
      catch(ArrayIndexOutOfBoundsException e) 
      {System.err.println("Caught ArrayIndexOutOfBoundsException: " +e.getMessage());} 
      catch(IOException e){System.err.println("Caught IOException: " +e.getMessage());} finally {
		if (out != null) {
            out.close();
            MainActivity.connectivity_noprogresssearch = true;
			InputStream newinputstream =  list_conn.getInputStream();
			// parseInputStreamwithoutalert only updates the latest-id preferences, so choosing it
			// keeps whatever mailList the previous listing produced.
			TextView view2 = (TextView) getView().findViewById(R.id.textSearchTerm);
			TextView view3 = (TextView) getView().findViewById(R.id.textSearchTermContent);
			// The full list is only rebuilt for the inbox when no search text is entered
			if(MainActivity.focus_folder_id.equalsIgnoreCase("0"))
				{
				if((view2!=null && view2.length()>0) || (view3!=null && view3.length()>0))
					{
					parseInputStreamwithoutalert(newinputstream);
					}
				else
					parseInputStream(newinputstream);
				}
			else
				parseInputStreamwithoutalert(newinputstream);
		}
		else
		{
			MainActivity.connectivity_noprogresssearch = false;
			MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
		}
	}
}

/**
 * Turns a listing reply into mailList rows. Lines are joined without separators after whitespace
 * around tags is trimmed, so no text events appear between tags; such a text event would be
 * handled under the last tag seen and could add a duplicate row. The pull parser then records the
 * last matching start tag in current_selection, and each text event fills the matching field. A
 * MSGANSWERID text completes the message and adds its row.
 */
public void parseInputStream(InputStream inputStream) throws Exception
{
    InputStreamReader isr = new InputStreamReader(inputStream);
    BufferedReader br = new BufferedReader(isr);
    StringBuilder xmlAsString = new StringBuilder(512);
    String line = null;
	try {
        // Strip whitespace around tags and give empty flag/answer tags a "0" value
        while ((line = br.readLine()) != null) {
        	line=line.replace("> ", ">");
        	line=line.replace(" </", "</");
        	line=line.replace(" <", "<");
        	// An empty tag produces no text event at all. Without the "0", the row would never be
        	// added and the flag would keep the previous message's value.
        	line=line.replace("<MSGFLAG></MSGFLAG>", "<MSGFLAG>0</MSGFLAG>");
        	line=line.replace("<MSGANSWERID></MSGANSWERID>", "<MSGANSWERID>0</MSGANSWERID>");
        	xmlAsString.append(line);
        	}
        } catch (IOException e) {
        e.printStackTrace();
    }
	
	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	factory.setNamespaceAware(false);
	XmlPullParser parser = factory.newPullParser();
	// Parsing starts only after the whole body has been read. An IOException while reading is
	// printed, and whatever was read so far is parsed.
	parser.setInput( new StringReader ( xmlAsString.toString() ) );
	int eventType;
    Boolean selected = false;
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	SharedPreferences.Editor editor = preferences.edit();
	myBooks = new ArrayList<HashMap<String, Object>> ();
	String current_selection = null;
	String message_id = null;
	String sender = null;
	String recipient = null;
	String subject = null;
	String date = null;
	String newdate = null;
	String read = null;
	String flag = null;
	String attachment = null;
	String reply = null;
	// isempty, mailList and invalid_token are reset before parsing, so a reply with no messages
	// leaves an empty list and shows the no-messages label.
	isempty = true;
	mailList.clear();
	MainActivity.invalid_token = false;
	eventType=parser.getEventType();
	
	while(eventType!=XmlPullParser.END_DOCUMENT) {
	  if(eventType==XmlPullParser.START_TAG) {
	    	// Tag names are matched with contains, and a later match overrides an earlier one. For
	    	// example, MSGANSWERID first matches "ANSWER" and then sets "MSGANSWERID", so the
	    	// order of these checks matters.
	    	if(parser.getName().contains("ANSWER") )
	    	{
	    		  current_selection = "ANSWER";
	    	}
	    	if(parser.getName().contains("ERROR") )
	    	{
	    		  current_selection = "ERROR";
	    	}
	    	if(parser.getName().contains("SERVERNAME") )
	    	{
	    		  current_selection = "SERVERNAME";
	    	}
	    	if(parser.getName().contains("MSGID") )
	    	{
	    		current_selection = "MSGID";
	    	}
        	if(parser.getName().contains("MSGSENDER") )
        	{
        		current_selection = "MSGSENDER";
        	}
	    	if(parser.getName().contains("MSGSENDER") )
	    	{
	    		  current_selection = "MSGSENDER";
	    	}
	    	if(parser.getName().contains("MSGRECIPIENT") )
	    	{
	    		  current_selection = "MSGRECIPIENT";
	    	}
	    	if(parser.getName().contains("MSGCC") )
	    	{
	    		  current_selection = "MSGCC";
	    	}
	    	if(parser.getName().contains("MSGBCC") )
	    	{
	    		  current_selection = "MSGBCC";
	    	}
	    	if(parser.getName().contains("MSGSUBJECT") )
	    	{
	    		  current_selection = "MSGSUBJECT";
	    	}
	    	if(parser.getName().contains("MSGDT") )
	    	{
	    		  current_selection = "MSGDT";
	    	}
	    	if(parser.getName().contains("MSGFILES") )
	    	{
	    		  current_selection = "MSGFILES";
	    	}
	    	if(parser.getName().contains("MSGREAD") )
	    	{
	    		  current_selection = "MSGREAD";
	    	}
	    	if(parser.getName().contains("MSGFLAG") )
	    	{
	    		current_selection = "MSGFLAG";
	    	}
	    	if(parser.getName().contains("MSGANSWERID") )
	    	{
	    		current_selection = "MSGANSWERID";
	    	}
      } else if(eventType==XmlPullParser.TEXT) {
    	  // A login error sets MainActivity.invalid_token, which the tasks' onPostExecute methods
    	  // turn into the forced-logout dialog.
    	  if(current_selection.contains("ERROR") ) {
	    		  if(parser.getText().equalsIgnoreCase("LOGIN OR PASSWORD ARE WRONG"))
	    			  MainActivity.invalid_token = true;
	    		  }
      	// Each message id is compared with the stored LATESTMSGID as integers. The stored value
      	// must already be numeric, because parseInt throws on anything else and that ends the
      	// parse. A larger id is saved and marks this message as selected, so its read text is
      	// saved next.
      	if(current_selection.contains("MSGID") ) {
      		isempty = false;
      		if ( Integer.parseInt(preferences.getString("LATESTMSGID","")) < Integer.parseInt(parser.getText()))
                 {
            	  isempty = false;
                   editor.putString("LATESTMSGID", parser.getText());
                   editor.commit();
                   selected = true;
                 }
      		else
      			selected = false;
      		message_id = parser.getText();
      	}
      	if(current_selection.contains("MSGSENDER") )
      	{
      		sender = parser.getText();
      	}
      	if(current_selection.contains("MSGRECIPIENT") )
      	{
      		recipient = parser.getText();
      	}
      	if(current_selection.contains("MSGSUBJECT") )
      	{
      		// Subjects are shortened to fit the screen size
      		if(getSizeName(getActivity().getApplicationContext()).equalsIgnoreCase("normal"))
      		{
	      		if(parser.getText().length()>18)
	      		{
	      			  subject = parser.getText().substring(0, 18)+ "..";
	      		}
	      		else
	      			subject = parser.getText();
      		}
      		else
                  if(getSizeName(getActivity().getApplicationContext()).equalsIgnoreCase("small"))
                  {
      		      		if(parser.getText().length()>14)
      		      		{
      		      			  subject = parser.getText().substring(0, 14)+ "..";
      		      		}
      		      		else
      		      			subject = parser.getText();
                  }
                  else
                      if(getSizeName(getActivity().getApplicationContext()).equalsIgnoreCase("large"))
                      {
                  		if(parser.getText().length()>30)
                  		{
                  			  subject = parser.getText().substring(0, 30)+ "..";
                  		}
                  		else
                  			subject = parser.getText();
                      }
      	}
      	if(current_selection.contains("MSGDT") )
      	{
      		// The last three characters of the date text are dropped; for example, a 19-character
      		// value is shown as its first 16. A text shorter than 3 characters throws.
      		newdate = parser.getText().substring(0,parser.getText().length()-3);
      		date = newdate;
      	}
      	if(current_selection.contains("MSGREAD") )
      	{
      		// Any read text that contains "Y" counts as read.
      		if(parser.getText().contains("Y"))
      		{
      			read = "Y";
      		}
      		else
      		{
      			read = "N";
      		}
            // LATESTMSGIDREAD stores the raw read text of the newest message seen. It is written
            // only when that message's MSGID raised LATESTMSGID.
            if ( selected )
            	{
                editor.putString("LATESTMSGIDREAD", parser.getText());
                editor.commit();
            	}
      	}
      	if(current_selection.contains("MSGFILES") )
      	{	
      		// An attachment count other than "0", after trimming, shows the attachment icon.
      		if(!parser.getText().trim().equalsIgnoreCase("0"))
	      	{
      			attachment = "Y";
	      	}
      		else
      		{
      			attachment = "N";
      		}
      	}
      	if(current_selection.contains("MSGFLAG") )
      	{
      		// Unknown codes, including the "0" put into empty flag tags, become "none".
      		if(parser.getText().equalsIgnoreCase("A"))
      		{
      			flag = "red";
      		}
      		else
      		if(parser.getText().equalsIgnoreCase("B"))
      			{
      			flag = "orange";
      			}
      		else
      		if(parser.getText().equalsIgnoreCase("C"))
      			{
      			flag = "green";
      			}
      		else
      		if(parser.getText().equalsIgnoreCase("D"))
      			{
      			flag = "blue";
      			}
      		else
      		if(parser.getText().equalsIgnoreCase("E"))
   			{
      			flag = "grey";
   			}
      		else
      			{
      			flag = "none";
      			}
      	}        	
      	// MSGANSWERID is the last field of a message, so the row is added here
      	if(current_selection.contains("MSGANSWERID") )
      	{
    		String reply_id = parser.getText() ;
    		reply = reply_id;
        	// In folder "1" and its subfolders, the row shows the recipient instead of the sender.
        	if(MainActivity.focus_folder_id.equalsIgnoreCase("1") || MainActivity.focus_upper_folder_id.equalsIgnoreCase("1"))
    		addMailRow(subject,recipient,date,flag,message_id,attachment,read,false,reply); 
        	else
        		addMailRow(subject,sender,date,flag,message_id,attachment,read,false,reply);
      	}


        } 	
	eventType=parser.next();
    }
}

/**
 * Parses a listing reply only to advance LATESTMSGID and LATESTMSGIDREAD and to detect a login
 * error; mailList and isempty are left untouched. It uses the same whitespace cleanup and tag
 * matching as parseInputStream but has no MSGANSWERID check, so answer tags only set "ANSWER".
 */
public void parseInputStreamwithoutalert(InputStream inputStream) throws Exception
{
    InputStreamReader isr = new InputStreamReader(inputStream);
    BufferedReader br = new BufferedReader(isr);
    StringBuilder xmlAsString = new StringBuilder(512);
    String line = null;
	try {
        while ((line = br.readLine()) != null) {
        	line=line.replace("> ", ">");
        	line=line.replace(" </", "</");
        	line=line.replace(" <", "<");
        	line=line.replace("<MSGFLAG></MSGFLAG>", "<MSGFLAG>0</MSGFLAG>");
        	line=line.replace("<MSGANSWERID></MSGANSWERID>", "<MSGANSWERID>0</MSGANSWERID>");
        	xmlAsString.append(line);
        	}
        } catch (IOException e) {
        e.printStackTrace();
    }
	
	XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	factory.setNamespaceAware(false);
	XmlPullParser parser = factory.newPullParser();
	parser.setInput( new StringReader ( xmlAsString.toString() ) );
	int eventType;
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	SharedPreferences.Editor editor = preferences.edit();
	String current_selection = null;
	Boolean selected = false;
	MainActivity.invalid_token = false;
	eventType=parser.getEventType();
	
	while(eventType!=XmlPullParser.END_DOCUMENT) {
	  if(eventType==XmlPullParser.START_TAG) {
	    	if(parser.getName().contains("ANSWER") )
	    	{
	    		  current_selection = "ANSWER";
	    	}
	    	if(parser.getName().contains("ERROR") )
	    	{
	    		  current_selection = "ERROR";
	    	}
	    	if(parser.getName().contains("SERVERNAME") )
	    	{
	    		  current_selection = "SERVERNAME";
	    	}
	    	if(parser.getName().contains("MSGID") )
	    	{
	    		current_selection = "MSGID";
	    	}
        	if(parser.getName().contains("MSGSENDER") )
        	{
        		current_selection = "MSGSENDER";
        	}
	    	if(parser.getName().contains("MSGSENDER") )
	    	{
	    		  current_selection = "MSGSENDER";
	    	}
	    	if(parser.getName().contains("MSGRECIPIENT") )
	    	{
	    		  current_selection = "MSGRECIPIENT";
	    	}
	    	if(parser.getName().contains("MSGCC") )
	    	{
	    		  current_selection = "MSGCC";
	    	}
	    	if(parser.getName().contains("MSGBCC") )
	    	{
	    		  current_selection = "MSGBCC";
	    	}
	    	if(parser.getName().contains("MSGSUBJECT") )
	    	{
	    		  current_selection = "MSGSUBJECT";
	    	}
	    	if(parser.getName().contains("MSGDT") )
	    	{
	    		  current_selection = "MSGDT";
	    	}
	    	if(parser.getName().contains("MSGFILES") )
	    	{
	    		  current_selection = "MSGFILES";
	    	}
	    	if(parser.getName().contains("MSGREAD") )
	    	{
	    		  current_selection = "MSGREAD";
	    	}
	    	if(parser.getName().contains("MSGFLAG") )
	    	{
	    		current_selection = "MSGFLAG";
	    	}
        } else if(eventType==XmlPullParser.TEXT) {

	    	  if(current_selection.contains("ERROR") ) {
	    		  if(parser.getText().equalsIgnoreCase("LOGIN OR PASSWORD ARE WRONG"))
	    			  MainActivity.invalid_token = true;
	    		  }
	      	if(current_selection.contains("MSGID") )
	      	{
	      		// Same numeric comparison as in parseInputStream. The selected value carries over
	      		// to the next MSGREAD text.
	      		if ( Integer.parseInt(preferences.getString("LATESTMSGID","")) < Integer.parseInt(parser.getText()))
                   {
	      			editor.putString("LATESTMSGID", parser.getText());
                     editor.commit();
                     selected = true;
                   }
        		else
        			selected = false;

	      	}
	      	if(current_selection.contains("MSGREAD") )
	      	{
	            if ( selected )
                	{
                    editor.putString("LATESTMSGIDREAD", parser.getText());
                    editor.commit();
                	}
	      	}
        } 	
	eventType=parser.next();
    }
}

	 /**
	  * Returns true only when an active network exists, is available and is connected. Otherwise
	  * it shows the cannot-connect alert and returns false.
	  */
	 private boolean checkInternetConnection() {

		    ConnectivityManager conMgr =  (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		        
		    if ( conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable() 
		        && conMgr.getActiveNetworkInfo().isConnected() ) {
				return true;
		    } else {
		        showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
		      return false;
		    }


		  }
	 /**
	  * A dismissable alert whose OK button only closes the dialog.
	  */
	 private void showAlert(String title, String message) {
		 
		 	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MailListActivity4Fragment.this.getActivity());
		 	
			dlgAlert.setMessage(message);
			dlgAlert.setTitle(title);
			dlgAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   
				       return;
				   } 
				});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();

		  }	 
	 
	 /**
	  * Like showAlert, but pressing OK starts MainActivity.
	  */
	 private void showAlert_backbtnpress(String title, String message) {
		 
		 	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MailListActivity4Fragment.this.getActivity());
		 	
			dlgAlert.setMessage(message);
			dlgAlert.setTitle(title);
			dlgAlert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
            	Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.MainActivity.class);
            	MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
				   } 
				});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		  }
	/**
	 * Asks for confirmation before deleting MainActivity.focus_message_id. OK starts
	 * try_mail_delete_async with an empty argument, which selects the single-message delete.
	 */
	public  void try_delete(){
		 AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		 alertDialog.setTitle(getResources().getString(R.string.confirmation));
		 alertDialog.setMessage(getResources().getString(R.string.delete_alert));
		 alertDialog.setIcon(R.drawable.ic_action_delete_light);
		 alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {
			 new try_mail_delete_async().execute("");
		            }
		      });
		 alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {

		            }
		     });
		 alertDialog.show();
		}

	    /**
	     * A non-empty mass_argument, such as "&msgid_1=12&msgid_2=15" from the mass delete button,
	     * goes to the multi-delete script. An empty one deletes MainActivity.focus_message_id
	     * alone. The reply is passed to parseInputStream, so mailList is cleared and a login error
	     * is detected before onPostExecute starts the relist.
	     */
	    public void DeleteMessage(String mass_argument) throws Exception 
	    {

	    	java.net.URL list_url;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String server_name = preferences.getString("SERVERNAME","");
			String user_name = MainActivity.global_user_name;
			String password = MainActivity.global_password;    
	    	String param;
			if(mass_argument.length()>0)
			{
		        list_url = new java.net.URL("https://" + server_name + "/kmdeletemessages.php");
				param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+ mass_argument;				
			}
			else
			{
			    list_url = new java.net.URL("https://" + server_name + "/kmdeletemessage.php");
				param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&msgid=" + MainActivity.focus_message_id;	
			}
			HttpURLConnection list_conn = (HttpURLConnection)list_url.openConnection();
			list_conn.setConnectTimeout(50000);
			list_conn.setReadTimeout(50000);
			list_conn.setDoOutput(true);
			list_conn.setRequestMethod("POST");
			list_conn.setFixedLengthStreamingMode(param.getBytes().length);
			list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
				list_conn.setRequestProperty("Connection", "close"); 
			 } 
			PrintWriter out = null;		
			try {out=new PrintWriter(list_conn.getOutputStream());
				out.print(param);} 
		      catch(ArrayIndexOutOfBoundsException e) 
		      {System.err.println("Caught ArrayIndexOutOfBoundsException: " +e.getMessage());} 
		      catch(IOException e){System.err.println("Caught IOException: " +e.getMessage());} finally {
		    		if (out != null) {
		    			MainActivity.connectivity_delete = true;
		                out.close();
						InputStream newinputstream =  list_conn.getInputStream();
						parseInputStream(newinputstream);
		    		}
		    		else
		    		{
		    			MainActivity.connectivity_delete = false;
		    			MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
		    			showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
		    		}
				}
	}
	    
	    /**
	     * Sets the flag code (A–E, or empty from the last label choice) on
	     * MainActivity.focus_message_id. The reply is handed to MainActivity.consumeReply, and
	     * try_mail_flag_async refreshes the list afterwards.
	     */
	    public void FlagMessage(String FlagId) throws Exception 
	    {

	    	java.net.URL list_url;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String server_name = preferences.getString("SERVERNAME","");
			String user_name = MainActivity.global_user_name;
			String password = MainActivity.global_password;    
			
		    list_url = new java.net.URL("https://" + server_name + "/kmsetmessageflag.php");
			String param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&msgid="+MainActivity.focus_message_id + "&flag=" + FlagId;	
			HttpURLConnection list_conn = (HttpURLConnection)list_url.openConnection();
			list_conn.setConnectTimeout(50000);
			list_conn.setReadTimeout(50000);
			list_conn.setDoOutput(true);
			list_conn.setRequestMethod("POST");
			list_conn.setFixedLengthStreamingMode(param.getBytes().length);
			list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
				list_conn.setRequestProperty("Connection", "close"); 
			 } 
			PrintWriter out = null;		
			try {out=new PrintWriter(list_conn.getOutputStream());
				out.print(param);} 
		      catch(ArrayIndexOutOfBoundsException e) 
		      {System.err.println("Caught ArrayIndexOutOfBoundsException: " +e.getMessage());} 
		      catch(IOException e){System.err.println("Caught IOException: " +e.getMessage());} finally {
		    		if (out != null) {
		                out.close();
		                MainActivity.connectivity_flag = true;
						InputStream newinputstream =  list_conn.getInputStream();
						MainActivity.consumeReply(newinputstream);
		    		}
		    		else
		    		{
		    			MainActivity.connectivity_flag = false;
		    			MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
		    			showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
		    		}
				}
	}	    
	    /**
	     * Empties the folder whose id is MainActivity.focus_folder_id; the button that triggers
	     * this is shown for folder "2".
	     */
	    public void EmptyTrash() throws Exception 
	    {

	    	java.net.URL list_url;
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String server_name = preferences.getString("SERVERNAME","");
			String user_name = MainActivity.global_user_name;
			String password = MainActivity.global_password;    
			
		    list_url = new java.net.URL("https://" + server_name + "/kmemptytrash.php");
			String param = "login="+URLEncoder.encode(user_name,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+"&id="+MainActivity.focus_folder_id;	
			HttpURLConnection list_conn = (HttpURLConnection)list_url.openConnection();
			list_conn.setConnectTimeout(50000);
			list_conn.setReadTimeout(50000);
			list_conn.setDoOutput(true);
			list_conn.setRequestMethod("POST");
			list_conn.setFixedLengthStreamingMode(param.getBytes().length);
			list_conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    if(Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { 
				list_conn.setRequestProperty("Connection", "close"); 
			 } 
			PrintWriter out = null;		
			try {out=new PrintWriter(list_conn.getOutputStream());
				out.print(param);} 
		      catch(ArrayIndexOutOfBoundsException e) 
		      {System.err.println("Caught ArrayIndexOutOfBoundsException: " +e.getMessage());} 
		      catch(IOException e){System.err.println("Caught IOException: " +e.getMessage());} finally {
		    		if (out != null) {
		                out.close();
		                MainActivity.connectivity_emptytrash = true;
						InputStream newinputstream =  list_conn.getInputStream();
						MainActivity.consumeReply(newinputstream);
		    		}
		    		else
		    		{
		    			MainActivity.connectivity_emptytrash = false;
		    			MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
		    			showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
		    		}
				}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		
    }
	/**
	 * Classifies the screen as "small", "normal" or "large" for subject truncation. The major
	 * number is the part of Build.VERSION.RELEASE before the first dot; below 3 the answer is
	 * always "normal". XLARGE counts as large and undefined sizes as normal, and portrait and
	 * landscape use the same mapping.
	 */
	private static String getSizeName(Context context) {
		String sizeDescription;
	    int screenLayout = context.getResources().getConfiguration().screenLayout;
	    // Masking keeps only the size bits of screenLayout, so the switch can compare against the
	    // SIZE constants.
	    screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

	     if(Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0])>=3)
	     {
		    if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
		    	switch (screenLayout) {
		    	case Configuration.SCREENLAYOUT_SIZE_SMALL:
		    		sizeDescription = "small";
		    		break;
		    	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    		sizeDescription = "normal";
		    		break;
		    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    		sizeDescription = "large";
		    		break;
		    	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		    		sizeDescription = "large";
		    		break;
		    	default:
		    		sizeDescription = "normal";
		    		break;
		    	}
			}
		 else
			{ 
		    	switch (screenLayout) {
		    	case Configuration.SCREENLAYOUT_SIZE_SMALL:
		    		sizeDescription = "small";
		    		break;
		    	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    		sizeDescription = "normal";
		    		break;
		    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    		sizeDescription = "large";
		    		break;
		    	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		    		sizeDescription = "large";
		    		break;
		    	default:
		    		sizeDescription = "normal";
		    		break;
		    	}
			}
	     }
	     else
	     {
	    	 sizeDescription = "normal";
	     }
	     return sizeDescription;
	}
	
	

	
	/**
	 * Every new row starts unselected, so its checkbox is drawn unchecked.
	 */
	private void addMailRow(String subject,String sender,String date,String flag,String msgid, String attachment,
			String read, boolean selected,String reply)
	{
	    Mail emaillist = new Mail(subject,sender,date,flag,msgid,attachment,read, selected, reply);
	    mailList.add( emaillist);
	}
	

	
	/**
	 * Builds a fresh adapter from mailList, which the adapter copies, and swaps the list with the
	 * no-messages label according to isempty. It is called from try_listing_async_noprogressbar
	 * after the second fetch.
	 */
	private void displayAllMailRows()
	{
		dataAdapter = new MyCustomAdapter(MailListActivity4Fragment.this.getActivity(),
	            R.layout.message_list_item, mailList);
		ListView listView = (ListView) getView().findViewById(R.id.maillistview);
		listView.setAdapter(dataAdapter);
		if(isempty)
		{
			TextView nomessage;
			nomessage = (TextView) getView().findViewById(R.id.nomessage);
			Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_messages), Toast.LENGTH_SHORT).show();
			nomessage.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		else
		{
			TextView nomessage = (TextView) getView().findViewById(R.id.nomessage);
			nomessage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds its own copy of the rows passed in, and getCount and getView read that copy. Later
	 * changes to the fragment's mailList therefore need a new adapter before they show.
	 */
	private class MyCustomAdapter extends ArrayAdapter<Mail> {

	    private ArrayList<Mail> mailList = new ArrayList<Mail>();
	    public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<Mail> mailList) {
	        super(context, textViewResourceId, mailList);
	        this.mailList.addAll(mailList);
	    }

	    /**
	     * Caches a row's child views on the row itself through setTag, so recycled rows skip
	     * findViewById.
	     */
	    private class ViewHolder {
	        TextView subject;
	        TextView sender;
	        TextView date;
	        TextView invisibleid;
	        CheckBox checkBox;
	        ImageView contact_badge;
	        ImageView attachment;
	        ImageView flag;
	    }

	    @Override
	    public int getCount() {
			return mailList.size();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
		   ViewHolder holder = null;
	        // A row is inflated only when no recycled view is offered. Its checkbox listener is
	        // attached once at that point and finds its current Mail through the checkbox tag,
	        // which is set again on every getView call.
	        if (convertView == null) {
	        	LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	                holder.checkBox.setOnClickListener( new OnClickListener() {  
	                public void onClick(View v) {  
	                    CheckBox cb = (CheckBox) v ;  
	                    Mail mail = (Mail) cb.getTag();  
	                    mail.setSelected(cb.isChecked());
	                    // The mass action bar is shown while at least one message is selected
	                    StringBuffer responseText = new StringBuffer();
	        	        // Scans the adapter's copy, because the Mail objects tagged on the
	        	        // checkboxes come from it. An empty buffer means no row is selected.
	        	        ArrayList<Mail> mailList = dataAdapter.mailList;
	        	        for(int i=0;i<mailList.size();i++){
	        	             Mail mail2 = mailList.get(i);
	        	             if(mail2.isSelected()){
	        	            	 responseText.append(mail.getMsgid());
	        	             }
	        	         }
	        	        if(responseText.length()==0)
	        	        {
	        	        	// mass_action is looked up through the activity's view tree, not
	        	        	// through the row.
	        	        	final LinearLayout mass_action = (LinearLayout) getActivity().findViewById(R.id.mass_action);
	        	        	mass_action.setVisibility(View.GONE);
	        	        }
	        	        else
	        	        {
	        	        	final LinearLayout mass_action = (LinearLayout) getActivity().findViewById(R.id.mass_action);
	        	        	mass_action.setVisibility(View.VISIBLE);
	        	        }	        	            
	                }  
	            });  
	        }
	        else {  
	                holder = (ViewHolder) convertView.getTag();  
	        }
	        Mail mail = mailList.get(position);
	        holder.subject.setText(mail.getSubject());
	        holder.sender.setText(mail.getSender());
	        holder.date.setText(mail.getDate());
	        holder.invisibleid.setText(mail.getMsgid());
	        // A reply id of "0" (the value given to empty MSGANSWERID tags) means not answered.
	        // Read rows show either the read icon or the replied icon, and unread rows always show
	        // the unread icon.
	        if(mail.getRead().equalsIgnoreCase("Y") && mail.getReply().equalsIgnoreCase("0"))
	            holder.contact_badge.setImageResource(R.drawable.ic_action_mark_as_read_light);
	        else
	        if(!mail.getReply().equalsIgnoreCase("0") && mail.getRead().equalsIgnoreCase("Y"))
	            holder.contact_badge.setImageResource(R.drawable.ic_action_mark_as_read_light_reply);
	        else
	            holder.contact_badge.setImageResource(R.drawable.ic_action_mark_as_unread_light);
	        // The transparent color clears any attachment icon left over from a recycled row.
	        if(mail.getAttachment().equalsIgnoreCase("Y"))
	            holder.attachment.setImageResource(R.drawable.ic_email_attachment);
	        else
	            holder.attachment.setImageResource(android.R.color.transparent);
	        // Every branch sets an image, so a recycled row never keeps the previous flag.
	        // Anything other than the five colors shows the unflag icon.
	        if(mail.getFlag().equalsIgnoreCase("red"))
	            holder.flag.setImageResource(R.drawable.ic_action_flag_red);
	        else
	            if(mail.getFlag().equalsIgnoreCase("orange"))
	                holder.flag.setImageResource(R.drawable.ic_action_flag_orange);
	            else
	                if(mail.getFlag().equalsIgnoreCase("green"))
	                    holder.flag.setImageResource(R.drawable.ic_action_flag_green);
	                else
	                    if(mail.getFlag().equalsIgnoreCase("blue"))
	                        holder.flag.setImageResource(R.drawable.ic_action_flag_bue);
	                    else
	                        if(mail.getFlag().equalsIgnoreCase("grey"))
	                            holder.flag.setImageResource(R.drawable.ic_action_flag_light);
	        else
	            holder.flag.setImageResource(R.drawable.ic_action_unflag_light);
	        // The checked state comes from the Mail, not from the recycled view. The tag is
	        // updated so the listener changes this row's Mail.
	        holder.checkBox.setChecked(mail.isSelected());
	        holder.checkBox.setTag(mail);
	        return convertView;
	    }
	}
	
	


	  /**
	   * Collects the selected ids in list order as numbered parameters; for example, rows 12 and
	   * 15 selected give "&msgid_1=12&msgid_2=15". These are passed to try_mail_delete_async. With
	   * nothing selected the string is empty, and DeleteMessage deletes
	   * MainActivity.focus_message_id instead.
	   */
	  private void massDeleteButtonClick() {
		    ImageButton myButton = (ImageButton) getView().findViewById(R.id.mass_delete);
		    myButton.setOnClickListener(new OnClickListener() {

		        @Override
		        public void onClick(View v) {
				        StringBuffer responseText = new StringBuffer();
				        int j=1;
				        ArrayList<Mail> mailList = dataAdapter.mailList;
				        for(int i=0;i<mailList.size();i++){
				             Mail mail = mailList.get(i);
				             if(mail.isSelected()){
				            	 responseText.append("&msgid_" + j +"=" + mail.getMsgid());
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
	   * Builds the same numbered id list as the delete button and stores it in
	   * MainActivity.mass_argument_for_movement. It then opens the folder picker with "000" as the
	   * message id and the current folder's id, name and parent id as extras.
	   */
	  private void massMoveButtonClick() {
		    ImageButton myButton = (ImageButton) getActivity().findViewById(R.id.mass_move);
		    myButton.setOnClickListener(new OnClickListener() {
	
		        @Override
		        public void onClick(View v) {
				        StringBuffer responseText = new StringBuffer();
				        int j=1;
				        ArrayList<Mail> mailList = dataAdapter.mailList;
				        for(int i=0;i<mailList.size();i++){
				             Mail mail = mailList.get(i);
				             if(mail.isSelected()){
				            	 responseText.append("&msgid_" + j +"=" + mail.getMsgid());
				            	 j++;
				             }
				         }
				        Intent myIntent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.FolderListFragmentCaller.class);
			            myIntent.putExtra("to_move_message_id", "000");
			            myIntent.putExtra("from_move_folder_id", MainActivity.focus_folder_id);	
			            myIntent.putExtra("from_move_folder_name", MainActivity.current_folder_name);
			            myIntent.putExtra("from_upper_folder_name", MainActivity.focus_upper_folder_id);
			            
		                MainActivity.mass_argument_for_movement = responseText.toString();
		                
	            		MailListActivity4Fragment.this.getActivity().startActivity(myIntent);
		        
		        }
		    });
		  }
	  /**
	   * Shown when the server rejects the login; it cannot be dismissed without pressing the
	   * button. The button stops the shared timer through callAsynchronousTask(0), which also
	   * finishes the activity. It then starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
	   * clears the activities above it in the task.
	   */
	  private void ForceLogoutAlert(String title, String message) {
		 	AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MailListActivity4Fragment.this.getActivity());
		 	
			dlgAlert.setMessage(message);
			dlgAlert.setTitle(title);
			dlgAlert.setPositiveButton(getResources().getString(R.string.invalid_token_btn), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
        	        
					   callAsynchronousTask(0);
				   
		           if(getSizeName(getActivity().getApplicationContext()).equalsIgnoreCase("large"))
		        	   {
		        	   } 
		          	Intent intent = new Intent(MailListActivity4Fragment.this.getActivity(), com.elnevio.MainActivity.class);
		          	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		      		startActivity(intent);
		      		MailListActivity4Fragment.this.getActivity().finish();

				   } 
				});
			dlgAlert.setCancelable(false);
			dlgAlert.create().show();

		  }


	    /**
	     * Unregisters both receivers registered in onStart. The flags ensure that a stop without a
	     * matching start does not unregister twice.
	     */
	    @Override
	    public void onStop() {
	        super.onStop();
	        if(ismReceiverRegistered)
	           {
		        getActivity().unregisterReceiver(mReceiver);
		        ismReceiverRegistered = false;
	           }
	    	if(ismReceiver2Registered)
	           {
		        getActivity().unregisterReceiver(MainActivity.mReceiver2);
		        ismReceiver2Registered = false;
	           }	    	
	    }
	    
/**
 * The full listing task. Two parameters run a quick search with both terms; one parameter lists,
 * and that term is empty in every call here. On success it reattaches dataAdapter, stores
 * LATESTMSGID as MainActivity.latest_message_id_new and starts try_listing_async_noprogressbar,
 * which rebuilds the adapter. A connection error or a wrong login shows an alert instead.
 */
private class try_listing_async extends AsyncTask<String, Void, String> {        
        
		@Override
        protected String doInBackground(String... params) { 
        try {
        	if(params.length==2)
        	GetMsgList(params[0],params[1]);
        	else
        		GetMsgList(params[0],"");
            } 
        catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a failed getInputStream or a failed parse, is treated as a
            // connection failure by onPostExecute.
            MainActivity.connectivity_search = false;
            }
        return "done" ;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if ( (MainActivity.connection_error != null) || !MainActivity.connectivity_search)
        	{
            	showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg)); 
            }
        	
            else
            {
	            if(MainActivity.invalid_token)
	            {
	            	ForceLogoutAlert(getResources().getString(R.string.invalid_token_heading), getResources().getString(R.string.invalid_token));
	            }        	            	
	            else
	            {
			        ListView listView = (ListView) getView().findViewById(R.id.maillistview);
			        listView.refreshDrawableState();
			        listView.setAdapter( dataAdapter );
			        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			        // Recording the latest id here gives the follow-up task a baseline, so a
			        // notification is raised only for ids that arrive after this listing.
			        MainActivity.latest_message_id_new = preferences.getString("LATESTMSGID","");
			        new try_listing_async_noprogressbar().execute("");
	            }
            }                
        }
        @Override
        protected void onPreExecute() {
	            TextView nomessage = (TextView) getView().findViewById(R.id.nomessage);
    			nomessage.setVisibility(View.GONE);
            MainActivity.resetConnectivity();
            Toast.makeText(MailListActivity4Fragment.this.getActivity().getApplicationContext(), getResources().getString(R.string.fetching_mail_list_Wait), Toast.LENGTH_SHORT).show();
            
        }
}

/**
 * Background listing used by the timer and after each full listing. It never shows a connection
 * alert. On success it either forces logout or checks for new mail and redraws the list with
 * displayAllMailRows.
 */
private class try_listing_async_noprogressbar extends AsyncTask<String, Void, String> {        
    
		@Override
        protected String doInBackground(String... params) { 
        try {
        	GetMsgListwithoutalert(params[0]);
            } 
        catch (Exception e) {
            e.printStackTrace();
            }
        return "done" ;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	if ( (MainActivity.connection_error == null) && MainActivity.connectivity_noprogresssearch)
        	{
        		if(MainActivity.invalid_token)
	            {
	            	ForceLogoutAlert(getResources().getString(R.string.invalid_token_heading), getResources().getString(R.string.invalid_token));
									
	            }        	            	
	            else
	            {		    
			        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MailListActivity4Fragment.this.getActivity().getApplicationContext());
				    String latest_msg_id = preferences.getString("LATESTMSGID","");
		        	// Notify when a newer message id than the last known one arrived
		        	if((MainActivity.latest_message_id_new.length()>0) && (latest_msg_id.length()>0))
		        	{
		        		{
				        	// A baseline of "0" is simply replaced, with no notification. Example:
				        	// baseline "40" and stored "42" gives 40 < 42, so a notification is
				        	// shown and the baseline becomes "42"; equal ids do nothing.
				        	if(MainActivity.latest_message_id_new.equalsIgnoreCase("0"))
				        			{
				        			MainActivity.latest_message_id_new = latest_msg_id;
				        			}
				        		else
				        		if(Integer.parseInt(MainActivity.latest_message_id_new) < Integer.parseInt(latest_msg_id)) 
				        			{        		       		
				        			MailListActivity4Fragment.this.ShowNotification();
									MainActivity.latest_message_id_new = latest_msg_id;
				        			}
		        		}
		        	}      
		        	
		        	// displayAllMailRows sets a new adapter right after, so the list shows the
		        	// rows parsed by the most recent parseInputStream call.
		        	ListView listView = (ListView) getView().findViewById(R.id.maillistview);
		        	listView.refreshDrawableState();
		        	listView.setAdapter( dataAdapter );
		        	displayAllMailRows();
				    
	            }
            }
        }
        @Override
        protected void onPreExecute() {
    		TextView nomessage = (TextView) getView().findViewById(R.id.nomessage);
			nomessage.setVisibility(View.GONE);        	
            MainActivity.resetConnectivity();
        }
    }

/**
 * Deletes one message (empty argument) or the numbered list passed in, behind a progress dialog.
 * On success it drops adv_search_params and relists the focused folder; on failure it shows the
 * cannot-connect alert.
 */
private class try_mail_delete_async extends AsyncTask<String, Void, String> {        
    
	@Override
    protected String doInBackground(String... params) { 
    try {
        DeleteMessage(params[0]);
        } 
    catch (Exception e) {
        e.printStackTrace();
        }
    return "done" ;
    }
    
    @Override
    protected void onPostExecute(String result) {
        // progressDialog_maillist is the dialog created in this task's onPreExecute, so it is
        // non-null here.
        if (progressDialog_maillist.isShowing())
        {
        	progressDialog_maillist.dismiss();
        }
    	if (MainActivity.connection_error == null && MainActivity.connectivity_delete)
    	{            		
            	MailListActivity4Fragment.this.getActivity().getIntent().removeExtra("adv_search_params");
    			new try_listing_async().execute(""); 
    	}
    	else
    	{
    		showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
    	}
            
        }
    @Override
    protected void onPreExecute() {
        MainActivity.resetConnectivity();
        progressDialog_maillist = ProgressDialog.show(MailListActivity4Fragment.this.getActivity(), "", getResources().getString(R.string.delete_Wait));
    }
}

/**
 * Sends the flag code passed as the only parameter. On success it relists with two empty terms,
 * which keeps any stored advanced search.
 */
private class try_mail_flag_async extends AsyncTask<String, Void, String> {        
    
	@Override
    protected String doInBackground(String... params) { 
    try {
        FlagMessage(params[0]);
        } 
    catch (Exception e) {
        e.printStackTrace();
        }
    return "done" ;
    }
    
    @Override
    protected void onPostExecute(String result) {
        if (progressDialog_maillist.isShowing())
        {
        	progressDialog_maillist.dismiss();
        }
    	if (MainActivity.connection_error == null && MainActivity.connectivity_flag)
    	{            		
    		new try_listing_async().execute("",""); 
    	}
    	else
    	{
    		showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
    	}
            
        }
    @Override
    protected void onPreExecute() {
        MainActivity.resetConnectivity();
        progressDialog_maillist = ProgressDialog.show(MailListActivity4Fragment.this.getActivity(), "", getResources().getString(R.string.flag_Wait));
    }
}

/**
 * Empties the focused folder. On success it clears the advanced search and relists, like the
 * delete task.
 */
private class try_empty_trash_async extends AsyncTask<String, Void, String> {        
    
	@Override
    protected String doInBackground(String... params) { 
    try {
        EmptyTrash();
        } 
    catch (Exception e) {
        e.printStackTrace();
        }
    return "done" ;
    }
    
    @Override
    protected void onPostExecute(String result) {
        if (progressDialog_maillist.isShowing())
        {
        	progressDialog_maillist.dismiss();
        }
    	if (MainActivity.connection_error == null && MainActivity.connectivity_emptytrash)
    	{         		

    		MailListActivity4Fragment.this.getActivity().getIntent().removeExtra("adv_search_params");
			new try_listing_async().execute(""); 

    	}
    	else
    	{
    		showAlert(getResources().getString(R.string.cannot_connect_title), getResources().getString(R.string.nointernetlongmsg));
    	}
            
        }
    @Override
    protected void onPreExecute() {
        MainActivity.resetConnectivity();
        progressDialog_maillist = ProgressDialog.show(MailListActivity4Fragment.this.getActivity(), "", getResources().getString(R.string.emptying_please_wait));
    }
}
	    
	  
	}
