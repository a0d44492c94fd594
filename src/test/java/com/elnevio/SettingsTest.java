/*
 * Opens Settings from the mail list's options dialog and checks how it loads the profile, sends
 * each change and reads the replies. screen logs in, picks the sixth dialog item and builds the
 * started Settings with a controller. It then waits until the current language is shown, which
 * marks a loaded profile. click presses a view, waits for the alert that answers it and closes it
 * with OK. The profile values are static fields on MainActivity, shared with other screens, so
 * they are cleared before each test. The server side is read back through profile after changes.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the mail list's options dialog, against the mail server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Used as both the typed new password and the value the change-password parser must store.
	 */
	private static final String NEW_PASSWORD = "Other#2025y";

	@Before
	public void clearProfile() {
		MainActivity.alternate_email = "";
		MainActivity.sms_number = "";
		MainActivity.email_alert = "";
		MainActivity.email_reciept = "";
		MainActivity.sms_alert = "";
		MainActivity.sms_reciept = "";
		MainActivity.current_language = "";
		// connection_error is cleared along with the profile, so a failure from an earlier test is
		// not seen here.
		MainActivity.connection_error = null;
	}

	private static String profile(String user) {
		try {
			return StandIn.post("kmgetuserprofile", "login", user, "password", StandIn.token(user));
		} catch (Exception e) {
			// The checked exception becomes an AssertionError so that profile can be called inside
			// a StandIn.until condition.
			throw new AssertionError(e);
		}
	}

	private static void setOnStandIn(String user, String script, String key, String value) throws Exception {
		String reply = StandIn.post(script, "login", user, "password", StandIn.token(user), key, value);
		assertTrue(reply, reply.contains("OK"));
	}

	/** Logs in, picks the settings item of the mail list's options dialog and waits for the form and the language. */
	private static Settings open(String user) {
		return screen(StandIn.login(user)).get();
	}

	/** Opens the settings from the mail list; the controller takes the screen through its lifecycle. */
	private static ActivityController<Settings> screen(MailListActivity list) {
		list.findViewById(R.id.pagination).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		// The options click starts Settings asynchronously, so this waits until an intent is
		// queued before taking it.
		StandIn.until(() -> shadowOf(list).peekNextStartedActivity() != null);
		// A controller is returned instead of the activity, so a test can pause, stop and destroy
		// the screen itself.
		ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class, shadowOf(list).getNextStartedActivity()).setup();
		StandIn.until(() -> text(screen.get(), R.id.txt_current_lang).length() > 0);
		return screen;
	}

	private static String text(Settings settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	private static boolean checked(Settings settings, int id) {
		return ((CheckBox) settings.findViewById(id)).isChecked();
	}

	/** Clicks the view and returns the message of the alert that follows it (closed with OK). */
	private static String click(Settings settings, int id) {
		// The dialog shown before the click is kept, so that the wait below only accepts a new
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		settings.findViewById(id).performClick();
		StandIn.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs shown during the request are skipped. The wait ends at the first
			// new alert that is still showing.
			return d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Trimmed, because server errors can arrive with surrounding line breaks.
		String message = shadowOf(alert).getMessage().toString().trim();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return message;
	}

	private static void typePasswords(Settings settings, String old, String fresh, String repeat) {
		((TextView) settings.findViewById(R.id.old_password)).setText(old);
		((TextView) settings.findViewById(R.id.new_password)).setText(fresh);
		((TextView) settings.findViewById(R.id.repeat_new_password)).setText(repeat);
	}

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}

	@Test
	public void openingLoadsTheProfileIntoTheForm() throws Exception {
		String ann = StandIn.newAccount("ann");
		setOnStandIn(ann, "kmsetotheremail", "otheremail", "ann.home@example.org");
		setOnStandIn(ann, "kmsetsmsnumber", "smsnumber", "00393471234567");
		setOnStandIn(ann, "kmsetemailalert", "emailalert", "Y");
		setOnStandIn(ann, "kmsetsmsreceipt", "smsreceipt", "Y");

		Settings settings = open(ann);

		assertEquals("ann.home@example.org", text(settings, R.id.txtAlternateEmail));
		// The number was stored with two leading zeros, and the form shows it without them.
		assertEquals("393471234567", text(settings, R.id.textSmsNumber));
		assertTrue(checked(settings, R.id.CheckBoxEmailAlerts));
		assertFalse(checked(settings, R.id.CheckBoxEmailReciepts));
		assertFalse(checked(settings, R.id.CheckBoxSmsAlerts));
		assertTrue(checked(settings, R.id.CheckBoxSmsReciept));

		// A second account with an empty profile shows none of the first one's values.
		Settings bob = open(StandIn.newAccount("bob"));
		assertEquals("", text(bob, R.id.txtAlternateEmail));
		assertEquals("", text(bob, R.id.textSmsNumber));
		assertFalse(checked(bob, R.id.CheckBoxEmailAlerts));
		assertFalse(checked(bob, R.id.CheckBoxSmsReciept));
	}

	@Test
	public void changedEmailSmsAndSubscriptionReachTheStandInAndShowAgain() throws Exception {
		String ann = StandIn.newAccount("ann");
		Settings settings = open(ann);

		((TextView) settings.findViewById(R.id.txtAlternateEmail)).setText("ann.home@example.org");
		assertEquals(settings.getString(R.string.othermail_change_success), click(settings, R.id.btnChangeEmail));
		((TextView) settings.findViewById(R.id.textSmsNumber)).setText("393471234567");
		assertEquals(settings.getString(R.string.smsno_change_success), click(settings, R.id.btnChangeSms));
		settings.findViewById(R.id.btnSubscribe).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.alternate_email_alerts_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The subscription is sent after the dialog closes, so this polls the server profile until
		// EMAILALERT is Y.
		StandIn.until(() -> profile(ann).contains("<EMAILALERT>Y</EMAILALERT>"));

		String held = profile(ann);
		assertTrue(held, held.contains("<OTHEREMAIL>ann.home@example.org</OTHEREMAIL>"));
		assertTrue(held, held.contains("<SMSNUMBER>393471234567</SMSNUMBER>"));
		// The statics are cleared before reopening, so the values shown next can only come from
		// the server.
		clearProfile();
		Settings again = open(ann);
		assertEquals("ann.home@example.org", text(again, R.id.txtAlternateEmail));
		assertEquals("393471234567", text(again, R.id.textSmsNumber));
		assertTrue(checked(again, R.id.CheckBoxEmailAlerts));
	}

	@Test
	public void theFourBoxesSetTheirFlags() throws Exception {
		String ann = StandIn.newAccount("ann");
		setOnStandIn(ann, "kmsetotheremail", "otheremail", "ann.home@example.org");
		setOnStandIn(ann, "kmsetsmsnumber", "smsnumber", "00393471234567");
		Settings settings = open(ann);

		String success = settings.getString(R.string.othermail_subscribe_success);
		// Every box answers with the same success message, and all four flags end as Y on the
		// server.
		assertEquals(success, click(settings, R.id.CheckBoxEmailAlerts));
		assertEquals(success, click(settings, R.id.CheckBoxEmailReciepts));
		assertEquals(success, click(settings, R.id.CheckBoxSmsAlerts));
		assertEquals(success, click(settings, R.id.CheckBoxSmsReciept));

		String held = profile(ann);
		for (String flag : new String[] {"EMAILALERT", "EMAILRECEIPT", "SMSALERT", "SMSRECEIPT"}) {
			assertEquals(held, "Y", StandIn.tag(held, flag));
		}
	}

	@Test
	public void aRefusedToggleShowsOnlyItsOwnError() throws Exception {
		String ann = StandIn.newAccount("ann");
		Settings settings = open(ann);

		// With no SMS number the server refuses, and its error text is shown as is. The clicks
		// alternate between that error and success, and SMSALERT stays N.
		assertEquals("SMS NUMBER HAS NOT BEEN SET", click(settings, R.id.CheckBoxSmsAlerts));
		assertEquals(settings.getString(R.string.othermail_subscribe_success), click(settings, R.id.CheckBoxSmsAlerts));
		assertEquals("SMS NUMBER HAS NOT BEEN SET", click(settings, R.id.CheckBoxSmsAlerts));
		assertEquals("N", StandIn.tag(profile(ann), "SMSALERT"));
	}

	@Test
	public void aFailedRequestIsNoSuccessAndItsAlertDoesNotComeBack() throws Exception {
		String ann = StandIn.newAccount("ann");
		setOnStandIn(ann, "kmsetotheremail", "otheremail", "ann.home@example.org");
		Settings settings = open(ann);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		String server = prefs.getString("SERVERNAME", "");

		// Pointing SERVERNAME at a port where nothing answers makes the next three requests fail.
		prefs.edit().putString("SERVERNAME", "localhost:1").commit(); // nothing answers there
		assertNotEquals(settings.getString(R.string.othermail_change_success), click(settings, R.id.btnChangeEmail));
		assertNotEquals(settings.getString(R.string.smsno_change_success), click(settings, R.id.btnChangeSms));
		assertNotEquals(settings.getString(R.string.othermail_subscribe_success), click(settings, R.id.CheckBoxEmailAlerts));

		prefs.edit().putString("SERVERNAME", server).commit();
		// Only the dialogs shown after this index belong to the successful request below.
		int shown = ShadowDialog.getShownDialogs().size();
		assertEquals(settings.getString(R.string.othermail_subscribe_success), click(settings, R.id.CheckBoxEmailReciepts));
		List<Dialog> after = ShadowDialog.getShownDialogs();
		for (Dialog d : after.subList(shown, after.size())) {
			// None of the new dialogs may be the no-internet alert, so an alert from an earlier
			// failure does not show up with a later success.
			assertNotEquals(settings.getString(R.string.nointernetlongmsg), String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
	}

	@Test
	public void indentedRepliesReadAsCompactOnes() throws Exception {
		Settings settings = open(StandIn.newAccount("ann"));

		// Each parser is fed indented XML and must give the same values as from compact XML.
		settings.parseInputStream_getuserprofile(reply("<ANSWER>OK</ANSWER>\n  <EMAILALERT>Y</EMAILALERT>\n  "
				+ "<OTHEREMAIL>ann.home@example.org</OTHEREMAIL>\n  <SMSNUMBER>393471234567</SMSNUMBER>"));
		assertEquals("Y", MainActivity.email_alert);
		assertEquals("ann.home@example.org", MainActivity.alternate_email);
		assertEquals("393471234567", MainActivity.sms_number);
		settings.parseInputStream_change_pass(reply("<ANSWER>OK</ANSWER>"), NEW_PASSWORD);
		// A password change answered OK stores the new password passed in, not one read from the
		// reply.
		assertEquals(NEW_PASSWORD, MainActivity.global_password);
		settings.parseInputStream_subscribe_email(reply("<ANSWER>KO</ANSWER>\n  <ERROR>SMS NUMBER HAS NOT BEEN SET</ERROR>"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("KO", prefs.getString("EMAILSETANSWER", ""));
		// A refused subscription stores KO and the ERROR text with a line break before it.
		assertEquals("\nSMS NUMBER HAS NOT BEEN SET", prefs.getString("EMAILSET_ERROR", ""));
	}

	private static InputStream reply(String inner) {
		// Wraps the inner tags in the RESULTS element with an XML declaration and indentation on
		// each line.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<RESULTS>\n  " + inner + "\n</RESULTS>\n";
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void aClosedScreenDoesNotLogOutTheUserWhoGoesOnInTheMailList() throws Exception {
		MailListActivity list = StandIn.login(StandIn.newAccount("ann"));
		ActivityController<Settings> screen = screen(list);
		screen.get().findViewById(R.id.btn_back).performClick();
		screen.pause().stop().destroy();

		// The list is idle for one minute less than session_timeout_mins, then touched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.session_timeout_mins - 1));
		list.onUserInteraction();
		// Two more minutes pass the timeout counted from when the settings screen closed. The list
		// must still start no login screen, so the closed screen leaves no logout pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void changedPasswordIsTakenByTheNextLogin() throws Exception {
		String ann = StandIn.newAccount("ann");
		Settings settings = open(ann);

		settings.findViewById(R.id.Changepass).performClick();
		// The old password is the one every StandIn account starts with.
		typePasswords(settings, StandIn.PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
		assertEquals(settings.getString(R.string.password_change_success), click(settings, R.id.btn_change_pass_submit));
		// A successful change hides the change-password form again.
		assertEquals(View.GONE, settings.findViewById(R.id.Changepass_layout).getVisibility());

		// Typing the new password on the login screen must lead to the mail list.
		StandIn.next(StandIn.typeLogin(ann, NEW_PASSWORD), MailListActivity.class);
	}

	@Test
	public void passwordChangeRefusesEmptyDifferingAndWrongOldPasswords() throws Exception {
		String ann = StandIn.newAccount("ann");
		Settings settings = open(ann);
		settings.findViewById(R.id.Changepass).performClick();

		typePasswords(settings, StandIn.PASSWORD, "", "");
		// An empty new password is caught before sending.
		assertEquals(settings.getString(R.string.fields_not_filled), click(settings, R.id.btn_change_pass_submit));
		typePasswords(settings, StandIn.PASSWORD, NEW_PASSWORD, "Other#2025z");
		assertEquals(settings.getString(R.string.passwords_dont_match), click(settings, R.id.btn_change_pass_submit));
		typePasswords(settings, "Wrong#2024x", NEW_PASSWORD, NEW_PASSWORD);
		assertEquals(settings.getString(R.string.oldpassword_not_correct), click(settings, R.id.btn_change_pass_submit));

		// After the three refused changes, the original password still authenticates.
		assertTrue(StandIn.post("kmauthenticate", "login", ann, "password", StandIn.PASSWORD).contains("<ANSWER>OK</ANSWER>"));
	}

	@Test
	public void showsTheLanguageTheAccountRegisteredWith() throws Exception {
		String carlo = "carlo" + System.nanoTime() % 100000000 + "@quickpost.example";
		// The account is created with language IT, so Settings must show the Italian option name,
		// not the app's own language.
		assertTrue(StandIn.post("kmnewaccount", "login", carlo, "password", StandIn.PASSWORD, "language", "IT", "timezone", "1",
				"otheremail", "").contains("OK"));

		Settings settings = open(carlo);

		assertEquals(settings.getString(R.string.select_language_options_italian), text(settings, R.id.txt_current_lang));
	}

	@Test
	public void subscribeAndHistoryOpenTheUnpaidBillingScreens() throws Exception {
		Settings settings = open(StandIn.newAccount("ann"));

		settings.findViewById(R.id.subscribe).performClick();
		PurchaseOneItem purchase = StandIn.next(settings, PurchaseOneItem.class);
		AlertDialog unpaid = ShadowAlertDialog.getLatestAlertDialog();
		// With no in-app billing available, the purchase screen shows only the not-installed
		// alert, and OK finishes it.
		assertEquals(purchase.getString(R.string.msg_iap_is_not_installed), shadowOf(unpaid).getMessage().toString());
		unpaid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.until(purchase::isFinishing);

		settings.findViewById(R.id.subscription_history).performClick();
		ItemsInboxList history = StandIn.next(settings, ItemsInboxList.class);
		// The history of an account that never paid is empty and shows the no-data text.
		assertEquals(0, ((ListView) history.findViewById(R.id.itemInboxList)).getAdapter().getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.noDataText).getVisibility());
	}

	@Test
	public void backMailListComposeAndFolderButtonsOpenTheirScreens() throws Exception {
		Settings settings = open(StandIn.newAccount("ann"));

		// Each row pairs a button id with the activity class its click must start.
		Object[][] buttons = {{R.id.btn_msglist, MailListActivity.class}, {R.id.btn_compose, ComposeActivity.class},
				{R.id.btn_folderlist, FolderListActivity.class}};
		for (Object[] b : buttons) {
			settings.findViewById((Integer) b[0]).performClick();
			assertEquals(((Class<?>) b[1]).getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		}
		settings.findViewById(R.id.btn_back).performClick();
		assertTrue(settings.isFinishing());
	}
}
