/*
 * Gives the tests two ways into the system. post and its wrappers call the server scripts directly
 * to create accounts, tokens and mail. typeLogin, login and next drive the app's screens under
 * Robolectric. The screen helpers never block on threads themselves: until keeps idling the main
 * looper so results of the app's background requests reach the views, and settle drains the serial
 * AsyncTask queue when a test ends. newAccount must come before token and send, because both log
 * in with PASSWORD.
 */
package com.elnevio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * Test helper: sets up accounts and mail on the mail server stand-in (stubs/server) through its
 * own scripts, and drives the app from MainActivity the way a user does.
 */
final class StandIn {

	/**
	 * Base of every script request; post appends the script name and .php to it.
	 */
	static final String URL = "https://localhost:8443/";
	/**
	 * Every account made by newAccount gets this password, and token logs in with it.
	 */
	static final String PASSWORD = "Secret#2024x";

	private StandIn() {
	}

	/**
	 * Lets the requests a test started finish and hand their results to the screens before the test
	 * ends, so that none of them lands in the next test.
	 */
	static void settle() throws Exception {
		// Runs three rounds because a result delivered in one round may start another request, and
		// the next round waits for that one.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			// SERIAL_EXECUTOR runs one task at a time in order, so this countDown only runs after
			// every task queued before it has finished.
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			// Waits at most 30 seconds per round and then goes on either way.
			done.await(30, TimeUnit.SECONDS);
			// Delivers to the screens whatever the finished tasks posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** POSTs name/value pairs to a km*.php script and returns the reply. */
	static String post(String script, String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		// pairs alternates names and values, and only the values are URL-encoded, so
		// ("a","1","b","c d") gives a=1&b=c+d; an odd count of pairs fails on pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(URL + script + ".php").openConnection();
		// Enabling output makes HttpURLConnection send the request as a POST.
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// getInputStream throws an IOException for an HTTP error status, so a failing script fails
		// the test here.
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The text of the first TAG element of a reply, or null. */
	static String tag(String reply, String tag) {
		// The reluctant match with DOTALL spans line breaks but stops at the first closing tag, so
		// <ID>7</ID><ID>8</ID> yields 7; the tag name goes into the pattern unescaped.
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(reply);
		return m.find() ? m.group(1) : null;
	}

	/** Registers a new account whose name starts with the given word. */
	static String newAccount(String name) throws Exception {
		// The remainder keeps up to eight digits of nanoTime, which gives each call a fresh name,
		// so tests on the shared server never meet each other's accounts.
		String user = name + System.nanoTime() % 100000000 + "@quickpost.example";
		String reply = post("kmnewaccount", "login", user, "password", PASSWORD, "language", "EN", "timezone", "0", "otheremail", "");
		// The server's reply is used as the failure message, so a rejection shows the server's own
		// text.
		assertTrue(reply, reply.contains("OK"));
		return user;
	}

	/** A login token of the account, which the scripts after login take as password. */
	static String token(String user) throws Exception {
		// Logs in afresh on every call; it returns null when the reply has no TOKEN element.
		return tag(post("kmauthenticate", "login", user, "password", PASSWORD), "TOKEN");
	}

	/** Sends a message from one account, as the compose screen does. */
	static void send(String from, String to, String subject, String text) throws Exception {
		// Logs in anew for each message and places the text inside an HTML body wrapped in CDATA.
		String reply = post("kmpostmessage", "login", from, "password", token(from), "cc", "", "bcc", "", "recipients", to,
				"subject", subject, "msg", "<![CDATA[<html><body>" + text + "</body></html>]]>", "forward", "Y");
		assertTrue(reply, reply.contains("OK"));
	}

	/** Runs the main looper until done holds, while the app's background requests finish. */
	static void until(BooleanSupplier done) {
		// The deadline is twenty seconds of wall time, because the background requests run on real
		// threads.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before every check so that results posted to the main thread reach the views
			// first.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that turns true on the
			// last pass still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// A short real sleep gives the background threads time to progress between passes.
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the screen that from starts next and builds it as the app would. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		until(() -> {
			// peek leaves the intent queued and looks only at the head of the queue, so an earlier
			// start of another screen that nobody consumed makes this time out.
			Intent i = shadowOf(from).peekNextStartedActivity();
			return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
		});
		// Takes the intent off the queue and builds the screen with it through the full setup
		// lifecycle.
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** Logs in from MainActivity as a user does; returns the login screen after its click. */
	static MainActivity typeLogin(String user, String password) {
		// Clears the static login state an earlier test may have left, so MainActivity starts with
		// empty fields and no remembered login.
		MainActivity.global_user_name = null;
		MainActivity.global_password = null;
		MainActivity.remember_login = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.user_name)).setText(user);
		((EditText) main.findViewById(R.id.password)).setText(password);
		((Button) main.findViewById(R.id.login)).performClick();
		return main;
	}

	/** Logs in and returns the mail list it opens, with its first listing done. */
	static MailListActivity login(String user) {
		MailListActivity list = next(typeLogin(user, PASSWORD), MailListActivity.class);
		// The mail list view getting an adapter is the sign that the first listing has reached the
		// screen.
		until(() -> list.findViewById(R.id.maillistview) != null && ((android.widget.ListView) list.findViewById(R.id.maillistview)).getAdapter() != null);
		return list;
	}
}
