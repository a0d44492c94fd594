/*
 * Drives MainActivity and MailListActivity under Robolectric through login, logout, the info link,
 * the exit prompt and the idle timeout. Each test starts from cleared login statics and ends with
 * StandIn.settle. loginAndLogout is the shared round trip; it returns the new MainActivity that
 * the logout starts, so a test can check or log in from it again.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account jobs from MainActivity: remembered login, info and exit, logout and the idle timeout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void clearSession() {
		// These statics outlive an activity and carry over between tests in one run, so they are
		// cleared first.
		MainActivity.global_user_name = null;
		MainActivity.global_password = null;
		MainActivity.remember_login = false;
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(latest()).getMessage().toString();
	}

	private static String text(MainActivity main, int id) {
		return ((EditText) main.findViewById(id)).getText().toString();
	}

	/** Logs in from this login screen, then logs out with the list's back button and OK. */
	private static MainActivity loginAndLogout(MainActivity main, String user) {
		((EditText) main.findViewById(R.id.user_name)).setText(user);
		((EditText) main.findViewById(R.id.password)).setText(StandIn.PASSWORD);
		((Button) main.findViewById(R.id.login)).performClick();
		// The list screen that the login click started.
		MailListActivity list = StandIn.next(main, MailListActivity.class);
		((ImageButton) list.findViewById(R.id.btn_back)).performClick();
		assertEquals(list.getString(R.string.logout_alert), message());
		// OK on the logout prompt, then the main looper is drained so work queued by the click
		// runs before the checks.
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
		return StandIn.next(list, MainActivity.class);
	}

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}

	@Test
	public void rememberLoginFillsThePasswordOnlyWhenTicked() throws Exception {
		String ann = StandIn.newAccount("ann");
		MainActivity main = loginAndLogout(Robolectric.buildActivity(MainActivity.class).setup().get(), ann);
		assertEquals(ann, text(main, R.id.user_name));
		// With remember unticked, logout keeps the user name but leaves the password empty.
		assertEquals("", text(main, R.id.password));

		CheckBox remember = (CheckBox) main.findViewById(R.id.remember_login);
		// Ticking the box first shows the remember warning.
		remember.performClick();
		assertEquals(main.getString(R.string.remember_alert_text), message());
		main = loginAndLogout(main, ann);
		assertEquals(ann, text(main, R.id.user_name));
		// With remember ticked, the password field is filled after logout; only that it is
		// non-empty is checked, not its value.
		assertFalse(text(main, R.id.password).isEmpty());
		assertTrue(((CheckBox) main.findViewById(R.id.remember_login)).isChecked());
		((Button) main.findViewById(R.id.login)).performClick();
		StandIn.next(main, MailListActivity.class);
	}

	@Test
	public void infoOpensTheHowToPageAndBackAsksBeforeClosing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((Button) main.findViewById(R.id.info)).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.quickpost.example/android/howtouse/"), view.getData());

		// Back on the login screen asks first and does not close; only OK finishes it.
		main.onBackPressed();
		assertEquals(main.getString(R.string.exit_alert), message());
		assertFalse(main.isFinishing());
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void idleMailListReturnsToLoginAfterTheSessionTimeout() throws Exception {
		MailListActivity list = StandIn.login(StandIn.newAccount("ann"));
		// Idle for one second less than session_timeout_mins minutes: nothing may happen yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(MainActivity.session_timeout_mins).minusSeconds(1));
		assertNull(shadowOf(list).getNextStartedActivity());
		assertFalse(list.isFinishing());

		// One more second completes the timeout. The list must then start MainActivity with
		// CLEAR_TOP, which drops the screens above it, and finish itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent back = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(list.isFinishing());
	}
}
