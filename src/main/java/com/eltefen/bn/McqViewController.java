/*
 * A multiple-choice vocabulary quiz screen inside a tab container. The constructor wires the
 * views, fonts and listeners, works out a score-table test type, and then calls loadMcqData, which
 * fetches the question ids in the background and shows the first question. Each answer goes from
 * onCheckedChanged to optionPressed, which colours the options, updates the score, prefetches the
 * next question off the main thread and enables the next button. showNext then either renders that
 * prefetched question or opens the score-saving page. currentIndex, mcqIds, mcqData and the two
 * counters are shared between the UI thread and AsyncTask background work, and isEnabled gates
 * answer input.
 */
package com.eltefen.bn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.bd.McqData;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers reach this class through onCheckedChanged, because the constructor registers it as the
 * checked-change listener of all four option boxes.
 */
public class McqViewController extends AbstractViewController implements OnClickListener, OnCheckedChangeListener {

    /**
     * Word-source values read from KEY_WORDS_TYPE; any value other than 2 or 3 is treated like all
     * words when testType is chosen.
     */
    public static final int TYPE_ALL_WORDS = 1;
    public static final int TYPE_STUDYPLAN_WORDS = 2;
    public static final int TYPE_HISTORY_WORDS = 3;

    /**
     * Bundle keys read by the constructor; a missing KEY_IS_EN_TO_OTHER defaults to
     * English-to-other.
     */
    public static final String KEY_IS_EN_TO_OTHER = "KEY_IS_EN_TO_OTHER";
    public static final String KEY_WORDS_TYPE = "KEY_WORDS_TYPE";

    private View v;
    private int defaultColor;
    private int correctColor;
    private int errorColor;
    private ViewAnimator mainViewAnimator;

    /**
     * True only while a question is shown and unanswered: showData sets it last, and optionPressed
     * clears it first, so further check events cannot score the same question twice.
     */
    private boolean isEnabled = true;
    private boolean isEnToOther;
    private int wordType;
    private boolean isOtherLanguageTTSAvailable;

    /**
     * Running counters shown by showScore and turned into a percentage on the score-saving page
     * and when saving.
     */
    private int successCount = 0;
    private int errorCount = 0;
    /**
     * Holds the three wrong answers plus the correct one inserted at correctIndex, so after
     * showData it always has four entries in on-screen order.
     */
    private List<String> answers = new ArrayList<String>();

    /**
     * Position, from 0 to 3, of the correct answer among the four option boxes.
     */
    private int correctIndex = 0;

    private EditText usernameField;

    /**
     * Produces a two-digit success count, three spaces and a two-digit error count; for example 7
     * and 3 give "07   03". The span offsets in showScore (0 to 2 and 5 to 7) assume both counts
     * stay below 100.
     */
    private static final String SCORE_FORMAT = "%02d   %02d";
    private TextView scoreSavingOptionView;
    private TextView scoreView;
    private TextView topTextView;

    private Button buttonPronunce;
    private Button showNextButton;

    private CheckBox mcq1;
    private CheckBox mcq2;
    private CheckBox mcq3;
    private CheckBox mcq4;

    /**
     * Index into mcqIds of the question that mcqData holds; optionPressed advances it before the
     * next question is displayed.
     */
    private int currentIndex;
    private List<String[]> mcqIds;
    private McqData mcqData;

    private int gravity;
    private Typeface typeface;
    private float englishFontSize;
    private float otherFontSize;

    // 0=All Words(EN_TO_OTHER)
    // 1=All Words(OTHER_TO_EN)
    // 2=Studyplan Words(EN_TO_OTHER)
    // 3=Studyplan Words(OTHER_TO_EN)
    // 4=History(EN_TO_OTHER)
    // 5=History(OTHER_TO_EN)
    private int testType;

    /**
     * Any exception during setup is caught and printed, leaving the later views unwired; a null
     * bundle, for instance, would stop setup before the options are found.
     */
    public McqViewController(AbstractTabRootManager tabGroup, Bundle bundle) {
        super(tabGroup, R.layout.mcq_mode);

        try {
            v = getView();
            // Portrait lock and hidden tab widget are undone in onDestroy.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((DictionaryActivity) getActivity()).hideTabWidget();
            defaultColor = getActivity().getResources().getColor(R.color.ava_color_14);
            correctColor = getActivity().getResources().getColor(R.color.color_score_green);
            errorColor = getActivity().getResources().getColor(R.color.color_score_red);

            mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);

            isEnToOther = bundle.getBoolean(KEY_IS_EN_TO_OTHER, true);
            wordType = bundle.getInt(KEY_WORDS_TYPE);

            isOtherLanguageTTSAvailable = ((DictionaryActivity) getActivity()).isOtherLanguageTTSAvailable();
            currentIndex = 0;

            usernameField = (EditText) v.findViewById(R.id.username_field);
            scoreSavingOptionView = (TextView) v.findViewById(R.id.score_showing_view);
            scoreView = (TextView) v.findViewById(R.id.score_view);
            topTextView = (TextView) v.findViewById(R.id.top_text_view);

            buttonPronunce = (Button) v.findViewById(R.id.button_pronunce);
            showNextButton = (Button) v.findViewById(R.id.button_next);

            // Stays disabled until optionPressed has finished loading the next question, so
            // showNext never runs ahead of the prefetch.
            showNextButton.setEnabled(false);
            showNextButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showNext();
                }
            });

            // Pronunciation is offered when the question side is English, or when speech for the
            // other language is available; speak receives the question text and the direction
            // flag.
            if (isEnToOther || isOtherLanguageTTSAvailable) {
                buttonPronunce.setVisibility(View.VISIBLE);
                buttonPronunce.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((DictionaryActivity) getActivity()).speak(topTextView.getText().toString(), isEnToOther);
                    }
                });
            } else {
                buttonPronunce.setVisibility(View.GONE);
            }

            mcq1 = (CheckBox) v.findViewById(R.id.option_one);
            mcq2 = (CheckBox) v.findViewById(R.id.option_two);
            mcq3 = (CheckBox) v.findViewById(R.id.option_three);
            mcq4 = (CheckBox) v.findViewById(R.id.option_four);

            mcq1.setOnCheckedChangeListener(this);
            mcq2.setOnCheckedChangeListener(this);
            mcq3.setOnCheckedChangeListener(this);
            mcq4.setOnCheckedChangeListener(this);

            typeface = ((DictionaryActivity) getActivity()).getTypeFace();
            gravity = ((DictionaryActivity) getActivity()).getGravity();
            englishFontSize = ((DictionaryActivity) getActivity()).getEnglishFontSize();
            otherFontSize = ((DictionaryActivity) getActivity()).getOtherFontSize();

            // In English-to-other mode the question is English and the options use the
            // other-language typeface, size and gravity; the else branch applies those settings to
            // the question instead.
            if (isEnToOther) {
                mcq1.setTypeface(typeface);
                mcq2.setTypeface(typeface);
                mcq3.setTypeface(typeface);
                mcq4.setTypeface(typeface);

                topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);

                mcq1.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);
                mcq2.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);
                mcq3.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);
                mcq4.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);

                mcq1.setGravity(gravity | Gravity.CENTER_VERTICAL);
                mcq2.setGravity(gravity | Gravity.CENTER_VERTICAL);
                mcq3.setGravity(gravity | Gravity.CENTER_VERTICAL);
                mcq4.setGravity(gravity | Gravity.CENTER_VERTICAL);

                // The extra line spacing is 0.4 times the current paint text size, so it must
                // follow setTextSize; for example, 40px text gives 16px of added spacing.
                if (getActivity().getPackageName().endsWith(".bn")) {
                    float spacingMult = 0.4f * mcq1.getPaint().getTextSize();
                    mcq1.setLineSpacing(spacingMult, 1.0f);
                    mcq2.setLineSpacing(spacingMult, 1.0f);
                    mcq3.setLineSpacing(spacingMult, 1.0f);
                    mcq4.setLineSpacing(spacingMult, 1.0f);
                }

                // Maps the word source and direction to the score-table code listed on the field,
                // for example study-plan words in English-to-other mode give 2.
                if (wordType == TYPE_STUDYPLAN_WORDS) {
                    testType = 2;
                } else if (wordType == TYPE_HISTORY_WORDS) {
                    testType = 4;
                } else {
                    testType = 0;
                }
            } else {
                topTextView.setTypeface(typeface);
                topTextView.setGravity(gravity | Gravity.CENTER_VERTICAL);
                topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherFontSize);

                mcq1.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
                mcq2.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
                mcq3.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);
                mcq4.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishFontSize);

                if (getActivity().getPackageName().endsWith(".bn")) {
                    float spacingMult = 0.4f * topTextView.getPaint().getTextSize();
                    topTextView.setLineSpacing(spacingMult, 1.0f);
                }

                // Same mapping for the reverse direction, for example history words give 5.
                if (wordType == TYPE_STUDYPLAN_WORDS) {
                    testType = 3;
                } else if (wordType == TYPE_HISTORY_WORDS) {
                    testType = 5;
                } else {
                    testType = 1;
                }
            }

            // Answers are ignored until showData has filled the options.
            isEnabled = false;
            v.findViewById(R.id.button_save).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // An empty name shows an alert and keeps the form open; otherwise the keyboard
                    // is hidden and saving starts.
                    if (usernameField.getText().toString().length() > 0) {
                        Utils.hideKeyboard(getActivity());
                        saveScore();
                    } else {
                        Utils.showAlertMessage(getActivity(), null, getString(R.string.message_please_enter_your_name));
                    }
                }
            });

            v.findViewById(R.id.button_cancel).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.hideKeyboard(getActivity());
                    finish();
                }
            });

            // Called last, so every view and listener it touches is already set up.
            loadMcqData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            Utils.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows child 0 while loading, then either the quiz page with the first question or the
     * insufficient-data dialog.
     */
    private void loadMcqData() {
        new AsyncTask<String, String, String>() {

            private boolean hasSufficientData;

            @Override
            protected void onPreExecute() {
                try {
                    mainViewAnimator.setDisplayedChild(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    // Resets the position and the flag before the query, so a failed query leaves
                    // hasSufficientData false and leads to the dialog.
                    currentIndex = 0;
                    hasSufficientData = false;

                    // The question count comes from preferences and defaults to 20.
                    int numberOfQuestions = getSharedPreferences().getInt(
                            "KEY_NUMBER_OF_QUESTIONS_IN_TEST", 20);
                    mcqIds = DatabaseAccessor.getMcqData(wordType, numberOfQuestions);
                    // Fewer ids than requested counts as insufficient; for example, 15 ids for 20
                    // questions ends the test before it starts.
                    hasSufficientData = mcqIds.size() >= numberOfQuestions;
                    if (hasSufficientData) {
                        // Prefetches the first question here, so onPostExecute can render it on
                        // the UI thread without a database call.
                        mcqData = DatabaseAccessor.getMcqData(mcqIds.get(currentIndex), isEnToOther, wordType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // Switches to the quiz page, draws the initial "00   00" score, then fills the
                    // first question.
                    if (hasSufficientData) {
                        mainViewAnimator.setDisplayedChild(1);
                        showScore();
                        showData();
                    } else {
                        showNoSufficientData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Renders the question already loaded into mcqData for currentIndex and resets the four
     * options to unchecked, enabled and default colour.
     */
    private void showData() {
        try {
            // Math.random() is below 1, so the cast gives 0, 1, 2 or 3.
            correctIndex = (int) (Math.random() * 4);
            answers.clear();
            // Unchecking fires onCheckedChanged with isChecked false, which that listener ignores.
            mcq1.setChecked(false);
            mcq2.setChecked(false);
            mcq3.setChecked(false);
            mcq4.setChecked(false);
            mcq1.setEnabled(true);
            mcq2.setEnabled(true);
            mcq3.setEnabled(true);
            mcq4.setEnabled(true);
            mcq1.setTextColor(defaultColor);
            mcq2.setTextColor(defaultColor);
            mcq3.setTextColor(defaultColor);
            mcq4.setTextColor(defaultColor);

            answers.add(mcqData.getWrongAnswer1());
            answers.add(mcqData.getWrongAnswer2());
            answers.add(mcqData.getWrongAnswer3());
            // Inserting shifts the wrong answers that follow; for example, correctIndex 1 gives
            // [wrong1, answer, wrong2, wrong3].
            answers.add(correctIndex, mcqData.getAnswer());

            // getFormattedString is applied to whichever side holds the other language: the
            // options in this branch, the question in the else branch.
            if (isEnToOther) {
                topTextView.setText(mcqData.getQuestion());
                mcq1.setText(((DictionaryActivity) getActivity()).getFormattedString(answers.get(0)));
                mcq2.setText(((DictionaryActivity) getActivity()).getFormattedString(answers.get(1)));
                mcq3.setText(((DictionaryActivity) getActivity()).getFormattedString(answers.get(2)));
                mcq4.setText(((DictionaryActivity) getActivity()).getFormattedString(answers.get(3)));
            } else {
                topTextView.setText(((DictionaryActivity) getActivity()).getFormattedString(mcqData.getQuestion()));
                mcq1.setText(answers.get(0));
                mcq2.setText(answers.get(1));
                mcq3.setText(answers.get(2));
                mcq4.setText(answers.get(3));
            }

            // Enabled only after all four options have their text.
            isEnabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grades the chosen option on the UI thread, loads the following question in the background,
     * then enables the next button.
     */
    private void optionPressed(final int index) {
        try {
            new AsyncTask<String, String, String>() {

                @Override
                protected void onPreExecute() {
                    try {
                        // The correct option is always coloured green; a wrong choice is also
                        // coloured red and counted as an error.
                        isEnabled = false;
                        switch (correctIndex) {
                        case 0:
                            mcq1.setTextColor(correctColor);
                            break;
                        case 1:
                            mcq2.setTextColor(correctColor);
                            break;
                        case 2:
                            mcq3.setTextColor(correctColor);
                            break;
                        case 3:
                            mcq4.setTextColor(correctColor);
                            break;
                        default:
                            break;
                        }
                        if (correctIndex == index) {
                            successCount++;
                        } else {
                            errorCount++;
                            switch (index) {
                            case 0:
                                mcq1.setTextColor(errorColor);
                                break;
                            case 1:
                                mcq2.setTextColor(errorColor);
                                break;
                            case 2:
                                mcq3.setTextColor(errorColor);
                                break;
                            case 3:
                                mcq4.setTextColor(errorColor);
                                break;
                            default:
                                break;
                            }
                        }
                        showScore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        // After the last answer currentIndex equals mcqIds.size(), so nothing is
                        // fetched and showNext moves to the score page.
                        currentIndex++;
                        if (currentIndex < mcqIds.size()) {
                            mcqData = DatabaseAccessor.getMcqData(mcqIds.get(currentIndex), isEnToOther, wordType);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // The label becomes "ok" when no question remains, matching the branch
                        // showNext will take.
                        if (currentIndex < mcqIds.size()) {
                            showNextButton.setText(getString(R.string.next));
                        } else {
                            showNextButton.setText(getString(R.string.ok));
                        }
                        showNextButton.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * currentIndex was already advanced by optionPressed; for example, after the 20th of 20
     * answers it is 20, so the score-saving page opens.
     */
    private void showNext() {
        try {
            showNextButton.setEnabled(false);

            if (currentIndex < mcqIds.size()) {
                showData();
            } else {
                showScoreSavingOption();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colours the success digits green and the error digits red within the formatted score text.
     */
    private void showScore() {
        try {
            String scoreText = String.format(SCORE_FORMAT, successCount, errorCount);
            Spannable span = new SpannableString(scoreText);
            span.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_green), 0, 2,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new TextAppearanceSpan(getActivity(), R.style.text_view_span_red), 5, 7,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scoreView.setText(span);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefills the last saved name and shows the integer percentage on page 2.
     */
    private void showScoreSavingOption() {
        try {
            String userName = getSharedPreferences().getString("KEY_USERNAME", "");
            usernameField.setText(userName);

            // Integer division truncates; for example, 2 correct out of 3 gives 66. At least one
            // answer has been counted before this page is reached.
            String scoreText = String.format(getString(R.string.message_your_score), Integer.toString(successCount
                    * 100 / (successCount + errorCount)));
            scoreSavingOptionView.setText(scoreText);

            mainViewAnimator.setDisplayedChild(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the study-plan and history sources have a message; for the all-words source the dialog
     * shows an empty message.
     */
    public void showNoSufficientData() {
        String meaage = "";
        if (wordType == McqViewController.TYPE_STUDYPLAN_WORDS) {
            meaage = getString(R.string.message_please_add_more_words_in_studyplan);
        } else if (wordType == McqViewController.TYPE_HISTORY_WORDS) {
            meaage = getString(R.string.message_no_sufficient_words_in_history);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be cancelled, so its OK button, which closes this screen, is the only
        // way out.
        builder.setMessage(meaage).setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows the loading page, stores the score in the background, then remembers the name and
     * closes the screen.
     */
    private void saveScore() {
        new AsyncTask<String, String, String>() {

            private String userName;

            @Override
            protected void onPreExecute() {
                try {
                    mainViewAnimator.setDisplayedChild(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    userName = usernameField.getText().toString();
                    // Saves the same truncated percentage shown on the score page, with testType
                    // and the current time in milliseconds.
                    DatabaseAccessor.saveScore(userName, successCount * 100 / (successCount + errorCount), testType,
                            System.currentTimeMillis());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // Stores the name so that showScoreSavingOption can prefill it next time.
                    getSharedPreferences().edit().putString("KEY_USERNAME", userName).commit();
                    finish();
                    Utils.showAlertMessage(getActivity(), null, getString(R.string.saved));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Restores user-controlled orientation and the tab widget before the parent teardown; the null
     * check covers a screen that is no longer attached to an activity.
     */
    public void onDestroy() {
        try {
            DictionaryActivity da = (DictionaryActivity) getActivity();
            if (da != null) {
                da.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                da.showTabWidget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // Reacts only to a new check while a question is live, and disables all four options
            // at once so no second choice can be made.
            if (isEnabled && isChecked) {
                mcq1.setEnabled(false);
                mcq2.setEnabled(false);
                mcq3.setEnabled(false);
                mcq4.setEnabled(false);
                // Maps the option box id to its position, which is compared with correctIndex.
                switch (buttonView.getId()) {
                case R.id.option_one:
                    optionPressed(0);
                    break;
                case R.id.option_two:
                    optionPressed(1);
                    break;
                case R.id.option_three:
                    optionPressed(2);
                    break;
                case R.id.option_four:
                    optionPressed(3);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Uses the same id-to-position mapping, gated only by isEnabled; unlike onCheckedChanged,
        // it does not disable the option boxes.
        if (isEnabled) {
            switch (v.getId()) {
            case R.id.option_one:
                optionPressed(0);
                break;
            case R.id.option_two:
                optionPressed(1);
                break;
            case R.id.option_three:
                optionPressed(2);
                break;
            case R.id.option_four:
                optionPressed(3);
                break;
            default:
                break;
            }
        }
    }
}
