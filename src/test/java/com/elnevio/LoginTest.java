/*
 * Drives login end to end under Robolectric. Accounts and mail are created through StandIn, the
 * login is typed into MainActivity, and each test checks either the screen that follows or that no
 * screen follows. StandIn.until polls a condition, so the asynchronous server round trips are
 * waited for rather than assumed to be done. StandIn.settle runs after every test.
 */
package com.elnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login against the mail server stand-in: MainActivity → kmauthenticate → kmsettimezone → the Inbox. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@After
	public void settle() throws Exception {
		StandIn.settle();
	}

	@Test
	public void loginOpensTheInboxWithItsMail() throws Exception {
		String ann = StandIn.newAccount("ann");
		String bob = StandIn.newAccount("bob");
		StandIn.send(bob, ann, "Lunch on Friday", "Shall we meet at noon?");

		MailListActivity list = StandIn.login(ann);

		assertEquals("localhost:8443", PreferenceManager.getDefaultSharedPreferences(list).getString("SERVERNAME", ""));
		assertEquals(ann, ((TextView) list.findViewById(R.id.logged_in_as)).getText().toString());
		ListView mail = (ListView) list.findViewById(R.id.maillistview);
		// The list fills after the server replies, so the count is polled until bob's single
		// message has arrived rather than read at once.
		StandIn.until(() -> mail.getAdapter().getCount() == 1);
		Mail row = (Mail) mail.getAdapter().getItem(0);
		assertEquals("Lunch on Friday", row.getSubject());
		assertEquals(bob, row.getSender());
	}

	@Test
	public void wrongPasswordShowsTheLoginError() throws Exception {
		String ann = StandIn.newAccount("ann");
		MainActivity main = StandIn.typeLogin(ann, "Wrong#2024x");
		// The error dialog appears only once the server has answered. The null check covers the
		// time before any dialog exists, and the message must equal the login_error string.
		StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getString(R.string.login_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// No started activity means the failed login stayed on MainActivity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
