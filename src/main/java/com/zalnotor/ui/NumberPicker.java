/*
 * Adds shorter setters that map onto the platform picker's min, max, displayed values, value and
 * change listener.
 */
package com.zalnotor.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform NumberPicker with a range of displayed values and a change listener.
 */
public class NumberPicker extends android.widget.NumberPicker {
	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public NumberPicker(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * One label per value from start to end, e.g. 0 to 4 needs five labels; the platform rejects a
	 * shorter array.
	 */
	public void setRange(int start, int end, String[] displayedValues) {
		setMinValue(start);
		setMaxValue(end);
		setDisplayedValues(displayedValues);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public void setOnChangeListener(final OnChangedListener listener) {
		setOnValueChangedListener(new OnValueChangeListener() {
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				// The listener is handed this subclass instead of the platform picker.
				listener.onChanged(NumberPicker.this, oldVal, newVal);
			}
		});
	}
}
