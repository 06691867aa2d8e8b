/*
 * Runs the dictionary's word-details screen. It builds the search field, language switch, action
 * buttons and meaning panes, and themes them from the host activity's settings. It reacts to
 * typing, suggestion picks, editor actions, link clicks and broadcasts. Each lookup goes through
 * process, which starts an English or other-language background task; the task reads the database
 * off the UI thread, stages texts and visibilities in its own fields, publishes them to the views,
 * and swaps its staged rows into listItems for the expandable list adapter. isEnglishMode, set
 * just before each lookup, picks the branch; hideAutoCompletePopUp lets a programmatic setText
 * skip one round of suggestions.
 */
package com.zalnotor.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalnotor.adapters.AutoCompleteAdapter;
import com.zalnotor.adapters.WordDetailsExpandableListAdapterModern;
import com.zalnotor.custom.keyboard.CustomKeyboard;
import com.zalnotor.custom.keyboard.LatinKeyboardView;
import com.zalnotor.items.ListItem;
import com.zalnotor.items.UndoRedoManager;
import com.zalnotor.listeners.ActivityResultListener;
import com.zalnotor.ui.ClearableAutoCompleteTextView;
import com.zalnotor.ui.SlidingDrawer;
import com.zalnotor.ui.SlidingDrawer.OnDrawerCloseListener;
import com.zalnotor.ui.SlidingDrawer.OnDrawerOpenListener;
import com.zalnotor.utils.Constants;
import com.zalnotor.utils.ImageUtils;
import com.zalnotor.utils.LogUtils;
import com.zalnotor.utils.MyAsyncTask;
import com.zalnotor.utils.SpanUtils;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Tab controller inflated from R.layout.word_details_modern. Its state lives in public fields that
 * the listeners and background tasks read and write, so changing a field's meaning affects every
 * handler below.
 */
public class WordDetailsModernViewController extends AbstractViewController {
	/**
	 * Host activity cast from getActivity() in the constructor. Every database, text-to-speech,
	 * font, theme and preference read in this class goes through it, so it must be set before init
	 * runs.
	 */
	public DictionaryActivity dictionaryActivity;

	/**
	 * isAutoSearchEnable mirrors KEY_AUTO_SEARCH_ON_OFF and decides whether typing runs
	 * handleTextChange. isAutoDetectLanguage is true only when the charset differs from English
	 * and the detect preference is on. hideAutoCompletePopUp makes the next text change skip
	 * suggestions. isProcessingClick makes the drawer listeners return early while a link click
	 * moves the switch.
	 */
	public boolean isAutoSearchEnable, isAutoDetectLanguage,
			hideAutoCompletePopUp, isBuiltinKeyboardButtonVisible,
			isBuiltInKeyboardEnabled, isEnglishMode, isProcessingClick;

	/**
	 * inputText, outputText and phoneticsText are set only when an English lookup finds the word;
	 * the share and speak buttons use inputText and outputText. packageNameSuffix is the package
	 * name after its last dot and supplies the fallback switch letters.
	 */
	public String inputText, outputText, phoneticsText, packageNameSuffix;

	public View slidingDrawerContainer, shareButton, speakOtherButton,
			homeButtonsContainer, container, innerContainer, pronunceButton,
			prevButton, nextButton, translateButton, addToStudyPlanButton,
			clearButton, ocrButton, speechToTextButton, llTop,
			meaningContainerEng, meaningContainerOther;

	public ViewAnimator mainViewAnimator;

	public TextView tvSwitch1, tvSwitch2, topTextView, bottomTextView;

	/**
	 * tvSwitch1's left margin as laid out, kept from the first install of the drawer listeners.
	 */
	public Integer initialLeftMargin;

	/**
	 * Rows shown by mAdapter. Only onPostExecute of a lookup task and handleTextChange change its
	 * contents, and both run on the UI thread, so the adapter never sees a half-built list.
	 */
	public final List listItems = new ArrayList();
	public final List tListItems = new ArrayList();

	public SlidingDrawer switchViewAnimator;

	public ClearableAutoCompleteTextView inputField = null;
	public Drawable addBookmarkDrawable = null, removeBookmarkDrawable = null;

	public TextView outputField = null;
	public TextView phoneticsField = null;

	public Typeface toTypeface;
	public int otherLanguageGravity = Gravity.LEFT;
	public float englishTextSize = 0.0f, otherTextSize = 0.0f;

	public int themeStyle, colorButtonImageNormal, colorButtonImagePressed,
			colorHomeOtherIcon;

	public WordDetailsExpandableListAdapterModern mAdapter;
	public UndoRedoManager undoRedoManager;

	/**
	 * find() succeeds if any ASCII letter occurs anywhere in the text, so a mixed string with a
	 * single Latin letter counts as English when auto-detection decides the mode.
	 */
	public static final Pattern P_ENG = Pattern.compile("[A-Za-z]");
	public CustomKeyboard customKeyboard;

	/**
	 * Maps a suggestion as shown in the dropdown to the stored word it came from. handleTextChange
	 * fills it in other-language mode, and the suggestion click handler reads and clears it.
	 */
	public final Map wordMapping = new HashMap();
	/**
	 * English suggestions handed to AutoCompleteAdapter. It is cleared at the start of every
	 * handleTextChange and when auto-search is toggled, so an old dropdown never keeps stale
	 * words.
	 */
	public final List words = new ArrayList();

	public ExpandableListView elv = null;

	public WordDetailsModernViewController(
			AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.word_details_modern);
		// A failure anywhere in setup is only shown through Utils.show; fields assigned after the
		// failing step stay null, and later handlers that touch them will throw into their own
		// catch blocks.
		try {
			dictionaryActivity = (DictionaryActivity) getActivity();

			themeStyle = dictionaryActivity.getThemeStyle();
			colorButtonImageNormal = dictionaryActivity
					.getColorButtonImageNormal();
			colorButtonImagePressed = dictionaryActivity
					.getColorButtonImagePressed();
			colorHomeOtherIcon = dictionaryActivity.getColorHomeOtherIcon();

			mAdapter = new WordDetailsExpandableListAdapterModern(
					dictionaryActivity, listItems, this);

			undoRedoManager = new UndoRedoManager();
			toTypeface = dictionaryActivity.getToTypeface();
			otherLanguageGravity = dictionaryActivity.getGravity();
			englishTextSize = dictionaryActivity.getEnglishFontSize();
			otherTextSize = dictionaryActivity.getOtherFontSize();

			// The custom keyboard exists only when the activity reports a built-in keyboard.
			// customKeyboard can therefore be null, which is why the back, button and sync
			// handlers check it first.
			if (dictionaryActivity.isBuiltInKeyboardAvailble()) {
				customKeyboard = new CustomKeyboard(dictionaryActivity,
						(LatinKeyboardView) dictionaryActivity
								.findViewById(R.id.keyboardview));
			}

			// The built-in keyboard starts off, so init does not register the input field with it.
			// Opening the drawer or choosing it in the keyboard popup turns it on later.
			isBuiltInKeyboardEnabled = false;
			isProcessingClick = false;

			init();
		} catch (Exception e) {
			Utils.show(e);
		}
	}

	@Override
	public boolean onBackPressed() {
		// While the custom keyboard is showing, Back only hides it and consumes the event; a
		// second Back reaches the superclass.
		if (customKeyboard != null && customKeyboard.isCustomKeyboardVisible()) {
			customKeyboard.hideCustomKeyboard();
			return true;
		} else {
			return super.onBackPressed();
		}
	}

	@Override
	public void onResume() {
		try {
			super.onResume();

			// A pending don't-popup request is consumed here, so exactly one resume skips
			// syncKeyboard; the next resume syncs again.
			if (dictionaryActivity.isDontPopupKeyboardRequestPending()) {
				dictionaryActivity.celarDontPopupKeyboardRequest();
			} else {
				syncKeyboard();
			}
		} catch (Exception e) {
			LogUtils.log(dictionaryActivity, e);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			// Toggling auto-search clears the suggestion list and installs an empty adapter, so no
			// dropdown from the old setting survives the change.
			if ("KEY_AUTO_SEARCH_ON_OFF".equals(key)) {
				isAutoSearchEnable = getSharedPreferences().getBoolean(
						"KEY_AUTO_SEARCH_ON_OFF", true);

				words.clear();
				AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(
						dictionaryActivity, inputField,
						android.R.layout.simple_list_item_1, words, false);
				inputField.setAdapter(autoCompleteAdapter);
			} else if ("KEY_BUILT_IN_KEYBOARD_ON_OFF".equals(key)) {
				handleLanguageButtonVisibility();
				if (isBuiltinKeyboardButtonVisible
						&& switchViewAnimator.isOpened()) {
					if (inputField.getText().length() > 0) {
						inputField.setText("");
					}
					if (dictionaryActivity.isBuiltInKeyboardAvailble()) {
						isBuiltInKeyboardEnabled = true;
						customKeyboard.registerEditText(inputField);
						syncKeyboard();
					} else {
						return;
					}
				} else {
					if (inputField.getText().length() > 0) {
						inputField.setText("");
					}
					if (dictionaryActivity.isBuiltInKeyboardAvailble()) {
						isBuiltInKeyboardEnabled = false;
						customKeyboard.unregisterEditText(inputField);
						syncKeyboard();
					} else {
						return;
					}
				}
			} else if ("KEY_AUTO_DETECT_LANGUAGE_ON_OFF".equals(key)) {
				handleLanguageButtonVisibility();
				syncKeyboard();
			} else if ("KEY_FONT_FACTOR_ENGLISH".equals(key)
					|| "KEY_FONT_FACTOR_BENGALI".equals(key)) {
				handleFontSizeChanged();
			} else if ("KEY_TTS_INIT_TIME".equals(key)) {
				speakOtherButton.setVisibility(dictionaryActivity
						.getTtsUtils().isToLanguageTTSAvailable() ? View.VISIBLE
						: View.GONE);
			}
		} catch (Exception e) {
			Utils.show(e);
		}
	}

	/**
	 * Re-reads both font sizes in pixels and applies them. Other-language views get 1.2 times the
	 * size, so an otherTextSize of 30px becomes 36px. The adapter is notified so list rows re-bind
	 * with the new sizes.
	 */
	public final void handleFontSizeChanged() {
		try {
			englishTextSize = dictionaryActivity.getEnglishFontSize();
			otherTextSize = dictionaryActivity.getOtherFontSize();

			inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);

			outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize
					* 1.2f);
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize
					* 1.2f);

			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					englishTextSize);

			phoneticsField.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					englishTextSize);

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			LogUtils.log(dictionaryActivity, e);
		}
	}

	/**
	 * Decides whether the language switch is shown and reinstalls its open and close listeners
	 * each call. The switch appears when auto-detection is off, or when the built-in keyboard
	 * button is wanted and available; otherwise it is hidden and the mode comes only from
	 * detecting Latin letters.
	 */
	public final void handleLanguageButtonVisibility() {
		try {
			isBuiltinKeyboardButtonVisible = getSharedPreferences().getBoolean(
					"KEY_BUILT_IN_KEYBOARD_ON_OFF", true);
			isAutoDetectLanguage = !dictionaryActivity
					.isCharsetSimilarToEnglish()
					&& getSharedPreferences().getBoolean(
							"KEY_AUTO_DETECT_LANGUAGE_ON_OFF", true);

			if (!isAutoDetectLanguage
					|| (isBuiltinKeyboardButtonVisible && dictionaryActivity
							.isBuiltInKeyboardAvailble())) {
				tvSwitch1.setTypeface(dictionaryActivity
						.getRobotoCondensedLightTypeface());
				tvSwitch2.setTypeface(dictionaryActivity
						.getRobotoCondensedLightTypeface());

				// Listed language codes get a fixed pair of switch labels; tvSwitch1 labels the
				// English-first side and tvSwitch2 the other side.
				if ("tl".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>F");
					tvSwitch2.setText("F>E");
				} else if ("es".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>S");
					tvSwitch2.setText("S>E");
				} else if ("el".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>G");
					tvSwitch2.setText("G>E");
				} else if ("ka".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>G");
					tvSwitch2.setText("G>E");
				} else if ("de".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>G");
					tvSwitch2.setText("G>E");
				} else if ("fa".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>P");
					tvSwitch2.setText("P>E");
				} else if ("hy".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>A");
					tvSwitch2.setText("A>E");
				} else if ("sq".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>A");
					tvSwitch2.setText("A>E");
				} else if ("nl".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>D");
					tvSwitch2.setText("D>E");
				} else if ("zh".equals(dictionaryActivity.getLanguageCode())) {
					tvSwitch1.setText("E>C");
					tvSwitch2.setText("C>E");
				} else {
					// Any other language takes the uppercased first letter of packageNameSuffix;
					// for a package ending in ".xy" the labels become "E>X" and "X>E".
					tvSwitch1.setText("E>"
							+ packageNameSuffix.substring(0, 1).toUpperCase(
									Locale.ENGLISH));
					tvSwitch2.setText(packageNameSuffix.substring(0, 1)
							.toUpperCase(Locale.ENGLISH) + ">E");
				}

				slidingDrawerContainer.setVisibility(View.VISIBLE);

				// The margin is captured once, the first time the listeners are installed, so a
				// reinstall while the drawer is open does not capture its 0. Closing the drawer
				// restores it, and opening it sets it to 0.
				final RelativeLayout.LayoutParams LP = (RelativeLayout.LayoutParams) tvSwitch1
						.getLayoutParams();
				if (initialLeftMargin == null) {
					initialLeftMargin = LP.leftMargin;
				}
				final int INITIAL_LEFT_MARGIN = initialLeftMargin;

				// Closing the drawer returns to the English side: it records the action, clears
				// the input, turns off a registered built-in keyboard, resyncs the keyboards and
				// puts tvSwitch1 back at its laid-out margin.
				switchViewAnimator
						.setOnDrawerCloseListener(new OnDrawerCloseListener() {

							@Override
							public void onDrawerClosed() {
								try {
									// A link click sets isProcessingClick while it moves the
									// switch; returning here keeps this listener from clearing the
									// text the click has just entered.
									if (isProcessingClick) {
										return;
									}
									dictionaryActivity.onActionPerformed(false);
									if (inputField.getText().length() > 0) {
										inputField.setText("");
									}
									if (dictionaryActivity
											.isBuiltInKeyboardAvailble()
											&& isBuiltinKeyboardButtonVisible) {
										isBuiltInKeyboardEnabled = false;
										customKeyboard
												.unregisterEditText(inputField);
										syncKeyboard();
									} else {
										syncKeyboard();
									}

									// LP is the same LayoutParams object read when the listener
									// was installed; setLayoutParams is what makes the changed
									// margin take effect.
									LP.leftMargin = INITIAL_LEFT_MARGIN;
									tvSwitch1.setLayoutParams(LP);
								} catch (Exception e) {
									Utils.show(e);
								}
							}
						});

				// Opening the drawer selects the other-language side. When the built-in keyboard
				// button applies, it either asks which keyboard to use or, if index 1 is already
				// chosen, enables the built-in keyboard directly; with any other stored index the
				// keyboard state is left as it was.
				switchViewAnimator
						.setOnDrawerOpenListener(new OnDrawerOpenListener() {

							@Override
							public void onDrawerOpened() {
								try {
									if (isProcessingClick) {
										return;
									}
									dictionaryActivity.onActionPerformed(false);
									if (inputField.getText().length() > 0) {
										inputField.setText("");
									}
									if (dictionaryActivity
											.isBuiltInKeyboardAvailble()
											&& isBuiltinKeyboardButtonVisible) {
										if (dictionaryActivity
												.isShowBuiltinKeyboardPopup()) {
											showBuiltinKeyboardPopup();
										} else if (dictionaryActivity
												.getSelectedKeyboardIndex() == 1) {
											isBuiltInKeyboardEnabled = true;
											customKeyboard
													.registerEditText(inputField);
											syncKeyboard();
										}
									} else {
										syncKeyboard();
									}

									// While the drawer is open tvSwitch1 has no left margin; the
									// close listener restores INITIAL_LEFT_MARGIN.
									LP.leftMargin = 0;
									tvSwitch1.setLayoutParams(LP);
								} catch (Exception e) {
									Utils.show(e);
								}
							}
						});
			} else {
				slidingDrawerContainer.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Utils.show(e);
		}
	}

	/**
	 * Builds the screen in an order the later steps rely on: views are looked up, fonts and sizes
	 * applied, theme colours chosen, packageNameSuffix computed, and only then is
	 * handleLanguageButtonVisibility called, which needs the suffix and switch views. Listeners
	 * and the list adapter are attached last.
	 */
	public final void init() {
		hideAutoCompletePopUp = false;
		isEnglishMode = true;

		mainViewAnimator = (ViewAnimator) findViewById(R.id.main_view_flipper);
		llTop = findViewById(R.id.ll_top);

		elv = (ExpandableListView) findViewById(R.id.expandable_list_view);

		meaningContainerEng = findViewById(R.id.meaning_container_english);
		meaningContainerOther = findViewById(R.id.meaning_container_other);

		slidingDrawerContainer = findViewById(R.id.sliding_drawer_container);
		switchViewAnimator = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		tvSwitch1 = (TextView) findViewById(R.id.tv_switch_1);
		tvSwitch2 = (TextView) findViewById(R.id.tv_switch_2);

		shareButton = findViewById(R.id.button_share);
		speakOtherButton = findViewById(R.id.button_speak_other);

		topTextView = (TextView) findViewById(R.id.top_view);
		bottomTextView = (TextView) findViewById(R.id.bottom_view);

		isAutoSearchEnable = getSharedPreferences().getBoolean(
				"KEY_AUTO_SEARCH_ON_OFF", true);

		inputField = (ClearableAutoCompleteTextView) findViewById(R.id.input_text_view);
		inputField
				.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener() {
					@Override
					public void onClear() {
						try {
							if (inputField.getText().length() > 0)
								dictionaryActivity.onActionPerformed(false);
							inputField.setText("");
						} catch (Exception e) {
						}
					}
				});

		// The hint is filled with "'EN'/'XX'", where XX is the uppercased language code, for
		// example "'EN'/'ES'" for "es".
		inputField.setHint(String
				.format(getString(R.string.enter_word_here),
						String.format("'EN'/'%s'", dictionaryActivity
								.getLanguageCode().toUpperCase(Locale.ENGLISH))));

		boolean useDefaultFont = false;

		List list = Arrays
				.asList(Constants.TO_FONT_IN_SEARCH_FIELD);

		// The search field keeps the default font unless the language code is listed in
		// Constants.TO_FONT_IN_SEARCH_FIELD, the user has not chosen the default font for the
		// other language, and the code is not "bn".
		if (!list.contains(dictionaryActivity.getLanguageCode())
				|| dictionaryActivity.isUseDefaultFontForOtherLanguage()
				|| "bn".equals(dictionaryActivity.getLanguageCode())) {
			useDefaultFont = true;
		}

		if (useDefaultFont) {
			inputField.setTypeface(Typeface.DEFAULT);
		} else {
			inputField.setTypeface(dictionaryActivity.getToTypeface());
		}

		inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
		// Suggestions are requested from the first typed character, and the field stays on a
		// single line.
		inputField.setThreshold(1);
		inputField.setMaxLines(1);

		// When called from the constructor this flag is still false, so the field is not
		// registered with the custom keyboard at this point.
		if (isBuiltInKeyboardEnabled) {
			customKeyboard.registerEditText(inputField);
		}

		topTextView.setTypeface(toTypeface);
		topTextView.setGravity(otherLanguageGravity);
		topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize
				* 1.2f);

		// For ".bn" packages extra line spacing of 0.4 times the text size is added, so a 36px
		// font gains 14.4px per line. For ".my" packages vertical padding of 0.48 times the size
		// is used instead, truncated to int: 36px gives 17px top and bottom.
		if (dictionaryActivity.getPackageName().endsWith(".bn")) {
			topTextView.setLineSpacing(topTextView.getPaint().getTextSize()
					* 0.4f, 1.0f);
		} else if (dictionaryActivity.getPackageName().endsWith(".my")) {
			int verticalPadding = (int) (topTextView.getTextSize() * 0.48f);
			topTextView.setPadding(0, verticalPadding, 0, verticalPadding);
		}

		bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);

		speechToTextButton = findViewById(R.id.button_speech_to_text);
		ocrButton = findViewById(R.id.button_ocr);
		dictionaryActivity.setOcrButton(ocrButton);

		homeButtonsContainer = findViewById(R.id.home_buttons_container);

		prevButton = findViewById(R.id.view_prev);
		nextButton = findViewById(R.id.view_next);
		addToStudyPlanButton = findViewById(R.id.view_add_to_studyplan);
		pronunceButton = findViewById(R.id.view_pronunce);
		translateButton = findViewById(R.id.view_translate);
		clearButton = findViewById(R.id.view_clear);

		// Each button image becomes a state list drawable tinted with the normal and pressed
		// colours. The two bookmark drawables are kept in fields because lookups and study-plan
		// toggles swap them on addToStudyPlanButton.
		Drawable previousDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.home_previous,
				colorButtonImageNormal, colorButtonImagePressed);

		Drawable nextDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.home_next, colorButtonImageNormal,
				colorButtonImagePressed);
		Drawable searchDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.home_search, colorButtonImageNormal,
				colorButtonImagePressed);
		Drawable pronounceDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.home_pronounce,
				colorButtonImageNormal, colorButtonImagePressed);
		Drawable clearDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.home_clear_text,
				colorButtonImageNormal, colorButtonImagePressed);
		addBookmarkDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.home_bookmark_add,
				colorButtonImageNormal, colorButtonImagePressed);
		removeBookmarkDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.home_bookmark_remove,
				colorButtonImageNormal, colorButtonImagePressed);

		Drawable micDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.mic, colorHomeOtherIcon,
				colorButtonImagePressed);
		Drawable ocrDrawable = ImageUtils.getStateListDrawableColor(
				dictionaryActivity, R.drawable.ocr, colorHomeOtherIcon,
				colorButtonImagePressed);

		prevButton.setBackground(previousDrawable);
		nextButton.setBackground(nextDrawable);
		translateButton.setBackground(searchDrawable);
		pronunceButton.setBackground(pronounceDrawable);
		addToStudyPlanButton.setBackground(addBookmarkDrawable);
		clearButton.setBackground(clearDrawable);
		findViewById(R.id.btn_speech_to_text).setBackground(micDrawable);
		findViewById(R.id.btn_ocr).setBackground(ocrDrawable);

		container = findViewById(R.id.meanings_container);
		innerContainer = findViewById(R.id.meanings_inner_container);

		Utils.setEditTextProperties(dictionaryActivity, inputField, themeStyle);

		// Default colour resources used when themeStyle matches none of the branches below.
		// Resource ids and resolved colours are mixed: the first five hold ids resolved later, the
		// last four already hold colours.
		int bgMeaningColor = R.color.dark1_bg_meaning_color;
		int homeButtonsPanelId = R.color.home_buttons_panel_default;
		int homeShareSpeakButtonBgId = R.color.default_home_share_speak_button_bg;
		int homeShareSpeakButtonId = R.color.default_home_share_speak_button;
		int bgHomePanelId = R.color.dark1_home_bg_et_panel;
		int toggleButtonColor = Utils.getCColor(dictionaryActivity,
				R.color.toggle_button_default);
		int toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
				R.color.toggle_button_handle_default);
		int toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
				R.color.default_toggle_button_text);
		int meaningColor = Utils.getCColor(dictionaryActivity,
				R.color.default_meaning_text);

		// Each handled themeStyle value picks its own set of colour resources. The 18 branch sets
		// no bgHomePanelId, so it keeps the initial dark1 panel colour.
		if (themeStyle == 18) {
			bgMeaningColor = R.color.dark1_bg_meaning_color;
			homeButtonsPanelId = R.color.dark1_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.dark1_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.dark1_home_share_speak_button;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.dark1_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.dark1_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.dark1_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.dark1_meaning_text);
		} else if (themeStyle == 20) {
			bgMeaningColor = R.color.dark2_bg_meaning_color;
			homeButtonsPanelId = R.color.dark2_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.dark2_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.dark2_home_share_speak_button;
			bgHomePanelId = R.color.dark2_home_bg_et_panel;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.dark2_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.dark2_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.dark2_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.dark2_meaning_text);
		} else if (themeStyle == 22) {
			bgMeaningColor = R.color.dark3_bg_meaning_color;
			homeButtonsPanelId = R.color.dark3_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.dark3_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.dark3_home_share_speak_button;
			bgHomePanelId = R.color.dark3_home_bg_et_panel;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.dark3_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.dark3_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.dark3_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.dark3_meaning_text);
		} else if (themeStyle == 19) {
			bgMeaningColor = R.color.light1_bg_meaning_color;
			homeButtonsPanelId = R.color.light1_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.light1_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.light1_home_share_speak_button;
			bgHomePanelId = R.color.light1_home_bg_et_panel;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.light1_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.light1_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.light1_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.light1_meaning_text);
		} else if (themeStyle == 21) {
			bgMeaningColor = R.color.light2_bg_meaning_color;
			homeButtonsPanelId = R.color.light2_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.light2_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.light2_home_share_speak_button;
			bgHomePanelId = R.color.light2_home_bg_et_panel;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.light2_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.light2_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.light2_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.light2_meaning_text);
		} else if (themeStyle == 23) {
			bgMeaningColor = R.color.light3_bg_meaning_color;
			homeButtonsPanelId = R.color.light3_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.light3_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.light3_home_share_speak_button;
			bgHomePanelId = R.color.light3_home_bg_et_panel;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.light3_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.light3_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.light3_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.light3_meaning_text);
		} else if (themeStyle == 24) {
			bgMeaningColor = R.color.light4_bg_meaning_color;
			homeButtonsPanelId = R.color.light4_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.light4_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.light4_home_share_speak_button;
			bgHomePanelId = R.color.light4_home_bg_et_panel;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.light4_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.light4_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.light4_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.light4_meaning_text);
		} else if (themeStyle == 25) {
			bgMeaningColor = R.color.light5_bg_meaning_color;
			homeButtonsPanelId = R.color.light5_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.light5_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.light5_home_share_speak_button;
			bgHomePanelId = R.color.light5_home_bg_et_panel;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.light5_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.light5_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.light5_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.light5_meaning_text);
		} else if (themeStyle == 26) {
			bgMeaningColor = R.color.light6_bg_meaning_color;
			homeButtonsPanelId = R.color.light6_home_buttons_panel;
			homeShareSpeakButtonBgId = R.color.light6_home_share_speak_button_bg;
			homeShareSpeakButtonId = R.color.light6_home_share_speak_button;
			bgHomePanelId = R.color.light6_home_bg_et_panel;
			toggleButtonColor = Utils.getCColor(dictionaryActivity,
					R.color.light6_toggle_button);
			toggleButtonHandleColor = Utils.getCColor(dictionaryActivity,
					R.color.light6_toggle_button_handle);
			toggleButtonTextColor = Utils.getCColor(dictionaryActivity,
					R.color.light6_toggle_button_text);
			meaningColor = Utils.getCColor(dictionaryActivity,
					R.color.light6_meaning_text);
		}

		// The chosen colours are applied here, after the branches, so every theme shares one set
		// of setter calls.
		homeButtonsContainer.setBackgroundColor(Utils.getCColor(
				dictionaryActivity, homeButtonsPanelId));
		innerContainer.setBackground(ImageUtils.getTintDrawable(
				dictionaryActivity, R.drawable.bg_rounded_corners_home,
				bgMeaningColor));
		llTop.setBackgroundColor(Utils.getCColor(dictionaryActivity, bgHomePanelId));

		outputField = (TextView) findViewById(R.id.output_view);
		outputField.setTypeface(toTypeface);
		outputField.setGravity(otherLanguageGravity);
		outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize
				* 1.2f);
		outputField.setTextColor(meaningColor);

		phoneticsField = (TextView) findViewById(R.id.phonetics_view);
		phoneticsField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
		phoneticsField.setTextColor(meaningColor);

		topTextView.setTextColor(meaningColor);
		topTextView.setLinkTextColor(meaningColor);
		bottomTextView.setTextColor(meaningColor);
		bottomTextView.setLinkTextColor(meaningColor);

		// packageNameSuffix is everything after the last dot, so "a.b.xy" gives "xy";
		// handleLanguageButtonVisibility reads it for the fallback labels.
		String packageName = getActivity().getPackageName();
		packageNameSuffix = packageName.substring(packageName.lastIndexOf('.') + 1);

		// Shows the second child of the main view animator once the screen is built.
		mainViewAnimator.setDisplayedChild(1);
		findViewById(R.id.btn_share).setBackground(
				ImageUtils.getTintDrawable(dictionaryActivity, R.drawable.share,
						homeShareSpeakButtonId));
		findViewById(R.id.btn_speak_other).setBackground(
				ImageUtils.getTintDrawable(dictionaryActivity,
						R.drawable.home_pronounce, homeShareSpeakButtonId));

		shareButton
				.setBackground(ImageUtils.getTintDrawable(dictionaryActivity,
						R.drawable.bg_share_speak, homeShareSpeakButtonBgId));
		speakOtherButton.setBackground(ImageUtils.getTintDrawable(
				dictionaryActivity, R.drawable.bg_share_speak, homeShareSpeakButtonBgId));

		ocrButton.setBackground(ImageUtils.getTintDrawableColor(
				dictionaryActivity, R.drawable.bg_ocr_voice, toggleButtonColor));
		speechToTextButton.setBackground(ImageUtils.getTintDrawableColor(
				dictionaryActivity, R.drawable.bg_ocr_voice, toggleButtonColor));

		// The toggle styling sits in its own try so a failed cast or lookup is only reported and
		// the rest of init still attaches the listeners.
		try {

			tvSwitch1.setTextColor(toggleButtonTextColor);
			tvSwitch2.setTextColor(toggleButtonTextColor);
			outputField.setTextColor(meaningColor);

			final ImageView iv = (ImageView) findViewById(R.id.handle);

			final GradientDrawable sgd = (GradientDrawable) Utils.getDDrawable(
					dictionaryActivity, R.drawable.ios_retina_toggle_button);

			// The toggle handle gets a 4dp stroke in the toggle colour and a fill in the handle
			// colour; the drawer container background is assumed to be a GradientDrawable so its
			// colour can be set.
			sgd.setStroke(Utils.convertDpToPx(4), toggleButtonColor);
			sgd.setColor(toggleButtonHandleColor);

			iv.setImageDrawable(sgd);

			((GradientDrawable) slidingDrawerContainer.getBackground())
					.setColor(toggleButtonColor);

		} catch (Exception e) {
			Utils.show(Utils.getException(e));
		}

		// Must run after packageNameSuffix and the switch colours are set, since it builds the
		// switch labels and installs the drawer listeners.
		handleLanguageButtonVisibility();

		// Speaks the last English lookup's meaning with the other-language voice (false); nothing
		// happens until a successful lookup has set outputText.
		speakOtherButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (outputText != null && outputText.length() > 0) {
					dictionaryActivity.getTtsUtils().speak(outputText, false);
				}
			}
		});

		// Toggles the typed word in the study plan. Both keyboards are hidden first, and the mode
		// is recomputed from the current text so the toggle hits the right table.
		findViewById(R.id.rl_add_to_studyplan).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							Utils.hideKeyboard(getActivity());

							if (customKeyboard != null) {
								customKeyboard.hideCustomKeyboard();
							}

							String text = inputField.getText().toString();
							if (text.length() > 0) {
								// Mode rule shared by most handlers: with auto-detection any Latin
								// letter means English; without it, switch child 0 means English.
								isEnglishMode = isAutoDetectLanguage ? P_ENG
										.matcher(text).find() : switchViewAnimator
										.getDisplayedChild() == 0;
								dictionaryActivity.onActionPerformed(false);
								addRemoveFromStudyPlan(text, true);
							} else {
								// With nothing typed the icon is reset to the add state and the
								// user is told there is no text.
								addToStudyPlanButton
										.setBackground(addBookmarkDrawable);
								Utils.showToast(
										getActivity(),
										getString(R.string.message_no_text_to_add_to_study_plan),
										Toast.LENGTH_LONG);
							}

							// Suggestion mappings are dropped after any button action so a later
							// click cannot map through an old dropdown.
							wordMapping.clear();
						} catch (Exception e) {
							LogUtils.log(dictionaryActivity, e);
						}
					}
				});

		findViewById(R.id.rl_pronunce).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							Utils.hideKeyboard(getActivity());
							if (customKeyboard != null) {
								customKeyboard.hideCustomKeyboard();
							}

							String text = inputField.getText().toString();
							if (text.length() > 0) {
								isEnglishMode = isAutoDetectLanguage ? P_ENG
										.matcher(text).find() : switchViewAnimator
										.getDisplayedChild() == 0;

								// English text is spoken straight away. Other-language text is
								// spoken only when a voice for that language is available;
								// otherwise the toast names the language from
								// R.string.language_name.
								if (isEnglishMode) {
									dictionaryActivity.getTtsUtils().speak(
											text, isEnglishMode);
								} else {
									if (!dictionaryActivity.getTtsUtils()
											.isToLanguageTTSAvailable()) {
										Utils.showToast(
												getActivity(),
												String.format(
														getString(R.string.text_to_speech_engine_for_this_language_not_found_on_your_device),
														getString(R.string.language_name)),
												Toast.LENGTH_LONG);
									} else {
										dictionaryActivity.getTtsUtils()
												.speak(text, isEnglishMode);
									}
								}
							} else {
								Utils.showToast(getActivity(),
										getString(R.string.message_no_text_to_pronounce),
										Toast.LENGTH_LONG);
							}

							wordMapping.clear();
						} catch (Exception e) {
							LogUtils.log(dictionaryActivity, e);
						}
					}
				});

		// Clearing empties the field, which fires the text watcher, then runs process on the empty
		// string without adding to undo history. In English mode that task finds nothing and hides
		// the meaning container without a toast, since isFromTranslate is false.
		findViewById(R.id.rl_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					if (inputField.getText().length() > 0) {
						dictionaryActivity.onActionPerformed(false);
					}

					inputField.setText("");
					process(inputField.getText().toString(), false, false);
					syncKeyboard();
					wordMapping.clear();
				} catch (Exception e) {
					LogUtils.log(dictionaryActivity, e);
				}
			}
		});

		findViewById(R.id.rl_prev).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// When the previous entry equals the text already in the field, ignoring case,
					// a second prev is taken so one click visibly changes the word.
					// translateAndShow is called with false so stepping through history does not
					// insert the word again.
					String prevText = undoRedoManager.prev();
					if (prevText != null
							&& inputField.getText().toString()
									.equalsIgnoreCase(prevText)) {
						prevText = undoRedoManager.prev();
					}

					if (prevText != null) {
						dictionaryActivity.onActionPerformed(false);
						translateAndShow(prevText, false);
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.not_found), Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					Utils.show(e);
				}
			}
		});

		// Mirror of the previous-button handler, stepping forward with next and skipping an entry
		// equal to the current text.
		findViewById(R.id.rl_next).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String nextText = undoRedoManager.next();
					if (nextText != null
							&& inputField.getText().toString()
									.equalsIgnoreCase(nextText)) {
						nextText = undoRedoManager.next();
					}

					if (nextText != null) {
						dictionaryActivity.onActionPerformed(false);
						translateAndShow(nextText, false);
					} else {
						Utils.showToast(getActivity(),
								getString(R.string.not_found), Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					LogUtils.log(dictionaryActivity, e);
				}
			}
		});

		// An explicit translate records the action with true and passes isFromTranslate true to
		// process, so a not-found result shows a toast, unlike lookups started by typing or
		// picking a suggestion.
		findViewById(R.id.rl_translate).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(final View view) {
						try {
							Utils.hideKeyboard(getActivity());
							if (customKeyboard != null) {
								customKeyboard.hideCustomKeyboard();
							}

							String text = inputField.getText().toString();
							if (text.length() > 0) {
								isEnglishMode = isAutoDetectLanguage ? P_ENG
										.matcher(text).find() : switchViewAnimator
										.getDisplayedChild() == 0;
								dictionaryActivity.onActionPerformed(true);
								process(text, true, true);
							} else {
								addToStudyPlanButton
										.setBackground(addBookmarkDrawable);
								Utils.showToast(
										getActivity(),
										getString(R.string.message_no_text_to_translate),
										Toast.LENGTH_LONG);
							}
						} catch (Exception e) {
							LogUtils.log(dictionaryActivity, e);
						}
					}
				});

		inputField.addTextChangedListener(textWatcher);

		// A picked suggestion is looked up at once. In other-language mode the shown text is
		// mapped back to its stored word; if they differ, the field is rewritten with
		// hideAutoCompletePopUp set so that setText does not reopen the dropdown.
		inputField.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				try {
					Utils.hideKeyboard(getActivity());

					if (customKeyboard != null) {
						customKeyboard.hideCustomKeyboard();
					}

					String text = inputField.getText().toString();

					isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(text)
							.find() : switchViewAnimator.getDisplayedChild() == 0;

					if (!isEnglishMode) {
						String w = (String) wordMapping.get(text);
						wordMapping.clear();
						if (w != null && !text.equals(w)) {
							hideAutoCompletePopUp = true;
							inputField.setText(w);
							inputField.setSelection(inputField.length());
							text = w;
						}
					}

					dictionaryActivity.onActionPerformed(true);
					process(text, false, true);
				} catch (Exception e) {
					LogUtils.log(dictionaryActivity, e);
				}
			}
		});

		// The search IME action or an Enter key-down dismisses the dropdown, hides both keyboards
		// and runs the lookup; returning true consumes the event, and any other action falls
		// through to false.
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView tv, int actionId,
							KeyEvent event) {
						try {
							if (actionId == EditorInfo.IME_ACTION_SEARCH
									|| (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event
											.getAction() == KeyEvent.ACTION_DOWN)) {
								inputField.dismissDropDown();
								Utils.hideKeyboard(getActivity());
								if (customKeyboard != null) {
									customKeyboard.hideCustomKeyboard();
								}

								String text = inputField.getText().toString();
								isEnglishMode = isAutoDetectLanguage ? P_ENG
										.matcher(text).find() : switchViewAnimator
										.getDisplayedChild() == 0;
								dictionaryActivity.onActionPerformed(true);
								process(text, false, true);
								wordMapping.clear();
								return true;
							}
						} catch (Exception e) {
							LogUtils.log(dictionaryActivity, e);
						}

						return false;
					}
				});

		// Share passes the last English lookup's input and meaning to the activity's share or copy
		// choice.
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dictionaryActivity.onActionPerformed(false);
				dictionaryActivity
						.showShareOrCopyOption(inputText, outputText);
			}
		});

		// The speech button is shown only when some installed activity handles
		// ACTION_RECOGNIZE_SPEECH; with none, no click listener is attached.
		final PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			speechToTextButton.setVisibility(View.GONE);
		} else {
			speechToTextButton.setVisibility(View.VISIBLE);
			speechToTextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					startSpeechToTextActivity();
				}

			});
		}

		// OCR is offered only when it is enabled and the text recognizer is operational. Otherwise
		// the button is hidden, and registerReceiver with a null receiver returns the sticky
		// low-storage intent when one is current, which triggers the low-storage message.
		if (dictionaryActivity.isOCREnabled()) {
			if (Utils.isTextRecognizerOperational(dictionaryActivity)) {
				ocrButton.setVisibility(View.VISIBLE);
				ocrButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						dictionaryActivity.startOCRActivity();
					}
				});
			} else {
				ocrButton.setVisibility(View.GONE);
				IntentFilter lowstorageFilter = new IntentFilter(
						Intent.ACTION_DEVICE_STORAGE_LOW);
				boolean hasLowStorage = dictionaryActivity.registerReceiver(
						null, lowstorageFilter) != null;
				if (hasLowStorage) {
					Toast.makeText(dictionaryActivity, R.string.low_storage_error,
							Toast.LENGTH_LONG).show();
					Utils.show(getString(R.string.low_storage_error));
				}
			}
		} else {
			ocrButton.setVisibility(View.GONE);
		}

		// Hiding the group indicator lets the adapter draw its own rows; the adapter is attached
		// last, after every view it might touch is set up.
		elv.setGroupIndicator(null);
		elv.setAdapter(mAdapter);
	}

	/**
	 * Chooses which keyboard is visible from the field's state. With text present both keyboards
	 * are hidden and OCR is shown; with an empty field and the built-in keyboard enabled and its
	 * button visible, the custom keyboard replaces the system one and OCR is hidden; otherwise the
	 * system keyboard opens and OCR is shown.
	 */
	public final void syncKeyboard() {
		try {
			inputField.requestFocus();
			if (inputField.getText().length() > 0) {
				Utils.hideKeyboard(getActivity());
				// Without a custom keyboard the method returns here, before showOCR, so the OCR
				// call is reached only when a built-in keyboard exists.
				if (customKeyboard == null)
					return;
				customKeyboard.hideCustomKeyboard();
				dictionaryActivity.showOCR();
			} else if (isBuiltInKeyboardEnabled
					&& isBuiltinKeyboardButtonVisible) {
				Utils.hideKeyboard(getActivity());
				if (customKeyboard != null) {
					customKeyboard.showCustomKeyboard(inputField);
					dictionaryActivity.hideOCR();
				}
			} else {
				Utils.showKeyboard(getActivity());
				if (customKeyboard == null)
					return;
				customKeyboard.hideCustomKeyboard();
				dictionaryActivity.showOCR();
			}
		} catch (Exception e) {
			LogUtils.log(dictionaryActivity, e);
		}
	}

	/**
	 * BROADCAST_SEARCH_KEY looks up the broadcast message and adds it to undo history;
	 * SYNC_KEYBOARD only resyncs the keyboards.
	 */
	@Override
	public void broadcastMessageReceived(final String key, final String message) {
		try {
			if ("BROADCAST_SEARCH_KEY".equals(key)) {
				translateAndShow(message, true);
			} else if ("SYNC_KEYBOARD".equals(key)) {
				syncKeyboard();
			}
		} catch (Exception e) {
			LogUtils.log(dictionaryActivity, e);
		}
	}

	/**
	 * Adds the word to the study plan, or removes it if already there, in the table matching
	 * isEnglishMode as it stands when called. The trimmed word goes into undo history, the
	 * study-plan update is broadcast, the lookup is added to history, and the bookmark icon or a
	 * not-found toast follows on the UI thread.
	 */
	public final void addRemoveFromStudyPlan(final String str,
			final boolean isShowToast) {
		boolean isTextEmpty = str == null || str.length() <= 0;
		// Null and empty input pass through untouched and are kept out of undo history; other text
		// is trimmed, so "  cat " is stored as "cat".
		final String text = isTextEmpty ? str : str.trim();
		if (!isTextEmpty) {
			undoRedoManager.insertWord(text);
		}

		MyAsyncTask task;

		if (isEnglishMode) {
			task = new MyAsyncTask() {
				String[] detailsInfo;
				Drawable backRes;

				@Override
				public void doInBackground() {
					try {
						// The English task skips the database for empty text, leaving detailsInfo
						// null so onPostExecute reports not found.
						if (text != null && text.length() > 0) {
							detailsInfo = dictionaryActivity
									.getDatabaseAccessor().getDataFromWord(text,
											false, false, false, false);
						}

						if (detailsInfo != null) {
							if (!dictionaryActivity.getDatabaseAccessor()
									.isInStudyPlan(text)) {
								dictionaryActivity.getDatabaseAccessor()
										.addToStudyPlan(detailsInfo[0], text,
												System.currentTimeMillis());
								getTabRootManager()
										.sendBroadcastMessage(
												"KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
												null);
								// After adding, the button shows the remove icon; after removing,
								// the add icon, so the icon always offers the opposite action.
								backRes = removeBookmarkDrawable;
							} else {
								dictionaryActivity.getDatabaseAccessor()
										.removeFromStudyPlan(detailsInfo[0]);
								getTabRootManager()
										.sendBroadcastMessage(
												"KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
												null);
								backRes = addBookmarkDrawable;
							}

							// detailsInfo[0] is the key passed to both study-plan and history
							// calls; history is capped by the activity's maximum entry count.
							dictionaryActivity
									.getDatabaseAccessor()
									.addToHistory(
											detailsInfo[0],
											text,
											System.currentTimeMillis(),
											dictionaryActivity
													.getMaximimNumberOfHistoryEntries());
							((DictionaryActivity) getActivity())
									.setHistoryChanged(true);
						}
					} catch (Exception e) {
						LogUtils.log(dictionaryActivity, e);
					}
				}

				@Override
				public void onPreExecute() {

				}

				@Override
				public void onPostExecute() {
					try {
						if (detailsInfo != null) {
							addToStudyPlanButton.setBackground(backRes);
						} else {
							if (isShowToast) {
								Utils.showToast(getActivity(),
										getString(R.string.message_no_word_found),
										Toast.LENGTH_SHORT);
							}
						}
					} catch (Exception e) {
						Utils.show(e);
					}
				}
			};
		} else {
			task = new MyAsyncTask() {
				String[] detailsInfo;
				Drawable backRes;

				@Override
				public void doInBackground() {
					try {
						// The other-language task queries directly without an empty-text check,
						// and uses the *Other variants of every study-plan and history call.
						detailsInfo = dictionaryActivity.getDatabaseAccessor()
								.getDataFromOtherWord(text, false, false);

						if (detailsInfo != null) {
							if (!dictionaryActivity.getDatabaseAccessor()
									.isInStudyPlanOther(text)) {
								dictionaryActivity
										.getDatabaseAccessor()
										.addToStudyPlanOther(detailsInfo[0],
												text, System.currentTimeMillis());
								getTabRootManager()
										.sendBroadcastMessage(
												"KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
												null);
								backRes = removeBookmarkDrawable;
							} else {
								dictionaryActivity
										.getDatabaseAccessor()
										.removeFromStudyPlanOther(detailsInfo[0]);
								getTabRootManager()
										.sendBroadcastMessage(
												"KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
												null);
								backRes = addBookmarkDrawable;
							}

							dictionaryActivity
									.getDatabaseAccessor()
									.addToHistoryOther(
											detailsInfo[0],
											text,
											System.currentTimeMillis(),
											dictionaryActivity
													.getMaximimNumberOfHistoryEntries());
							((DictionaryActivity) getActivity())
									.setHistoryChanged(true);
						}
					} catch (Exception e) {
						LogUtils.log(dictionaryActivity, e);
					}
				}

				@Override
				public void onPreExecute() {

				}

				@Override
				public void onPostExecute() {
					try {
						if (detailsInfo != null) {
							addToStudyPlanButton.setBackground(backRes);
						} else {
							if (isShowToast) {
								Utils.showToast(getActivity(),
										getString(R.string.message_no_word_found),
										Toast.LENGTH_SHORT);
							}
						}
					} catch (Exception e) {
						Utils.show(e);
					}
				}
			};
		}

		task.start();
	}

	/**
	 * Runs one lookup in a background task. isFromTranslate enables the not-found toast;
	 * isActionPerformedTobeAdded puts the trimmed non-empty text into undo history. isEnglishMode
	 * must already be set, because it picks the English or other-language task, and each task owns
	 * its staging fields so overlapping lookups do not share state.
	 */
	public final void process(final String s, final boolean isFromTranslate,
			final boolean isActionPerformedTobeAdded) {
		try {
			boolean isTextEmpty = s == null || s.length() <= 0;
			final String text = isTextEmpty ? s : s.trim();
			if (!isTextEmpty && isActionPerformedTobeAdded) {
				undoRedoManager.insertWord(text);
			}

			MyAsyncTask task;

			if (isEnglishMode) {
				task = new MyAsyncTask() {

					// Staged values filled in doInBackground and applied on the UI thread by
					// onProgressUpdate; a null text or drawable means leave that view as it is.
					Drawable addToStudyPlanButtonDrawable = null;
					String toastMsg = null;
					String[] detailsInfo;
					List multipleWords;

					int containerVisibility;
					int shareButtonVisibility;
					int speakOtherButtonVisibility;
					int topTextViewVisibility;
					int meaningContainerEngVisibility;
					int meaningContainerOtherVisibility;
					int phoneticsFieldVisibility;

					CharSequence csTopTextView;
					CharSequence csOutputField;
					CharSequence csPhoneticsField;
					// This task's own staging list, so lookups that overlap never share one.
					final List tListItems = new ArrayList();

					@Override
					public void doInBackground() {
						try {
							if (text != null && text.length() > 0) {
								// detailsInfo is read by index below: 0 is the key for history and
								// the study plan, 1 the meaning, 2 phonetics, 3 grouped meanings
								// as JSON, 4 antonyms, 5 the example text and 6 definitions.
								detailsInfo = dictionaryActivity
										.getDatabaseAccessor()
										.getDataFromWord(
												text,
												dictionaryActivity
														.isShowPhoneticsSymbol(),
												dictionaryActivity
														.isShowAntonyms(),
												dictionaryActivity
														.isShowExample(),
												dictionaryActivity.isShowDef());

								// When the whole text is not a word, it is split into pieces and
								// each is looked up. Quotes are doubled and the text is uppercased
								// first; the split breaks on runs of the separator characters in
								// the class, such as spaces, commas, periods, colons, slashes,
								// exclamation and question marks and plus signs, so "good morning"
								// gives ["GOOD", "MORNING"]. A single piece is not retried.
								if (detailsInfo == null) {
									String[] arr = text
											.replace("'", "''")
											.toUpperCase(Locale.ENGLISH)
											.split("[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+");
									if (arr.length > 1) {
										multipleWords = dictionaryActivity
												.getDatabaseAccessor()
												.getDataFromWords(arr, true);
									}
								}
							}

							// Each entry of multipleWords is a list whose item 0 is a headword and
							// whose later items are its meanings; entries with one item or fewer
							// are skipped.
							if (multipleWords != null
									&& multipleWords.size() > 0) {
								if (dictionaryActivity.isEnableLinks()) {
									// formattedMap maps each formatted word back to its raw form,
									// because link clicks report the displayed text and the lookup
									// needs the raw word.
									final Map formattedMap = new HashMap();

									String value = null, word = null, key = null, word2 = null;
									int n1 = multipleWords.size(), n2;
									List list;
									for (int i = 0, j; i < n1; ++i) {
										list = (List) multipleWords.get(i);
										n2 = list.size();
										if (n2 <= 1) {
											continue;
										}
										value = null;
										for (j = 1; j < n2; ++j) {
											word = (String) list.get(j);
											word2 = dictionaryActivity
													.getFormattedString(word);
											formattedMap.put(word2, word);
											// Builds "(<u>m1</u>, <u>m2</u>)" for meanings m1 and
											// m2: the first opens the bracket, and the last closes
											// it instead of adding ", ". With a single meaning j
											// == 1 == n2 - 1, giving "(<u>m1</u>)".
											if (j == 1) {
												value = (j == n2 - 1) ? ("(<u>"
														+ word2 + "</u>)")
														: ("(<u>" + word2 + "</u>, ");
											} else {
												value = (j == n2 - 1) ? value
														+ "<u>" + word2
														+ "</u>)" : value
														+ "<u>" + word2
														+ "</u>, ";
											}
										}
										word = (String) list.get(0);
										word2 = dictionaryActivity
												.getFormattedString(word);
										formattedMap.put(word2, word);
										// Entries are joined with " ,", so two headwords h1 and h2
										// give "<u>h1</u>(...) ,<u>h2</u>(...)".
										key = (key == null) ? "<u>" + word2
												+ "</u>" + value : key
												+ " ,<u>" + word2 + "</u>"
												+ value;
									}

									// Each underlined word becomes a link. A click switches to the
									// English side, sets the field with hideAutoCompletePopUp so
									// no dropdown opens, and starts a fresh lookup of the raw word
									// that is added to undo history.
									csTopTextView = SpanUtils
											.getSpannableStringBuilder(
													key,
													new SpanUtils.OnClickListener() {
														@Override
														public void onClick(
																String w) {
															try {
																String v = (String) formattedMap
																		.get(w);

																hideAutoCompletePopUp = true;
																switchViewAnimator
																		.setDisplayedChild(0);
																isEnglishMode = true;
																inputField
																		.setText(Utils
																				.initCap(v));
																inputField
																		.setSelection(inputField
																				.length());

																process(v,
																		false,
																		true);
															} catch (Exception e) {
																Utils.show(e);
															}
														}
													}, dictionaryActivity
															.isUnderlineVisible());
								} else {
									// Same layout as the linked version without markup, so an
									// entry reads "h1(m1, m2)".
									String value = null, word = null, key = null;
									int n1 = multipleWords.size(), n2;
									List list;
									for (int i = 0, j; i < n1; ++i) {
										list = (List) multipleWords.get(i);
										n2 = list.size();
										if (n2 <= 1) {
											continue;
										}
										value = null;
										for (j = 1; j < n2; ++j) {
											word = (String) list.get(j);
											word = dictionaryActivity
													.getFormattedString(word);
											if (j == 1) {
												value = (j == n2 - 1) ? "("
														+ word + ")" : "("
														+ word + ", ";
											} else {
												value = (j == n2 - 1) ? value
														+ word + ")" : value
														+ word + ", ";
											}
										}
										word = (String) list.get(0);
										word = dictionaryActivity
												.getFormattedString(word);
										key = (key == null) ? word + value : key
												+ " ," + word + value;
									}

									csTopTextView = key;
								}

								// A phrase result shows only the top text in the other-language
								// pane; share stays invisible and the speak button gone.
								csOutputField = "";
								csPhoneticsField = "";
								containerVisibility = View.VISIBLE;
								shareButtonVisibility = View.INVISIBLE;
								speakOtherButtonVisibility = View.GONE;
								topTextViewVisibility = View.VISIBLE;
								meaningContainerEngVisibility = View.GONE;
								meaningContainerOtherVisibility = View.VISIBLE;
								publishProgress();
							} else if (detailsInfo == null) {
								csOutputField = "";
								csPhoneticsField = "";
								addToStudyPlanButtonDrawable = addBookmarkDrawable;
								containerVisibility = View.GONE;
								shareButtonVisibility = View.INVISIBLE;
								speakOtherButtonVisibility = View.GONE;
								if (isFromTranslate) {
									toastMsg = getString(R.string.message_no_word_found);
								}
								publishProgress();
							} else {
								// A hit fills the fields share and speak use, then publishes
								// before parsing the detail groups, so the meaning appears while
								// the list rows are still being built.
								inputText = text;
								outputText = detailsInfo[1];
								phoneticsText = detailsInfo[2];

								shareButtonVisibility = View.INVISIBLE;
								speakOtherButtonVisibility = View.GONE;

								containerVisibility = View.VISIBLE;
								csOutputField = dictionaryActivity
										.getFormattedString(outputText);

								if (phoneticsText != null) {
									csPhoneticsField = phoneticsText;
									phoneticsFieldVisibility = View.VISIBLE;
								} else {
									csPhoneticsField = "";
									phoneticsFieldVisibility = View.GONE;
								}

								shareButtonVisibility = View.VISIBLE;
								speakOtherButtonVisibility = dictionaryActivity
										.getTtsUtils()
										.isToLanguageTTSAvailable() ? View.VISIBLE
										: View.GONE;
								addToStudyPlanButtonDrawable = dictionaryActivity
										.getDatabaseAccessor()
										.isInStudyPlan(text) ? removeBookmarkDrawable
										: addBookmarkDrawable;
								publishProgress();

								// Antonyms become one row whose values are [null, a1, a2, ...];
								// the null fills the slot that grouped meanings use for a header.
								// An empty JSON array yields an empty inner list.
								if (detailsInfo[4] != null
										&& detailsInfo[4].length() > 0) {
									List list = new ArrayList();
									JSONArray jsonArray = new JSONArray(
											detailsInfo[4]);

									List tmpList = new ArrayList();
									if (jsonArray.length() > 0) {
										tmpList.add(null);
										for (int i = 0; i < jsonArray.length(); ++i) {
											tmpList.add(jsonArray.getString(i));
										}
									}
									list.add(tmpList);

									ListItem listItem = new ListItem();
									listItem.setKey("ANTONYMS");
									listItem.setFirstTime(true);
									listItem.setVals(list);
									tListItems.add(listItem);
								}

								if (detailsInfo[6] != null
										&& detailsInfo[6].length() > 0) {
									List list = new ArrayList();
									JSONArray jsonArray = new JSONArray(
											detailsInfo[6]);

									List tmpList = new ArrayList();
									if (jsonArray.length() > 0) {
										tmpList.add(null);
										for (int i = 0; i < jsonArray.length(); ++i) {
											tmpList.add(jsonArray.getString(i));
										}
									}
									list.add(tmpList);

									ListItem listItem = new ListItem();
									listItem.setKey("DEFINITION");
									listItem.setFirstTime(true);
									listItem.setVals(list);
									tListItems.add(listItem);
								}

								// The example is a plain string, not JSON, so it becomes a single
								// [null, text] row.
								if (detailsInfo[5] != null
										&& detailsInfo[5].length() > 0) {
									List list = new ArrayList();
									List tmpList = new ArrayList();
									tmpList.add(null);
									tmpList.add(detailsInfo[5]);
									list.add(tmpList);

									ListItem listItem = new ListItem();
									listItem.setKey("EXAMPLE");
									listItem.setFirstTime(true);
									listItem.setVals(list);
									tListItems.add(listItem);
								}

								// detailsInfo[3] is an array of groups. Each group starts with an
								// int mapped to its key through getForwordMappingValue, followed
								// by child arrays of [header, value, ...]. An empty value is
								// replaced by the looked-up text, so ["h", ""] for "cat" becomes
								// ["h", "cat"].
								if (detailsInfo[3] != null) {
									JSONArray jsonArr = new JSONArray(
											detailsInfo[3]);

									JSONArray jsonArray;
									for (int i = 0; i < jsonArr.length(); ++i) {
										ListItem listItem = new ListItem();
										jsonArray = jsonArr.getJSONArray(i);
										List list = new ArrayList();
										for (int j = 1; j < jsonArray.length(); ++j) {
											JSONArray child = jsonArray
													.getJSONArray(j);

											List tmpList = new ArrayList();

											if (child.length() > 0) {
												tmpList.add(child.getString(0));
												for (int k = 1; k < child
														.length(); ++k) {
													String val = child
															.getString(k);
													if ("".equals(val)) {
														val = text;
													}
													tmpList.add(val);
												}
											}

											list.add(tmpList);
										}

										listItem.setKey(dictionaryActivity
												.getForwordMappingValue(jsonArray
														.getInt(0)));
										listItem.setFirstTime(true);
										listItem.setVals(list);
										tListItems.add(listItem);
									}
								}
							}

							// The English task writes history from the background thread; the
							// other-language task does it in onPostExecute instead.
							if (detailsInfo != null) {
								dictionaryActivity
										.getDatabaseAccessor()
										.addToHistory(
												detailsInfo[0],
												text,
												System.currentTimeMillis(),
												dictionaryActivity
														.getMaximimNumberOfHistoryEntries());
								((DictionaryActivity) getActivity())
										.setHistoryChanged(true);
							}
						} catch (Exception e) {
							Utils.show(e);
						}
					}

					// Runs on the UI thread before doInBackground. It clears the staging list,
					// shows the English pane, and snapshots current visibilities so any value a
					// branch does not set is re-applied unchanged by onProgressUpdate; for
					// example, the not-found branch leaves the top text's visibility as it was.
					@Override
					public void onPreExecute() {
						try {
							tListItems.clear();

							meaningContainerEng.setVisibility(View.VISIBLE);
							meaningContainerOther.setVisibility(View.GONE);

							topTextView
									.setMovementMethod(LinkMovementMethod
											.getInstance());
							bottomTextView
									.setMovementMethod(LinkMovementMethod
											.getInstance());

							// A highlight colour of 0 removes the tint drawn over a pressed link
							// when underlines are turned off.
							if (!dictionaryActivity.isUnderlineVisible()) {
								topTextView.setHighlightColor(0);
								bottomTextView.setHighlightColor(0);
							}

							containerVisibility = container.getVisibility();
							shareButtonVisibility = shareButton.getVisibility();
							speakOtherButtonVisibility = speakOtherButton
									.getVisibility();
							topTextViewVisibility = topTextView.getVisibility();
							meaningContainerEngVisibility = meaningContainerEng
									.getVisibility();
							meaningContainerOtherVisibility = meaningContainerOther
									.getVisibility();
							phoneticsFieldVisibility = phoneticsField
									.getVisibility();
						} catch (Exception e) {
							Utils.show(e);
						}
					}

					// Applies the staged texts and visibilities; the English path always hides the
					// bottom text view, which only the other-language path uses.
					@Override
					public void onProgressUpdate(String... values) {
						try {
							if (csTopTextView != null) {
								topTextView.setText(csTopTextView);
							}
							if (csPhoneticsField != null) {
								phoneticsField.setText(csPhoneticsField);
							}
							if (csOutputField != null) {
								outputField.setText(csOutputField);
							}

							container.setVisibility(containerVisibility);
							shareButton.setVisibility(shareButtonVisibility);
							speakOtherButton
									.setVisibility(speakOtherButtonVisibility);
							topTextView.setVisibility(topTextViewVisibility);
							bottomTextView.setVisibility(View.GONE);
							meaningContainerEng
									.setVisibility(meaningContainerEngVisibility);
							meaningContainerOther
									.setVisibility(meaningContainerOtherVisibility);
							phoneticsField
									.setVisibility(phoneticsFieldVisibility);

							if (addToStudyPlanButtonDrawable != null) {
								addToStudyPlanButton
										.setBackground(addToStudyPlanButtonDrawable);
							}
						} catch (Exception e) {
							Utils.show(e);
						}
					}

					// The staged rows replace listItems in one step on the UI thread before the
					// adapter is notified, so the list never shows a mix of old and new results.
					@Override
					public void onPostExecute() {
						try {
							listItems.clear();
							listItems.addAll(tListItems);
							mAdapter.notifyDataSetChanged();
							if (isFromTranslate && toastMsg != null) {
								Utils.showToast(getActivity(), toastMsg,
										Toast.LENGTH_SHORT);
							}

						} catch (Exception e) {
							Utils.show(e);
						}
					}
				};
			} else {
				task = new MyAsyncTask() {

					String toastMsg = null;
					String[] detailsInfo;
					List engWordList, multipleWords;

					int containerVisibility;
					int topTextViewVisibility;
					int bottomTextViewVisibility;

					CharSequence csTopTextView = null;
					CharSequence csBottomTextView = null;
					// This task's own staging list, so lookups that overlap never share one.
					final List tListItems = new ArrayList();

					@Override
					public void doInBackground() {
						try {
							// An other-language lookup asks for both the word's own details and
							// the English words that translate it; the results decide which branch
							// below runs.
							detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromOtherWord(
									text, false, false);

							engWordList = dictionaryActivity.getDatabaseAccessor()
									.searchEnglishFromOtherWords(text);

							// When the word itself is found and several English words match, the
							// English word for its serial is moved to the front, so [b, a, c] with
							// serial word a becomes [a, b, c].
							if (detailsInfo != null) {
								if (engWordList.size() > 1) {
									String w = dictionaryActivity.getDatabaseAccessor()
											.getEnglisWordFromSerial(detailsInfo[0]);
									engWordList.remove(w);
									engWordList.add(0, w);
								}
							} else if (engWordList.size() == 0) {
								String[] arr = text
										.replace("'", "''")
										.split("[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+");
								if (arr.length > 1) {
									multipleWords = dictionaryActivity
											.getDatabaseAccessor().getDataFromWords(
													arr, false);
								}
							}

							// Phrase results are rendered exactly as in the English task; the top
							// text carries them and the bottom text is hidden.
							if (multipleWords != null
									&& multipleWords.size() > 0) {
								if (dictionaryActivity.isEnableLinks()) {
									final Map formattedMap = new HashMap();

									String value = null, word = null, key = null, word2 = null;
									int n1 = multipleWords.size(), n2;
									List list;
									for (int i = 0, j; i < n1; ++i) {
										list = (List) multipleWords.get(i);
										n2 = list.size();
										if (n2 <= 1) {
											continue;
										}
										value = null;
										for (j = 1; j < n2; ++j) {
											word = (String) list.get(j);
											word2 = dictionaryActivity
													.getFormattedString(word);
											formattedMap.put(word2, word);
											if (j == 1) {
												value = (j == n2 - 1) ? ("(<u>"
														+ word2 + "</u>)")
														: ("(<u>" + word2 + "</u>, ");
											} else {
												value = (j == n2 - 1) ? value
														+ "<u>" + word2
														+ "</u>)" : value
														+ "<u>" + word2
														+ "</u>, ";
											}
										}
										word = (String) list.get(0);
										word2 = dictionaryActivity
												.getFormattedString(word);
										formattedMap.put(word2, word);
										key = (key == null) ? "<u>" + word2
												+ "</u>" + value : key
												+ " ,<u>" + word2 + "</u>"
												+ value;
									}

									csTopTextView = SpanUtils
											.getSpannableStringBuilder(
													key,
													new SpanUtils.OnClickListener() {
														@Override
														public void onClick(
																String w) {
															try {
																String v = (String) formattedMap
																		.get(w);
																hideAutoCompletePopUp = true;
																switchViewAnimator
																		.setDisplayedChild(0);
																isEnglishMode = true;

																inputField
																		.setText(Utils
																				.initCap(v));
																inputField
																		.setSelection(inputField
																				.length());

																process(v,
																		false,
																		true);
															} catch (Exception e) {
																Utils.show(e);
															}
														}
													}, dictionaryActivity
															.isUnderlineVisible());
								} else {
									String value = null, word = null, key = null;
									int n1 = multipleWords.size(), n2;
									List list;
									for (int i = 0, j; i < n1; ++i) {
										list = (List) multipleWords.get(i);
										n2 = list.size();
										if (n2 <= 1) {
											continue;
										}
										value = null;
										for (j = 1; j < n2; ++j) {
											word = (String) list.get(j);
											word = dictionaryActivity
													.getFormattedString(word);
											if (j == 1) {
												value = (j == n2 - 1) ? "("
														+ word + ")" : "("
														+ word + ", ";
											} else {
												value = (j == n2 - 1) ? value
														+ word + ")" : value
														+ word + ", ";
											}
										}
										word = (String) list.get(0);
										word = dictionaryActivity
												.getFormattedString(word);
										key = (key == null) ? word + value : key
												+ " ," + word + value;
									}

									csTopTextView = key;
								}

								containerVisibility = View.VISIBLE;
								topTextViewVisibility = View.VISIBLE;
								bottomTextViewVisibility = View.GONE;
								publishProgress();
							} else {
								// English translations become a comma list with each word
								// capitalised, e.g. "Cat, Dog", shown under the formatted input.
								if (engWordList.size() > 0) {
									if (dictionaryActivity.isEnableLinks()) {
										String key = null;
										int n = engWordList.size();
										for (int i = 0; i < n; ++i) {
											key = (key == null) ? "<u>"
													+ Utils.initCap((String) engWordList
															.get(i)) + "</u>"
													: key
															+ ", <u>"
															+ Utils.initCap((String) engWordList
																	.get(i))
															+ "</u>";
										}

										csBottomTextView = SpanUtils
												.getSpannableStringBuilder(
														key,
														new SpanUtils.OnClickListener() {
															// Following a translation link sets
															// isProcessingClick around the switch change so the
															// drawer listeners do not clear the field; the flag
															// is reset right after process starts its task, not
															// when the lookup ends.
															@Override
															public void onClick(
																	String v) {
																try {
																	isProcessingClick = true;
																	hideAutoCompletePopUp = true;
																	switchViewAnimator
																			.setDisplayedChild(0);
																	isEnglishMode = true;

																	inputField
																			.setText(Utils
																					.initCap(v));
																	inputField
																			.setSelection(inputField
																					.length());

																	process(v,
																			false,
																			true);

																	isProcessingClick = false;
																} catch (Exception e) {
																	isProcessingClick = false;
																	Utils.show(e);
																}
															}
														},
														dictionaryActivity
																.isUnderlineVisible());
									} else {
										String value = null;
										int n = engWordList.size();
										for (int i = 0; i < n; ++i) {
											value = (value == null) ? Utils
													.initCap((String) engWordList
															.get(i))
													: value
															+ ", "
															+ Utils.initCap((String) engWordList
																	.get(i));
										}

										csBottomTextView = value;
									}

									csTopTextView = dictionaryActivity
											.getFormattedString(text);

									containerVisibility = View.VISIBLE;
									topTextViewVisibility = View.VISIBLE;
									bottomTextViewVisibility = View.VISIBLE;

									publishProgress();

									// Grouped meanings are parsed as in the English task, only
									// when the word itself has details; a word found only through
									// its English translations gets no list rows.
									if (detailsInfo != null
											&& detailsInfo[3] != null) {
										JSONArray jsonArr = new JSONArray(
												detailsInfo[3]);

										JSONArray jsonArray;
										for (int i = 0; i < jsonArr.length(); ++i) {
											ListItem listItem = new ListItem();
											jsonArray = jsonArr
													.getJSONArray(i);
											List list = new ArrayList();
											for (int j = 1; j < jsonArray
													.length(); ++j) {
												JSONArray child = jsonArray
														.getJSONArray(j);

												List tmpList = new ArrayList();

												if (child.length() > 0) {
													tmpList.add(child
															.getString(0));
													for (int k = 1; k < child
															.length(); ++k) {
														String val = child
																.getString(k);
														if ("".equals(val)) {
															val = text;
														}
														tmpList.add(val);
													}
												}

												list.add(tmpList);
											}

											listItem.setKey(dictionaryActivity
													.getForwordMappingValue(jsonArray
															.getInt(0)));
											listItem.setFirstTime(true);
											listItem.setVals(list);
											tListItems.add(listItem);
										}
									}
								} else {
									// Nothing found: the container is hidden, and the toast shows
									// only if this lookup came from the translate button.
									containerVisibility = View.GONE;
									topTextViewVisibility = View.VISIBLE;
									bottomTextViewVisibility = View.GONE;
									toastMsg = getString(R.string.message_no_word_found);

									publishProgress();
								}
							}
						} catch (Exception e) {
							LogUtils.log(dictionaryActivity, e);
						}
					}

					@Override
					public void onPreExecute() {
						try {
							tListItems.clear();

							topTextView
									.setMovementMethod(LinkMovementMethod
											.getInstance());
							bottomTextView
									.setMovementMethod(LinkMovementMethod
											.getInstance());
							if (!dictionaryActivity.isUnderlineVisible()) {
								topTextView.setHighlightColor(0);
								bottomTextView.setHighlightColor(0);
							}
						} catch (Exception e) {
							Utils.show(e);
						}
					}

					// The other-language path always shows its own pane and hides share and speak,
					// which rely on English lookup fields.
					@Override
					public void onProgressUpdate(String... values) {
						try {
							meaningContainerEng.setVisibility(View.GONE);
							meaningContainerOther.setVisibility(View.VISIBLE);

							shareButton.setVisibility(View.INVISIBLE);
							speakOtherButton.setVisibility(View.GONE);

							if (csTopTextView != null) {
								topTextView.setText(csTopTextView);
							}

							if (csBottomTextView != null) {
								bottomTextView.setText(csBottomTextView);
							}
							container.setVisibility(containerVisibility);
							topTextView.setVisibility(topTextViewVisibility);
							bottomTextView
									.setVisibility(bottomTextViewVisibility);
						} catch (Exception e) {
							Utils.show(e);
						}
					}

					@Override
					public void onPostExecute() {
						try {
							listItems.clear();
							listItems.addAll(tListItems);
							mAdapter.notifyDataSetChanged();
							// The bookmark icon is updated only for a direct hit: no phrase
							// result, at least one English word, and details for the word itself.
							if ((multipleWords == null || multipleWords.size() <= 0)
									&& engWordList.size() > 0
									&& detailsInfo != null) {
								if (!dictionaryActivity
										.getDatabaseAccessor()
										.isInStudyPlanOther(text)) {
									addToStudyPlanButton
											.setBackground(addBookmarkDrawable);
								} else {
									addToStudyPlanButton
											.setBackground(removeBookmarkDrawable);
								}
							}
							if (isFromTranslate && toastMsg != null) {
								Utils.showToast(getActivity(), toastMsg,
										Toast.LENGTH_SHORT);
							}

							// History for an other-language hit is written here on the UI thread,
							// after the list swap.
							if (detailsInfo != null) {
								dictionaryActivity
										.getDatabaseAccessor()
										.addToHistoryOther(
												detailsInfo[0],
												text,
												System.currentTimeMillis(),
												dictionaryActivity
														.getMaximimNumberOfHistoryEntries());
								((DictionaryActivity) getActivity())
										.setHistoryChanged(true);
							}
						} catch (Exception e) {
							Utils.show(e);
						}
					}
				};
			}

			task.start();
		} catch (Exception e) {
			Utils.show(e);
		}
	}

	/**
	 * Looks up a word given from outside the field. The mode comes from the database first: an
	 * English word is English, a stored other-language word is not, and only unknown text falls
	 * back to P_ENG. The switch is moved to match, English text is capitalised in the field, and
	 * hideAutoCompletePopUp keeps the dropdown closed.
	 */
	public final void translateAndShow(final String word, final boolean isActionPerformedTobeAdded) {
		if (inputField != null) {
			hideAutoCompletePopUp = true;

			String text = word.trim();

			if (dictionaryActivity.getDatabaseAccessor().isEnglishWord(text)) {
				isEnglishMode = true;
			} else {
				if (dictionaryActivity.getDatabaseAccessor().isOtherWord(text)) {
					isEnglishMode = false;
				} else {
					isEnglishMode = P_ENG.matcher(text).find();
				}
			}

			switchViewAnimator
					.setDisplayedChild(isEnglishMode ? 0 : 1);

			if (isEnglishMode) {
				inputField.setText(Utils.initCap(text));
			} else {
				inputField.setText(text);
			}

			inputField.setSelection(inputField.length());

			process(text, false, isActionPerformedTobeAdded);
		}
	}

	/**
	 * Asks which keyboard to use when the drawer opens. The radio group is preselected from the
	 * stored index: 0 is the phone keyboard, 1 the built-in one. Both buttons apply the choice,
	 * store its index and close the dialog; the negative one also stops the popup from appearing
	 * again. With nothing checked, an alert asks for a choice and the dialog stays open.
	 */
	public final void showBuiltinKeyboardPopup() {
		try {
			final View view = Utils.getView(dictionaryActivity,
					R.layout.layout_builtin_keyboard_message);

			final boolean isLightTheme = dictionaryActivity.isLightTheme();
			view.findViewById(R.id.layout_main)
					.setBackground(
							ImageUtils.getTintDrawable(
									dictionaryActivity,
									R.drawable.bg_rounded_corners_light,
									isLightTheme ? R.color.alert_background_light
											: R.color.alert_background_dark));

			final TextView messageTV = (TextView) view
					.findViewById(R.id.tv_message);

			final int textColor = Utils
					.getCColor(dictionaryActivity,
							isLightTheme ? R.color.edit_text_color_light_bg
									: R.color.edit_text_color_dark_bg);
			messageTV.setTextColor(textColor);

			final Dialog dialog = Utils.getTransparentDialog(
					dictionaryActivity, view);

			final RadioGroup rgKeyboard = (RadioGroup) view
					.findViewById(R.id.rg_keyboard);
			final Button btnPositive = (Button) view
					.findViewById(R.id.button_positive);
			final Button btnNegative = (Button) view
					.findViewById(R.id.button_negative);

			getSharedPreferences().getBoolean(
					"KEY_BUILT_IN_KEYBOARD_ON_OFF", true);

			final int tintColor = dictionaryActivity.getTintColor();

			RadioButton rbBulitinKb = (RadioButton) rgKeyboard
					.findViewById(R.id.rb_bulitin_kb);
			RadioButton rbPhoneKb = (RadioButton) rgKeyboard
					.findViewById(R.id.rb_phone_kb);
			rbBulitinKb.setTextColor(textColor);
			rbPhoneKb.setTextColor(textColor);
			Utils.setTintColor(rbBulitinKb, tintColor);
			Utils.setTintColor(rbPhoneKb, tintColor);

			if (dictionaryActivity.getSelectedKeyboardIndex() == 0) {
				rgKeyboard.check(R.id.rb_phone_kb);
			} else if (dictionaryActivity.getSelectedKeyboardIndex() == 1) {
				rgKeyboard.check(R.id.rb_bulitin_kb);
			}

			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int id = rgKeyboard.getCheckedRadioButtonId();

						if (id == R.id.rb_phone_kb
								|| id == R.id.rb_bulitin_kb) {
							// Choosing the built-in keyboard registers the field before
							// syncKeyboard, so the sync can show the custom keyboard.
							if (id == R.id.rb_bulitin_kb) {
								isBuiltInKeyboardEnabled = true;
								customKeyboard.registerEditText(inputField);
								syncKeyboard();
								if (dictionaryActivity
										.getSelectedKeyboardIndex() != 1) {
									dictionaryActivity
											.setSelectedKeyboardIndex(1);
								}
							}

							if (id == R.id.rb_phone_kb) {
								isBuiltInKeyboardEnabled = false;
								syncKeyboard();
								if (dictionaryActivity
										.getSelectedKeyboardIndex() != 0) {
									dictionaryActivity
											.setSelectedKeyboardIndex(0);
								}
							}

							dialog.dismiss();
						} else {
							Utils.showAlertMessage(dictionaryActivity,
									getString(R.string.please_choose_a_keyboard));
						}
					} catch (Exception e) {
						Utils.show(e);
					}
				}
			});

			btnNegative.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int id = rgKeyboard.getCheckedRadioButtonId();

						if (id == R.id.rb_phone_kb
								|| id == R.id.rb_bulitin_kb) {
							dictionaryActivity
									.setShowBuiltinKeyboardPopup(false);

							if (id == R.id.rb_bulitin_kb) {
								isBuiltInKeyboardEnabled = true;
								customKeyboard.registerEditText(inputField);
								syncKeyboard();
								if (dictionaryActivity
										.getSelectedKeyboardIndex() != 1) {
									dictionaryActivity
											.setSelectedKeyboardIndex(1);
								}
							} else if (id == R.id.rb_phone_kb) {
								isBuiltInKeyboardEnabled = false;
								syncKeyboard();
								if (dictionaryActivity
										.getSelectedKeyboardIndex() != 0) {
									dictionaryActivity
											.setSelectedKeyboardIndex(0);
								}
							}

							dialog.dismiss();
						} else {
							Utils.showAlertMessage(dictionaryActivity,
									getString(R.string.please_choose_a_keyboard));
						}
					} catch (Exception e) {
						Utils.show(e);
					}
				}
			});

			dialog.show();
		} catch (Exception e) {
			Utils.show(e);
		}
	}

	/**
	 * Starts speech recognition for one web-search-style result through the activity's result
	 * launcher; the recognised text is then handled like typed input.
	 */
	public final void startSpeechToTextActivity() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					"Speak what you want to translate");
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

			dictionaryActivity.launchGeneralActivityResult(intent,
					new ActivityResultListener() {
						@Override
						public void onActivityResult(int requestCode,
								Intent data) {
							try {
								Utils.show("onSpeechActivityResult");
								// The listener's first argument is matched against Activity and
								// RecognizerIntent result codes; each error code shows its own
								// alert, and unknown codes do nothing.
								switch (requestCode) {
								case Activity.RESULT_OK:
									ArrayList<String> results = data
											.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
									if (results.size() > 0) {
										String text = "";
										for (int i = 0; i < results.size(); ++i) {
											if (i == 0) {
												text = results.get(i);
											} else {
												text.concat(" " + results.get(i));
											}
										}

										// The field is set with hideAutoCompletePopUp so the
										// dropdown stays closed, and the mode is decided from the
										// capitalised text before the lookup runs.
										hideAutoCompletePopUp = true;

										text = Utils.initCap(text);
										inputField.setText(text);
										inputField
												.setSelection(inputField.length());

										isEnglishMode = isAutoDetectLanguage ? P_ENG
												.matcher(text).find()
												: switchViewAnimator
														.getDisplayedChild() == 0;

										process(inputField.getText()
												.toString(), false, true);
									} else {
										Utils.showAlertMessage(getActivity(),
												"No result match");
									}
									break;
								case RecognizerIntent.RESULT_AUDIO_ERROR:
									Utils.showAlertMessage(getActivity(),
											"Please check audio settings");
									break;
								case RecognizerIntent.RESULT_CLIENT_ERROR:
									Utils.showAlertMessage(getActivity(),
											"Client Error");
									break;
								case RecognizerIntent.RESULT_SERVER_ERROR:
									Utils.showAlertMessage(getActivity(),
											"Google Server Error! Please check network status!");
									break;
								case RecognizerIntent.RESULT_NETWORK_ERROR:
									Utils.showAlertMessage(getActivity(),
											"Please check network status");
									break;
								case RecognizerIntent.RESULT_NO_MATCH:
									Utils.showAlertMessage(getActivity(),
											"No result match");
									break;
								default:
									break;
								}
							} catch (Exception e) {
								Utils.show(e);
							}
						}
					});
		} catch (Exception e) {
			LogUtils.log(dictionaryActivity, e);
		}
	}

	/**
	 * Looks up a word from a text link with the mode given by the caller rather than detected.
	 * isProcessingClick stays set while the switch moves so the drawer listeners do not clear the
	 * field; the lookup records an action and goes into undo history.
	 */
	public void textLinkClicked(final String word, final boolean isEnglishMode) {
		try {
			isProcessingClick = true;
			hideAutoCompletePopUp = true;
			this.isEnglishMode = isEnglishMode;
			if (isEnglishMode) {
				switchViewAnimator.setDisplayedChild(0);
				inputField.setText(Utils.initCap(word));
			} else {
				switchViewAnimator.setDisplayedChild(1);
				inputField.setText(word);
			}
			inputField.setSelection(inputField.length());

			dictionaryActivity.onActionPerformed(true);
			process(word, false, true);

			isProcessingClick = false;
		} catch (Exception e) {
			isProcessingClick = false;
			Utils.show(e);
		}
	}

	/**
	 * Runs on every edit. With auto-search off no suggestions are built and only the bookmark icon
	 * is reset, because the field no longer matches the last lookup.
	 */
	public final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(final CharSequence s, int start, int before,
				int count) {
			try {
				if (isAutoSearchEnable) {
					handleTextChange();
				} else {
					addToStudyPlanButton.setBackground(addBookmarkDrawable);
				}
			} catch (Exception e) {
				LogUtils.log(dictionaryActivity, e);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Rebuilds suggestions for the current text. An empty field clears all results, rows and the
	 * bookmark icon. When hideAutoCompletePopUp is set, the flag is reset and an empty adapter is
	 * installed, so a programmatic setText shows no dropdown. Otherwise English mode fills words
	 * and other-language mode builds its own adapter and returns.
	 */
	public final void handleTextChange() {
		try {
			words.clear();

			String text = inputField.getText().toString();
			if (text.length() == 0) {
				container.setVisibility(View.GONE);

				outputField.setText("");
				phoneticsField.setText("");
				topTextView.setText("");
				bottomTextView.setText("");

				shareButton.setVisibility(View.INVISIBLE);
				speakOtherButton.setVisibility(View.GONE);

				listItems.clear();
				mAdapter.notifyDataSetChanged();

				addToStudyPlanButton.setBackground(addBookmarkDrawable);
			} else if (!hideAutoCompletePopUp) {
				isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(text)
						.find() : switchViewAnimator.getDisplayedChild() == 0;
				if (isEnglishMode) {
					dictionaryActivity
							.getDatabaseAccessor()
							.searchEnglishWords(
									text,
									dictionaryActivity
											.getNumberOfWordsInSuggestion(),
									words,
									dictionaryActivity
											.isShowAddedWordInWordSuggestion());
				} else {
					// The typed text is also converted by the activity; when conversion changes
					// it, both forms are searched.
					String convertedString = dictionaryActivity
							.formatInput(text);
					List listOfString;

					if (text.equals(convertedString)) {
						listOfString = dictionaryActivity
								.getDatabaseAccessor()
								.searchOtherWords(
										text,
										dictionaryActivity
												.getNumberOfWordsInSuggestion(),
										dictionaryActivity
												.isShowAddedWordInWordSuggestion());
					} else {
						listOfString = dictionaryActivity
								.getDatabaseAccessor()
								.searchOtherWords(
										text,
										convertedString,
										dictionaryActivity
												.getNumberOfWordsInSuggestion(),
										dictionaryActivity
												.isShowAddedWordInWordSuggestion());
					}

					List list1 = new ArrayList();
					List list2 = new ArrayList();
					String word;
					String shownWord;
					int n = listOfString.size();
					for (int i = 0; i < n; ++i) {
						word = (String) listOfString.get(i);
						list2.add(word);
						// A stored word that starts with the typed text is shown as is; otherwise
						// the typed text replaces the converted prefix. With typed "kh", converted
						// "X" and stored "Xyz", the shown suggestion is "kh" + "yz" = "khyz".
						shownWord = word.startsWith(text) ? word : text
								+ word.substring(convertedString.length());
						list1.add(shownWord);
						// Remember which stored word a shown suggestion stands for
						wordMapping.put(shownWord, word);
					}

					// The adapter gets both the shown and the stored forms, so a pick can be
					// mapped back to the stored word.
					AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(
							dictionaryActivity, inputField,
							android.R.layout.simple_list_item_1, list1,
							list2, false);
					inputField.setAdapter(autoCompleteAdapter);
					hideAutoCompletePopUp = false;
					return;
				}
			}

			// Reached by English mode with freshly filled words, or by a suppressed pass where
			// words was just cleared; the suppression flag is reset so the next edit builds
			// suggestions again.
			hideAutoCompletePopUp = false;
			AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(
					dictionaryActivity, inputField,
					android.R.layout.simple_list_item_1, words, true);
			inputField.setAdapter(autoCompleteAdapter);
		} catch (Exception e) {
			Utils.show(e);
		}
	}
}
