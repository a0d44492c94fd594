/*
 * Runs ComposeActivity, and AndroidExplorer for attaching, under Robolectric, and checks results
 * both on screen and through StandIn.post requests to the same endpoints the app calls. Helpers
 * build screens from the intents an activity started, wait with StandIn.until for asynchronous
 * work, and read reply XML with StandIn.tag and value. Tests share the MainActivity statics, so
 * clearState resets the ones the compose screen reads, and each test ends with StandIn.settle.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * ComposeActivity and AndroidExplorer against the mail server stand-in. Reply and forward start the
 * way MessageViewer does: the opened message's kmgetmessage reply fills the MainActivity.focus_message_*
 * statics, and ComposeActivity gets MessageViewer's extras (type, to_reply_msgid).
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeActivityTest {

	@Before
	public void clearState() {
		// No VoIP address pending, forwarding counted as allowed until a test loads a message, no
		// attachment reload pending, and no earlier connection error.
		MainActivity.mailFromVoip = null;
		MainActivity.focus_message_fwd_y_n = "Y";
		MainActivity.need_reload_attachment = false;
		MainActivity.connection_error = null;
	}

	// ---- helpers -------------------------------------------------------------------------------

	/** Builds the latest started screen of the given class (skipping later ones), as the app would. */
	private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
		// A one-slot array, because the lambda can capture only effectively final locals yet must
		// record the match.
		Intent[] found = new Intent[1];
		StandIn.until(() -> {
			Intent i;
			// Intents are taken from the queue in start order; non-matching ones ahead of the
			// match are dropped, and polling repeats until a match arrives.
			while (found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		// setup runs create, start and resume with the found intent.
		return Robolectric.buildActivity(screen, found[0]).setup();
	}

	/** Waits until the screen holds a message id and its progress dialog is closed. */
	private static void ready() {
		// A non-empty attachment_message_id shows the screen has its new message id; a closed
		// latest dialog shows the request's progress has ended.
		StandIn.until(() -> MainActivity.attachment_message_id != null && MainActivity.attachment_message_id.length() > 0
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The mail list's compose button, then the compose screen with its new message id. */
	private static ActivityController<ComposeActivity> compose(MailListActivity list) {
		list.findViewById(R.id.btn_compose).performClick();
		ActivityController<ComposeActivity> c = started(list, ComposeActivity.class);
		ready();
		return c;
	}

	/** Opens a message as MessageViewer does (kmgetmessage, decrypted) and starts ComposeActivity as it does. */
	private static ComposeActivity answer(MailListActivity list, String msgid, String type) throws Exception {
		// decrypted "Y" asks for the readable text that the viewer shows.
		String m = StandIn.post("kmgetmessage", "login", MainActivity.global_user_name, "password", MainActivity.global_password,
				"msgid", msgid, "decrypted", "Y");
		MainActivity.focus_message_id = StandIn.tag(m, "MSGID");
		// Subject and text go through value, so CDATA and entities match what an XML parser hands
		// the viewer.
		MainActivity.focus_message_subject = value(m, "MSGSUBJECT");
		MainActivity.focus_message_text = value(m, "MSGTEXT");
		MainActivity.focus_message_id_long = StandIn.tag(m, "MSGIDLONG");
		MainActivity.focus_message_sender = StandIn.tag(m, "MSGSENDER");
		MainActivity.focus_message_recipient = StandIn.tag(m, "MSGRECIPIENT");
		MainActivity.focus_message_cc = StandIn.tag(m, "MSGCC");
		MainActivity.focus_message_bcc = StandIn.tag(m, "MSGBCC");
		MainActivity.focus_message_date = StandIn.tag(m, "MSGDT");
		MainActivity.focus_message_fwd_y_n = StandIn.tag(m, "MSGFORWARD");
		Intent intent = new Intent(list, ComposeActivity.class).putExtra("type", type);
		// Both "reply" and "replyall" contain "reply", so both link the answer to the original;
		// "forward" gets no to_reply_msgid.
		if (type.contains("reply")) {
			intent.putExtra("to_reply_msgid", MainActivity.focus_message_id);
		}
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, intent).setup().get();
		ready();
		return c;
	}

	/** A reply element's text as an XML parser reads it (CDATA and entities resolved). */
	private static String value(String reply, String tag) {
		String v = StandIn.tag(reply, tag);
		if (v.startsWith("<![CDATA[")) {
			// Cuts the 9-character opener and the 3-character closer; e.g. "<![CDATA[hi]]>" gives
			// "hi".
			return v.substring(9, v.length() - 3);
		}
		// &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return v.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	/** The first message id in a mail list's rows. */
	private static String firstRow(MailListActivity list) {
		ListView mail = (ListView) list.findViewById(R.id.maillistview);
		// Waits for the list to load before reading row 0.
		StandIn.until(() -> mail.getAdapter().getCount() > 0);
		return ((Mail) mail.getAdapter().getItem(0)).getMsgid();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Send, then in the popup: auto-destroy choice, the disable-forwarding box, and its send button. */
	private static void send(ComposeActivity c, int destroyChoice, boolean disableForwarding) {
		c.findViewById(R.id.btn_send).performClick();
		// The popup is taken from the application's shadow, not the activity's.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = popup.getContentView();
		// The looper is drained so the popup's views are ready and the spinner's listener runs for
		// the new choice.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) v.findViewById(R.id.popupspinner)).setSelection(destroyChoice);
		shadowOf(Looper.getMainLooper()).idle();
		if (disableForwarding) {
			v.findViewById(R.id.disable_forwarding).performClick();
		}
		v.findViewById(R.id.finalsend).performClick();
	}

	private static void sent(Activity c) {
		// Sending counts as done once the sent_success toast appears.
		StandIn.until(() -> c.getString(R.string.sent_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A folder's list on the stand-in (0 Inbox, 1 Sent). */
	private static String folder(String user, String folder) throws Exception {
		return StandIn.post("kmlistmessages", "login", user, "password", StandIn.token(user), "folder", folder);
	}

	private static String message(String user, String msgid) throws Exception {
		return StandIn.post("kmgetmessage", "login", user, "password", StandIn.token(user), "msgid", msgid, "decrypted", "N");
	}

	private static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void awaitAlert(String message) {
		// Null checks, because while a request runs the latest alert may not exist yet or may have
		// no message.
		StandIn.until(() -> alert() != null && shadowOf(alert()).getMessage() != null
				&& message.equals(shadowOf(alert()).getMessage().toString()));
	}

	private static void awaitTitle(String title) {
		StandIn.until(() -> alert() != null && shadowOf(alert()).getTitle() != null
				&& title.equals(shadowOf(alert()).getTitle().toString()));
	}

	// ---- jobs ----------------------------------------------------------------------------------

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}

	@Test
	public void sendGoesToToCcAndBccWithTheAutoDestroyAndForwardingSettings() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		String carl = StandIn.newAccount("carl");
		String dan = StandIn.newAccount("dan");
		String eve = StandIn.newAccount("eve");
		MailListActivity list = StandIn.login(ann);
		ComposeActivity c = compose(list).get();

		// The Cc/Bcc button must make search_wrapper visible before those fields are used.
		c.findViewById(R.id.btn_cc_bcc).performClick();
		assertEquals(View.VISIBLE, c.findViewById(R.id.search_wrapper).getVisibility());
		// Two To addresses, typed with a comma and a space.
		type(c, R.id.to, bob + ", " + carl);
		// textSearchTerm is the Cc field.
		type(c, R.id.textSearchTerm, dan);
		type(c, R.id.bcc, eve);
		type(c, R.id.subject, "Quarterly plan");
		type(c, R.id.content, "Numbers attached soon.");
		// Auto-destroy choice 3, with forwarding disabled.
		send(c, 3, true);

		sent(c);
		// After sending, the compose screen starts the mail list.
		started(c, MailListActivity.class);
		// Every recipient, the Bcc one included, gets its own copy in its inbox.
		for (String who : new String[] { bob, carl, dan, eve }) {
			String inbox = folder(who, "0");
			assertEquals(who, "Quarterly plan", value(inbox, "MSGSUBJECT"));
			String m = message(who, StandIn.tag(inbox, "MSGID"));
			assertEquals("N", StandIn.tag(m, "MSGFORWARD"));
			assertEquals("60", StandIn.tag(m, "MSGAUTODESTROY"));
			// The server stores the To list comma-joined, without the typed space.
			assertEquals(bob + "," + carl, StandIn.tag(m, "MSGRECIPIENT"));
			assertEquals(dan, StandIn.tag(m, "MSGCC"));
			// Bcc reads blank for every recipient except the Bcc one, who sees only its own
			// address.
			assertEquals(who.equals(eve) ? eve : "", StandIn.tag(m, "MSGBCC"));
		}
		String sentBox = folder(ann, "1");
		assertEquals("Quarterly plan", value(sentBox, "MSGSUBJECT"));
		// The sender's Sent copy keeps the Bcc list.
		assertEquals(eve, StandIn.tag(sentBox, "MSGBCC"));
	}

	@Test
	public void replyAllFillsCcAndLinksTheReplyToTheOriginal() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		String carl = StandIn.newAccount("carl");
		// The original carries a Cc, so reply-all has someone to copy.
		StandIn.post("kmpostmessage", "login", bob, "password", StandIn.token(bob), "recipients", ann, "cc", carl, "bcc", "",
				"subject", "Budget", "msg", "<![CDATA[<html><body>Is 5k enough?</body></html>]]>", "forward", "Y");
		MailListActivity list = StandIn.login(ann);
		String original = firstRow(list);

		ComposeActivity c = answer(list, original, "replyall");
		// Reply-all puts the sender in To and the original's Cc in Cc, and prefixes the subject
		// with "Re:" and no space.
		assertEquals(bob, text(c, R.id.to));
		assertEquals(carl, text(c, R.id.textSearchTerm));
		assertEquals("Re:Budget", text(c, R.id.subject));
		send(c, 0, false);

		sent(c);
		// The reply's own id, read after sending.
		String reply = MainActivity.attachment_message_id;
		StandIn.until(() -> {
			try {
				// The original in the first inbox must come to carry the reply's id as
				// MSGANSWERID; folder throws checked exceptions, so they are wrapped for the
				// lambda.
				return reply.equals(StandIn.tag(folder(ann, "0"), "MSGANSWERID"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("Re:Budget", value(folder(carl, "0"), "MSGSUBJECT"));
		StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Every shown dialog is checked, so an older progress dialog left open also fails the
		// test.
		assertFalse("a progress dialog is left showing",
				ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		MailListActivity after = started(c, MailListActivity.class).get();
		ListView mail = (ListView) after.findViewById(R.id.maillistview);
		// The single row is the answered original.
		StandIn.until(() -> mail.getAdapter() != null && mail.getAdapter().getCount() == 1);
		ImageView badge = (ImageView) mail.getAdapter().getView(0, null, mail).findViewById(R.id.contact_badge);
		// Its badge must be the replied icon.
		assertEquals(R.drawable.ic_action_mark_as_read_light_reply, shadowOf(badge.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void forwardCopiesTheChosenOriginalAttachment() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		String carl = StandIn.newAccount("carl");
		String bobToken = StandIn.token(bob);
		// A fresh message id used as a draft, so two files can be attached before the post.
		String draft = StandIn.tag(StandIn.post("kmgetnewmsgid"), "MSGID");
		for (String name : new String[] { "plan.pdf", "photo.jpg" }) {
			// Each file's content is just its own name, Base64-encoded for the upload endpoint.
			StandIn.post("kmuploadfile", "login", bob, "password", bobToken, "msgid", draft, "filename", name,
					"filedata", Base64.getEncoder().encodeToString(name.getBytes("UTF-8")));
		}
		StandIn.post("kmpostmessage", "login", bob, "password", bobToken, "msgid", draft, "recipients", ann, "cc", "", "bcc", "",
				"subject", "Trip", "msg", "<![CDATA[<html><body>See files</body></html>]]>", "forward", "Y");
		MailListActivity list = StandIn.login(ann);

		ComposeActivity c = answer(list, firstRow(list), "forward");
		assertEquals("Fwd:Trip", text(c, R.id.subject));
		// Forward offers the original's files for copying; the list keeps upload order.
		c.findViewById(R.id.copy_attachment).performClick();
		awaitTitle(c.getString(R.string.select_file_to_copy));
		assertEquals(2, shadowOf(alert()).getItems().length);
		assertEquals("photo.jpg", shadowOf(alert()).getItems()[1].toString());
		shadowOf(alert()).clickOnItem(1);
		// The attachment label shows the copied file's name.
		StandIn.until(() -> "photo.jpg".equals(text(c, R.id.no_of_files_attached)));

		type(c, R.id.to, carl);
		send(c, 0, false);
		sent(c);
		String m = message(carl, StandIn.tag(folder(carl, "0"), "MSGID"));
		assertEquals("Fwd:Trip", value(m, "MSGSUBJECT"));
		assertEquals("photo.jpg", StandIn.tag(m, "FILENAME"));
		// Only the chosen file goes with the forward.
		assertEquals("1", StandIn.tag(m, "MSGFILES"));
	}

	@Test
	public void attachUploadsTheChosenFileAndRemoveDeletesIt() throws Exception {
		String ann = StandIn.newAccount("ann");
		File storage = Environment.getExternalStorageDirectory();
		// The file is written to the external storage root, where AndroidExplorer starts browsing.
		storage.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(storage, "notes.txt"))) {
			out.write("agenda".getBytes("UTF-8"));
		}
		MailListActivity list = StandIn.login(ann);
		ActivityController<ComposeActivity> controller = compose(list);
		ComposeActivity c = controller.get();
		String msgid = MainActivity.attachment_message_id;

		c.findViewById(R.id.btn_attach).performClick();
		AndroidExplorer explorer = started(c, AndroidExplorer.class).get();
		// The compose screen is paused and stopped while the browser is in front.
		controller.pause().stop();
		ListView files = explorer.getListView();
		int pos = -1;
		// Searches the labels for the file; folder labels end with "/", so none can match, and pos
		// stays -1 if the file is missing.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if ("notes.txt".equals(files.getAdapter().getItem(i))) {
				pos = i;
			}
		}
		files.performItemClick(files.getAdapter().getView(pos, null, files), pos, pos);
		// OK on the confirmation starts the upload.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The browser closes only after an OK answer.
		StandIn.until(explorer::isFinishing);
		// Bringing the compose screen back lets it reload its attachments, since the upload set
		// need_reload_attachment.
		controller.restart().resume();

		StandIn.until(() -> "notes.txt".equals(text(c, R.id.no_of_files_attached)));
		assertEquals("notes.txt", StandIn.tag(StandIn.post("kmlistfiles", "login", ann, "password", StandIn.token(ann), "msgid", msgid), "FILENAME"));
		c.findViewById(R.id.attachment_view_remove).performClick();
		awaitTitle(c.getString(R.string.select_file_to_delete));
		shadowOf(alert()).clickOnItem(0);
		// With no files, the label reads "0 " followed by the no_of_files_attached text.
		String none = "0 " + c.getString(R.string.no_of_files_attached);
		StandIn.until(() -> none.equals(text(c, R.id.no_of_files_attached)));
		assertEquals("0", StandIn.tag(StandIn.post("kmlistfiles", "login", ann, "password", StandIn.token(ann), "msgid", msgid), "FILESNUMBER"));
	}

	@Test
	public void backSavesTheDraftForTheNextComposeAndNoClearsIt() throws Exception {
		String ann = StandIn.newAccount("ann");
		MailListActivity list = StandIn.login(ann);
		ComposeActivity first = compose(list).get();
		first.findViewById(R.id.btn_cc_bcc).performClick();
		type(first, R.id.to, "bob@quickpost.example");
		type(first, R.id.textSearchTerm, "carl@quickpost.example");
		type(first, R.id.bcc, "dan@quickpost.example");
		type(first, R.id.subject, "Offsite");
		type(first, R.id.content, "Bring the slides.");
		first.findViewById(R.id.btn_back).performClick();
		awaitAlert(first.getString(R.string.draft_saved_delete_alert));
		// OK keeps the draft.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.until(first::isFinishing);

		ComposeActivity second = compose(list).get();
		assertEquals("bob@quickpost.example", text(second, R.id.to));
		assertEquals("carl@quickpost.example", text(second, R.id.textSearchTerm));
		assertEquals("dan@quickpost.example", text(second, R.id.bcc));
		assertEquals("Offsite", text(second, R.id.subject));
		// stored as Html.toHtml of the body, restored through Html.fromHtml: paragraph breaks follow
		assertEquals("Bring the slides.\n\n", text(second, R.id.content));
		second.findViewById(R.id.btn_back).performClick();
		awaitAlert(second.getString(R.string.draft_saved_delete_alert));
		// The negative answer discards the draft, so the next compose starts blank.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		ComposeActivity third = compose(list).get();
		assertEquals("", text(third, R.id.to));
		assertEquals("", text(third, R.id.subject));
		assertEquals("", text(third, R.id.content));
	}

	@Test
	public void addedContactIsSavedAndSuggestedWhileTypingInTo() throws Exception {
		String ann = StandIn.newAccount("ann");
		MailListActivity list = StandIn.login(ann);
		ComposeActivity c = compose(list).get();

		c.findViewById(R.id.addContact).performClick();
		// The add-contact dialog's view is a LinearLayout with the name field first and the email
		// field second.
		LinearLayout fields = (LinearLayout) shadowOf(alert()).getView();
		((EditText) fields.getChildAt(0)).setText("Zoe Park");
		((EditText) fields.getChildAt(1)).setText("zoe.park@quickpost.example");
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitAlert(c.getString(R.string.added_succesfully));
		// An empty search lists all contacts; the first entry must be the one just added.
		String contacts = StandIn.post("kmlistcontacts", "login", ann, "password", StandIn.token(ann), "search", "");
		assertEquals("zoe.park@quickpost.example", StandIn.tag(contacts, "EMAIL"));
		assertEquals("Zoe Park", StandIn.tag(contacts, "NAME"));

		AutoCompleteTextView to = (AutoCompleteTextView) c.findViewById(R.id.to);
		to.setText("z");
		// Suggestions load asynchronously; a single letter matches the one saved contact.
		StandIn.until(() -> to.getAdapter() != null && to.getAdapter().getCount() == 1);
		assertEquals("zoe.park@quickpost.example", to.getAdapter().getItem(0));
	}

	@Test
	public void typingInCcLeavesTheSuggestionsShownUnderToAsTheyAre() throws Exception {
		String ann = StandIn.newAccount("ann");
		String token = StandIn.token(ann);
		// Two contacts with different first letters, so each field's search has its own match.
		StandIn.post("kmaddcontact", "login", ann, "password", token, "name", "Zoe", "email", "zoe@zed.org");
		StandIn.post("kmaddcontact", "login", ann, "password", token, "name", "Bob", "email", "bob@bee.org");
		ComposeActivity c = compose(StandIn.login(ann)).get();
		AutoCompleteTextView to = (AutoCompleteTextView) c.findViewById(R.id.to);
		to.setText("z");
		StandIn.until(() -> to.getAdapter() != null && "zoe@zed.org".equals(to.getAdapter().getItem(0)));

		c.findViewById(R.id.btn_cc_bcc).performClick();
		List<Runnable> held = new ArrayList<>();
		// Holds the AsyncTasks started by typing in Cc, so they run only when the test says.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		type(c, R.id.textSearchTerm, "b");
		// Runs the first held task, the Cc search, before the executor is restored.
		held.remove(0).run();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The To suggestions must still hold the earlier result, not the Cc search's.
		assertEquals("zoe@zed.org", to.getAdapter().getItem(0));
	}

	/** The device's contacts provider, in tests only: e-mail rows in the projection asked for. */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// addRow needs exactly as many values as the projection has columns, so each query
			// must ask for five.
			MatrixCursor rows = new MatrixCursor(projection);
			rows.addRow(new Object[] { 1, "Pat Lee", 0, "Pat.Lee@example.org", 1 });
			// The first two rows hold one address in different letter case; the test below expects
			// them as a single entry.
			rows.addRow(new Object[] { 2, "Pat", 0, "pat.lee@example.org", 1 });
			rows.addRow(new Object[] { 3, "Sam Roe", 0, "sam.roe@example.org", 2 });
			return rows;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void deviceContactPickFillsTheFocusedField() throws Exception {
		// Registers DeviceContacts under the contacts authority, so the compose screen's contact
		// queries read its rows.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		String ann = StandIn.newAccount("ann");
		ComposeActivity c = compose(StandIn.login(ann)).get();
		c.findViewById(R.id.btn_cc_bcc).performClick();
		type(c, R.id.textSearchTerm, "first@example.org");
		// A pick goes into whichever field has focus, here Cc.
		c.findViewById(R.id.textSearchTerm).requestFocus();

		c.findViewById(R.id.btnViewContact).performClick();
		AlertDialog pick = alert();
		assertEquals(c.getString(R.string.contact_emails), shadowOf(pick).getTitle().toString());
		assertEquals(2, pick.getListView().getAdapter().getCount());
		assertEquals("sam.roe@example.org", pick.getListView().getAdapter().getItem(1));
		shadowOf(pick).clickOnItem(1);
		// The picked address is appended after a comma to the field's existing text.
		assertEquals("first@example.org,sam.roe@example.org", text(c, R.id.textSearchTerm));
		assertEquals("", text(c, R.id.to));
	}

	@Test
	public void startFromVoipLogsInAndComposesToThatAddress() throws Exception {
		String ann = StandIn.newAccount("ann");
		// a remembered login, as a VoIP start needs
		MainActivity.global_user_name = ann;
		MainActivity.global_password = StandIn.PASSWORD;
		MainActivity.remember_login = true;
		Intent voip = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("EMAIL_FROM_VOIP", "sip:bob@quickpost.example");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, voip).setup().get();

		// started drops non-matching intents ahead of its match, so this order expects
		// ComposeActivity to have been started before MailListActivity.
		ComposeActivity c = started(main, ComposeActivity.class).get();
		MailListActivity list = started(main, MailListActivity.class).get();
		assertEquals(ann, text(c, R.id.logged_in_as));
		assertEquals("bob@quickpost.example", text(c, R.id.to));
		ready();
		// Closing this compose leaves the list ready for a fresh one.
		c.finish();
		// the address is used once: a later compose from the list starts empty
		assertEquals("", text(compose(list).get(), R.id.to));
	}

	// ---- rules and error paths -----------------------------------------------------------------

	@Test
	public void wrongAddressShowsTheServersErrorAndSendsNothing() throws Exception {
		String ann = StandIn.newAccount("ann");
		MailListActivity list = StandIn.login(ann);
		ComposeActivity c = compose(list).get();
		type(c, R.id.to, "bob@quickpost.example, not-an-address");
		type(c, R.id.subject, "Hello");
		send(c, 0, false);

		// The server's error text is shown as received, starting with a line break.
		awaitAlert("\nRECIPIENT ADDRESS IS WRONG: not-an-address");
		assertNull(shadowOf(c).getNextStartedActivity());
		// The Sent folder holds no message, so its MSGID tag is null.
		assertNull(StandIn.tag(folder(ann, "1"), "MSGID"));
	}

	@Test
	public void aSendThatCannotReachTheServerIsNotShownAsSent() throws Exception {
		MailListActivity list = StandIn.login(StandIn.newAccount("ann"));
		ComposeActivity c = compose(list).get();
		type(c, R.id.to, "bob@quickpost.example");
		type(c, R.id.subject, "Hello");
		// the server can no longer be reached
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString("SERVERNAME", "localhost:1").commit();
		send(c, 0, false);

		// A failed connection shows sent_error, stays on the compose screen and shows no success
		// toast.
		awaitAlert(c.getString(R.string.sent_error));
		assertNull(shadowOf(c).getNextStartedActivity());
		assertFalse(ShadowToast.showedToast(c.getString(R.string.sent_success)));
	}

	@Test
	public void aSentMessagesScreenLeftBehindDoesNotLogOutLater() throws Exception {
		String bob = StandIn.newAccount("bob");
		ActivityController<ComposeActivity> controller = compose(StandIn.login(StandIn.newAccount("ann")));
		ComposeActivity c = controller.get();
		type(c, R.id.to, bob);
		type(c, R.id.subject, "Hello");
		send(c, 0, false);
		sent(c);
		assertEquals(MailListActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		// The compose screen is stopped, as it is behind the list it started.
		controller.pause().stop();

		// the idle logout of this screen would close it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.session_timeout_mins + 1));
		// Past the timeout, the stopped compose screen must still not be finishing.
		assertFalse(c.isFinishing());
	}

	@Test
	public void replyToAMessageWithForwardingDisabledKeepsToAndRefusesDraft() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.post("kmpostmessage", "login", bob, "password", StandIn.token(bob), "recipients", ann, "cc", "", "bcc", "",
				"subject", "Secret", "msg", "<![CDATA[<html><body>Only you</body></html>]]>", "forward", "N");
		MailListActivity list = StandIn.login(ann);

		ComposeActivity c = answer(list, firstRow(list), "reply");
		assertEquals(bob, text(c, R.id.to));
		// To stays locked to the sender.
		assertFalse(c.findViewById(R.id.to).isEnabled());
		c.findViewById(R.id.btn_save).performClick();
		// Saving is refused with the fwd_blocked_msg toast instead of storing a draft.
		assertEquals(c.getString(R.string.fwd_blocked_msg), ShadowToast.getTextOfLatestToast());
		c.findViewById(R.id.btn_cc_bcc).performClick();
		// Cc and Bcc stay hidden, so no one else can be added.
		assertEquals(View.GONE, c.findViewById(R.id.search_wrapper).getVisibility());
	}
}
