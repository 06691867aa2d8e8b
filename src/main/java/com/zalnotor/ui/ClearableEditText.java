/*
 * A text field that shows a drawable at its right edge and, when a touch ends over that drawable,
 * calls the current clear listener and then sets justCleared. By default the listener empties the
 * text. Each constructor calls init, which places the drawable and adds a touch listener that
 * passes events to onCustomTouch.
 */
package com.zalnotor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.zalnotor.utils.DrawableUtils;
import com.eltefen.bn.R$drawable;

public class ClearableEditText extends AppCompatEditText {

    public final OnClearListener defaultClearListener = new OnClearListener() {
        @Override
        public void onClear() {
            setText("");
        }
    };

    public boolean justCleared = false;
    public OnClearListener onClearListener = defaultClearListener;
    /**
     * Field initializers run after the superclass constructor but before the constructor body, so
     * this drawable is already loaded when init uses it.
     */
    public Drawable imgClearButton = DrawableUtils.getDDrawable(getContext(), R$drawable.ic_x);

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public interface OnClearListener {
        void onClear();
    }

    public void init() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onCustomTouch(event);
                // Returning false lets the normal EditText touch handling (focus, cursor
                // placement) still run after the clear check.
                return false;
            }
        });

    }

    public void onCustomTouch(MotionEvent event) {
        try {
            // Index 2 is the right slot of the (left, top, right, bottom) array, so touches are
            // ignored while no clear button is shown.
            if (getCompoundDrawables()[2] == null) return;

            if (event.getAction() != MotionEvent.ACTION_UP) return;

            // Only the horizontal position is tested. With width 500, end padding 20 and an icon
            // 48 wide, any release at x above 432 counts as a clear tap.
            if (event.getX() > getWidth() - getPaddingEnd() - imgClearButton.getIntrinsicWidth()) {
                onClearListener.onClear();
                // Set after the listener returns. Nothing in this class resets it.
                justCleared = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setImgClearButton(Drawable imgClearButton) {
        this.imgClearButton = imgClearButton;
        showClearButton();
    }

    public void setOnClearListener(OnClearListener listener) {
        this.onClearListener = listener;
    }

    public void showClearButton() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, imgClearButton, null);
    }

}
