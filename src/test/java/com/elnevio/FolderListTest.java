/*
 * Tests the folder screens against StandIn. Folders and messages are seeded by posting to the
 * server scripts, the screen is opened from the mail list's options dialog, and each row is read
 * back as its parent label joined to its folder name. Actions go through dialogs whose buttons are
 * pressed with the main looper idled afterwards. Each change reopens FolderListActivity, which
 * StandIn.next picks up for the next step. Results are checked on screen, in the mail list's
 * drawer and in the server's raw replies. One test drives FolderListFragmentCaller as the target
 * of a message move, and the last one covers a server that cannot be reached.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The folder screen (FolderListActivity / FolderListFragmentCaller hosting FolderListActivity4Fragment). */
@RunWith(RobolectricTestRunner.class)
public class FolderListTest {

	/**
	 * These MainActivity session fields are static and survive between tests, so the focus, folder
	 * name, pending move argument and page size are reset before each one, with pagination_limit
	 * set to 20.
	 */
	@Before
	public void clearSession() {
		MainActivity.focus_folder_id = null;
		MainActivity.focus_upper_folder_id = null;
		MainActivity.current_folder_name = null;
		MainActivity.focus_message_id = "";
		MainActivity.mass_argument_for_movement = "";
		MainActivity.pagination_limit = 20;
	}

	// ---- helpers --------------------------------------------------------------------------------

	private static String addFolder(String user, String parent, String name) throws Exception {
		// The reply to the add is ignored. folderId then asserts that the folder exists and
		// returns its id.
		StandIn.post("kmaddfolder", "login", user, "password", StandIn.token(user), "description", name, "upperfolder", parent);
		return folderId(user, name);
	}

	private static String folderId(String user, String name) throws Exception {
		// name goes into the regex unquoted, so it must hold no regex metacharacters. The first ID
		// directly followed by that DESCRIPTION wins, so <ID>7</ID><DESCRIPTION>Work</DESCRIPTION>
		// gives "7".
		Matcher m = Pattern.compile("<ID>(\\d+)</ID><DESCRIPTION>" + name + "</DESCRIPTION>")
				.matcher(StandIn.post("kmlistfolders", "login", user, "password", StandIn.token(user)));
		assertTrue(name, m.find());
		return m.group(1);
	}

	private static String messages(String user, String folder) throws Exception {
		return StandIn.post("kmlistmessages", "login", user, "password", StandIn.token(user), "folder", folder, "nm", "0", "decrypted", "Y");
	}

	private static ListView folders(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.folderlistview1);
		// Waits only for the adapter to exist, not for any row count.
		StandIn.until(() -> list.getAdapter() != null);
		return list;
	}

	/** What each row shows: the parent label and the folder name. */
	private static List<String> rows(Activity screen) {
		ListView list = folders(screen);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The two texts are joined with no separator, so the subject view already carries the
			// parent label with its slash, as in "Inbox/Work". Top folders give just "Inbox", so
			// their label is empty.
			rows.add(((TextView) row.findViewById(R.id.subject)).getText() + "" + ((TextView) row.findViewById(R.id.folderdescription)).getText());
		}
		return rows;
	}

	private static int position(Activity screen, String shown) {
		int at = rows(screen).indexOf(shown);
		// rows is read again for the failure message, so the message shows the list as it stood at
		// that moment.
		assertTrue(shown + " in " + rows(screen), at >= 0);
		return at;
	}

	private static void click(Activity screen, String shown) {
		ListView list = folders(screen);
		int at = position(screen, shown);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
	}

	private static void longPress(ListView list, int at) {
		// Invokes the registered long-click listener with a freshly built row view, as a long
		// press would. It throws NullPointerException if no listener is set.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(at, null, list), at, at);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The latest dialog's whole view is taken to be the EditText itself.
	 */
	private static void type(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, so the next call to dialog() sees
		// the dialog that the click raised.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** The options dialog of the page-size button, item "Folders". */
	private static FolderListActivity openFolders(MailListActivity list) {
		list.findViewById(R.id.pagination).performClick();
		shadowOf(dialog()).clickOnItem(6);
		return StandIn.next(list, FolderListActivity.class);
	}

	/** The drawer's entries under one header, as "parent___id___name". */
	private static List<Object> children(ExpandableListView drawer, int group) {
		ExpandableListAdapter groups = drawer.getExpandableListAdapter();
		List<Object> children = new ArrayList<>();
		for (int i = 0; i < groups.getChildrenCount(group); i++) {
			children.add(groups.getChild(group, i));
		}
		return children;
	}

	private static MailListActivity listed(MailListActivity list, int count) {
		ListView mail = (ListView) list.findViewById(R.id.maillistview);
		// Waits for an exact count, so a count of 0 waits until the adapter exists and is empty.
		StandIn.until(() -> mail.getAdapter() != null && mail.getAdapter().getCount() == count);
		return list;
	}

	// ---- jobs -----------------------------------------------------------------------------------

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}

	@Test
	public void listShowsInboxSentTrashAndTheSubfolders() throws Exception {
		String ann = StandIn.newAccount("ann");
		// Parent 1 is Sent and parent 0 is Inbox, as the expected rows Sent/Old and Inbox/Work
		// show.
		addFolder(ann, "1", "Old");
		addFolder(ann, "0", "Work");

		FolderListActivity screen = openFolders(StandIn.login(ann));

		// Subfolders follow their parent, and the parents come in the order Inbox, Sent, Trash.
		assertEquals(List.of("Inbox", "Inbox/Work", "Sent", "Sent/Old", "Trash"), rows(screen));
		assertEquals("Logged in as " + ann, ((TextView) screen.findViewById(R.id.logged_in_as)).getText().toString());
	}

	@Test
	public void createUnderInboxAndSentShowsInTheListAndTheDrawer() throws Exception {
		String ann = StandIn.newAccount("ann");
		FolderListActivity screen = openFolders(StandIn.login(ann));
		folders(screen);

		screen.findViewById(R.id.addfolder).performClick();
		type("Projects");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.newname_alert), message());
		press(DialogInterface.BUTTON_POSITIVE);
		FolderListActivity again = StandIn.next(screen, FolderListActivity.class);
		folders(again);
		again.findViewById(R.id.addfolder).performClick();
		type("Archive");
		// The negative button of the name dialog still creates the folder, under Sent instead of
		// Inbox, as Sent/Archive below shows. The next positive press closes the dialog that
		// follows.
		press(DialogInterface.BUTTON_NEGATIVE);
		press(DialogInterface.BUTTON_POSITIVE);
		FolderListActivity shown = StandIn.next(again, FolderListActivity.class);

		assertEquals(List.of("Inbox", "Inbox/Projects", "Sent", "Sent/Archive", "Trash"), rows(shown));
		shown.findViewById(R.id.btn_msglist).performClick();
		MailListActivity list = StandIn.next(shown, MailListActivity.class);
		list.findViewById(R.id.btn_folder_list).performClick();
		ExpandableListView drawer = (ExpandableListView) list.findViewById(R.id.folderlistview3);
		StandIn.until(() -> drawer.getExpandableListAdapter() != null);
		// Drawer group 0 holds the Inbox subfolders and group 1 the Sent ones, and each entry
		// starts with its parent's id.
		assertTrue(children(drawer, 0).contains("0___" + folderId(ann, "Projects") + "___Projects"));
		assertTrue(children(drawer, 1).contains("1___" + folderId(ann, "Archive") + "___Archive"));
	}

	@Test
	public void longPressRenamesDeletesAndEmptiesTrash() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		addFolder(ann, "0", "Work");
		addFolder(ann, "0", "Old");
		StandIn.send(bob, ann, "Spam offer", "Buy now");
		String id = StandIn.tag(messages(ann, "0"), "MSGID");
		// Deletes the inbox message so that emptying the trash, folder 2 in the check below, has a
		// deleted message to act on.
		StandIn.post("kmdeletemessage", "login", ann, "password", StandIn.token(ann), "msgid", id);
		FolderListActivity screen = openFolders(StandIn.login(ann));

		longPress(folders(screen), position(screen, "Inbox/Work"));
		// Item 0 of the long-press menu renames. Item 1, used further down, deletes after one
		// confirming positive press.
		shadowOf(dialog()).clickOnItem(0);
		type("Projects");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(screen.getString(R.string.rename_alert), message());
		press(DialogInterface.BUTTON_POSITIVE);
		FolderListActivity renamed = StandIn.next(screen, FolderListActivity.class);
		longPress(folders(renamed), position(renamed, "Inbox/Old"));
		shadowOf(dialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);
		FolderListActivity deleted = StandIn.next(renamed, FolderListActivity.class);
		assertEquals(List.of("Inbox", "Inbox/Projects", "Sent", "Trash"), rows(deleted));

		longPress(folders(deleted), position(deleted, "Trash"));
		// The long-press menu for Trash offers only trashempty. Picking it reopens the screen with
		// no further dialog.
		assertEquals(List.of(deleted.getString(R.string.trashempty)), List.of(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList());
		shadowOf(dialog()).clickOnItem(0);
		StandIn.next(deleted, FolderListActivity.class);
		// StandIn.tag gives null when the reply holds no MSGID, so the trash is empty on the
		// server.
		assertNull(StandIn.tag(messages(ann, "2"), "MSGID"));
	}

	@Test
	public void clickOpensTheFolderInTheMailList() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		String work = addFolder(ann, "0", "Work");
		StandIn.send(bob, ann, "Quarterly report", "Numbers attached");
		String id = StandIn.tag(messages(ann, "0"), "MSGID");
		// The first message moves into Work before the second arrives in the inbox, so Work holds
		// exactly one message. The count of 1 therefore shows that only this folder's messages
		// were loaded.
		StandIn.post("kmmovemessage", "login", ann, "password", StandIn.token(ann), "msgid", id, "folderid", work);
		StandIn.send(bob, ann, "Lunch", "Noon?");
		FolderListActivity screen = openFolders(StandIn.login(ann));

		click(screen, "Inbox/Work");

		MailListActivity list = listed(StandIn.next(screen, MailListActivity.class), 1);
		assertEquals("Quarterly report", ((Mail) ((ListView) list.findViewById(R.id.maillistview)).getAdapter().getItem(0)).getSubject());
		// The mail list's header shows the same parent/name label as the folder row.
		assertEquals("Inbox/Work", ((TextView) list.findViewById(R.id.folder_name)).getText().toString());
	}

	@Test
	public void moveTargetReceivesTheLongPressedMessage() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		String work = addFolder(ann, "0", "Work");
		StandIn.send(bob, ann, "Move me", "Please file this");
		MailListActivity list = listed(StandIn.login(ann), 1);
		ListView mail = (ListView) list.findViewById(R.id.maillistview);

		mail.getOnItemLongClickListener().onItemLongClick(mail, mail.getAdapter().getView(0, null, mail), 0, 0);
		// Item 2 of the message's menu opens FolderListFragmentCaller as a move target instead of
		// the folder screen.
		shadowOf(dialog()).clickOnItem(2);
		FolderListFragmentCaller target = StandIn.next(list, FolderListFragmentCaller.class);
		click(target, "Inbox/Work");
		// Tapping a folder here asks for confirmation with move_alert instead of opening the
		// folder.
		assertEquals(target.getString(R.string.move_alert), message());
		press(DialogInterface.BUTTON_POSITIVE);

		MailListActivity back = listed(StandIn.next(target, MailListActivity.class), 0);
		// After the move, the mail list returns to folder 0, now empty. The server confirms that
		// Work has the message and the inbox has none.
		assertEquals("0", back.getIntent().getStringExtra("folder_id"));
		assertTrue(messages(ann, work).contains("<MSGSUBJECT>Move me</MSGSUBJECT>"));
		assertNull(StandIn.tag(messages(ann, "0"), "MSGID"));
	}

	// ---- rules and error paths ------------------------------------------------------------------

	@Test
	public void unreachableServerShowsTheConnectionAlert() throws Exception {
		MailListActivity list = StandIn.login(StandIn.newAccount("ann"));
		// SERVERNAME is set before opening, so the folder screen's first request already goes to
		// port 1.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("SERVERNAME", "localhost:1").commit();

		FolderListActivity screen = openFolders(list);

		StandIn.until(() -> dialog() != null && screen.getString(R.string.nointernetlongmsg).equals(message()));
		// After the failure no adapter is ever set, so the list stays null instead of showing
		// empty rows.
		assertNull(((ListView) screen.findViewById(R.id.folderlistview1)).getAdapter());
	}
}
