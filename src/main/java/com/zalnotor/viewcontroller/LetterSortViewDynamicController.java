/*
 * Runs a letter-sorting quiz inside a tab. A background task loads a batch of word rows, and each
 * question goes to the top text view while the bouncing-ball view takes the answer. The ball
 * view's callbacks count successes and errors, move currentIndex forward and prepare the next row,
 * which appears only after the next button is pressed. The ViewAnimator shows child 0 while
 * loading or saving, child 1 for the quiz and child 2 for the score form. The constructor locks
 * portrait orientation, hides the tab widget and starts a repeating redraw, and onDestroy undoes
 * all three.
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
import com.zalnotor.ui.LetterSortBouncingBallView;
import com.zalnotor.utils.DrawableUtils;
import com.zalnotor.utils.MyAsyncTask;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R;

import java.util.List;

public class LetterSortViewDynamicController extends AbstractViewController {

    /**
     * Container ids handed to the activity so it can apply its standard background to each.
     */
    public static final int[] VIEW_IDS = {

            R.id.cont_0,
            R.id.cont_1,
            R.id.cont_2
    };

    /**
     * Button ids that get the activity's small-padding background variant.
     */
    public static final int[] VIEW_IDS_SMALL_PADDING = {

            R.id.button_save,
            R.id.button_cancel,
            R.id.button_pronunce,
            R.id.button_add_to_studyplan,
            R.id.button_next
    };

    public ViewAnimator mainViewAnimator;
    public View buttonPronunce, showNextButton, addToStudyPlanButton;
    public TextView scoreSavingOptionView, scoreView, topTextView;
    public AppCompatEditText usernameField;
    public LetterSortBouncingBallView letterSortBouncingBallView;
    /**
     * isEnabled is set false during setup and true once showData has put a question on screen.
     * isEnToOther picks which side of each row is the question.
     */
    public boolean isEnabled = true, isEnToOther, isInStudyPlan;
    /**
     * Raw list of String[] rows. Index 0 is the serial, index 2 is the study-plan flag (compared
     * with "1"), and indices 1 and 3 are the two sides of the word pair.
     */
    public List letterSort;

    public LetterSortData letterSortData;
    public DictionaryActivity dictionaryActivity;

    public Drawable nextDrawable, thumbsUpDrawable, addBookmarkDrawable, removeBookmarkDrawable;
    public Typeface toTypeface;
    public float englishFontSize, otherFontSize;

    public int wordType, testTypeID;
    public int currentIndex, successCount = 0, errorCount = 0, correctIndex = 0, gravity;

    /**
     * The serial and word that the study-plan button adds or removes; showData refreshes them for
     * each question.
     */
    public String currentSerial, currentWord;

    public LetterSortViewDynamicController(AbstractTabRootManager tabRootManager, Bundle args) {

        super(tabRootManager, R.layout.letter_sort_layout);

        try {

            // Everything below runs inside one try, so an exception at any step shows the error
            // and skips the rest of the setup.
            dictionaryActivity = (DictionaryActivity) getActivity();

            View view = (View) getView();

            // Stays locked until onDestroy sets the orientation back to SCREEN_ORIENTATION_USER
            // and shows the tab widget again.
            dictionaryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // Lock Orientation
            dictionaryActivity.hideTabWidget();

            dictionaryActivity.setBackgroundResources(view, VIEW_IDS);
            dictionaryActivity.setBackgroundResourcesSmallPadding(view, VIEW_IDS_SMALL_PADDING);
            dictionaryActivity.setTextViewCompoundButtonsAndSeekBarTextAndTintColor(view);


            mainViewAnimator = (ViewAnimator) findViewById(R.id.main_view_flipper);


            // A missing direction flag defaults to English-to-other; the two int keys default to 0
            // when absent.
            isEnToOther = args.getBoolean("KEY_IS_EN_TO_OTHER", true);
            wordType = args.getInt("KEY_WORDS_TYPE");
            testTypeID = args.getInt("KEY_TEST_TYPE_ID");


            currentIndex = 0;
            isInStudyPlan = false;


            usernameField = (AppCompatEditText) findViewById(R.id.username_field);

            scoreSavingOptionView = (TextView) findViewById(R.id.score_showing_view);
            scoreView = (TextView) findViewById(R.id.score_view);
            topTextView = (TextView) findViewById(R.id.top_text_view);

            buttonPronunce = findViewById(R.id.button_pronunce);
            showNextButton = findViewById(R.id.button_next);
            // Hidden until the ball view reports that the current word is finished.
            showNextButton.setVisibility(View.INVISIBLE);
            addToStudyPlanButton = findViewById(R.id.button_add_to_studyplan);

            letterSortBouncingBallView = (LetterSortBouncingBallView) findViewById(R.id.letter_sort_bouncing_ball_view);
            letterSortBouncingBallView.setOnBallTouchListener(new LetterSortBouncingBallView.OnBallTouchListener() {
                @Override
                public void onSuccess() {
                    // Each callback bumps one counter and redraws the score line right away.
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
                        // The index moves on before the bounds check, so the next row is parsed
                        // into letterSortData now but shown only when the next button is pressed.
                        // With 20 rows, finishing index 19 makes currentIndex 20, which is not
                        // below 20, so the button shows the thumbs-up drawable and showNext then
                        // opens the score form.
                        currentIndex += 1;

                        if (currentIndex < letterSort.size()) {

                            String result[] = (String[]) letterSort.get(currentIndex);

                            letterSortData = new LetterSortData();
                            letterSortData.setSerial(result[0]);
                            // The two sides swap with the direction: English-to-other asks index 1
                            // and expects index 3, and the reverse asks index 3 and expects index
                            // 1.
                            letterSortData.setQuestion(isEnToOther ? result[1] : result[3]);
                            letterSortData.setAnswer(isEnToOther ? result[3] : result[1]);
                            letterSortData.setInStudyPlan("1".equals(result[2]));

                            showNextButton.setBackground(nextDrawable);

                        } else {
                            showNextButton.setBackground(thumbsUpDrawable);
                        }
                        showNextButton.setVisibility(View.VISIBLE);


                    } catch (Exception ex) {

                        Utils.show(ex);
                    }
                }
            });


            // Every icon is built as a state-list drawable from the main text colour and the
            // pressed colour, so it matches the activity's theme.
            int colorButtonText = dictionaryActivity.getMainTextColor();
            int colorPressed = dictionaryActivity.getColorButtonImagePressed();

            Drawable pronunceDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_pronounce, colorButtonText, colorPressed);

            nextDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_next, colorButtonText, colorPressed);
            thumbsUpDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.thumbs_up, colorButtonText, colorPressed);

            addBookmarkDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_bookmark_add, colorButtonText, colorPressed);
            removeBookmarkDrawable = DrawableUtils.getStateListDrawableColor(dictionaryActivity, R.drawable.home_bookmark_remove, colorButtonText, colorPressed);


            buttonPronunce.setBackground(pronunceDrawable);
            showNextButton.setBackground(nextDrawable);

            addToStudyPlanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Adding stores the serial, the word and the current time; removing needs
                        // only the serial. If the database call throws, the flag and icon stay as
                        // they were.
                        if (!isInStudyPlan) {
                            dictionaryActivity.getDatabaseAccessor().addToStudyPlan(currentSerial, currentWord, System.currentTimeMillis());
                        } else {
                            dictionaryActivity.getDatabaseAccessor().removeFromStudyPlan(currentSerial);
                        }

                        // The flag is flipped once the database call has succeeded and the
                        // drawable set to match, so the button always shows the action that the
                        // next press will perform.
                        isInStudyPlan = !isInStudyPlan;
                        addToStudyPlanButton.setBackground(isInStudyPlan ? removeBookmarkDrawable : addBookmarkDrawable);

                        // Broadcasts this key through the tab root manager with a null payload, so
                        // other tabs can see that study-plan data changed.
                        getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME",
                                null);

                    } catch (Exception ex) {

                        Utils.show(ex);
                    }
                }
            });

            showNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showNextButton.setVisibility(View.INVISIBLE);
                    showNext();
                }
            });

            // The pronounce button appears only if text-to-speech exists for the question's
            // language: the from-language when the English side is asked, the to-language
            // otherwise. It speaks whatever the top text view currently shows.
            if (isEnToOther) {
                if (dictionaryActivity.getTtsUtils().isFromLanguageTTSAvailable()) {
                    buttonPronunce.setVisibility(View.VISIBLE);
                    buttonPronunce.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
                        public void onClick(View v) {
                            // Availability is checked again at click time in this direction before
                            // speaking.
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

            // Sizes are in pixels. The non-English side also gets the activity's typeface, plus
            // its gravity combined with vertical centring.
            if (isEnToOther) {

                topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
            } else {

                topTextView.setTypeface(toTypeface);
                topTextView.setGravity(gravity | Gravity.CENTER_VERTICAL);
                topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);
            }


            // No question is on screen yet; showData sets this back to true.
            isEnabled = false;

            findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty name brings up an alert and nothing is saved. Any non-empty text
                    // hides the keyboard and starts the save.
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
                public void onClick(View v) {

                    Utils.hideKeyboard(getActivity());
                    // Cancel closes the quiz without storing a score.
                    finish();
                }
            });


            // Starts asynchronously; the rest of the constructor runs while the rows load behind
            // the loading child.
            loadMcqData();

            topTextView.setTextColor(dictionaryActivity.getMainTextColor());
            findViewById(R.id.container_outer_top).setBackgroundResource(R.drawable.bg_rounded_corners_clear_5dp);
            findViewById(R.id.container_inner_top).setBackgroundResource(R.drawable.shadow_inner_clear_background);

            // Starts the redraw loop that mRepeatRunnable keeps reposting.
            mRepeatHandler = new Handler();
            mRepeatHandler.postDelayed(mRepeatRunnable, 20L);
        } catch (Exception e) {

            Utils.show(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Hides any keyboard left open from the name field when the tab comes back.
            Utils.hideKeyboard(getActivity());
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * Shows the loading child, then reads the question count (default 20) and asks the database
     * for that many rows of wordType. The quiz starts only when at least that many rows come back;
     * then row 0 is parsed and shown along with the score. Otherwise showNoSufficientData explains
     * why and closes the quiz.
     */
    private void loadMcqData() {

        new MyAsyncTask() {

            public boolean hasSufficientData;

            @Override
            public void onPreExecute() {

                try {
                    mainViewAnimator.setDisplayedChild(0);
                } catch (Exception ex) {

                    Utils.show(ex);
                }
            }

            @Override
            public void doInBackground() {

                try {
                    currentIndex = 0;

                    hasSufficientData = false;

                    int numberOfQuestionsInTest = getSharedPreferences().getInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 20);

                    letterSort = dictionaryActivity.getDatabaseAccessor().getLetterSortData(wordType, numberOfQuestionsInTest);
                    // Example: with the count set to 20 and only 15 rows returned, this is false,
                    // onPostExecute calls showNoSufficientData, and the quiz never appears.
                    hasSufficientData = letterSort.size() >= numberOfQuestionsInTest;
                    if (hasSufficientData) {

                        String result[] = (String[]) letterSort.get(currentIndex);

                        letterSortData = new LetterSortData();
                        letterSortData.setSerial(result[0]);
                        letterSortData.setQuestion(isEnToOther ? result[1] : result[3]);
                        letterSortData.setAnswer(isEnToOther ? result[3] : result[1]);
                        letterSortData.setInStudyPlan("1".equals(result[2]));
                    }
                } catch (Exception ex) {

                    Utils.show(ex);
                }
            }

            @Override
            public void onPostExecute() {

                try {
                    if (hasSufficientData) {

                        mainViewAnimator.setDisplayedChild(1);

                        showScore();
                        showData();
                    } else {

                        showNoSufficientData();
                    }
                } catch (Exception ex) {

                    Utils.show(ex);
                }
            }
        }.start();
    }

    /**
     * In both directions the top text shows the question and the ball view gets the answer.
     * currentWord takes the question or the answer so that it is always index 1 of the row, the
     * side the study-plan button stores.
     */
    private void showData() {

        try {

            correctIndex = 0;

            currentSerial = letterSortData.getSerial();

            if (isEnToOther) {

                currentWord = letterSortData.getQuestion();

                topTextView.setText(letterSortData.getQuestion());

                letterSortBouncingBallView.setInfo(dictionaryActivity, letterSortData.getAnswer());
            } else {

                currentWord = letterSortData.getAnswer();

                topTextView.setText(letterSortData.getQuestion());

                letterSortBouncingBallView.setInfo(dictionaryActivity, letterSortData.getAnswer());
            }

            // The bookmark icon starts from the row's stored flag, so a word already in the study
            // plan offers removal.
            isInStudyPlan = letterSortData.isInStudyPlan();

            addToStudyPlanButton.setBackground(isInStudyPlan ? removeBookmarkDrawable : addBookmarkDrawable);

            isEnabled = true;
        } catch (Exception ex) {

            Utils.show(ex);
        }
    }

    /**
     * Depends on onFinished having already moved currentIndex forward and filled letterSortData;
     * this method only decides whether to show that row or end the quiz.
     */
    private void showNext() {

        try {

            showNextButton.setVisibility(View.INVISIBLE);

            if (currentIndex < letterSort.size()) {

                showData();
            } else {

                showScoreSavingOption();
            }
        } catch (Exception ex) {

            Utils.show(ex);
        }
    }

    private void showScore() {

        try {

            // Example: 3 successes and 12 errors give "03   12". The spans at 0–2 and 5–7 colour
            // the two zero-padded counts green and red, with three spaces between them.
            String score = String.format("%02d   %02d", successCount, errorCount);

            Spannable sp = new SpannableString(score);

            sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_green), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_red), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            scoreView.setText(sp);
        } catch (Exception ex) {

            Utils.show(ex);
        }
    }

    private void showScoreSavingOption() {

        try {
            // Pre-fills the name saved last time, or an empty field if none was stored.
            String lastSavedWithName = getSharedPreferences().getString("KEY_USERNAME", "");
            usernameField.setText(lastSavedWithName);

            // Integer percentage of correct answers: 15 successes and 5 errors give 1500 / 20 =
            // 75.
            String scoreText = String.format(getString(R.string.message_your_score), (successCount * 100) / (successCount + errorCount));
            scoreSavingOptionView.setText(scoreText);

            mainViewAnimator.setDisplayedChild(2);
        } catch (Exception ex) {
            Utils.show(ex);
        }
    }

    /**
     * wordType 2 or 4 gets the study-plan message and 3 or 5 the history message; any other type
     * leaves the message empty. Pressing OK closes the quiz either way.
     */
    public void showNoSufficientData() {

        String errorMessage = "";

        switch (wordType) {

            case 2:
            case 4:

                errorMessage = getString(R.string.message_please_add_more_words_in_studyplan);
                break;
            case 3:
            case 5:

                errorMessage = getString(R.string.message_no_sufficient_words_in_history);
                break;
        }
        Utils.showAlertMessage(dictionaryActivity, errorMessage, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Reads the name on the UI thread before the background step. The write stores the same
     * integer percentage as the score form, with testTypeID and the current time. isSaved becomes
     * true only after saveScore returns without throwing.
     */
    private void saveScore() {

        new MyAsyncTask() {

            public String userName;
            public boolean isSaved;

            @Override
            public void onPreExecute() {

                try {

                    mainViewAnimator.setDisplayedChild(0);

                    userName = usernameField.getText().toString();
                } catch (Exception ex) {

                    Utils.show(ex);
                }
            }

            @Override
            public void doInBackground() {

                try {

                    dictionaryActivity.getDatabaseAccessor().saveScore(userName, ((successCount * 100) / (successCount + errorCount)), testTypeID, System.currentTimeMillis());
                    isSaved = true;
                } catch (Exception ex) {

                    Utils.show(ex);
                }
            }

            @Override
            public void onPostExecute() {

                try {

                    // A failed write shows the saving form again instead of "saved".
                    if (!isSaved) {
                        // Child 2 still holds the name and score, so the user can try saving again
                        // or cancel.
                        mainViewAnimator.setDisplayedChild(2);
                        return;
                    }
                    // showScoreSavingOption pre-fills this name the next time.
                    getSharedPreferences().edit().putString("KEY_USERNAME", userName).commit();
                    // The quiz closes first, then the "saved" alert is shown through the activity.
                    finish();
                    Utils.showAlertMessage(getActivity(), getString(R.string.saved));
                } catch (Exception ex) {

                    Utils.show(ex);
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {

        try {

            // The activity may already be gone at this point, so orientation and the tab widget
            // are restored only if it is still attached.
            DictionaryActivity dictionaryActivity = (DictionaryActivity) getActivity();
            if (dictionaryActivity != null) {
                dictionaryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER); // Unlock Orientation
                dictionaryActivity.showTabWidget();
            }
            // Stops the 20 ms redraw loop; without this the runnable would keep reposting after
            // the view is gone.
            mRepeatHandler.removeCallbacks(mRepeatRunnable);

        } catch (Exception ex) {

            Utils.show(ex);
        }
        // Called outside the try, so the parent's cleanup still runs if the steps above throw.
        super.onDestroy();
    }

    /**
     * Created in the constructor; it runs mRepeatRunnable on the thread that built this
     * controller.
     */
    public Handler mRepeatHandler;
    // Redraws the bouncing ball view every 20 ms
    public Runnable mRepeatRunnable = new Runnable() {

        @Override
        public void run() {

            // Guards against the field being null, for example if setup failed before the ball
            // view was found.
            if (letterSortBouncingBallView != null) {
                letterSortBouncingBallView.invalidate();
            }

            // Reposts itself, so the loop runs until onDestroy removes the pending callback.
            mRepeatHandler.postDelayed(mRepeatRunnable, 20L);
        }
    };
}
