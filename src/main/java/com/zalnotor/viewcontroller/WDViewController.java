/*
 * Runs a dictionary lookup screen: an auto-complete input field, a two-face language toggle, a
 * result area with an expandable list, and a row of panel buttons for previous, next, translate,
 * pronounce, study plan and clear. The constructor reads settings from the hosting
 * DictionaryActivity and calls initializeComponents before init, because init's steps use the
 * adapter, keyboard, strings and theme flag that initializeComponents sets. Typed text goes to
 * handleTextChange, which fills suggestions. Explicit actions go through process, which picks
 * processEnglishMode or processOtherMode by isEnglishMode. Each of those runs a MyAsyncTask that
 * stages database results in its own fields, then writes them to views and into listItems. The
 * flags isEnglishMode, hideAutoCompletePopUp and isProcessingClick carry state between the
 * listeners, the text watcher and those tasks, while preference changes and broadcasts come in
 * through onSharedPreferenceChanged and broadcastMessageReceived.
 */
package com.zalnotor.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.zalnotor.adapters.AutoCompleteAdapter;
import com.zalnotor.adapters.WDELAdapter;
import com.zalnotor.custom.keyboard.CustomKeyboard;
import com.zalnotor.custom.keyboard.LatinKeyboardView;
import com.zalnotor.items.ListItem;
import com.zalnotor.items.UndoRedoManager;
import com.zalnotor.listeners.ActivityResultListener;
import com.zalnotor.ui.ScrollViewWithMaxHeight;
import com.zalnotor.ui.SimpleOvalTagsView;
import com.zalnotor.utils.ColorUtils;
import com.zalnotor.utils.Constants;
import com.zalnotor.utils.DrawableUtils;
import com.zalnotor.utils.LogUtils;
import com.zalnotor.utils.MyAsyncTask;
import com.zalnotor.utils.SpanUtils;
import com.zalnotor.utils.ThemeUtils;
import com.zalnotor.utils.Utils;
import com.zalnotor.utils.ViewAnimatorUtils;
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

public class WDViewController extends AbstractViewController {

    // Constants and configuration
    public static final Pattern P_ENG = Pattern.compile("[A-Za-z]");
    /**
     * Toggle-face labels built by setupLanguageSwitchText. For a language letter B, englishTo is
     * "E", an arrow, then "B", and toEnglish is the reverse.
     */
    public String englishTo;
    public String toEnglish;
    /**
     * Set to true just before this controller writes the selected keyboard index.
     * handleKeyboardIndexChange can then swallow the preference callback that the write causes,
     * instead of treating it as an outside change.
     */
    public boolean isSelfKeyboudIndexSetting;
    /**
     * True only when the language's charset is not similar to English and no built-in keyboard
     * exists. In that case configureSpeechLanguage takes the recognizer language from a preference
     * instead of from the toggle face.
     */
    public boolean showVoicToTextLanguageSelectionOption;
    /**
     * Button labels loaded in initializeComponents. Every study plan update swaps
     * addToStudyPlanButtonP between these two strings, in step with addBookmarkDrawable and
     * removeBookmarkDrawable.
     */
    public String addToStudyPlan;
    public String removeFromStudyPlan;

    // View components - organized by type
    // Core UI elements
    public ViewAnimator mainViewAnimator;
    public View llTop;
    /**
     * Shows listItems through mAdapter. Rows change only when listItems is refilled and
     * scrollToFirstItem notifies the adapter.
     */
    public ExpandableListView elv;
    // Sliding drawer components
    public View slidingDrawerContainer;
    /**
     * Face 0 is the English-input face and face 1 the other-language face. When auto-detect is
     * off, determineLanguageMode reads the displayed face as the language choice.
     */
    public ViewFlipper switchViewAnimator;
    public TextView tvSwitch1;
    public TextView tvSwitch2;
    // Share and speak buttons
    public View shareButton1;
    public View speakOtherButton1;
    public View shareButton2;
    public View speakOtherButton2;
    // Content views
    public TextView topTextView;
    /**
     * Only one of these two is visible, picked by isClassicTheme. bottomTextView shows linked or
     * plain English words, and bottomTextView2 shows the same words as tags.
     */
    public TextView bottomTextView;
    public SimpleOvalTagsView bottomTextView2;
    public AppCompatAutoCompleteTextView inputField;
    /**
     * Holds the meaning of a single English entry. Phrase lookups and misses set it to "".
     */
    public TextView outputField;
    public TextView phoneticsField;
    /**
     * Made INVISIBLE rather than GONE when nothing is found or the input is cleared, so it keeps
     * its space in the layout.
     */
    public View container;
    /**
     * Child 0 is shown for a single English entry. Child 1 is shown for phrase results and for
     * every other-language lookup.
     */
    public ViewFlipper innerContainer;
    // Home buttons container and buttons
    public View homeButtonsContainer;
    public Button prevButtonP;
    public Button nextButtonP;
    public Button addToStudyPlanButtonP;
    public Button pronunceButtonP;
    public Button translateButtonP;
    public Button clearButtonP;
    /**
     * The same list instance that mAdapter was built with. It is cleared in clearDisplay and
     * replaced from each task's staging list in onPostExecute, never filled piece by piece while a
     * task runs.
     */
    public final List listItems = new ArrayList<ListItem>();
    public final List tListItems = new ArrayList();
    /**
     * Maps each suggestion text shown in the other-language dropdown to the stored word it came
     * from. processOtherLanguageSuggestions fills it, and handleAutoCompleteItemClick reads it; it
     * is cleared after most actions.
     */
    public final Map wordMapping = new HashMap();
    /**
     * Buffer for English suggestions. searchEnglishWords fills it in place, and
     * updateAutoCompleteAdapter passes it as both the display list and the value list.
     */
    public final List words = new ArrayList();
    public String packageNameSuffix;
    /**
     * Decides which branch process takes and which study plan and history tables are used. Callers
     * set it (from the toggle, the letter test or the database) before calling process.
     */
    public boolean isEnglishMode = true;
    public WDELAdapter mAdapter;
    /**
     * One-shot flag, set before code writes into inputField itself. The text watcher then skips
     * the suggestion search, and handleTextChange or processOtherLanguageSuggestions clears the
     * flag again.
     */
    public boolean hideAutoCompletePopUp;
    public int otherLanguageGravity = Gravity.START;
    /**
     * History for the previous and next buttons. processInputText adds words only for lookups with
     * fromEl true, and addRemoveFromStudyPlan adds every non-empty word.
     */
    public UndoRedoManager undoRedoManager;
    /**
     * Null unless the built-in keyboard is both available and enabled.
     * handleBuiltInKeyboardPreferenceChange sets it back to null when the keyboard is disabled.
     */
    public CustomKeyboard customKeyboard;
    public Typeface toTypeface;
    /**
     * Used as a pixel size (COMPLEX_UNIT_PX). handleFontSizeChanged reloads it along with
     * otherTextSize.
     */
    public float englishTextSize;
    /**
     * True while code runs a lookup by itself, such as a link click, translateAndShow or
     * textLinkClicked. While it is set, the toggle's click listener only animates and returns, so
     * it neither clears the input nor touches the keyboard.
     */
    public boolean isProcessingClick;
    public DictionaryActivity dictionaryActivity;
    // Background and colors
    public int backgroundIndex;
    /**
     * Normal and pressed colors for the state-list drawables on the panel icons.
     * colorHomeOtherIcon replaces the normal color for the clear, mic, OCR, share and speak icons.
     */
    public int colorButtonImageNormal;
    public int colorButtonImagePressed;
    public int colorHomeOtherIcon;
    /**
     * Built in the constructor from backgroundIndex. configureTheme later applies its resolved
     * colors to this controller's views.
     */
    public ThemeManager themeManager;
    public ViewInitializer viewInitializer;
    public ButtonListenersFactory buttonListenersFactory;

    // Configuration flags
    public boolean isClassicTheme;
    public boolean isLanguageSelectorButtonVisible;
    /**
     * Can be true only when the charset is not similar to English. It is refreshed by
     * handleLanguageButtonVisibility and stays false until that method first runs in init.
     */
    public boolean isAutoDetectLanguage;
    public boolean isAutoSearchEnable;
    public boolean isBuiltInKeyboardEnabled;
    /**
     * The value syncKeyboard checks when the input is empty: true shows the custom keyboard, false
     * shows the system one.
     */
    public boolean isShowingBuiltInKeyboard;
    public boolean setSearchViewContainerBg;
    /**
     * Locale strings passed to the speech recognizer as EXTRA_LANGUAGE, one for English and one
     * for the dictionary's other language.
     */
    public String localeEnglishString;
    public String localeOtherString;
    /**
     * Last single-word English result, set in processEnglishMode and read by
     * speakOutputText(false) and shareButton1.
     */
    public String inputText, outputText, phoneticsText;
    /**
     * Set by processOtherMode. outputTextOtherMain is the first English word, outputTextOther is
     * all the English words joined by ", ", and inputTextOther is the looked-up text.
     */
    public String inputTextOther, outputTextOther, outputTextOtherMain;

    /**
     * Constructor for WDViewController
     */
    public WDViewController(AbstractTabRootManager abstractTabRootManager) {
        // The compact flag picks between the two layouts before any view lookup. Every later
        // findViewById depends on the ids being present in the chosen layout.
        super(abstractTabRootManager, ((DictionaryActivity) abstractTabRootManager.getActivity()).isCompact() ? R.layout.word_details_modern_c : R.layout.word_details_modern);

        // Any exception is passed to Utils.show and construction goes on. Fields set after the
        // failing step stay at their defaults.
        try {
            // Initialize activity and get configuration
            dictionaryActivity = (DictionaryActivity) getActivity();
            backgroundIndex = dictionaryActivity.getBackgroundIndex();
            colorButtonImageNormal = dictionaryActivity.getColorButtonImageNormal();
            colorButtonImagePressed = dictionaryActivity.getColorButtonImagePressed();
            colorHomeOtherIcon = dictionaryActivity.getColorHomeOtherIcon();
            // ThemeManager resolves all its colors in its constructor, so backgroundIndex must be
            // read before this line.
            this.themeManager = new ThemeManager(dictionaryActivity, backgroundIndex);
            this.viewInitializer = new ViewInitializer(dictionaryActivity);
            this.buttonListenersFactory = new ButtonListenersFactory(this);

            // Must come before init. init's steps use mAdapter, the study plan strings,
            // isClassicTheme, the keyboard flags and the font sizes set here.
            initializeComponents();

            init();

            // Initialize locale strings
            localeOtherString = Utils.getLocaleString(dictionaryActivity.getLanguageCode());
            // Uses the full default locale when the device language is English, otherwise
            // Locale.UK. For example, a device set to en_US gives "en_US", and one set to fr_FR
            // gives "en_GB".
            localeEnglishString = (Locale.getDefault().getLanguage().equalsIgnoreCase("en") ? Locale.getDefault() : Locale.UK).toString();
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Initializes core components and configuration.
     */
    public final void initializeComponents() {
        try {
            // Initialize adapter
            mAdapter = new WDELAdapter(dictionaryActivity, listItems, this);
            dictionaryActivity.setWdelAdapter(mAdapter);

            // Initialize managers and utilities
            undoRedoManager = new UndoRedoManager();

            // Get typeface, gravity and font sizes
            toTypeface = dictionaryActivity.getToTypeface();
            // The gravity and sizes are cached here and applied in initializeTextViews.
            // handleFontSizeChanged refreshes only the sizes.
            otherLanguageGravity = dictionaryActivity.getGravity();
            englishTextSize = dictionaryActivity.getEnglishFontSize();
            otherTextSize = dictionaryActivity.getOtherFontSize();

            // Order matters: loadConfiguration sets isBuiltInKeyboardEnabled, which
            // initializeKeyboard reads just after.
            loadConfiguration();
            initializeKeyboard();
            addToStudyPlan = getString(R.string.add_to_study_plan);
            removeFromStudyPlan = getString(R.string.remove_from_study_plan);
            isClassicTheme = ThemeUtils.isClassicTheme(dictionaryActivity, getSharedPreferences());
            isProcessingClick = false;
            // For example, a language with its own keyboard gets false, so the speech language
            // follows the toggle face.
            showVoicToTextLanguageSelectionOption = !dictionaryActivity.isCharsetSimilarToEnglish() && !dictionaryActivity.isBuiltInKeyboardAvailble();
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Loads configuration preferences.
     */
    public final void loadConfiguration() {
        try {
            // Defaults: built-in keyboard off and auto-search on when the keys are absent.
            isBuiltInKeyboardEnabled = getSharedPreferences().getBoolean("KEY_ENABLE_BUILTIN_KEYBOARD", false);
            isAutoSearchEnable = getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true);
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Initializes keyboard components.
     */
    public final void initializeKeyboard() {
        try {
            // Initialize built-in keyboard if available and enabled
            if (dictionaryActivity.isBuiltInKeyboardAvailble() && isBuiltInKeyboardEnabled) {
                // The keyboard view is looked up in the activity's own view tree, not through this
                // controller's findViewById.
                customKeyboard = new CustomKeyboard(dictionaryActivity,
                        (LatinKeyboardView) dictionaryActivity.findViewById(R.id.keyboardview));
            }

            // Every start uses the system keyboard. The built-in one is turned on only by a
            // language switch, the keyboard dialog or a preference change.
            isShowingBuiltInKeyboard = false;
            isSelfKeyboudIndexSetting = false;
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    // Initialization methods - called in constructor
    /**
     * Initialize the controller with main view and theme configuration
     */
    private void init() {
        try {
            hideAutoCompletePopUp = false;
            isEnglishMode = true;

            // Initialize all components step by step
            findViews();
            initializeInputField();
            initializeTextViews();
            initializeButtons();
            setupEventListeners();
            configureTheme();
            // Also reads the auto-detect and selector preferences, so isAutoDetectLanguage holds
            // its real value only after this call.
            handleLanguageButtonVisibility(false);
            configureScrollView();
            // Shows child 1 of mainViewAnimator and stores the package suffix.
            configureMainView();
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Initialize all view components by finding them in the layout
     */
    public final void findViews() {
        try {
            // Main container views
            mainViewAnimator = (ViewAnimator) findViewById(R.id.main_view_flipper);
            llTop = findViewById(R.id.ll_top);
            elv = (ExpandableListView) findViewById(R.id.expandable_list_view);

            // Sliding drawer components
            slidingDrawerContainer = findViewById(R.id.sliding_drawer_container);
            switchViewAnimator = (ViewFlipper) findViewById(R.id.sliding_drawer);
            tvSwitch1 = (TextView) findViewById(R.id.tv_switch_1);
            tvSwitch2 = (TextView) findViewById(R.id.tv_switch_2);

            // Share and speak buttons
            shareButton1 = findViewById(R.id.button_share_1);
            speakOtherButton1 = findViewById(R.id.button_speak_other_1);
            shareButton2 = findViewById(R.id.button_share_2);
            speakOtherButton2 = findViewById(R.id.button_speak_other_2);

            // Content views
            topTextView = (TextView) findViewById(R.id.top_view);
            bottomTextView = (TextView) findViewById(R.id.bottom_view);
            bottomTextView2 = (SimpleOvalTagsView) findViewById(R.id.bottom_view_2);
            inputField = (AppCompatAutoCompleteTextView) findViewById(R.id.input_text_view);
            outputField = (TextView) findViewById(R.id.output_view);
            phoneticsField = (TextView) findViewById(R.id.phonetics_view);
            container = findViewById(R.id.meanings_container);
            innerContainer = (ViewFlipper) findViewById(R.id.meanings_inner_container);

            // Home buttons
            homeButtonsContainer = findViewById(R.id.home_buttons_container);
            prevButtonP = (Button) findViewById(R.id.button_prev);
            nextButtonP = (Button) findViewById(R.id.button_next);
            addToStudyPlanButtonP = (Button) findViewById(R.id.button_add_to_studyplan);
            pronunceButtonP = (Button) findViewById(R.id.button_pronunce);
            translateButtonP = (Button) findViewById(R.id.button_translate);
            clearButtonP = (Button) findViewById(R.id.button_clear);
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Initialize input field with hint and configuration
     */
    public final void initializeInputField() {
        try {
            // The hint gets the pair of language codes in upper case. For the code "bn", the inner
            // format gives " 'EN'/'BN'", which is then placed into the enter_word_here string.
            inputField.setHint(String.format(getString(R.string.enter_word_here), String.format(" 'EN'/'%s'", dictionaryActivity.getLanguageCode().toUpperCase(Locale.ENGLISH))));

            // Set typeface based on language
            if (Arrays.asList(Constants.TO_FONT_IN_SEARCH_FIELD).contains(dictionaryActivity.getLanguageCode())) {
                if (dictionaryActivity.isUseDefaultFontForOtherLanguage() || "bn".equals(dictionaryActivity.getLanguageCode())) {
                    inputField.setTypeface(Typeface.DEFAULT);
                } else {
                    inputField.setTypeface(dictionaryActivity.getToTypeface());
                }
            } else {
                inputField.setTypeface(Typeface.DEFAULT);
            }

            tvSwitch1.setTypeface(Typeface.DEFAULT);
            tvSwitch2.setTypeface(Typeface.DEFAULT);

            // Configure input field behavior
            inputField.setThreshold(1);
            inputField.setMaxLines(1);

            // Set up keyboard if needed
            if (isBuiltInKeyboardEnabled && isShowingBuiltInKeyboard && customKeyboard != null) {
                customKeyboard.registerEditText(inputField);
            }

            // Set edit text properties
            ThemeUtils.setEditTextProperties(dictionaryActivity, inputField, backgroundIndex, false);
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Pixel size of the other-language text. It is set in initializeComponents and
     * handleFontSizeChanged, and scaled below.
     */
    public float otherTextSize;

    /**
     * Initialize text views with typeface and styling
     */
    public final void initializeTextViews() {
        try {
            // Configure top text view
            topTextView.setTypeface(toTypeface);
            topTextView.setGravity(otherLanguageGravity);
            // Compact layouts use the full size, others use 90%; for example, 40 px becomes 36 px.
            topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.isCompact() ? otherTextSize : otherTextSize * 0.9f);

            // Apply package-specific line spacing
            if (dictionaryActivity.getPackageName().endsWith(".bn")) {
                topTextView.setLineSpacing(topTextView.getPaint().getTextSize() * .4f, 1);
            } else if (dictionaryActivity.getPackageName().endsWith(".my")) {
                int topBottomPadding = (int) (topTextView.getTextSize() * .48f);
                topTextView.setPadding(0, topBottomPadding, 0, topBottomPadding);
            }

            // Configure bottom text views
            bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
            // SimpleOvalTagsView takes an int size here: 80% of the English size, truncated, so 30
            // gives 24.
            bottomTextView2.setTextSize((int) (dictionaryActivity.getEnglishFontSize() * 0.8f));

            // Configure output field
            outputField.setTypeface(toTypeface);
            outputField.setGravity(otherLanguageGravity);
            outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize * 0.9f);
            // Phonetics use half the English size; a 30 px English size gives 15 px.
            phoneticsField.setTextSize(TypedValue.COMPLEX_UNIT_PX, (dictionaryActivity.getEnglishFontSize() * 0.5f));
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Built once in initializeButtons and reused whenever the study plan state flips between add
     * and remove.
     */
    public Drawable addBookmarkDrawable, removeBookmarkDrawable;

    /**
     * Initialize buttons with proper styling based on theme
     */
    public final void initializeButtons() {
        try {
            // Set initial button text
            addToStudyPlanButtonP.setText(addToStudyPlan);

            // Get appropriate drawables based on theme
            Drawable prevButtonDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_previous, colorButtonImageNormal, colorButtonImagePressed);

            Drawable nextButtonDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_next, colorButtonImageNormal, colorButtonImagePressed);

            Drawable translateButtonDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_search, colorButtonImageNormal, colorButtonImagePressed);

            Drawable pronunceButtonDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_pronounce, colorButtonImageNormal, colorButtonImagePressed);

            Drawable clearButtonDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_clear_text, colorButtonImageNormal, colorButtonImagePressed);

            addBookmarkDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_bookmark_add, colorButtonImageNormal, colorButtonImagePressed);

            removeBookmarkDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_bookmark_remove, colorButtonImageNormal, colorButtonImagePressed);

            // The clear, mic and OCR icons use colorHomeOtherIcon for their normal state instead
            // of colorButtonImageNormal.
            Drawable clearImageViewDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.ic_x, colorHomeOtherIcon, colorButtonImagePressed);

            Drawable speechToTextButtonDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.mic, colorHomeOtherIcon, colorButtonImagePressed);

            Drawable ocrButtonDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.ocr, colorHomeOtherIcon, colorButtonImagePressed);

            // Apply backgrounds to buttons
            findViewById(R.id.view_prev).setBackground(prevButtonDrawable);
            findViewById(R.id.view_next).setBackground(nextButtonDrawable);
            findViewById(R.id.view_translate).setBackground(translateButtonDrawable);
            findViewById(R.id.view_pronunce).setBackground(pronunceButtonDrawable);
            findViewById(R.id.view_add_to_studyplan).setBackground(addBookmarkDrawable);
            findViewById(R.id.view_clear).setBackground(clearButtonDrawable);
            findViewById(R.id.btn_clear_tv).setBackground(clearImageViewDrawable);
            findViewById(R.id.btn_speech_to_text).setBackground(speechToTextButtonDrawable);
            findViewById(R.id.btn_ocr).setBackground(ocrButtonDrawable);
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Setup all event listeners
     */
    public final void setupEventListeners() {
        // Wires the input field, share and speak, clear, speech, OCR and panel listeners. Any
        // exception stops the remaining setup calls and is passed to Utils.show.
        try {
            // Input field listeners
            setupInputFieldListeners();

            // Share and speak button listeners
            setupShareSpeakButtons();

            // Clear button listener
            setupClearButton();

            // Speech to text button
            setupSpeechToTextButton();

            // OCR button
            setupOcrButton();

            // Panel button listeners
            setupPanelListeners();
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Setup input field text change and action listeners
     */
    private void setupInputFieldListeners() {
        // Text change listener for auto-search
        inputField.addTextChangedListener(createTextWatcher());

        // Item click listener for auto-complete
        inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Called after the dropdown has already written the chosen value into inputField.
                // The handler reads it back from there.
                handleAutoCompleteItemClick();
            }
        });

        // Editor action listener for search
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the action. False lets other keys and the Enter key-up
                // event through.
                return handleEditorAction(actionId, event);
            }
        });
    }

    /**
     * Create text watcher for input field
     */
    public final TextWatcher createTextWatcher() {
        // Only onTextChanged acts. It runs for every change, including text that code writes into
        // the field itself, which is why hideAutoCompletePopUp exists.
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not implemented
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // With auto-search off, typing runs no lookup. It only puts the study plan
                    // button back in its add state.
                    if (isAutoSearchEnable) {
                        handleTextChange();
                    } else {
                        updateStudyPlanButtonState();
                    }
                } catch (Exception e) {
                    // Failures here are logged rather than shown, because this runs on every
                    // keystroke.
                    LogUtils.log(dictionaryActivity, e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not implemented
            }
        };
    }

    /**
     * Update study plan button state
     */
    public final void updateStudyPlanButtonState() {
        try {
            // Puts the button back to its add state: the add drawable and the add label.
            findViewById(R.id.view_add_to_studyplan).setBackground(addBookmarkDrawable);
            addToStudyPlanButtonP.setText(addToStudyPlan);
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Handle auto-complete item selection
     */
    public final void handleAutoCompleteItemClick() {
        try {
            // Both the system keyboard and the custom one, if it exists, are hidden before the
            // lookup.
            Utils.hideKeyboard(getActivity());
            if (customKeyboard != null) {
                customKeyboard.hideCustomKeyboard();
            }

            String query = inputField.getText().toString();
            determineLanguageMode(query);

            // Other-language suggestions may show text that differs from the stored word (see
            // processOtherLanguageSuggestions). The stored word is looked up, the map is cleared,
            // and the field is rewritten with the flag set so the watcher does not search again.
            if (!isEnglishMode) {
                String enQuery = (String) wordMapping.get(query);
                wordMapping.clear();
                if (enQuery != null && !query.equals(enQuery)) {
                    hideAutoCompletePopUp = true;
                    inputField.setText(enQuery);
                    inputField.setSelection(inputField.length());
                    query = enQuery;
                }
            }

            dictionaryActivity.onActionPerformed(true);
            // No toast, and fromEl true, so the chosen word goes into the undo/redo history.
            process(query, false, true);
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Handle editor action for search
     */
    public final boolean handleEditorAction(int actionId, KeyEvent event) {
        try {
            // Accepts the search IME action, or an Enter key-down event. Event is null for plain
            // IME actions, which is why it is checked before getKeyCode.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {

                inputField.dismissDropDown();
                Utils.hideKeyboard(getActivity());
                if (customKeyboard != null) {
                    customKeyboard.hideCustomKeyboard();
                }

                String query = inputField.getText().toString();
                determineLanguageMode(query);
                dictionaryActivity.onActionPerformed(true);
                // Same path as a dropdown pick: hide the keyboards, decide the language from the
                // text, then look up with history recorded.
                process(query, false, true);
                wordMapping.clear();
                return true;
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
        return false;
    }

    /**
     * Determine language mode based on query
     */
    public final void determineLanguageMode(String query) {
        // With auto-detect on, any ASCII Latin letter means English: "abc1" gives true and "123"
        // gives false. With it off, toggle face 0 means English.
        isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(query).find() : (switchViewAnimator.getDisplayedChild() == 0);
    }

    /**
     * Setup share and speak button listeners
     */
    private void setupShareSpeakButtons() {
        // The "1" buttons use the English result (isOtherLanguage false). Share 2 passes the first
        // English word as the source and the other-language text as the target.
        speakOtherButton1.setOnClickListener(view -> speakOutputText(false));
        speakOtherButton2.setOnClickListener(view -> speakOutputText(true));
        shareButton1.setOnClickListener(view -> shareText(inputText, outputText));
        shareButton2.setOnClickListener(view -> shareText(outputTextOtherMain, inputTextOther));
    }

    /**
     * Speak output text
     */
    public final void speakOutputText(boolean isOtherLanguage) {
        // Does nothing when the chosen text is null or empty, for example before any lookup has
        // succeeded.
        String text = isOtherLanguage ? outputTextOther : outputText;
        if (text != null && text.length() > 0) {
            dictionaryActivity.getTtsUtils().speak(text, isOtherLanguage);
        }
    }

    /**
     * Share text
     */
    public final void shareText(String source, String target) {
        // onActionPerformed(false) is reported before the share or copy choice is shown; lookups
        // pass true instead.
        dictionaryActivity.onActionPerformed(false);
        dictionaryActivity.showShareOrCopyOption(source, target);
    }

    /**
     * Setup clear button listener
     */
    public final void setupClearButton() {
        // Clearing the text makes the watcher run with an empty string. With auto-search on, that
        // resets the result area through handleTextChange; with it off, only the study plan button
        // is reset.
        findViewById(R.id.button_clear_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The action is reported only when there was text to clear.
                    if (inputField.getText().length() > 0) {
                        dictionaryActivity.onActionPerformed(false);
                    }
                    inputField.setText("");
                } catch (Exception e) {
                    Utils.show(e);
                }
            }
        });
    }

    /**
     * Setup speech to text button
     */
    public final void setupSpeechToTextButton() {
        // Checked once at setup: the mic button shows only if some installed activity resolves
        // ACTION_RECOGNIZE_SPEECH, and it stays hidden otherwise.
        PackageManager pm = getActivity().getPackageManager();
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        List<ResolveInfo> activities = pm.queryIntentActivities(speechIntent, 0);
        View speechToTextButton = findViewById(R.id.button_speech_to_text);

        if (activities.isEmpty()) {
            speechToTextButton.setVisibility(View.GONE);
        } else {
            speechToTextButton.setVisibility(View.VISIBLE);
            speechToTextButton.setOnClickListener(view -> startSpeechToTextActivity());
        }
    }

    /**
     * Setup OCR button
     */
    public final void setupOcrButton() {
        final View ocrButton = findViewById(R.id.button_ocr);
        // The activity keeps the OCR button, and syncKeyboard calls showOCR and hideOCR on it when
        // the custom keyboard appears or goes.
        dictionaryActivity.setOcrButton(ocrButton);

        if (dictionaryActivity.isOCREnabled()) {
            // The button shows only when OCR is enabled and Utils.isTextRecognizerOperational
            // passes. Otherwise it is hidden, and low storage is reported if the device says so.
            if (Utils.isTextRecognizerOperational(dictionaryActivity)) {
                ocrButton.setVisibility(View.VISIBLE);
                ocrButton.setOnClickListener(view -> dictionaryActivity.startOCRActivity());
            } else {
                ocrButton.setVisibility(View.GONE);
                IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                // Registering a null receiver returns the current sticky intent for the filter, so
                // a non-null result means the low-storage broadcast is in effect.
                boolean hasLowStorage = dictionaryActivity.registerReceiver(null, lowstorageFilter) != null;

                if (hasLowStorage) {
                    Toast.makeText(dictionaryActivity, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                    Utils.show(getString(R.string.low_storage_error));
                }
            }
        } else {
            ocrButton.setVisibility(View.GONE);
        }
    }

    // Panel and theme configuration methods
    /**
     * Setup all panel listeners
     */
    public final void setupPanelListeners() {
        // Two sets of listeners lead to the same six handlers, so a tap on either the rl_*
        // container or the *P button does the same thing.
        setupPanelImageButtonListeners();
        setupPanelButtonListeners();
    }

    /**
     * Setup panel image button listeners
     */
    public final void setupPanelImageButtonListeners() {
        findViewById(R.id.rl_add_to_studyplan).setOnClickListener(view -> handleAddToStudyPlan());

        findViewById(R.id.rl_pronunce).setOnClickListener(view -> handlePronunciation());

        findViewById(R.id.rl_clear).setOnClickListener(view -> handleClear());

        findViewById(R.id.rl_prev).setOnClickListener(view -> handlePrev());

        findViewById(R.id.rl_next).setOnClickListener(view -> handleNext());

        findViewById(R.id.rl_translate).setOnClickListener(view -> handleTranslate());
    }

    /**
     * Setup panel button listeners
     */
    public final void setupPanelButtonListeners() {
        addToStudyPlanButtonP.setOnClickListener(view -> handleAddToStudyPlan());

        pronunceButtonP.setOnClickListener(view -> handlePronunciation());

        clearButtonP.setOnClickListener(view -> handleClear());

        prevButtonP.setOnClickListener(view -> handlePrev());

        nextButtonP.setOnClickListener(view -> handleNext());

        translateButtonP.setOnClickListener(view -> handleTranslate());
    }

    /**
     * Handle add to study plan action
     */
    public final void handleAddToStudyPlan() {
        // The keyboards are hidden first. An empty field only resets the button and shows a toast;
        // otherwise the study plan toggle runs with showToast true.
        try {
            Utils.hideKeyboard(getActivity());
            if (customKeyboard != null) {
                customKeyboard.hideCustomKeyboard();
            }

            String query = inputField.getText().toString();
            if (query.length() > 0) {
                determineLanguageMode(query);
                dictionaryActivity.onActionPerformed(false);
                addRemoveFromStudyPlan(query, true);
            } else {
                updateStudyPlanButtonState();
                Utils.showToast(getActivity(), getString(R.string.message_no_text_to_add_to_study_plan), Toast.LENGTH_LONG);
            }
            // The map is cleared whichever branch ran, so a stale suggestion mapping cannot be
            // used by a later dropdown pick.
            wordMapping.clear();
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Handle pronunciation action
     */
    public final void handlePronunciation() {
        try {
            Utils.hideKeyboard(getActivity());
            if (customKeyboard != null) {
                customKeyboard.hideCustomKeyboard();
            }

            String query = inputField.getText().toString();
            if (query.length() > 0) {
                determineLanguageMode(query);
                // English text is always spoken. Other-language text is spoken only if
                // isToLanguageTTSAvailable reports an engine; otherwise a toast names the
                // language.
                if (isEnglishMode) {
                    dictionaryActivity.getTtsUtils().speak(query, isEnglishMode);
                } else {
                    if (dictionaryActivity.getTtsUtils().isToLanguageTTSAvailable()) {
                        dictionaryActivity.getTtsUtils().speak(query, isEnglishMode);
                    } else {
                        Utils.showToast(getActivity(), String.format(getString(R.string.text_to_speech_engine_for_this_language_not_found_on_your_device), getString(R.string.language_name)), Toast.LENGTH_LONG);
                    }
                }
            } else {
                Utils.showToast(getActivity(), getString(R.string.message_no_text_to_pronounce), Toast.LENGTH_LONG);
            }
            wordMapping.clear();
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Handle clear action
     */
    public final void handleClear() {
        try {
            // Unlike the clear_tv button, this also processes the empty string, so the result area
            // is reset even with auto-search off. In English mode that empty lookup makes the
            // container invisible and resets the study plan button.
            if (inputField.getText().length() > 0) {
                dictionaryActivity.onActionPerformed(false);
            }
            inputField.setText("");
            process(inputField.getText().toString(), false, false);
            // With the field now empty, syncKeyboard brings up a keyboard so the user can type
            // again.
            syncKeyboard();
            wordMapping.clear();
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Handle previous action
     */
    public final void handlePrev() {
        try {
            // If prev() returns the word already shown, compared without case ("Dog" against
            // "dog"), prev() is called once more so the press moves to a different word. A null
            // result shows not_found.
            String query = undoRedoManager.prev();
            if (inputField.getText().toString().equalsIgnoreCase(query)) {
                query = undoRedoManager.prev();
            }
            if (query != null) {
                dictionaryActivity.onActionPerformed(false);
                // fromEl is false, so moving through the history does not add to it.
                translateAndShow(query, false);
            } else {
                Utils.showToast(getActivity(), getString(R.string.not_found), Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Handle next action
     */
    public final void handleNext() {
        try {
            // Mirrors handlePrev in the forward direction, with the same second step when next()
            // returns the word already shown.
            String query = undoRedoManager.next();
            if (inputField.getText().toString().equalsIgnoreCase(query)) {
                query = undoRedoManager.next();
            }
            if (query != null) {
                dictionaryActivity.onActionPerformed(false);
                translateAndShow(query, false);
            } else {
                Utils.showToast(getActivity(), getString(R.string.not_found), Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Handle translate action
     */
    public final void handleTranslate() {
        try {
            Utils.hideKeyboard(getActivity());
            if (customKeyboard != null) {
                customKeyboard.hideCustomKeyboard();
            }
            String query = inputField.getText().toString();
            if (query.length() > 0) {
                determineLanguageMode(query);
                dictionaryActivity.onActionPerformed(true);
                // The only panel lookup with showToast true, so a miss here shows the
                // no-word-found toast.
                process(query, true, true);
            } else {
                updateStudyPlanButtonState();
                Utils.showToast(getActivity(), getString(R.string.message_no_text_to_translate), Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Configure theme settings
     */
    public final void configureTheme() {
        // Delegates all coloring to ThemeManager, whose colors were resolved when it was
        // constructed.
        themeManager.applyTheme(this, isClassicTheme, setSearchViewContainerBg);
    }

    /**
     * Handle language switcher button visibility
     */
    public final void handleLanguageButtonVisibility(boolean animate) {
        try {
            // Both preferences default to true when absent. Auto-detect is also forced off for
            // languages whose charset is similar to English.
            isLanguageSelectorButtonVisible = getSharedPreferences().getBoolean("KEY_SHOW_LANGUAGE_SELECTOR", true);
            isAutoDetectLanguage = !dictionaryActivity.isCharsetSimilarToEnglish() && getSharedPreferences().getBoolean("KEY_AUTO_DETECT_LANGUAGE_ON_OFF", true);

            slidingDrawerContainer.setVisibility(isLanguageSelectorButtonVisible ? View.VISIBLE : View.GONE);

            if (isLanguageSelectorButtonVisible) {
                // animate is true only when the keyboard index was changed elsewhere. The toggle
                // then slides back to face 0 (English).
                if (animate) {
                    ViewAnimatorUtils.switchViewWithAnimation(switchViewAnimator, 0);
                }
                setupLanguageSwitchText();
                slidingDrawerContainer.setVisibility(View.VISIBLE);
                // setOnClickListener replaces any earlier listener, so calling this method again
                // does not stack handlers.
                setupLanguageSwitchListener();
            }
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    /**
     * Setup language switch text based on current language
     */
    public final void setupLanguageSwitchText() {
        // For the "bn" package suffix, the default branch gives "B", so the faces read "E", arrow,
        // "B" and "B", arrow, "E".
        String langFirstLetter = getLanguageFirstLetter();
        englishTo = "E\u2794" + langFirstLetter;
        toEnglish = langFirstLetter + "\u2794E";
        tvSwitch1.setText(englishTo);
        tvSwitch2.setText(toEnglish);
    }

    /**
     * Get first letter of language for display
     */
    public final String getLanguageFirstLetter() {
        // Codes whose letter differs from their first letter are listed explicitly, for example
        // "es" gives "S" and "zh" gives "C". Any other code uses the package suffix, and that
        // branch also stores packageNameSuffix.
        switch (dictionaryActivity.getLanguageCode()) {
            case "de":
            case "ka":
            case "el":
                return "G";
            case "es":
                return "S";
            case "nl":
                return "D";
            case "fa":
                return "P";
            case "zh":
                return "C";
            case "tl":
                return "F";
            case "sq":
            case "hy":
                return "A";
            default:
                String packageNameStr = getActivity().getPackageName();
                packageNameSuffix = packageNameStr.substring(packageNameStr.lastIndexOf('.') + 1);
                // Takes the first character of the part after the last dot; a package ending in
                // ".fr" gives "F".
                return packageNameSuffix.substring(0, 1).toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * Setup language switch listener
     */
    private void setupLanguageSwitchListener() {
        // Each tap flips the face between 0 and 1 with animation. Then, unless a click is already
        // being processed, it reports the action, clears the input and adjusts the keyboard for
        // the new face.
        switchViewAnimator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int currentIndex = switchViewAnimator.getDisplayedChild();
                    int newIndex = (currentIndex == 0) ? 1 : 0;
                    boolean isSwitchToOther = newIndex == 1;
                    ViewAnimatorUtils.switchViewWithAnimation(switchViewAnimator, newIndex);

                    if (isProcessingClick) {
                        return;
                    }

                    dictionaryActivity.onActionPerformed(false);
                    if (inputField.getText().length() > 0) {
                        // Clearing the field fires the watcher, which with auto-search on resets
                        // the result area.
                        inputField.setText("");
                    }
                    handleLanguageSwitch(isSwitchToOther);
                } catch (Exception e) {
                    Utils.show(e);
                }
            }
        });
    }

    /**
     * Handle language switch between English and other language
     */
    public final void handleLanguageSwitch(boolean isSwitchToOther) {
        if (isSwitchToOther) {
            handleSwitchToOtherLanguage();
        } else {
            handleSwitchToEnglish();
        }
    }

    /**
     * Handle switching to other language
     */
    public final void handleSwitchToOtherLanguage() {
        // Does nothing while the built-in keyboard is disabled. If it is available and the
        // selector shows, the keyboard dialog appears when that preference is set; otherwise an
        // index of 1 turns the built-in keyboard on and an index of 0 changes nothing.
        if (isBuiltInKeyboardEnabled) {
            if (dictionaryActivity.isBuiltInKeyboardAvailble() && isLanguageSelectorButtonVisible) {
                if (dictionaryActivity.isShowBuiltinKeyboardPopup()) {
                    showBuiltinKeyboardPopup();
                } else if (dictionaryActivity.getSelectedKeyboardIndex() == 1) {
                    isShowingBuiltInKeyboard = true;
                    // Relies on customKeyboard existing. initializeKeyboard and
                    // handleBuiltInKeyboardPreferenceChange create it whenever the keyboard is
                    // both available and enabled.
                    customKeyboard.registerEditText(inputField);
                    syncKeyboard();
                }
            } else {
                syncKeyboard();
            }
        }
    }

    /**
     * Handle switching to English
     */
    public final void handleSwitchToEnglish() {
        if (isBuiltInKeyboardEnabled) {
            if (dictionaryActivity.isBuiltInKeyboardAvailble() && isLanguageSelectorButtonVisible) {
                // Going back to English always drops the built-in keyboard, whatever the saved
                // index.
                isShowingBuiltInKeyboard = false;
                customKeyboard.unregisterEditText(inputField);
                syncKeyboard();
            } else {
                syncKeyboard();
            }
        }
    }

    /**
     * Configure scroll view with list adapter
     */
    public final void configureScrollView() {
        // Removes the default expand arrow, then binds the adapter that already wraps listItems.
        elv.setGroupIndicator(null);
        elv.setAdapter(mAdapter);

        ScrollViewWithMaxHeight scrollView = (ScrollViewWithMaxHeight) findViewById(R.id.scroll_view);
        // Caps the scroll view's height at the dim120sdp dimension.
        scrollView.setMaxHeight(dictionaryActivity.getResources().getDimensionPixelOffset(R.dimen.dim120sdp));
    }

    /**
     * Stores the package name suffix and shows the details view
     */
    public final void configureMainView() {
        String packageNameStr = getActivity().getPackageName();
        // Keeps the last part of the package name, for example "com.eltefen.bn" gives "bn". A
        // name without a dot is kept whole, since lastIndexOf returns -1.
        packageNameSuffix = packageNameStr.substring(packageNameStr.lastIndexOf('.') + 1);
        mainViewAnimator.setDisplayedChild(1);
    }

    // Broadcast message handling
    @Override
    public void broadcastMessageReceived(String action, String message) {
        try {
            // BROADCAST_SEARCH_KEY carries a word to look up with history recorded. SYNC_KEYBOARD
            // only re-syncs keyboard visibility.
            if ("BROADCAST_SEARCH_KEY".equals(action)) {
                translateAndShow(message, true);
            } else if ("SYNC_KEYBOARD".equals(action)) {
                syncKeyboard();
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    // processing

    /**
     * Puts the given word into the input field and processes it
     */
    public final void translateAndShow(String query, boolean fromEl) {
        try {
            // While this flag is set, the toggle's click listener returns right after animating.
            // Both exit paths reset it.
            isProcessingClick = true;

            // Null is treated as "" and other text is trimmed, so "  cat " becomes "cat".
            String textValue = query == null ? "" : query.trim();

            if (inputField != null) {
                // Set before setText so the watcher skips suggestions for text written here by
                // code.
                hideAutoCompletePopUp = true;
                if (textValue.length() > 0) {
                    determineEnglishModeFromDatabase(textValue);
                } else {
                    // Empty text always falls back to English mode.
                    isEnglishMode = true;
                }
                ViewAnimatorUtils.switchViewWithAnimation(switchViewAnimator, isEnglishMode ? 0 : 1);
                // English text is written through Utils.lower, but the trimmed original is what
                // gets processed.
                inputField.setText(isEnglishMode ? Utils.lower(textValue) : textValue);
                inputField.setSelection(inputField.length());
                process(textValue, false, fromEl);
            }
            isProcessingClick = false;
        } catch (Exception ex) {
            isProcessingClick = false;
            Utils.show(ex);
        }
    }

    /**
     * Checks the English word table first, then the other-language table, then the Latin-letter
     * test. A word found in both tables counts as English.
     */
    public final void determineEnglishModeFromDatabase(String textValue) {
        if (dictionaryActivity.getDatabaseAccessor().isEnglishWord(textValue)) {
            isEnglishMode = true;
        } else if (dictionaryActivity.getDatabaseAccessor().isOtherWord(textValue)) {
            isEnglishMode = false;
        } else {
            isEnglishMode = P_ENG.matcher(textValue).find();
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // A pending don't-popup request is used up once: this resume skips syncKeyboard and
            // clears the request, so the next resume syncs as usual.
            if (dictionaryActivity.isDontPopupKeyboardRequestPending()) {
                dictionaryActivity.celarDontPopupKeyboardRequest();
            } else {
                syncKeyboard();
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * With text present, both keyboards hide and the OCR button returns. With the field empty,
     * isShowingBuiltInKeyboard picks the custom keyboard (hiding OCR) or the system one. The OCR
     * calls happen only when customKeyboard exists.
     */
    public final void syncKeyboard() {
        try {
            // Focus is requested first, so whichever keyboard is shown is attached to the input
            // field.
            inputField.requestFocus();
            if (inputField.getText().length() > 0) {
                Utils.hideKeyboard(getActivity());
                if (customKeyboard != null) {
                    customKeyboard.hideCustomKeyboard();
                    dictionaryActivity.showOCR();
                }
            } else {
                if (isShowingBuiltInKeyboard) {
                    Utils.hideKeyboard(getActivity());
                    if (customKeyboard != null) {
                        customKeyboard.showCustomKeyboard(inputField);
                        dictionaryActivity.hideOCR();
                    }
                } else {
                    Utils.showKeyboard(getActivity());
                    if (customKeyboard != null) {
                        customKeyboard.hideCustomKeyboard();
                        dictionaryActivity.showOCR();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    @Override
    public boolean onBackPressed() {
        // A visible custom keyboard takes the back press and hides itself, and only otherwise does
        // the base class handle it.
        if (customKeyboard != null && customKeyboard.isCustomKeyboardVisible()) {
            customKeyboard.hideCustomKeyboard();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Refreshes suggestions for the current text. Empty text resets the display, other-language
     * text installs its own adapter, and English text (or a skipped search) installs an adapter
     * over words.
     */
    public final void handleTextChange() {
        try {
            // Cleared first, so an early return or a skipped search never leaves old English
            // suggestions behind.
            words.clear();

            String query = inputField.getText().toString();
            // Empty input resets the whole result area instead of searching, and consumes the
            // flag, so the next typed character gets suggestions.
            if (query.length() == 0) {
                hideAutoCompletePopUp = false;
                clearDisplay();
                return;
            }

            // When the flag is set, no search runs, and the code below clears the flag and
            // installs an adapter over the now-empty words, so the dropdown has nothing to show.
            if (!hideAutoCompletePopUp) {
                determineLanguageMode(query);

                if (!isEnglishMode) {
                    // Returns early because processOtherLanguageSuggestions installs its own
                    // adapter and clears the flag itself.
                    loadOtherLanguageSuggestions(query);
                    return;
                } else {
                    loadEnglishSuggestions(query);
                }
            }

            hideAutoCompletePopUp = false;
            updateAutoCompleteAdapter();

        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Resets every result view, empties listItems, and uses scrollToFirstItem to notify the
     * adapter of the empty list.
     */
    public final void clearDisplay() {
        container.setVisibility(View.INVISIBLE);
        outputField.setText("");
        phoneticsField.setText("");
        topTextView.setText("");
        bottomTextView.setText("");
        bottomTextView2.clear();
        listItems.clear();
        scrollToFirstItem();
        updateStudyPlanButtonState();
    }

    public final void loadEnglishSuggestions(String query) {
        // Fills words in place, up to the configured suggestion count, with the added-word setting
        // passed through.
        dictionaryActivity.getDatabaseAccessor().searchEnglishWords(query, dictionaryActivity.getNumberOfWordsInSuggestion(), words, dictionaryActivity.isShowAddedWordInWordSuggestion());
    }

    public final void loadOtherLanguageSuggestions(String query) {
        String formattedInput = dictionaryActivity.formatInput(query);
        // When formatInput leaves the query unchanged, the single-text search runs. Otherwise both
        // the raw and the formatted text are passed to the two-text overload.
        List suggestions = query.equals(formattedInput) ? dictionaryActivity.getDatabaseAccessor().searchOtherWords(query, dictionaryActivity.getNumberOfWordsInSuggestion(), dictionaryActivity.isShowAddedWordInWordSuggestion()) : dictionaryActivity.getDatabaseAccessor().searchOtherWords(query, formattedInput, dictionaryActivity.getNumberOfWordsInSuggestion(), dictionaryActivity.isShowAddedWordInWordSuggestion());

        processOtherLanguageSuggestions(query, formattedInput, suggestions);
    }

    /**
     * Keeps what the user typed at the front of each shown suggestion. For query "ab", formatted
     * input "AB" and stored word "ABcd", the word does not start with "ab", so the shown text is
     * "ab" + "cd" = "abcd", mapped back to "ABcd". substring expects each word to be at least as
     * long as formattedInput.
     */
    public final void processOtherLanguageSuggestions(String query, String formattedInput, List suggestions) {
        List displayList = new ArrayList();
        List valueList = new ArrayList();

        for (Object suggestion : suggestions) {
            String word = (String) suggestion;
            valueList.add(word);

            String displayWord = word.startsWith(query) ? word : query + word.substring(formattedInput.length());

            displayList.add(displayWord);
            // If two stored words give the same shown text, the later one wins in the map.
            wordMapping.put(displayWord, word);
        }

        AutoCompleteAdapter adapter = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, displayList, valueList, false);

        inputField.setAdapter(adapter);
        // Cleared here because handleTextChange returns early on this path and never reaches its
        // own reset.
        hideAutoCompletePopUp = false;
    }

    public final void updateAutoCompleteAdapter() {
        // English suggestions are shown exactly as stored, so one list serves as both display and
        // values.
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, words, words, true);
        inputField.setAdapter(adapter);
    }

    /**
     * Asks for a single free-form result in the configured language. The result comes back through
     * handleSpeechResult via the activity's result callback.
     */
    public final void startSpeechToTextActivity() {
        try {
            Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            configureSpeechLanguage(speechRecognizerIntent);
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_what_you_want_to_translate));
            speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            dictionaryActivity.launchGeneralActivityResult(speechRecognizerIntent, new ActivityResultListener() {
                @Override
                public void onActivityResult(int result, Intent returnIntent) {
                    handleSpeechResult(result, returnIntent);
                }
            });
        } catch (Exception ex) {
            LogUtils.log(dictionaryActivity, ex);
        }
    }

    public final void configureSpeechLanguage(Intent intent) {
        // When the voice-language option applies, the preference decides the language (English by
        // default). Otherwise the toggle face does: face 0 means English.
        if (showVoicToTextLanguageSelectionOption) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getSharedPreferences().getBoolean("KEY_IS_VOICE_TO_TEXT_LANGUAGE_ENGLISH", true) ? localeEnglishString : localeOtherString);
        } else {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, switchViewAnimator.getDisplayedChild() == 0 ? localeEnglishString : localeOtherString);
        }
    }

    public final void handleSpeechResult(int resultCode, Intent data) {
        try {
            Utils.show("onSpeechActivityResult");
            if (resultCode == Activity.RESULT_OK) {
                processSpeechResult(data);
            } else {
                // A cancel is silent, each listed recognizer error shows an alert, and any other
                // code is ignored.
                switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    break;
                case RecognizerIntent.RESULT_AUDIO_ERROR:
                    Utils.showAlertMessage(getActivity(), "Please check audio settings");
                    break;
                case RecognizerIntent.RESULT_CLIENT_ERROR:
                    Utils.showAlertMessage(getActivity(), "Client Error");
                    break;
                case RecognizerIntent.RESULT_NETWORK_ERROR:
                    Utils.showAlertMessage(getActivity(), "Please check network status");
                    break;
                case RecognizerIntent.RESULT_NO_MATCH:
                    Utils.showAlertMessage(getActivity(), "No result match");
                    break;
                case RecognizerIntent.RESULT_SERVER_ERROR:
                    Utils.showAlertMessage(getActivity(), "Google Server Error! Please check network status!");
                    break;
                }
            }
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    public final void processSpeechResult(Intent data) {
        // All matches are joined with single spaces, then passed through Utils.lower. With one
        // result requested, ["Hello"] normally yields "hello".
        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches != null && !matches.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < matches.size(); i++) {
                if (i > 0) {
                    sb.append(" ");
                }
                sb.append(matches.get(i));
            }

            String text = Utils.lower(sb.toString());
            // The flag is set before writing so the watcher skips suggestions. The language is
            // decided from the recognized text, and the lookup is recorded in history.
            hideAutoCompletePopUp = true;
            inputField.setText(text);
            inputField.setSelection(inputField.length());
            determineLanguageMode(text);
            process(inputField.getText().toString(), false, true);
        } else {
            Utils.showAlertMessage(getActivity(), "No result match");
        }
    }

    /**
     * Trims the text and, only for non-empty text with fromEl true, records the trimmed word in
     * the undo/redo history. Null and "" are returned unchanged.
     */
    public final String processInputText(String text, boolean fromEl) {
        try {
            boolean textNotEmpty = text != null && text.length() > 0;
            String trimmedText = textNotEmpty ? text.trim() : text;

            // Add to undo/redo stack if requested
            if (textNotEmpty && fromEl && undoRedoManager != null) {
                undoRedoManager.insertWord(trimmedText);
            }

            return trimmedText;
        } catch (Exception ex) {
            Utils.show(ex);
            // On failure, the trimmed text or "" is still returned so process can go on.
            return text != null ? text.trim() : "";
        }
    }

    /**
     * Generates and displays the content view.<br>
     *
     * @param fromEl
     *            whether the text is added to the undo/redo history
     */
    public final void process(String text, boolean showToast, boolean fromEl) {
        try {
            // isEnglishMode is read at call time, so callers must set it before calling process,
            // as every caller here does.
            String textValue = processInputText(text, fromEl);
            if (isEnglishMode) {
                processEnglishMode(textValue, showToast);
            } else {
                processOtherMode(textValue, showToast);
            }
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Looks up English text in a MyAsyncTask. doInBackground stages texts, visibilities and list
     * items in task fields, publishProgress applies the staged view fields, and onPostExecute
     * swaps the staged list into listItems and shows any toast.
     */
    public final void processEnglishMode(final String newText, final boolean showToast) {
        new MyAsyncTask() {
            private String[] detailsInfo;
            private List multipleWords;
            private String toastMsg = null;
            private Drawable addToStudyPlanButtonDrawable = null;
            private String addToStudyPlanButtonText = null;
            private int containerVisibility;
            private int topTextViewVisibility;
            private CharSequence csTopTextView;
            private int phoneticsFieldVisibility;
            private CharSequence csPhoneticsField;
            private CharSequence csOutputField;
            private int displayedChild;
            // This task's own staging list, so lookups that overlap never share one.
            private final List tListItems = new ArrayList();

            @Override
            public void onPreExecute() {
                try {
                    tListItems.clear();
                    // Each English lookup starts on child 0 and hides the other-language share and
                    // speak buttons, which only processOtherMode shows again.
                    displayedChild = 0;
                    innerContainer.setDisplayedChild(displayedChild);
                    topTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    if (!dictionaryActivity.isUnderlineVisible()) {
                        topTextView.setHighlightColor(Color.TRANSPARENT);
                        bottomTextView.setHighlightColor(Color.TRANSPARENT);
                    }
                    speakOtherButton2.setVisibility(View.GONE);
                    shareButton2.setVisibility(View.GONE);
                    // Current visibilities are saved here so a progress update that does not set
                    // them keeps the views as they were.
                    containerVisibility = container.getVisibility();
                    topTextViewVisibility = topTextView.getVisibility();
                    phoneticsFieldVisibility = phoneticsField.getVisibility();
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }

            @Override
            public void onProgressUpdate(String... values) {

                try {
                    // Only staged texts that were set are written, so a null field leaves that
                    // view untouched.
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
                    topTextView.setVisibility(topTextViewVisibility);
                    // In English mode the other-language bottom view for the current theme is
                    // hidden: the plain view in the classic theme, the tags otherwise.
                    if (isClassicTheme) {
                        bottomTextView.setVisibility(View.GONE);
                    } else {
                        bottomTextView2.setVisibility(View.GONE);
                    }

                    innerContainer.setDisplayedChild(displayedChild);
                    phoneticsField.setVisibility(phoneticsFieldVisibility);

                    if (addToStudyPlanButtonDrawable != null) {
                        findViewById(R.id.view_add_to_studyplan).setBackground(addToStudyPlanButtonDrawable);
                    }

                    if (addToStudyPlanButtonText != null) {
                        addToStudyPlanButtonP.setText(addToStudyPlanButtonText);
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }

            }

            @Override
            public void doInBackground() {
                try {
                    // Tries the whole text as one dictionary word first. Only a miss leads to the
                    // phrase split below.
                    if (newText != null && newText.length() > 0) {
                        detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromWord(newText, dictionaryActivity.isShowPhoneticsSymbol(), dictionaryActivity.isShowAntonyms(), dictionaryActivity.isShowExample(), dictionaryActivity.isShowDef());
                        if (detailsInfo == null) {
                            // Not a single word: look up each word of the phrase
                            String[] splitWords = newText.replace("'", "''").toUpperCase(Locale.ENGLISH).split("[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+");
                            // A single unknown word leaves multipleWords null, so the miss branch
                            // handles it.
                            if (splitWords.length > 1) {
                                multipleWords = dictionaryActivity.getDatabaseAccessor().getDataFromWords(splitWords, true);
                            }
                        }
                    }

                    // Each entry of multipleWords is read as a list whose element 0 is the head
                    // word and whose later elements are listed in parentheses after it. Entries
                    // with fewer than two elements are skipped.
                    if (multipleWords != null && multipleWords.size() > 0) {
                        // With getFormattedString leaving words unchanged, entries ["CAT","x","y"]
                        // and ["DOG","z"] give "<u>cat</u>(<u>x</u>, <u>y</u>),
                        // <u>dog</u>(<u>z</u>)".
                        if (dictionaryActivity.isEnableLinks()) {
                            final Map fomattedMapping = new HashMap();
                            String formattedString = null;
                            int s = multipleWords.size();

                            for (int i = 0; i < s; i++) {
                                List words = (List) multipleWords.get(i);
                                int t = words.size();
                                if (t > 1) {
                                    String f = null;
                                    for (int j = 1; j < t; j++) {
                                        String u = (String) words.get(j);

                                        String csWord = dictionaryActivity.getFormattedString(u);
                                        // Maps each shown form back to the raw word so a tapped
                                        // link can be looked up. Forms that repeat keep the last
                                        // raw word.
                                        fomattedMapping.put(csWord, u);

                                        if (j == 1) {
                                            f = j == t - 1 ? "(<u>" + csWord + "</u>)" : "(<u>" + csWord + "</u>, ";
                                        } else {
                                            f = j == t - 1 ? f + "<u>" + csWord + "</u>)" : f + "<u>" + csWord + "</u>, ";
                                        }
                                    }

                                    String u = Utils.lower((String) words.get(0));
                                    String csWord = dictionaryActivity.getFormattedString(u);
                                    fomattedMapping.put(csWord, u);

                                    if (formattedString == null) {
                                        formattedString = "<u>" + csWord + "</u>" + f;
                                    } else {
                                        formattedString = formattedString + ", <u>" + csWord + "</u>" + f;
                                    }
                                }
                            }

                            final String linkedString = formattedString;
                            // Builds a clickable span text from the underlined markup, and each
                            // tap reports the tapped word to the callback below.
                            csTopTextView = SpanUtils.getSpannableStringBuilder(formattedString, new SpanUtils.OnClickListener() {

                                @Override
                                public void onClick(String word) {
                                    try {
                                        isProcessingClick = true;
                                        // Head words are followed by their list in parentheses
                                        isEnglishMode = linkedString.contains("<u>" + word + "</u>(");
                                        // In the example, tapping "cat" finds "<u>cat</u>(" and
                                        // stays in English mode, while tapping "x" switches to
                                        // other mode and looks up "x".
                                        String inputText = (String) fomattedMapping.get(word);
                                        hideAutoCompletePopUp = true;

                                        ViewAnimatorUtils.switchViewWithAnimation(switchViewAnimator, !isEnglishMode ? 1 : 0);
                                        inputField.setText(Utils.lower(inputText));
                                        inputField.setSelection(inputField.length());
                                        // A tapped link starts a new lookup with history recorded,
                                        // using the flags that translateAndShow also sets.
                                        process(inputText, false, true);
                                        isProcessingClick = false;
                                    } catch (Exception ex) {
                                        isProcessingClick = false;
                                        Utils.show(ex);
                                    }
                                }
                            },

                                    dictionaryActivity.isUnderlineVisible());
                        } else {
                            // Same layout without links. The sample entries give "cat(x, y)
                            // ,dog(z)", with " ," between entries.
                            String formattedString = null, f;
                            int s = multipleWords.size();

                            for (int i = 0; i < s; i++) {
                                List words = (List) multipleWords.get(i);
                                int t = words.size();
                                if (t > 1) {
                                    f = null;
                                    for (int j = 1; j < t; j++) {
                                        String csWord = dictionaryActivity.getFormattedString((String) words.get(j));

                                        if (j == 1) {
                                            f = j == t - 1 ? "(" + csWord + ")" : "(" + csWord + ", ";
                                        } else {
                                            f = j == t - 1 ? f + csWord + ")" : f + csWord + ", ";
                                        }
                                    }

                                    String head = dictionaryActivity.getFormattedString(Utils.lower((String) words.get(0)));

                                    if (formattedString == null) {
                                        formattedString = head + f;
                                    } else {
                                        formattedString = formattedString + " ," + head + f;
                                    }
                                }
                            }
                            csTopTextView = formattedString;
                        }

                        // The phrase result shows only the top view on child 1. Meaning and
                        // phonetics are blanked.
                        csOutputField = "";
                        csPhoneticsField = "";
                        containerVisibility = View.VISIBLE;
                        topTextViewVisibility = View.VISIBLE;
                        displayedChild = 1;
                        publishProgress();
                    } else if (detailsInfo == null) {
                        csOutputField = "";
                        csPhoneticsField = "";
                        containerVisibility = View.INVISIBLE;
                        addToStudyPlanButtonDrawable = addBookmarkDrawable;
                        addToStudyPlanButtonText = addToStudyPlan;
                        if (showToast) {
                            toastMsg = getString(R.string.message_no_word_found);
                        }
                        publishProgress();
                    } else {
                        // Only single-word hits update the fields that share button 1 and speak
                        // button 1 use. Element 1 is shown as the meaning and element 2 as
                        // phonetics.
                        inputText = newText;
                        outputText = detailsInfo[1];
                        phoneticsText = detailsInfo[2];

                        containerVisibility = View.VISIBLE;
                        csOutputField = dictionaryActivity.getFormattedString(outputText);

                        // Null phonetics hide the phonetics field, so no empty row is left.
                        if (phoneticsText != null) {
                            csPhoneticsField = phoneticsText;
                            phoneticsFieldVisibility = View.VISIBLE;
                        } else {
                            csPhoneticsField = "";
                            phoneticsFieldVisibility = View.GONE;
                        }

                        // The button state follows whether this word is already in the study plan.
                        if (!dictionaryActivity.getDatabaseAccessor().isInStudyPlan(newText)) {
                            addToStudyPlanButtonDrawable = addBookmarkDrawable;
                            addToStudyPlanButtonText = addToStudyPlan;
                        } else {
                            addToStudyPlanButtonDrawable = removeBookmarkDrawable;
                            addToStudyPlanButtonText = removeFromStudyPlan;
                        }
                        // Published before the list items are parsed, so the meaning shows without
                        // waiting for the JSON work below.
                        publishProgress();

                        // antonyms
                        String antonyms = detailsInfo[4];
                        // Each optional section becomes one ListItem whose single value list
                        // starts with null and then holds the strings. ["a","b"] gives
                        // [[null,"a","b"]], and an empty JSON array gives [[]].
                        if (antonyms != null && antonyms.length() > 0) {
                            List vals = new ArrayList();
                            JSONArray antonymsArray = new JSONArray(detailsInfo[4]);
                            List val = new ArrayList();
                            if (antonymsArray.length() > 0) {
                                val.add(null);
                                for (int i = 0; i < antonymsArray.length(); i++) {
                                    val.add(antonymsArray.getString(i));
                                }
                            }
                            vals.add(val);
                            ListItem item = new ListItem();
                            item.setKey("ANTONYMS");
                            item.setFirstTime(true);
                            item.setVals(vals);
                            tListItems.add(item);
                        }

                        // def
                        String definition = detailsInfo[6];
                        if (definition != null && definition.length() > 0) {
                            List vals = new ArrayList();
                            JSONArray definitionArray = new JSONArray(detailsInfo[6]);
                            List val = new ArrayList();
                            if (definitionArray.length() > 0) {
                                val.add(null);
                                for (int i = 0; i < definitionArray.length(); i++) {
                                    val.add(definitionArray.getString(i));
                                }
                            }
                            vals.add(val);
                            ListItem item = new ListItem();
                            item.setKey("DEFINITION");
                            item.setFirstTime(true);
                            item.setVals(vals);
                            tListItems.add(item);
                        }

                        // example
                        String example = detailsInfo[5];
                        // Unlike the other sections, element 5 is used as one plain string, not as
                        // JSON.
                        if (example != null && example.length() > 0) {
                            List vals = new ArrayList();
                            List val = new ArrayList();
                            val.add(null);
                            val.add(detailsInfo[5]);
                            vals.add(val);
                            ListItem item = new ListItem();
                            item.setKey("EXAMPLE");
                            item.setFirstTime(true);
                            item.setVals(vals);
                            tListItems.add(item);
                        }

                        // Each inner array holds an int key, looked up through
                        // getForwordMappingValue, followed by lists of strings. An empty string
                        // stands for the looked-up word: [3, ["n", "", "x"]] gives the values
                        // [["n", newText, "x"]].
                        if (detailsInfo[3] != null) {
                            JSONArray outerArray = new JSONArray(detailsInfo[3]);
                            for (int i = 0; i < outerArray.length(); i++) {
                                ListItem item = new ListItem();
                                JSONArray array = outerArray.getJSONArray(i);
                                List parsedArray = new ArrayList();
                                for (int j = 1; j < array.length(); j++) {
                                    JSONArray listArray = array.getJSONArray(j);
                                    List list = new ArrayList();
                                    if (listArray.length() > 0) {
                                        list.add(listArray.getString(0));
                                        String s;
                                        for (int k = 1; k < listArray.length(); k++) {
                                            s = listArray.getString(k);
                                            if ("".equals(s)) {
                                                list.add(newText);
                                            } else {
                                                list.add(s);
                                            }
                                        }
                                    }
                                    parsedArray.add(list);
                                }
                                item.setKey(dictionaryActivity.getForwordMappingValue(array.getInt(0)));
                                item.setFirstTime(true);
                                item.setVals(parsedArray);
                                tListItems.add(item);
                            }
                        }
                    }
                    // History is recorded only for single-word hits; phrase and miss results are
                    // not recorded.
                    if (detailsInfo != null) {
                        dictionaryActivity.getDatabaseAccessor().addToHistory(detailsInfo[0], newText, System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
                        dictionaryActivity.setHistoryChanged(true);
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }

            @Override
            public void onPostExecute() {
                try {
                    // listItems changes only here, after the background work is done.
                    // scrollToFirstItem then notifies the adapter.
                    listItems.clear();
                    listItems.addAll(tListItems);
                    scrollToFirstItem();
                    if (showToast && toastMsg != null) {
                        Utils.showToast(getActivity(), toastMsg, Toast.LENGTH_SHORT);
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }
        }.start();
    }

    /**
     * Looks up other-language text in a MyAsyncTask. It fetches the entry details and its English
     * words, falls back to a phrase split when both are missing, and fills the top and bottom
     * views. onPostExecute swaps in the list items, updates the share, speak and study plan
     * buttons, and records history.
     */
    public final void processOtherMode(final String newText, final boolean showToast) {
        new MyAsyncTask() {
            private String[] detailsInfo;
            private List engWordList, multipleWords;
            private int containerVisibility, topTextViewVisibility, bottomTextViewVisibility;
            private CharSequence csTopTextView = null, csBottomTextView = null;
            private final List<String> tags = new ArrayList<String>();
            private String toastMsg = null;
            // This task's own staging list, so lookups that overlap never share one.
            private final List tListItems = new ArrayList();

            @Override
            public void onPreExecute() {
                try {
                    // Unlike the English path, this does not reset innerContainer here.
                    // onProgressUpdate always shows child 1.
                    tListItems.clear();
                    topTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    if (!dictionaryActivity.isUnderlineVisible()) {
                        topTextView.setHighlightColor(Color.TRANSPARENT);
                        bottomTextView.setHighlightColor(Color.TRANSPARENT);
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }

            @Override
            public void onProgressUpdate(String... values) {
                try {
                    innerContainer.setDisplayedChild(1);
                    if (csTopTextView != null) {
                        topTextView.setText(csTopTextView);
                    }

                    // The classic theme updates the plain bottom view only when it has text; the
                    // modern theme always gets the tag list, which may be empty.
                    if (isClassicTheme) {
                        if (csBottomTextView != null) {
                            bottomTextView.setText(csBottomTextView);
                        }
                    } else {
                        bottomTextView2.setTags(tags);
                    }

                    container.setVisibility(containerVisibility);
                    topTextView.setVisibility(topTextViewVisibility);
                    if (isClassicTheme) {
                        bottomTextView.setVisibility(bottomTextViewVisibility);
                    } else {
                        bottomTextView2.setVisibility(bottomTextViewVisibility);
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }

            @Override
            public void doInBackground() {
                try {
                    // Two separate lookups: the entry itself, which can be null, and the English
                    // words linked to the text, whose size is read without a null check.
                    detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromOtherWord(newText, false, false);
                    engWordList = dictionaryActivity.getDatabaseAccessor().searchEnglishFromOtherWords(newText);
                    // push the English word of the found entry to the top of the list
                    if (detailsInfo != null) {
                        // The entry's own English word is moved to the front: with [b, a, c] and
                        // top word "a", the list becomes [a, b, c].
                        if (engWordList.size() > 1) {
                            String topEngWord = dictionaryActivity.getDatabaseAccessor().getEnglisWordFromSerial(detailsInfo[0]);
                            engWordList.remove(topEngWord);
                            engWordList.add(0, topEngWord);
                        }
                    } else if (engWordList.size() == 0) {
                        String[] splitWords = newText.replace("'", "''").split("[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+");
                        if (splitWords.length > 1) {
                            multipleWords = dictionaryActivity.getDatabaseAccessor().getDataFromWords(splitWords, false);
                        }
                    }
                    // Mirrors the English phrase format, but here the translations are passed
                    // through Utils.lower and the head words are kept as stored, with " ," between
                    // entries.
                    if (multipleWords != null && multipleWords.size() > 0) {
                        if (dictionaryActivity.isEnableLinks()) {
                            final Map fomattedMapping = new HashMap();
                            String formattedString = null;
                            int s = multipleWords.size();
                            for (int i = 0; i < s; i++) {
                                List words = (List) multipleWords.get(i);
                                int t = words.size();
                                if (t > 1) {
                                    String f = null;
                                    for (int j = 1; j < t; j++) {
                                        String u = Utils.lower((String) words.get(j));
                                        String csWord = dictionaryActivity.getFormattedString(u);
                                        fomattedMapping.put(csWord, u);
                                        if (j == 1) {
                                            f = j == t - 1 ? "(<u>" + csWord + "</u>)" : "(<u>" + csWord + "</u>, ";
                                        } else {
                                            if (j == t - 1) {
                                                f = f + "<u>" + csWord + "</u>)";
                                            } else {
                                                f = f + "<u>" + csWord + "</u>, ";
                                            }
                                        }
                                    }
                                    String u = (String) words.get(0);
                                    String csWord = dictionaryActivity.getFormattedString(u);
                                    fomattedMapping.put(csWord, u);

                                    if (formattedString == null) {
                                        formattedString = "<u>" + csWord + "</u>" + f;
                                    } else {
                                        formattedString = formattedString + " ,<u>" + csWord + "</u>" + f;
                                    }
                                }
                            }
                            final String linkedString = formattedString;
                            csTopTextView = SpanUtils.getSpannableStringBuilder(formattedString, new SpanUtils.OnClickListener() {

                                @Override
                                public void onClick(String word) {
                                    try {
                                        isProcessingClick = true;
                                        // Head words (other language) are followed by their list in parentheses
                                        isEnglishMode = !linkedString.contains("<u>" + word + "</u>(");
                                        String inputText = (String) fomattedMapping.get(word);
                                        hideAutoCompletePopUp = true;

                                        // Switches the toggle face without animation, unlike the
                                        // English link handler.
                                        switchViewAnimator.setDisplayedChild(!isEnglishMode ? 1 : 0);
                                        inputField.setText(Utils.lower(inputText));
                                        inputField.setSelection(inputField.length());
                                        process(inputText, false, true);
                                        isProcessingClick = false;
                                    } catch (Exception ex) {
                                        isProcessingClick = false;
                                        Utils.show(ex);
                                    }
                                }
                            }, dictionaryActivity.isUnderlineVisible());
                        } else {
                            // searchId is always 0, so the head word is element 0 as in the linked
                            // branch.
                            String formattedString = null, f;
                            String u;
                            int s = multipleWords.size();
                            int t, searchId = 0;
                            for (int i = 0; i < s; i++) {
                                List words = (List) multipleWords.get(i);
                                t = words.size();
                                if (t > 1) {
                                    f = null;
                                    for (int j = 1; j < t; j++) {
                                        u = Utils.lower((String) words.get(j));
                                        u = dictionaryActivity.getFormattedString(u);
                                        if (j == 1) {
                                            f = j == t - 1 ? "(" + u + ")" : "(" + u + ", ";
                                        } else {
                                            if (j == t - 1) {
                                                f = f + u + ")";
                                            } else {
                                                f = f + u + ", ";
                                            }
                                        }
                                    }
                                    u = (String) words.get(searchId);
                                    u = dictionaryActivity.getFormattedString(u);
                                    if (formattedString == null) {
                                        formattedString = u + f;
                                    } else {
                                        formattedString = formattedString + " ," + u + f;
                                    }
                                }
                            }
                            csTopTextView = formattedString;
                        }
                        containerVisibility = View.VISIBLE;
                        topTextViewVisibility = View.VISIBLE;
                        bottomTextViewVisibility = View.GONE;
                        publishProgress();
                    } else if (engWordList.size() > 0) {
                        if (isClassicTheme) {
                            if (dictionaryActivity.isEnableLinks()) {
                                String formattedString = null;
                                String text = null;
                                int s = engWordList.size();
                                for (int i = 0; i < s; i++) {
                                    if (formattedString == null) {
                                        // Links are lowercased, but the share text keeps stored
                                        // case. [Cat, kitty] gives links "<u>cat</u>,
                                        // <u>kitty</u>", outputTextOtherMain "Cat" and
                                        // outputTextOther "Cat, kitty".
                                        formattedString = "<u>" + Utils.lower((String) engWordList.get(i)) + "</u>";
                                        text = (String) engWordList.get(i);
                                        outputTextOtherMain = text;
                                    } else {
                                        formattedString = formattedString + ", <u>" + Utils.lower((String) engWordList.get(i)) + "</u>";
                                        text = text + ", " + (String) engWordList.get(i);
                                    }
                                }
                                outputTextOther = text;
                                csBottomTextView = SpanUtils.getSpannableStringBuilder(formattedString, new SpanUtils.OnClickListener() {

                                    @Override
                                    public void onClick(String word) {
                                        try {
                                            // Tapping an English word switches to face 0 and
                                            // English mode, then looks the word up with history
                                            // recorded.
                                            isProcessingClick = true;
                                            hideAutoCompletePopUp = true;

                                            switchViewAnimator.setDisplayedChild(0);
                                            isEnglishMode = true;
                                            inputField.setText(Utils.lower(word));
                                            inputField.setSelection(inputField.length());
                                            process(word, false, true);
                                            isProcessingClick = false;
                                        } catch (Exception ex) {
                                            isProcessingClick = false;
                                            Utils.show(ex);
                                        }
                                    }
                                }, dictionaryActivity.isUnderlineVisible());
                            } else {
                                String formattedString = null;
                                String text = null;
                                int s = engWordList.size();
                                for (int i = 0; i < s; i++) {
                                    if (formattedString == null) {
                                        formattedString = Utils.lower((String) engWordList.get(i));
                                        text = (String) engWordList.get(i);
                                        outputTextOtherMain = text;
                                    } else {
                                        formattedString = formattedString + ", " + Utils.lower((String) engWordList.get(i));
                                        text = text + ", " + (String) engWordList.get(i);
                                    }
                                }
                                outputTextOther = text;
                                csBottomTextView = formattedString;
                            }
                        } else {
                            // In the modern theme every word is lowercased first, so the tags and
                            // both share fields use lowercase.
                            tags.clear();
                            outputTextOtherMain = null;
                            outputTextOther = null;
                            for (String em : (List<String>) engWordList) {
                                em = Utils.lower(em);

                                if (outputTextOtherMain == null) {
                                    outputTextOtherMain = em;
                                    outputTextOther = em;
                                } else {
                                    outputTextOther = outputTextOther.concat(", ".concat(em));
                                }

                                tags.add(em);
                            }
                        }

                        // The top view shows the looked-up text itself, and speak button 2 and
                        // share button 2 use the English words below it.
                        inputTextOther = newText;
                        csTopTextView = dictionaryActivity.getFormattedString(newText);

                        containerVisibility = View.VISIBLE;
                        topTextViewVisibility = View.VISIBLE;
                        bottomTextViewVisibility = View.VISIBLE;

                        publishProgress();

                        // Displaying from DB
                        if (detailsInfo != null && detailsInfo[3] != null) {
                            JSONArray outerArray = new JSONArray(detailsInfo[3]);
                            for (int i = 0; i < outerArray.length(); i++) {
                                ListItem item = new ListItem();
                                JSONArray array = outerArray.getJSONArray(i);
                                List parsedArray = new ArrayList();
                                for (int j = 1; j < array.length(); j++) {
                                    JSONArray listArray = array.getJSONArray(j);
                                    List list = new ArrayList();
                                    if (listArray.length() > 0) {
                                        list.add(listArray.getString(0));
                                        String s;
                                        for (int k = 1; k < listArray.length(); k++) {
                                            s = listArray.getString(k);
                                            if ("".equals(s)) {
                                                list.add(newText);
                                            } else {
                                                list.add(s);
                                            }
                                        }
                                    }
                                    parsedArray.add(list);
                                }
                                item.setKey(dictionaryActivity.getForwordMappingValue(array.getInt(0)));
                                item.setFirstTime(true);
                                item.setVals(parsedArray);
                                tListItems.add(item);
                            }
                        }
                    } else {
                        // The toast text is always staged on a miss, but onPostExecute shows it
                        // only when showToast is true.
                        containerVisibility = View.INVISIBLE;
                        topTextViewVisibility = View.VISIBLE;
                        bottomTextViewVisibility = View.GONE;
                        toastMsg = getString(R.string.message_no_word_found);
                        publishProgress();
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }

            @Override
            public void onPostExecute() {
                try {
                    listItems.clear();
                    listItems.addAll(tListItems);
                    scrollToFirstItem();
                    // The other-language share and speak buttons depend on whether English words
                    // were found, and speak also needs TTS for that language.
                    if (engWordList.size() > 0) {
                        speakOtherButton2.setVisibility(dictionaryActivity.getTtsUtils().isFromLanguageTTSAvailable() ? View.VISIBLE : View.GONE);
                        shareButton2.setVisibility(View.VISIBLE);
                        // The study plan button changes only when the entry itself was found;
                        // otherwise it keeps its previous state.
                        if (detailsInfo != null) {
                            if (!dictionaryActivity.getDatabaseAccessor().isInStudyPlanOther(newText)) {
                                findViewById(R.id.view_add_to_studyplan).setBackground(addBookmarkDrawable);
                                addToStudyPlanButtonP.setText(addToStudyPlan);
                            } else {
                                findViewById(R.id.view_add_to_studyplan).setBackground(removeBookmarkDrawable);
                                addToStudyPlanButtonP.setText(removeFromStudyPlan);
                            }
                        }
                    } else {
                        speakOtherButton2.setVisibility(View.GONE);
                        shareButton2.setVisibility(View.GONE);
                    }
                    if (showToast && toastMsg != null) {
                        Utils.showToast(getActivity(), toastMsg, Toast.LENGTH_SHORT);
                    }

                    // History is recorded here in onPostExecute, whereas the English path records
                    // it in doInBackground.
                    if (detailsInfo != null) {
                        dictionaryActivity.getDatabaseAccessor().addToHistoryOther(detailsInfo[0], newText, System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
                        dictionaryActivity.setHistoryChanged(true);
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }
        }.start();
    }

    /**
     * Toggles the English word in the study plan. A found word is removed if present and added if
     * not, a change notice is broadcast, and history is recorded. onPostExecute shows the new
     * button state, or the no-word toast when allowed.
     */
    public final void addRemoveFromStudyPlanEnglish(final String newText, final boolean showToast) {
        new MyAsyncTask() {
            private String[] details;
            private String backText;
            private Drawable backRes;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                try {
                    if (newText != null && newText.length() > 0) {
                        // Extras are turned off, since only element 0 is used, as the key for the
                        // study plan and history calls.
                        details = dictionaryActivity.getDatabaseAccessor().getDataFromWord(newText, false, false, false, false);
                    }
                    if (details != null) {
                        if (!dictionaryActivity.getDatabaseAccessor().isInStudyPlan(newText)) {
                            dictionaryActivity.getDatabaseAccessor().addToStudyPlan(details[0], newText, System.currentTimeMillis());
                            // The tab root manager sends KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME
                            // after each add or remove, with a null message.
                            getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                            backRes = removeBookmarkDrawable;
                            backText = removeFromStudyPlan;
                        } else {
                            dictionaryActivity.getDatabaseAccessor().removeFromStudyPlan(details[0]);
                            getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                            backRes = addBookmarkDrawable;
                            backText = addToStudyPlan;
                        }
                        // History is recorded whether the word was added or removed.
                        dictionaryActivity.getDatabaseAccessor().addToHistory(details[0], newText, System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
                        dictionaryActivity.setHistoryChanged(true);
                    }
                } catch (Exception ex) {
                    LogUtils.log(dictionaryActivity, ex);
                }
            }

            @Override
            public void onPostExecute() {
                try {
                    if (details != null) {
                        findViewById(R.id.view_add_to_studyplan).setBackground(backRes);
                        addToStudyPlanButtonP.setText(backText);
                    } else {
                        if (showToast) {
                            Utils.showToast(getActivity(), getString(R.string.message_no_word_found), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }
            }
        }.start();
    }

    /**
     * Same toggle for other-language words, using the other-language study plan and history calls.
     */
    public final void addRemoveFromStudyPlanOther(final String newText, final boolean showToast) {
        new MyAsyncTask() {
            private String[] details;
            private String backText;
            private Drawable backRes;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                try {
                    details = dictionaryActivity.getDatabaseAccessor().getDataFromOtherWord(newText, false, false);
                    if (details != null) {
                        if (!dictionaryActivity.getDatabaseAccessor().isInStudyPlanOther(newText)) {
                            dictionaryActivity.getDatabaseAccessor().addToStudyPlanOther(details[0], newText, System.currentTimeMillis());
                            getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                            backRes = removeBookmarkDrawable;
                            backText = removeFromStudyPlan;
                        } else {
                            dictionaryActivity.getDatabaseAccessor().removeFromStudyPlanOther(details[0]);
                            getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                            backRes = addBookmarkDrawable;
                            backText = addToStudyPlan;
                        }
                        dictionaryActivity.getDatabaseAccessor().addToHistoryOther(details[0], newText, System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
                        dictionaryActivity.setHistoryChanged(true);
                    }
                } catch (Exception ex) {
                    LogUtils.log(dictionaryActivity, ex);
                }
            }

            @Override
            public void onPostExecute() {
                try {
                    if (details != null) {
                        findViewById(R.id.view_add_to_studyplan).setBackground(backRes);
                        addToStudyPlanButtonP.setText(backText);
                    } else {
                        if (showToast) {
                            Utils.showToast(getActivity(), getString(R.string.message_no_word_found), Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception ex) {
                    Utils.show(ex);
                }

            }
        }.start();
    }

    /**
     * Records every non-empty word in the undo/redo history, without the fromEl rule that process
     * uses, then toggles by the current isEnglishMode. For "  cat ", "cat" is recorded and
     * toggled.
     */
    public final void addRemoveFromStudyPlan(String newText, boolean showToast) {
        boolean textNotEmpty = newText != null && newText.length() > 0;
        String trimmedText = textNotEmpty ? newText.trim() : newText;

        if (textNotEmpty) {
            undoRedoManager.insertWord(trimmedText);
        }

        if (isEnglishMode) {
            addRemoveFromStudyPlanEnglish(trimmedText, showToast);
        } else {
            addRemoveFromStudyPlanOther(trimmedText, showToast);
        }
    }

    /**
     * Notifies the adapter first, then posts the selection so it runs after the list has been laid
     * out with the new data. An empty list gets no selection.
     */
    public final void scrollToFirstItem() {
        try {
            mAdapter.notifyDataSetChanged();
            if (mAdapter.getGroupCount() > 0) {
                elv.post(() -> {
                    elv.setSelection(0);
                });
            }
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Builds the keyboard choice dialog in light or dark colors, preselects the saved choice and
     * wires its buttons to handleKeyboardSelection.
     */
    public final void showBuiltinKeyboardPopup() {
        try {
            View dialogView = Utils.getView(dictionaryActivity, R.layout.layout_builtin_keyboard_message);

            // Configure dialog theme
            boolean isLightTheme = dictionaryActivity.isLightTheme();
            dialogView.findViewById(R.id.layout_main).setBackground(
                    DrawableUtils.getTintDrawable(dictionaryActivity, R.drawable.bg_rounded_corners_light,
                            isLightTheme ? R.color.alert_background_light : R.color.alert_background_dark));

            TextView messageTextView = (TextView) dialogView.findViewById(R.id.tv_message);
            int textColor = ColorUtils.getCColor(dictionaryActivity,
                    isLightTheme ? R.color.edit_text_color_light_bg : R.color.edit_text_color_dark_bg);
            messageTextView.setTextColor(textColor);

            // Create dialog
            Dialog builtinKeyboardDialog = Utils.getTransparentDialog(dictionaryActivity, dialogView);
            RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.rg_keyboard);
            Button yesButton = (Button) dialogView.findViewById(R.id.button_positive);
            Button noButton = (Button) dialogView.findViewById(R.id.button_negative);

            // Set radio button colors
            setupKeyboardRadioButtons(radioGroup, textColor, dictionaryActivity.getTintColor());

            // Set up click listeners
            setupDialogButtons(builtinKeyboardDialog, radioGroup, yesButton, noButton);

            builtinKeyboardDialog.show();
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Sets up the radio buttons for keyboard selection
     */
    public final void setupKeyboardRadioButtons(RadioGroup radioGroup, int textColor, int tintColor) {
        RadioButton builtinKeyboardRadButton = (RadioButton) radioGroup.findViewById(R.id.rb_bulitin_kb);
        RadioButton androidKeyboardRadButton = (RadioButton) radioGroup.findViewById(R.id.rb_phone_kb);

        builtinKeyboardRadButton.setTextColor(textColor);
        androidKeyboardRadButton.setTextColor(textColor);
        Utils.setTintColor(builtinKeyboardRadButton, tintColor);
        Utils.setTintColor(androidKeyboardRadButton, tintColor);

        // Set default selection
        if (dictionaryActivity.getSelectedKeyboardIndex() == 0) {
            radioGroup.check(R.id.rb_phone_kb);
        } else if (dictionaryActivity.getSelectedKeyboardIndex() == 1) {
            radioGroup.check(R.id.rb_bulitin_kb);
        }
    }

    /**
     * Sets up the positive and negative buttons for the dialog
     */
    public final void setupDialogButtons(final Dialog dialog, final RadioGroup radioGroup, Button yesButton, Button noButton) {
        // Yes button handler
        yesButton.setOnClickListener(v -> handleKeyboardSelection(dialog, radioGroup, false));

        // No button handler (don't show again)
        noButton.setOnClickListener(v -> handleKeyboardSelection(dialog, radioGroup, true));
    }

    /**
     * Handles the keyboard selection logic
     */
    public final void handleKeyboardSelection(Dialog dialog, RadioGroup radioGroup, boolean dontShowAgain) {
        try {
            // Without a choice the dialog stays open and shows an alert; both buttons still
            // require one.
            int selectedId = radioGroup.getCheckedRadioButtonId();

            if (selectedId != R.id.rb_phone_kb && selectedId != R.id.rb_bulitin_kb) {
                Utils.showAlertMessage(dictionaryActivity, getString(R.string.please_choose_a_keyboard));
                return;
            }

            // The negative button also turns off the popup preference before applying the choice.
            if (dontShowAgain) {
                dictionaryActivity.setShowBuiltinKeyboardPopup(false);
            }

            boolean useBuiltInKeyboard = (selectedId == R.id.rb_bulitin_kb);
            handleKeyboardSelectionResult(useBuiltInKeyboard, dontShowAgain);

            // The dialog is dismissed only after a valid choice has been applied.
            dialog.dismiss();
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Processes the keyboard selection result
     */
    public final void handleKeyboardSelectionResult(boolean useBuiltInKeyboard, boolean dontShowAgain) {
        // Registers or unregisters the keyboard to match the choice, then syncs, and saves the
        // index only if it changed.
        isShowingBuiltInKeyboard = useBuiltInKeyboard;

        // Register or unregister keyboard
        if (isShowingBuiltInKeyboard) {
            customKeyboard.registerEditText(inputField);
        } else {
            customKeyboard.unregisterEditText(inputField);
        }

        syncKeyboard();

        // Update preference if needed
        if (dictionaryActivity.getSelectedKeyboardIndex() != (useBuiltInKeyboard ? 1 : 0)) {
            isSelfKeyboudIndexSetting = true;
            dictionaryActivity.setSelectedKeyboardIndex(useBuiltInKeyboard ? 1 : 0);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if ("KEY_AUTO_SEARCH_ON_OFF".equals(key)) {
                handleAutoSearchPreferenceChange();
            } else if ("KEY_SHOW_LANGUAGE_SELECTOR".equals(key)) {
                handleLanguageButtonVisibility(false);
            } else if ("KEY_ENABLE_BUILTIN_KEYBOARD".equals(key)) {
                handleBuiltInKeyboardPreferenceChange();
            } else if ("KEY_AUTO_DETECT_LANGUAGE_ON_OFF".equals(key)) {
                handleLanguageButtonVisibility(false);
                // Re-reads the selector and auto-detect settings, then re-syncs the keyboard for
                // the current text.
                syncKeyboard();
            } else if ("KEY_FONT_FACTOR_ENGLISH".equals(key) || "KEY_FONT_FACTOR_BENGALI".equals(key)) {
                handleFontSizeChanged();
            } else if ("KEY_TTS_INIT_TIME".equals(key)) {
                updateTTSButtonVisibility();
            } else if (Constants.INAPP_PRODUCT_ID_ENCODED.equals(key)) {
                handleAdStateChange();
            } else if ("KEY_SELECTED_KEYBOARD_INDEX".equals(key)) {
                handleKeyboardIndexChange();
            }
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    // Handle specific preference changes

    public final void handleAutoSearchPreferenceChange() {
        // Re-reads the setting and installs an adapter over the emptied words, so old suggestions
        // disappear at once.
        isAutoSearchEnable = getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true);
        words.clear();
        AutoCompleteAdapter adapter = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, words, words, false);
        inputField.setAdapter(adapter);
    }

    public final void handleBuiltInKeyboardPreferenceChange() {
        isBuiltInKeyboardEnabled = getSharedPreferences().getBoolean("KEY_ENABLE_BUILTIN_KEYBOARD", false);
        handleLanguageButtonVisibility(false);
        if (dictionaryActivity.isBuiltInKeyboardAvailble() && isBuiltInKeyboardEnabled) {
            // An existing keyboard is reused. Turning on while face 1 is shown brings up the
            // built-in keyboard at once.
            if (customKeyboard == null) {
                customKeyboard = new CustomKeyboard(dictionaryActivity, (LatinKeyboardView) dictionaryActivity.findViewById(R.id.keyboardview));
            }
            handleKeyboardVisibility(switchViewAnimator.getDisplayedChild() == 1);
        } else {
            // A keyboard in use is unregistered and hidden first, and the flag cleared, so
            // syncKeyboard shows the system keyboard again.
            if (customKeyboard != null) {
                // A keyboard in use is unregistered and hidden before being dropped.
                customKeyboard.unregisterEditText(inputField);
                customKeyboard.hideCustomKeyboard();
            }
            isShowingBuiltInKeyboard = false;
            customKeyboard = null;
        }
    }

    public final void handleKeyboardVisibility(boolean show) {
        // The input is cleared first, which resets the result area when auto-search is on. Nothing
        // else happens if the built-in keyboard is unavailable.
        if (inputField.getText().length() > 0) {
            inputField.setText("");
        }
        if (dictionaryActivity.isBuiltInKeyboardAvailble()) {
            isShowingBuiltInKeyboard = show;
            if (isShowingBuiltInKeyboard) {
                customKeyboard.registerEditText(inputField);
            } else {
                customKeyboard.unregisterEditText(inputField);
            }
            syncKeyboard();
        }
    }

    private void handleFontSizeChanged() {
        // Reloads both sizes. topTextView gets 90% here whatever the layout, and phonetics get
        // half the English size truncated to an int.
        englishTextSize = dictionaryActivity.getEnglishFontSize();
        otherTextSize = dictionaryActivity.getOtherFontSize();
        outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize * 0.9f);
        topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize * 0.9f);
        bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
        bottomTextView2.setTextSize((int) (dictionaryActivity.getEnglishFontSize() * 0.8f));
        phoneticsField.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (dictionaryActivity.getEnglishFontSize() * 0.5f));
        // Notifies the adapter so list rows are rebuilt after the size change.
        scrollToFirstItem();
    }

    public final void updateTTSButtonVisibility() {
        // Speak button 1 follows TTS for the to-language and speak button 2 TTS for the
        // from-language, both re-checked whenever the TTS init-time preference changes.
        speakOtherButton1.setVisibility(dictionaryActivity.getTtsUtils().isToLanguageTTSAvailable() ? View.VISIBLE : View.GONE);
        speakOtherButton2.setVisibility(dictionaryActivity.getTtsUtils().isFromLanguageTTSAvailable() ? View.VISIBLE : View.GONE);
    }

    public final void handleAdStateChange() {
        // When ads are no longer active, the adapter's ad parent view is set to null.
        if (!dictionaryActivity.isAdActive()) {
            mAdapter.setAdParentView(null);
        }
    }

    public final void handleKeyboardIndexChange() {
        // A change this controller wrote itself only clears the flag. An outside change re-applies
        // the selector and slides the toggle back to face 0.
        if (isSelfKeyboudIndexSetting) {
            isSelfKeyboudIndexSetting = false;
        } else {
            handleLanguageButtonVisibility(true);
        }
    }

    /**
     * Looks up a word from a text link. fromEnglish sets the mode and the toggle face, English
     * words are written lowercased, and the lookup is recorded in history.
     */
    public void textLinkClicked(String word, boolean fromEnglish) {
        try {
            isProcessingClick = true;
            hideAutoCompletePopUp = true;

            isEnglishMode = fromEnglish;

            ViewAnimatorUtils.switchViewWithAnimation(switchViewAnimator, fromEnglish ? 0 : 1);
            inputField.setText(isEnglishMode ? Utils.lower(word) : word);
            inputField.setSelection(inputField.length());
            dictionaryActivity.onActionPerformed(true);
            process(word, false, true);

            isProcessingClick = false;
        } catch (Exception ex) {
            isProcessingClick = false;
            Utils.show(ex);
        }
    }

    /**
     * Holds only the activity reference it was built with.
     */
    public static class ViewInitializer {
        public final DictionaryActivity activity;

        public ViewInitializer(DictionaryActivity activity) {
            this.activity = activity;
        }
    }

    /**
     * Utility class to manage theme-related configurations
     */
    public static class ThemeManager {
        /**
         * The activity is used both as the context for resolving colors and for the compact check
         * in applyTheme.
         */
        public final DictionaryActivity context;
        public final int backgroundIndex;
        public boolean setSearchViewContainerBg;
        /**
         * These fields, together with layoutTopBgID, homeShareSpeakButtonBgID,
         * homeShareSpeakButtonID and homeButtonConatinerBgID, hold color resource ids and are
         * resolved when applied.
         */
        public int innerContainerBgColorResID;
        public int layoutTopBgID;
        /**
         * These four hold colors already resolved through ColorUtils.getCColor, so applyTheme
         * passes them straight to setters.
         */
        public int toggleButtonColor;
        public int toggleButtonHandleColor;
        public int toggleButtonTextColor;
        public int meaningTextColor;
        public int homeShareSpeakButtonBgID;
        public int homeShareSpeakButtonID;
        public int homeButtonConatinerBgID;

        public ThemeManager(DictionaryActivity activity, int backgroundIndex) {
            this.context = activity;
            this.backgroundIndex = backgroundIndex;
            initializeThemeValues();
        }

        /**
         * Defaults are set first and then overridden by index. An index with no case keeps every
         * default.
         */
        public final void initializeThemeValues() {
            // Initialize default values
            innerContainerBgColorResID = R.color.dark1_bg_meaning_color;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.toggle_button_default);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.toggle_button_handle_default);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.default_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.default_meaning_text);
            homeButtonConatinerBgID = R.color.home_buttons_panel_default;
            homeShareSpeakButtonBgID = R.color.default_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.default_home_share_speak_button;
            layoutTopBgID = R.color.dark1_home_bg_et_panel;

            // Themes whose search view container gets its own background
            setSearchViewContainerBg = (backgroundIndex == 27 || backgroundIndex == 22 || backgroundIndex == 28 || backgroundIndex == 29 || backgroundIndex == 23);

            // Runs last so the index-specific values replace the defaults.
            applyThemeConfiguration();
        }

        public final void applyThemeConfiguration() {
            // 14 to 17 pick the premium variants and 18 to 29 the others. There is no default
            // case.
            switch (backgroundIndex) {
                case 14:
                    setPremiumDark1Theme();
                    break;
                case 15:
                    setPremiumLight1Theme();
                    break;
                case 16:
                    setPremiumDark2Theme();
                    break;
                case 17:
                    setPremiumLight2Theme();
                    break;
                case 18:
                    setDark1Theme();
                    break;
                case 19:
                    setLight1Theme();
                    break;
                case 20:
                    setDark2Theme();
                    break;
                case 21:
                    setLight2Theme();
                    break;
                case 22:
                    setDark3Theme();
                    break;
                case 23:
                    setLight3Theme();
                    break;
                case 24:
                    setLight4Theme();
                    break;
                case 25:
                    setLight5Theme();
                    break;
                case 26:
                    setLight6Theme();
                    break;
                case 27:
                    setLight7Theme();
                    break;
                case 28:
                    setLight8Theme();
                    break;
                case 29:
                    setLight9Theme();
                    break;
            }
        }

        // Theme configuration methods
        public final void setDark1Theme() {
            // Every theme method sets the same nine fields: five resource ids and four resolved
            // colors. A new theme must set all nine, or it keeps values from the defaults.
            innerContainerBgColorResID = R.color.dark1_bg_meaning_color;
            homeButtonConatinerBgID = R.color.dark1_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.dark1_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.dark1_home_share_speak_button;
            layoutTopBgID = R.color.dark1_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.dark1_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.dark1_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.dark1_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.dark1_meaning_text);
        }

        public final void setDark2Theme() {
            innerContainerBgColorResID = R.color.dark2_bg_meaning_color;
            homeButtonConatinerBgID = R.color.dark2_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.dark2_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.dark2_home_share_speak_button;
            layoutTopBgID = R.color.dark2_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.dark2_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.dark2_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.dark2_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.dark2_meaning_text);
        }

        public final void setDark3Theme() {
            innerContainerBgColorResID = R.color.dark3_bg_meaning_color;
            homeButtonConatinerBgID = R.color.dark3_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.dark3_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.dark3_home_share_speak_button;
            layoutTopBgID = R.color.dark3_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.dark3_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.dark3_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.dark3_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.dark3_meaning_text);
        }

        public final void setLight1Theme() {
            innerContainerBgColorResID = R.color.light1_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light1_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light1_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light1_home_share_speak_button;
            layoutTopBgID = R.color.light1_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light1_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light1_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light1_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light1_meaning_text);
        }

        public final void setLight2Theme() {
            innerContainerBgColorResID = R.color.light2_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light2_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light2_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light2_home_share_speak_button;
            layoutTopBgID = R.color.light2_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light2_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light2_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light2_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light2_meaning_text);
        }

        public final void setLight3Theme() {
            innerContainerBgColorResID = R.color.light3_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light3_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light3_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light3_home_share_speak_button;
            layoutTopBgID = R.color.light3_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light3_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light3_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light3_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light3_meaning_text);
        }

        public final void setLight4Theme() {
            innerContainerBgColorResID = R.color.light4_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light4_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light4_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light4_home_share_speak_button;
            layoutTopBgID = R.color.light4_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light4_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light4_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light4_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light4_meaning_text);
        }

        public final void setLight5Theme() {
            innerContainerBgColorResID = R.color.light5_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light5_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light5_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light5_home_share_speak_button;
            layoutTopBgID = R.color.light5_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light5_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light5_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light5_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light5_meaning_text);
        }

        public final void setLight6Theme() {
            innerContainerBgColorResID = R.color.light6_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light6_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light6_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light6_home_share_speak_button;
            layoutTopBgID = R.color.light6_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light6_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light6_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light6_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light6_meaning_text);
        }

        public final void setLight7Theme() {
            innerContainerBgColorResID = R.color.light7_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light7_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light7_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light7_home_share_speak_button;
            layoutTopBgID = R.color.light7_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light7_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light7_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light7_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light7_meaning_text);
        }

        public final void setLight8Theme() {
            innerContainerBgColorResID = R.color.light8_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light8_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light8_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light8_home_share_speak_button;
            layoutTopBgID = R.color.light8_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light8_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light8_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light8_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light8_meaning_text);
        }

        public final void setLight9Theme() {
            innerContainerBgColorResID = R.color.light9_bg_meaning_color;
            homeButtonConatinerBgID = R.color.light9_home_buttons_panel;
            homeShareSpeakButtonBgID = R.color.light9_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.light9_home_share_speak_button;
            layoutTopBgID = R.color.light9_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.light9_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.light9_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.light9_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.light9_meaning_text);
        }

        public final void setPremiumDark1Theme() {
            // The premium variants take their panel color from the *_home_bg_btn_panel resources.
            innerContainerBgColorResID = R.color.dp1_bg_meaning_color;
            homeButtonConatinerBgID = R.color.dp1_home_bg_btn_panel;
            homeShareSpeakButtonBgID = R.color.dp1_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.dp1_home_share_speak_button;
            layoutTopBgID = R.color.dp1_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.dp1_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.dp1_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.dp1_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.dp1_meaning_text);
        }

        public final void setPremiumDark2Theme() {
            innerContainerBgColorResID = R.color.dp2_bg_meaning_color;
            homeButtonConatinerBgID = R.color.dp2_home_bg_btn_panel;
            homeShareSpeakButtonBgID = R.color.dp2_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.dp2_home_share_speak_button;
            layoutTopBgID = R.color.dp2_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.dp2_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.dp2_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.dp2_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.dp2_meaning_text);
        }

        public final void setPremiumLight1Theme() {
            innerContainerBgColorResID = R.color.lp1_bg_meaning_color;
            homeButtonConatinerBgID = R.color.lp1_home_bg_btn_panel;
            homeShareSpeakButtonBgID = R.color.lp1_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.lp1_home_share_speak_button;
            layoutTopBgID = R.color.lp1_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.lp1_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.lp1_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.lp1_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.lp1_meaning_text);
        }

        public final void setPremiumLight2Theme() {
            innerContainerBgColorResID = R.color.lp2_bg_meaning_color;
            homeButtonConatinerBgID = R.color.lp2_home_bg_btn_panel;
            homeShareSpeakButtonBgID = R.color.lp2_home_share_speak_button_bg;
            homeShareSpeakButtonID = R.color.lp2_home_share_speak_button;
            layoutTopBgID = R.color.lp2_home_bg_et_panel;
            toggleButtonColor = ColorUtils.getCColor(context, R.color.lp2_toggle_button);
            toggleButtonHandleColor = ColorUtils.getCColor(context, R.color.lp2_toggle_button_handle);
            toggleButtonTextColor = ColorUtils.getCColor(context, R.color.lp2_toggle_button_text);
            meaningTextColor = ColorUtils.getCColor(context, R.color.lp2_meaning_text);
        }

        /**
         * Applies the theme to the provided controller
         */
        public void applyTheme(final WDViewController controller, boolean isClassicTheme, boolean setContainerBg) {
            // Base colors first, then the classic or modern step, which may override them (the
            // modern step replaces innerContainer's background and the text colors), then the
            // search container, input and toggle backgrounds.
            try {
                // Apply main layout colors
                controller.findViewById(R.id.home_views_container).setBackgroundColor(ColorUtils.getCColor(context, homeButtonConatinerBgID));

                controller.findViewById(R.id.home_bnts_container).setBackgroundColor(ColorUtils.getCColor(context, homeButtonConatinerBgID));

                // The compact layout uses its own rounded background, tinted with the meaning-area
                // color resource.
                controller.innerContainer.setBackground(DrawableUtils.getTintDrawable(context, context.isCompact() ? R.drawable.bg_rounded_corners_home_c : R.drawable.bg_rounded_corners_home, innerContainerBgColorResID));

                controller.llTop.setBackgroundColor(ColorUtils.getCColor(context, layoutTopBgID));
                controller.outputField.setTextColor(meaningTextColor);
                controller.phoneticsField.setTextColor(meaningTextColor);
                controller.topTextView.setTextColor(meaningTextColor);
                controller.topTextView.setLinkTextColor(meaningTextColor);
                controller.tvSwitch1.setTextColor(toggleButtonTextColor);
                controller.tvSwitch2.setTextColor(toggleButtonTextColor);

                // Apply theme-specific configurations
                if (isClassicTheme) {
                    applyClassicTheme(controller);
                } else {
                    applyModernTheme(controller);
                }

                // Apply search view container styling if needed
                if (setContainerBg) {
                    View containerTopAll = controller.findViewById(R.id.container_top_all);
                    containerTopAll.setBackground(
                        DrawableUtils.getViewElevationWithColor(
                            context,
                            R.drawable.edittext_conatainer_background,
                            ColorUtils.getListItemBgColorBottom(context, backgroundIndex),
                            0x20000000
                        )
                    );
                }

                // Apply input field styling
                controller.inputField.setBackgroundColor(Color.TRANSPARENT);
                controller.inputField.setPadding(0, 0, 0, 0);
                controller.findViewById(R.id.input_and_mode).setBackground(
                    DrawableUtils.getTintDrawableColor(context, R.drawable.rounded_corner, toggleButtonColor)
                );

                // Right-to-left systems get the right-rounded shape. The color is darkened by 0.05
                // when Utils.isLighterThan reports the toggle color lighter than the 0x5F
                // threshold, and lightened by 0.2 otherwise.
                controller.slidingDrawerContainer.setBackground(
                    DrawableUtils.getTintDrawableColor(
                        context,
                        Utils.isSystemRTL(controller.dictionaryActivity)
                            ? R.drawable.rounded_corner_right
                            : R.drawable.rounded_corner_left,
                        Utils.isLighterThan(toggleButtonColor, 0x5F)
                            ? ColorUtils.darkenColor(toggleButtonColor, 0.05f)
                            : ColorUtils.lightenColor(toggleButtonColor, 0.2f)
                    )
                );

            } catch (Exception ex) {
                Utils.show(Utils.getException(ex));
            }
        }

        /**
         * Classic styling tints the share and speak icons, shows the plain bottom view in place of
         * the tags and styles the panel buttons.
         */
        public final void applyClassicTheme(WDViewController controller) {
            // Apply share & speak button styling
            setupShareSpeakButtons(controller, true);

            // Configure meaning text views
            controller.outputField.setTextColor(meaningTextColor);
            controller.bottomTextView.setTextColor(meaningTextColor);
            controller.bottomTextView.setLinkTextColor(meaningTextColor);
            controller.bottomTextView.setVisibility(View.VISIBLE);
            controller.bottomTextView2.setVisibility(View.GONE);

            // Configure panel buttons
            setupPanelButtons(controller);
        }

        /**
         * Modern styling replaces the meaning-area background and text colors with list-item
         * colors for this index, and shows the tag view with its own colors.
         */
        public final void applyModernTheme(final WDViewController controller) {
            // Apply share & speak button styling
            setupShareSpeakButtons(controller, false);

            // Configure modern list item styling
            int listItemBgColor = ColorUtils.getListItemBgColorBottom(context, backgroundIndex);
            controller.innerContainer.setBackground(
                DrawableUtils.getViewElevationWithColor(
                    context,
                    R.drawable.edittext_conatainer_background,
                    listItemBgColor,
                    0x20000000
                )
            );

            // Configure meaning text views for modern theme
            int textColor = ColorUtils.getListChildTextColor(context, backgroundIndex);
            controller.outputField.setTextColor(textColor);
            controller.phoneticsField.setTextColor(textColor);
            controller.topTextView.setTextColor(textColor);
            controller.topTextView.setLinkTextColor(textColor);

            // Configure tag cloud for modern theme
            boolean isLightBg = Utils.isLighterThan(listItemBgColor, 0x50);
            controller.bottomTextView2.setTagColor(isLightBg ? 0xFFE5EBF7 : 0xFF262B3F);
            controller.bottomTextView2.setTextColor(isLightBg ? 0xFF1D1E20 : 0xFFA6ABC2);
            controller.bottomTextView2.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

            controller.bottomTextView2.setOnTagClickListener(new SimpleOvalTagsView.OnTagClickListener() {
                @Override
                public void onTagClick(String tag, int position) {
                    try {
                        // A tapped tag is written to the field as given and looked up as English
                        // with history recorded, after switching to face 0 without animation.
                        controller.isProcessingClick = true;
                        controller.hideAutoCompletePopUp = true;

                        controller.switchViewAnimator.setDisplayedChild(0);
                        controller.isEnglishMode = true;
                        controller.inputField.setText(tag);
                        controller.inputField.setSelection(controller.inputField.length());
                        controller.process(tag, false, true);
                        controller.isProcessingClick = false;
                    } catch (Exception ex) {
                        Utils.show(ex);
                    }
                }
            });

            // Toggle view visibility
            controller.bottomTextView.setVisibility(View.GONE);
            controller.bottomTextView2.setVisibility(View.VISIBLE);
        }

        public final void setupShareSpeakButtons(WDViewController controller, boolean isClassic) {
            // The classic branch tints by color resource id. The modern branch uses resolved
            // colors and state lists.
            if (isClassic) {
                // Set up share buttons
                controller.findViewById(R.id.btn_share_1).setBackground(
                    DrawableUtils.getTintDrawable(context, R.drawable.share, homeShareSpeakButtonID)
                );
                controller.findViewById(R.id.btn_speak_other_1).setBackground(
                    DrawableUtils.getTintDrawable(context, R.drawable.home_pronounce, homeShareSpeakButtonID)
                );
                controller.findViewById(R.id.btn_share_2).setBackground(
                    DrawableUtils.getTintDrawable(context, R.drawable.share, homeShareSpeakButtonID)
                );
                controller.findViewById(R.id.btn_speak_other_2).setBackground(
                    DrawableUtils.getTintDrawable(context, R.drawable.home_pronounce, homeShareSpeakButtonID)
                );

                // Set up container backgrounds
                controller.shareButton1.setBackground(
                    DrawableUtils.getTintDrawable(context, R.drawable.bg_share_speak, homeShareSpeakButtonBgID)
                );
                controller.speakOtherButton1.setBackground(
                    DrawableUtils.getTintDrawable(context, R.drawable.bg_share_speak, homeShareSpeakButtonBgID)
                );
                controller.shareButton2.setBackground(
                    DrawableUtils.getTintDrawable(context, R.drawable.bg_share_speak, homeShareSpeakButtonBgID)
                );
                controller.speakOtherButton2.setBackground(
                    DrawableUtils.getTintDrawable(context, R.drawable.bg_share_speak, homeShareSpeakButtonBgID)
                );
            } else {
                Drawable shareDrawable = DrawableUtils.getStateListDrawableColor(context,
                    R.drawable.share,
                    controller.colorHomeOtherIcon,
                    controller.colorButtonImagePressed);

                Drawable speakDrawable = DrawableUtils.getStateListDrawableColor(context,
                    R.drawable.home_pronounce,
                    controller.colorHomeOtherIcon,
                    controller.colorButtonImagePressed);

                // Each view gets its own instance from the constant state. A Drawable holds a
                // single callback, so one instance cannot serve several views.
                controller.findViewById(R.id.btn_share_1).setBackground(shareDrawable.getConstantState().newDrawable());
                controller.findViewById(R.id.btn_speak_other_1).setBackground(speakDrawable.getConstantState().newDrawable());
                controller.findViewById(R.id.btn_share_2).setBackground(shareDrawable.getConstantState().newDrawable());
                controller.findViewById(R.id.btn_speak_other_2).setBackground(speakDrawable.getConstantState().newDrawable());

                // getTintDrawableColor takes the already resolved toggleButtonColor, while the
                // classic branch passes resource ids to getTintDrawable.
                controller.shareButton1.setBackground(
                    DrawableUtils.getTintDrawableColor(context, R.drawable.bg_share_speak, toggleButtonColor)
                );
                controller.speakOtherButton1.setBackground(
                    DrawableUtils.getTintDrawableColor(context, R.drawable.bg_share_speak, toggleButtonColor)
                );
                controller.shareButton2.setBackground(
                    DrawableUtils.getTintDrawableColor(context, R.drawable.bg_share_speak, toggleButtonColor)
                );
                controller.speakOtherButton2.setBackground(
                    DrawableUtils.getTintDrawableColor(context, R.drawable.bg_share_speak, toggleButtonColor)
                );
            }
        }

        /**
         * Used only by the classic theme. All six panel buttons share the background and text
         * selector picked by backgroundIndex.
         */
        public final void setupPanelButtons(WDViewController controller) {
            int backgroudHomeButtons = controller.getBackgroudHomeButtons();
            ColorStateList buttonTextSelecter = controller.getButtonTextSelecter();

            controller.prevButtonP.setBackgroundResource(backgroudHomeButtons);
            controller.prevButtonP.setTextColor(buttonTextSelecter);

            controller.nextButtonP.setBackgroundResource(backgroudHomeButtons);
            controller.nextButtonP.setTextColor(buttonTextSelecter);

            controller.translateButtonP.setBackgroundResource(backgroudHomeButtons);
            controller.translateButtonP.setTextColor(buttonTextSelecter);

            controller.pronunceButtonP.setBackgroundResource(backgroudHomeButtons);
            controller.pronunceButtonP.setTextColor(buttonTextSelecter);

            controller.addToStudyPlanButtonP.setBackgroundResource(backgroudHomeButtons);
            controller.addToStudyPlanButtonP.setTextColor(buttonTextSelecter);

            controller.clearButtonP.setBackgroundResource(backgroudHomeButtons);
            controller.clearButtonP.setTextColor(buttonTextSelecter);
        }
    }

    /**
     * Holds only the controller reference it was built with.
     */
    public static class ButtonListenersFactory {
        public final WDViewController controller;

        public ButtonListenersFactory(WDViewController controller) {
            this.controller = controller;
        }

    }

    /**
     * Indexes 14 to 17 get their own compact backgrounds and all others get the cerulean one. On
     * an exception the dark1 compact default is returned.
     */
    public int getBackgroudHomeButtons() {
        int backgound = R.drawable.button_background_compact_dark1;

        try {
            int backgroundResId = dictionaryActivity.getBackgroundIndex();

            if (backgroundResId == 14) {
                backgound = R.drawable.button_background_compact_dark1;
            } else if (backgroundResId == 15) {
                backgound = R.drawable.button_background_compact_light1;
            } else if (backgroundResId == 16) {
                backgound = R.drawable.button_background_compact_dark2;
            } else if (backgroundResId == 17) {
                backgound = R.drawable.button_background_compact_light2;
            } else {
                backgound = R.drawable.button_background_cerulean;
            }
        } catch (Exception ex) {
            Utils.show(ex);
        }

        return backgound;
    }

    /**
     * Index 16 shares the dark1 selector, 15 and 17 have their own selectors, and every other
     * index gets cerulean. The result is null if loading fails.
     */
    public ColorStateList getButtonTextSelecter() {
        ColorStateList buttonTextSelecter = null;
        try {
            int backgroundResId = dictionaryActivity.getBackgroundIndex();
            int selectorResId = R.drawable.button_text_selector_home_dark1;
            if (backgroundResId == 14) {
                selectorResId = R.drawable.button_text_selector_home_dark1;
            } else if (backgroundResId == 15) {
                selectorResId = R.drawable.button_text_selector_home_light1;
            } else if (backgroundResId == 16) {
                selectorResId = R.drawable.button_text_selector_home_dark1;
            } else if (backgroundResId == 17) {
                selectorResId = R.drawable.button_text_selector_home_light2;
            } else {
                selectorResId = R.drawable.button_text_selector_cerulean;
            }
            // Turns the chosen selector resource into the ColorStateList that setTextColor
            // applies.
            buttonTextSelecter = Utils.getColorStateList(dictionaryActivity, selectorResId);
        } catch (Exception ex) {
            Utils.show(ex);
        }

        return buttonTextSelecter;
    }
}
