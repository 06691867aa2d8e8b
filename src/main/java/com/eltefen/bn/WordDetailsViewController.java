/*
 * Runs a dictionary lookup screen with three parts: an auto-completing input field, a meaning area
 * for English words (a main text plus an expandable list of grouped entries), and a row of
 * clickable English words for input in the other language. Each text change goes to
 * handleTextChange, which fills the dropdown and the map and wordMapping tables. Dropdown picks,
 * the search key, broadcasts, clicked word links and speech results all end in process().
 * process() runs an AsyncTask that queries DatabaseAccessor off the UI thread, then updates the
 * views, the study plan and the history. isEnglishMode must be set before process() is called,
 * because each task copies it when it is created. hideAutoCompletePopUp is set just before the
 * code calls setText, so the text change that follows skips the suggestion lookup.
 */
package com.eltefen.bn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.items.ListItem;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class WordDetailsViewController extends AbstractViewController
{
	public final static String BROADCAST_SEARCH_KEY = "BROADCAST_SEARCH_KEY";
	
	public final static String BROADCAST_SEARCH_KEY_IMMEDIATE = "BROADCAST_SEARCH_KEY_IMMEDIATE";
	
	/**
	 * find() succeeds if any ASCII letter appears anywhere in the text, so "x1" counts as English
	 * and "123" does not; this test is used only when the other language's charset is not similar
	 * to English.
	 */
	public static final Pattern P_ENG = Pattern.compile("[A-Za-z]");

	private View v;
	private ViewAnimator mainViewAnimator;
	/**
	 * onPreExecute shows exactly one of these two containers, chosen by the task's mode.
	 */
	private View meaningContainerEng, meaningContainerOther;
	private AutoCompleteTextView inputField = null;
	private TextView outputField = null;
	private TextView topTextView = null, bottomTextView = null;
	private MyExpandableListAdapter mAdapter;
	private Spinner langSpinner;
	/**
	 * isEnglishMode picks the meaning layout and the lookup path; hideAutoCompletePopUp is a
	 * one-shot flag that handleTextChange resets after it skips one lookup.
	 */
	private boolean isAutoSearchEnable, isOtherLanguageTTSAvailable,
			isEnglishMode, hideAutoCompletePopUp, isCharsetSimilarToEnglish;
	/**
	 * packageNameSuffix is the text after the last '.' of the package name and labels the second
	 * spinner entry; the other two hold the button labels loaded in init.
	 */
	private String packageNameSuffix, addToStudyPlan, removeFromStudyPlan;
	private Typeface typeface;
	private Button addToStudyPlanButton;
	private Button pronunceButton;
	private ImageButton speetToTextButton;
	private int otherLanguageGravity = Gravity.LEFT;
	/**
	 * Keyed by word id (detailsInfo[0]) with the time the word was added; the task updates this
	 * copy in step with DatabaseAccessor so the button label can be chosen without a query.
	 */
	private Map<String, Long> studyPlanMap;
	/**
	 * Backs mAdapter directly: each ListItem is one group and its vals are the children. Only the
	 * UI-thread stages of the task clear and refill it.
	 */
	private final List<ListItem> listItems = new ArrayList<ListItem>();

	/**
	 * Multiplies the dp padding values in getGenericView to get pixels.
	 */
	private float dpiFactor = 1;
	/**
	 * Both sizes are pixel values, which is why every setTextSize call uses COMPLEX_UNIT_PX.
	 */
	private float englishTextSize = 0;
	private float otherTextSize = 0;
	/**
	 * Passed to DatabaseAccessor.addToHistory each time an English word is found.
	 */
	private int maximumEntriesInHistory = 100;
	/**
	 * Maps the integer type code at index 0 of each JSON group to the heading shown for that
	 * group.
	 */
	private SparseArray<String> mapping;

	/**
	 * The steps run in order: v must be set and mAdapter must exist before init() runs, because
	 * init() finds views in v and gives mAdapter to the list. An exception is printed and the rest
	 * of the setup is skipped.
	 */
	public WordDetailsViewController(AbstractTabRootManager tabRootManager) {
		super(tabRootManager, R.layout.word_details);
		try {
			v = getView();
			mAdapter = new MyExpandableListAdapter(getActivity());
			dpiFactor = Utils.getDPIFactor(getActivity());
			typeface = ((DictionaryActivity) getActivity()).getTypeFace();
			otherLanguageGravity = ((DictionaryActivity) getActivity())
					.getGravity();
			englishTextSize = ((DictionaryActivity) getActivity())
					.getEnglishFontSize();
			otherTextSize = ((DictionaryActivity) getActivity())
					.getOtherFontSize();
			mapping = DatabaseAccessor.getTypeMapping();
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void broadcastMessageReceived(final String key,
			final String message) {
		try {
			// Other keys are ignored; inputField is null only when construction failed before
			// init() set it.
			if (BROADCAST_SEARCH_KEY.equals(key)) {
				if (inputField != null) {
					// Set before setText so the text change this causes does not fetch suggestions
					// for text that was put in by code.
					hideAutoCompletePopUp = true;
					String s = message.trim();
					// With a similar charset the spinner is moved to whichever table holds the
					// word: 0 for English, 1 for the other language. If neither table holds it,
					// the spinner is left as it is, and the mode is then read back from the
					// spinner.
					if (isCharsetSimilarToEnglish) {
						if (DatabaseAccessor.isEnglishWord(s)) {
							langSpinner.setSelection(0);
						} else if (DatabaseAccessor.isOtherWord(s)) {
							langSpinner.setSelection(1);
						}
						isEnglishMode = langSpinner.getSelectedItemPosition() == 0 ? true
								: false;
					} else {
						isEnglishMode = P_ENG.matcher(s).find();
					}
					if (isEnglishMode) {
						inputField.setText(Utils.initCap(s));
					} else {
						inputField.setText(s);
					}
					// Uses the trimmed message, not the initCap form shown in the field; process()
					// passes the text through initCap itself when it reads map.
					process(s, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		try {
			super.onResume();
			inputField.requestFocus();
			// The keyboard is hidden when a word is already shown and opened when the field is
			// empty.
			if (inputField.getText().length() > 0) {
				Utils.hideKeyboard(getActivity());
			} else {
				Utils.showKeyboard(getActivity());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only onTextChanged does work. With auto search off, any edit disables the study plan button,
	 * since the meaning on screen no longer matches the typed text.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				if (isAutoSearchEnable) {
					handleTextChange();
				} else {
					addToStudyPlanButton.setEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Maps each English dropdown word to its id; process() reads it so that a picked word is
	 * fetched by id rather than searched again.
	 */
	private Map<String, String> map = new HashMap<String, String>();
	/**
	 * Maps each other-language dropdown string to the stored word it came from. The item click
	 * handler reads it to put the real word back into the field, and the button handlers clear it.
	 */
	private Map<String, String> wordMapping = new HashMap<String, String>();
	/**
	 * The same list object backs the English dropdown adapter, so clearing it at the start of each
	 * change also empties that adapter.
	 */
	private List<String> words = new ArrayList<String>();

	/**
	 * Empty text clears every output and disables the study plan button. Other text fetches up to
	 * 5 suggestions for the dropdown unless hideAutoCompletePopUp is set. In that case the flag is
	 * reset and an adapter over the just-cleared words list is installed, so no dropdown appears.
	 */
	private void handleTextChange() {
		try {
			map.clear();
			words.clear();
			String text = inputField.getText().toString();
			if (text.length() == 0) {
				outputField.setText("");
				topTextView.setText("");
				bottomTextView.setText("");
				listItems.clear();
				addToStudyPlanButton.setEnabled(false);
				mAdapter.notifyDataSetChanged();
			} else if (!hideAutoCompletePopUp) {
				if (isCharsetSimilarToEnglish) {
					isEnglishMode = langSpinner.getSelectedItemPosition() == 0 ? true
							: false;
				} else {
					isEnglishMode = P_ENG.matcher(text).find();
				}
				if (!isEnglishMode) {
					List<String> oWords;
					String qryText = ((DictionaryActivity) getActivity())
							.formatInput(text);
					boolean isEqual = text.equals(qryText);
					// When formatInput leaves the text unchanged, only the typed text is searched;
					// otherwise both the typed and the formatted forms are passed.
					if (isEqual) {
						oWords = DatabaseAccessor.searchOtherWords(text, 5);
					} else {
						oWords = DatabaseAccessor.searchOtherWords(text,
								qryText, 5);
					}

					List<String> formattedStrings = new ArrayList<String>();
					List<String> originalStrings = new ArrayList<String>();
					for (int i = 0; i < oWords.size(); i++) {
						String original = oWords.get(i);
						originalStrings.add(original);
						String dropdownText = original;
						// keep the typed prefix when the match came from the formatted query
						if (!dropdownText.startsWith(text)) {
							// For example, with text "ab", qryText "xy" and a match "xyz", the
							// dropdown entry becomes "ab" + "z" = "abz", and wordMapping maps
							// "abz" back to "xyz".
							dropdownText = text
									+ dropdownText.substring(qryText.length());
						}
						formattedStrings.add(dropdownText);
						wordMapping.put(dropdownText, original);
					}
					ArrayAdapter<String> adap = new AutoCompleteAdapter(
							getActivity(),
							android.R.layout.simple_list_item_1, formattedStrings,
							originalStrings);
					inputField.setAdapter(adap);
					// The early return keeps the English adapter set at the end from replacing
					// this one.
					hideAutoCompletePopUp = false;
					return;
				} else {

					// Each result is a pair: index 0 is the id and index 1 is the word shown in
					// the dropdown.
					List<String[]> filteredWords = DatabaseAccessor
							.searchEnglishWords(text, 5);

					for (int i = 0; i < filteredWords.size(); i++) {
						words.add(filteredWords.get(i)[1]);
						map.put(filteredWords.get(i)[1],
								filteredWords.get(i)[0]);
					}
				}
			}
			// Reached for English suggestions and for suppressed lookups alike; in the suppressed
			// case words is empty.
			hideAutoCompletePopUp = false;
			ArrayAdapter<String> adap = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, words);
			inputField.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The adapter filters on the dropdown strings, which is what the field receives on a pick, but
	 * each row shows the matching original word, formatted and drawn in the other language's
	 * typeface and size.
	 */
	public class AutoCompleteAdapter extends ArrayAdapter<String> {
		private List<String> originalStrings;

		public AutoCompleteAdapter(Context context, int res, List<String> items,
				List<String> originalStrings) {
			super(context, res, items);
			this.originalStrings = originalStrings;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			try {
				// Rows past the end of originalStrings keep the plain text that ArrayAdapter
				// already set.
				if (originalStrings.size() > position) {
					if (v instanceof TextView) {
						TextView view = (TextView) v;
						view.setTypeface(typeface);
						view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								otherTextSize);
						view.setText(((DictionaryActivity) getActivity())
								.getFormattedString(originalStrings
										.get(position)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
	}

	/**
	 * Called once from the constructor. It finds every view, reads preferences and the activity's
	 * language settings, and attaches all listeners; the list adapter is attached last.
	 */
	private void init() throws Exception {
		hideAutoCompletePopUp = false;
		// Matches the spinner's initial selection of 0 ("en") set below.
		isEnglishMode = true;
		studyPlanMap = ((DictionaryActivity) getActivity())
				.getCurrentStudyPlan();
		addToStudyPlan = getString(R.string.add_to_study_plan);
		removeFromStudyPlan = getString(R.string.remove_from_study_plan);
		mainViewAnimator = (ViewAnimator) v
				.findViewById(R.id.main_view_flipper);

		elv = (ExpandableListView) v.findViewById(R.id.expandable_list_view);
		meaningContainerEng = v.findViewById(R.id.meaning_container_english);
		meaningContainerOther = v.findViewById(R.id.meaning_container_other);
		langSpinner = (Spinner) v.findViewById(R.id.spinner_input_language);
		topTextView = (TextView) v.findViewById(R.id.top_view);
		bottomTextView = (TextView) v.findViewById(R.id.bottom_view);
		// Auto search defaults to on when the preference has never been saved.
		isAutoSearchEnable = getSharedPreferences().getBoolean(
				"KEY_AUTO_SEARCH_ON_OFF", true);
		inputField = (AutoCompleteTextView) v
				.findViewById(R.id.input_text_view);
		inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
		// A threshold of 1 lets the dropdown open after the first character.
		inputField.setThreshold(1);
		inputField.setMaxLines(1);
		topTextView.setTypeface(typeface);
		topTextView.setGravity(otherLanguageGravity);
		topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
		// For packages ending in ".bn", the line spacing gets an extra 40% of the current text
		// size.
		if (getActivity().getPackageName().endsWith(".bn")) {
			topTextView.setLineSpacing(topTextView.getPaint().getTextSize()
					* 0.4f, 1);
		}
		bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
		speetToTextButton = (ImageButton) v
				.findViewById(R.id.button_speech_to_text);
		addToStudyPlanButton = (Button) v
				.findViewById(R.id.button_add_to_studyplan);
		pronunceButton = (Button) v.findViewById(R.id.button_pronunce);
		outputField = (TextView) v.findViewById(R.id.output_view);
		outputField.setTypeface(typeface);
		outputField.setGravity(otherLanguageGravity);
		outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
		String packageName = getActivity().getPackageName();
		packageNameSuffix = packageName.substring(packageName.lastIndexOf('.')+1);
		if (packageName.endsWith(".bn")) {
			outputField.setLineSpacing(outputField.getPaint().getTextSize() * 0.4f, 1);
		}
		addToStudyPlanButton.setEnabled(false);
		mainViewAnimator.setDisplayedChild(1);
		isOtherLanguageTTSAvailable = ((DictionaryActivity) getActivity())
				.isOtherLanguageTTSAvailable();
		isCharsetSimilarToEnglish = ((DictionaryActivity) getActivity())
				.isCharsetSimilarToEnglish();
		// The spinner is shown only when the two languages share a similar charset; otherwise the
		// mode is detected from the text with P_ENG.
		if (isCharsetSimilarToEnglish) {
			// The second spinner entry is the last segment of the package name, for example "bn"
			// for "com.eltefen.bn".
			String[] options = new String[] { "en", packageNameSuffix };

			ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_spinner_item, options);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			langSpinner.setAdapter(aa);
			langSpinner.setSelection(0);
			langSpinner.setVisibility(View.VISIBLE);
		} else {
			langSpinner.setVisibility(View.GONE);
		}

		// The two true flags make process() show a toast when no word is found and toggle the
		// word's study plan membership.
		addToStudyPlanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				try {
					Utils.hideKeyboard(getActivity());
					String text = inputField.getText().toString();
					if (text.length() > 0) {
						process(text, true, true);
					} else {
						addToStudyPlanButton.setEnabled(false);
						Toast.makeText(
								getActivity(),
								getString(R.string.message_no_text_to_add_to_study_plan),
								Toast.LENGTH_LONG).show();
					}
					wordMapping.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		pronunceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				try {
					Utils.hideKeyboard(getActivity());
					String text = inputField.getText().toString();
					if (text.length() > 0) {
						// The mode is worked out again here because the spinner or the text may
						// have changed since the last lookup.
						if (isCharsetSimilarToEnglish) {
							isEnglishMode = langSpinner
									.getSelectedItemPosition() == 0 ? true
									: false;
						} else {
							isEnglishMode = P_ENG.matcher(text).find();
						}
						// English is always spoken; the other language is spoken only when the
						// activity reports text-to-speech support for it.
						if (isEnglishMode || isOtherLanguageTTSAvailable) {
							((DictionaryActivity) getActivity()).speak(text,
									isEnglishMode);
						} else {
							Toast.makeText(
									getActivity(),
									getString(R.string.now_only_english_pronunciation_supported),
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(
								getActivity(),
								getString(R.string.message_no_text_to_pronounce),
								Toast.LENGTH_LONG).show();
					}
					wordMapping.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		v.findViewById(R.id.button_clear).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(final View v) {
						try {
							// setText("") triggers the text watcher, which clears the outputs when
							// auto search is on. In English mode, process("") then skips the
							// database and clears the list and the button through the no-result
							// path without a toast.
							inputField.setText("");
							process(inputField.getText().toString(), false,
									false);
							Utils.showKeyboard(getActivity());
							wordMapping.clear();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		v.findViewById(R.id.button_translate).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(final View v) {
						try {
							Utils.hideKeyboard(getActivity());
							String text = inputField.getText().toString();
							if (text.length() > 0) {
								// showToast is true so a miss is reported; addRemove is false so
								// the study plan is left alone.
								process(text, true, false);
							} else {
								addToStudyPlanButton.setEnabled(false);
								Toast.makeText(
										getActivity(),
										getString(R.string.message_no_text_to_translate),
										Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		inputField.addTextChangedListener(textWatcher);

		// In other-language mode the picked dropdown text, such as "abz", is swapped for its
		// stored word "xyz" before the lookup, with the popup suppressed for the setText. In
		// English mode process() finds the id through map.
		inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					Utils.hideKeyboard(getActivity());
					String text = inputField.getText().toString();
					if (!isEnglishMode) {
						String storedWord;
						storedWord = wordMapping.get(text);
						wordMapping.clear();
						if (storedWord != null && !text.equals(storedWord)) {
							text = storedWord;
							hideAutoCompletePopUp = true;
							inputField.setText(text);
						}
					}
					process(text, false, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action is consumed; returning false for other actions leaves
				// them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					try {
						inputField.dismissDropDown();
						Utils.hideKeyboard(getActivity());
						process(inputField.getText().toString(), false, false);
						wordMapping.clear();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				return false;
			}
		});

		// The speech button is hidden when no installed activity can handle the speech recognition
		// intent.
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			speetToTextButton.setVisibility(View.GONE);
		} else {
			speetToTextButton.setVisibility(View.VISIBLE);
			speetToTextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (Utils.isDeviceOnline(getActivity())) {
						startSpeechToTextActivity();
					} else {
						showOfflineAlert();
					}
				}
			});
		}

		elv.setAdapter(mAdapter);
	}

	/**
	 * The request code onActivityResult uses to recognise this screen's speech result.
	 */
	private static final int START_SPEECH_TO_TEXT = 102;

	/**
	 * Asks the recognizer for a single result with the web search language model; the activity's
	 * three-argument startActivityForResult is also given this controller.
	 */
	private void startSpeechToTextActivity() {
		try {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "web_search");
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					"Speak what you want to translate");
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			((DictionaryActivity) getActivity()).startActivityForResult(intent,
					START_SPEECH_TO_TEXT, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored, and result codes not listed below, such as
		// a cancel, show nothing.
		if (requestCode == START_SPEECH_TO_TEXT) {
			try {
				switch (resultCode) {
				case Activity.RESULT_OK:
					ArrayList<String> matches = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (matches.size() > 0) {
						String text = "";
						for (int i = 0; i < matches.size(); i++) {
							if (i == 0) {
								text = matches.get(i);
							} else {
								text.concat(" " + matches.get(i));
							}
						}
						// Suppresses suggestions for the setText that follows, as when a word
						// comes from a broadcast.
						hideAutoCompletePopUp = true;
						text = Utils.initCap(text);
						inputField.setText(text);
						process(inputField.getText().toString(), false, false);
					} else {
						Utils.showAlertMessage(getActivity(), null,
								"No result match");
					}
					break;
				case RecognizerIntent.RESULT_AUDIO_ERROR:
					Utils.showAlertMessage(getActivity(), null,
							"Please check audio settings");
					break;
				case RecognizerIntent.RESULT_CLIENT_ERROR:
					Utils.showAlertMessage(getActivity(), null, "Client Error");
					break;
				case RecognizerIntent.RESULT_NETWORK_ERROR:
					Utils.showAlertMessage(getActivity(), null,
							"Please check network status");
					break;
				case RecognizerIntent.RESULT_NO_MATCH:
					Utils.showAlertMessage(getActivity(), null,
							"No result match");
					break;
				case RecognizerIntent.RESULT_SERVER_ERROR:
					Utils.showAlertMessage(getActivity(), null,
							"Google Server Error");
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private ExpandableListView elv = null;

	/**
	 * Starts one background lookup of newText. showToast reports an English miss with a toast, and
	 * addRemove toggles the found word's study plan entry. Views change only in onPreExecute and
	 * onProgressUpdate on the UI thread, while doInBackground does the database work. Each call
	 * creates a new task, so quick calls can finish in any order.
	 */
	private void process(final String newText, final boolean showToast,
			final boolean addRemove) throws Exception {
		new AsyncTask<String, String, String>() {
			private String[] detailsInfo;
			private List<String> engWordList;
			// Taken on the UI thread when the lookup starts, so typing meanwhile changes neither.
			// Keys in map are the words shown in the dropdown, so the lookup uses initCap to match
			// them.
			private final boolean englishMode = isEnglishMode;
			// Read when the task object is created, on the calling thread, before execute() starts
			// the work.
			private final String foundID = map.get(Utils.initCap(newText));

			@Override
			protected void onPreExecute() {

				try {
					// englishMode is isEnglishMode as the caller set it before process() ran; all
					// three task stages read this copy, so they agree.
					if (englishMode) {
						meaningContainerEng.setVisibility(View.VISIBLE);
						meaningContainerOther.setVisibility(View.GONE);
					} else {
						meaningContainerEng.setVisibility(View.GONE);
						meaningContainerOther.setVisibility(View.VISIBLE);
						listItems.clear();
						mAdapter.notifyDataSetChanged();
						outputField.setText("");
						// The input is echoed into the top view straight away, while the English
						// translations load.
						topTextView
								.setText(((DictionaryActivity) getActivity())
										.getFormattedString(newText));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			protected void onProgressUpdate(String... values) {
				try {
					// detailsInfo is laid out as [0] the word id, used as the key for the study
					// plan and the history, [1] the main meaning text, and [2] a JSON string of
					// groups or null.
					if (englishMode) {
						if (detailsInfo == null) {
							addToStudyPlanButton.setEnabled(false);
							if (showToast) {
								Toast.makeText(
										getActivity(),
										getString(R.string.message_no_word_found),
										Toast.LENGTH_LONG).show();
							}
							listItems.clear();
							mAdapter.notifyDataSetChanged();
							outputField.setText("");
						} else {
							listItems.clear();
							outputField.setText("");
							if (detailsInfo[2] != null) {
								JSONArray jListItems = new JSONArray(
										detailsInfo[2]);
								// Each group is [typeCode, child, child, ...]. Each child is
								// [otherText, english, ...]; the first element is formatted and an
								// empty English entry becomes newText. For example, [3, ["x", "",
								// "cat"]] gives the heading mapping.get(3) and the child
								// [format("x"), newText, "cat"].
								for (int i = 0; i < jListItems.length(); i++) {
									ListItem listItem = new ListItem();
									JSONArray jValues = jListItems
											.getJSONArray(i);
									JSONArray vals = new JSONArray();
									for (int j = 1; j < jValues.length(); j++) {
										JSONArray jArray = jValues
												.getJSONArray(j);
										JSONArray fArray = new JSONArray();
										if (jArray.length() > 0) {
											fArray.put(((DictionaryActivity) getActivity())
													.getFormattedString(jArray
															.getString(0)));
											for (int k = 1; k < jArray.length(); k++) {
												String eText = jArray
														.getString(k);
												if ("".equals(eText)) {
													fArray.put(newText);
												} else {
													fArray.put(eText);
												}
											}
										}
										vals.put(fArray);
									}

									listItem.setKey(mapping.get(jValues
											.getInt(0)));
									listItem.setVals(vals);
									listItems.add(listItem);
								}
							}
							outputField
									.setText(((DictionaryActivity) getActivity())
											.getFormattedString(detailsInfo[1]));

							mAdapter.notifyDataSetChanged();
							// Without addRemove, the button label only reflects whether the word
							// is in the plan. With it, an absent word is added with the current
							// time and a present word is removed; the map and the database are
							// updated together, and other tabs are told through a broadcast.
							Long time = studyPlanMap.get(detailsInfo[0]);
							if (time == null) {
								if (addRemove) {
									time = System.currentTimeMillis();
									studyPlanMap.put(detailsInfo[0], time);
									DatabaseAccessor.addToStudyPlan(
											detailsInfo[0], time);
									getTabRootManager()
											.sendBroadcastMessage(
													"KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
													null);
									addToStudyPlanButton
											.setText(removeFromStudyPlan);
								} else {
									addToStudyPlanButton
											.setText(addToStudyPlan);
								}
							} else {
								if (addRemove) {
									studyPlanMap.remove(detailsInfo[0]);
									DatabaseAccessor.removeFromStudyPlan(detailsInfo[0]);
									getTabRootManager()
											.sendBroadcastMessage(
													"KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
													null);
									addToStudyPlanButton.setText(addToStudyPlan);
								} else {
									addToStudyPlanButton
											.setText(removeFromStudyPlan);
								}
							}
							// The button is enabled only after a word has been found, so add and
							// remove always act on detailsInfo[0].
							addToStudyPlanButton.setEnabled(true);
						}
					} else {

						// Builds a comma-separated list of underlined words, for example
						// "<u>Cat</u>, <u>Kitten</u>", then turns each underline span into a link.
						// When the list is empty, the bottom view is hidden.
						int len = engWordList.size();
						String string = null;
						for (int i = 0; i < len; i++) {
							if (string == null) {
								string = "<u>"
										+ Utils.initCap(engWordList.get(i))
										+ "</u>";
							} else {
								string += ", <u>"
										+ Utils.initCap(engWordList.get(i))
										+ "</u>";
							}
						}
						if (string != null) {
							Spanned text = Html.fromHtml(string);
							SpannableStringBuilder strBuilder = new SpannableStringBuilder(
									text);
							UnderlineSpan[] underlines = strBuilder
									.getSpans(0, text.length(),
											UnderlineSpan.class);
							for (UnderlineSpan span : underlines) {
								final int start = strBuilder
										.getSpanStart(span);
								final int end = strBuilder.getSpanEnd(span);
								final int flags = strBuilder
										.getSpanFlags(span);
								// A click looks the tapped word up as English: the spinner is set
								// to 0 and the field shows the word. start and end are copied into
								// finals so each link reads its own range from strBuilder.
								ClickableSpan wordLink = new ClickableSpan() {
									public void onClick(View view) {
										try {
											hideAutoCompletePopUp = true;
											String message = strBuilder
													.subSequence(start, end)
													.toString();
											langSpinner.setSelection(0);
											if (isCharsetSimilarToEnglish) {
												isEnglishMode = langSpinner
														.getSelectedItemPosition() == 0 ? true
														: false;
											} else {
												isEnglishMode = P_ENG
														.matcher(message)
														.find();
											}
											if (isEnglishMode) {
												inputField
														.setText(Utils
																.initCap(message));
											} else {
												inputField.setText(message);
											}
											process(message, false, false);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
								// Reusing the underline's start, end and flags makes the link
								// cover exactly the underlined word.
								strBuilder.setSpan(wordLink,
										start, end, flags);
							}
							bottomTextView.setText(strBuilder);
							// LinkMovementMethod is needed for taps to reach the ClickableSpan
							// objects.
							bottomTextView
									.setMovementMethod(LinkMovementMethod
											.getInstance());
							bottomTextView.setVisibility(View.VISIBLE);
						} else {
							bottomTextView.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					if (englishMode) {
						if (newText != null && newText.length() > 0) {
							// If nothing in map matches, for example when the word was typed with
							// auto search off, the lookup falls back to a search by the word
							// itself.
							if (foundID == null) {
								detailsInfo = DatabaseAccessor
										.getDataFromWord(newText);
							} else {
								detailsInfo = DatabaseAccessor
										.getDataFromId(foundID);
							}
						}
					} else {
						engWordList = DatabaseAccessor
								.searchEnglishFromOtherWords(newText);
					}
					publishProgress();
					if (detailsInfo != null) {
						DatabaseAccessor.addToHistory(detailsInfo[0],
								System.currentTimeMillis(),
								maximumEntriesInHistory);
						((DictionaryActivity) getActivity())
								.setHistoryChanged(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {
		try {
			// Turning auto search on or off drops the current suggestions by installing an adapter
			// over the emptied words list.
			if ("KEY_AUTO_SEARCH_ON_OFF".equals(key)) {
				isAutoSearchEnable = getSharedPreferences().getBoolean(
						"KEY_AUTO_SEARCH_ON_OFF", true);
				words.clear();
				ArrayAdapter<String> adap = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_list_item_1,
						words);
				inputField.setAdapter(adap);
			}else if ("KEY_FONT_FACTOR_ENGLISH".equals(key)
					|| "KEY_FONT_FACTOR_BENGALI".equals(key)) {
				handleFontSizeChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads both sizes again from the activity and applies them to the fixed views. Notifying the
	 * adapter rebinds the list, and getChildView and getGroupView set text sizes on every bind, so
	 * the rows pick up the new sizes.
	 */
	private void handleFontSizeChanged() {
		try {
			englishTextSize = ((DictionaryActivity) getActivity())
					.getEnglishFontSize();
			otherTextSize = ((DictionaryActivity) getActivity())
					.getOtherFontSize();
			inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
			outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					englishTextSize);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog can't be dismissed by tapping outside it; "yes" opens the wireless settings and
	 * "no" just closes it.
	 */
	private void showOfflineAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.go_online_request))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openWirelessSettings();
							}
						})
				.setNegativeButton(getActivity().getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void openWirelessSettings() {
		getActivity().startActivity(new Intent(
				android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	}

	/**
	 * Stored in each child view's tag so that recycled rows skip the two findViewById calls.
	 */
	class ChildViewHolder {
		TextView topTextView, bottomTextView;
	}

	/**
	 * A two-level view of listItems: groups are ListItems and children are the JSON arrays in
	 * their vals. It keeps its own DataSetObservable, and registration and notification all go
	 * through it, so notifyDataSetChanged reaches the list that registered with this adapter.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private final DataSetObservable dataSetObservable = new DataSetObservable();

		private LayoutInflater mInflater;

		public MyExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns null when the index or JSON lookup fails; getChildView then throws on it and
			// catches the exception itself.
			JSONArray ret = null;
			try {
				ret = listItems.get(groupPosition).getVals()
						.getJSONArray(childPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		/**
		 * Group and child ids are their positions.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(final int groupPosition) {
			return listItems.get(groupPosition).getVals().length();
		}

		/**
		 * Builds a new row on every call. For example, a dpiFactor of 2 gives 72 px of left
		 * padding and 16 px on the other sides.
		 */
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			TextView textView = new TextView(getActivity());
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(
					(int) (36.0f * dpiFactor),
					(int) (8.0f * dpiFactor),
					(int) (8.0f * dpiFactor),
					(int) (8.0f * dpiFactor));
			return textView;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, final boolean isLastChild,
				View convertView, ViewGroup parent) {
			try {
				ChildViewHolder holder;

				// Typeface, gravity and line spacing are set once, when a row is inflated, because
				// they never change. Text sizes are set on every bind below so that font changes
				// take effect.
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.group_child_content, null);
					holder = new ChildViewHolder();
					holder.topTextView = (TextView) convertView
							.findViewById(R.id.top_view);
					holder.bottomTextView = (TextView) convertView
							.findViewById(R.id.bottom_view);
					holder.topTextView.setTypeface(typeface);
					holder.topTextView.setGravity(otherLanguageGravity);

					if (getActivity().getPackageName().endsWith(".bn")) {
						holder.topTextView.setLineSpacing(holder.topTextView.getPaint()
								.getTextSize()
								* 0.4f, 1);
					}
					convertView.setTag(holder);
				} else {
					holder = (ChildViewHolder) convertView.getTag();
				}

				JSONArray ja = (JSONArray) getChild(groupPosition, childPosition);
				holder.topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						otherTextSize);
				holder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						englishTextSize);
				// Element 0 is the formatted other-language text; elements 1 onward become
				// comma-separated English links, built the same way as in the task's
				// other-language branch.
				holder.topTextView.setText(ja.getString(0));
				if (ja.length() > 1) {
					String string = null;
					for (int i = 1; i < ja.length(); i++) {
						if (string == null) {
							string = "<u>" + Utils.initCap(ja.getString(i))
									+ "</u>";
						} else {
							string += ", <u>" + Utils.initCap(ja.getString(i))
									+ "</u>";
						}
					}
					if (string != null) {
						Spanned text = Html.fromHtml(string);
						SpannableStringBuilder strBuilder = new SpannableStringBuilder(
								text);
						UnderlineSpan[] underlines = strBuilder.getSpans(0,
								text.length(), UnderlineSpan.class);
						for (UnderlineSpan span : underlines) {
							final int start = strBuilder.getSpanStart(span);
							final int end = strBuilder.getSpanEnd(span);
							final int flags = strBuilder.getSpanFlags(span);
							ClickableSpan wordLink = new ClickableSpan() {
								public void onClick(View view) {
									try {
										hideAutoCompletePopUp = true;
										String message = strBuilder
												.subSequence(start, end)
												.toString();
										langSpinner.setSelection(0);
										if (isCharsetSimilarToEnglish) {
											isEnglishMode = langSpinner
													.getSelectedItemPosition() == 0 ? true
													: false;
										} else {
											isEnglishMode = P_ENG
													.matcher(message).find();
										}
										if (isEnglishMode) {
											inputField.setText(Utils
													.initCap(message));
										} else {
											inputField.setText(message);
										}
										process(message, false, false);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
							strBuilder.setSpan(wordLink, start, end,
									flags);
						}
						holder.bottomTextView.setText(strBuilder);
						holder.bottomTextView
								.setMovementMethod(LinkMovementMethod
										.getInstance());
						holder.bottomTextView.setVisibility(View.VISIBLE);
					} else {
						holder.bottomTextView.setVisibility(View.GONE);
					}
				} else {
					holder.bottomTextView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public Object getGroup(final int groupPosition) {
			// Returns an empty heading rather than throwing when the position is past the end of
			// listItems.
			return (listItems != null && listItems.size() > groupPosition) ? listItems
					.get(groupPosition).getKey() : "";
		}

		@Override
		public int getGroupCount() {
			return listItems.size();
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView, ViewGroup parent) {
			// convertView is never reused here; each group row is built fresh with the English
			// text size.
			TextView textView = getGenericView();
			textView.setText(getGroup(groupPosition).toString());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
			return textView;
		}

		@Override
		public boolean isChildSelectable(final int groupPosition,
				final int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		protected DataSetObservable getDataSetObservable() {
			return dataSetObservable;
		}

		@Override
		public void notifyDataSetChanged() {
			getDataSetObservable().notifyChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			getDataSetObservable().notifyInvalidated();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			getDataSetObservable().registerObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			getDataSetObservable().unregisterObserver(observer);
		}
	}
}
