/*
 * Checks the three-pane layout that MailListActivity gets under the large qualifier, with the
 * folder, mail list and viewer fragments side by side. Each test makes fresh accounts and mail on
 * the server through StandIn, logs in through the UI and drives lists, dialogs and buttons. It
 * then checks the screens and, through kmlistmessages, the server's folders. MainActivity's static
 * state is reset before each test and pending requests are drained after it, so no test sees
 * another test's data. Folder "0" is read as the Inbox and "2" as the Trash.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MailListActivity on a large screen: folder, mail list and viewer panes against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TabletTest {

	@Before
	public void resetStatics() {
		// MainActivity keeps its navigation and paging state in statics that outlive a test in the
		// same JVM; these lines restore the state of a fresh start, with a page size of 20.
		MainActivity.focus_folder_id = null;
		MainActivity.focus_upper_folder_id = null;
		MainActivity.current_folder_name = "INBOX";
		MainActivity.focus_message_id = "";
		MainActivity.pagination_limit = 20;
		MainActivity.latest_message_id_new = "0";
		MainActivity.mass_argument_for_movement = "";
		// Clears any self-destruct countdown the viewer kept from an earlier test.
		MessageViewer4Fragment.mCountDown = null;
	}

	@After
	public void settle() throws Exception {
		// Drains the background requests so their results do not land in the next test.
		StandIn.settle();
	}

	@Test
	public void loginShowsTheThreePanesWithFoldersAndTheInbox() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		// The mail is sent through the server before login, so the first listing already holds it.
		StandIn.send(bob, ann, "Lunch on Friday", "Shall we meet at noon?");

		MailListActivity host = StandIn.login(ann);

		FragmentManager panes = host.getFragmentManager();
		assertTrue(panes.findFragmentById(R.id.listFragment) instanceof FolderListActivity4Fragment);
		assertTrue(panes.findFragmentById(R.id.maillistFragment) instanceof MailListActivity4Fragment);
		assertTrue(panes.findFragmentById(R.id.MessageViewFragment) instanceof MessageViewer4Fragment);
		ListView folders = (ListView) host.findViewById(R.id.folderlistview1);
		// The system folders always come first in this order: Inbox, Sent, Trash.
		assertEquals("Inbox", folder(folders, 0));
		assertEquals("Sent", folder(folders, 1));
		assertEquals("Trash", folder(folders, 2));
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);
		assertEquals("Lunch on Friday", ((Mail) mail.getAdapter().getItem(0)).getSubject());
		// No mail is chosen yet, so the viewer shows its placeholder text and hides the message
		// header.
		assertEquals(View.VISIBLE, host.findViewById(R.id.default_view_text).getVisibility());
		assertEquals(View.GONE, host.findViewById(R.id.view_top).getVisibility());
	}

	@Test
	public void choosingAFolderListsItsMail() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Quarterly report", "Figures attached.");
		StandIn.send(bob, ann, "Lunch on Friday", "Shall we meet at noon?");
		String work = addFolder(ann, "Work");
		// The report is moved on the server before login, so the Inbox lists one mail and Work
		// lists the other.
		assertTrue(StandIn.post("kmmovemessage", "login", ann, "password", StandIn.token(ann), "msgid", idOf(ann, "0", "Quarterly report"),
				"folderid", work).contains("OK"));
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);

		click((ListView) host.findViewById(R.id.folderlistview1), "Work");

		StandIn.until(() -> mail.getAdapter().getCount() == 1 && subject(mail, 0).equals("Quarterly report"));
		// The header shows Work's path below the Inbox.
		assertEquals("Inbox/Work", text(host, R.id.folder_name));
	}

	@Test
	public void choosingAMailShowsItDecryptedInTheViewerWithReplyForwardAndDelete() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Lunch on Friday", "Shall we meet at noon?");
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);
		String id = ((Mail) mail.getAdapter().getItem(0)).getMsgid();

		click(mail, 0);

		View viewer = host.findViewById(R.id.MessageViewFragment);
		WebView body = (WebView) viewer.findViewById(R.id.content);
		// The body reaches the WebView through loadDataWithBaseURL, so waiting for that call marks
		// the end of fetching the message.
		StandIn.until(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Shall we meet at noon?"));
		String encrypted = text(viewer, R.id.txtEncrypted);
		// The encrypted pane must show something, and that something must not be the plain text.
		assertFalse(encrypted.isEmpty() || encrypted.contains("Shall we meet"));
		assertEquals("Subject: Lunch on Friday", text(viewer, R.id.subject));
		assertEquals("From: " + bob, text(viewer, R.id.from));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.fragment_view_options).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.default_view_text).getVisibility());

		viewer.findViewById(R.id.btn_reply).performClick();
		// Reply and forward only start ComposeActivity; the intents are read off the queue without
		// building the screen.
		Intent reply = shadowOf(host).getNextStartedActivity();
		assertEquals(ComposeActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("reply", reply.getStringExtra("type"));
		assertEquals(id, reply.getStringExtra("to_reply_msgid"));
		viewer.findViewById(R.id.btn_forward).performClick();
		assertEquals("forward", shadowOf(host).getNextStartedActivity().getStringExtra("type"));

		viewer.findViewById(R.id.btn_delete).performClick();
		confirm();
		// Once the delete is confirmed the host restarts the mail list, and the server then has
		// the mail in Trash.
		StandIn.next(host, MailListActivity.class);
		assertTrue(list(ann, "2").contains("<MSGID>" + id + "</MSGID>"));
	}

	@Test
	public void aSelfDestroyingMailCountsItsOwnTime() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		// Posted directly with autodestroy 30, which the timer then shows as seconds.
		assertTrue(StandIn.post("kmpostmessage", "login", bob, "password", StandIn.token(bob), "cc", "", "bcc", "", "recipients", ann,
				"subject", "Burn", "msg", "<![CDATA[<html><body>Soon gone</body></html>]]>", "forward", "Y", "autodestroy", "30").contains("OK"));
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);

		click(mail, 0);

		View viewer = host.findViewById(R.id.MessageViewFragment);
		StandIn.until(() -> viewer.findViewById(R.id.autodestroy_layout).getVisibility() == View.VISIBLE);
		// Shows 30 or 29 depending on whether one tick ran before this check.
		assertTrue(text(viewer, R.id.timer_display).matches("00:00:(30|29)"));
		// idleFor advances the looper's clock: after 10 of the 30 seconds the destroy animation is
		// still hidden, and after all 30 it shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.GONE, viewer.findViewById(R.id.destroy_animation_layout).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.destroy_animation_layout).getVisibility());
	}

	@Test
	public void searchListsOnlyTheMatchingMail() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Quarterly report", "Figures attached.");
		StandIn.send(bob, ann, "Lunch on Friday", "Shall we meet at noon?");
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 2);

		// The search bar stays hidden until this button toggles it on.
		host.findViewById(R.id.SearchOnOffBtn).performClick();
		assertEquals(View.VISIBLE, host.findViewById(R.id.search_wrapper).getVisibility());
		EditText term = (EditText) host.findViewById(R.id.textSearchTerm);
		term.requestFocus();
		term.setText("report");
		host.findViewById(R.id.SearchBtn).performClick();

		// Only the mail whose subject contains the term remains in the list.
		StandIn.until(() -> mail.getAdapter().getCount() == 1 && subject(mail, 0).equals("Quarterly report"));
	}

	@Test
	public void choosingAllMessagesReopensTheScreenWithEveryMail() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		// Sends one mail more than the page size of 20 set before each test, so the first listing
		// stops at 20.
		for (int i = 1; i <= 21; i++) {
			StandIn.send(bob, ann, "Note " + i, "Number " + i);
		}
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 20);

		host.findViewById(R.id.pagination).performClick();
		// Item 3 of the paging dialog asks for all messages, after which the host starts itself
		// again.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

		MailListActivity again = StandIn.next(host, MailListActivity.class);
		ListView all = (ListView) again.findViewById(R.id.maillistview);
		// The new screen's adapter may still be unset, so it is checked before counting.
		StandIn.until(() -> all.getAdapter() != null && all.getAdapter().getCount() == 21);
	}

	@Test
	public void labelSetsTheFlagOnTheServer() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Lunch on Friday", "Shall we meet at noon?");
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);

		// Item 3 of the row menu opens the label choices and item 0 of those marks the mail; the
		// app shows the flag as red while the server stores it as A.
		longPress(mail, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		StandIn.until(() -> mail.getAdapter().getCount() == 1 && ((Mail) mail.getAdapter().getItem(0)).getFlag().equals("red"));
		assertEquals("A", StandIn.tag(list(ann, "0"), "MSGFLAG"));
	}

	@Test
	public void deleteOneThenTheTickedRowsMovesThemToTrash() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "First", "One");
		StandIn.send(bob, ann, "Second", "Two");
		StandIn.send(bob, ann, "Third", "Three");
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 3);

		// The row is found by its subject because the app decides the order of the list.
		longPress(mail, rowOf(mail, "Second"));
		// Item 1 of the row menu deletes the mail after a confirmation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		confirm();
		StandIn.until(() -> mail.getAdapter().getCount() == 2);
		// A single delete moves the mail into Trash rather than removing it.
		assertTrue(list(ann, "2").contains("<MSGSUBJECT>Second</MSGSUBJECT>"));

		// Robolectric lays out no rows by itself; populateItems creates them so getChildAt returns
		// the row views.
		shadowOf(mail).populateItems();
		((CheckBox) mail.getChildAt(0).findViewById(R.id.checkBox2)).performClick();
		((CheckBox) mail.getChildAt(1).findViewById(R.id.checkBox2)).performClick();
		// Ticking rows brings up the mass action bar.
		assertEquals(View.VISIBLE, host.findViewById(R.id.mass_action).getVisibility());
		host.findViewById(R.id.mass_delete).performClick();

		// The Inbox placeholder appears once both ticked rows are gone.
		StandIn.until(() -> host.findViewById(R.id.nomessage).getVisibility() == View.VISIBLE);
		assertNull(StandIn.tag(list(ann, "0"), "MSGID"));
		// split yields one more piece than there are tags, so three mails in Trash give four
		// pieces.
		assertEquals(3, list(ann, "2").split("<MSGID>").length - 1);
	}

	@Test
	public void moveSendsTheMailToTheChosenFolder() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Quarterly report", "Figures attached.");
		String work = addFolder(ann, "Work");
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);

		longPress(mail, 0);
		// Item 2 of the row menu opens FolderListFragmentCaller so the user can pick a target
		// folder.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		FolderListFragmentCaller target = StandIn.next(host, FolderListFragmentCaller.class);
		ListView folders = (ListView) target.findViewById(R.id.folderlistview1);
		StandIn.until(() -> folders.getAdapter() != null);
		click(folders, "Work");
		// Choosing the folder asks for a confirmation before the move happens.
		confirm();

		// The move ends by going back to MailListActivity.
		StandIn.next(target, MailListActivity.class);
		assertTrue(list(ann, work).contains("<MSGSUBJECT>Quarterly report</MSGSUBJECT>"));
		assertNull(StandIn.tag(list(ann, "0"), "MSGID"));
	}

	@Test
	public void emptyTrashFromTheTrashFolder() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Old news", "Yesterday.");
		// Deleted on the server before login, so the mail is already in Trash when the app starts;
		// the reply is not checked.
		StandIn.post("kmdeletemessage", "login", ann, "password", StandIn.token(ann), "msgid", idOf(ann, "0", "Old news"));
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);

		// Choosing Trash lists its mail and shows the empty trash button.
		click((ListView) host.findViewById(R.id.folderlistview1), "Trash");
		StandIn.until(() -> mail.getAdapter().getCount() == 1 && subject(mail, 0).equals("Old news"));
		assertEquals(host.getString(R.string.trash), text(host, R.id.folder_name));
		assertEquals(View.VISIBLE, host.findViewById(R.id.empty_trash_layout).getVisibility());
		host.findViewById(R.id.empty_trash).performClick();

		StandIn.until(() -> host.findViewById(R.id.nomessage).getVisibility() == View.VISIBLE);
		assertNull(StandIn.tag(list(ann, "2"), "MSGID"));
	}

	@Test
	public void newInboxMailRaisesANotification() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "First", "One");
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);
		// Sent after the first listing, so this mail is new to the app.
		StandIn.send(bob, ann, "Second", "Two");

		// A search lists only what matches; the Inbox poll after it finds the new mail.
		host.findViewById(R.id.SearchOnOffBtn).performClick();
		EditText term = (EditText) host.findViewById(R.id.textSearchTerm);
		term.requestFocus();
		term.setText("First");
		host.findViewById(R.id.SearchBtn).performClick();

		NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
		// Expects exactly one notification, titled as a mail notification.
		StandIn.until(() -> shadowOf(nm).size() == 1);
		assertEquals(host.getString(R.string.mail_notification_title),
				shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
	}

	@Test
	public void aNewFolderFromTheFolderPaneReopensTheHostWithIt() throws Exception {
		String ann = StandIn.newAccount("ann");
		MailListActivity host = StandIn.login(ann);

		// The add folder dialog's view is a single EditText that takes the name.
		host.findViewById(R.id.addfolder).performClick();
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(add).getView()).setText("Work");
		// The first confirm submits the name; a second dialog follows and is confirmed as well.
		confirm();
		confirm();

		// The host restarts itself to show the new folder.
		MailListActivity again = StandIn.next(host, MailListActivity.class);
		ListView folders = (ListView) again.findViewById(R.id.folderlistview1);
		// The new folder sits in row 1, right after the Inbox, with the parent path Inbox/.
		assertEquals("Work", folder(folders, 1));
		assertEquals("Inbox/", ((Map<?, ?>) folders.getAdapter().getItem(1)).get("upperfolder"));
	}

	// ---- error paths ------------------------------------------------------------------------

	@Test
	public void premiumOnADeviceThatIsNoSamsungOnlySaysSo() throws Exception {
		MailListActivity host = StandIn.login(StandIn.newAccount("ann"));

		host.findViewById(R.id.pagination).performClick();
		// Item 4 of the paging dialog is the premium choice; on this device it only shows a toast
		// and starts no screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);

		assertEquals("This device is not samsung product", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host).getNextStartedActivity());
	}

	@Test
	public void aMailDeletedElsewhereIsReportedAndTheListReopens() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Lunch on Friday", "Shall we meet at noon?");
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);
		String id = ((Mail) mail.getAdapter().getItem(0)).getMsgid();
		// The mail is deleted and the trash emptied on the server after the listing, so the row on
		// screen points at a mail that no longer exists.
		StandIn.post("kmdeletemessage", "login", ann, "password", StandIn.token(ann), "msgid", id);
		StandIn.post("kmemptytrash", "login", ann, "password", StandIn.token(ann));

		click(mail, 0);

		// Waits for the host to restart the mail list.
		StandIn.until(() -> shadowOf(host).peekNextStartedActivity() != null);
		assertTrue(ShadowToast.showedToast(host.getString(R.string.not_exist)));
		assertEquals(MailListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// The viewer never reveals the encrypted text for the missing mail.
		assertEquals(View.GONE, host.findViewById(R.id.view_top).findViewById(R.id.txtEncrypted).getVisibility());
	}

	@Test
	public void anAttachmentIsDownloadedInTheAppWithoutHandingItsLoginToAnotherApp() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		String token = StandIn.token(bob);
		// A new message id is taken first, so the upload and the post refer to the same message.
		String msgid = StandIn.tag(StandIn.post("kmgetnewmsgid", "login", bob, "password", token), "MSGID");
		// The file content is sent Base64-encoded in filedata.
		assertTrue(StandIn.post("kmuploadfile", "login", bob, "password", token, "msgid", msgid, "filename", "plan.txt",
				"filedata", Base64.getEncoder().encodeToString("ship it".getBytes("UTF-8"))).contains("OK"));
		// files 1 ties the uploaded file to the message being posted under the same msgid.
		assertTrue(StandIn.post("kmpostmessage", "login", bob, "password", token, "files", "1", "msgid", msgid, "cc", "", "bcc", "",
				"recipients", ann, "subject", "Plan", "msg", "<![CDATA[<html><body>See file</body></html>]]>", "forward", "Y").contains("OK"));
		MailListActivity host = StandIn.login(ann);
		ListView mail = (ListView) host.findViewById(R.id.maillistview);
		StandIn.until(() -> mail.getAdapter().getCount() == 1);
		click(mail, 0);
		View viewer = host.findViewById(R.id.MessageViewFragment);
		// The attachment button appears once the viewer has loaded the message.
		StandIn.until(() -> viewer.findViewById(R.id.attachment_view_remove).getVisibility() == View.VISIBLE);

		viewer.findViewById(R.id.attachment_view_remove).performClick();
		// Item 0 of the attachment menu downloads the file within the app.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// No intent was started, so neither the file nor the login used to fetch it went to
		// another app.
		assertNull(shadowOf(host).getNextStartedActivity());
		String saved = host.getString(R.string.download_complete_text) + "plan.txt";
		// The dialog reporting the result of the download names the saved file.
		StandIn.until(() -> saved.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// The file is saved in the root of external storage under its own name.
		File file = new File(Environment.getExternalStorageDirectory(), "plan.txt");
		assertEquals("ship it", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void aStoppedHostLeavesNoPaneReceiverRegistered() throws Exception {
		MainActivity main = StandIn.typeLogin(StandIn.newAccount("ann"), StandIn.PASSWORD);
		StandIn.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		ActivityController<MailListActivity> host = Robolectric.buildActivity(MailListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// Receivers are counted after setup; the stop and restart cycle must leave the count
		// unchanged, so every receiver registered again on resume was dropped while stopped.
		int registered = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();

		host.pause().stop().restart().resume();
		assertEquals(registered, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void aLoginTokenDroppedByTheServerForcesALogout() throws Exception {
		String ann = StandIn.newAccount("ann");
		MailListActivity host = StandIn.login(ann);
		// The server keeps an account's last 20 tokens: 20 logins elsewhere drop this one.
		for (int i = 0; i < 20; i++) {
			// Each call logs in anew on the server.
			StandIn.token(ann);
		}

		// Refreshing the mail list pane makes a request with the token the server has now dropped.
		host.findViewById(R.id.maillistFragment).findViewById(R.id.btn_refresh).performClick();

		// The latest dialog may be an older one, so it must be showing and must carry the invalid
		// token message.
		StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& host.getString(R.string.invalid_token).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		confirm();
		Intent login = shadowOf(host).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
		// Confirming sends the user to MainActivity and finishes the host.
		assertTrue(host.isFinishing());
	}

	// ---- helpers ----------------------------------------------------------------------------

	private static String text(View a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String subject(ListView mail, int row) {
		return ((Mail) mail.getAdapter().getItem(row)).getSubject();
	}

	/**
	 * Returns the index of the first row whose subject matches exactly, and fails the test when no
	 * row matches.
	 */
	private static int rowOf(ListView mail, String subject) {
		for (int i = 0; i < mail.getAdapter().getCount(); i++) {
			if (subject(mail, i).equals(subject)) {
				return i;
			}
		}
		throw new AssertionError("no row " + subject);
	}

	/** The folder name of a row of the folder pane, once the pane has its folders. */
	private static String folder(ListView folders, int row) {
		StandIn.until(() -> folders.getAdapter() != null && folders.getAdapter().getCount() > row);
		// Folder rows are maps, and the shown name is stored under the description key.
		return String.valueOf(((Map<?, ?>) folders.getAdapter().getItem(row)).get("description"));
	}

	private static void click(ListView folders, String name) {
		// Scans the rows in order; each folder call also waits until that row exists.
		StandIn.until(() -> folders.getAdapter() != null);
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (folder(folders, i).equals(name)) {
				click(folders, i);
				return;
			}
		}
		throw new AssertionError("no folder " + name);
	}

	private static void click(ListView list, int row) {
		shadowOf(list).populateItems();
		// Clicks through the ListView so its item click listener gets the row view, position and
		// id just as it would on a tap.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
	}

	private static void longPress(ListView list, int row) {
		shadowOf(list).populateItems();
		// Calls the long click listener directly with the same arguments a long press delivers.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
	}

	/** Presses OK on the confirmation dialog that is showing. */
	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fails if the latest dialog was already dismissed, which catches a missing confirmation.
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the OK handler posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stand-in's list of a folder of the account. */
	private static String list(String user, String folder) throws Exception {
		// Fetches a fresh token for each listing.
		return StandIn.post("kmlistmessages", "login", user, "password", StandIn.token(user), "folder", folder, "nm", "0");
	}

	private static String idOf(String user, String folder, String subject) throws Exception {
		// Splits the reply into one piece per message and returns the MSGID of the first piece
		// whose subject matches exactly.
		for (String m : list(user, folder).split("<MESSAGE>")) {
			if (m.contains("<MSGSUBJECT>" + subject + "</MSGSUBJECT>")) {
				return StandIn.tag(m, "MSGID");
			}
		}
		throw new AssertionError("no mail " + subject);
	}

	/** Adds an Inbox subfolder on the stand-in and returns its id. */
	private static String addFolder(String user, String name) throws Exception {
		String token = StandIn.token(user);
		// upperfolder 0 places the new folder under the Inbox.
		assertTrue(StandIn.post("kmaddfolder", "login", user, "password", token, "description", name, "upperfolder", "0").contains("OK"));
		// Reuses the same token, then reads the new folder's ID from the folder list by matching
		// its description.
		for (String f : StandIn.post("kmlistfolders", "login", user, "password", token).split("<FOLDER>")) {
			if (f.contains("<DESCRIPTION>" + name + "</DESCRIPTION>")) {
				return StandIn.tag(f, "ID");
			}
		}
		throw new AssertionError("no folder " + name);
	}

	@Test
	public void aHostClosedByLogoutNoLongerTakesPushMessages() throws Exception {
		MainActivity main = StandIn.typeLogin(StandIn.newAccount("ann"), StandIn.PASSWORD);
		StandIn.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		org.robolectric.android.controller.ActivityController<MailListActivity> c =
				org.robolectric.Robolectric.buildActivity(MailListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		MailListActivity host = c.get();
		StandIn.until(() -> ((ListView) host.findViewById(R.id.maillistview)).getAdapter() != null);

		// Pressing back on the host asks whether to log out, and confirming starts MainActivity.
		host.onBackPressed();
		confirm();
		assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		// Takes the host through the whole teardown before the receivers are checked.
		c.pause().stop().destroy();

		// No receiver for the DISPLAY_MESSAGE action may stay registered under the host's own
		// context.
		assertTrue(shadowOf(host.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.context == host.getBaseContext() && w.intentFilter.hasAction("com.elnevio.DISPLAY_MESSAGE")));
	}
}
