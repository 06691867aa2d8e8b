/*
 * Runs a letter-sorting quiz inside a tab. The constructor locks the screen to portrait, hides the
 * tab bar, wires the buttons and starts a background load of word rows. The rows are fed to the
 * letter sort view one answer at a time, with the question shown above it. The view's callbacks
 * count correct and wrong moves and prepare the next row, and the next button shows it. After the
 * last row, a percentage score can be saved under a user name. The main view animator switches
 * between loading (child 0), quiz (child 1) and score-saving (child 2). These steps share
 * currentIndex, letterSortData and the two counters.
 */
package com.zalnotor.viewcontroller;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.widget.AppCompatEditText;

import com.zalnotor.db.LetterSortData;
import com.zalnotor.ui.LetterSortStaticView;
import com.zalnotor.utils.DrawableUtils;
import com.zalnotor.utils.MyAsyncTask;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The unchecked warning is suppressed because letterSort and characters are raw lists whose
 * elements are cast on read: String[] rows for letterSort and Character values for characters.
 */
@SuppressWarnings("unchecked")
public class LetterSortStaticViewController extends AbstractViewController {
    /**
     * Containers given the activity's standard background in the constructor.
     */
    public static final int[] VIEW_IDS = new int[]{
            R.id.cont_0,
            R.id.cont_1,
            R.id.cont_2
    };

    /**
     * Buttons given the activity's small-padding background in the constructor.
     */
    public static final int[] VIEW_IDS_SMALL_PADDING = new int[]{
		    R.id.button_save,
		    R.id.button_cancel,
		    R.id.button_pronunce,
		    R.id.button_add_to_studyplan,
		    R.id.button_next
    };

    /**
     * Rows from getLetterSortData, each a String[] read as: [0] serial, [1] and [3] the two
     * language columns, [2] "1" when the word is in the study plan. It is replaced on every
     * loadMcqData run.
     */
    public List letterSort;
    public ViewAnimator mainViewAnimator;
    public Handler mRepeatHandler;
    public Runnable mRepeatRunnable;

    public int wordType;
	public boolean isEnToOther;
    public DictionaryActivity dictionaryActivity;
    public LetterSortData letterSortData;

    public View showNextButton;
    public TextView topTextView;
    public View buttonPronunce;
    public int testTypeID;
    /**
     * Index into letterSort of the row being played. It is reset to 0 by loadMcqData and advanced
     * only in onFinished.
     */
    public int currentIndex;
    public int successCount = 0;
    public int errorCount = 0;
    public AppCompatEditText usernameField;
    public TextView scoreView;
    public TextView scoreSavingOptionView;
    public Typeface toTypeface;
    public int gravity;
    public float englishFontSize;
    public float otherFontSize;
	public View addToStudyPlanButton;
	public boolean isInStudyPlan;
	public Drawable nextDrawable;
	public Drawable thumbsUpDrawable;
	public Drawable addBookmarkDrawable;
	public Drawable removeBookmarkDrawable;
    /**
     * Word passed to addToStudyPlan. showData sets it, always from the row's column 1, whichever
     * direction is used.
     */
    public String currentWord;
	public String currentSerial;
	/**
	 * Distinct characters of all answers in first-seen order, rebuilt on each load and handed to
	 * the view as its character set.
	 */
	public List characters = new ArrayList();
	public LetterSortStaticView letterSortStaticView;
	/**
	 * Stays false from the constructor until showData has put a row on screen.
	 */
	public boolean isEnabled = true;
	public int correctIndex = 0;

    public LetterSortStaticViewController(AbstractTabRootManager tabRootManager, Bundle bundle) {
        super(tabRootManager, R.layout.letter_sort_static_layout);

	    try {
			dictionaryActivity = ((DictionaryActivity) getActivity());
		    View view = getView();

            dictionaryActivity.setRequestedOrientation(ActivityInfo
                    .SCREEN_ORIENTATION_PORTRAIT);
		    dictionaryActivity.hideTabWidget();
		    dictionaryActivity.setBackgroundResources(view, VIEW_IDS);
            dictionaryActivity.setBackgroundResourcesSmallPadding(view, VIEW_IDS_SMALL_PADDING);
            dictionaryActivity.setTextViewCompoundButtonsAndSeekBarTextAndTintColor(view);

			mainViewAnimator = ((ViewAnimator) findViewById(R.id.main_view_flipper));

			// A missing key defaults to English-to-other. In that case column 1 is the question
			// and column 3 the answer; otherwise they are swapped.
			isEnToOther = bundle.getBoolean("KEY_IS_EN_TO_OTHER", true);
			wordType = bundle.getInt("KEY_WORDS_TYPE");
			testTypeID = bundle.getInt("KEY_TEST_TYPE_ID");
			currentIndex = 0;

			isInStudyPlan = false;

			usernameField = (AppCompatEditText) findViewById(R.id.username_field);
			scoreSavingOptionView = (TextView) findViewById(R.id.score_showing_view);
			scoreView = (TextView) findViewById(R.id.score_view);
			topTextView = (TextView) findViewById(R.id.top_text_view);
			buttonPronunce = findViewById(R.id.button_pronunce);
			showNextButton = findViewById(R.id.button_next);

			// Hidden until the view reports onFinished for the current word.
			showNextButton.setVisibility(View.INVISIBLE);
			addToStudyPlanButton = findViewById(R.id.button_add_to_studyplan);

			letterSortStaticView = (LetterSortStaticView) findViewById(R.id.letter_sort_static_view);

			letterSortStaticView.setOnBallTouchListener(new LetterSortStaticView.OnBallTouchListener() {

				@Override
				public void onSuccess() {
					successCount++;
					showScore();
				}

				@Override
				public void onFailure() {
					errorCount++;
					showScore();
				}

				@Override
				public void onFinished() {
                    try {
                        // The next row is prepared here, before the button appears, so that
                        // showNext → showData finds letterSortData already filled. With 20 rows,
                        // finishing the 20th makes currentIndex 20, which is not below the size.
                        // The thumbs-up icon then marks that the next tap leads to the score
                        // screen.
                        currentIndex++;
                        if (currentIndex < letterSort.size()) {
                            String entry[] = (String[]) letterSort.get(currentIndex);

                            letterSortData = new LetterSortData();
                            letterSortData.setSerial(entry[0]);
                            letterSortData.setQuestion(isEnToOther ? entry[1] : entry[3]);
                            letterSortData.setAnswer(isEnToOther ? entry[3] : entry[1]);
                            letterSortData.setInStudyPlan("1".equals(entry[2]));

                            showNextButton.setBackground(nextDrawable);
                        } else {
                            showNextButton.setBackground(thumbsUpDrawable);
                        }
						showNextButton.setVisibility(View.VISIBLE);
					} catch (Exception exception) {
						Utils.show(exception);
                    }
				}
			});

			int colorButtonImage = dictionaryActivity.getMainTextColor();
			int colorPressedButtonImage = dictionaryActivity.getColorButtonImagePressed();

			Drawable pronunceDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_pronounce, colorButtonImage, colorPressedButtonImage);
			nextDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_next, colorButtonImage, colorPressedButtonImage);
			thumbsUpDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.thumbs_up, colorButtonImage, colorPressedButtonImage);

			addBookmarkDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_bookmark_add, colorButtonImage, colorPressedButtonImage);
			removeBookmarkDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_bookmark_remove, colorButtonImage, colorPressedButtonImage);

            buttonPronunce.setBackground(pronunceDrawable);
	        showNextButton.setBackground(nextDrawable);

			addToStudyPlanButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
                    try {
                        // Toggles against the current state, which showData sets from the row. The
                        // same button therefore removes a word that was already in the plan.
                        isInStudyPlan = !isInStudyPlan;

                        addToStudyPlanButton.setBackground(isInStudyPlan ? removeBookmarkDrawable : addBookmarkDrawable);

                        if (isInStudyPlan) {
                            dictionaryActivity.getDatabaseAccessor().addToStudyPlan(currentSerial, currentWord, System.currentTimeMillis());
                        } else {
                            dictionaryActivity.getDatabaseAccessor().removeFromStudyPlan(currentSerial);
                        }

                        // Broadcasts under this key with a null payload through the tab root
                        // manager after every add or remove.
                        getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
					} catch (Exception exception) {
						Utils.show(exception);
                    }
				}
			});

			showNextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
	                showNextButton.setVisibility(View.INVISIBLE);
                    showNext();
                }
            });

			// The pronounce button is offered only when text-to-speech exists for the language of
			// topTextView. That is the "from" language when isEnToOther is true and the "to"
			// language otherwise. Either way it speaks whatever the top text currently shows.
			if (isEnToOther) {
                if (dictionaryActivity.getTtsUtils().isFromLanguageTTSAvailable()) {
					buttonPronunce.setVisibility(View.VISIBLE);
                    buttonPronunce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dictionaryActivity.getTtsUtils().speak(topTextView.getText().toString(), isEnToOther);
                        }
                    });
                } else {
					buttonPronunce.setVisibility(View.GONE);
                }
            } else {
                if (dictionaryActivity.getTtsUtils().isToLanguageTTSAvailable()) {
					buttonPronunce.setVisibility(View.VISIBLE);
                    buttonPronunce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Availability is checked again at click time, not only when the
                            // listener was set.
                            if (dictionaryActivity.getTtsUtils().isToLanguageTTSAvailable()) {
                                dictionaryActivity.getTtsUtils().speak(topTextView.getText().toString(), isEnToOther);
                            }
                        }
                    });
                } else {
					buttonPronunce.setVisibility(View.GONE);
                }
            }
			toTypeface = dictionaryActivity.getToTypeface();
			gravity = dictionaryActivity.getGravity();
			englishFontSize = dictionaryActivity.getEnglishFontSize();
			otherFontSize = dictionaryActivity.getOtherFontSize();

			// Sizes are in raw pixels as returned by the activity. In the reverse direction the
			// question is in the other language, so it also gets that typeface and the activity's
			// gravity, combined with vertical centring.
			if (isEnToOther) {
				topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
			} else {
				topTextView.setTypeface(toTypeface);
				topTextView.setGravity(gravity | Gravity.CENTER_VERTICAL);
				topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);
			}
			isEnabled = false;
			findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any non-empty text is accepted, including spaces. The keyboard is hidden
                    // before the save starts.
                    if (usernameField.getText().toString().length() > 0) {
                        Utils.hideKeyboard(getActivity());
                        saveScore();
                    } else {
                        Utils.showAlertMessage(getActivity(), getString(R.string.message_please_enter_your_name));
                    }
                }
            });

			findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(getActivity());
					finish();
                }
            });

            // Called only after all listeners and the direction fields are set, because the async
            // task and showData read them.
            loadMcqData();

			topTextView.setTextColor(dictionaryActivity.getMainTextColor());

			int homeBackgroundDrawableResId = R.drawable.bg_rounded_corners_clear_5dp;
			int homeBackgroundInnerDrawableResId = R.drawable.shadow_inner_clear_background;

			View outerView = findViewById(R.id.container_outer_top);
			View innerView = findViewById(R.id.container_inner_top);
			outerView.setBackgroundResource(homeBackgroundDrawableResId);
			innerView.setBackgroundResource(homeBackgroundInnerDrawableResId);

			// The no-argument Handler binds to the constructing thread's looper. Each run re-posts
			// itself, so the loop continues until onDestroy removes mRepeatRunnable.
			mRepeatHandler = new Handler();

			// Redraws the letter sort view every 500 ms until destroyed
			mRepeatRunnable = new Runnable() {
				@Override
				public void run() {
					if (letterSortStaticView != null) {
						letterSortStaticView.invalidate();
					}
					mRepeatHandler.postDelayed(mRepeatRunnable, 500);
				}
			};
			mRepeatHandler.postDelayed(mRepeatRunnable, 500);
        } catch (Exception exception) {
            Utils.show(exception);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Closes a keyboard that may still be open from the username field when the screen
            // returns.
            Utils.hideKeyboard(getActivity());
        } catch (Exception exception) {
            Utils.show(exception);
        }
    }

    /**
     * Runs in three phases. The loading child is shown first, then rows are fetched and the first
     * one prepared in the background, and the quiz or the shortage message is shown last.
     */
    public final void loadMcqData() {
        new MyAsyncTask() {

            public boolean hasSufficientData;

            @Override
            public void onPreExecute() {
                try {
                    mainViewAnimator.setDisplayedChild(0);
                } catch (Exception exception) {
                    Utils.show(exception);
                }
            }

            @Override
            public void doInBackground() {
                try {
	                currentIndex = 0;
	                hasSufficientData = false;
                    // The question count comes from preferences and defaults to 20.
                    int numberOfQuestions = getSharedPreferences().getInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 20);
                    letterSort = dictionaryActivity.getDatabaseAccessor().getLetterSortData(wordType, numberOfQuestions);
                    // A short result ends the quiz. Asking for 20 rows and getting 15 gives false.
                    hasSufficientData = letterSort.size() >= numberOfQuestions;

                    if (hasSufficientData) {
                        // Only the first row is prepared here. Later rows are prepared by
                        // onFinished.
                        String[] letterSortEntry = (String[]) letterSort.get(currentIndex);

                        letterSortData = new LetterSortData();
                        letterSortData.setSerial(letterSortEntry[0]);
                        letterSortData.setQuestion(isEnToOther ? letterSortEntry[1] : letterSortEntry[3]);
                        letterSortData.setAnswer(isEnToOther ? letterSortEntry[3] : letterSortEntry[1]);
                        letterSortData.setInStudyPlan("1".equals(letterSortEntry[2]));

	                    String text = "";
	                    // Uses the same column as setAnswer (3 or 1), so the character set covers
	                    // exactly the letters of every answer in this run.
	                    for (int i = 0; i < letterSort.size(); i++) {
		                    text = text.concat(((String[]) letterSort.get(i))[isEnToOther ? 3 : 1]);
	                    }

	                    // Removes each "<" followed by a run of characters that are neither
	                    // whitespace nor letters or digits. For example, "ab<#!cd" becomes "abcd".
	                    // A "<" followed by a letter is kept.
	                    String fixedText = text.replaceAll("<[^\\s\\p{Alnum}]+", "");
	                    characters.clear();
	                    // Keeps the first occurrence of each character. For "abca" the list is a,
	                    // b, c.
	                    for (int i = 0; i < fixedText.length(); i++) {
		                    Character character = fixedText.charAt(i);
		                    if (!characters.contains(character)) {
			                    characters.add(character);
		                    }
	                    }

	                    letterSortStaticView.setCharSet(characters);
                    }
                } catch (Exception exception) {
                    Utils.show(exception);
                }
            }

            @Override
            public void onPostExecute() {
                try {
                    // Score is drawn before showData so the counters read 00 from the start.
                    if (hasSufficientData) {
                        mainViewAnimator.setDisplayedChild(1);
                        showScore();
                        showData();
                    } else {
                        showNoSufficientData();
                    }
                } catch (Exception exception) {
                    Utils.show(exception);
                }
            }
        }.start();
	}

	/**
	 * Both branches show the question on top and give the answer to the view. They differ only in
	 * currentWord, which is column 1 in both directions.
	 */
	public final void showData() {
        try {
	        correctIndex = 0;
	        currentSerial = letterSortData.getSerial();

			if (isEnToOther) {
                currentWord = letterSortData.getQuestion();
				topTextView.setText(letterSortData.getQuestion());
				letterSortStaticView.setInfo(dictionaryActivity, letterSortData.getAnswer());
            } else {
                currentWord = letterSortData.getAnswer();
				topTextView.setText(letterSortData.getQuestion());
				letterSortStaticView.setInfo(dictionaryActivity, letterSortData.getAnswer());
            }

			// The bookmark state is reloaded from the row, so a toggle on the previous word does
			// not carry over.
			isInStudyPlan = letterSortData.isInStudyPlan();
            addToStudyPlanButton.setBackground(isInStudyPlan ? removeBookmarkDrawable : addBookmarkDrawable);
			isEnabled = true;
		} catch (Exception exception) {
			Utils.show(exception);
        }
	}

    /**
     * currentIndex has already been advanced by onFinished. An index equal to the size means every
     * row has been played.
     */
    public final void showNext() {
        try {
	        showNextButton.setVisibility(View.INVISIBLE);
            if (currentIndex < letterSort.size()) {
                showData();
            } else {
                showScoreSavingOption();
            }
        } catch (Exception exception) {
            Utils.show(exception);
        }
    }

    public final void showScore() {
        try {
	        // Builds "SS   EE" with three spaces. For 7 correct and 3 wrong this gives "07   03":
	        // green covers offsets 0–2 ("07") and red covers 5–7 ("03"). These offsets line up
	        // while both counts stay below 100.
	        String text = String.format("%02d   %02d", successCount, errorCount);
	        Spannable WordtoSpan = new SpannableString(text);
	        WordtoSpan.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_green),
			        0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	        WordtoSpan.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_red), 5,
			        7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        scoreView.setText(WordtoSpan);
        } catch (Exception exception) {
            Utils.show(exception);
        }
    }

    public final void showScoreSavingOption() {
        try {
            // Pre-fills the name saved by the last successful saveScore, or leaves it empty.
            String userName = getSharedPreferences().getString("KEY_USERNAME", "");
            usernameField.setText(userName);

            // Integer percentage of correct moves. For 7 correct and 3 wrong this is 700 / 10 =
            // 70, and any fraction is dropped.
            String message = String.format(getString(R.string.message_your_score),
                    successCount * 100 / (successCount + errorCount));
            scoreSavingOptionView.setText(message);

            mainViewAnimator.setDisplayedChild(2);
        } catch (Exception exception) {
            Utils.show(exception);
        }
    }

    /**
     * Word types 2 and 4 get the study-plan message, types 3 and 5 the history message, and any
     * other type an empty message. Pressing OK closes the screen.
     */
    public void showNoSufficientData() {
        String message = "";
	    switch (wordType) {
		    case 2:
		    case 4:
			    message = getString(R.string.message_please_add_more_words_in_studyplan);
			    break;
		    case 3:
		    case 5:
			    message = getString(R.string.message_no_sufficient_words_in_history);
			    break;
		    default:
                message = "";
				break;
        }
        
        Utils.showAlertMessage(dictionaryActivity,
                               message,
                               getString(R.string.ok), new DialogInterface.OnClickListener() {
                        
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * The name is read on the UI thread in onPreExecute and written in the background. The
     * percentage uses the same formula as showScoreSavingOption.
     */
    public final void saveScore() {
        new MyAsyncTask() {

            public String userName;
            public boolean isSaved;

            @Override
            public void onPreExecute() {
                try {
                    mainViewAnimator.setDisplayedChild(0);
                    userName = usernameField.getText().toString();
                } catch (Exception exception) {
                    Utils.show(exception);
                }
            }

            @Override
            public void doInBackground() {
                try {
                    dictionaryActivity.getDatabaseAccessor().saveScore(userName,
                            successCount * 100 / (successCount + errorCount), testTypeID,
                            System.currentTimeMillis());
                    // Set only when the database call returns without throwing. It stays false
                    // otherwise.
                    isSaved = true;
                } catch (Exception exception) {
                    Utils.show(exception);
                }
            }

            @Override
            public void onPostExecute() {
                try {
                    // A failed write shows the saving form again instead of "saved".
                    if (!isSaved) {
                        mainViewAnimator.setDisplayedChild(2);
                        return;
                    }
                    // commit writes synchronously, so the name is stored before the screen closes.
                    // It becomes the pre-filled name next time.
                    getSharedPreferences().edit().putString("KEY_USERNAME", userName).commit();
                    finish();
                    Utils.showAlertMessage(getActivity(), getString(R.string.saved));
                } catch (Exception exception) {
                    Utils.show(exception);
                }
            }
        }.start();
    }

    /**
     * Reverses the constructor's orientation lock and hidden tab bar when an activity is still
     * attached. It also stops the 500 ms repaint loop. super.onDestroy is outside the try, so it
     * runs even if the restore throws.
     */
    @Override
    public void onDestroy() {
        try {
            DictionaryActivity activity = (DictionaryActivity) getActivity();
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo
                        .SCREEN_ORIENTATION_USER);
                activity.showTabWidget();
            }
	        mRepeatHandler.removeCallbacks(mRepeatRunnable);
        } catch (Exception exception) {
            Utils.show(exception);
        }

        super.onDestroy();
	}
}
