/*
 * Registers accounts through RegistrationActivity, opened from MainActivity's manual setup button,
 * and checks the replies and the screens that follow. fill types the four fields and presses
 * register. The tests then read the alert it raises, or wait for the success alert and the mail
 * list. Each new user name ends in a number from System.nanoTime, so repeated runs against the
 * same server get new names. The two reply parsers are also fed indented XML directly.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration from MainActivity against the stand-in: kmnewaccount, then login, time zone and the Inbox. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/**
	 * The login fields are static on MainActivity. They are cleared so a registration never starts
	 * with a user left by an earlier test.
	 */
	@Before
	public void clearSession() {
		MainActivity.global_user_name = null;
		MainActivity.global_password = null;
		MainActivity.remember_login = false;
	}

	private static RegistrationActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Button) main.findViewById(R.id.manual_setup)).performClick();
		return StandIn.next(main, RegistrationActivity.class);
	}

	private static EditText field(RegistrationActivity reg, int id) {
		return (EditText) reg.findViewById(id);
	}

	private static void fill(RegistrationActivity reg, String user, String password, String password2, String other) {
		field(reg, R.id.user_name).setText(user);
		field(reg, R.id.password).setText(password);
		field(reg, R.id.password2).setText(password2);
		field(reg, R.id.other_email).setText(other);
		((Button) reg.findViewById(R.id.register)).performClick();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}

	@Test
	public void registerWithAGeneratedPasswordOpensTheNewInbox() throws Exception {
		RegistrationActivity reg = open();
		EditText password = field(reg, R.id.password);
		TextView strength = (TextView) reg.findViewById(R.id.password_strength);
		// "abc" rates low and "Abcdef1" rates medium, so the strength label follows each change of
		// the password field.
		password.setText("abc");
		assertEquals(reg.getString(R.string.pwd_strength_low), strength.getText().toString());
		password.setText("Abcdef1");
		assertEquals(reg.getString(R.string.pwd_strength_medium), strength.getText().toString());

		((Button) reg.findViewById(R.id.generate)).performClick();
		String generated = password.getText().toString();
		// The generated password rates high and is also copied into the repeat field.
		assertEquals(reg.getString(R.string.pwd_strength_high), strength.getText().toString());
		assertEquals(generated, field(reg, R.id.password2).getText().toString());
		CheckBox show = (CheckBox) reg.findViewById(R.id.pwd_showhide);
		// The first click shows both passwords as plain text. The second masks them again, which
		// is checked on the repeat field.
		show.performClick();
		assertSame(HideReturnsTransformationMethod.getInstance(), password.getTransformationMethod());
		show.performClick();
		assertSame(PasswordTransformationMethod.getInstance(), field(reg, R.id.password2).getTransformationMethod());

		// System.nanoTime modulo 100000000 gives up to eight digits, enough to keep names apart
		// between runs.
		String user = "rita" + System.nanoTime() % 100000000 + "@quickpost.example";
		TimeZone home = TimeZone.getDefault();
		// The registration sends the phone's time zone, so the default is set to GMT+04:00 here
		// and restored in the finally block whatever fails.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+04:00"));
		try {
			fill(reg, user, generated, generated, "");
			StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& reg.getString(R.string.registration_success).equals(message()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			MailListActivity list = StandIn.next(reg, MailListActivity.class);
			// The list opened after the success alert shows the new user as logged in.
			assertEquals(user, ((TextView) list.findViewById(R.id.logged_in_as)).getText().toString());
		} finally {
			TimeZone.setDefault(home);
		}
		assertEquals("OK", StandIn.tag(StandIn.post("kmauthenticate", "login", user, "password", generated), "ANSWER"));
		// The account's mail is dated in the phone's time zone, UTC+4.
		StandIn.send(StandIn.newAccount("bob"), user, "Welcome", "Hello Rita");
		String dated = StandIn.tag(StandIn.post("kmlistmessages", "login", user, "password", generated, "folder", "0"), "MSGDT");
		// MSGDT is read as a local date-time and compared with the current time at UTC+4. For a
		// mail dated now in that zone the difference is 0 minutes, and anything under 2 passes.
		long off = Duration.between(LocalDateTime.now(ZoneOffset.ofHours(4)), LocalDateTime.parse(dated.replace(' ', 'T'))).toMinutes();
		assertTrue(dated, Math.abs(off) < 2);
	}

	@Test
	public void mistakesTheAppChecksAreReportedAndNothingIsSent() throws Exception {
		RegistrationActivity reg = open();
		String user = "sam" + System.nanoTime() % 100000000 + "@quickpost.example";

		fill(reg, user, StandIn.PASSWORD, "Other#2024x", "");
		assertEquals(reg.getString(R.string.passwords_dont_match), message());
		// Only the case differs, so the comparison of the two passwords is case sensitive.
		fill(reg, user, StandIn.PASSWORD, StandIn.PASSWORD.toUpperCase(), "");
		assertEquals(reg.getString(R.string.passwords_dont_match), message());
		// An alternate address without an @ is refused before sending.
		fill(reg, user, StandIn.PASSWORD, StandIn.PASSWORD, "sam.at.home");
		assertEquals(reg.getString(R.string.alternate_email_not_valid), message());
		// A medium-strength password is refused with the strength message even when both fields
		// match.
		fill(reg, user, "Abcdef1", "Abcdef1", "");
		assertEquals(reg.getString(R.string.pwd_strength_message), message());

		// Authentication answers KO, so none of the four attempts created the account.
		assertEquals("KO", StandIn.tag(StandIn.post("kmauthenticate", "login", user, "password", "Abcdef1"), "ANSWER"));
	}

	@Test
	public void indentedRegistrationAndLoginRepliesAreRead() throws Exception {
		RegistrationActivity reg = open();
		// Replies with line breaks and indentation around ANSWER must be read as if they were
		// compact.
		reg.parseInputStream(new ByteArrayInputStream("<RESULTS>\n  <ANSWER>OK</ANSWER>\n</RESULTS>".getBytes("UTF-8")));
		reg.parseInputStreamforLogin(new ByteArrayInputStream(("<RESULTS>\n  <ANSWER>OK</ANSWER>\n  <SERVERNAME>localhost:8443</SERVERNAME>\n"
				+ "  <TOKEN>t0k3n</TOKEN>\n</RESULTS>").getBytes("UTF-8")));
		// The login parser stores SERVERNAME in the default shared preferences and the TOKEN value
		// in global_password.
		assertEquals("localhost:8443", PreferenceManager.getDefaultSharedPreferences(reg).getString("SERVERNAME", ""));
		assertEquals("t0k3n", MainActivity.global_password);
	}

	@Test
	public void aNameAlreadyUsedShowsTheAlreadyUsedError() throws Exception {
		String ann = StandIn.newAccount("ann");
		RegistrationActivity reg = open();
		// The user name is one already registered, and a different password is used.
		fill(reg, ann, "Other#2024xy", "Other#2024xy", "");
		StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message().contains(reg.getString(R.string.reg_error_already_used)));
		// The error alert is all. No activity starts.
		assertEquals(null, shadowOf(reg).getNextStartedActivity());
		// The existing account does not accept the new password, so it was not overwritten.
		assertNotEquals("OK", StandIn.tag(StandIn.post("kmauthenticate", "login", ann, "password", "Other#2024xy"), "ANSWER"));
	}
}
