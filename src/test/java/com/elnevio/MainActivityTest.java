/*
 * Starts MainActivity under Robolectric and checks its dialogs, its login form and its exit button
 * through the views and dialogs the user would touch. Each test builds a fresh activity with
 * setup(), so onCreate, onStart and onResume have run before any view is used. Dialog text is
 * compared with the string resource the app shows, not with literal text. The static login fields
 * on MainActivity are shared by every activity built in the same run, so they are reset before
 * each test.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** MainActivity as the app starts it: first-run notice, login field checks, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The user name, password and remember flag are static and survive from one test to the next,
	 * so each test starts logged out with remember_login false.
	 */
	@Before
	public void clearSession() {
		MainActivity.global_user_name = null;
		MainActivity.global_password = null;
		MainActivity.remember_login = false;
	}

	/**
	 * Reads the message through the Robolectric shadow, because AlertDialog has no public getter
	 * for its message.
	 */
	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static String text(MainActivity activity, int id) {
		return activity.getResources().getString(id);
	}

	@Test
	public void firstRunNoticeShowsOnlyOnce() {
		// Building the first activity raises the first-run notice, which is then the latest alert
		// dialog.
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(first, R.string.first_run_message), message(notice));
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A second activity built after OK was pressed shows no new notice, so the latest dialog
		// is still the same object. The acceptance must therefore be recorded somewhere that
		// outlives the first activity.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void loginWithEmptyPasswordShowsBlankAlert() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.user_name)).setText("ann@quickpost.example");
		((Button) activity.findViewById(R.id.login)).performClick();
		// A filled user name with an empty password is enough to show the blank-field alert, so
		// the two fields are checked together.
		assertEquals(text(activity, R.string.user_pass_not_blank), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void userNameWithoutAtGetsTheDomainOnLeavingTheField() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText user = (EditText) activity.findViewById(R.id.user_name);
		user.setText("ann");
		// The listener is called directly with hasFocus false, as if the field lost focus. For
		// "ann" the field becomes "ann@" plus the checkmail_domain_name resource.
		user.getOnFocusChangeListener().onFocusChange(user, false);
		assertEquals("ann@" + text(activity, R.string.checkmail_domain_name), user.getText().toString());
	}

	@Test
	public void exitAsksBeforeClosing() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		((Button) activity.findViewById(R.id.exit)).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(activity, R.string.exit_alert), message(ask));
		// Showing the question alone must not finish the activity.
		assertTrue(!activity.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing is only seen after the main looper has run what the OK click posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
