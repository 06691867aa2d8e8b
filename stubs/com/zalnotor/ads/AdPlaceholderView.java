package com.zalnotor.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * STAND-IN for an ad network's banner, which can't be had here: a plain view that shows where the
 * ad goes.
 */
public class AdPlaceholderView extends TextView {
	public AdPlaceholderView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 224, 130));
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}
}
