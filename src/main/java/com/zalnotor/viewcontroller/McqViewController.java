/*
 * Runs a four-option multiple-choice vocabulary test inside a tab screen. The constructor styles
 * the layout, wires the buttons and check-boxes, then calls loadMcqData to fetch the question keys
 * and the first question. showData lays out one question with the correct answer at a random slot.
 * Checking a box goes through onCheckedChanged to optionPressed, which colours the result, updates
 * the tallies and preloads the next question. The next button's showNext then shows that question
 * or opens the score form, and saveScore stores the percentage and closes the screen.
 * currentIndex, mcqData, the two tallies and isEnabled are the shared state that drives this
 * cycle.
 */
package com.zalnotor.viewcontroller;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.AppCompatEditText;

import com.zalnotor.db.McqData;
import com.zalnotor.utils.DrawableUtils;
import com.zalnotor.utils.MyAsyncTask;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R$drawable;
import com.eltefen.bn.R$id;
import com.eltefen.bn.R$layout;
import com.eltefen.bn.R$string;
import com.eltefen.bn.R$style;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the option check-boxes through onCheckedChanged, which the constructor registers on all
 * four; onClick maps the same option ids to the same slot indices.
 */
public class McqViewController extends AbstractViewController implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	public DictionaryActivity dictionaryActivity;

	public View showNextButton, buttonPronunce, addToStudyPlanButton;

	public Drawable nextDrawable, addBookmarkDrawable, removeBookmarkDrawable, thumbsUpDrawable;

	public AppCompatEditText usernameField;
	public TextView scoreSavingOptionView, scoreView, topTextView;
	public CheckBox mcq1, mcq2, mcq3, mcq4;
	public ViewAnimator mainViewAnimator;

	public McqData mcqData;

	/**
	 * Question keys returned by getLetterSortData, one String[] per question, read in order
	 * through currentIndex.
	 */
	public List mcqIds;

	/**
	 * isEnabled gates answer handling. It is false while a question is loading or has just been
	 * answered, so the unchecking done in showData and any further checks are ignored.
	 * isInStudyPlan mirrors the bookmark state of the word on screen.
	 */
	public boolean isEnToOther, isInStudyPlan, isEnabled = true;

	/**
	 * currentIndex is the position in mcqIds of the question held in mcqData, and after the last
	 * answer it equals mcqIds.size(). correctIndex, from 0 to 3, is the option slot that holds the
	 * right answer.
	 */
	public int testTypeID, wordType, currentIndex, successCount = 0, errorCount = 0, correctIndex = 0, gravity;

	public float englishFontSize, otherFontSize;

	public String currentWord, currentSerial;

	/**
	 * Option texts in display order for the current question; entry i goes to check-box i+1.
	 */
	public final List answers = new ArrayList<>();

	/**
	 * Containers that get the activity's standard background; the next array lists the buttons
	 * that get the small-padding background variant.
	 */
	public static final int[] VIEW_IDS = {R$id.cont_0, R$id.cont_1, R$id.cont_2, R$id.cont_3,
			R$id.cont_4,};
	public static final int[] VIEW_IDS_SMALL_PADDING =
			{R$id.button_save, R$id.button_cancel, R$id.button_pronunce, R$id.button_add_to_studyplan,
					R$id.button_next,};

	public Typeface toTypeface;

	public McqViewController(AbstractTabRootManager tabRootManager, Bundle bundle) {
		super(tabRootManager, R$layout.mcq_layout);
		try {
			dictionaryActivity = (DictionaryActivity) getActivity();
			View view = getView();

			// Locks portrait and hides the tab bar while the test runs; onDestroy restores both.
			dictionaryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			dictionaryActivity.hideTabWidget();
			dictionaryActivity.setBackgroundResources(view, VIEW_IDS);
			dictionaryActivity.setBackgroundResourcesSmallPadding(view, VIEW_IDS_SMALL_PADDING);
			dictionaryActivity.setTextViewCompoundButtonsAndSeekBarTextAndTintColor(view);

			mainViewAnimator = (ViewAnimator) findViewById(R$id.main_view_flipper);

			// The direction defaults to English-to-other when the key is absent. wordType chooses
			// which words getLetterSortData draws from and which message showNoSufficientData
			// shows.
			isEnToOther = bundle.getBoolean("KEY_IS_EN_TO_OTHER", true);
			wordType = bundle.getInt("KEY_WORDS_TYPE");
			testTypeID = bundle.getInt("KEY_TEST_TYPE_ID");
			currentIndex = 0;
			isInStudyPlan = false;

			usernameField = (AppCompatEditText) findViewById(R$id.username_field);
			scoreSavingOptionView = (TextView) findViewById(R$id.score_showing_view);
			scoreView = (TextView) findViewById(R$id.score_view);
			topTextView = (TextView) findViewById(R$id.top_text_view);

			buttonPronunce = findViewById(R$id.button_pronunce);
			showNextButton = findViewById(R$id.button_next);
			addToStudyPlanButton = findViewById(R$id.button_add_to_studyplan);

			int textColor = dictionaryActivity.getMainTextColor();
			int selectedColor = dictionaryActivity.getColorButtonImagePressed();

			// setting button drawable
			Drawable pronunceDrawable =
					DrawableUtils.getStateListDrawableColor(dictionaryActivity, R$drawable.home_pronounce, textColor,
							selectedColor);

			// Kept in fields because optionPressed swaps the next button between these icons and
			// showData swaps the study-plan button between add and remove.
			nextDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R$drawable.home_next, textColor,
					selectedColor);

			thumbsUpDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R$drawable.thumbs_up,
					textColor, selectedColor);

			addBookmarkDrawable =
					DrawableUtils.getStateListDrawableColor(dictionaryActivity, R$drawable.home_bookmark_add,
							textColor, selectedColor);

			removeBookmarkDrawable =
					DrawableUtils.getStateListDrawableColor(dictionaryActivity, R$drawable.home_bookmark_remove,
							textColor, selectedColor);

			buttonPronunce.setBackground(pronunceDrawable);
			showNextButton.setBackground(nextDrawable);

			addToStudyPlanButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					try {
						// Toggles the bookmark for the word on screen, keyed by currentSerial,
						// then broadcasts so other tabs showing the study plan can refresh.
						isInStudyPlan = !isInStudyPlan;
						addToStudyPlanButton.setBackground(isInStudyPlan ? removeBookmarkDrawable : addBookmarkDrawable);

						if (isInStudyPlan) {
							dictionaryActivity.getDatabaseAccessor()
									.addToStudyPlan(currentSerial, currentWord, System.currentTimeMillis());
						}
						else {
							dictionaryActivity.getDatabaseAccessor().removeFromStudyPlan(currentSerial);
						}

						// sending broadcast message that the study-plan data changed
						getTabRootManager()
								.sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
										null);
					}
					catch (Exception e) {
						Utils.show(e);
					}
				}
			});

			// config:>
			//		button-next
			//		button-pronunce
			showNextButton.setVisibility(View.INVISIBLE);
			// The next button stays hidden until an answer has been processed; optionPressed
			// reveals it.
			showNextButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showNext();
				}
			});

			// config pronunce button
			if (isEnToOther) {
				// The pronounce button speaks the top word, so it needs TTS for that word's
				// language. That is the from-language in this direction and otherwise the
				// to-language, which the click handler checks again before speaking.
				if (dictionaryActivity.getTtsUtils().isFromLanguageTTSAvailable()) {
					buttonPronunce.setVisibility(View.VISIBLE);

					buttonPronunce.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							dictionaryActivity.getTtsUtils()
									.speak(topTextView.getText().toString(), isEnToOther);
						}
					});
				}
				else {
					buttonPronunce.setVisibility(View.GONE);
				}
			}
			else {
				if (dictionaryActivity.getTtsUtils().isToLanguageTTSAvailable()) {
					buttonPronunce.setVisibility(View.VISIBLE);

					buttonPronunce.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (dictionaryActivity.getTtsUtils().isToLanguageTTSAvailable()) {
								dictionaryActivity.getTtsUtils()
										.speak(topTextView.getText().toString(), isEnToOther);
							}
						}
					});
				}
				else {
					buttonPronunce.setVisibility(View.GONE);
				}
			}

			// config>>
			//		checked-changed-listener for the check-boxes
			mcq1 = (CheckBox) findViewById(R$id.option_one);
			mcq2 = (CheckBox) findViewById(R$id.option_two);
			mcq3 = (CheckBox) findViewById(R$id.option_three);
			mcq4 = (CheckBox) findViewById(R$id.option_four);

			mcq1.setOnCheckedChangeListener(this);
			mcq2.setOnCheckedChangeListener(this);
			mcq3.setOnCheckedChangeListener(this);
			mcq4.setOnCheckedChangeListener(this);

			// setting typeface of text in the views
			toTypeface = dictionaryActivity.getToTypeface();

			gravity = dictionaryActivity.getGravity();
			englishFontSize = dictionaryActivity.getEnglishFontSize();
			otherFontSize = dictionaryActivity.getOtherFontSize();

			// setting font-size and gravity for the english and other words
			// setting typeface of text in the view/editor
			if (isEnToOther) {
				// toTypeface goes on whichever side shows the other language: the options in this
				// direction and the top word in the reverse one. The English side gets
				// englishFontSize.
				mcq1.setTypeface(toTypeface);
				mcq2.setTypeface(toTypeface);
				mcq3.setTypeface(toTypeface);
				mcq4.setTypeface(toTypeface);

				topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
				mcq1.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);
				mcq2.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);
				mcq3.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);
				mcq4.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);

				mcq1.setGravity(gravity | Gravity.CENTER_VERTICAL);
				mcq2.setGravity(gravity | Gravity.CENTER_VERTICAL);
				mcq3.setGravity(gravity | Gravity.CENTER_VERTICAL);
				mcq4.setGravity(gravity | Gravity.CENTER_VERTICAL);
			}
			else {
				topTextView.setTypeface(toTypeface);
				topTextView.setGravity(gravity | Gravity.CENTER_VERTICAL);
				topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);

				mcq1.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
				mcq2.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
				mcq3.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
				mcq4.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
			}

			// Blocks answer handling until showData has filled in the first question.
			isEnabled = false;

			findViewById(R$id.button_save).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A name is required before saving; an empty field only shows an alert and
					// keeps the form open.
					if (usernameField.getText().toString().length() > 0) {
						Utils.hideKeyboard(getActivity());
						saveScore();
					}
					else {
						Utils.showAlertMessage(getActivity(), getString(R$string.message_please_enter_your_name));
					}
				}
			});

			findViewById(R$id.button_cancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utils.hideKeyboard(getActivity());
					finish();
				}
			});

			// Loading starts only after the listeners, fonts and sizes are set, because showData
			// relies on all of them.
			loadMcqData();

			// setting text color
			topTextView.setTextColor(dictionaryActivity.getMainTextColor());

			// setting inner/outer layout for different views
			int drawableClearOuter = R$drawable.bg_rounded_corners_clear_5dp;
			int drawableShadowClearBackground = R$drawable.shadow_inner_clear_background;

			findViewById(R$id.container_outer_top).setBackgroundResource(drawableClearOuter);
			findViewById(R$id.container_inner_top).setBackgroundResource(drawableShadowClearBackground);

			findViewById(R$id.mcq_outer_layout).setBackgroundResource(drawableClearOuter);
			findViewById(R$id.mcq_inner_layout).setBackgroundResource(drawableShadowClearBackground);
		}
		catch (Exception e) {
			Utils.show(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			Utils.hideKeyboard(getActivity());
		}
		catch (Exception e) {
			Utils.show(e);
		}
	}

	private void loadMcqData() {
		MyAsyncTask myAsyncTask = new MyAsyncTask() {
			boolean hasSufficientData;

			public void onPreExecute() {
				try {
					mainViewAnimator.setDisplayedChild(0);
				}
				catch (Exception e) {
					Utils.show(e);
				}
			}

			public void doInBackground() {
				try {
					currentIndex = 0;
					hasSufficientData = false;

					// The test length comes from preferences and defaults to 20. The test starts
					// only if the database returns at least that many keys; otherwise
					// showNoSufficientData explains and closes the screen. For example, a setting
					// of 20 with 15 keys returned gives no test.
					int numbersOfQuestionShown = getSharedPreferences()
							.getInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 20);

					mcqIds = dictionaryActivity.getDatabaseAccessor().getLetterSortData(wordType, numbersOfQuestionShown);

					hasSufficientData = mcqIds.size() >= numbersOfQuestionShown;
					if (hasSufficientData) {
						mcqData = dictionaryActivity.getDatabaseAccessor()
								.getMcqData((String[]) mcqIds.get(currentIndex), isEnToOther);
					}
				}
				catch (Exception e) {
					Utils.show(e);
				}
			}

			public void onPostExecute() {
				try {
					if (hasSufficientData) {
						// Child 0 is shown while loading and child 1 holds the question view; the
						// tallies are drawn before the first question.
						mainViewAnimator.setDisplayedChild(1);

						showScore();
						showData();
					}
					else {
						showNoSufficientData();
					}
				}
				catch (Exception e) {
					Utils.show(e);
				}
			}
		};
		myAsyncTask.start();
	}

	private void showData() {
		try {
			// Math.random() is below 1, so the product truncates to a slot from 0 to 3.
			correctIndex = (int) (Math.random() * 4);

			answers.clear();

			// Unchecking here fires onCheckedChanged with checked false while isEnabled is still
			// false, so it never counts as an answer.
			mcq1.setChecked(false);
			mcq2.setChecked(false);
			mcq3.setChecked(false);
			mcq4.setChecked(false);

			mcq1.setEnabled(true);
			mcq2.setEnabled(true);
			mcq3.setEnabled(true);
			mcq4.setEnabled(true);

			mcq1.setTextColor(dictionaryActivity.getMainTextColor());
			mcq2.setTextColor(dictionaryActivity.getMainTextColor());
			mcq3.setTextColor(dictionaryActivity.getMainTextColor());
			mcq4.setTextColor(dictionaryActivity.getMainTextColor());

			answers.add(mcqData.getWrongAnswer1());
			answers.add(mcqData.getWrongAnswer2());
			answers.add(mcqData.getWrongAnswer3());
			// Inserting at correctIndex shifts the later wrong answers right. With correctIndex 1
			// the list becomes wrong1, answer, wrong2, wrong3, so the answer lands on the second
			// box.
			answers.add(correctIndex, mcqData.getAnswer());

			currentSerial = mcqData.getSerial();

			// currentWord, the text stored in the study plan, is the side shown in the English
			// font size. That is the question here and the correct answer in the reverse
			// direction. getFormattedString is applied only to the other-language texts.
			if (isEnToOther) {
				currentWord = mcqData.getQuestion();

				topTextView.setText(mcqData.getQuestion());
				mcq1.setText(dictionaryActivity.getFormattedString((String) answers.get(0)));
				mcq2.setText(dictionaryActivity.getFormattedString((String) answers.get(1)));
				mcq3.setText(dictionaryActivity.getFormattedString((String) answers.get(2)));
				mcq4.setText(dictionaryActivity.getFormattedString((String) answers.get(3)));
			}
			else {
				currentWord = mcqData.getAnswer();

				topTextView.setText(dictionaryActivity.getFormattedString(mcqData.getQuestion()));
				mcq1.setText((CharSequence) answers.get(0));
				mcq2.setText((CharSequence) answers.get(1));
				mcq3.setText((CharSequence) answers.get(2));
				mcq4.setText((CharSequence) answers.get(3));
			}

			isInStudyPlan = mcqData.isInStudyPlan();
			addToStudyPlanButton.setBackground(isInStudyPlan ? removeBookmarkDrawable : addBookmarkDrawable);

			// Answering is re-enabled only as the last step, after every box has been reset and
			// filled.
			isEnabled = true;
		}
		catch (Exception e) {
			Utils.show(e);
		}
	}

	/**
	 * Scores the pressed slot, 0 to 3, against correctIndex. The correct box is always coloured
	 * and a wrong pick is also marked, then the tallies are redrawn before the next question is
	 * fetched.
	 */
	public final void optionPressed(final int pressedIndex) {
		try {
			MyAsyncTask myAsyncTask = new MyAsyncTask() {
				public void onPreExecute() {
					try {
						isEnabled = false;

						// highlighting the correct answer
						switch (correctIndex) {
							case 0:
								mcq1.setTextColor(dictionaryActivity.getCorrenctTextColor());
								break;

							case 1:
								mcq2.setTextColor(dictionaryActivity.getCorrenctTextColor());
								break;

							case 2:
								mcq3.setTextColor(dictionaryActivity.getCorrenctTextColor());
								break;

							case 3:
								mcq4.setTextColor(dictionaryActivity.getCorrenctTextColor());
								break;
						}

						// setting result color
						if (correctIndex == pressedIndex) {
							// Exactly one of the two tallies grows per answered question, so their
							// sum is the number of answers given.
							++successCount;
						}
						else {
							++errorCount;

							switch (pressedIndex) {
								case 0:
									mcq1.setTextColor(dictionaryActivity.getWrongTextColor());
									break;

								case 1:
									mcq2.setTextColor(dictionaryActivity.getWrongTextColor());
									break;

								case 2:
									mcq3.setTextColor(dictionaryActivity.getWrongTextColor());
									break;

								case 3:
									mcq4.setTextColor(dictionaryActivity.getWrongTextColor());
									break;
							}
						}

						showScore();
					}
					catch (Exception e) {
						Utils.show(e);
					}
				}

				public void doInBackground() {
					try {
						// Advances first and loads the next question only if one remains. After
						// the last answer currentIndex equals mcqIds.size(), which showNext and
						// onPostExecute use to detect the end.
						++currentIndex;

						if (currentIndex < mcqIds.size()) {
							mcqData = dictionaryActivity.getDatabaseAccessor()
									.getMcqData((String[]) mcqIds.get(currentIndex), isEnToOther);
						}
					}
					catch (Exception e) {
						Utils.show(e);
					}
				}

				public void onPostExecute() {
					try {
						if (currentIndex < mcqIds.size()) {
							// The thumbs-up icon signals that pressing next leads to the score
							// form instead of another question.
							showNextButton.setBackground(nextDrawable);
						}
						else {
							showNextButton.setBackground(thumbsUpDrawable);
						}

						showNextButton.setVisibility(View.VISIBLE);
					}
					catch (Exception e) {
						Utils.show(e);
					}
				}
			};

			myAsyncTask.start();
		}
		catch (Exception e) {
			Utils.show(e);
		}
	}

	/**
	 * Hides the next button again so it reappears only after the next answer.
	 */
	private void showNext() {
		try {
			showNextButton.setVisibility(View.INVISIBLE);

			if (currentIndex < mcqIds.size()) {
				showData();
			}
			else {
				showScoreSavingOption();
			}
		}
		catch (Exception e) {
			Utils.show(e);
		}
	}

	private void showScore() {
		try {
			// With 7 right and 3 wrong the text is "07   03". Span 0 to 2 colours "07" green and
			// span 5 to 7 colours "03" red, which assumes two-digit counts, i.e. below 100.
			String format = "%02d   %02d";
			String scoreText = String.format(format, successCount, errorCount);

			Spannable spannable = new SpannableString(scoreText);
			spannable.setSpan(new TextAppearanceSpan(getActivity(), R$style.text_view_span_green), 0, 2,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			spannable.setSpan(new TextAppearanceSpan(getActivity(), R$style.text_view_span_red), 5,
					7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			scoreView.setText(spannable);
		}
		catch (Exception e) {
			Utils.show(e);
		}
	}

	private void showScoreSavingOption() {
		try {
			String username = getSharedPreferences().getString("KEY_USERNAME", "");
			usernameField.setText(username);

			String scoreShowingText = getString(R$string.message_your_score);
			// Integer percentage, truncated: 7 right of 10 gives 700 / 10 = 70, and 2 of 3 gives
			// 200 / 3 = 66.
			int score = successCount * 100 / (successCount + errorCount);
			scoreShowingText = String.format(scoreShowingText, score);
			scoreSavingOptionView.setText(scoreShowingText);

			// Child 2 holds the name field and the save and cancel buttons.
			mainViewAnimator.setDisplayedChild(2);
		}
		catch (Exception e) {
			Utils.show(e);
		}
	}

	public void showNoSufficientData() {
		// create variables
		String message = "";
		DialogInterface.OnClickListener onClickListener = null;

		// Word types 2 and 4 ask for more study-plan words, and 3 and 5 report too little history;
		// other types keep the initial message.
		switch (wordType) {
			case 2:
			case 4:
				message = getString(R$string.message_please_add_more_words_in_studyplan);
				break;

			case 3:
			case 5:
				message = getString(R$string.message_no_sufficient_words_in_history);
				break;
		}

		// Dismissing the dialog with OK closes the test screen.
		onClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		Utils.showAlertMessage(dictionaryActivity, message, getString(R$string.ok), onClickListener);
	}

	private void saveScore() {
		MyAsyncTask myAsyncTask = new MyAsyncTask() {
			String userName;

			public void onPreExecute() {
				try {
					mainViewAnimator.setDisplayedChild(0);

					// The name is read from the field before the save step runs; the save button
					// has already checked that it is not empty.
					userName = usernameField.getText().toString();
				}
				catch (Exception e) {
					Utils.show(e);
				}
			}

			public void doInBackground() {
				try {
					// get data
					int score = successCount * 100 / (successCount + errorCount);

					dictionaryActivity.getDatabaseAccessor()
							.saveScore(userName, score, testTypeID, System.currentTimeMillis());
				}
				catch (Exception e) {
					Utils.show(e);
				}
			}

			public void onPostExecute() {
				try {
					// Remembering the name lets showScoreSavingOption prefill it for the next
					// test.
					getSharedPreferences().edit()
							.putString("KEY_USERNAME", userName)
							.commit();

					finish();
					Utils.showAlertMessage(getActivity(), getString(R$string.saved));
				}
				catch (Exception e) {
					Utils.show(e);
				}
			}
		};

		myAsyncTask.start();
	}

	@Override
	public void onDestroy() {
		try {
			// The activity is fetched again and null-checked before orientation and the tab bar
			// are restored.
			DictionaryActivity dictionaryActivity = (DictionaryActivity) getActivity();
			if (dictionaryActivity != null) {
				dictionaryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				dictionaryActivity.showTabWidget();
			}
		}
		catch (Exception e) {
			Utils.show(e);
		}

		super.onDestroy();
	}

	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		try {
			// Ignores events while a question loads or after it has been answered, including the
			// unchecking done in showData.
			if (!isEnabled) {
				return;
			}

			// Disabling all four boxes makes only the first check count per question; showData
			// enables them again.
			if (checked) {
				mcq1.setEnabled(false);
				mcq2.setEnabled(false);
				mcq3.setEnabled(false);
				mcq4.setEnabled(false);

				int id = compoundButton.getId();
				if (id == R$id.option_one) {
					optionPressed(0);
				}
				else if (id == R$id.option_two) {
					optionPressed(1);
				}
				else if (id == R$id.option_three) {
					optionPressed(2);
				}
				else if (id == R$id.option_four) {
					optionPressed(3);
				}
			}
		}
		catch (Exception e) {
			Utils.show(e);
		}
	}

	/**
	 * Same slot mapping as onCheckedChanged, under the same isEnabled guard, but the boxes are not
	 * disabled here.
	 */
	public void onClick(View view) {
		if (!isEnabled) {
			return;
		}

		int id = view.getId();
		if (id == R$id.option_one) {
			optionPressed(0);
		}
		else if (id == R$id.option_two) {
			optionPressed(1);
		}
		else if (id == R$id.option_three) {
			optionPressed(2);
		}
		else if (id == R$id.option_four) {
			optionPressed(3);
		}
	}
}
