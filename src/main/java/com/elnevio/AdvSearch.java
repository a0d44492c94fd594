/*
 * Reads four trimmed fields and opens the mail list. When at least one field has text, it also
 * sends the encoded query tail as an extra; otherwise the list opens with no extra. The form then
 * closes itself, and its back button only closes it.
 */
package com.elnevio;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

/**
 * Advanced search: subject, sender, recipient and content. Hands MailListActivity the extra
 * adv_search_params, the URL-encoded tail of a kmsearchmessagesextended.php request:
 * "&subject=..&sender=..&recipient=..&msg=..". With every field empty that string is exactly
 * 33 characters, which MailListActivity ignores, so then the plain list is started instead.
 */
public class AdvSearch extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adv_search);

		Button searchButton = (Button) findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});

		ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
		if (backButton != null) {
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * Trimmed, so a field that holds only spaces counts as empty in the test below.
	 */
	private String fieldText(int id) {
		EditText field = (EditText) findViewById(id);
		return field.getText().toString().trim();
	}

	private void startSearch() {
		String subject = fieldText(R.id.txtAdvSearchSubject);
		String sender = fieldText(R.id.txtAdvSearchSender);
		String recipient = fieldText(R.id.txtAdvSearchReceiver);
		String content = fieldText(R.id.txtAdvSearchContent);

		Intent myIntent = new Intent(AdvSearch.this, MailListActivity.class);

		// Once any field has text, all four keys are sent, with empty ones as empty values; e.g.
		// subject "a b" alone gives "&subject=a+b&sender=&recipient=&msg=".
		if (subject.length() > 0 || sender.length() > 0 || recipient.length() > 0 || content.length() > 0) {
			try {
				String adv_search_params = "&subject=" + URLEncoder.encode(subject, "UTF-8")
						+ "&sender=" + URLEncoder.encode(sender, "UTF-8")
						+ "&recipient=" + URLEncoder.encode(recipient, "UTF-8")
						+ "&msg=" + URLEncoder.encode(content, "UTF-8");
				myIntent.putExtra("adv_search_params", adv_search_params);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		startActivity(myIntent);
		// Finishing removes the form from the back stack, so back from the list does not return to
		// it.
		finish();
	}
}
