/*
 * Lets the user add an English word with a meaning to the local dictionary, or replace the meaning
 * of a word already stored. The constructor wires the views and styles the three radio buttons
 * with the activity's typeface, gravity and font size. save validates the input and looks the word
 * up through DatabaseAccessor. It then either writes at once or flips the ViewAnimator to child 1,
 * where the user picks between candidate meanings. Each write is followed by submitToServer, which
 * posts the word in the background when the device is online.
 */
package com.eltefen.bn;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;
import com.zalnotor.utils.HttpUtils;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public class AddWordsViewController extends AbstractViewController { 
	/**
	 * The match uses find, so a single character other than a Latin letter, space or hyphen
	 * rejects the word. For example, "ice-cream" passes and "ice2" is rejected.
	 */
	private final Pattern pEng = Pattern.compile("[^A-Za-z \\-]");
	/**
	 * A single Latin letter, or a digit 1 to 9, anywhere in the meaning is enough to match.
	 */
	private final Pattern pOther = Pattern.compile("[A-Za-z1-9]");
	private View v;
    private ViewAnimator mainViewAnimator;
    private TextView messageView;
    private EditText englishEditText;
    private EditText meaningEditText;
    private TextView englishWordView;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private Button updateConfirmButton;
    private Button updateCancelButton;
	private int gravity = Gravity.LEFT;
	private Typeface typeface;
	/**
	 * Read once in the constructor. When true, save accepts Latin letters and digits in the
	 * meaning even where English words are not supported.
	 */
	private boolean isCharsetSimilarToEnglish;

    public AddWordsViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.add_words);
        try {
            v = getView();
            mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
            messageView = (TextView) v.findViewById(R.id.message_view);
            englishEditText = (EditText) v.findViewById(R.id.english_word_field);
            meaningEditText = (EditText) v.findViewById(R.id.meaning_field);
            englishWordView = (TextView) v.findViewById(R.id.english_word_view);
            radioButton1 = (RadioButton) v.findViewById(R.id.meaning_1);
            radioButton2 = (RadioButton) v.findViewById(R.id.meaning_2);
            radioButton3 = (RadioButton) v.findViewById(R.id.meaning_3);
            updateConfirmButton = (Button) v.findViewById(R.id.button_update_confirm);
            updateCancelButton = (Button) v.findViewById(R.id.button_update_cancel);
            String message = String.format(getString(R.string.writing_supported), getString(R.string.language_name));
            messageView.setText(message);
            // Child 0 is the entry form and child 1 is the panel for choosing between meanings.
            mainViewAnimator.setDisplayedChild(0);
            
            typeface=((DictionaryActivity)getActivity()).getTypeFace();
            gravity = ((DictionaryActivity)getActivity()).getGravity();
            
        	radioButton1.setTypeface(typeface);
        	radioButton1.setGravity(gravity);
        	radioButton1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getOtherFontSize());
            
        	radioButton2.setTypeface(typeface);
        	radioButton2.setGravity(gravity);
        	radioButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getOtherFontSize());
            
        	radioButton3.setTypeface(typeface);
        	radioButton3.setGravity(gravity);
        	radioButton3.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getOtherFontSize());
            
            isCharsetSimilarToEnglish = ((DictionaryActivity)getActivity()).isCharsetSimilarToEnglish();

            v.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    try {
                        englishEditText.setText("");
                        meaningEditText.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            v.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    try {
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            v.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    try {
                        save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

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

    @Override
    public boolean onBackPressed() {
        try {
		    // On the choice panel, Back returns to the entry form and consumes the press by
		    // returning true. On the form, or if anything throws, the base class handles it.
		    if(mainViewAnimator.getDisplayedChild()>=1){
		        mainViewAnimator.setDisplayedChild(0);        
		    }else{        
		        return super.onBackPressed();
		    }
        } catch (Exception e) {
            e.printStackTrace();
            return super.onBackPressed();
        }
        return true;
    }
    private void save(){
    	try {
    		// Becomes false for package names ending in .bn, .ar or .hi. Only in that case is the
    		// meaning checked for Latin letters and digits.
    		boolean isEnglishWordSupported = true;
			String packageName = getActivity().getPackageName();
			if(packageName.endsWith(".bn") 
				|| packageName.endsWith(".ar")
				|| packageName.endsWith(".hi")
			){
				isEnglishWordSupported = false;
			}
	    	final String englishText = englishEditText.getText().toString();
	    	final String meaning = meaningEditText.getText().toString();
	    	// formatInput is computed before validation because comparing it with the raw meaning
	    	// decides whether the user must choose a version.
	    	final String formattedMeaning = ((DictionaryActivity)getActivity()).formatInput(meaning);
	        // Both fields must be non-empty. Otherwise an alert asks for both and nothing is
	        // saved.
	        if(englishText.length() > 0 && meaning.length() > 0){
	        	if(pEng.matcher(englishText).find()){
	        		Utils.showAlertMessage(getActivity(), null, getString(R.string.message_not_a_vaid_format_english_word));
	        	}else if(!isEnglishWordSupported && pOther.matcher(meaning).find() && !isCharsetSimilarToEnglish){
	        		Utils.showAlertMessage(getActivity(), null, getString(R.string.message_meaning_can_not_contain_english_letter));
	        	}else{
		            // findWord returns null when the word is not stored. Otherwise wordInfo[0] is
		            // the key passed to updateWordMeaning, and wordInfo[2] is shown as the current
		            // meaning.
		            final String[] wordInfo = DatabaseAccessor.findWord(englishText);
		            if(wordInfo == null){
		                // If formatting leaves the meaning unchanged there is nothing to choose,
		                // so the meaning is stored, submitted and confirmed at once.
		                if(meaning.equals(formattedMeaning)){
		                	DatabaseAccessor.addWord(englishText, meaning);
				        	submitToServer(englishEditText.getText().toString().toUpperCase(), meaning);
		                	Toast.makeText(getActivity(), getString(R.string.saved),Toast.LENGTH_SHORT).show();
		                }else{
			                // For a new word, radio 1 offers the typed meaning and radio 2 the
			                // formatted one. Radio 3 is hidden.
			                englishWordView.setText(englishText);
			                radioButton1.setText(((DictionaryActivity)getActivity()).getFormattedString(meaning));
			                radioButton2.setText(((DictionaryActivity)getActivity()).getFormattedString(formattedMeaning));
			                radioButton1.setVisibility(View.VISIBLE);
			                radioButton2.setVisibility(View.VISIBLE);
			                radioButton3.setVisibility(View.GONE);
                            // The others are unchecked before radio 1 is checked, so the typed
                            // meaning is preselected each time the panel opens.
                            radioButton2.setChecked(false);
                            radioButton3.setChecked(false);
			                radioButton1.setChecked(true);
			                // The listener is replaced on each save so it captures this call's
			                // word and meanings. The existing-word branch installs a different
			                // listener on the same button.
			                updateConfirmButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// Radio 3 is hidden in this branch, so any choice other
										// than radio 1 means the formatted meaning.
										if(radioButton1.isChecked()){
											DatabaseAccessor.addWord(englishText, meaning);
				        					submitToServer(englishText.toUpperCase(), meaning);
										}else{
											DatabaseAccessor.addWord(englishText, formattedMeaning);
				        					submitToServer(englishText.toUpperCase(), formattedMeaning);
										}
				                		Toast.makeText(getActivity(), getString(R.string.saved),Toast.LENGTH_SHORT).show();
				                        mainViewAnimator.setDisplayedChild(0);
				                    } catch (Exception e) {
				                        e.printStackTrace();
				                    }
								}
							});
			                updateCancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
				                        mainViewAnimator.setDisplayedChild(0);
				                    } catch (Exception e) {
				                        e.printStackTrace();
				                    }
								}
							});
			                mainViewAnimator.setDisplayedChild(1);
		                }
		            }else{
		                // For an existing word, radio 1 shows the stored meaning, radio 2 the
		                // typed meaning and radio 3 the formatted one.
		                englishWordView.setText(englishText);
		                radioButton1.setText(((DictionaryActivity)getActivity()).getFormattedString(wordInfo[2]));
		                radioButton2.setText(((DictionaryActivity)getActivity()).getFormattedString(meaning));
		                radioButton3.setText(((DictionaryActivity)getActivity()).getFormattedString(formattedMeaning));
		                radioButton1.setVisibility(View.VISIBLE);
		                radioButton2.setVisibility(View.VISIBLE);
		                // Radio 3 appears only when formatting changed the meaning, so two
		                // identical choices are never offered.
		                if(meaning.equals(formattedMeaning)){
		                	radioButton3.setVisibility(View.GONE);
		                }else{
		                	radioButton3.setVisibility(View.VISIBLE);
		                }
                        radioButton2.setChecked(false);
                        radioButton3.setChecked(false);
		                radioButton1.setChecked(true);
		                updateConfirmButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// Radio 1 keeps the stored meaning, so neither branch writes
									// or submits. The toast and the return to child 0 still run.
									if(radioButton2.isChecked()){
										DatabaseAccessor.updateWordMeaning(wordInfo[0], meaning);
										submitToServer(englishText.toUpperCase(), meaning);
									}else if(radioButton3.isChecked()){
										DatabaseAccessor.updateWordMeaning(wordInfo[0], formattedMeaning);
										submitToServer(englishText.toUpperCase(), formattedMeaning);
									}
			                		Toast.makeText(getActivity(), getString(R.string.saved),Toast.LENGTH_SHORT).show();
			                        mainViewAnimator.setDisplayedChild(0);
			                    } catch (Exception e) {
			                        e.printStackTrace();
			                    }
							}
						});
		                updateCancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
			                        mainViewAnimator.setDisplayedChild(0);
			                    } catch (Exception e) {
			                        e.printStackTrace();
			                    }
							}
						});
		                mainViewAnimator.setDisplayedChild(1);
		            }
	        	}
	        }else{
	        	Utils.showAlertMessage(getActivity(), null, getString(R.string.message_enter_englis_word_and_meaning));
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    /**
     * Callers pass the word in upper case. The translation is Java-escaped on the background
     * thread before it is sent.
     */
    private void submitToServer(final String word, final String translation){
		try {
			// When offline, nothing is sent or queued. The local database write has already
			// happened by then.
			if(Utils.isDeviceOnline(getActivity())){
				// The network call runs off the main thread. Its result is always null and is not
				// used.
				new AsyncTask<String, String, String>() {
					@Override
					protected String doInBackground(String... arg0) {
						try {
							String packageName = getActivity().getPackageName();
							// The text after the last dot of the package name is passed as the
							// language code, e.g. "bn" for com.eltefen.bn; the translation is
							// Java-escaped first.
							HttpUtils.submitWord(packageName.substring(packageName.lastIndexOf('.')+1), word, StringEscapeUtils.escapeJava(translation));
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
