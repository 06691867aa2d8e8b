/*
 * Drives the dictionary tab as a user would, through RunningApp: typing with or without
 * suggestions, translating, history and study-plan updates, pronunciation, speech input and text
 * shared from other apps. Each test builds its own RunningApp, and close() ends it after the test
 * so the database is closed. Most steps set text or click and then settle, because suggestions and
 * lookups finish on the main looper. The last test checks the word helpers on their own:
 * capitalisation, the letters-only rule and Bengali vowel-sign normalisation.
 */
package com.eltefen.bn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.tts.TTSUtils;
import com.zalnotor.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTabTest {
	/**
	 * Stays null if a test fails before starting the app, which is why close() checks it.
	 */
	private RunningApp app;

	@After
	public void close() {
		if (app != null) {
			app.close();
		}
	}

	/**
	 * Looked up through the current screen on each call, so it always finds the field of the tab
	 * and screen shown now.
	 */
	private AutoCompleteTextView input() {
		return app.view(R.id.input_text_view);
	}

	/**
	 * Settling after setText lets the posted filtering and suggestion work run before the adapter
	 * is read.
	 */
	private void type(String text) {
		input().setText(text);
		RunningApp.settle();
	}

	private String string(int id) {
		return app.activity.getString(id);
	}

	@Test
	public void englishLookupSuggestsTranslatesAndGoesIntoHistory() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		type("ap");
		// Two typed letters are enough for the adapter to offer "Apple" first.
		assertEquals("Apple", input().getAdapter().getItem(0));
		type("apple");
		app.click(R.id.button_translate);
		assertEquals("আপেল", app.text(R.id.output_view));
		// A successful lookup sets the activity's history-changed flag and puts the word at the
		// head of the stored history.
		assertTrue(app.activity.isHistoryChanged());
		assertEquals("Apple", DatabaseAccessor.getHistoryWidthWord().get(0)[1]);

		type("xyzzy");
		app.click(R.id.button_translate);
		// An unknown word and empty input each give their own toast instead of a result.
		assertEquals(string(R.string.message_no_word_found), ShadowToast.getTextOfLatestToast());
		type("");
		app.click(R.id.button_translate);
		assertEquals(string(R.string.message_no_text_to_translate), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutAutoSuggestionTheWordIsLookedUpByItself() {
		// With auto-search turned off before the app starts, the field gets no adapter at all, yet
		// the translate button still finds the word.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("KEY_AUTO_SEARCH_ON_OFF", false).commit();
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		type("bird");
		assertNull(input().getAdapter());
		app.click(R.id.button_translate);
		assertEquals("পাখি", app.text(R.id.output_view));
	}

	@Test
	public void bengaliLookupSuggestsStoredWordsAndLinksTheirEnglishWords() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		// Typed with the precomposed letter U+09DC; the database stores its NFC form.
		type("বা\u09DC");
		String suggestion = (String) input().getAdapter().getItem(0);
		assertEquals("বা\u09DCি", suggestion);
		type(suggestion);
		// The listener is called with a null parent and view and only position 0, the first
		// suggestion.
		input().getOnItemClickListener().onItemClick(null, null, 0, 0);
		RunningApp.settle();
		// After the pick the field holds the stored decomposed form, U+09A1 followed by the nukta
		// U+09BC, not the typed U+09DC.
		assertEquals("বা\u09A1\u09BCি", app.text(R.id.input_text_view));
		Spanned links = (Spanned) ((TextView) app.view(R.id.bottom_view)).getText();
		assertEquals("House", links.toString());

		// Clicking the first link looks up its English word, which swaps the two: the English word
		// goes into the input and the Bengali word into the output.
		links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(app.view(R.id.bottom_view));
		RunningApp.settle();
		assertEquals("House", app.text(R.id.input_text_view));
		assertEquals("বা\u09A1\u09BCি", app.text(R.id.output_view));

		// A Bengali word with no English words leaves no links of the word before.
		type("কলম");
		app.click(R.id.button_translate);
		assertEquals(View.GONE, app.view(R.id.bottom_view).getVisibility());
	}

	@Test
	public void studyPlanButtonAddsAndRemovesTheShownWord() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		type("water");
		app.click(R.id.button_translate);
		assertEquals(string(R.string.add_to_study_plan), app.text(R.id.button_add_to_studyplan));
		app.click(R.id.button_add_to_studyplan);
		assertEquals(string(R.string.remove_from_study_plan), app.text(R.id.button_add_to_studyplan));
		// The study plan is keyed by word id; "3" is the id the shown word has in the study plan,
		// and the button's label flips with each click.
		assertTrue(app.activity.getCurrentStudyPlan().containsKey("3"));
		assertEquals("3", DatabaseAccessor.getStudyPlan().get(0)[0]);

		app.click(R.id.button_add_to_studyplan);
		assertEquals(string(R.string.add_to_study_plan), app.text(R.id.button_add_to_studyplan));
		assertFalse(app.activity.getCurrentStudyPlan().containsKey("3"));
		assertEquals(0, DatabaseAccessor.getStudyPlan().size());
	}

	@Test
	public void pronounceSpeaksEnglishAndAnswersForBengaliAndEmptyText() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		type("water");
		app.click(R.id.button_pronunce);
		// English text reaches the shadow speech engine, while Bengali and empty text only get a
		// toast each.
		assertEquals("water", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		type("জল");
		app.click(R.id.button_pronunce);
		assertEquals(string(R.string.now_only_english_pronunciation_supported), ShadowToast.getTextOfLatestToast());
		type("");
		app.click(R.id.button_pronunce);
		assertEquals(string(R.string.message_no_text_to_pronounce), ShadowToast.getTextOfLatestToast());
		// The audio service that other languages go to speaks Arabic.
		assertTrue(TTSUtils.isGoogleTTSAvailabe("ar"));
	}

	@Test
	public void speechResultComesBackToTheLookupScreen() {
		// Registering a fake recognizer activity for ACTION_RECOGNIZE_SPEECH lets that intent
		// resolve, so the speech button has an activity to start.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "org.example.speech";
		recognizer.activityInfo.name = "org.example.speech.Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));

		app.click(R.id.button_speech_to_text);
		Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
		// A RESULT_OK reply whose EXTRA_RESULTS holds "fish" is handed back as if the recognizer
		// had finished; the first result is looked up as "Fish".
		shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("fish"))));
		RunningApp.settle();
		assertEquals("Fish", app.text(R.id.input_text_view));
		assertEquals("মাছ", app.text(R.id.output_view));

		app.click(R.id.button_speech_to_text);
		request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
		// A network-error result with no data must produce a dialog, not a lookup.
		shadowOf(app.activity).receiveResult(request, RecognizerIntent.RESULT_NETWORK_ERROR, null);
		RunningApp.settle();
		assertEquals("Please check network status", RunningApp.dialogMessage());
	}

	@Test
	public void sharedTextIsLookedUpOnTheDictionaryTabAtStartAndWhileRunning() {
		// ACTION_SEND with EXTRA_TEXT at launch is looked up straight away on the dictionary tab.
		app = new RunningApp(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "moon"));
		assertEquals("Moon", app.text(R.id.input_text_view));
		assertEquals("চাঁদ", app.text(R.id.output_view));

		// The app is left on tab 2 first, so the new intent must switch back to tab 0 before
		// showing its lookup.
		app.tab(2);
		app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "milk"));
		RunningApp.settle();
		assertEquals(0, app.currentTab());
		assertEquals("দুধ", app.text(R.id.output_view));
	}

	@Test
	public void wordRules() {
		// initCap lowercases all but the first letter of each word; isAlpha accepts a single
		// English or Bengali word and rejects spaces, digits and empty text.
		assertEquals("Apple", Utils.initCap("APPLE"));
		assertEquals("Ice Cream", Utils.initCap("ice CREAM"));
		assertTrue(Utils.isAlpha("বাড়ি"));
		assertTrue(Utils.isAlpha("Water"));
		assertFalse(Utils.isAlpha("two words"));
		assertFalse(Utils.isAlpha("abc1"));
		assertFalse(Utils.isAlpha(""));
		// The vowel sign typed in two parts (U+09C7 U+09BE) becomes the one the database stores.
		assertEquals("ব\u09CBন", new DictionaryActivity().formatInput("ব\u09C7\u09BEন"));
	}
}
