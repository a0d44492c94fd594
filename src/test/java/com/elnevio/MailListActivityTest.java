/*
 * Exercises the mail list screen through its widgets. Each test creates accounts and mail by
 * posting km commands through StandIn, logs in through the UI, and then acts on rows, dialogs, the
 * drawer and buttons. It checks both what the list shows and what the server's folders hold
 * afterwards. The server-side helpers (mail, folder, subjects, idOf, addFolder) read the tagged
 * replies with regular expressions. The screen-side helpers (shown, row, longPress, tick,
 * fromDrawer, moveTo) build views straight from adapters. Static MainActivity fields carry state
 * between activities, so they are reset before every test.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MailListActivity on a phone screen, reached by logging in, against the mail server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MailListActivityTest {

	/**
	 * The fields reset here are static, so they outlive each activity and each test. Without this,
	 * a mass-move selection or the device-logged flag left by one test would change the next. A
	 * page size of 20 is what pageSizeAllShowsEveryMessage and manyRefreshesKeepListingTheInbox
	 * expect on the first listing.
	 */
	@Before
	public void resetStatics() {
		MainActivity.pagination_limit = 20;
		MainActivity.mass_argument_for_movement = "";
		MainActivity.notification_mailid = null;
		MainActivity.latest_message_id_new = "0";
		MainActivity.gcm_logged = false;
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** Sends mail with the account's password; returns the sender's copy id. */
	private static String mail(String from, String to, String subject, String text, String... more) throws Exception {
		// Parameters go as alternating name/value pairs. The body is wrapped as CDATA HTML, and cc
		// and bcc are sent empty. Extra pairs in more, such as msgid naming a draft that carries
		// an upload, are appended last. The reply must contain OK, or the assertion fails and
		// reports the reply.
		List<String> p = new ArrayList<>(List.of("login", from, "password", StandIn.PASSWORD, "cc", "", "bcc", "", "recipients", to,
				"subject", subject, "msg", "<![CDATA[<html><body>" + text + "</body></html>]]>", "forward", "Y"));
		p.addAll(List.of(more));
		String reply = StandIn.post("kmpostmessage", p.toArray(new String[0]));
		assertTrue(reply, reply.contains("OK"));
		return StandIn.tag(reply, "MSGID");
	}

	private static String folder(String user, String folder) throws Exception {
		// Tests pass "0" for the inbox, "2" for trash, or a numeric id from addFolder; nm is
		// always sent as "0".
		return StandIn.post("kmlistmessages", "login", user, "password", StandIn.PASSWORD, "folder", folder, "nm", "0");
	}

	/** Subjects of a list reply, newest first. */
	private static List<String> subjects(String reply) {
		List<String> out = new ArrayList<>();
		// The non-greedy group stops each subject at its own closing tag, and subjects are
		// collected in the order the reply lists them.
		Matcher m = Pattern.compile("<MSGSUBJECT>(.*?)</MSGSUBJECT>").matcher(reply);
		while (m.find()) out.add(m.group(1));
		return out;
	}

	private static String idOf(String user, String folder, String subject) throws Exception {
		// Captures the MSGID that comes before this subject inside the same message. The tempered
		// part (?:(?!</MESSAGE>).)* cannot cross a closing MESSAGE tag, so an id is never paired
		// with a later message's subject. The subject is quoted so that characters like '.' match
		// literally. The first match wins, so with a duplicate subject the earlier entry in the
		// reply is used.
		Matcher m = Pattern.compile("<MSGID>(\\d+)</MSGID>(?:(?!</MESSAGE>).)*<MSGSUBJECT>" + Pattern.quote(subject) + "</MSGSUBJECT>")
				.matcher(folder(user, folder));
		assertTrue(subject, m.find());
		return m.group(1);
	}

	private static String addFolder(String user, String name) throws Exception {
		// The add reply is not inspected. The new id is read back from kmlistfolders by matching
		// an ID tag immediately followed by this DESCRIPTION, and the assertion fails if no folder
		// has that name.
		StandIn.post("kmaddfolder", "login", user, "password", StandIn.PASSWORD, "description", name, "upperfolder", "0");
		Matcher m = Pattern.compile("<ID>(\\d+)</ID><DESCRIPTION>" + name + "</DESCRIPTION>")
				.matcher(StandIn.post("kmlistfolders", "login", user, "password", StandIn.PASSWORD));
		assertTrue(m.find());
		return m.group(1);
	}

	private static ListView mails(Activity list) {
		return (ListView) list.findViewById(R.id.maillistview);
	}

	/** Waits for the first listing of a started mail list. */
	private static MailListActivity listed(MailListActivity list) {
		// The adapter stays null until the first listing has been set, so this is the signal that
		// the list has loaded.
		StandIn.until(() -> mails(list).getAdapter() != null);
		return list;
	}

	/** Subjects of the rows the list shows (the adapter keeps its own copy of the rows). */
	private static List<String> shown(Activity list) {
		List<String> out = new ArrayList<>();
		ListView lv = mails(list);
		ListAdapter a = lv.getAdapter();
		// Each row view is built fresh from the adapter with no recycled view, so rows outside the
		// visible area are read too. A null adapter yields an empty list.
		for (int i = 0; a != null && i < a.getCount(); i++) out.add(text(a.getView(i, null, lv), R.id.subject));
		return out;
	}

	private static int position(Activity list, String subject) {
		// indexOf finds the first row with this subject, so tests give their messages distinct
		// subjects.
		int i = shown(list).indexOf(subject);
		assertTrue(subject + " not shown", i >= 0);
		return i;
	}

	private static View row(Activity list, String subject) {
		ListView lv = mails(list);
		return lv.getAdapter().getView(position(list, subject), null, lv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int image(View row, int id) {
		// Robolectric's shadow records which drawable resource the ImageView was set from, so
		// icons are compared by resource id.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void longPress(Activity list, String subject) {
		ListView lv = mails(list);
		int i = position(list, subject);
		// Calls the list's long-click listener directly, passing the position as both position and
		// id. This opens the row's options dialog, which chooseItem then answers.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, subject), i, i);
	}

	/**
	 * Ticking a row's checkbox adds it to the selection that the mass_delete and mass_move buttons
	 * act on.
	 */
	private static void tick(Activity list, String subject) {
		((CheckBox) row(list, subject).findViewById(R.id.checkBox2)).performClick();
	}

	/** Logs in as StandIn.login does, keeping the list's controller so that the system's end of it can be run. */
	private static ActivityController<MailListActivity> loginKept(String user) {
		// Waits until MainActivity has queued its next activity, then builds the list from exactly
		// that intent so the login extras are kept. setup takes the list through create, start and
		// resume, and the controller is returned so that a test can pause, stop, restart or
		// destroy the list itself.
		MainActivity main = StandIn.typeLogin(user, StandIn.PASSWORD);
		StandIn.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		ActivityController<MailListActivity> c = Robolectric.buildActivity(MailListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		listed(c.get());
		return c;
	}

	private static void chooseItem(int which) {
		// Indices follow the order of the dialog's items. After a long press, 1 deletes, 2 moves
		// and 3 labels. In the options dialog, 3 shows all messages, 4 to 6 open contacts,
		// settings and folders, and 7 is the premium item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	private static void confirm() {
		// Presses the positive button of the newest dialog, which answers both the delete and the
		// move confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Opens the drawer and taps the named folder of a group (0 Inbox, 1 Sent, 2 Trash). */
	private static MailListActivity fromDrawer(MailListActivity list, int group, String name) {
		list.findViewById(R.id.btn_folder_list).performClick();
		ExpandableListView drawer = (ExpandableListView) list.findViewById(R.id.folderlistview3);
		// The drawer's adapter is filled after the button is pressed, so the helper waits for both
		// the adapter and the drawer to be shown.
		StandIn.until(() -> drawer.getExpandableListAdapter() != null && drawer.isShown());
		ExpandableListAdapter a = drawer.getExpandableListAdapter();
		// Child views are built from the adapter because the group may still be collapsed. The
		// group is expanded before the click because a child's flat list position only exists
		// while its group is open.
		for (int c = 0; c < a.getChildrenCount(group); c++) {
			View v = a.getChildView(group, c, false, null, drawer);
			if (name.equals(text(v, R.id.lblListItem))) {
				drawer.expandGroup(group);
				drawer.performItemClick(v, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, c)), c);
				// Tapping a folder starts a new MailListActivity, which is returned once its first
				// listing has arrived.
				return listed(StandIn.next(list, MailListActivity.class));
			}
		}
		throw new AssertionError(name + " not in the drawer");
	}

	/** On the folder screen, taps the named folder and confirms the move. */
	private static void moveTo(Activity folders, String name) {
		ListView lv = (ListView) folders.findViewById(R.id.folderlistview1);
		// The folder screen fills its list asynchronously. Tapping a folder asks for confirmation,
		// which confirm answers at once.
		StandIn.until(() -> lv.getAdapter() != null);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (name.equals(text(v, R.id.folderdescription))) {
				lv.performItemClick(v, i, i);
				confirm();
				return;
			}
		}
		throw new AssertionError(name + " not on the folder screen");
	}

	// ---- jobs -----------------------------------------------------------------------------------

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}

	@Test
	public void inboxRowsShowSenderDateBadgeFlagAndAttachment() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		mail(bob, ann, "Plan", "See the plan");
		// A fresh draft id is fetched and the upload attached to it. Sending with msgid set to
		// that draft then makes Files carry the attachment.
		String draft = StandIn.tag(StandIn.post("kmgetnewmsgid", "login", bob, "password", StandIn.PASSWORD), "MSGID");
		StandIn.post("kmuploadfile", "login", bob, "password", StandIn.PASSWORD, "msgid", draft, "filename", "plan.txt", "filedata", "aGk=");
		mail(bob, ann, "Files", "Attached", "msgid", draft);
		String plan = idOf(ann, "0", "Plan");
		// Fetching Plan with decrypted Y makes it read, flag A marks it, and the answer id links
		// it to the reply. This gives the read-and-replied badge and the red flag, while Files
		// stays unread and unflagged.
		StandIn.post("kmgetmessage", "login", ann, "password", StandIn.PASSWORD, "msgid", plan, "decrypted", "Y");
		StandIn.post("kmsetmessageflag", "login", ann, "password", StandIn.PASSWORD, "msgid", plan, "flag", "A");
		String answer = mail(ann, bob, "Re: Plan", "Fine");
		StandIn.post("kmsetanswerid", "login", ann, "password", StandIn.PASSWORD, "msgid", plan, "answerid", answer);

		MailListActivity list = StandIn.login(ann);

		// Files was sent after Plan, so it comes first.
		assertEquals(List.of("Files", "Plan"), shown(list));
		View read = row(list, "Plan");
		assertEquals(bob, text(read, R.id.sender));
		assertTrue(text(read, R.id.date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(R.drawable.ic_action_mark_as_read_light_reply, image(read, R.id.contact_badge));
		assertEquals(R.drawable.ic_action_flag_red, image(read, R.id.flag));
		View files = row(list, "Files");
		assertEquals(R.drawable.ic_action_mark_as_unread_light, image(files, R.id.contact_badge));
		assertEquals(R.drawable.ic_action_unflag_light, image(files, R.id.flag));
		assertEquals(R.drawable.ic_email_attachment, image(files, R.id.attachment));
	}

	@Test
	public void pageSizeAllShowsEveryMessage() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		// Twenty-one messages is one more than the page size of 20 set in resetStatics, so the
		// first listing shows only 20.
		for (int i = 1; i <= 21; i++) mail(bob, ann, "Note " + i, "n");

		MailListActivity list = StandIn.login(ann);
		assertEquals(20, shown(list).size());

		list.findViewById(R.id.pagination).performClick();
		// Item 3 sets the page size to all. The toast appears at once, while the relisting that
		// brings all 21 rows is waited for.
		chooseItem(3);
		assertEquals(list.getString(R.string.pagination_message_all), ShadowToast.getTextOfLatestToast());
		StandIn.until(() -> shown(list).size() == 21);
	}

	@Test
	public void emptyInboxShowsTheNoMessagesLabel() throws Exception {
		MailListActivity list = StandIn.login(StandIn.newAccount("ann"));

		TextView label = (TextView) list.findViewById(R.id.empty_text_label);
		assertTrue(label.isShown());
		assertEquals(list.getString(R.string.no_messages), label.getText().toString());
		assertFalse(mails(list).isShown());
	}

	@Test
	public void searchListsOnlyMatchesAndRefreshListsTheFolderAgain() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		// The texts are chosen so that exactly one message matches both terms. Lunch menu lacks
		// pizza and Budget lacks lunch, and "lunch" still matches "Lunch plans", so case is not
		// significant.
		mail(bob, ann, "Lunch plans", "pizza at noon");
		mail(bob, ann, "Lunch menu", "salad only");
		mail(bob, ann, "Budget", "pizza budget");
		MailListActivity list = StandIn.login(ann);
		StandIn.until(() -> shown(list).size() == 3);

		list.findViewById(R.id.SearchOnOffBtn).performClick();
		EditText subject = (EditText) list.findViewById(R.id.textSearchTerm);
		subject.requestFocus();
		subject.setText("lunch");
		((EditText) list.findViewById(R.id.textSearchTermContent)).setText("pizza");
		list.findViewById(R.id.SearchBtn).performClick();
		StandIn.until(() -> shown(list).equals(List.of("Lunch plans")));

		// Refresh drops the search terms and lists the whole folder again.
		list.findViewById(R.id.btn_refresh).performClick();
		StandIn.until(() -> shown(list).size() == 3);
	}

	@Test
	public void advancedSearchListsOnlyMatches() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		String carl = StandIn.newAccount("carl");
		// Only Trip to Oslo has trip in the subject and carl as sender. Trip to Rome is from bob,
		// and Invoice has trip only in its text.
		mail(bob, ann, "Trip to Rome", "flights");
		mail(carl, ann, "Trip to Oslo", "trains");
		mail(carl, ann, "Invoice", "trip costs");
		MailListActivity list = StandIn.login(ann);

		list.findViewById(R.id.btnAdvSearch).performClick();
		AdvSearch adv = StandIn.next(list, AdvSearch.class);
		((EditText) adv.findViewById(R.id.txtAdvSearchSubject)).setText("trip");
		((EditText) adv.findViewById(R.id.txtAdvSearchSender)).setText("carl");
		adv.findViewById(R.id.btnSearch).performClick();

		MailListActivity found = listed(StandIn.next(adv, MailListActivity.class));
		assertEquals(List.of("Trip to Oslo"), shown(found));
	}

	@Test
	public void labelDialogSetsTheFlagAndTheListShowsItsColour() throws Exception {
		String ann = StandIn.newAccount("ann");
		mail(StandIn.newAccount("bob"), ann, "Report", "r");
		MailListActivity list = StandIn.login(ann);

		longPress(list, "Report");
		// Item 3 of the long-press dialog opens the label dialog with six entries. Entry 2 stores
		// flag C on the server, which the new list shows as a green flag.
		chooseItem(3);
		AlertDialog labels = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, labels.getListView().getAdapter().getCount());
		chooseItem(2);

		MailListActivity after = listed(StandIn.next(list, MailListActivity.class));
		assertEquals("C", StandIn.tag(folder(ann, "0"), "MSGFLAG"));
		assertEquals(R.drawable.ic_action_flag_green, image(row(after, "Report"), R.id.flag));
	}

	@Test
	public void deleteAfterConfirmationMovesTheMessageToTrash() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		mail(bob, ann, "Keep", "k");
		mail(bob, ann, "Old news", "o");
		MailListActivity list = StandIn.login(ann);

		longPress(list, "Old news");
		// Item 1 of the long-press dialog does not delete directly; it first shows the
		// delete_alert confirmation.
		chooseItem(1);
		assertEquals(list.getString(R.string.delete_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();

		MailListActivity after = listed(StandIn.next(list, MailListActivity.class));
		assertEquals(List.of("Keep"), shown(after));
		// Deleting moves the message rather than erasing it: it turns up in folder "2".
		assertEquals(List.of("Old news"), subjects(folder(ann, "2")));
	}

	@Test
	public void massDeleteMovesTheTickedMessagesToTrash() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		mail(bob, ann, "One", "1");
		mail(bob, ann, "Two", "2");
		mail(bob, ann, "Three", "3");
		MailListActivity list = StandIn.login(ann);
		StandIn.until(() -> shown(list).size() == 3);

		// The mass-action bar is hidden until at least one row is ticked.
		assertEquals(View.GONE, list.findViewById(R.id.mass_action).getVisibility());
		tick(list, "One");
		tick(list, "Three");
		assertEquals(View.VISIBLE, list.findViewById(R.id.mass_action).getVisibility());
		list.findViewById(R.id.mass_delete).performClick();

		MailListActivity after = listed(StandIn.next(list, MailListActivity.class));
		assertEquals(List.of("Two"), shown(after));
		// The order within trash is not part of the rule, so the subjects are sorted before
		// comparing.
		assertEquals(List.of("One", "Three"), subjects(folder(ann, "2")).stream().sorted().toList());
	}

	@Test
	public void trashFromTheDrawerOffersEmptyTrash() throws Exception {
		String ann = StandIn.newAccount("ann");
		mail(StandIn.newAccount("bob"), ann, "Spam", "s");
		// The message is deleted on the server before login, so trash already holds it when the
		// drawer opens that folder.
		StandIn.post("kmdeletemessage", "login", ann, "password", StandIn.PASSWORD, "msgid", idOf(ann, "0", "Spam"));
		MailListActivity list = StandIn.login(ann);

		MailListActivity trash = fromDrawer(list, 2, list.getString(R.string.trash));
		assertEquals(list.getString(R.string.trash), text(trash.getWindow().getDecorView(), R.id.folder_name));
		assertEquals(List.of("Spam"), shown(trash));
		assertEquals(View.VISIBLE, trash.findViewById(R.id.empty_trash_layout).getVisibility());

		// Emptying trash starts a fresh list; afterwards the server's trash folder lists nothing.
		trash.findViewById(R.id.empty_trash).performClick();
		listed(StandIn.next(trash, MailListActivity.class));
		assertEquals(List.of(), subjects(folder(ann, "2")));
	}

	@Test
	public void moveFromTheLongPressPutsTheMessageInTheChosenFolder() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		mail(bob, ann, "Contract", "c");
		mail(bob, ann, "Hello", "h");
		String work = addFolder(ann, "Work");
		MailListActivity list = StandIn.login(ann);
		// A mass move left on its folder screen keeps its selection, which a single move must not send.
		tick(list, "Hello");
		list.findViewById(R.id.mass_move).performClick();
		// Taking the started intent leaves the folder screen unopened, so Hello's selection is
		// still pending when the single move runs.
		shadowOf(list).getNextStartedActivity();

		longPress(list, "Contract");
		// Item 2 of the long-press dialog opens FolderListFragmentCaller, whereas the mass move
		// opens FolderListActivity.
		chooseItem(2);
		FolderListFragmentCaller folders = StandIn.next(list, FolderListFragmentCaller.class);
		moveTo(folders, "Work");

		listed(StandIn.next(folders, MailListActivity.class));
		assertEquals(List.of("Contract"), subjects(folder(ann, work)));
		// Hello staying in the inbox shows that the leftover selection was not sent with the
		// single move.
		assertEquals(List.of("Hello"), subjects(folder(ann, "0")));
	}

	@Test
	public void massMoveMovesEveryTickedMessage() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		mail(bob, ann, "One", "1");
		mail(bob, ann, "Two", "2");
		mail(bob, ann, "Three", "3");
		String work = addFolder(ann, "Work");
		MailListActivity list = StandIn.login(ann);
		StandIn.until(() -> shown(list).size() == 3);
		// A long-pressed message is not part of the selection.
		longPress(list, "Two");
		// The dialog is dismissed without a choice, so only the ticks decide what moves.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		tick(list, "One");
		tick(list, "Three");
		list.findViewById(R.id.mass_move).performClick();
		FolderListActivity folders = StandIn.next(list, FolderListActivity.class);
		moveTo(folders, "Work");

		listed(StandIn.next(folders, MailListActivity.class));
		assertEquals(List.of("One", "Three"), subjects(folder(ann, work)).stream().sorted().toList());
		assertEquals(List.of("Two"), subjects(folder(ann, "0")));
		// The selection is emptied once the move is done, so a later move starts with nothing
		// pending.
		assertEquals("", MainActivity.mass_argument_for_movement);
	}

	@Test
	public void drawerListsTheFoldersAndOpensSentWithRecipients() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		addFolder(ann, "Work");
		// ann sends this message so that her Sent folder holds a row whose sender column shows the
		// recipient.
		mail(ann, bob, "Minutes", "m");
		MailListActivity list = StandIn.login(ann);

		MailListActivity sent = fromDrawer(list, 1, list.getString(R.string.sent));
		ExpandableListView drawer = (ExpandableListView) list.findViewById(R.id.folderlistview3);
		List<String> inbox = new ArrayList<>();
		// The inbox group lists the Inbox itself first, followed by user folders such as Work.
		for (int c = 0; c < drawer.getExpandableListAdapter().getChildrenCount(0); c++) {
			inbox.add(text(drawer.getExpandableListAdapter().getChildView(0, c, false, null, drawer), R.id.lblListItem));
		}
		assertEquals(List.of(list.getString(R.string.inbox), "Work"), inbox);
		assertEquals(list.getString(R.string.sent), text(sent.getWindow().getDecorView(), R.id.folder_name));
		assertEquals(List.of("Minutes"), shown(sent));
		assertEquals(bob, text(row(sent, "Minutes"), R.id.sender));
	}

	@Test
	public void pushRefreshesTheListAndNotifiesNewMail() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		mail(bob, ann, "First", "1");
		MailListActivity list = StandIn.login(ann);
		NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);

		// Second is sent after login, so only the broadcast, not the first listing, can bring it
		// into the list.
		mail(bob, ann, "Second", "2");
		// The broadcast uses the action the list listens on for push messages. A relisting and
		// exactly one notification follow.
		list.sendBroadcast(new Intent("com.elnevio.DISPLAY_MESSAGE").putExtra("message", "new mail"));

		StandIn.until(() -> shown(list).size() == 2);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(list.getString(R.string.mail_notification_title), posted.get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void laterStartSendsTheDeviceIdToTheServer() throws Exception {
		String ann = StandIn.newAccount("ann");
		MailListActivity list = StandIn.login(ann);
		// A registration id exists right after login, but the server receives it only when a later
		// MailListActivity starts, which the drawer tap causes.
		String regId = GCMRegistrar.getRegistrationId(list);
		assertNotEquals("", regId);

		fromDrawer(list, 0, list.getString(R.string.inbox));

		// gcm_logged turns true once the device has been sent, so the server is queried only after
		// that.
		StandIn.until(() -> MainActivity.gcm_logged);
		String device = StandIn.post("kmgetdevice", "login", ann, "password", StandIn.PASSWORD);
		assertEquals(regId, StandIn.tag(device, "DEVICEID"));
		// The device name is the part of the account before @; for an account such as ann@host it
		// is ann.
		assertEquals(ann.split("@")[0], StandIn.tag(device, "DEVICENAME"));
	}

	@Test
	public void optionsDialogOpensScreensAndPremiumSaysNotSamsung() throws Exception {
		MailListActivity list = StandIn.login(StandIn.newAccount("ann"));
		// Items 4, 5 and 6 open these screens in order. Each started intent is taken, so the next
		// check sees only its own intent.
		Class<?>[] screens = { ContactListActivity.class, Settings.class, FolderListActivity.class };
		for (int i = 0; i < screens.length; i++) {
			list.findViewById(R.id.pagination).performClick();
			chooseItem(4 + i);
			assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		}

		list.findViewById(R.id.pagination).performClick();
		// Item 7 only shows a toast here and starts no screen.
		chooseItem(7);
		assertEquals("This device is not samsung product", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	// ---- rules, branches and error paths --------------------------------------------------------

	@Test
	public void advancedSearchWithEmptyFieldsShowsThePlainList() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		mail(bob, ann, "Alpha", "a");
		mail(bob, ann, "Beta", "b");
		MailListActivity list = StandIn.login(ann);

		list.findViewById(R.id.btnAdvSearch).performClick();
		AdvSearch adv = StandIn.next(list, AdvSearch.class);
		// With every field empty, no adv_search_params extra is passed, so the result is the plain
		// inbox, newest first.
		adv.findViewById(R.id.btnSearch).performClick();

		MailListActivity plain = listed(StandIn.next(adv, MailListActivity.class));
		assertNull(plain.getIntent().getStringExtra("adv_search_params"));
		assertEquals(List.of("Beta", "Alpha"), shown(plain));
	}

	@Test
	public void cancelledDeleteKeepsTheMessage() throws Exception {
		String ann = StandIn.newAccount("ann");
		mail(StandIn.newAccount("bob"), ann, "Keep me", "k");
		MailListActivity list = StandIn.login(ann);

		longPress(list, "Keep me");
		chooseItem(1);
		// Cancel leaves the list in place: no activity starts and the message stays in the inbox.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(List.of("Keep me"), subjects(folder(ann, "0")));
	}

	@Test
	public void expiredLoginSendsTheUserBackToTheLoginScreen() throws Exception {
		String ann = StandIn.newAccount("ann");
		MailListActivity list = StandIn.login(ann);
		// The stand-in keeps the newest 20 tokens of an account: 20 logins elsewhere drop this one.
		for (int i = 0; i < 20; i++) StandIn.token(ann);

		// The refresh uses the dropped token. The list must finish and start MainActivity with
		// CLEAR_TOP, so screens above the login are removed.
		list.findViewById(R.id.btn_refresh).performClick();

		StandIn.until(list::isFinishing);
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void manyRefreshesKeepListingTheInbox() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		for (int i = 1; i <= 20; i++) mail(bob, ann, "Note " + i, "n");
		MailListActivity list = StandIn.login(ann);
		String cannot = list.getString(R.string.cannot_connect_title);

		// Each refresh lists the 20 rows twice (its listing and the silent refresh after it): 1000 rows by the 25th.
		for (int i = 0; i < 25; i++) {
			ListAdapter before = mails(list).getAdapter();
			list.findViewById(R.id.btn_refresh).performClick();
			// Each listing installs a new adapter, so a changed adapter marks a finished listing.
			// The cannot-connect toast also ends the wait, so a failure stops polling early and
			// the next assertion tells the two cases apart.
			StandIn.until(() -> mails(list).getAdapter() != before || cannot.equals(ShadowToast.getTextOfLatestToast()));
			assertNotEquals(cannot, ShadowToast.getTextOfLatestToast());
			// Exactly 20 rows every time shows that rows do not pile up across listings.
			assertEquals(20, shown(list).size());
		}
	}

	@Test
	public void aListClosedByLogoutKeepsNoReceiverAndNoIdleLogout() throws Exception {
		ActivityController<MailListActivity> c = loginKept(StandIn.newAccount("ann"));
		MailListActivity list = c.get();

		// Back asks whether to log out. Confirming and idling the main looper lets the logout run
		// and start MainActivity.
		list.onBackPressed();
		confirm();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		c.pause().stop().destroy();

		// After destroy, no receiver registered with this activity's context remains, so later
		// broadcasts cannot reach it.
		assertTrue(shadowOf(list.getApplication()).getRegisteredReceivers().stream().noneMatch(w -> w.context == list.getBaseContext()));
		// Running the clock past session_timeout_mins shows the idle-logout timer ended with the
		// activity, because no MainActivity is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.session_timeout_mins + 1));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aListLeftForAnotherFolderDoesNotLogOutTheUserWorkingThereAndTimesOutAgainOnItsReturn() throws Exception {
		ActivityController<MailListActivity> c = loginKept(StandIn.newAccount("ann"));
		// The drawer opens Sent as a new list, and the first list is then paused and stopped, as
		// happens when another activity covers it.
		MailListActivity sent = fromDrawer(c.get(), 1, c.get().getString(R.string.sent));
		c.pause().stop();

		// Each half-timeout is followed by interaction on Sent. A timer still running for the
		// stopped list would fire during this span even though the user stays active on Sent.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.session_timeout_mins / 2));
			sent.onUserInteraction();
		}
		assertNull(shadowOf(c.get()).getNextStartedActivity());

		// Bringing the first list back restarts its timer, so one idle timeout later it logs out
		// to MainActivity.
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.session_timeout_mins + 1));
		assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshWithoutServerSaysCannotConnectAndKeepsTheRows() throws Exception {
		String ann = StandIn.newAccount("ann");
		mail(StandIn.newAccount("bob"), ann, "Still here", "s");
		MailListActivity list = StandIn.login(ann);
		StandIn.until(() -> shown(list).size() == 1);
		// Repointing SERVERNAME makes the next refresh fail to connect, as the awaited toast
		// shows.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("SERVERNAME", "localhost:1").commit();

		list.findViewById(R.id.btn_refresh).performClick();

		StandIn.until(() -> list.getString(R.string.cannot_connect_title).equals(ShadowToast.getTextOfLatestToast()));
		// On a failed refresh the old rows stay and the activity is not finished, unlike an
		// expired login.
		assertEquals(List.of("Still here"), shown(list));
		assertFalse(list.isFinishing());
	}
}
