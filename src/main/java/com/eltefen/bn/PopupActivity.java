package com.eltefen.bn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONArray;

/**
 * A small dialog that shows a copied word and its meanings, given by CopyScannerService as a
 * JSONArray [word, meaning, ...] in EXTRA_TEXT.
 */
public class PopupActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
		try {
			// A missing extra or bad JSON throws, and the popup then closes at once.
			JSONArray data = new JSONArray(getIntent().getStringExtra(Intent.EXTRA_TEXT));
			StringBuilder meanings = new StringBuilder();
			// Index 0 is the word and the rest are joined with commas, e.g. [w, a, b] shows "a,
			// b".
			for (int i = 1; i < data.length(); i++) {
				meanings.append(i > 1 ? ", " : "").append(data.getString(i));
			}
			((TextView) findViewById(R.id.top_view)).setText(data.getString(0));
			((TextView) findViewById(R.id.bottom_view)).setText(meanings);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
}
