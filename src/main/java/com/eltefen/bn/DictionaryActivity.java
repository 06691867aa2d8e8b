package com.eltefen.bn;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabActivity;
import com.pelnenex.util.BillingService;
import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.bd.DatabaseHelper;
import com.zalnotor.tts.TTSUtils;
import com.zalnotor.utils.Constants;
import com.zalnotor.utils.HttpUtils;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * The launcher: prepares the database from its asset parts, builds the four tabs and does at start
 * what BootReceiver does. Text shared into the app is looked up on tab 0.
 */
public class DictionaryActivity extends AbstractTabActivity {
	private static final int[] TAB_LABELS = { R.string.tab_dictionary, R.string.tab_favorites, R.string.tab_games, R.string.tab_others };
	/**
	 * Text size in sp at a font factor of 1.0.
	 */
	private static final float FONT_SIZE_SP = 18;
	/**
	 * Study plan serials with their add time, shared by every screen.
	 */
	private final Map<String, Long> currentStudyPlan = new HashMap<String, Long>();
	/**
	 * Volatile, so a write on one thread is seen by the next read on another.
	 */
	private volatile boolean historyChanged;
	private TextToSpeech textToSpeech;
	private String languageCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// This is the last package segment, e.g. "com.eltefen.bn" gives "bn"; it serves as the
		// speech language code.
		languageCode = getPackageName().substring(getPackageName().lastIndexOf('.') + 1);
		HttpUtils.serverUrl = getString(R.string.word_server_url);
		// The database is prepared before the tabs are built. On any failure the error is only
		// printed and the study plan stays empty.
		try {
			JSONArray oldStudyPlan = DatabaseHelper.manageDatabase(this);
			DatabaseAccessor.initDB(this);
			DatabaseAccessor.manageOtherWords();
			DatabaseAccessor.addWordsToStudyPlan(oldStudyPlan);
			List<String[]> studyPlan = DatabaseAccessor.getStudyPlan();
			for (String[] row : studyPlan) {
				// row[0] is the serial and row[1] the add time as text. A value that is not a
				// number throws and ends the loop.
				currentStudyPlan.put(row[0], Long.valueOf(row[1]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		textToSpeech = new TextToSpeech(this, null);
		for (int i = 0; i < TAB_LABELS.length; i++) {
			addTab(getString(TAB_LABELS[i]), new TabRootManager(this, getLayoutInflater(), new ViewAnimator(this), i));
		}
		// BootReceiver's work runs with the launch intent on every creation of the activity.
		new BootReceiver().onReceive(this, getIntent());
		lookUpSharedText(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the newest intent rather than the launching one.
		setIntent(intent);
		lookUpSharedText(intent);
	}

	/**
	 * Text sent to the app (ACTION_SEND with EXTRA_TEXT) is looked up on tab 0.
	 */
	private void lookUpSharedText(Intent intent) {
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		// A plain launch has no text, and ACTION_SEND without EXTRA_TEXT is ignored.
		if (Intent.ACTION_SEND.equals(intent.getAction()) && text != null) {
			sendBroadcastMessage(WordDetailsViewController.BROADCAST_SEARCH_KEY, text);
			setCurrentTab(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The controllers are destroyed in super.onDestroy, and the database is closed only after
		// that, so their onDestroy may still use it.
		textToSpeech.shutdown();
		super.onDestroy();
		DatabaseAccessor.closeDB();
	}

	public Typeface getTypeFace() {
		return Typeface.DEFAULT;
	}

	public int getGravity() {
		return Gravity.LEFT;
	}

	public float getEnglishFontSize() {
		return getFontSize("KEY_FONT_FACTOR_ENGLISH");
	}

	public float getOtherFontSize() {
		return getFontSize("KEY_FONT_FACTOR_BENGALI");
	}

	/**
	 * The size in pixels for the stored factor, e.g. 1.5 gives 27 sp.
	 */
	private float getFontSize(String key) {
		float factor = PreferenceManager.getDefaultSharedPreferences(this).getFloat(key, 1.0f);
		// 18 sp times the factor, then scaled to pixels, e.g. a factor of 1.5 gives 27 sp, which
		// is 54 px at a scaled density of 2.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_SP * factor, getResources().getDisplayMetrics());
	}

	/**
	 * Typed Bengali into the form the database stores: Unicode NFC, so that a vowel sign typed in
	 * two parts (U+09C7 U+09BE) or a precomposed U+09DC matches the stored word.
	 */
	public String formatInput(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFC);
	}

	/**
	 * Stored text into the form shown; the database stores what is shown.
	 */
	public String getFormattedString(String text) {
		return text;
	}

	public boolean isCharsetSimilarToEnglish() {
		// The match is on the package name's ending, e.g. a package ending ".es".
		for (String suffix : Constants.ENGLISH_LIKE_CHAR_SET) {
			if (getPackageName().endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	public Map<String, Long> getCurrentStudyPlan() {
		return currentStudyPlan;
	}

	public boolean isHistoryChanged() {
		return historyChanged;
	}

	public void setHistoryChanged(boolean historyChanged) {
		this.historyChanged = historyChanged;
	}

	public boolean isOtherLanguageTTSAvailable() {
		return TTSUtils.isGoogleTTSAvailabe(languageCode);
	}

	/**
	 * English through the platform text-to-speech, the other language through TTSUtils.
	 */
	public void speak(String text, boolean isEnglish) {
		if (isEnglish) {
			textToSpeech.setLanguage(Locale.US);
			textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
		} else {
			TTSUtils.playBack(languageCode, text, this, null);
		}
	}

	public void requestPurchase(String sku) {
		BillingService.requestPurchase(this, sku);
	}
}
