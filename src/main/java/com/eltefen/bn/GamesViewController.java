/*
 * Builds the games tab: six multiple-choice quiz buttons and a scores button, with labels that
 * carry a language code taken from the app's package name. The constructor finds each button,
 * formats its label and attaches a listener. Each quiz listener passes a direction flag and a
 * word-set type to startMcq. startMcq packs both into a Bundle and pushes a McqViewController onto
 * the tab stack, while the scores button pushes a ScoreListViewController. All setup runs in one
 * try block, so a failure part way through leaves the later buttons without labels or listeners.
 */
package com.eltefen.bn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.pelnenex.util.DevConstant;

public class GamesViewController extends AbstractViewController {
    private View v;
    private boolean hasPurchaseOption;
    private Button buttonMcqEnToOtherAllWords;
    private Button buttonMcqOtherToEnAllWords;
    
    private Button buttonMcqEnToOtherStudyPlanWords;
    private Button buttonMcqOtherToEnStudyPlanWords;
    
    private Button buttonMcqEnToOtherHistoryWords;
    private Button buttonMcqOtherToEnHistiryWords;
    
    private Button buttonScores;
    
    private String languageCode;
    
    
    public GamesViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.layout_tab_3_screen_1);
        
        try {
            v = getView();
            // True when DevConstant returns a non-null value for this activity, and false when it
            // returns null.
            hasPurchaseOption = DevConstant.getBase64EncodedPublicKey(getActivity()) != null;
            
            buttonMcqEnToOtherAllWords = v.findViewById(R.id.button_mcq_en_to_other);
            buttonMcqOtherToEnAllWords = v.findViewById(R.id.button_mcq_other_to_en);
            
            buttonMcqEnToOtherStudyPlanWords = v.findViewById(R.id.button_mcq_en_to_other_only_studyplan);
            buttonMcqOtherToEnStudyPlanWords = v.findViewById(R.id.button_mcq_other_to_en_only_studyplan);
            
            buttonMcqEnToOtherHistoryWords = v.findViewById(R.id.button_mcq_en_to_other_only_history);
            buttonMcqOtherToEnHistiryWords = v.findViewById(R.id.button_mcq_other_to_en_only_history);
            
            buttonScores = v.findViewById(R.id.button_score);
            
            String packageName = getActivity().getPackageName();
            
            // The last two characters of the package name become the language label, e.g.
            // "com.eltefen.bn" gives "BN". A package name shorter than two characters would
            // throw, and the catch below would leave every button unlabelled and without a
            // listener.
            languageCode = packageName.substring(packageName.length() - 2,packageName.length()).toUpperCase();
            
            // Each label resource is used as a String.format pattern with the language code as its
            // only argument, so a placeholder in the pattern is filled with a value such as "BN".
            buttonMcqEnToOtherAllWords.setText(String.format(getString(R.string.mcq_en_other), languageCode));
            buttonMcqOtherToEnAllWords.setText(String.format(getString(R.string.mcq_other_en), languageCode));
            buttonMcqEnToOtherStudyPlanWords.setText(String.format(getString(R.string.mcq_en_other_studyplan), languageCode));
            buttonMcqOtherToEnStudyPlanWords.setText(String.format(getString(R.string.mcq_other_en_studyplan), languageCode));
            buttonMcqEnToOtherHistoryWords.setText(String.format(getString(R.string.mcq_en_other_history), languageCode));
            buttonMcqOtherToEnHistiryWords.setText(String.format(getString(R.string.mcq_other_en_history), languageCode));
            
            // The flag means English to the other language when true and the reverse when false;
            // across the three word sets, the six buttons cover every pairing of direction and
            // set.
            buttonMcqEnToOtherAllWords.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startMcq(true, McqViewController.TYPE_ALL_WORDS);
                }
            });
            
            buttonMcqOtherToEnAllWords.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startMcq(false, McqViewController.TYPE_ALL_WORDS);
                }
            });
            
            buttonMcqEnToOtherStudyPlanWords.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startMcq(true, McqViewController.TYPE_STUDYPLAN_WORDS);
                }
            });
            
            buttonMcqOtherToEnStudyPlanWords.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startMcq(false, McqViewController.TYPE_STUDYPLAN_WORDS);
                }
            });
            
            buttonMcqEnToOtherHistoryWords.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startMcq(true, McqViewController.TYPE_HISTORY_WORDS);
                }
            });
            
            buttonMcqOtherToEnHistiryWords.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    startMcq(false, McqViewController.TYPE_HISTORY_WORDS);
                }
            });
            
            // Pushes onto the same tab stack as the quiz screens, so going back returns to this
            // screen.
            buttonScores.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    pushViewController(new ScoreListViewController(getTabRootManager()));
                }
            });
            
        }
        catch (Exception e) {
            // The exception is only printed, and the screen still shows; buttons wired before the
            // failure work, and the rest stay inert.
            e.printStackTrace();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        try {
            // Runs on every return to this screen, so a keyboard left open by another screen is
            // closed.
            Utils.hideKeyboard(getActivity());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Both values reach the quiz screen only through the Bundle, under McqViewController's key
     * constants, so the value types used here (boolean and int) must stay as they are.
     */
    private void startMcq(boolean isEnToOther, int wordType) {
        try {
            Bundle args = new Bundle();
            
            args.putBoolean(McqViewController.KEY_IS_EN_TO_OTHER, isEnToOther);
            args.putInt(McqViewController.KEY_WORDS_TYPE, wordType);
            //1: all words
            //2: study plan words
            //3: history words
            
            pushViewController(new McqViewController(getTabRootManager(), args));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shows a dialog that cannot be cancelled; Yes casts the activity to DictionaryActivity and
     * requests the "removeads" purchase, and No only closes the dialog.
     */
    private void removeAds() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setMessage(getString(R.string.message_upgrade_premium_on_premium_feature_tapped)).setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                ((DictionaryActivity)getActivity()).requestPurchase("removeads");
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            }
        });
        
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
