/*
 * Binds each control of a settings screen to a shared-preference key. The constructor reads the
 * current value, with a default, into the control, then adds a listener that writes each change
 * back with commit. The notification toggle also shows or cancels the notification at once. The
 * question-count spinner and the two font pickers convert between a control position and the
 * stored number.
 */
package com.eltefen.bn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalnotor.ui.NumberPicker;
import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

public class SettingsViewController extends AbstractViewController {
	/**
	 * Spinner position p stands for (p + 1) * 10 questions. The stored count is turned back into a
	 * position as count / 10 - 1.
	 */
	private static final String[] NUMBER_OF_TEST_OPTIONS = new String[]{"10", "20", "30", "40", "50", "60", "70", "80", "90", "100"};	
	private View view;
	private CheckBox checkBoxAutoSearchOnOff;
	private CheckBox checkBoxIconOnNotificationBarOnOff;
	private Spinner testOptionSpinner;	
	private TextView english_font_label;
	private TextView other_font_label;
	
	private NumberPicker englishFontSizePicker;
	private NumberPicker otherFontSizePicker;	
	
    /**
     * Everything runs in one try block, so a failure partway leaves the later controls unbound and
     * is only printed.
     */
    public SettingsViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.settings);
        try{
	        view = getView();
	        
	        
	        checkBoxAutoSearchOnOff = (CheckBox)view.findViewById(R.id.check_box_auto_suggestion);
	        checkBoxAutoSearchOnOff.setChecked(getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true));
	        checkBoxAutoSearchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cButton, boolean isChecked) {
					try{
						getSharedPreferences().edit().putBoolean("KEY_AUTO_SEARCH_ON_OFF", isChecked).commit();
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
				}
			});
	        
	        checkBoxIconOnNotificationBarOnOff = (CheckBox)view.findViewById(R.id.check_box_show_on_notification_bar);
	        checkBoxIconOnNotificationBarOnOff.setChecked(getSharedPreferences().getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true));
	        checkBoxIconOnNotificationBarOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton cButton, boolean isChecked) {
					try{
						if(isChecked){
							// The notification changes before the preference is saved. If showing
							// or cancelling throws, the new state is not stored.
							Utils.showNotification(SettingsViewController.this.getActivity());
						}
						else{
							Utils.cancelNotification(SettingsViewController.this.getActivity());
						}
						
						getSharedPreferences().edit().putBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", isChecked).commit();
					}catch(Exception ex){
						ex.printStackTrace();
					}
					
				}
			});
	        	        
	        testOptionSpinner = (Spinner)view.findViewById(R.id.number_of_question_in_test);	        	        
	        ArrayAdapter<String> testOptionAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, NUMBER_OF_TEST_OPTIONS);	        
	       	        
	        int numberOfQuestions = getSharedPreferences().getInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 20);
	        testOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        testOptionSpinner.setAdapter(testOptionAdapter);
	        // With the default 20, the position is 20 / 10 - 1 = 1, which selects "20".
	        testOptionSpinner.setSelection(numberOfQuestions / 10 - 1);
	        testOptionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        		try{
	        			// Position 4 stores 50. Selecting the same position again writes the same
	        			// value back.
	        			getSharedPreferences().edit().putInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", (position + 1) * 10).commit();
					}catch(Exception ex){
						ex.printStackTrace();
					}
	            }

	            @Override
	            public void onNothingSelected(AdapterView<?> parent) {
	            }
	        });
	        testOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        
	        english_font_label = (TextView)view.findViewById(R.id.english_font_label);
	        // The string resource is used as a format pattern with the language name as its
	        // argument.
	        english_font_label.setText(String.format(getString(R.string.message_font_size), "English"));
	        
	        other_font_label = (TextView)view.findViewById(R.id.other_font_label);
	        other_font_label.setText(String.format(getString(R.string.message_font_size), getString(R.string.language_name)));
	        
	        // The 16 labels match the 16 picker values 5 through 20, each label being the value
	        // times ten.
	        final String[] values = new String[]{"50", "60", "70", "80", "90", "100", "110", "120", "130", "140", "150", "160", "170", "180", "190", "200"};	        
	        englishFontSizePicker = (NumberPicker)view.findViewById(R.id.english_font_size);
	        otherFontSizePicker = (NumberPicker)view.findViewById(R.id.other_font_size);
	        
	        englishFontSizePicker.setRange(5, 20, values);
	        otherFontSizePicker.setRange(5, 20, values);
	        
	        // A stored factor becomes a picker value by multiplying by ten and truncating: 1.0
	        // gives 10, and 1.25 gives 12.
	        englishFontSizePicker.setCurrent((int)(getSharedPreferences().getFloat("KEY_FONT_FACTOR_ENGLISH", 1.0f) * 10));
	        otherFontSizePicker.setCurrent((int)(getSharedPreferences().getFloat("KEY_FONT_FACTOR_BENGALI", 1.0f) * 10));
	        
	        englishFontSizePicker.setOnChangeListener(new NumberPicker.OnChangedListener() {				
				@Override
				public void onChanged(NumberPicker picker, int oldVal, int newVal) {
					try{										
						// The picker value is stored as a factor: 12 gives 1.2f. 15 gives 1.5f.
						getSharedPreferences().edit().putFloat("KEY_FONT_FACTOR_ENGLISH", newVal / 10f).commit();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
	        
	        otherFontSizePicker.setOnChangeListener(new NumberPicker.OnChangedListener() {				
				@Override
				public void onChanged(NumberPicker picker, int oldVal, int newVal) {
					try{										
						getSharedPreferences().edit().putFloat("KEY_FONT_FACTOR_BENGALI", newVal / 10f).commit();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			});
        }
        catch(Exception ex){
        	ex.printStackTrace();
        }        
    }
    
    /**
     * Hides the soft keyboard each time the settings screen resumes.
     */
    @Override    
    public void onResume(){
    	super.onResume();
    	
    	try{    		
    		Utils.hideKeyboard(getActivity());    		
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}   	    	
    }		
}
