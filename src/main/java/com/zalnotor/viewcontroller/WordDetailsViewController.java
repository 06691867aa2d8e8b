/*
 * Drives a dictionary lookup screen. Text typed into the input field feeds autocomplete
 * suggestions, and a search runs a background lookup whose result fills the translation,
 * phonetics, a top/bottom text pair and an expandable list of grouped details. A query counts as
 * English or as the other language either because it contains a Latin letter or because of which
 * side of the sliding drawer is showing; the shared isEnglishMode flag must be set before process
 * or addRemoveFromStudyPlan is called. Searches go into an undo/redo history that the previous and
 * next buttons walk. Found words are also written to history and can be toggled in or out of a
 * study plan, while syncKeyboard keeps the system or built-in keyboard matched to the drawer, the
 * preferences and the field's content.
 */
package com.zalnotor.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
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
import com.zalnotor.adapters.WordDetailsExpandableListAdapter;
import com.zalnotor.custom.keyboard.CustomKeyboard;
import com.zalnotor.custom.keyboard.LatinKeyboardView;
import com.zalnotor.items.ListItem;
import com.zalnotor.items.UndoRedoManager;
import com.zalnotor.listeners.ActivityResultListener;
import com.zalnotor.ui.ClearableAutoCompleteTextView;
import com.zalnotor.ui.SlidingDrawer;
import com.zalnotor.utils.Constants;
import com.zalnotor.utils.ImageUtils;
import com.zalnotor.utils.LogUtils;
import com.zalnotor.utils.MyAsyncTask;
import com.zalnotor.utils.SpanUtils;
import com.zalnotor.utils.TTSUtils;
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

public class WordDetailsViewController extends AbstractViewController
{
	/**
	 * In auto-detect mode, any ASCII letter anywhere in the text marks the query as English.
	 * find() is used rather than matches(), so "a1" counts as English and text with no A–Z letter
	 * does not.
	 */
	public static final Pattern P_ENG = Pattern.compile("[A-Za-z]");
	public WordDetailsExpandableListAdapter		mAdapter;
	/**
	 * Backing list shared with mAdapter. process clears and refills it, then calls
	 * notifyDataSetChanged so the expandable list redraws from the new items.
	 */
	public final List<ListItem>				listItems						= new ArrayList<ListItem>();
	public ClearableAutoCompleteTextView		inputField						= null;
	public TextView								outputField						= null;
	public TextView								phoneticsField					= null;
	public String									phoneticsText;
	public View									buttonsContainer;
	public int										otherLanguageGravity			= Gravity.LEFT;
	public float									englishTextSize					= 0f;
	public float									otherTextSize					= 0f;
	public View									meaningContainerEng, meaningContainerOther;
	public ViewAnimator							mainViewAnimator;
	public DictionaryActivity						dictionaryActivity;
	public ExpandableListView						elv								= null;
	public String									inputText;
	public String									outputText;
	public View									llTop;
	public Button									prevButton, nextButton, translateButton, pronunceButton,
			addToStudyPlanButton, clearButton;
	public View									container;
	public View									speakOtherButton;
	public View									vSpacer;
	public View									innerContainer;
	public View									shareButton;
	public String									addToStudyPlan;
	public String									removeFromStudyPlan;
	public TextView								topTextView;
	public TextView								bottomTextView;
	/**
	 * Maps each other-language suggestion, as shown in the dropdown, back to the stored form it
	 * came from. A picked suggestion can then be replaced by its stored spelling. Actions that
	 * consume a pick clear it.
	 */
	public final Map<String, String>				wordMapping						= new HashMap<String, String>();
	/**
	 * Filled in place by searchEnglishWords with English suggestions. handleTextChange clears it
	 * at the start of every text change, so an adapter built on it never shows entries left from
	 * earlier text.
	 */
	public final List<String>						words							= new ArrayList<String>();
	public CustomKeyboard							customKeyboard;
	public boolean									isBuiltInKeyboardEnabled;
	public View									ocrButton;
	public SlidingDrawer								switchViewAnimator;
	public TextView								tvSwitch1, tvSwitch2;
	public boolean									isAutoDetectLanguage;
	public boolean									isBuiltinKeyboardButtonVisible;
	/**
	 * Set to true just before a programmatic setText so that the onTextChanged it triggers skips
	 * the suggestion query. handleTextChange puts it back to false on every path that reaches the
	 * suggestion code.
	 */
	public boolean									hideAutoCompletePopUp;
	public boolean									isAutoSearchEnable;
	public UndoRedoManager							undoRedoManager;
	public String									packageNameSuffix;
	public View									speechToTextButton;
	public Typeface								toTypeface;
	public int										themeStyle;
	/**
	 * Background resource for the share, speak, speech and OCR buttons. The constructor replaces
	 * this default for themes 1, 4, 7 and 8 before init applies it.
	 */
	public int										buttonBackgroud					= R.drawable.button_background_cerulean;
	/**
	 * Read by process and addRemoveFromStudyPlan to choose between the English tables and the
	 * other-language tables. Every caller assigns it just before the call, usually from the
	 * current text or the drawer position.
	 */
	public boolean									isEnglishMode;
	/**
	 * True only while textLinkClicked is running. The drawer open and close listeners check it and
	 * return early, so moving the drawer there does not clear the text that the link click has
	 * just put in the field.
	 */
	public boolean			isProcessingClick;

	public WordDetailsViewController(AbstractTabRootManager tabRootManager)
	{
		super(tabRootManager, R.layout.word_details);
		try
		{
			// The host activity must be a DictionaryActivity. If the cast fails, the catch below
			// only logs it, and init never runs.
			dictionaryActivity = (DictionaryActivity) getActivity();

			mAdapter = new WordDetailsExpandableListAdapter(dictionaryActivity, listItems, this);

			undoRedoManager = new UndoRedoManager();

			toTypeface = dictionaryActivity.getToTypeface();
			otherLanguageGravity = dictionaryActivity.getGravity();
			englishTextSize = dictionaryActivity.getEnglishFontSize();
			otherTextSize = dictionaryActivity.getOtherFontSize();
			themeStyle = dictionaryActivity.getThemeStyle();
			// The custom keyboard is only built when the activity reports the built-in keyboard as
			// available. Otherwise it stays null, which is why the button handlers and
			// syncKeyboard null-check it.
			if (dictionaryActivity.isBuiltInKeyboardAvailble())
				customKeyboard = new CustomKeyboard(dictionaryActivity, (LatinKeyboardView) getActivity().findViewById(R.id.keyboardview));
			// The screen starts on the system keyboard. The built-in one is enabled later by
			// opening the drawer, by the keyboard popup or by a preference change.
			isBuiltInKeyboardEnabled = false;

			isProcessingClick = false;
			// Themes 7 and 8 share the same button background. Any theme not listed keeps the
			// cerulean default set on the field.
			if (themeStyle == 4)
				buttonBackgroud = R.drawable.button_background_flatly1;
			else if (themeStyle == 7)
				buttonBackgroud = R.drawable.button_background_flatly2;
			else if (themeStyle == 8)
				buttonBackgroud = R.drawable.button_background_flatly2;
			else if (themeStyle == 1)
				buttonBackgroud = R.drawable.button_background_super_hero;
			// init runs last because it reads buttonBackgroud, toTypeface, the gravity, both text
			// sizes and themeStyle, all of which are set above.
			init();
		}
		catch (Exception e)
		{
			// Any failure here, including one thrown inside init, is only logged. The remaining
			// view fields then stay null.
			LogUtils.log(dictionaryActivity, e);
		}
	}

	/**
	 * Toggles the given word in or out of the study plan. The input is trimmed and recorded in
	 * undo history, then one of two background tasks is picked by isEnglishMode. The lookup and
	 * the database writes run in doInBackground, and onPostExecute relabels the button with the
	 * next available action.
	 */
	public final void addRemoveFromStudyPlan(final String inputText, final boolean doShowToast)
	{
		final boolean isTextValid = inputText != null && inputText.length() > 0;
		final String newInputText = isTextValid ? inputText.trim() : inputText;

		// Only non-empty text is recorded. Whitespace-only input such as "  " passes the length
		// check and is recorded as the trimmed empty string.
		if (isTextValid)
			undoRedoManager.insertWord(newInputText);

		MyAsyncTask myAsyncTask = null;
		if (isEnglishMode)
		{
			myAsyncTask = new MyAsyncTask()
			{
				// Stays null when the word has no dictionary row, and onPostExecute treats that as
				// not found.
				private String[]	detailsInfo;
				private String		buttonText	= "";

				@Override
				public void onPostExecute()
				{
					try
					{
						// The button shows the action that is now possible. After an add it reads
						// as remove, and after a remove it reads as add.
						if (detailsInfo != null)
						{
							addToStudyPlanButton.setText(buttonText);
							addToStudyPlanButton.setEnabled(true);
						}
						else if (doShowToast)
						{
							// The button is disabled only when a toast was requested. Without the
							// toast, a missing word leaves the button as it was.
							addToStudyPlanButton.setEnabled(false);
							Utils.showToast(getActivity(), getString(R.string.message_no_word_found), Toast.LENGTH_SHORT);
						}
					}
					catch (Exception e)
					{
						Utils.show(e);
					}
				}

				@Override
				public void onPreExecute()
				{

				}

				@Override
				public void doInBackground()
				{
					try
					{
						if (newInputText != null && newInputText.length() > 0)
						{
							// All four extra-detail flags are false because only detailsInfo[0],
							// the row serial, is used here.
							detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromWord(newInputText, false, false, false, false);
						}
						if (detailsInfo != null)
						{
							// Membership is checked by word text, removal goes by serial, and an
							// add stores both together with the current time.
							if (dictionaryActivity.getDatabaseAccessor().isInStudyPlan(newInputText))
							{
								dictionaryActivity.getDatabaseAccessor().removeFromStudyPlan(detailsInfo[0]);
								// Broadcasts a change so that other tabs listening on this key can
								// reload their study plan data.
								getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
								buttonText = addToStudyPlan;
							}
							else
							{
								dictionaryActivity.getDatabaseAccessor().addToStudyPlan(detailsInfo[0], newInputText,
										System.currentTimeMillis());
								getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
								buttonText = removeFromStudyPlan;
							}
							// The history insert is capped at the activity's maximum entry count.
							// setHistoryChanged marks the history as modified for whoever reads it
							// next.
							int historySize = dictionaryActivity.getMaximimNumberOfHistoryEntries();
							dictionaryActivity.getDatabaseAccessor().addToHistory(detailsInfo[0], newInputText,
									System.currentTimeMillis(), historySize);
							((DictionaryActivity) getActivity()).setHistoryChanged(true);
						}

					}
					catch (Exception e)
					{
						LogUtils.log(dictionaryActivity, e);
					}
				}
			};
		}
		else
		{
			// Same toggle against the other-language study plan and history methods. Unlike the
			// English task, this lookup runs even when the text is empty.
			myAsyncTask = new MyAsyncTask()
			{
				private String[]	detailsInfo;
				private String		buttonText	= "";

				@Override
				public void onPostExecute()
				{
					try
					{
						if (detailsInfo != null)
						{
							addToStudyPlanButton.setText(buttonText);
							addToStudyPlanButton.setEnabled(true);
						}
						else if (doShowToast)
						{
							addToStudyPlanButton.setEnabled(false);
							Utils.showToast(getActivity(), getString(R.string.message_no_word_found), Toast.LENGTH_SHORT);
						}
					}
					catch (Exception e)
					{
						Utils.show(e);
					}
				}

				@Override
				public void onPreExecute()
				{

				}

				@Override
				public void doInBackground()
				{
					try
					{
						detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromOtherWord(newInputText, false, false);
						if (detailsInfo != null)
						{
							if (dictionaryActivity.getDatabaseAccessor().isInStudyPlanOther(newInputText))
							{
								dictionaryActivity.getDatabaseAccessor().removeFromStudyPlanOther(detailsInfo[0]);
								getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
								buttonText = addToStudyPlan;
							}
							else
							{
								dictionaryActivity.getDatabaseAccessor().addToStudyPlanOther(detailsInfo[0], newInputText,
										System.currentTimeMillis());
								getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
								buttonText = removeFromStudyPlan;
							}
							int historySize = dictionaryActivity.getMaximimNumberOfHistoryEntries();
							dictionaryActivity.getDatabaseAccessor().addToHistoryOther(detailsInfo[0], newInputText,
									System.currentTimeMillis(), historySize);
							((DictionaryActivity) getActivity()).setHistoryChanged(true);
						}

					}
					catch (Exception e)
					{
						LogUtils.log(dictionaryActivity, e);
					}
				}
			};
		}

		// The task is started only after it has been fully built, so both branches share this
		// single start call.
		myAsyncTask.start();

	}

	@Override
	public void broadcastMessageReceived(String key, String message)
	{
		try
		{
			// A search broadcast carries the word to look up and records it in undo history,
			// passing true. A keyboard-sync broadcast only re-runs syncKeyboard.
			if ("BROADCAST_SEARCH_KEY".equals(key))
				translateAndShow(message, true);
			else if ("SYNC_KEYBOARD".equals(key))
				syncKeyboard();
		}
		catch (Exception e)
		{
			LogUtils.log(dictionaryActivity, e);
		}
	}

	/**
	 * Reloads both font sizes from the activity and applies them in pixel units. The input, bottom
	 * and phonetics views take the English size, and the output and top views take the
	 * other-language size. The adapter is notified so that the list redraws.
	 */
	public final void handleFontSizeChanged()
	{
		try
		{
			englishTextSize = dictionaryActivity.getEnglishFontSize();
			otherTextSize = dictionaryActivity.getOtherFontSize();
			inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
			outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
			phoneticsField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			LogUtils.log(dictionaryActivity, e);
		}
	}

	public final void handleLanguageButtonVisibility()
	{
		isBuiltinKeyboardButtonVisible = getSharedPreferences().getBoolean("KEY_BUILT_IN_KEYBOARD_ON_OFF", true);
		// Auto-detection is only possible when the other language's charset is not similar to
		// English. Otherwise the Latin-letter test cannot tell the two apart, and the drawer
		// position decides instead.
		isAutoDetectLanguage = !dictionaryActivity.isCharsetSimilarToEnglish()
				&& getSharedPreferences().getBoolean("KEY_AUTO_DETECT_LANGUAGE_ON_OFF", true);
		View drawerView = findViewById(R.id.sliding_drawer_container);
		// The drawer is shown when auto-detect is off, since the user must then pick a direction.
		// It is also shown when the built-in keyboard button is enabled and the keyboard exists,
		// since the drawer side then also picks the keyboard.
		if (!isAutoDetectLanguage || (isBuiltinKeyboardButtonVisible && dictionaryActivity.isBuiltInKeyboardAvailble()))
		{
			tvSwitch1.setTypeface(dictionaryActivity.getRobotoCondensedLightTypeface());
			tvSwitch2.setTypeface(dictionaryActivity.getRobotoCondensedLightTypeface());

			// Several language codes get fixed labels. Any other code falls back to the first
			// letter of packageNameSuffix: a package ending in ".abc" gives "E>A" and "A>E". init
			// sets packageNameSuffix before calling this method.
			if ("tl".equals(dictionaryActivity.getLanguageCode()))
			{
				tvSwitch1.setText("E>F");
				tvSwitch2.setText("F>E");
			}
			else if ("es".equals(dictionaryActivity.getLanguageCode()))
			{
				tvSwitch1.setText("E>S");
				tvSwitch2.setText("S>E");
			}
			else if ("el".equals(dictionaryActivity.getLanguageCode())
					|| "ka".equals(dictionaryActivity.getLanguageCode())
					|| "de".equals(dictionaryActivity.getLanguageCode()))
			{
				tvSwitch1.setText("E>G");
				tvSwitch2.setText("G>E");
			}
			else if ("fa".equals(dictionaryActivity.getLanguageCode()))
			{
				tvSwitch1.setText("E>P");
				tvSwitch2.setText("P>E");
			}
			else if ("hy".equals(dictionaryActivity.getLanguageCode())
					|| "sq".equals(dictionaryActivity.getLanguageCode()))
			{
				tvSwitch1.setText("E>A");
				tvSwitch2.setText("A>E");
			}
			else if ("nl".equals(dictionaryActivity.getLanguageCode()))
			{
				tvSwitch1.setText("E>D");
				tvSwitch2.setText("D>E");
			}
			else if ("zh".equals(dictionaryActivity.getLanguageCode()))
			{
				tvSwitch1.setText("E>C");
				tvSwitch2.setText("C>E");
			}
			else
			{
				tvSwitch1.setText("E>" + packageNameSuffix.substring(0, 1).toUpperCase(Locale.ENGLISH));
				tvSwitch2.setText(packageNameSuffix.substring(0, 1).toUpperCase(Locale.ENGLISH) + ">E");
			}

			try
			{
				// The toggle colour is chosen by themeStyle. Themes not listed keep the default
				// toggle colour.
				int toggleColor = Utils.getCColor(dictionaryActivity, R.color.toggle_button_default);
				if (themeStyle == 4)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.toggle_button_flatly1);
				else if (themeStyle == 7)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.toggle_button_flatly2);
				else if (themeStyle == 8)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.toggle_button_paper);
				else if (themeStyle == 1)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.toggle_button_super_hero);
				else if (themeStyle == 18)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.dark1_toggle_button);
				else if (themeStyle == 19)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.light1_toggle_button);
				else if (themeStyle == 20)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.dark2_toggle_button);
				else if (themeStyle == 21)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.light2_toggle_button);
				else if (themeStyle == 22)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.dark3_toggle_button);
				else if (themeStyle == 23)
					toggleColor = Utils.getCColor(dictionaryActivity, R.color.light3_toggle_button);

				final ImageView handle = (ImageView) findViewById(R.id.handle);
				Drawable handleDrawable = Utils.getDDrawable(dictionaryActivity, R.drawable.ios_retina_toggle_button);
				((GradientDrawable) handleDrawable).setStroke(Utils.convertDpToPx(4), toggleColor);
				handle.setImageDrawable(handleDrawable);
				GradientDrawable background = (GradientDrawable) drawerView.getBackground();
				background.setColor(toggleColor);
			}
			catch (Exception e)
			{
				Utils.show(Utils.getException(e));
			}
			drawerView.setVisibility(View.VISIBLE);

			// The tab label's layout params and starting left margin are captured once. Closing
			// the drawer restores that margin, and opening it sets the margin to 0.
			final RelativeLayout.LayoutParams LP = (RelativeLayout.LayoutParams) tvSwitch1
					.getLayoutParams();
			final int INITIAL_LEFT_MARGIN = LP.leftMargin;
			switchViewAnimator.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
			{
				@Override
				public void onDrawerClosed()
				{
					try
					{
						// Closing the drawer clears the input, drops the built-in keyboard if its
						// button is in use, re-syncs the keyboard and restores the label margin.
						if (isProcessingClick)
							return;
						dictionaryActivity.onActionPerformed(false);
						if (inputField.getText().length() > 0)
							inputField.setText("");

						if (dictionaryActivity.isBuiltInKeyboardAvailble() && isBuiltinKeyboardButtonVisible)
						{
							isBuiltInKeyboardEnabled = false;
							customKeyboard.unregisterEditText(inputField);
						}
						syncKeyboard();
						LP.leftMargin = INITIAL_LEFT_MARGIN;
						tvSwitch1.setLayoutParams(LP);
					}
					catch (Exception e)
					{
						Utils.show(e);
					}
				}

			});
			switchViewAnimator.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
			{
				@Override
				public void onDrawerOpened()
				{
					try
					{
						if (isProcessingClick)
							return;
						dictionaryActivity.onActionPerformed(false);
						if (inputField.getText().length() > 0)
							inputField.setText("");

						if (dictionaryActivity.isBuiltInKeyboardAvailble() && isBuiltinKeyboardButtonVisible)
						{
							// Opening the drawer with the built-in keyboard in play either shows
							// the choice popup, when the activity still asks for it, or registers
							// the custom keyboard on the field straight away.
							if (dictionaryActivity.isShowBuiltinKeyboardPopup())
							{
								showBuiltinKeyboardPopup();
							}
							else
							{
								isBuiltInKeyboardEnabled = true;
								customKeyboard.registerEditText(inputField);
								syncKeyboard();
							}
						}
						else
							syncKeyboard();
						LP.leftMargin = 0;
						tvSwitch1.setLayoutParams(LP);
					}
					catch (Exception e)
					{
						Utils.show(e);
					}
				}

			});
		}
		else
		{
			// Reached only when auto-detect is on and the built-in keyboard button is unavailable
			// or hidden. Direction then comes from the text alone.
			drawerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the autocomplete adapter after every edit. Empty text resets the whole result area.
	 * Other-language text gets suggestions shown in the user's own typed form, backed by
	 * wordMapping. English text fills words. A programmatic edit flagged by hideAutoCompletePopUp
	 * skips the query and installs an empty adapter.
	 */
	public final void handleTextChange()
	{
		try
		{
			words.clear();
			String text = inputField.getText().toString();
			// Emptying the field hides the results, clears every text view and the detail list,
			// and disables the study plan button. No lookup has a word to act on until a new
			// search succeeds.
			if (text.length() == 0)
			{
				container.setVisibility(View.GONE);
				outputField.setText("");
				phoneticsField.setText("");
				topTextView.setText("");
				bottomTextView.setText("");
				shareButton.setVisibility(View.INVISIBLE);
				speakOtherButton.setVisibility(View.GONE);
				listItems.clear();
				addToStudyPlanButton.setEnabled(false);
				mAdapter.notifyDataSetChanged();
			}
			/* Reason behind putting !hideAutoCompletePopUp in condition-->
			 * Auto-popup request will come after onTextChanged so
			 * hideAutoCompletePopUp handle it's by setting it's value to false
			 * finally.
			 */
			else if (!hideAutoCompletePopUp)
			{
				// For example, with auto-detect on, "cat" gives English mode and a string with no
				// A–Z letters gives other mode. With auto-detect off, drawer child 0 means
				// English.
				isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(text).find() : switchViewAnimator.getDisplayedChild() == 0;

				if (!isEnglishMode)
				{
					// When formatting changes nothing, a single-form query is made. Otherwise both
					// the raw and the formatted text are passed, so matches on either form are
					// returned.
					final String formattedInput = dictionaryActivity.formatInput(text);
					List<String> suggestions;
					if (text.equals(formattedInput))
					{
						suggestions = dictionaryActivity.getDatabaseAccessor().searchOtherWords(text,
								dictionaryActivity.getNumberOfWordsInSuggestion(),
								dictionaryActivity.isShowAddedWordInWordSuggestion());
					}
					else
					{
						suggestions = dictionaryActivity.getDatabaseAccessor().searchOtherWords(text, formattedInput,
								dictionaryActivity.getNumberOfWordsInSuggestion(),
								dictionaryActivity.isShowAddedWordInWordSuggestion());
					}

					final List<String> suggestionsToBeShow = new ArrayList<String>();
					final List<String> suggestionsTobeProcess = new ArrayList<String>();
					String tmp;
					for (int i = 0; i < suggestions.size(); i++)
					{
						tmp = suggestions.get(i);
						suggestionsTobeProcess.add(tmp);
						// A suggestion that starts with the typed text is shown as is. Otherwise
						// the typed prefix replaces the formatted prefix: typed "x1", formatted
						// "y1" and suggestion "y1z" show as "x1z", and wordMapping keeps "x1z" →
						// "y1z".
						if (tmp.startsWith(text))
							suggestionsToBeShow.add(tmp);
						else
							suggestionsToBeShow.add(text + tmp.substring(formattedInput.length()));
						wordMapping.put(suggestionsToBeShow.get(i), suggestions.get(i));
					}
					// The adapter gets both the display list and the stored forms. The return
					// skips the English adapter built below.
					AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(dictionaryActivity, inputField,
							android.R.layout.simple_list_item_1, suggestionsToBeShow, suggestionsTobeProcess, false);
					inputField.setAdapter(autoCompleteAdapter);
					hideAutoCompletePopUp = false;
					return;
				}
				else
				{
					dictionaryActivity.getDatabaseAccessor().searchEnglishWords(text,
							dictionaryActivity.getNumberOfWordsInSuggestion(), words,
							dictionaryActivity.isShowAddedWordInWordSuggestion());
				}
			}
			// Reached for empty text, English text, or a flagged programmatic edit. In the first
			// and last cases words was just cleared, so the dropdown has nothing to offer.
			hideAutoCompletePopUp = false;
			AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(dictionaryActivity, inputField,
					android.R.layout.simple_list_item_1, words, true);
			inputField.setAdapter(autoCompleteAdapter);
		}
		catch (Exception e)
		{
			LogUtils.log(dictionaryActivity, e);
		}
	}

	/**
	 * Looks up and styles every view, reads the preferences it needs and attaches all listeners.
	 * It expects the constructor to have set the theme, fonts, sizes and customKeyboard first, and
	 * it ends by attaching mAdapter to the list.
	 */
	public final void init()
	{
		hideAutoCompletePopUp = false;
		isEnglishMode = true;
		addToStudyPlan = getString(R.string.add_to_study_plan);
		removeFromStudyPlan = getString(R.string.remove_from_study_plan);
		mainViewAnimator = (ViewAnimator) findViewById(R.id.main_view_flipper);
		llTop = findViewById(R.id.ll_top);
		buttonsContainer = findViewById(R.id.buttons_container);
		elv = (ExpandableListView) findViewById(R.id.expandable_list_view);
		meaningContainerEng = findViewById(R.id.meaning_container_english);
		meaningContainerOther = findViewById(R.id.meaning_container_other);
		switchViewAnimator = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		tvSwitch1 = (TextView) findViewById(R.id.tv_switch_1);
		tvSwitch2 = (TextView) findViewById(R.id.tv_switch_2);
		shareButton = findViewById(R.id.button_share);
		speakOtherButton = findViewById(R.id.button_speak_other);
		shareButton.setBackgroundResource(buttonBackgroud);
		speakOtherButton.setBackgroundResource(buttonBackgroud);
		topTextView = (TextView) findViewById(R.id.top_view);
		bottomTextView = (TextView) findViewById(R.id.bottom_view);
		topTextView.setTextColor(dictionaryActivity.getSecondaryTextColor());
		topTextView.setLinkTextColor(dictionaryActivity.getLinkTextColor());
		bottomTextView.setTextColor(dictionaryActivity.getSecondaryTextColor());
		bottomTextView.setLinkTextColor(dictionaryActivity.getLinkTextColor());
		// Auto-search defaults to on. With it off, the text watcher only disables the study plan
		// button and never queries suggestions.
		isAutoSearchEnable = getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true);
		inputField = (ClearableAutoCompleteTextView) findViewById(R.id.input_text_view);
		inputField.setOnClearListener(new ClearableAutoCompleteTextView.OnClearListener()
		{

			@Override
			public void onClear()
			{
				try
				{
					if (inputField.getText().length() > 0)
						dictionaryActivity.onActionPerformed(false);
					// The clear icon resets the text even when it is already empty. The resulting
					// text change then runs the empty-text reset in handleTextChange.
					inputField.setText("");
				}
				catch (Exception e)
				{

				}
			}
		});
		// The language code is upper-cased in English locale and slotted into the hint. For
		// example, code "xx" produces "'EN'/'XX'" inside the enter_word_here string.
		inputField.setHint(String.format(getString(R.string.enter_word_here), String.format("'EN'/'%s'",
				dictionaryActivity.getLanguageCode().toUpperCase(Locale.ENGLISH))));
		llTop.setBackgroundColor(Color.TRANSPARENT);
		buttonsContainer.setBackgroundColor(Color.TRANSPARENT);
		Utils.setEditTextProperties(dictionaryActivity, inputField, themeStyle);
		// The input field uses the other-language typeface only for codes in the constant list,
		// when the default-font preference is off and the code is not "bn". Every other case gets
		// the platform default typeface.
		if (Arrays.asList(Constants.TO_FONT_IN_SEARCH_FIELD).contains(dictionaryActivity.getLanguageCode())
				&& !dictionaryActivity.isUseDefaultFontForOtherLanguage()
				&& !"bn".equals(dictionaryActivity.getLanguageCode()))
		{
			inputField.setTypeface(dictionaryActivity.getToTypeface());
		}
		else
		{
			inputField.setTypeface(Typeface.DEFAULT);
		}
		inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
		// A threshold of 1 lets the dropdown appear after the first typed character.
		inputField.setThreshold(1);
		inputField.setMaxLines(1);

		// The constructor has already set isBuiltInKeyboardEnabled to false, so this registration
		// does not happen at start-up. The drawer, the popup or a preference change registers the
		// keyboard later.
		if (isBuiltInKeyboardEnabled)
			customKeyboard.registerEditText(inputField);

		topTextView.setTypeface(toTypeface);
		topTextView.setGravity(otherLanguageGravity);
		topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
		if (dictionaryActivity.getPackageName().endsWith(".bn"))
		{
			// For ".bn" packages the line spacing gains 40% of the text size, so a 30 px size adds
			// 12 px. For ".my" packages, 48% of the size is used as top and bottom padding, so 30
			// px gives (int) 14.4 = 14 px.
			topTextView.setLineSpacing(topTextView.getPaint().getTextSize() * .40f, 1f);
		}
		else if (dictionaryActivity.getPackageName().endsWith(".my"))
		{
			int padding = (int) (topTextView.getTextSize() * .48f);
			topTextView.setPadding(0, padding, 0, padding);
		}
		bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
		speechToTextButton = findViewById(R.id.button_speech_to_text);
		ocrButton = findViewById(R.id.button_ocr);
		dictionaryActivity.setOcrButton(ocrButton);
		vSpacer = findViewById(R.id.spacer);
		prevButton = (Button) findViewById(R.id.button_prev);
		nextButton = (Button) findViewById(R.id.button_next);
		addToStudyPlanButton = (Button) findViewById(R.id.button_add_to_studyplan);
		pronunceButton = (Button) findViewById(R.id.button_pronunce);
		translateButton = (Button) findViewById(R.id.button_translate);
		clearButton = (Button) findViewById(R.id.button_clear);
		// Font
		prevButton.setTypeface(dictionaryActivity.getRobotoCondensedLightTypeface());
		nextButton.setTypeface(dictionaryActivity.getRobotoCondensedLightTypeface());
		translateButton.setTypeface(dictionaryActivity.getRobotoCondensedLightTypeface());
		pronunceButton.setTypeface(dictionaryActivity.getRobotoCondensedLightTypeface());
		addToStudyPlanButton.setTypeface(dictionaryActivity.getRobotoCondensedLightTypeface());
		clearButton.setTypeface(dictionaryActivity.getRobotoCondensedLightTypeface());
		// Set theme
		int backgroundResId = dictionaryActivity.getBackgroudHomeButtons();
		final ColorStateList colorStates = dictionaryActivity.getButtonTextSelecter();

		prevButton.setBackgroundResource(backgroundResId);
		prevButton.setTextColor(colorStates);

		nextButton.setBackgroundResource(backgroundResId);
		nextButton.setTextColor(colorStates);

		translateButton.setBackgroundResource(backgroundResId);
		translateButton.setTextColor(colorStates);

		pronunceButton.setBackgroundResource(backgroundResId);
		pronunceButton.setTextColor(colorStates);

		addToStudyPlanButton.setBackgroundResource(backgroundResId);
		addToStudyPlanButton.setTextColor(colorStates);

		clearButton.setBackgroundResource(backgroundResId);
		clearButton.setTextColor(colorStates);

		container = findViewById(R.id.meanings_container);
		innerContainer = findViewById(R.id.meanings_inner_container);
		if (themeStyle == 1)
			innerContainer.setBackgroundColor(Color.DKGRAY);
		else
			innerContainer.setBackgroundResource(R.drawable.shadow_inner_background);
		outputField = (TextView) findViewById(R.id.output_view);
		outputField.setTypeface(toTypeface);
		outputField.setGravity(otherLanguageGravity);
		outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
		outputField.setTextColor(dictionaryActivity.getMainTextColor());
		phoneticsField = (TextView) findViewById(R.id.phonetics_view);
		phoneticsField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
		phoneticsField.setTextColor(dictionaryActivity.getSecondaryTextColor());
		String packageName = getActivity().getPackageName();
		// Keeps the text after the last dot of the package name, for example "a.b.cd" becomes
		// "cd". It must be set before handleLanguageButtonVisibility runs two lines later, because
		// the fallback labels read its first letter.
		packageNameSuffix = packageName.substring(packageName.lastIndexOf('.') + 1);
		// Stays disabled until a lookup finds the word and enables it.
		addToStudyPlanButton.setEnabled(false);

		mainViewAnimator.setDisplayedChild(1);
		handleLanguageButtonVisibility();
		speakOtherButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Speaks the last translation, outputText, which process sets only when an English
				// lookup succeeds. It does nothing before that.
				if (outputText != null && outputText.length() > 0)
				{
					dictionaryActivity.getTtsUtils().speak(outputText, false);
				}
			}
		});
		addToStudyPlanButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Utils.hideKeyboard(getActivity());
					if (customKeyboard != null)
						customKeyboard.hideCustomKeyboard();
					// Language is decided again from the current field text, because the text may
					// have changed since the last lookup set isEnglishMode.
					String inputText = inputField.getText().toString();
					if (inputText.length() > 0)
					{
						isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(inputText).find() : switchViewAnimator
								.getDisplayedChild() == 0;
						dictionaryActivity.onActionPerformed(false);
						addRemoveFromStudyPlan(inputText, true);
					}
					else
					{
						addToStudyPlanButton.setEnabled(false);
						Utils.showToast(getActivity(), getString(R.string.message_no_text_to_add_to_study_plan), Toast.LENGTH_LONG);
					}
					wordMapping.clear();
				}
				catch (Exception e)
				{
					LogUtils.log(dictionaryActivity, e);
				}
			}
		});
		pronunceButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				try
				{
					Utils.hideKeyboard(getActivity());
					if (customKeyboard != null)
						customKeyboard.hideCustomKeyboard();
					String inputText = inputField.getText().toString();
					if (inputText.length() > 0)
					{
						isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(inputText).find() : switchViewAnimator
								.getDisplayedChild() == 0;
						// English text is spoken at once. Other-language text is spoken only when
						// the device has a TTS engine for that language, and a toast naming the
						// language is shown instead when it does not.
						if (isEnglishMode)
						{
							dictionaryActivity.getTtsUtils().speak(inputText, isEnglishMode);
						}
						else
						{
							final TTSUtils ttsUtils = dictionaryActivity.getTtsUtils();
							if (!ttsUtils.isToLanguageTTSAvailable())
							{
								Utils.showToast(
										getActivity(),
										String.format(
												getString(R.string.text_to_speech_engine_for_this_language_not_found_on_your_device),
												getString(R.string.language_name)), Toast.LENGTH_LONG);
							}
							else
							{
								ttsUtils.speak(inputText, isEnglishMode);
							}
						}
					}
					else
					{
						Utils.showToast(getActivity(), getString(R.string.message_no_text_to_pronounce), Toast.LENGTH_LONG);
					}
					wordMapping.clear();
				}
				catch (Exception e)
				{
					LogUtils.log(dictionaryActivity, e);
				}
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{

					if (inputField.getText().length() > 0)
						dictionaryActivity.onActionPerformed(false);
					// The field is emptied first, so process then runs on empty text with the
					// toast off. Nothing is recorded in undo history, and the result views are
					// reset.
					inputField.setText("");

					process(inputField.getText().toString(), false, false);
					syncKeyboard();
					wordMapping.clear();
				}
				catch (Exception e)
				{
					LogUtils.log(dictionaryActivity, e);
				}

			}
		});
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// If the entry returned equals the text already shown, ignoring case, a second
					// step is taken so that the press visibly changes the word. Passing false to
					// translateAndShow keeps the walk from adding new history entries.
					String inputText = undoRedoManager.prev();
					// Avoid repetition
					if (inputText != null && inputField.getText().toString().equalsIgnoreCase(inputText))
					{
						inputText = undoRedoManager.prev();
					}
					if (inputText != null)
					{
						dictionaryActivity.onActionPerformed(false);
						translateAndShow(inputText, false);
					}
					else
					{
						Utils.showToast(getActivity(), getString(R.string.not_found), Toast.LENGTH_SHORT);
					}
				}
				catch (Exception e)
				{
					LogUtils.log(dictionaryActivity, e);
				}
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					String inputText = undoRedoManager.next();
					// Avoid repetition
					if (inputText != null && inputField.getText().toString().equalsIgnoreCase(inputText))
					{
						inputText = undoRedoManager.next();
					}
					if (inputText != null)
					{
						dictionaryActivity.onActionPerformed(false);
						translateAndShow(inputText, false);
					}
					else
					{
						Utils.showToast(getActivity(), getString(R.string.not_found), Toast.LENGTH_SHORT);
					}
				}
				catch (Exception e)
				{
					LogUtils.log(dictionaryActivity, e);
				}
			}
		});
		translateButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{

				try
				{
					Utils.hideKeyboard(getActivity());
					if (customKeyboard != null)
						customKeyboard.hideCustomKeyboard();
					String inputText = inputField.getText().toString();
					if (inputText.length() > 0)
					{
						// The language is fixed from the field text before process, which reads
						// isEnglishMode when it builds its task. The toast is requested here,
						// unlike for dropdown picks and the keyboard search key.
						isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(inputText).find() : switchViewAnimator
								.getDisplayedChild() == 0;
						dictionaryActivity.onActionPerformed(true);
						process(inputText, true, true);
					}
					else
					{
						addToStudyPlanButton.setEnabled(false);
						Utils.showToast(getActivity(), getString(R.string.message_no_text_to_translate), Toast.LENGTH_LONG);
					}
				}
				catch (Exception e)
				{
					LogUtils.log(dictionaryActivity, e);
				}

			}
		});
		inputField.addTextChangedListener(textWatcher);
		inputField.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					Utils.hideKeyboard(getActivity());
					if (customKeyboard != null)
						customKeyboard.hideCustomKeyboard();
					String text = inputField.getText().toString();
					// In other-language mode the picked display text is swapped for its stored
					// form from wordMapping. hideAutoCompletePopUp is set so that the setText does
					// not reopen the dropdown. The mapping is cleared either way.
					isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(text).find() : switchViewAnimator.getDisplayedChild() == 0;
					if (!isEnglishMode)
					{
						String original = wordMapping.get(text);
						wordMapping.clear();
						if (original != null && !text.equals(original))
						{
							text = original;
							hideAutoCompletePopUp = true;
							inputField.setText(original);
							inputField.setSelection(inputField.length());
						}
					}
					dictionaryActivity.onActionPerformed(true);
					process(text, false, true);
				}
				catch (Exception e)
				{
					LogUtils.log(dictionaryActivity, e);
				}
			}
		});
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				try
				{
					// Handles both the IME search action and a hardware Enter key-down. Returning
					// true consumes the event, and any other key falls through to return false.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
									&& event.getAction() == KeyEvent.ACTION_DOWN))
					{
						inputField.dismissDropDown();
						Utils.hideKeyboard(getActivity());
						if (customKeyboard != null)
							customKeyboard.hideCustomKeyboard();
						final String text = inputField.getText().toString();
						isEnglishMode = isAutoDetectLanguage ? P_ENG.matcher(text).find() : switchViewAnimator.getDisplayedChild() == 0;
						dictionaryActivity.onActionPerformed(true);
						process(text, false, true);
						wordMapping.clear();
						return true;
					}
				}
				catch (Exception e)
				{
					LogUtils.log(dictionaryActivity, e);
				}
				return false;
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dictionaryActivity.onActionPerformed(false);
				dictionaryActivity.showShareOrCopyOption(inputText, outputText);
			}
		});
		// Themes 18, 19, 20 and 22 keep the spacer's room with INVISIBLE and give the speech and
		// OCR buttons a transparent background. All other themes remove the spacer with GONE.
		vSpacer.setVisibility(themeStyle == 18 || themeStyle == 19
				|| themeStyle == 20 || themeStyle == 22 ? View.INVISIBLE
				: View.GONE);
		// When no installed activity handles the speech-recognition intent, the speech button is
		// hidden and gets no listener.
		if (getActivity().getPackageManager()
				.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0)
		{
			speechToTextButton.setVisibility(View.GONE);
		}
		else
		{
			speechToTextButton.setBackgroundResource(themeStyle == 18 || themeStyle == 19
					|| themeStyle == 20 || themeStyle == 22 ? R.drawable.button_background_transparent_s_p : buttonBackgroud);
			speechToTextButton.setVisibility(View.VISIBLE);
			speechToTextButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					startSpeechToTextActivity();

				}
			});
		}
		// The OCR button is shown only when OCR is enabled and the text recognizer reports itself
		// operational. Otherwise it is hidden.
		if (dictionaryActivity.isOCREnabled())
		{
			if (Utils.isTextRecognizerOperational(dictionaryActivity))
			{
				ocrButton.setBackgroundResource(themeStyle == 18 || themeStyle == 19
						|| themeStyle == 20 || themeStyle == 22 ? R.drawable.button_background_transparent_s_p : buttonBackgroud);
				ocrButton.setVisibility(View.VISIBLE);
				ocrButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dictionaryActivity.startOCRActivity();
					}
				});
			}
			else
			{
				ocrButton.setVisibility(View.GONE);
				// Registering a null receiver returns the current sticky ACTION_DEVICE_STORAGE_LOW
				// intent. A non-null result means storage is low, and that is reported as the
				// likely reason the recognizer is unavailable.
				IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
				boolean hasLowStorage = dictionaryActivity.registerReceiver(null, lowstorageFilter) != null;
				if (hasLowStorage)
				{
					Toast.makeText(dictionaryActivity, R.string.low_storage_error, Toast.LENGTH_LONG).show();
					Utils.show(getString(R.string.low_storage_error));
				}

			}
		}
		else
		{
			ocrButton.setVisibility(View.GONE);
		}
		// Removing the group indicator drops the default expand arrows. The adapter is attached
		// last, once all the views it may touch are set up.
		elv.setGroupIndicator(null);
		elv.setAdapter(mAdapter);
	}

	@Override
	public boolean onBackPressed()
	{
		// Back first hides a visible custom keyboard and consumes the press. Only otherwise is it
		// passed to the base controller.
		if (customKeyboard != null && customKeyboard.isCustomKeyboardVisible())
		{
			customKeyboard.hideCustomKeyboard();
			return true;
		}
		else
		{
			return super.onBackPressed();
		}
	}

	@Override
	public void onResume()
	{
		try
		{
			super.onResume();
			// A pending "don't pop up the keyboard" request is consumed once, in place of syncing.
			// The next resume syncs normally.
			if (dictionaryActivity.isDontPopupKeyboardRequestPending())
				dictionaryActivity.celarDontPopupKeyboardRequest();
			else
				syncKeyboard();
		}
		catch (Exception e)
		{
			LogUtils.log(dictionaryActivity, e);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try
		{
			if ("KEY_AUTO_SEARCH_ON_OFF".equals(key))
			{
				// Toggling auto-search empties words and installs an empty English adapter, so
				// stale suggestions disappear either way.
				isAutoSearchEnable = getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true);
				words.clear();
				AutoCompleteAdapter autoCompleteAdapter = new AutoCompleteAdapter(dictionaryActivity, inputField,
						android.R.layout.simple_list_item_1, words, false);
				inputField.setAdapter(autoCompleteAdapter);
			}
			else if ("KEY_BUILT_IN_KEYBOARD_ON_OFF".equals(key))
			{
				handleLanguageButtonVisibility();
				// With the built-in button on and the drawer open, the custom keyboard is
				// registered; otherwise it is unregistered. The text is cleared first, and when no
				// built-in keyboard exists the method returns before touching customKeyboard or
				// syncing.
				if (isBuiltinKeyboardButtonVisible && switchViewAnimator.isOpened())
				{
					if (inputField.getText().length() > 0)
						inputField.setText("");
					if (!dictionaryActivity.isBuiltInKeyboardAvailble())
						return;
					isBuiltInKeyboardEnabled = true;
					customKeyboard.registerEditText(inputField);
				}
				else
				{
					if (inputField.getText().length() > 0)
						inputField.setText("");
					if (!dictionaryActivity.isBuiltInKeyboardAvailble())
						return;
					isBuiltInKeyboardEnabled = false;
					customKeyboard.unregisterEditText(inputField);
				}
				syncKeyboard();
			}
			else if ("KEY_AUTO_DETECT_LANGUAGE_ON_OFF".equals(key))
			{
				// The drawer visibility is recalculated first, because the auto-detect flag it
				// sets decides whether the drawer remains the only language switch.
				handleLanguageButtonVisibility();
				syncKeyboard();
			}
			else if ("KEY_FONT_FACTOR_ENGLISH".equals(key)
					|| "KEY_FONT_FACTOR_BENGALI".equals(key))
			{
				// Both font-factor keys trigger the same size refresh.
				handleFontSizeChanged();
			}
			else if ("KEY_TTS_INIT_TIME".equals(key))
			{
				final TTSUtils ttsUtils = dictionaryActivity.getTtsUtils();
				// Sent when TTS finishes initialising. The speak-other button is shown only if the
				// other language can be spoken.
				speakOtherButton.setVisibility(ttsUtils.isToLanguageTTSAvailable() ? View.VISIBLE : View.GONE);
			}
		}
		catch (Exception e)
		{
			LogUtils.log(dictionaryActivity, e);
		}

	}

	/**
	 * Looks up the trimmed input in the English or other-language tables, depending on
	 * isEnglishMode. Lookups run in doInBackground; publishProgress then leads to
	 * onProgressUpdate, which renders the result; history is written only after that call.
	 * doShowToast controls the not-found toast, and isCalledFromClickEvent controls whether the
	 * word enters undo history.
	 */
	public final void process(final String inputText, final boolean doShowToast, final boolean isCalledFromClickEvent)
	{
		final boolean isTextValid = inputText != null && inputText.length() > 0;
		final String newInputText = isTextValid ? inputText.trim() : inputText;

		// Only user-initiated searches are recorded, so navigating undo history with previous/next
		// does not push new entries.
		if (isTextValid && isCalledFromClickEvent)
			undoRedoManager.insertWord(newInputText);

		MyAsyncTask myAsyncTask = null;
		if (isEnglishMode)
		{
			myAsyncTask = new MyAsyncTask()
			{
				private String[]				detailsInfo;
				private List<List<String>>		multipleWords;

				@Override
				public void onPreExecute()
				{
					try
					{
						// Before the lookup, the English container is shown and the other-language
						// one hidden. The multi-word branch reverses this later.
						meaningContainerEng.setVisibility(View.VISIBLE);
						meaningContainerOther.setVisibility(View.GONE);
					}
					catch (Exception e)
					{
						LogUtils.log(dictionaryActivity, e);
					}
				}

				@Override
				public void onPostExecute()
				{
				}

				@Override
				public void doInBackground()
				{
					try
					{
						if (newInputText != null && newInputText.length() > 0)
						{
							// The four activity flags choose which extras the row includes:
							// phonetics, antonyms, examples and definitions.
							detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromWord(newInputText,
									dictionaryActivity.isShowPhoneticsSymbol(), dictionaryActivity.isShowAntonyms(),
									dictionaryActivity.isShowExample(), dictionaryActivity.isShowDef());

							// Search for multiple word only if word not found
							if (detailsInfo == null)
							{
								// Single quotes are doubled, the form a quote takes inside an SQL
								// string literal. The text is then upper-cased and split on runs
								// of separators such as spaces, commas, periods, colons, slashes,
								// and exclamation, question and plus signs. "good day" becomes
								// ["GOOD", "DAY"], so the multi-word lookup runs, while "good"
								// gives one element and is skipped.
								String[] searchArray = newInputText.replace("'", "''").toUpperCase(Locale.ENGLISH)
										.split("[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+");
								if (searchArray.length > 1)
								{
									multipleWords = dictionaryActivity.getDatabaseAccessor().getDataFromWords(searchArray, true);
								}
							}
						}
						// The result is published before the history insert, so rendering does not
						// wait for that write.
						publishProgress();
						if (detailsInfo != null)
						{
							dictionaryActivity.getDatabaseAccessor().addToHistory(detailsInfo[0], newInputText,
									System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
							((DictionaryActivity) getActivity()).setHistoryChanged(true);
						}

					}
					catch (Exception e)
					{
						LogUtils.log(dictionaryActivity, e);
					}
				}

				@Override
				public void onProgressUpdate(String... values)
				{
					try
					{
						// The multi-word result takes priority. It appears only when the
						// single-word lookup found nothing and the split produced at least two
						// parts.
						if (multipleWords != null && multipleWords.size() > 0)
						{
							if (dictionaryActivity.isEnableLinks())
							{
								// Maps each formatted display string back to its raw form, so a
								// clicked link can search the raw word.
								final Map<String, String> fomattedMapping = new HashMap<String, String>();
								int outerListSize = multipleWords.size();
								List<String> tmp;
								int tmpSize;
								String html = null;
								String text, formattedText;
								String antonyms = null;
								for (int i = 0; i < outerListSize; i++)
								{
									tmp = multipleWords.get(i);
									tmpSize = tmp.size();
									// Entries with only one element are skipped. For
									// [["A","b","c"],["D","e"]] the html becomes
									// "<u>A</u>(<u>b</u>, <u>c</u>) ,<u>D</u>(<u>e</u>)", with
									// each part first passed through getFormattedString.
									if (tmpSize > 1)
									{
										antonyms = null;
										for (int j = 1; j < tmpSize; j++)
										{
											text = tmp.get(j);
											formattedText = dictionaryActivity.getFormattedString(text);
											fomattedMapping.put(formattedText, text);
											if (j == 1)
											{
												if (j == tmpSize - 1)
												{
													antonyms = "(<u>" + formattedText + "</u>)";
												}
												else
												{
													antonyms = "(<u>" + formattedText + "</u>, ";
												}
											}
											else if (j == tmpSize - 1)
												antonyms = antonyms + "<u>" + formattedText + "</u>)";
											else
												antonyms = antonyms + "<u>" + formattedText + "</u>, ";
										}
										text = tmp.get(0);
										formattedText = dictionaryActivity.getFormattedString(text);
										fomattedMapping.put(formattedText, text);
										if (html == null)
											html = "<u>" + formattedText + "</u>" + antonyms;
										else
											html = html + " ,<u>" + formattedText + "</u>" + antonyms;
									}
								}
								// Display
								topTextView.setMovementMethod(LinkMovementMethod.getInstance());
								topTextView.setText(SpanUtils.getSpannableStringBuilder(html, new SpanUtils.OnClickListener()
								{

									@Override
									public void onClick(String key)
									{
										try
										{
											String toBeShown = fomattedMapping.get(key);
											// A link click switches to the English side and sets
											// the field without reopening the dropdown. It then
											// runs a fresh English search that is recorded in undo
											// history.
											hideAutoCompletePopUp = true;
											switchViewAnimator.setDisplayedChild(0);
											isEnglishMode = true;
											inputField.setText(Utils.initCap(toBeShown));
											inputField.setSelection(inputField.length());
											process(toBeShown, false, true);
										}
										catch (Exception e)
										{
											Utils.show(e);
										}
									}
								}, dictionaryActivity.isUnderlineVisible()));
								// With underlines turned off, the tap highlight is made
								// transparent so the links stay visually plain.
								if (!dictionaryActivity.isUnderlineVisible())
									topTextView.setHighlightColor(Color.TRANSPARENT);
							}
							else
							{
								int outerListSize = multipleWords.size();
								List<String> tmp;
								int tmpSize;
								String html = null;
								String text;
								String antonyms = null;
								for (int i = 0; i < outerListSize; i++)
								{
									tmp = multipleWords.get(i);
									tmpSize = tmp.size();
									if (tmpSize > 1)
									{
										antonyms = null;
										for (int j = 1; j < tmpSize; j++)
										{
											text = tmp.get(j);
											text = dictionaryActivity.getFormattedString(text);
											if (j == 1)
											{
												if (j == tmpSize - 1)
													antonyms = "(" + text + ")";
												else
													antonyms = "(" + text + ", ";
											}
											else if (j == tmpSize - 1)
												antonyms = antonyms + text + ")";
											else
												antonyms = antonyms + text + ", ";

										}
										text = tmp.get(0);
										text = dictionaryActivity.getFormattedString(text);
										if (html == null)
											html = text + antonyms;
										else
											html = html + " ," + text + antonyms;
									}
								}
								// Without links the same head-and-parenthesised-tail text is built
								// as plain text. If every entry had a single element, html stays
								// null and the top view is set to null.
								topTextView.setText(html);
							}
							listItems.clear();
							mAdapter.notifyDataSetChanged();
							container.setVisibility(View.VISIBLE);
							outputField.setText("");
							phoneticsField.setText("");
							shareButton.setVisibility(View.INVISIBLE);
							speakOtherButton.setVisibility(View.GONE);
							topTextView.setVisibility(View.VISIBLE);
							bottomTextView.setVisibility(View.GONE);
							// The top view lives in the other-language container, so the
							// containers are swapped to show the multi-word text.
							meaningContainerEng.setVisibility(View.GONE);
							meaningContainerOther.setVisibility(View.VISIBLE);
						}
						else if (detailsInfo == null)
						{
							// Nothing matched, so every result view is reset. The toast appears
							// only for explicit translate presses.
							addToStudyPlanButton.setEnabled(false);
							if (doShowToast)
								Utils.showToast(getActivity(), getString(R.string.message_no_word_found), Toast.LENGTH_LONG);
							listItems.clear();
							mAdapter.notifyDataSetChanged();
							container.setVisibility(View.GONE);
							outputField.setText("");
							phoneticsField.setText("");
							shareButton.setVisibility(View.INVISIBLE);
							speakOtherButton.setVisibility(View.GONE);
							return;
						}
						else
						{
							listItems.clear();
							container.setVisibility(View.GONE);
							outputField.setText("");
							phoneticsField.setText("");
							shareButton.setVisibility(View.INVISIBLE);
							speakOtherButton.setVisibility(View.GONE);
							// Antonyms
							if (detailsInfo[4] != null && detailsInfo[4].length() > 0)
							{
								List<List<String>> data = new ArrayList<List<String>>();
								JSONArray jsonAntonyms = new JSONArray(detailsInfo[4]);
								List<String> tmp = new ArrayList<String>();
								if (jsonAntonyms.length() > 0)
								{
									tmp.add(null);
									for (int antonymsIndex = 0; antonymsIndex < jsonAntonyms.length(); antonymsIndex++)
									{
										tmp.add(jsonAntonyms.getString(antonymsIndex));
									}
								}

								data.add(tmp);
								ListItem item = new ListItem();
								item.setKey("ANTONYMS");
								item.setFirstTime(true);
								item.setVals(data);
								listItems.add(item);
							}
							// Definition
							if (detailsInfo[6] != null && detailsInfo[6].length() > 0)
							{
								List<List<String>> data = new ArrayList<List<String>>();
								JSONArray jsonDefinition = new JSONArray(detailsInfo[6]);
								List<String> tmp = new ArrayList<String>();
								if (jsonDefinition.length() > 0)
								{
									tmp.add(null);
									for (int def_Index = 0; def_Index < jsonDefinition.length(); def_Index++)
									{
										tmp.add(jsonDefinition.getString(def_Index));
									}
								}

								data.add(tmp);
								ListItem item = new ListItem();
								item.setKey("DEFINITION");
								item.setFirstTime(true);
								item.setVals(data);
								listItems.add(item);
							}
							// Examples
							if (detailsInfo[5] != null && detailsInfo[5].length() > 0)
							{
								// The example text is used raw, not parsed as JSON, as a single
								// row [null, example].
								List<List<String>> data = new ArrayList<List<String>>();
								List<String> tmp = new ArrayList<String>();
								tmp.add(null);
								tmp.add(detailsInfo[5]);

								data.add(tmp);
								ListItem item = new ListItem();
								item.setKey("EXAMPLE");
								item.setFirstTime(true);
								item.setVals(data);
								listItems.add(item);
							}
							if (detailsInfo[3] != null)
							{
								// Each inner array holds an int in slot 0, which
								// getForwordMappingValue turns into the group key, followed by
								// rows. Each row keeps its first string, and later empty strings
								// are replaced by the searched word. For example, [[2,
								// ["x","","y"]]] gives one group whose row is ["x", word, "y"].
								JSONArray jArray = new JSONArray(detailsInfo[3]);
								JSONArray jArray2;
								JSONArray jsonAntonyms;
								for (int i = 0; i < jArray.length(); i++)
								{
									ListItem item = new ListItem();
									jArray2 = jArray.getJSONArray(i);
									List<List<String>> data = new ArrayList<List<String>>();
									for (int j = 1; j < jArray2.length(); j++)
									{
										jsonAntonyms = jArray2.getJSONArray(j);
										List<String> tmp = new ArrayList<String>();
										if (jsonAntonyms.length() > 0)
										{
											tmp.add(jsonAntonyms.getString(0));
											for (int k = 1; k < jsonAntonyms.length(); k++)
											{
												String val = jsonAntonyms.getString(k);
												if ("".equals(val))
													val = newInputText;
												tmp.add(val);
											}
										}

										data.add(tmp);
									}
									item.setKey(dictionaryActivity.getForwordMappingValue(jArray2.getInt(0)));
									item.setFirstTime(true);
									item.setVals(data);
									listItems.add(item);
								}
							}
							// The searched word and its translation are kept on the controller for
							// the share and speak-other buttons.
							WordDetailsViewController.this.inputText = newInputText;
							outputText = detailsInfo[1];
							phoneticsText = detailsInfo[2];
							container.setVisibility(View.VISIBLE);
							outputField.setText(dictionaryActivity.getFormattedString(outputText));
							if (phoneticsText != null)
							{
								phoneticsField.setText(phoneticsText);
								phoneticsField.setVisibility(View.VISIBLE);
							}
							else
							{
								phoneticsField.setText("");
								phoneticsField.setVisibility(View.GONE);
							}
							shareButton.setVisibility(View.VISIBLE);
							final TTSUtils ttsUtils = dictionaryActivity.getTtsUtils();
							speakOtherButton.setVisibility(ttsUtils.isToLanguageTTSAvailable() ? View.VISIBLE : View.GONE);
							mAdapter.notifyDataSetChanged();

							// The button label is chosen by checking study plan membership on the
							// word text. The button is then enabled, since the word exists.
							if (dictionaryActivity.getDatabaseAccessor().isInStudyPlan(newInputText))
							{
								addToStudyPlanButton.setText(removeFromStudyPlan);
							}
							else
							{
								addToStudyPlanButton.setText(addToStudyPlan);
							}
							addToStudyPlanButton.setEnabled(true);
						}

					}
					catch (Exception e)
					{
						LogUtils.log(dictionaryActivity, e);
					}
				}
			};
		}
		else
		{
			myAsyncTask = new MyAsyncTask()
			{
				private String[]			detailsInfo;
				private List<String>		engWordList;
				private List<List<String>>	multipleWords;

				@Override
				public void onPreExecute()
				{
					try
					{
						// Every result view is reset before the other-language lookup. The
						// progress step then only has to fill in what was found.
						meaningContainerEng.setVisibility(View.GONE);
						meaningContainerOther.setVisibility(View.VISIBLE);
						// Reset All
						listItems.clear();
						mAdapter.notifyDataSetChanged();
						container.setVisibility(View.GONE);
						outputField.setText("");
						phoneticsField.setText("");
						shareButton.setVisibility(View.INVISIBLE);
						speakOtherButton.setVisibility(View.GONE);
						topTextView.setText("");
						bottomTextView.setText("");
					}
					catch (Exception e)
					{
						LogUtils.log(dictionaryActivity, e);
					}
				}

				@Override
				public void onPostExecute()
				{
				}

				@Override
				public void doInBackground()
				{
					try
					{
						detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromOtherWord(newInputText, false,
								dictionaryActivity.isShowAntonyms());
						// English equivalents are fetched on every run, whether or not a details
						// row exists.
						engWordList = dictionaryActivity.getDatabaseAccessor().searchEnglishFromOtherWords(newInputText);
						if (detailsInfo != null)
						{
							if (engWordList.size() > 1)
							{
								// When several English words match, the one linked to the row's
								// serial is moved to the front. For example, [b, a, c], where the
								// serial maps to a, becomes [a, b, c].
								String toBeShown = dictionaryActivity.getDatabaseAccessor().getEnglisWordFromSerial(detailsInfo[0]);
								engWordList.remove(toBeShown);
								engWordList.add(0, toBeShown);

							}
						}
						else if (engWordList.size() == 0)
						{
							// Search for multiple word only if word not found
							String[] searchArray = newInputText.replace("'", "''").split(
									"[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+");
							if (searchArray.length > 1)
							{
								multipleWords = dictionaryActivity.getDatabaseAccessor().getDataFromWords(searchArray, false);
							}
						}
						publishProgress();
						if (detailsInfo != null)
						{
							dictionaryActivity.getDatabaseAccessor().addToHistoryOther(detailsInfo[0], newInputText,
									System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
							((DictionaryActivity) getActivity()).setHistoryChanged(true);
						}
					}
					catch (Exception e)
					{
						LogUtils.log(dictionaryActivity, e);
					}
				}

				@Override
				public void onProgressUpdate(String... values)
				{
					try
					{
						if (multipleWords != null && multipleWords.size() > 0)
						{
							if (dictionaryActivity.isEnableLinks())
							{
								final Map<String, String> fomattedMapping = new HashMap<String, String>();
								int outerListSize = multipleWords.size();
								List<String> tmp;
								int tmpSize;
								String html = null;
								String text, formattedText;
								String antonyms = null;
								for (int i = 0; i < outerListSize; i++)
								{
									tmp = multipleWords.get(i);
									tmpSize = tmp.size();
									if (tmpSize > 1)
									{
										antonyms = null;
										for (int j = 1; j < tmpSize; j++)
										{
											text = tmp.get(j);
											formattedText = dictionaryActivity.getFormattedString(text);
											fomattedMapping.put(formattedText, text);
											if (j == 1)
											{
												if (j == tmpSize - 1)
													antonyms = "(<u>" + formattedText + "</u>)";
												else
													antonyms = "(<u>" + formattedText + "</u>, ";
											}
											else if (j == tmpSize - 1)
												antonyms += "<u>" + formattedText + "</u>)";
											else
												antonyms += "<u>" + formattedText + "</u>, ";
										}
										text = tmp.get(0);
										formattedText = dictionaryActivity.getFormattedString(text);
										fomattedMapping.put(formattedText, text);
										if (html == null)
											html = "<u>" + formattedText + "</u>" + antonyms;
										else
											html = html + " ,<u>" + formattedText + "</u>" + antonyms;
									}
								}
								// Display
								topTextView.setMovementMethod(LinkMovementMethod.getInstance());
								topTextView.setText(SpanUtils.getSpannableStringBuilder(html, new SpanUtils.OnClickListener()
								{

									@Override
									public void onClick(String key)
									{
										try
										{
											String toBeShown = fomattedMapping.get(key);
											hideAutoCompletePopUp = true;
											switchViewAnimator.setDisplayedChild(0);
											isEnglishMode = true;
											inputField.setText(Utils.initCap(toBeShown));
											inputField.setSelection(inputField.length());
											process(toBeShown, false, true);
										}
										catch (Exception e)
										{
											Utils.show(e);
										}
									}
								}, dictionaryActivity.isUnderlineVisible()));
								if (!dictionaryActivity.isUnderlineVisible())
									topTextView.setHighlightColor(Color.TRANSPARENT);
							}
							else
							{
								int outerListSize = multipleWords.size();
								List<String> tmp;
								int tmpSize;
								String html = null;
								String text;
								String antonyms = null;
								for (int i = 0; i < outerListSize; i++)
								{
									tmp = multipleWords.get(i);
									tmpSize = tmp.size();
									if (tmpSize > 1)
									{
										antonyms = null;
										for (int j = 1; j < tmpSize; j++)
										{
											text = tmp.get(j);
											text = dictionaryActivity.getFormattedString(text);
											if (j == 1)
											{
												if (j == tmpSize - 1)
													antonyms = "(" + text + ")";
												else
													antonyms = "(" + text + ", ";
											}
											else if (j == tmpSize - 1)
												antonyms += text + ")";
											else
												antonyms += text + ", ";
										}
										text = tmp.get(0);
										text = dictionaryActivity.getFormattedString(text);
										if (html == null)
											html = text + antonyms;
										else
											html += " ," + text + antonyms;
									}
								}
								topTextView.setText(html);
							}
							container.setVisibility(View.VISIBLE);
							topTextView.setVisibility(View.VISIBLE);
							bottomTextView.setVisibility(View.GONE);
						}
						else if (engWordList.size() > 0)
						{
							if (dictionaryActivity.isEnableLinks())
							{
								int outerListSize = engWordList.size();
								String text = null;
								for (int i = 0; i < outerListSize; i++)
								{
									if (text == null)
										text = "<u>" + Utils.initCap(engWordList.get(i)) + "</u>";
									else
										text += ", <u>" + Utils.initCap(engWordList.get(i)) + "</u>";
								}
								bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
								bottomTextView.setText(SpanUtils.getSpannableStringBuilder(text, new SpanUtils.OnClickListener()
								{

									@Override
									public void onClick(String key)
									{
										try
										{
											// A clicked English word replaces the field text
											// without a dropdown and is searched in English mode,
											// recorded in undo history.
											hideAutoCompletePopUp = true;
											switchViewAnimator.setDisplayedChild(0);
											isEnglishMode = true;
											inputField.setText(Utils.initCap(key));
											inputField.setSelection(inputField.length());
											process(key, false, true);
										}
										catch (Exception e)
										{
											Utils.show(e);
										}
									}
								}, dictionaryActivity.isUnderlineVisible()));
								if (!dictionaryActivity.isUnderlineVisible())
									bottomTextView.setHighlightColor(Color.TRANSPARENT);
							}
							else
							{
								int outerListSize = engWordList.size();
								String text = null;
								String englishWordTitleCase;
								for (int i = 0; i < outerListSize; i++)
								{
									englishWordTitleCase = Utils.initCap(engWordList.get(i));
									if (text == null)
										text = englishWordTitleCase;
									else
										text += ", " + englishWordTitleCase;
								}
								bottomTextView.setText(text);
							}
							container.setVisibility(View.VISIBLE);
							topTextView.setText(dictionaryActivity.getFormattedString(newInputText));
							bottomTextView.setVisibility(View.VISIBLE);

							// The detail groups and the study plan button are updated only when a
							// details row exists. Otherwise only the English list is shown.
							if (detailsInfo != null)
							{
								// Antonyms
								if (detailsInfo[4] != null && detailsInfo[4].length() > 0)
								{
									List<List<String>> data = new ArrayList<List<String>>();
									JSONArray jsonAntonyms = new JSONArray(detailsInfo[4]);
									List<String> tmp = new ArrayList<String>();
									if (jsonAntonyms.length() > 0)
									{
										tmp.add(null);
										for (int antonymsIndex = 0; antonymsIndex < jsonAntonyms.length(); antonymsIndex++)
										{
											tmp.add(jsonAntonyms.getString(antonymsIndex));
										}
									}

									data.add(tmp);
									ListItem item = new ListItem();
									item.setKey("ANTONYMS");
									item.setFirstTime(true);
									item.setVals(data);
									listItems.add(item);
								}
								if (detailsInfo[3] != null)
								{
									JSONArray array = new JSONArray(detailsInfo[3]);
									JSONArray array2;
									JSONArray jsonAntonyms;
									for (int i = 0; i < array.length(); i++)
									{
										ListItem item = new ListItem();
										array2 = array.getJSONArray(i);
										List<List<String>> data = new ArrayList<List<String>>();
										for (int j = 1; j < array2.length(); j++)
										{
											jsonAntonyms = array2.getJSONArray(j);
											List<String> tmp = new ArrayList<String>();
											if (jsonAntonyms.length() > 0)
											{
												tmp.add(jsonAntonyms.getString(0));
												for (int k = 1; k < jsonAntonyms.length(); k++)
												{
													String val = jsonAntonyms.getString(k);
													if ("".equals(val))
														val = newInputText;
													tmp.add(val);
												}
											}
											data.add(tmp);
										}
										item.setKey(dictionaryActivity.getForwordMappingValue(array2.getInt(0)));
										item.setFirstTime(true);
										item.setVals(data);
										listItems.add(item);
									}
								}
								mAdapter.notifyDataSetChanged();
								if (dictionaryActivity.getDatabaseAccessor().isInStudyPlanOther(newInputText))
								{
									addToStudyPlanButton.setText(removeFromStudyPlan);
								}
								else
								{
									addToStudyPlanButton.setText(addToStudyPlan);
								}
								addToStudyPlanButton.setEnabled(true);
							}
						}
						else
						{
							// Reached when there is neither a multi-word result nor any English
							// equivalent. A details row with an empty English list also ends here.
							container.setVisibility(View.GONE);
							bottomTextView.setText("");
							topTextView.setText("");
							bottomTextView.setVisibility(View.GONE);
							if (doShowToast)
								Utils.showToast(getActivity(), getString(R.string.message_no_word_found), Toast.LENGTH_SHORT);
							return;
						}
					}
					catch (Exception e)
					{
						LogUtils.log(dictionaryActivity, e);
					}

				}
			};
		}

		myAsyncTask.start();

	}

	/**
	 * Shows a dialog where the user picks the system or the built-in keyboard. The current choice
	 * is preselected from the activity's stored index (0 for phone, 1 for built-in). Both buttons
	 * apply the choice and store the index, and the negative button also turns this popup off for
	 * later drawer openings.
	 */
	public final void showBuiltinKeyboardPopup()
	{
		try
		{
			final View view = Utils.getView(dictionaryActivity, R.layout.layout_builtin_keyboard_message);
			final boolean isLightTheme = dictionaryActivity.isLightTheme();
			View rlMain = view.findViewById(R.id.layout_main);
			rlMain.setBackground(ImageUtils.getTintDrawable(dictionaryActivity,
					R.drawable.bg_rounded_corners_light,
					isLightTheme ? R.color.alert_background_light : R.color.alert_background_dark));
			TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
			int textColor = Utils.getCColor(dictionaryActivity, isLightTheme ? R.color.edit_text_color_light_bg
					: R.color.edit_text_color_dark_bg);
			tvMessage.setTextColor(textColor);
			final Dialog dialog = Utils.getTransparentDialog(dictionaryActivity, view);
			final RadioGroup rgKeyboard = (RadioGroup) view.findViewById(R.id.rg_keyboard);
			Button bPositiveButton = (Button) view.findViewById(R.id.button_positive);
			Button bNegetiveButton = (Button) view.findViewById(R.id.button_negative);
			getSharedPreferences().getBoolean("KEY_BUILT_IN_KEYBOARD_ON_OFF", true);
			int tintColor = dictionaryActivity.getTintColor();
			RadioButton rbBuiltin = (RadioButton) rgKeyboard.findViewById(R.id.rb_bulitin_kb);
			RadioButton rbPhoneKeyboard = (RadioButton) rgKeyboard.findViewById(R.id.rb_phone_kb);
			rbBuiltin.setTextColor(textColor);
			rbPhoneKeyboard.setTextColor(textColor);
			Utils.setTintColor(rbBuiltin, tintColor);
			Utils.setTintColor(rbPhoneKeyboard, tintColor);
			// Any index other than 0 or 1 leaves both radio buttons unchecked. Either button then
			// shows a prompt instead of closing.
			if (dictionaryActivity.getSelectedKeyboardIndex() == 0)
				rgKeyboard.check(R.id.rb_phone_kb);
			else if (dictionaryActivity.getSelectedKeyboardIndex() == 1)
				rgKeyboard.check(R.id.rb_bulitin_kb);
			bPositiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						int radioId = rgKeyboard.getCheckedRadioButtonId();
						// Not a valid Radio Button Id
						if (radioId != R.id.rb_phone_kb && radioId != R.id.rb_bulitin_kb)
						{
							Utils.showAlertMessage(dictionaryActivity, getString(R.string.please_choose_a_keyboard));
						}
						else
						{
							if (radioId == R.id.rb_bulitin_kb)
							{
								isBuiltInKeyboardEnabled = true;
								// Registering the field must happen before syncKeyboard, because
								// syncKeyboard only shows the custom keyboard when
								// isBuiltInKeyboardEnabled is true.
								customKeyboard.registerEditText(inputField);
								syncKeyboard();
								if (dictionaryActivity.getSelectedKeyboardIndex() != 1)
									dictionaryActivity.setSelectedKeyboardIndex(1);
							}
							if (radioId == R.id.rb_phone_kb)
							{
								isBuiltInKeyboardEnabled = false;
								syncKeyboard();
								if (dictionaryActivity.getSelectedKeyboardIndex() != 0)
									dictionaryActivity.setSelectedKeyboardIndex(0);
							}
							dialog.dismiss();
						}
					}
					catch (Exception e)
					{
						Utils.show(e);
					}
				}
			});
			bNegetiveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						int radioId = rgKeyboard.getCheckedRadioButtonId();
						// Not a valid Radio Button Id
						if (radioId != R.id.rb_phone_kb && radioId != R.id.rb_bulitin_kb)
						{
							Utils.showAlertMessage(dictionaryActivity, getString(R.string.please_choose_a_keyboard));
						}
						else
						{
							// The negative button applies the same choice as the positive one, and
							// additionally stops the popup from appearing again.
							dictionaryActivity.setShowBuiltinKeyboardPopup(false);
							if (radioId == R.id.rb_bulitin_kb)
							{
								isBuiltInKeyboardEnabled = true;
								customKeyboard.registerEditText(inputField);
								syncKeyboard();
								if (dictionaryActivity.getSelectedKeyboardIndex() != 1)
									dictionaryActivity.setSelectedKeyboardIndex(1);
							}
							else if (radioId == R.id.rb_phone_kb)
							{
								isBuiltInKeyboardEnabled = false;
								syncKeyboard();
								if (dictionaryActivity.getSelectedKeyboardIndex() != 0)
									dictionaryActivity.setSelectedKeyboardIndex(0);
							}
							dialog.dismiss();
						}
					}
					catch (Exception e)
					{
						Utils.show(e);
					}
				}
			});

			dialog.show();
		}
		catch (Exception e)
		{
			Utils.show(e);
		}
	}

	/**
	 * Launches speech recognition, asking for a single result with a web-search language model.
	 * The result comes back through the activity's listener.
	 */
	public final void startSpeechToTextActivity()
	{
		try
		{
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
			// Display an hint to the user about what they should say.
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak what you want to translate");
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

			dictionaryActivity.launchGeneralActivityResult(intent, new ActivityResultListener()
			{

				@Override
				public void onActivityResult(int resultCode, Intent data)
				{
					try
					{
						Utils.show("onSpeechActivityResult");
						switch (resultCode)
						{
							case Activity.RESULT_OK:
								ArrayList<String> textMatches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
								// On success, the first match is initial-capitalised and set into
								// the field with the dropdown suppressed. Language is decided as
								// for typed text, and the match is searched with undo recording.
								if (textMatches.size() > 0)
								{
									String matched = "";
									for (int i = 0; i < textMatches.size(); i++)
									{
										if (i == 0)
											matched = textMatches.get(i);
										else
											matched.concat(" " + textMatches.get(i));
									}
									hideAutoCompletePopUp = true;
									matched = Utils.initCap(matched);
									inputField.setText(matched);
									inputField.setSelection(inputField.length());
									if (isAutoDetectLanguage)
										isEnglishMode = P_ENG.matcher(matched).find();
									else
										isEnglishMode = switchViewAnimator.getDisplayedChild() == 0;
									process(inputField.getText().toString(), false, true);
									return;
								}
								break;
							case RecognizerIntent.RESULT_AUDIO_ERROR:
								Utils.showAlertMessage(getActivity(), "Please check audio settings");
								return;
							case RecognizerIntent.RESULT_CLIENT_ERROR:
								Utils.showAlertMessage(getActivity(), "Client Error");
								return;
							case RecognizerIntent.RESULT_NETWORK_ERROR:
								Utils.showAlertMessage(getActivity(), "Please check network status");
								return;
							case RecognizerIntent.RESULT_NO_MATCH:
								Utils.showAlertMessage(getActivity(), "No result match");
								return;
							case RecognizerIntent.RESULT_SERVER_ERROR:
								Utils.showAlertMessage(getActivity(), "Google Server Error! Please check network status!");
								return;
							default:
								return;
						}
						// Reached only when RESULT_OK returned an empty match list, since every
						// other case returns inside the switch. Cancellation and unknown codes
						// fall to default and return silently.
						Utils.showAlertMessage(getActivity(), "No result match");
					}
					catch (Exception e)
					{
						Utils.show(e);
					}

				}
			});
		}
		catch (Exception e)
		{
			LogUtils.log(dictionaryActivity, e);
		}

	}

	/**
	 * Only onTextChanged does work. With auto-search on, it rebuilds suggestions through
	 * handleTextChange; with it off, it just disables the study plan button, because the shown
	 * result may no longer match the text.
	 */
	public final TextWatcher	textWatcher	= new TextWatcher()
											{

												@Override
												public void onTextChanged(CharSequence text, int start, int before, int count)
												{
													try
													{
														if (isAutoSearchEnable)
														{
															handleTextChange();
														}
														else
														{
															addToStudyPlanButton.setEnabled(false);
														}
													}
													catch (Exception e)
													{
														LogUtils.log(dictionaryActivity, e);
													}
												}

												@Override
												public void beforeTextChanged(CharSequence s, int start, int count, int after)
												{

												}

												@Override
												public void afterTextChanged(Editable s)
												{

												}
											};

	/**
	 * Focuses the field, then picks one of three keyboard states. With text present, both
	 * keyboards are hidden and OCR is shown. With empty text and the built-in keyboard enabled and
	 * visible, the custom keyboard replaces the system one and OCR is hidden. Otherwise the system
	 * keyboard is shown. When customKeyboard is null, OCR visibility is left unchanged.
	 */
	public final void syncKeyboard()
	{
		try
		{
			inputField.requestFocus();
			if (inputField.getText().length() > 0)
			{
				Utils.hideKeyboard(getActivity());
				if (customKeyboard == null)
					return;
				customKeyboard.hideCustomKeyboard();
				dictionaryActivity.showOCR();
			}
			else if (isBuiltInKeyboardEnabled && isBuiltinKeyboardButtonVisible)
			{
				Utils.hideKeyboard(getActivity());
				if (customKeyboard != null)
				{
					customKeyboard.showCustomKeyboard(inputField);
					dictionaryActivity.hideOCR();
				}
				return;
			}
			else
			{
				Utils.showKeyboard(getActivity());
				if (customKeyboard == null)
					return;
				customKeyboard.hideCustomKeyboard();
				dictionaryActivity.showOCR();
			}
		}
		catch (Exception e)
		{
			LogUtils.log(dictionaryActivity, e);
		}

	}

	/**
	 * Searches a word clicked in the detail list in the given language. isProcessingClick is held
	 * true for the whole call, so drawer callbacks fired by setDisplayedChild do not clear the
	 * field. It is reset on both the normal and the exception path.
	 */
	public void textLinkClicked(String text, boolean isEnglish)
	{
		try
		{
			isProcessingClick = true;
			hideAutoCompletePopUp = true;
			isEnglishMode = isEnglish;
			// English words are shown initial-capitalised on drawer side 0. Other-language words
			// keep their form on side 1. The raw text is what gets searched.
			if (isEnglishMode)
			{
				switchViewAnimator.setDisplayedChild(0);
				inputField.setText(Utils.initCap(text));
			}
			else
			{
				switchViewAnimator.setDisplayedChild(1);
				inputField.setText(text);
			}
			inputField.setSelection(inputField.length());
			dictionaryActivity.onActionPerformed(true);
			process(text, false, true);
			isProcessingClick = false;
		}
		catch (Exception e)
		{
			isProcessingClick = false;
			Utils.show(e);
		}
	}

	/**
	 * Searches a word supplied from outside the screen. The language is decided by which table
	 * contains the word, and only then by the Latin-letter test. The drawer and the field are
	 * updated to match, and process is told whether to record the word in undo history.
	 */
	public final void translateAndShow(String word, boolean inclideInUndoRedoManager)
	{
		if (inputField != null)
		{
			hideAutoCompletePopUp = true;
			String inputText = word.trim();

			final boolean isEng;
			// Priority order: a word found in the English table wins, then one found in the
			// other-language table. Only an unknown word falls back to the regex, so "a1" would
			// then count as English.
			if (dictionaryActivity.getDatabaseAccessor().isEnglishWord(inputText))
				isEng = true;
			else if (dictionaryActivity.getDatabaseAccessor().isOtherWord(inputText))
				isEng = false;
			else
				isEng = P_ENG.matcher(inputText).find();
			isEnglishMode = isEng;
			switchViewAnimator.setDisplayedChild(isEng ? 0 : 1);
			if (isEng)
				inputField.setText(Utils.initCap(inputText));
			else
				inputField.setText(inputText);
			inputField.setSelection(inputField.length());
			process(inputText, false, inclideInUndoRedoManager);
		}

	}
}
