/*
 * Drives the others tab: settings that are written to the preferences and take effect at once,
 * adding a word locally and sending it to a word server, the offline case, and the about screen.
 * startWithWordServer starts a WordServer on a free local port that writes each received word to a
 * temp file, then points HttpUtils at it, so the test can read exactly what the app sent. close()
 * stops the app and, when one was started, the server.
 */
package com.eltefen.bn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.sun.net.httpserver.HttpServer;
import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.ui.NumberPicker;
import com.zalnotor.utils.HttpUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import wordserver.WordServer;

@RunWith(RobolectricTestRunner.class)
public class OthersTabTest {
	/**
	 * Every test sets app; server stays null unless startWithWordServer ran.
	 */
	private RunningApp app;
	private HttpServer server;

	@After
	public void close() {
		app.close();
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Goes to tab 3 first, since view() only searches the screen of the tab shown.
	 */
	private void open(int button) {
		app.tab(3);
		app.click(button);
	}

	private void setText(int id, String text) {
		((TextView) app.view(id)).setText(text);
	}

	@Test
	public void settingsAreStoredAndTakenUp() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app.activity);
		NotificationManager notificationManager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is showing at launch; turning the icon off must store false and remove
		// it.
		assertEquals(1, shadowOf(notificationManager).size());
		open(R.id.button_settings);

		app.click(R.id.check_box_show_on_notification_bar);
		assertFalse(preferences.getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true));
		assertEquals(0, shadowOf(notificationManager).size());

		((Spinner) app.view(R.id.number_of_question_in_test)).setSelection(2);
		RunningApp.settle();
		assertEquals(30, preferences.getInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 20));

		NumberPicker englishFontSize = app.view(R.id.english_font_size);
		// The picker's displayed values are indexed by value minus 5, so the current value shows
		// "100".
		assertEquals("100", englishFontSize.getDisplayedValues()[englishFontSize.getValue() - 5]);
		// What a step of the picker's wheel ends in.
		ReflectionHelpers.callInstanceMethod(englishFontSize, "setValueInternal", ClassParameter.from(int.class, 11),
				ClassParameter.from(boolean.class, true));
		// A value of 11 must be stored as a font factor of 1.1.
		assertEquals(1.1f, preferences.getFloat("KEY_FONT_FACTOR_ENGLISH", 1.0f), 0.001f);

		app.click(R.id.check_box_auto_suggestion);
		app.tab(0);
		AutoCompleteTextView input = app.view(R.id.input_text_view);
		// The input's size must be 18 sp scaled by the stored factor 1.1; with suggestions turned
		// off, typing gives an adapter with no items.
		float expected = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18 * 1.1f, app.activity.getResources().getDisplayMetrics());
		assertEquals(expected, input.getTextSize(), 0.01f);
		input.setText("ap");
		RunningApp.settle();
		assertEquals(0, input.getAdapter().getCount());
	}

	/** Starts the app with the word server on this machine; returns the file the server writes. */
	private File startWithWordServer() throws Exception {
		// deleteOnExit cleans up the temp file when the JVM ends, and port 0 lets the system
		// choose a free port.
		File words = File.createTempFile("words", ".tsv");
		words.deleteOnExit();
		server = WordServer.start(0, words.getPath());
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		// The app's HTTP target is pointed at the bound port, so saved words reach this server.
		HttpUtils.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/words";
		return words;
	}

	@Test
	public void addedWordIsSavedAndSentToTheWordServer() throws Exception {
		File words = startWithWordServer();
		open(R.id.button_add_words);

		// Each save checks one rule: both fields filled, an English word of letters only, and a
		// meaning with no English letters; each failure shows its own dialog.
		app.click(R.id.button_save);
		assertEquals(app.activity.getString(R.string.message_enter_englis_word_and_meaning), RunningApp.dialogMessage());
		setText(R.id.english_word_field, "Kite2");
		setText(R.id.meaning_field, "ঘুড়ি");
		app.click(R.id.button_save);
		assertEquals(app.activity.getString(R.string.message_not_a_vaid_format_english_word), RunningApp.dialogMessage());
		setText(R.id.english_word_field, "Kite");
		setText(R.id.meaning_field, "kite");
		app.click(R.id.button_save);
		assertEquals(app.activity.getString(R.string.message_meaning_can_not_contain_english_letter), RunningApp.dialogMessage());

		setText(R.id.meaning_field, "ঘুড়ি");
		app.click(R.id.button_save);
		assertEquals(app.activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		// The word is found by its lowercase form, and the server file holds one line: the
		// language code, the word in capitals and the Java-escaped meaning, separated by tabs.
		assertEquals("ঘুড়ি", DatabaseAccessor.findWord("kite")[2]);
		assertEquals("bn\tKITE\t" + StringEscapeUtils.escapeJava("ঘুড়ি") + "\n", new String(Files.readAllBytes(words.toPath()), StandardCharsets.UTF_8));

		// A meaning typed in another form than the stored one asks which to keep.
		setText(R.id.english_word_field, "Sisters");
		setText(R.id.meaning_field, "ব\u09C7\u09BEনেরা");
		app.click(R.id.button_save);
		// Flipper child 1 is the choice screen; picking meaning_2 and confirming stores the
		// composed vowel sign U+09CB.
		assertEquals(1, ((ViewAnimator) app.view(R.id.main_view_flipper)).getDisplayedChild());
		app.click(R.id.meaning_2);
		app.click(R.id.button_update_confirm);
		assertEquals("ব\u09CBনেরা", DatabaseAccessor.findWord("sisters")[2]);
	}

	@Test
	public void offlineTheWordIsOnlySavedHere() throws Exception {
		File words = startWithWordServer();
		// With no active network the word is still saved locally, but nothing reaches the server,
		// so its file stays empty.
		shadowOf((ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open(R.id.button_add_words);
		setText(R.id.english_word_field, "Kite");
		setText(R.id.meaning_field, "ঘুড়ি");
		app.click(R.id.button_save);
		assertEquals("ঘুড়ি", DatabaseAccessor.findWord("kite")[2]);
		assertEquals(0, words.length());
	}

	@Test
	public void aboutShowsTheProfileForThisPackage() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		// The profile is shown, and back removes it and returns to the screen with the about
		// button.
		open(R.id.button_about);
		assertEquals(View.VISIBLE, app.view(R.id.profile_layout).getVisibility());
		app.activity.onBackPressed();
		assertTrue(app.view(R.id.button_about) != null);
		assertNull(app.view(R.id.profile_layout));
	}
}
