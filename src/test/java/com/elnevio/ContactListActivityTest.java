/*
 * Drives ContactListActivity end to end under Robolectric. Each test creates an account through
 * StandIn, seeds contacts with direct posts, opens the screen through the mail list's options
 * dialog, then acts on rows and dialogs. Results are read back from the ListView adapter and from
 * the server's own kmlistcontacts reply. The helpers run in a fixed order: open, then shows to
 * wait for the rows, then rowOption or add_contact to raise a form, then save or alertAfter to
 * confirm the alert that follows. Later tests point the screen's SERVERNAME preference at a closed
 * port or at a local HTTPS server with scripted replies, and the last one checks that leaving the
 * screen ends its idle timeout.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The contact list, opened from the mail list's options dialog, against the mail server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

	/**
	 * MainActivity keeps the focused contact in static fields that outlive each activity, so they
	 * are reset before every test to keep one test's selection from carrying into the next.
	 */
	@Before
	public void clearFocus() {
		MainActivity.focus_contact_email = null;
		MainActivity.focus_contact_name = null;
	}

	/**
	 * Creates the contact on the server directly, bypassing the screen, and fails with the raw
	 * reply as the message unless that reply contains OK.
	 */
	private static void addOnStandIn(String user, String name, String email) throws Exception {
		String reply = StandIn.post("kmaddcontact", "login", user, "password", StandIn.token(user), "email", email, "name", name);
		assertTrue(reply, reply.contains("OK"));
	}

	/** Logs in, opens the options dialog of the mail list and picks the contacts item. */
	private static ContactListActivity open(String user) {
		MailListActivity list = StandIn.login(user);
		list.findViewById(R.id.pagination).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		return StandIn.next(list, ContactListActivity.class);
	}

	/**
	 * Builds every row fresh through the adapter and reads one TextView from it. A null adapter
	 * gives an empty list, so waiting for zero names is met by a screen that has not loaded yet as
	 * well as by an empty one.
	 */
	private static List<String> column(ListView lv, int id) {
		List<String> out = new ArrayList<>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
		}
		return out;
	}

	/** Waits until the list shows these names, in order. */
	private static ListView shows(ContactListActivity contacts, String... names) {
		ListView lv = (ListView) contacts.findViewById(R.id.folderlistview);
		// The whole column is compared in order, so extra, missing or reordered rows all keep the
		// wait going.
		StandIn.until(() -> Arrays.asList(names).equals(column(lv, R.id.contact_name)));
		return lv;
	}

	/** Taps a row and picks an item of the options dialog it opens. */
	private static void rowOption(ListView lv, int row, int option) {
		// Passing the row's own view, with its position as the id, mimics a tap that opens the
		// row's options dialog. In the tests below, option 0 edits, 1 deletes and 2 sends an
		// email.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	private static EditText field(int index) {
		// The form's view is a LinearLayout whose children are the input fields: index 0 is the
		// name and index 1 is the email, as save fills them.
		return (EditText) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(index);
	}

	/** Fills the open contact form, presses Ok and returns the message of the alert that follows (closed with OK). */
	private static String save(String name, String email) {
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		field(0).setText(name);
		field(1).setText(email);
		// The result alert is not read here but awaited by alertAfter, since it appears only after
		// the request returns.
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return alertAfter(form);
	}

	private static String alertAfter(AlertDialog before) {
		// Waits for a dialog that is newer than the one passed in, is not a ProgressDialog and is
		// showing. Without the ProgressDialog check, a progress dialog raised in between would be
		// taken for the result.
		StandIn.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Closing the alert first leaves no dialog open for the next step, and the shadow still
		// returns its message afterwards.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return shadowOf(alert).getMessage().toString();
	}

	@After
	public void settle() throws Exception {
		// Runs after every test, including a failed one.
		StandIn.settle();
	}

	@Test
	public void listsTheContactsAndSearchListsTheMatchingOnes() throws Exception {
		String ann = StandIn.newAccount("ann");
		addOnStandIn(ann, "Dario Rossi", "dario@quickpost.example");
		addOnStandIn(ann, "Carla Bianchi", "carla@quickpost.example");

		ContactListActivity contacts = open(ann);
		// Carla is listed before Dario although Dario was added first, so the order comes from the
		// screen or the server and not from insertion.
		ListView lv = shows(contacts, "Carla Bianchi", "Dario Rossi");
		assertEquals(Arrays.asList("carla@quickpost.example", "dario@quickpost.example"), column(lv, R.id.contact_email));

		// Tapping the search icon must reveal the search row before the term field and SearchBtn
		// are used.
		contacts.findViewById(R.id.contact_search).performClick();
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.search_wrapper).getVisibility());
		EditText term = (EditText) contacts.findViewById(R.id.textSearchTerm);
		term.requestFocus();
		term.setText("dario");
		contacts.findViewById(R.id.SearchBtn).performClick();
		shows(contacts, "Dario Rossi");
	}

	@Test
	public void addEditAndDeleteAContact() throws Exception {
		String ann = StandIn.newAccount("ann");
		addOnStandIn(ann, "Dario Rossi", "dario@quickpost.example");
		ContactListActivity contacts = open(ann);
		ListView lv = shows(contacts, "Dario Rossi");

		contacts.findViewById(R.id.add_contact).performClick();
		// The add form starts empty. The text of the follow-up alert must be the success string.
		assertEquals(contacts.getString(R.string.added_succesfully), save("Carla Bianchi", "carla@quickpost.example"));
		shows(contacts, "Carla Bianchi", "Dario Rossi");

		// Option 0 on row 0 opens the same form, prefilled with Carla's values. Saving a new name
		// with the same email replaces that row instead of adding a second one, and the edit
		// reports the same string as an add.
		rowOption(lv, 0, 0);
		assertEquals("Carla Bianchi", field(0).getText().toString());
		assertEquals("carla@quickpost.example", field(1).getText().toString());
		assertEquals(contacts.getString(R.string.added_succesfully), save("Carla Verdi", "carla@quickpost.example"));
		shows(contacts, "Carla Verdi", "Dario Rossi");

		// The latest dialog is captured before deleting so that alertAfter waits for one created
		// after it. A delete raises no form, so save does not apply here.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		rowOption(lv, 1, 1);
		assertEquals(contacts.getString(R.string.deleted_succesfully), alertAfter(before));
		shows(contacts, "Carla Verdi");
		// An empty search on the server proves the delete reached it and did not only change the
		// screen. The substring drops whatever comes before RESULTS in the reply.
		String held = StandIn.post("kmlistcontacts", "login", ann, "password", StandIn.token(ann), "search", "");
		assertEquals("<RESULTS><CONTACT><EMAIL>carla@quickpost.example</EMAIL><NAME>Carla Verdi</NAME></CONTACT></RESULTS>",
				held.substring(held.indexOf("<RESULTS>")));

		before = ShadowAlertDialog.getLatestAlertDialog();
		rowOption(lv, 0, 1);
		assertEquals(contacts.getString(R.string.deleted_succesfully), alertAfter(before));
		// With no names given, this wait also passes while the adapter is null, because column
		// then returns an empty list.
		shows(contacts);
	}

	@Test
	public void sendEmailOpensComposeToTheContact() throws Exception {
		String ann = StandIn.newAccount("ann");
		addOnStandIn(ann, "Dario Rossi", "dario@quickpost.example");
		ContactListActivity contacts = open(ann);

		// Option 2 leaves the screen for ComposeActivity, and the address travels in the
		// contact_email extra.
		rowOption(shows(contacts, "Dario Rossi"), 0, 2);
		Intent compose = shadowOf(contacts).getNextStartedActivity();
		assertEquals(ComposeActivity.class.getName(), compose.getComponent().getClassName());
		assertEquals("dario@quickpost.example", compose.getStringExtra("contact_email"));
	}

	@Test
	public void aRefusedContactShowsTheStandInsError() throws Exception {
		String ann = StandIn.newAccount("ann");
		ContactListActivity contacts = open(ann);

		contacts.findViewById(R.id.add_contact).performClick();
		// The bad address is refused, and the alert carries the server's error text unchanged.
		assertEquals("EMAIL ADDRESS IS WRONG", save("Nobody", "not-an-address"));
		// The regex strips the XML declaration so that only the RESULTS element is compared, and
		// an empty element shows nothing was stored.
		assertEquals("<RESULTS></RESULTS>", StandIn.post("kmlistcontacts", "login", ann, "password", StandIn.token(ann), "search", "")
				.replaceAll("<\\?xml.*\\?>", ""));
	}

	// ---- failed requests, other reply shapes, leaving ---------------------------------------------

	/** Points the screen's requests at another server (host:port). */
	private static void server(ContactListActivity contacts, String host) {
		// commit writes synchronously, so the very next request already reads the new host.
		PreferenceManager.getDefaultSharedPreferences(contacts).edit().putString("SERVERNAME", host).commit();
	}

	/** A local HTTPS server with the stand-in's certificate that answers each script with its reply, or 500. */
	private static HttpsServer replying(Map<String, String> replies) throws Exception {
		char[] pass = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// server.p12 is looked up in the same directory as the file named by the
		// javax.net.ssl.trustStore property. If that property is unset, new File(null) throws
		// NullPointerException.
		try (InputStream in = new FileInputStream(new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParent(), "server.p12"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which tests read back through
		// getAddress().getPort(). A backlog of 0 uses the system default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", x -> {
			// The request body is read fully and discarded, because only the path chooses the
			// reply.
			x.getRequestBody().readAllBytes();
			// The path without its leading slash is the map key, so /kmaddcontact.php looks up
			// kmaddcontact.php. Unknown paths get 500, and so does every path when the map is
			// empty.
			String reply = replies.get(x.getRequestURI().getPath().substring(1));
			byte[] body = (reply == null ? "Internal Server Error" : reply).getBytes("UTF-8");
			x.sendResponseHeaders(reply == null ? 500 : 200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		return server;
	}

	@Test
	public void failedAddsAndDeletesSayCannotConnect() throws Exception {
		String ann = StandIn.newAccount("ann");
		addOnStandIn(ann, "Dario Rossi", "dario@quickpost.example");
		ContactListActivity contacts = open(ann);
		ListView lv = shows(contacts, "Dario Rossi");
		String cannot = contacts.getString(R.string.nointernetlongmsg);

		// Nothing answers on localhost port 1, so the connection itself fails. The second half
		// then covers a server that answers every request with 500, and both cases must show
		// nointernetlongmsg.
		server(contacts, "localhost:1");
		contacts.findViewById(R.id.add_contact).performClick();
		assertEquals(cannot, save("Carla Bianchi", "carla@quickpost.example"));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		rowOption(lv, 0, 1);
		assertEquals(cannot, alertAfter(before));

		HttpsServer failing = replying(Map.of());
		try {
			server(contacts, "localhost:" + failing.getAddress().getPort());
			contacts.findViewById(R.id.add_contact).performClick();
			assertEquals(cannot, save("Carla Bianchi", "carla@quickpost.example"));
			before = ShadowAlertDialog.getLatestAlertDialog();
			rowOption(lv, 0, 1);
			assertEquals(cannot, alertAfter(before));
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			failing.stop(0);
		}
	}

	@Test
	public void indentedRepliesReadAsCompactOnes() throws Exception {
		String ann = StandIn.newAccount("ann");
		addOnStandIn(ann, "Dario Rossi", "dario@quickpost.example");
		ContactListActivity contacts = open(ann);
		ListView lv = shows(contacts, "Dario Rossi");
		// head is the shared start of the KO replies, with a newline and two-space indentation
		// between elements.
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RESULTS>\n  <ANSWER>KO</ANSWER>\n  <ERROR>";
		HttpsServer indenting = replying(Map.of(
				"kmlistcontacts.php", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RESULTS>\n"
						+ "  <CONTACT>\n    <EMAIL>carla@quickpost.example</EMAIL>\n    <NAME>Carla Bianchi</NAME>\n  </CONTACT>\n"
						+ "  <CONTACT>\n    <EMAIL>dario@quickpost.example</EMAIL>\n    <NAME>Dario Rossi</NAME>\n  </CONTACT>\n</RESULTS>\n",
				"kmaddcontact.php", head + "EMAIL ADDRESS IS WRONG</ERROR>\n</RESULTS>\n",
				"kmdeletecontact.php", head + "CONTACT NOT FOUND</ERROR>\n</RESULTS>\n"));
		try {
			server(contacts, "localhost:" + indenting.getAddress().getPort());
			// Opening the search row and pressing SearchBtn with an empty term makes the screen
			// request the full list again, this time from the redirected server.
			contacts.findViewById(R.id.contact_search).performClick();
			contacts.findViewById(R.id.SearchBtn).performClick();
			shows(contacts, "Carla Bianchi", "Dario Rossi");
			assertEquals(Arrays.asList("carla@quickpost.example", "dario@quickpost.example"), column(lv, R.id.contact_email));

			contacts.findViewById(R.id.add_contact).performClick();
			// This is the same text the compact reply gave in
			// aRefusedContactShowsTheStandInsError, so the whitespace between elements does not
			// change what is read.
			assertEquals("EMAIL ADDRESS IS WRONG", save("Nobody", "not-an-address"));
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			rowOption(lv, 0, 1);
			assertEquals("CONTACT NOT FOUND", alertAfter(before));
		} finally {
			indenting.stop(0);
		}
	}

	@Test
	public void leavingWithTheBackButtonEndsTheIdleTimeout() throws Exception {
		MailListActivity list = StandIn.login(StandIn.newAccount("ann"));
		list.findViewById(R.id.pagination).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		// The screen is built from the intent the mail list started, so the controller drives its
		// lifecycle, and setup takes it through create, start and resume.
		ActivityController<ContactListActivity> screen = Robolectric.buildActivity(ContactListActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		ContactListActivity contacts = screen.get();

		contacts.findViewById(R.id.btn_back).performClick();
		// Pausing, stopping and destroying through the controller plays out what leaving does to
		// the activity.
		screen.pause().stop().destroy();
		assertEquals(MailListActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
		// The user goes on in the mail list, whose own countdown restarts halfway.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.session_timeout_mins / 2));
		list.onUserInteraction();
		// Two idles of session_timeout_mins / 2 plus 5 minutes pass after leaving, which is more
		// than a full timeout. With 30 that is 15 + 20 = 35. With an odd 25, integer division
		// gives 12 + 17 = 29, still past 25.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.session_timeout_mins / 2 + 5));
		// No activity started from the contacts screen means its own timeout did not fire after it
		// was destroyed.
		assertNull(shadowOf(contacts).getNextStartedActivity());
	}
}
