/*
 * Shows an account's mail folders from the server in a list, and lets the user open a folder, move
 * a pending message into one, add, rename or delete folders, and empty the trash. Each server
 * action runs as an AsyncTask: onPreExecute resets MainActivity's connectivity state,
 * doInBackground calls one of the POST methods, and onPostExecute reads MainActivity's static
 * flags and connection_error to pick between an alert and a UI update. The POST methods send the
 * login, the password and the action's fields as a form body to a script on the SERVERNAME host,
 * and most of them pass the XML reply to parseInputStream, which rebuilds folderRows. Dialogs hand
 * their choices to the tasks through MainActivity static fields such as focus_folder_id,
 * focus_folder_rename, focus_folder_newname and focus_folder_newparent, which are set before the
 * confirming dialog starts the task. After success, rename, create and empty trash restart the
 * hosting activity, and delete restarts it whatever the result.
 */
package com.elnevio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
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

/**
 * Tells lint to check the class's framework calls against the Honeycomb API level, so
 * android.app.Fragment and the other calls compile without NewApi errors.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FolderListActivity4Fragment extends Fragment  {
	/**
	 * Holds one map per list row, keyed by the four constants below. The fixed Inbox, Sent and
	 * Trash rows store Integer ids 0, 1 and 2, while server rows store their id as the String text
	 * from the reply.
	 */
	private ArrayList<HashMap<String, Object>> folderRows;
	/**
	 * These key values must match the literal "from" keys in the SimpleAdapter of
	 * try_listing_async.onPostExecute, or the adapter binds nothing to the row views.
	 */
	private static final String FOLDERID="folderid";	
	private static final String UPPERFOLDER="upperfolder";
	private static final String DESCRIPTION="description";
    private static final String UPPERFOLDERID="upperfolderid";
    
    /**
     * Holds the progress dialog opened by the last action task's onPreExecute. Each onPostExecute
     * dismisses whatever this field points to at that moment.
     */
    ProgressDialog progressDialog_folderlist;
    
    ProgressDialog dialog;
    
   ListView schedule_listview;
   /**
    * The root view inflated in onCreateView and returned to the framework.
    */
   View view;
   Context context;
   /**
    * The folder list, found once in onCreateView. onActivityCreated attaches the click listeners
    * to it, and onPostExecute looks the same id up again through getView to set the adapter.
    */
   ListView listview2;
   /**
    * Only logs. The list is loaded in onStart, so it reloads every time the fragment becomes
    * visible, not only on creation.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.v("ListFragment", "onCreate()");
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the framework adds the returned view to container itself.
    	// Attaching here as well would add the view twice.
    	view= inflater.inflate(R.layout.folder_list4fragment, container, false);
        listview2 = (ListView)view.findViewById(R.id.folderlistview1);
         return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       Log.v("ListFragment", "onActivityCreated().");
       
       // Logs "true" on a fresh creation, when there is no saved state, and "false" when the
       // fragment is restored.
       Log.v("ListsavedInstanceState", savedInstanceState == null ? "true" : "false");

       // A click on a folder row either moves the pending message there or opens the folder
       listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() 
       {
           @SuppressLint("NewApi")
		@Override
           public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
           {
        	   			// Reset on every row click, before the branch below, so both the move path
        	   			// and the open path start with firsttime at 0.
        	   			MailListActivity.firsttime=0;
        	   	       // The ids come from the hidden TextViews the adapter filled, not from
        	   	       // folderRows by position. SimpleAdapter writes each value's toString, so
        	   	       // the Inbox row's Integer 0 reads back here as "0".
        	   	       String id_retrieve =(String)((TextView) view.findViewById(R.id.invisibleid)).getText();
       	             String folder_name =(String)((TextView) view.findViewById(R.id.folderdescription)).getText();
       	         String upperid_retrieve =(String)((TextView) view.findViewById(R.id.invisibleparentid)).getText();
       	      
       	         // Both ids are stored before branching. MoveToFolder reads focus_folder_id as the
       	         // move target, and the open path sends it as the folder to show.
       	         MainActivity.focus_folder_id=id_retrieve;
       	         MainActivity.focus_upper_folder_id=upperid_retrieve;
                 Intent intent = getActivity().getIntent();
                 // A pending move comes from the hosting activity's launch intent. Only a
                 // non-empty to_move_message_id turns the click into a move, and null or "" opens
                 // the folder.
                 String to_move_message_id=intent.getStringExtra("to_move_message_id");
                 if (to_move_message_id!=null && to_move_message_id.length()>0){
                	 String from_move_folder_id=intent.getStringExtra("from_move_folder_id");
                	 String from_move_folder_name=intent.getStringExtra("from_move_folder_name");
                	 String from_upper_folder_name=intent.getStringExtra("from_upper_folder_name");
                	 // The source folder's id, name and upper name go through try_move into the
                	 // move task, which returns them so that after a successful move the mail list
                	 // reopens the source folder, not the clicked one.
                	 try_move(from_move_folder_id,from_move_folder_name,from_upper_folder_name);
               	 
                 }else{
                	 // The folder name is recorded only when a folder is opened. A move leaves
                	 // current_folder_name as it was until the move task succeeds.
                	 MainActivity.current_folder_name=folder_name;
          			// Opening a folder is signalled by a broadcast with the MAIN action and the
          			// folder id, for the tablet's mail-list pane. A phone opens MailListActivity on it.
          			Intent i = new Intent("android.intent.action.MAIN").putExtra("folder_id", MainActivity.focus_folder_id);
          			getActivity().sendBroadcast(i); 
          			// On a tablet the broadcast alone updates the other pane. Only non-tablets
          			// also start MailListActivity with the same folder_id.
          			if (!MainActivity.isTablet(getActivity())){
          				Intent myIntent = new Intent( getActivity() , MailListActivity.class);
          				myIntent.putExtra("folder_id", MainActivity.focus_folder_id);
          				getActivity().startActivity(myIntent);
          			}
                 }
           }
       });

       // A long-press offers rename and delete of the folder, or emptying for Trash (id 2).
       listview2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
       {
           @Override
           public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
           {
        	   // The long-pressed row's id is stored first, because the rename, delete and
        	   // empty-trash requests all read focus_folder_id later rather than taking it as a
        	   // parameter.
        	   MainActivity.focus_folder_id=(String)((TextView) view.findViewById(R.id.invisibleid)).getText();
        	   // Compared as text: the Trash row is built in parseInputStream with the Integer 2,
        	   // which the adapter shows as "2". Any server folder whose id text is "2" would also
        	   // get the empty-trash menu.
        	   if (MainActivity.focus_folder_id.equals("2"))
        		   showEmptyTrashDialog();
        	   else
        		   showDialog();
        	   // Returning true consumes the long-press, so the normal click listener does not
        	   // also fire and open the folder.
        	   return true;
           }
       });
    }

    @Override
    public void onStart() {
       super.onStart();
       MainActivity.resetConnectivity();   
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
       // A fresh empty list is in place before the listing task starts. parseInputStream replaces
       // it again when the reply arrives.
       folderRows = new ArrayList<HashMap<String, Object>>();
	   
          // The "" argument is ignored by doInBackground. It only satisfies the String varargs of
          // execute.
          new try_listing_async().execute("");
       
       // getView is non-null here because onCreateView has already returned the inflated layout
       // before onStart runs.
       ImageButton refresh_button=(ImageButton)getView().findViewById(R.id.btn_refresh);
       ImageButton back_button=(ImageButton)getView().findViewById(R.id.btn_back);
       ImageButton addfolder_button=(ImageButton)getView().findViewById(R.id.addfolder);
       ImageButton message_list_button=(ImageButton)getView().findViewById(R.id.btn_msglist);
       ImageButton compose_button=(ImageButton)getView().findViewById(R.id.btn_compose);
       TextView loggedinas=(TextView)getView().findViewById(R.id.logged_in_as);

       // The left operand is a String, so adding the char ' ' concatenates a space rather than
       // doing numeric addition. A user "kim" shows as the "Logged in as" text, a space, then
       // "kim".
       loggedinas.setText(getResources().getString(R.string.Logged_in_as)+' '+MainActivity.global_user_name);

       // Opens MailListActivity without a folder_id extra, unlike a row click, and leaves this
       // activity running underneath.
       message_list_button.setOnClickListener(new View.OnClickListener() {
   	    public void onClick(View v) {
   	    	Intent myIntent = new Intent( getActivity(), MailListActivity.class);
	    	getActivity().startActivity(myIntent); 
   	    }
   	}); 
   
       compose_button.setOnClickListener(new View.OnClickListener() {
      	    public void onClick(View v) {
      	    	Intent myIntent = new Intent( getActivity(), ComposeActivity.class);
      	    	getActivity().startActivity(myIntent); 
      	    }
      	}); 
       
       // Same target as the message-list button, but it also finishes the hosting activity, so
       // Back from the mail list does not return here.
       back_button.setOnClickListener(new View.OnClickListener() {
       	    public void onClick(View v) {
       	    	Intent myIntent = new Intent( getActivity(), MailListActivity.class);
       	    	getActivity().startActivity(myIntent); 
       	    	getActivity().finish();
       	    }
       	});
       
       // Each press starts a new listing task. Its onPreExecute resets the shared connectivity
       // state before the request.
       refresh_button.setOnClickListener(new View.OnClickListener() {
   	    public void onClick(View v) {
   	    	new try_listing_async().execute("");
			  }
   	});
      
       addfolder_button.setOnClickListener(new View.OnClickListener() {
  	    public void onClick(View v) { 
  	    	// Both fields are cleared before the dialog opens, so a dismissed dialog leaves them
  	    	// empty rather than holding a previous folder's name or parent.
  	    	MainActivity.focus_folder_newparent="";
  	    	MainActivity.focus_folder_newname="";
  	        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
  	        alert.setTitle(getResources().getString(R.string.add_folder_title));
  	        alert.setMessage(getResources().getString(R.string.add_folder_message));
  	        // Set an EditText view to get user input 
  	        final EditText input = new EditText(getActivity());
  	        alert.setView(input);
  	        // The positive button makes an Inbox subfolder (parent "0") and the negative a Sent
  	        // subfolder (parent "1"). Both pass through the try_newname confirmation before any
  	        // request.
  	        alert.setPositiveButton("Inbox Folder", new DialogInterface.OnClickListener() {
  	        public void onClick(DialogInterface dialog, int whichButton) {
  	          // The typed text is read when the button is pressed, not when the dialog is built,
  	          // so the final edit is what gets stored.
  	          String value = input.getText().toString();
  	          MainActivity.focus_folder_newname=value;
  	          MainActivity.focus_folder_newparent="0";
  	          try_newname();
  	        }
  	        });
  	        alert.setNegativeButton("Sent Folder", new DialogInterface.OnClickListener() {
  	        public void onClick(DialogInterface dialog, int which) {
  	        	String value = input.getText().toString();
  	          	MainActivity.focus_folder_newname=value;
  	          	MainActivity.focus_folder_newparent="1";
  	          	try_newname();
  	        }
  	        });
  	        alert.show();
  	        
      	    }
     	});
    }
    
  
    private void showDialog() {
    				// The array order decides the action: index 0 renames, index 1 deletes. Both
    				// act on focus_folder_id from the long-pressed row.
    				final CharSequence[] items = { getResources().getString(R.string.select_folder_options_rename), getResources().getString(R.string.select_folder_options_delete)};

    				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    				builder.setTitle(getResources().getString(R.string.select_options));
    				// The item listener receives the index into items, so its which values line up
    				// with the array order set above.
    				builder.setItems(items, new DialogInterface.OnClickListener() {

    					public void onClick(DialogInterface dialog, int which) {

    						if (which==0)
    						{
    							// Cleared before the input dialog opens. If the user cancels,
    							// focus_folder_rename stays "" and no request is sent.
    							MainActivity.focus_folder_rename="";
    							   AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    						     	        alert.setTitle("Rename Folder");
    						     	        alert.setMessage("Enter the changed name :");
    						        	        // Set an EditText view to get user input 
    						        	        final EditText input = new EditText(getActivity());
    						        	        alert.setView(input);
    						        	        // OK stores the typed name and asks for confirmation
    						        	        // through try_rename. Only that second dialog starts
    						        	        // the rename task.
    						        	        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    						        	        	public void onClick(DialogInterface dialog, int whichButton) {
    						        	        	  String value = input.getText().toString();
    						        	        	  MainActivity.focus_folder_rename=value;
    						        	        	  try_rename();
    						        	        	 
    						        	        	}
    						        	        	
    						        	        	});
    						        	        // Cancel has an empty listener, so it only closes
    						        	        // the dialog and nothing reaches the server.
    						        	        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    						        	        public void onClick(DialogInterface dialog, int which) {
    						        	        }
    						        	        });
    						        	        alert.show();
    						}
    					else {
    						// Delete goes through the try_delete confirmation before any request.
    						// It acts on the id stored by the long-press.
    						if (which==1)
    						{
    							try_delete();
    							}
    				}
    				}
    		
    				});

    				AlertDialog dlg = builder.create();
    						dlg.show();
	}
    
    /**
     * The Trash menu has a single entry, so a selection always arrives with which equal to 0.
     */
    private void showEmptyTrashDialog() {
		    final CharSequence[] items = { getResources().getString(R.string.trashempty)};

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.select_options));
			builder.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (which==0)
					{
						// Starts the empty-trash request at once. Unlike rename and delete, there
						// is no second confirmation dialog.
						new try_empty_trash_async().execute("");
					}
			}
	
			});

			AlertDialog dlg = builder.create();
					dlg.show();
}

    
    /**
     * POSTs the login to kmlistfolders.php and parses the reply into folderRows. On a failed send it
     * sets connectivity_folderlist false and connection_error.
     */
    public void GetFolderList() throws Exception
    {
           try
           {
		    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		  // The host comes from the SERVERNAME preference and is placed straight into an
	    		  // https URL before the script path.
	    		  String server_name=settings.getString("SERVERNAME", "");
	    		  String user_name=MainActivity.global_user_name;
	    		  String password=MainActivity.global_password;
	    	       URL list_url=new URL("https://"+server_name+"/kmlistfolders.php");
    		       // Both fields are URL-encoded so that characters such as & or = in them cannot
    		       // split the form. A password "a&b=c" is sent as "a%26b%3Dc".
    		       String poststring="login="+URLEncoder.encode(user_name,"UTF-8")+
                   "&password="+URLEncoder.encode(password,"UTF-8");
    		       
    		       HttpURLConnection list_conn;
	    		       list_conn=(HttpURLConnection) list_url.openConnection();
		    		   // The connect and read limits apply separately, each 50000 ms, so a slow
		    		   // server can hold this background task for up to about 50 seconds per
		    		   // stage.
		    		   list_conn.setConnectTimeout(50000);
		   		       list_conn.setReadTimeout(50000);
		   		       list_conn.setDoOutput(true);
		   		       list_conn.setRequestMethod("POST");
		   		       // Fixed-length mode sends the body unbuffered with this byte count as
		   		       // Content-Length. The body written below must therefore be exactly the same
		   		       // bytes, and after URL encoding it is plain ASCII.
		   		       list_conn.setFixedLengthStreamingMode(poststring.getBytes().length);
		   		       list_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		   		       //send the POST out
		      if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) { 
			  list_conn.setRequestProperty("Connection", "close"); 
			  }
		      PrintWriter out=null;
		      try {
		    	  
		    	  // getOutputStream opens the connection. If it fails, the IOException is only
		    	  // printed below and out stays null, which the finally block treats as the
		    	  // failure signal.
		    	  out = new PrintWriter(list_conn.getOutputStream());
		    	  out.print(poststring);
		  } 
		  catch (ArrayIndexOutOfBoundsException e) 
		  { 
		                    System.err.println("Caught ArrayIndexOutOfBoundsException: " 
		                            +e.getMessage()); 
		  } 
		  catch(IOException e) 
		  { 
		                    System.err.println("Caught IOException: " + e.getMessage()); 
		  } 
		 finally
		 {
		  // out is non-null only when getOutputStream succeeded. The flag is set true before the
		  // response is read; an exception while reading leaves through doInBackground's catch,
		  // which clears it.
		  if (out!=null){
			  MainActivity.connectivity_folderlist = true;
		      // Closing flushes the PrintWriter's buffer, so the whole body is written before
		      // getInputStream is called. Reading first would leave the fixed-length body
		      // incomplete.
		      out.close();
             // For an HTTP error status, HttpURLConnection.getInputStream throws an IOException.
             // That leaves this method uncaught and reaches the task's catch.
             InputStream newinputstream=list_conn.getInputStream();
   	         parseInputStream(newinputstream);
		      
		  }
		  else
		  {
			  // A null out marks failure in both fields. Setting connection_error non-null alone
			  // is enough for onPostExecute to show the alert.
			  MainActivity.connectivity_folderlist = false;
			  MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
			  Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.nointernetlongmsg),Toast.LENGTH_SHORT).show();  
		  }
		 }
           }
           finally
           {
               
           }
   	}
    
    /**
     * Builds the rows in a fixed order: Inbox first, then the server's folders in reply order with
     * a Sent row inserted before the first Sent subfolder, or appended if there is none, then
     * Trash last. For entries (0, 7, Work) and (1, 9, Old) the rows are Inbox, Inbox/Work, Sent,
     * Sent/Old, Trash. It relies on each entry giving UPPERFOLDER, then ID, then DESCRIPTION.
     */
    public void parseInputStream(InputStream inputStream) throws Exception {
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// Counts rows whose parent is Sent. It starts at 0, so the Sent header is added once, just
    	// before the first such row.
    	int sent_counter=0;
    	
    	// Assigns a new list instead of clearing the old one, so an adapter already set keeps
    	// showing the old rows until a new adapter is set. The delete, move, rename and create
    	// requests also parse their responses here, so each of them rebuilds folderRows.
    	folderRows = new ArrayList<HashMap<String, Object>>();
        XmlPullParser parser = Xml.newPullParser();
               // A null encoding lets the parser take the charset from the XML declaration or the
               // stream itself.
               parser.setInput(inputStream, null);
               String current_selection=null;
                int eventType = parser.getEventType();
                // The Inbox row has only an id and a description, with no upper folder entries, so
                // its subject and hidden parent id stay empty.
                HashMap<String, Object> hm = new HashMap<String, Object>();
	               hm.put(FOLDERID, 0);
	               hm.put(DESCRIPTION, getResources().getString(R.string.inbox));
	               folderRows.add(hm);
                // A placeholder. Each UPPERFOLDER text replaces it with a new map, which the
                // following ID and DESCRIPTION texts fill.
                HashMap<String, Object> hm1 = new HashMap<String, Object>();
               
                while (eventType!=XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                        	
                        case XmlPullParser.START_TAG:
                        	// Reset on every start tag, so text inside a tag that matches none of
                        	// the names below is ignored. The names are matched as substrings, and
                        	// later checks win, so a tag named "UPPERFOLDERID" would be treated as
                        	// ID.
                        	current_selection="";
                        	if (parser.getName().contains("UPPERFOLDER"))
                        		current_selection="UPPERFOLDER";
                          if (parser.getName().contains("ID"))
                            	current_selection="ID";
                          if (parser.getName().contains("DESCRIPTION"))
                        	  current_selection="DESCRIPTION";
                           break;
                        case XmlPullParser.TEXT:
                        {	   
                        	// UPPERFOLDER is tested before ID. "UPPERFOLDER" does not contain
                        	// "ID", so the two selections never overlap here.
                        	if (current_selection.contains("UPPERFOLDER"))
                        	{  
                        		// the Sent folder is listed before its first subfolder
                        		if (Integer.parseInt(parser.getText())==1 && sent_counter==0 ){
                    	        	   HashMap<String, Object> hm2 = new HashMap<String, Object>();
                    	               hm2.put(FOLDERID, 1);
                    	               hm2.put(DESCRIPTION, getResources().getString(R.string.sent));
                    	               folderRows.add(hm2);
                        		}
                        		
                        		// A new map per entry, so each folder gets its own row object
                        		// instead of overwriting the one already added to folderRows.
                        		hm1 = new HashMap<String, Object>();
                        		
                        		// parseInt throws NumberFormatException on non-numeric text. That
                        		// ends parsing, doInBackground catches it, and folderRows keeps only
                        		// the rows added so far.
                        		if (Integer.parseInt(parser.getText())==0)
                        			hm1.put(UPPERFOLDER, getResources().getString(R.string.inbox)+ "/");
                    			
                    			// The counter is raised only after the header check above, so for
                    			// the first Sent child the check still sees 0 and adds Sent once.
                    			if (Integer.parseInt(parser.getText())==1){
                    				sent_counter++;
                    				hm1.put(UPPERFOLDER, getResources().getString(R.string.sent) + "/");
                    			}
                        		// Kept as an Integer. The adapter writes it into the hidden
                        		// parent-id view, and the click handler reads it back as text, for
                        		// example "1".
                        		hm1.put(UPPERFOLDERID, Integer.parseInt(parser.getText()));
                            }else{
                            	if (current_selection.contains("ID"))
                            	{
                            		// The server's id is stored as the raw text, for example "7",
                            		// and is later sent back unchanged as id or folderid.
                            		hm1.put(FOLDERID, parser.getText());
                            	}else{
                            		if (current_selection.contains("DESCRIPTION"))
                               	{
                            		hm1.put(DESCRIPTION, parser.getText());
                            		// A row is added only when the DESCRIPTION text arrives, so an
                            		// entry without a DESCRIPTION never appears in the list.
                            		folderRows.add(hm1);
                               	}
                            	}
                            }
                            break;
                        }
                        case XmlPullParser.START_DOCUMENT:
                                break;
                        case XmlPullParser.END_TAG:
                        case XmlPullParser.END_DOCUMENT:
                        	break;
                        }
                        // Advances to the next event. The loop ends on END_DOCUMENT, so a
                        // truncated reply makes next throw rather than stop quietly.
                        eventType = parser.next();
                }
                
                // With no Sent subfolders, Sent is appended after all server rows. It still comes
                // before Trash, so the Sent row always appears exactly once.
                if (sent_counter==0){
         	   HashMap<String, Object> hm2 = new HashMap<String, Object>();
                hm2.put(FOLDERID, 1);
                hm2.put(DESCRIPTION, getResources().getString(R.string.sent));
                folderRows.add(hm2);
                }	

               
               		   // Trash is always the last row, with the Integer id 2 that the long-press
               		   // check compares against as "2".
               		   HashMap<String, Object> hm3 = new HashMap<String, Object>();
		               hm3.put(FOLDERID, 2);
		               hm3.put(DESCRIPTION, getResources().getString(R.string.trash));
		               folderRows.add(hm3);
        }
    
    
    private boolean checkInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // ARE WE CONNECTED TO THE NET
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
        		return true;
        } else {
            showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
        }
        return false;
    }
    
    /**
     * The OK listener is empty, so the button only dismisses the dialog. setCancelable also lets
     * Back or an outside touch close it.
     */
    private void showAlert(String title,String message) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
		dlgAlert.setMessage(message);
		dlgAlert.setTitle(title);
		dlgAlert.setPositiveButton(getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		}});
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
		}

    /**
     * Loads the folder list. On success it binds folderRows to the list view and broadcasts that
     * loading has finished; otherwise it shows the connection alert.
     */
    private class try_listing_async extends AsyncTask<String, Void, String> {
        /**
         * Exceptions are printed and clear connectivity_folderlist. The result is always "done", and
         * onPostExecute decides success from the static flags alone.
         */
        protected String doInBackground(String... urls) {
             try
             { 
        	   // Network and parsing run here on the background thread. Any exception, including a
        	   // parse error partway through, falls through to the catch below.
        	   GetFolderList();      
          }
          catch(Exception e)
          {
             e.printStackTrace();
             MainActivity.connectivity_folderlist = false;
          }
          return "done";
        }
        @Override
        protected void onPostExecute(String result) {
        	  // Both conditions must hold: GetFolderList sets the flag true only after the request
        	  // body has been sent, and any failure either sets connection_error or clears the
        	  // flag.
        	  if ( MainActivity.connection_error==null   && MainActivity.connectivity_folderlist){
     		 
     		  ListView listView = (ListView)getView().findViewById(R.id.folderlistview1);
     		  // Single-choice mode lets the list keep one highlighted row.
     		  listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
     		 
     		 // Posting defers the adapter change to a later turn of the UI thread's message queue.
     		 // By then folderRows is the list built by the latest parse.
     		 listView.post(new Runnable(){
     		        public void run() { 
     		        		if (!folderRows.isEmpty()){
     		        			   // The from keys and the view ids pair up by position: folderid
     		        			   // goes to invisibleid, upperfolder to subject, description to
     		        			   // folderdescription, and upperfolderid to invisibleparentid.
     		        			   // The two hidden views feed the click handlers.
     		        			   SimpleAdapter adapter=new SimpleAdapter(
     		        					   getActivity(),folderRows, R.layout.folder_list_item, 
     		        					   new String[] {"folderid","upperfolder","description","upperfolderid"},
     		     	        	        new int[] {R.id.invisibleid,  R.id.subject, R.id.folderdescription,  R.id.invisibleparentid});
     		        			   
     		        			  
     		        		listView.setAdapter(adapter);
     		        		}
     		        		else{
     		        			   Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.empty_folder_details),Toast.LENGTH_LONG).show();   
     		        		}
     		        }
     		    });
     	  // COMMUNICATE LIST LOADED
     			Intent i = new Intent("android.intent.action.MAIN").putExtra("folder_listing_finished", "YES");
     			// Sent only on success. It uses the same MAIN action as the open-folder broadcast,
     			// so receivers tell the two apart by the folder_listing_finished extra.
     			getActivity().sendBroadcast(i); 
     	  
     	  }
     	  else
     		 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
      }
        @Override
        protected void onPreExecute() {
        	// Resets the shared state before the request, so flags or error text left by an
        	// earlier action do not decide this task's result.
        	MainActivity.resetConnectivity();
        	Toast.makeText(getActivity().getApplicationContext(),getResources().getString(R.string.folder_list_wait),Toast.LENGTH_LONG).show();  
        }
    }
    
    /**
     * Deletes the folder in focus_folder_id. Unlike the other actions, it restarts the hosting
     * activity whether or not the delete succeeded.
     */
    private class try_folder_delete_async extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
             try
             { 
        	   // Exceptions are only printed here. connectivity_folderdelete keeps whatever
        	   // DeleteFolder set before failing, which was true if the body had been sent.
        	   DeleteFolder();      
          }
          catch(Exception e)
          {
             e.printStackTrace();
          }
          return "done";
        }
        @Override
        protected void onPostExecute(String result) {
        	  // The alert shows on either error text or a false flag, the inverse of the success
        	  // test used by the other tasks.
        	  if ( MainActivity.connection_error!=null  || !MainActivity.connectivity_folderdelete){
     		 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
        	  }
     		  // The isShowing check and dismiss sit in a try, and the finally dismisses again.
     		  // Dismissing an already closed dialog has no effect.
     		  try{
     			  if (progressDialog_folderlist.isShowing())
     				 progressDialog_folderlist.dismiss();
        	  }
        	  catch(Exception e)
			  { 
			     e.printStackTrace();
			  } 
        	  finally{
        		    progressDialog_folderlist.dismiss();
        		   
        		    // Starts a new instance of the hosting activity's own class, which reloads the
        		    // folder list after the delete.
        		    Intent myIntent = new Intent( getActivity().getBaseContext(), getActivity().getClass());
    	    	    getActivity().startActivity(myIntent);
        		  
        		}
     	  
       }
        @Override
        protected void onPreExecute() {
        	MainActivity.resetConnectivity();
        	progressDialog_folderlist = ProgressDialog.show(getActivity(), "", "Deleting Folder.. Please wait");
             }
    }

    /**
     * Moves the pending message or selection into focus_folder_id. On success it opens the mail
     * list for the source folder passed in through execute.
     */
    private class try_folder_move_async extends AsyncTask<String, Void, String[]> {
        protected String[] doInBackground(String... urls) {
             try
             { 
        	   MoveToFolder();      
          }
          catch(Exception e)
          {
             e.printStackTrace();
          }
          // Needs exactly the three arguments try_move passes: source folder id, name and upper
          // folder name. They are returned whether or not the move succeeded.
          String[] results = { urls[0],urls[1],urls[2] };
          return results;
        }
        @Override
        protected void onPostExecute(String[] result) {
        	if (progressDialog_folderlist.isShowing()){
		       progressDialog_folderlist.dismiss();
        	}
        	
        	// On success, result[0], [1] and [2] become focus_folder_id, current_folder_name and
        	// focus_upper_folder_id, so the mail list shows the folder the message came from.
        	if ( MainActivity.connection_error==null  && MainActivity.connectivity_foldermove ){
      		Intent myIntent = new Intent( getActivity() , MailListActivity.class);
      		myIntent.putExtra("folder_id",result[0]);
      		MainActivity.current_folder_name=result[1];
           	MainActivity.focus_folder_id=result[0];
           	MainActivity.focus_upper_folder_id=result[2];
      	    getActivity().startActivity(myIntent);
      	  }
      	  else
      		showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
        }
        @Override
        protected void onPreExecute() {
        	MainActivity.resetConnectivity();
        	progressDialog_folderlist = ProgressDialog.show(getActivity(), "", "Moving Message to Folder.. Please wait");
             }
    }
    
/**
 * Sends the new name held in focus_folder_rename for focus_folder_id, and restarts the hosting
 * activity on success.
 */
private class try_folder_rename_async extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
             try
             { 
        	   RenameFolder();      
          }
          catch(Exception e)
          {
             e.printStackTrace();
          }
          return "done";
        }
        @Override
        protected void onPostExecute(String result) {
        	if (progressDialog_folderlist.isShowing()){
     		       progressDialog_folderlist.dismiss();
             	}
        	// Restarting the activity class reloads the list with the new name. On failure the old
        	// rows stay on screen and the alert explains why.
        	if ( MainActivity.connection_error==null  && MainActivity.connectivity_folderrename){
        		Intent myIntent = new Intent( getActivity().getBaseContext(), getActivity().getClass());
        	    getActivity().startActivity(myIntent);
        	  }
        	  else
        		 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
       }
        @Override
        protected void onPreExecute() {
        	MainActivity.resetConnectivity();
        	progressDialog_folderlist = ProgressDialog.show(getActivity(), "", "Renaming Folder.. Please wait");
             }
    }

/**
 * Creates a folder from focus_folder_newname under the parent in focus_folder_newparent, then
 * restarts the hosting activity on success.
 */
private class try_folder_create_async extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
             try
             { 
        	   NewnameFolder();      
          }
          catch(Exception e)
          {
             e.printStackTrace();
          }
          return "done";
        }
        @Override
        protected void onPostExecute(String result) {
        	if (progressDialog_folderlist.isShowing()){
     		       progressDialog_folderlist.dismiss();
             	}
     	
     	  if ( MainActivity.connection_error==null  && MainActivity.connectivity_foldercreate){
      		
     		 Intent myIntent = new Intent( getActivity().getBaseContext(), getActivity().getClass());
     	    	getActivity().startActivity(myIntent);
      		        }
      	  else
      		 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
        }
        @Override
        protected void onPreExecute() {
        	MainActivity.resetConnectivity();
        	progressDialog_folderlist = ProgressDialog.show(getActivity(), "", "Creating Folder.. Please wait");
             }
    }


/**
 * Empties the trash for the id in focus_folder_id, then restarts the hosting activity on success
 * so the list is rebuilt by a new listing.
 */
private class try_empty_trash_async extends AsyncTask<String, Void, String> {
    protected String doInBackground(String... urls) {
         try
         { 
    	  EmptyTrash();      
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      return "done";
    }
    @Override
    protected void onPostExecute(String result) {
    	if (progressDialog_folderlist.isShowing()){
    	       progressDialog_folderlist.dismiss();
    	}
    	
     	  // Success needs both no error text and connectivity_emptytrash true. EmptyTrash sets
     	  // that flag only after the request body has been sent.
     	  if ( MainActivity.connection_error==null  && MainActivity.connectivity_emptytrash){
      		
     		  Intent myIntent = new Intent( getActivity().getBaseContext(), getActivity().getClass());
     	    	getActivity().startActivity(myIntent);
      	  }
      	  else
      		 showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
   }
    @Override
    protected void onPreExecute() {
    	MainActivity.resetConnectivity();
    	progressDialog_folderlist = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.emptying_please_wait));
         }
}


    
    /**
     * Deletes the folder in focus_folder_id and rebuilds folderRows from the reply.
     */
    public void DeleteFolder() throws Exception
    {
           try
           { 
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		  String server_name=settings.getString("SERVERNAME", "");
	    		  String user_name=MainActivity.global_user_name;
	    		  String password=MainActivity.global_password;
	    	       URL list_url=new URL("https://"+server_name+"/kmdeletefolder.php");
    		       // Unlike the login fields, the id is appended without encoding. It is the id
    		       // text read from the long-pressed row's hidden view.
    		       String poststring="login="+URLEncoder.encode(user_name,"UTF-8")+
                   "&password="+URLEncoder.encode(password,"UTF-8")+"&id="+MainActivity.focus_folder_id;
    		       
    		       HttpURLConnection list_conn;
	    		       list_conn=(HttpURLConnection) list_url.openConnection();
		    		   list_conn.setConnectTimeout(50000);
		   		       list_conn.setReadTimeout(50000);
		   		       list_conn.setDoOutput(true);
		   		       list_conn.setRequestMethod("POST");
		   		       list_conn.setFixedLengthStreamingMode(poststring.getBytes().length);
		   		       list_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		   		       //send the POST out
		      if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) { 
			  list_conn.setRequestProperty("Connection", "close"); 
			  }
		      PrintWriter out=null;
		      try {
		    	  
		    	  out = new PrintWriter(list_conn.getOutputStream());
		    	  out.print(poststring);
		  } 
		  catch (ArrayIndexOutOfBoundsException e) 
		  { 
		                    System.err.println("Caught ArrayIndexOutOfBoundsException: " 
		                            +e.getMessage()); 
		  } 
		  catch(IOException e) 
		  { 
		                    System.err.println("Caught IOException: " + e.getMessage()); 
		  } 
		 finally
		 {
		  // The body is flushed and closed before the success flag is set and the reply is read,
		  // in the same order as the other request methods.
		  if (out!=null){
			  out.close();
			  MainActivity.connectivity_folderdelete = true;
             InputStream newinputstream=list_conn.getInputStream();
   	         // A successful delete also rebuilds folderRows from the reply, but the task then
   	         // restarts the activity, which loads the list again.
   	         parseInputStream(newinputstream);
		      
		  }
		  else
		  {
			  MainActivity.connectivity_folderdelete = false;
			  MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
			  showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
		  }
		 }
           }
           finally
           {         
           }
   	}
    
    
    /**
     * Asks the server to empty the trash. Its failure handling matches DeleteFolder, but its reply
     * is not parsed into folder rows.
     */
    public void EmptyTrash() throws Exception
    {
           try
           { 
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		  String server_name=settings.getString("SERVERNAME", "");
	    		  String user_name=MainActivity.global_user_name;
	    		  String password=MainActivity.global_password;
	    	       URL list_url=new URL("https://"+server_name+"/kmemptytrash.php");
    		       // Sends focus_folder_id as id, which the long-press on the Trash row set to 2.
    		       String poststring="login="+URLEncoder.encode(user_name,"UTF-8")+
                  "&password="+URLEncoder.encode(password,"UTF-8")+"&id="+MainActivity.focus_folder_id;
    		       
    		       HttpURLConnection list_conn;
	    		       list_conn=(HttpURLConnection) list_url.openConnection();
		    		   list_conn.setConnectTimeout(50000);
		   		       list_conn.setReadTimeout(50000);
		   		       list_conn.setDoOutput(true);
		   		       list_conn.setRequestMethod("POST");
		   		       list_conn.setFixedLengthStreamingMode(poststring.getBytes().length);
		   		       list_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		   		       //send the POST out
		      if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) { 
			  list_conn.setRequestProperty("Connection", "close"); 
			  }
		      PrintWriter out=null;
		      try {
		    	  
		    	  out = new PrintWriter(list_conn.getOutputStream());
		    	  out.print(poststring);
		  } 
		  catch (ArrayIndexOutOfBoundsException e) 
		  { 
		                    System.err.println("Caught ArrayIndexOutOfBoundsException: " 
		                            +e.getMessage()); 
		  } 
		  catch(IOException e) 
		  { 
		                    System.err.println("Caught IOException: " + e.getMessage()); 
		  } 
		 finally
		 {
		  // out is non-null only when the connection and the body write succeeded, so the flag
		  // becomes true before the reply is read.
		  if (out!=null){
			  out.close();
			  MainActivity.connectivity_emptytrash = true;
             InputStream newinputstream=list_conn.getInputStream();
   	         // The empty-trash response goes to MainActivity.consumeReply, not
   	         // parseInputStream, so the folder rows are not rebuilt.
   	         MainActivity.consumeReply(newinputstream);
		      
		  }
		  else
		  {
			  MainActivity.connectivity_emptytrash = false;
			  MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
			  showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
		  }
		 }
           }
           finally
           {         
           }
   	}
    
    /**
     * Moves focus_message_id, or on a mass move (to_move_message_id "000") the selection in
     * mass_argument_for_movement ("&msgid_1=.."), into focus_folder_id and rebuilds folderRows from the reply.
     */
    public void MoveToFolder() throws Exception
    {
           try
           {     
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		  String server_name=settings.getString("SERVERNAME", "");
	    		  String user_name=MainActivity.global_user_name;
	    		  String password=MainActivity.global_password;
	    	       URL list_url=new URL("https://"+server_name+"/kmmovemessage.php");
    		       // The to_move_message_id value "000" means a mass move. Then the prebuilt
    		       // argument string, which starts with "&", replaces the single msgid field.
    		       // Moving message 15 into folder 7 gives
    		       // "login=..&password=..&msgid=15&folderid=7".
    		       String poststring="login="+URLEncoder.encode(user_name,"UTF-8")+
                   "&password="+URLEncoder.encode(password,"UTF-8")+
                   ("000".equals(getActivity().getIntent().getStringExtra("to_move_message_id")) ? MainActivity.mass_argument_for_movement : "&msgid="+MainActivity.focus_message_id)+
                   "&folderid="+MainActivity.focus_folder_id;
    		       HttpURLConnection list_conn;
	    		       list_conn=(HttpURLConnection) list_url.openConnection();
		    		   list_conn.setConnectTimeout(50000);
		   		       list_conn.setReadTimeout(50000);
		   		       list_conn.setDoOutput(true);
		   		       list_conn.setRequestMethod("POST");
		   		       list_conn.setFixedLengthStreamingMode(poststring.getBytes().length);
		   		       list_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		   		       //send the POST out
		      if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) { 
			  list_conn.setRequestProperty("Connection", "close"); 
			  }
		      PrintWriter out=null;
		      try {
		    	  
		    	  out = new PrintWriter(list_conn.getOutputStream());
		    	  out.print(poststring);
		  } 
		  catch (ArrayIndexOutOfBoundsException e) 
		  { 
		                    System.err.println("Caught ArrayIndexOutOfBoundsException: " 
		                            +e.getMessage()); 
		  } 
		  catch(IOException e) 
		  { 
		                    System.err.println("Caught IOException: " + e.getMessage()); 
		  } 
		 finally
		 {
		  if (out!=null){
			  // The flag is set true before the body is closed and the reply is read. A failure
			  // while reading leaves it true and only prints the exception.
			  MainActivity.connectivity_foldermove = true;
			  out.close();
			  // The message id and the mass-move selection are cleared as soon as the request has
			  // been sent, before the response is read, whether or not parsing then succeeds.
			  MainActivity.focus_message_id="";
			  MainActivity.mass_argument_for_movement="";
             InputStream newinputstream=list_conn.getInputStream();
   	         // The move reply goes through the folder parser, so the server is expected to answer
   	         // with the same folder XML as the listing.
   	         parseInputStream(newinputstream);
		      
		  }
		  else
		  {
			  MainActivity.connectivity_foldermove = false;
			  MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
			  showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
		  }
		 }
           }
           finally
           {         
           }
   	}
    
    
    /**
     * Renames the folder in focus_folder_id to the text in focus_folder_rename and parses the
     * server's reply as a folder list.
     */
    public void RenameFolder() throws Exception
    {
           try
           { 
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		  String server_name=settings.getString("SERVERNAME", "");
	    		  String user_name=MainActivity.global_user_name;
	    		  String password=MainActivity.global_password;
	    	       URL list_url=new URL("https://"+server_name+"/kmrenamefolder.php");
    		       // String.valueOf turns a null name into the text "null" before encoding. A name
    		       // "My Files" is sent as newdesc=My+Files.
    		       String poststring="login="+URLEncoder.encode(user_name,"UTF-8")+
                   "&password="+URLEncoder.encode(password,"UTF-8")+
                   "&id="+MainActivity.focus_folder_id+
                   "&newdesc="+URLEncoder.encode(String.valueOf(MainActivity.focus_folder_rename),"UTF-8");
    		       
    		       HttpURLConnection list_conn;
	    		       list_conn=(HttpURLConnection) list_url.openConnection();
		    		   list_conn.setConnectTimeout(50000);
		   		       list_conn.setReadTimeout(50000);
		   		       list_conn.setDoOutput(true);
		   		       list_conn.setRequestMethod("POST");
		   		       list_conn.setFixedLengthStreamingMode(poststring.getBytes().length);
		   		       list_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		   		       //send the POST out
		      if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) { 
			  list_conn.setRequestProperty("Connection", "close"); 
			  }
		      PrintWriter out=null;
		      try {
		    	  
		    	  out = new PrintWriter(list_conn.getOutputStream());
		    	  out.print(poststring);
		  } 
		  catch (ArrayIndexOutOfBoundsException e) 
		  { 
		                    System.err.println("Caught ArrayIndexOutOfBoundsException: " 
		                            +e.getMessage()); 
		  } 
		  catch(IOException e) 
		  { 
		                    System.err.println("Caught IOException: " + e.getMessage()); 
		  } 
		 finally
		 {
		  // The flag is set only after the body was written, so onPostExecute sees true only when
		  // the request at least reached the server.
		  if (out!=null){
			  MainActivity.connectivity_folderrename = true;
			  out.close();
             InputStream newinputstream=list_conn.getInputStream();
   	         parseInputStream(newinputstream);
		      
		  }
		  else
		  {
			  MainActivity.connectivity_folderrename = false;
			  MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
			  showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
		  }
		 }
           }
           finally
           {         
           }
   	}
    
    /**
     * Creates a folder with the name in focus_folder_newname under the parent in
     * focus_folder_newparent, "0" for Inbox or "1" for Sent as set by the add dialog.
     */
    public void NewnameFolder() throws Exception
    {
           try
           {      
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		  String server_name=settings.getString("SERVERNAME", "");
	    		  String user_name=MainActivity.global_user_name;
	    		  String password=MainActivity.global_password;
	    	       URL list_url=new URL("https://"+server_name+"/kmaddfolder.php");
    		       // The description is encoded, and the parent is appended as is because it is
    		       // one of the literal digits set by the add dialog. "Work Items" under Sent is
    		       // sent as description=Work+Items&upperfolder=1.
    		       String poststring="login="+URLEncoder.encode(user_name,"UTF-8")+
                   "&password="+URLEncoder.encode(password,"UTF-8")+
                   "&description="+URLEncoder.encode(String.valueOf(MainActivity.focus_folder_newname),"UTF-8")+
                   "&upperfolder="+MainActivity.focus_folder_newparent;
    		       
    		       HttpURLConnection list_conn;
	    		       list_conn=(HttpURLConnection) list_url.openConnection();
		    		   list_conn.setConnectTimeout(50000);
		   		       list_conn.setReadTimeout(50000);
		   		       list_conn.setDoOutput(true);
		   		       list_conn.setRequestMethod("POST");
		   		       list_conn.setFixedLengthStreamingMode(poststring.getBytes().length);
		   		       list_conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		   		       //send the POST out
		      if (android.os.Build.VERSION.SDK != null && android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2) { 
			  list_conn.setRequestProperty("Connection", "close"); 
			  }
		      PrintWriter out=null;
		      try {
		    	  
		    	  out = new PrintWriter(list_conn.getOutputStream());
		    	  out.print(poststring);
		  } 
		  catch (ArrayIndexOutOfBoundsException e) 
		  { 
		                    System.err.println("Caught ArrayIndexOutOfBoundsException: " 
		                            +e.getMessage()); 
		  } 
		  catch(IOException e) 
		  { 
		                    System.err.println("Caught IOException: " + e.getMessage()); 
		  } 
		 finally
		 {
		  // Unlike GetFolderList, this failure path shows an alert instead of a toast.
		  if (out!=null){
			  out.close();
			  MainActivity.connectivity_foldercreate = true;
             InputStream newinputstream=list_conn.getInputStream();
   	         parseInputStream(newinputstream);
		      
		  }
		  else
		  {
			  MainActivity.connectivity_foldercreate = false;
			  MainActivity.connection_error = "Cannot connect to server. Please check your internet connection";
			  showAlert(getResources().getString(R.string.cannot_connect_title),getResources().getString(R.string.nointernetlongmsg));
		  }
		 }
           }
           finally
           {         
           }
   	}
    /**
     * Asks for confirmation before moving. The three source-folder strings are captured by the OK
     * listener and passed in order to the move task, which returns them unchanged.
     */
    public void try_move(final String from_move_folder_id,final String from_move_folder_name,final String from_upper_folder_name){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.confirmation));
        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.move_alert));
        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.ic_action_move_or_copy_light);
        // Setting Positive Button
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The move target is not passed here; MoveToFolder reads it from focus_folder_id,
            	// which the row click set.
            	new try_folder_move_async().execute(from_move_folder_id,from_move_folder_name,from_upper_folder_name);
            }
        });
        // Setting Negative Button
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
    /**
     * Confirms the rename. Only OK starts the task, and it sends whatever focus_folder_rename
     * holds when MoveToFolder's sibling RenameFolder runs.
     */
    public void try_rename(){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.confirmation));
        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.rename_alert));
        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.ic_action_move_or_copy_light);
        // Setting Positive Button
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The task reads focus_folder_id and focus_folder_rename from MainActivity when it
            	// runs, not values captured when the dialog was built.
            	new try_folder_rename_async().execute("");
            }
        });
        // Setting Negative Button
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
    /**
     * Confirms creation of the folder described by focus_folder_newname and
     * focus_folder_newparent. Cancel leaves both fields as the add dialog set them.
     */
    public void try_newname(){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.confirmation));
        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.newname_alert));
        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.ic_action_move_or_copy_light);
        // Setting Positive Button
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The "" argument is ignored. NewnameFolder takes the name and parent from
            	// MainActivity's static fields.
            	new try_folder_create_async().execute("");
            }
        });
        // Setting Negative Button
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
    /**
     * Confirms deletion of the folder in focus_folder_id. Cancel sends nothing and leaves the list
     * unchanged.
     */
    public void try_delete(){
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.confirmation));
        // Setting Dialog Message
        alertDialog.setMessage(getResources().getString(R.string.delete_alert));
        // Setting Icon to Dialog
        alertDialog.setIcon(R.drawable.ic_action_delete_light);
        // Setting Positive Button
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// Once started, the delete task restarts the hosting activity when it finishes,
            	// whether or not the server accepted the delete.
            	new try_folder_delete_async().execute("");
            }
        });
        // Setting Negative Button
        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
    
}
