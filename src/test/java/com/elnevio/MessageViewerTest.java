/*
 * Drives MessageViewer from a real click on a MailListActivity row and checks what it shows and
 * what its buttons start. Each test creates accounts and messages through StandIn, logs in, waits
 * for the list, and then for the viewer's content view to become visible. The helpers chain in
 * that order: mail waits for the row count, open clicks a row and shown waits for the decrypted
 * message. Static state on MailListActivity and MainActivity carries the opened message between
 * screens and is reset before each test. StandIn.settle runs after each test.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** MessageViewer opened from a mail row of MailListActivity, against the mail server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageViewerTest {

	@Before
	public void clearStatics() {
		// messageid_list is static and feeds the previous and next buttons, so ids left by an
		// earlier test would open the wrong neighbour.
		Arrays.fill(MailListActivity.messageid_list, null);
		// A self-destruct time left over from an earlier message would start a countdown in the
		// next viewer.
		MainActivity.focus_message_auto_destroy_time = "0";
	}

	/** Sends a message as the compose screen does, with attachments, forwarding and self-destruction. */
	private static String post(String from, String to, String subject, String forward, String autodestroy, String... files) throws Exception {
		// The same token from StandIn.token is passed as password to every request of one message.
		String token = StandIn.token(from);
		String msgid = StandIn.tag(StandIn.post("kmgetnewmsgid", "login", from, "password", token), "MSGID");
		// files holds name and content pairs. For "notes.txt", "first file", "report.txt",
		// "quarterly figures" the loop uploads two files with base64 UTF-8 content under the same
		// msgid, and the post then declares files as 2.
		for (int i = 0; i < files.length; i += 2) {
			String reply = StandIn.post("kmuploadfile", "login", from, "password", token, "msgid", msgid, "filename", files[i],
					"filedata", Base64.getEncoder().encodeToString(files[i + 1].getBytes("UTF-8")));
			assertTrue(reply, reply.contains("OK"));
		}
		// The body is the subject wrapped in html and body tags inside CDATA, so tests can predict
		// the shown body from the subject alone. forward and autodestroy pass through unchanged.
		String reply = StandIn.post("kmpostmessage", "login", from, "password", token, "files", String.valueOf(files.length / 2),
				"msgid", msgid, "cc", "", "bcc", "", "recipients", to, "subject", subject,
				"msg", "<![CDATA[<html><body>" + subject + "</body></html>]]>", "forward", forward, "autodestroy", autodestroy);
		assertTrue(reply, reply.contains("OK"));
		return msgid;
	}

	private static ListView mail(MailListActivity list, int rows) {
		ListView view = (ListView) list.findViewById(R.id.maillistview);
		// Polls until the adapter exists and holds exactly the expected number of rows, since the
		// list loads in the background.
		StandIn.until(() -> view.getAdapter() != null && view.getAdapter().getCount() == rows);
		return view;
	}

	/** Clicks a row of the mail list and waits until the viewer shows the decrypted message. */
	private static MessageViewer open(MailListActivity list, int rows, int position) {
		ListView view = mail(list, rows);
		// A row view is built from the adapter so that the item click carries the same view,
		// position and id a tap would.
		View row = view.getAdapter().getView(position, null, view);
		view.performItemClick(row, position, view.getAdapter().getItemId(position));
		return shown(StandIn.next(list, MessageViewer.class));
	}

	private static MessageViewer shown(MessageViewer viewer) {
		// content stays GONE until the decrypted message is in place, so VISIBLE marks a finished
		// load.
		StandIn.until(() -> viewer.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return viewer;
	}

	private static String text(MessageViewer viewer, int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	private static String body(MessageViewer viewer) {
		// Returns the data of the last loadDataWithBaseURL call, which is the HTML the viewer put
		// into the WebView.
		return shadowOf((WebView) viewer.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
	}

	private static Intent started(MessageViewer viewer, int button) {
		viewer.findViewById(button).performClick();
		// Returns the intent the click started, or null when the click started nothing.
		return shadowOf(viewer).getNextStartedActivity();
	}

	private static String inbox(String user) throws Exception {
		// Folder 0 is the folder the tests read as the inbox, both for the subject check after a
		// delete and for MSGFLAG.
		return StandIn.post("kmlistmessages", "login", user, "password", StandIn.token(user), "folder", "0");
	}

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}

	@Test
	public void openShowsTheEncryptedMessageThenTheDecryptedOneWhichIsReadAfterwards() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Lunch on Friday", "Shall we meet at <b>noon</b>?");
		MailListActivity list = StandIn.login(ann);
		ListView rows = mail(list, 1);
		List<Runnable> held = new ArrayList<>();
		// From here every AsyncTask is queued in held instead of run, so the two loads of the
		// viewer can be run one at a time.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
		// The viewer is created, but its loading work waits in held.
		MessageViewer viewer = StandIn.next(list, MessageViewer.class);

		// Runs only the first queued task. The viewer then shows the encrypted form and keeps
		// content hidden.
		held.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		// focus_message_id was set when the row was opened. Asking with decrypted N returns the
		// stored text, which must equal what txtEncrypted shows.
		String stored = StandIn.post("kmgetmessage", "login", ann, "password", StandIn.token(ann), "msgid", MainActivity.focus_message_id, "decrypted", "N");
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.txtEncrypted).getVisibility());
		assertEquals(StandIn.tag(stored, "MSGTEXT"), text(viewer, R.id.txtEncrypted));
		// While encrypted, the subject is shown as android Base64 DEFAULT of its bytes, including
		// the line break that encoding appends.
		assertEquals("Subject: " + android.util.Base64.encodeToString("Lunch on Friday".getBytes(), android.util.Base64.DEFAULT), text(viewer, R.id.subject));
		assertEquals(View.GONE, viewer.findViewById(R.id.content).getVisibility());

		// Tasks started from now on run without being held. The task already queued is run by hand
		// on the next line.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.remove(0).run();
		shown(viewer);
		assertEquals(View.GONE, viewer.findViewById(R.id.txtEncrypted).getVisibility());
		assertEquals("Subject: Lunch on Friday", text(viewer, R.id.subject));
		assertEquals("From: " + bob, text(viewer, R.id.from));
		assertEquals("To: " + ann, text(viewer, R.id.to));
		// With no cc the whole cc and bcc block is hidden.
		assertEquals(View.GONE, viewer.findViewById(R.id.bcc_wrapper).getVisibility());
		assertEquals("<html><body>Shall we meet at <b>noon</b>?</body></html>", body(viewer));

		// Back from the viewer opens the mail list again.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MailListActivity back = StandIn.next(viewer, MailListActivity.class);
		// The row turns read only once the reloaded list has the message with read flag Y, so this
		// waits rather than asserts at once.
		StandIn.until(() -> mail(back, 1).getAdapter().getItem(0) instanceof Mail
				&& "Y".equals(((Mail) mail(back, 1).getAdapter().getItem(0)).getRead()));
	}

	@Test
	public void ccIsShownWhenTheMessageHasOne() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		// The message is sent to its own sender with the recipient only in cc, so the inbox of the
		// cc account gets exactly one row.
		String reply = StandIn.post("kmpostmessage", "login", bob, "password", StandIn.token(bob), "cc", ann, "bcc", "",
				"recipients", bob, "subject", "Minutes", "msg", "<![CDATA[<p>See you</p>]]>", "forward", "Y");
		assertTrue(reply, reply.contains("OK"));
		MessageViewer viewer = open(StandIn.login(ann), 1, 0);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.bcc_wrapper).getVisibility());
		// The cc line is shown in the view with id textSearchTerm, and the bcc line stays empty
		// apart from its label.
		assertEquals("Cc: " + ann, text(viewer, R.id.textSearchTerm));
		assertEquals("Bcc: ", text(viewer, R.id.bcc));
	}

	@Test
	public void previousAndNextOpenTheNeighbouringMessages() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Older", "first");
		StandIn.send(bob, ann, "Newer", "second");
		// Position 0 is the message sent last, so the list is newest first.
		MessageViewer newer = open(StandIn.login(ann), 2, 0);
		assertEquals("Subject: Newer", text(newer, R.id.subject));

		// btn_fwd closes this viewer and opens the next row down, the older message.
		newer.findViewById(R.id.btn_fwd).performClick();
		assertTrue(newer.isFinishing());
		MessageViewer older = shown(StandIn.next(newer, MessageViewer.class));
		assertEquals("Subject: Older", text(older, R.id.subject));

		// btn_back opens the row above, the newer message again.
		older.findViewById(R.id.btn_back).performClick();
		MessageViewer again = shown(StandIn.next(older, MessageViewer.class));
		assertEquals("Subject: Newer", text(again, R.id.subject));
	}

	@Test
	public void nextLeavesNeitherTheCountdownNorTheIdleLogoutOfTheLeftViewerRunning() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Older", "first");
		post(bob, ann, "Burn after reading", "Y", "60");
		MailListActivity list = StandIn.login(ann);
		ListView rows = mail(list, 2);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getAdapter().getItemId(0));
		// session_timeout_mins is read when the viewer is created, so it is lowered only around
		// setup and then restored for every other screen.
		int timeout = MainActivity.session_timeout_mins;
		MainActivity.session_timeout_mins = 1; // the idle logout setting, for this viewer only
		// The viewer is built from the intent the row click started, so that its controller can
		// later take it through pause, stop and destroy.
		ActivityController<MessageViewer> burning = Robolectric.buildActivity(MessageViewer.class, shadowOf(list).getNextStartedActivity()).setup();
		MainActivity.session_timeout_mins = timeout;
		// The autodestroy layout shows that the 60 second countdown runs in this viewer.
		assertEquals(View.VISIBLE, shown(burning.get()).findViewById(R.id.autodestroy_layout).getVisibility());

		burning.get().findViewById(R.id.btn_fwd).performClick();
		assertEquals("Subject: Older", text(shown(StandIn.next(burning.get(), MessageViewer.class)), R.id.subject));
		// The left viewer is fully destroyed before time runs, so anything it still had pending
		// would fire on the next line.
		burning.pause().stop().destroy();
		// neither its countdown (60 s) nor its idle logout (1 min) opens a screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(shadowOf(burning.get()).getNextStartedActivity());
	}

	@Test
	public void previousOnTheFirstMessageOnlyCloses() throws Exception {
		String ann = StandIn.newAccount("ann");
		StandIn.send(StandIn.newAccount("bob"), ann, "Only", "one");
		MessageViewer viewer = open(StandIn.login(ann), 1, 0);
		// On position 0 there is no newer message, so the back button starts nothing and only
		// finishes.
		assertNull(started(viewer, R.id.btn_back));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void replyReplyAllAndForwardOpenComposeWithTheQuotedMessage() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Plans", "Let us <i>plan</i>.");
		MailListActivity list = StandIn.login(ann);

		// Each job pairs the expected type extra with its button id, stored as text and parsed
		// back at the click.
		String[][] jobs = { { "reply", "" + R.id.btn_reply }, { "replyall", "" + R.id.btn_replyall }, { "forward", "" + R.id.btn_forward } };
		for (String[] job : jobs) {
			// The viewer is opened again in each round, because every compose button finishes it.
			MessageViewer viewer = open(list, 1, 0);
			String id = MainActivity.focus_message_id;
			Intent compose = started(viewer, Integer.parseInt(job[1]));
			assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
			assertEquals(job[0], compose.getStringExtra("type"));
			// Reply and reply all carry the message id to answer. Forward carries none.
			assertEquals(job[0].equals("forward") ? null : id, compose.getStringExtra("to_reply_msgid"));
			assertTrue(viewer.isFinishing());
			// The compose screen reads the sender, subject and body from these statics, which the
			// viewer fills before it starts compose.
			assertEquals(bob, MainActivity.focus_message_sender);
			assertEquals("Plans", MainActivity.focus_message_subject);
			assertEquals("<html><body>Let us <i>plan</i>.</body></html>", MainActivity.focus_message_text);
		}
	}

	@Test
	public void forwardIsRefusedWhenTheSenderBlockedIt() throws Exception {
		String ann = StandIn.newAccount("ann");
		// forward N marks the message as not forwardable by its receiver.
		post(StandIn.newAccount("bob"), ann, "Private", "N", "0");
		MessageViewer viewer = open(StandIn.login(ann), 1, 0);
		assertNull(started(viewer, R.id.btn_forward));
		assertEquals(viewer.getString(R.string.fwd_blocked_msg), ShadowToast.getTextOfLatestToast());
		// A refused forward shows the toast and keeps the viewer open.
		assertTrue(!viewer.isFinishing());
	}

	@Test
	public void deleteAfterConfirmationReturnsToTheListWithoutIt() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Keep", "keep");
		StandIn.send(bob, ann, "Drop", "drop");
		// The newest row is opened, so the viewer shows the message that will be deleted.
		MessageViewer viewer = open(StandIn.login(ann), 2, 0);
		assertEquals("Subject: Drop", text(viewer, R.id.subject));

		viewer.findViewById(R.id.btn_delete).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.delete_alert), shadowOf(ask).getMessage().toString());
		// Deleting needs the confirmation. The click on OK deletes the message and opens the list.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		MailListActivity list = StandIn.next(viewer, MailListActivity.class);
		assertEquals("Keep", ((Mail) mail(list, 1).getAdapter().getItem(0)).getSubject());
		// The server inbox must also lack the deleted subject, not only the reloaded list.
		String inbox = inbox(ann);
		assertTrue(inbox, inbox.contains("Keep") && !inbox.contains("Drop"));
	}

	@Test
	public void labelSetsTheFlag() throws Exception {
		String ann = StandIn.newAccount("ann");
		StandIn.send(StandIn.newAccount("bob"), ann, "Tagged", "tag me");
		MessageViewer viewer = open(StandIn.login(ann), 1, 0);

		viewer.findViewById(R.id.imgFlag).performClick();
		AlertDialog labels = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.set_label_title), shadowOf(labels).getTitle().toString());
		// Picking the first label makes the viewer reopen itself, so the flag is checked on the
		// new instance.
		shadowOf(labels).clickOnItem(0);

		MessageViewer flagged = shown(StandIn.next(viewer, MessageViewer.class));
		ImageView flag = (ImageView) flagged.findViewById(R.id.imgFlag);
		// The new instance shows the red flag drawable, and the server stores MSGFLAG A for the
		// message.
		assertEquals(R.drawable.ic_action_flag_red, shadowOf(flag.getDrawable()).getCreatedFromResId());
		assertEquals("A", StandIn.tag(inbox(ann), "MSGFLAG"));
	}

	@Test
	public void attachmentIsDownloadedInTheAppWithoutHandingItsLoginToAnotherApp() throws Exception {
		String ann = StandIn.newAccount("ann");
		post(StandIn.newAccount("bob"), ann, "Report", "Y", "0", "notes.txt", "first file", "report.txt", "quarterly figures");
		MessageViewer viewer = open(StandIn.login(ann), 1, 0);
		// Waits until the attachment button is visible and the count reads "2 " followed by the
		// no_of_files_attached label.
		StandIn.until(() -> viewer.findViewById(R.id.attachment_view_remove).getVisibility() == View.VISIBLE
				&& text(viewer, R.id.no_of_files_attached).equals("2 " + viewer.getString(R.string.no_of_files_attached)));

		viewer.findViewById(R.id.attachment_view_remove).performClick();
		AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
		// The file list keeps upload order, so index 1 is the second file sent, report.txt.
		assertEquals("report.txt", files.getListView().getAdapter().getItem(1).toString());
		shadowOf(files).clickOnItem(1);

		// The download starts no other activity, so no intent with the login leaves the app.
		assertNull(shadowOf(viewer).getNextStartedActivity());
		String saved = viewer.getString(R.string.download_complete_text) + "report.txt";
		// The download ends with an alert made of download_complete_text followed by the file
		// name, shown once the file is written.
		StandIn.until(() -> saved.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// The file is saved under its own name at the top of external storage with the uploaded
		// content.
		File file = new File(Environment.getExternalStorageDirectory(), "report.txt");
		assertEquals("quarterly figures", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void selfDestroyingMessageCountsDownThenHidesAndReturnsToTheList() throws Exception {
		String ann = StandIn.newAccount("ann");
		post(StandIn.newAccount("bob"), ann, "Burn after reading", "N", "60");
		MessageViewer viewer = open(StandIn.login(ann), 1, 0);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.autodestroy_layout).getVisibility());
		// The first tick may already have passed, so both 00:01:00 and 00:00:59 are accepted.
		assertTrue(text(viewer, R.id.timer_display), text(viewer, R.id.timer_display).matches("00:(01:00|00:59)"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// After 10 of the 60 seconds the destroy animation is still hidden.
		assertEquals(View.GONE, viewer.findViewById(R.id.destroy_animation_layout).getVisibility());
		// After 60 seconds in total the timer reads zero, both forms of the message are hidden and
		// the animation shows, but the viewer has not yet left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		assertEquals("00:00:00", text(viewer, R.id.timer_display));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.destroy_animation_layout).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.content).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.txtEncrypted).getVisibility());
		assertNull(shadowOf(viewer).getNextStartedActivity());

		// Two more seconds after the animation, the viewer returns to the mail list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		StandIn.next(viewer, MailListActivity.class);
	}

	@Test
	public void aSubjectWithMarkupCharactersKeepsTheBodyAndTheForwardBlock() throws Exception {
		String ann = StandIn.newAccount("ann");
		// The subject carries an ampersand and a less-than sign, and forward N blocks forwarding.
		post(StandIn.newAccount("bob"), ann, "Tom & Jerry <3", "N", "0");
		MessageViewer viewer = open(StandIn.login(ann), 1, 0);
		assertEquals("Subject: Tom & Jerry <3", text(viewer, R.id.subject));
		// The body is the subject inside the html wrapper with the characters kept as sent, so
		// markup in the subject changes neither the body nor the forward check.
		assertEquals("<html><body>Tom & Jerry <3</body></html>", body(viewer));
		assertNull(started(viewer, R.id.btn_forward));
	}

	@Test
	public void aMessageGoneFromTheServerSaysSoAndReturnsToTheList() throws Exception {
		String ann = StandIn.newAccount("ann");
		StandIn.send(StandIn.newAccount("bob"), ann, "Vanishing", "soon gone");
		MailListActivity list = StandIn.login(ann);
		ListView rows = mail(list, 1);
		// The id is taken from the list row before the deletions, so the row still points at it
		// afterwards.
		String id = ((Mail) rows.getAdapter().getItem(0)).getMsgid();
		String token = StandIn.token(ann);
		// The message is deleted twice through the server before the click, while the list on
		// screen still shows the row.
		StandIn.post("kmdeletemessage", "login", ann, "password", token, "msgid", id);
		StandIn.post("kmdeletemessage", "login", ann, "password", token, "msgid", id);

		// The click uses id 0, since only the position matters for which message opens.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		MessageViewer viewer = StandIn.next(list, MessageViewer.class);
		// The viewer returns to the list on its own and shows the not_exist toast.
		StandIn.next(viewer, MailListActivity.class);
		assertTrue(ShadowToast.showedToast(viewer.getString(R.string.not_exist)));
	}
}
