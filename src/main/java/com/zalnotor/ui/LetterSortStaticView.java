/*
 * The same word puzzle as the bouncing-ball view, but the answer letters sit on a row of five
 * fixed square keys along the bottom. setInfo hides up to three letters and fills the five keys
 * with the distinct hidden letters, padded with other letters from the pool given to setCharSet,
 * in shuffled order. A tap on the key holding the leftmost hidden letter reveals it and reports
 * success, and onFinished once no blanks remain. keyWidth is computed in onDraw and read by
 * onTouchEvent to map a tap to a key.
 */
package com.zalnotor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnotor.utils.Utils;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R$dimen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LetterSortStaticView extends View {
    /**
     * Static, so all instances share one array. Each setInfo overwrites the keys shown by every
     * instance.
     */
    public static final String[] CHARS = new String[5];
    public final List indexes = new ArrayList();
    public Paint paintFill;
    public Paint paintStroke;
    public boolean requireInitilize;
    public int width;
    public int textColor;
    public StringBuilder sb;
    public String text;
    public boolean toggle;
    public int size = 200;
    public int height;
    public OnBallTouchListener onBallTouchListener;
    public int textDy;
    /**
     * Letter pool from setCharSet. setInfo shuffles this list in place, so the caller's list order
     * changes.
     */
    public List characters;
    /**
     * Width and height of each key, set on every draw. It stays 0 until the first draw.
     */
    public int keyWidth;
    public DictionaryActivity dictionaryActivity;

    public LetterSortStaticView(Context context) {
        super(context);
        init();
    }

    public LetterSortStaticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnBallTouchListener(OnBallTouchListener listener) {
        this.onBallTouchListener = listener;
    }

    public void setCharSet(List<Character> characters) {
        this.characters = characters;
    }

    public void setInfo(DictionaryActivity dictionaryActivity, String text) {
        try {
            this.dictionaryActivity = dictionaryActivity;
            this.text = text;
            sb = new StringBuilder(this.text);
            int totalLength = this.text.length();
            int count = Math.min(3, totalLength);
            indexes.clear();
            List characterSet = new ArrayList();
            while (indexes.size() < count) {
                int random = (int) (totalLength * Math.random());
                if (!indexes.contains(random)) {
                    indexes.add(random);
                    Character ch = sb.charAt(random);
                    // Each distinct hidden letter joins the key set once. A letter hidden twice
                    // still gets a single key.
                    if (!characterSet.contains(ch)) characterSet.add(ch);
                    sb.setCharAt(random, '_');
                }
            }
            Collections.sort(indexes);

            // Pads with pool letters not already present until there are five.
            if (characterSet.size() < 5) {
                Collections.shuffle(this.characters);
                for (int i = 0; i < this.characters.size(); i++) {
                    Character ch = (Character) this.characters.get(i);
                    if (!characterSet.contains(ch)) {
                        characterSet.add(ch);
                        if (characterSet.size() >= 5) break;
                    }
                }
            }
            Collections.shuffle(characterSet);
            // Needs five distinct characters between the hidden letters and the pool. With fewer,
            // get throws, the catch below reports it, and textColor and requireInitilize are left
            // unset.
            for (int i = 0; i < 5; i++) {
                CHARS[i] = ((Character) characterSet.get(i)).toString();
            }

            textColor = this.dictionaryActivity.getMainTextColor();
            requireInitilize = true;

            // onDraw flips this before testing it, so the blank is hidden on the first frame.
            toggle = true;
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    public final synchronized void initIfRequired() {
        try {
            int newWidth = getWidth();
            int newHeight = getHeight();
            // Unlike the ball view, there is no layout to build. Only the size is recorded, once
            // it is nonzero.
            if (newWidth > 0 && newHeight > 0 && requireInitilize) {
                requireInitilize = false;

                width = newWidth;
                height = newHeight;
            }
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    public final void init() {
        try {
            size = (int) getContext().getResources().getDimension(R$dimen.circle_dimension);

            paintFill = new Paint();
            paintFill.setStrokeWidth(4);
            paintFill.setStyle(Paint.Style.FILL_AND_STROKE);
            paintFill.setAntiAlias(true);
            paintFill.setTextSize(size / 3);

            paintStroke = new Paint();
            paintStroke.setStrokeWidth(4);
            paintStroke.setStyle(Paint.Style.STROKE);
            paintStroke.setAntiAlias(true);
            paintStroke.setTextSize(size / 3);
            paintStroke.setTextAlign(Paint.Align.CENTER);

            textDy = (int) -((paintStroke.descent() + paintStroke.ascent()) / 2);

            requireInitilize = false;
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            initIfRequired();

            if (text == null || width == 0 || height == 0) return;

            String text = sb.toString();
            int index = text.indexOf('_');
            String left = "";
            String middle = "";
            String right = text;
            if (index >= 0) {
                left = text.substring(0, index);
                middle = "_";
                right = text.substring(index + 1);
            }
            paintFill.setColor(textColor);
            boolean rtl = Utils.isRightToLeft(getContext().getPackageName());
            paintFill.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float leftWidth = paintFill.measureText(left);
            float middleWidth = paintFill.measureText(middle);
            float rightWidth = paintFill.measureText(right);
            float dx = (width - leftWidth - middleWidth - rightWidth) / 2;

            // The blank is drawn on every other frame.
            toggle = !toggle;
            canvas.drawText(left, rtl ? width - dx : dx, paintFill.getTextSize(), paintFill);
            if (toggle) {
                canvas.drawText(middle, rtl ? width - dx - leftWidth : dx + leftWidth, paintFill.getTextSize(), paintFill);
            }
            canvas.drawText(right, rtl ? width - dx - leftWidth - middleWidth : dx + leftWidth + middleWidth, paintFill.getTextSize(), paintFill);

            paintFill.setTextAlign(Paint.Align.CENTER);
            canvas.save();

            Rect frame = canvas.getClipBounds();
            frame.top += (int) (2 * paintFill.getTextSize());
            canvas.clipRect(frame);

            // Five equal square keys span the clip width and sit on the clip's bottom edge. A
            // width of 1000 gives keys 200 by 200.
            keyWidth = (frame.right - frame.left) / 5;
            paintStroke.setColor(textColor);
            paintFill.setColor(textColor);
            for (int i = 0; i < 5; i++) {
                float keyLeft = i * keyWidth, keyRight = (i + 1) * keyWidth,
                        keyBottom = frame.bottom, keyTop = keyBottom - keyWidth;

                canvas.drawRect(keyLeft, keyTop, keyRight, keyBottom, paintStroke);
                canvas.drawText(CHARS[i], (keyLeft + keyRight) / 2, textDy + (keyTop + keyBottom) / 2, paintFill);
            }

            canvas.restore();
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                float x = event.getX();
                float y = event.getY();
                // Only taps in the bottom strip one key high count, and only while blanks remain.
                if (y > height - keyWidth && !indexes.isEmpty()) {
                    // The key index is x divided by the key width. With keys 200 wide, a tap at x
                    // 450 picks key 2.
                    int index = (int) (x / keyWidth);
                    String ch = CHARS[index];
                    if (!"".equals(ch)) {
                        // The expected answer is the word's letter at the leftmost blank. The
                        // match below is case-sensitive.
                        String selected = Character.valueOf(this.text.charAt((int) indexes.get(0))).toString();
                        if (ch.equals(selected)) {
                            indexes.remove(0);//success

                            sb = new StringBuilder(this.text);
                            for (int j = 0; j < indexes.size(); j++) {
                                sb.setCharAt((int) indexes.get(j), '_');
                            }
                            if (this.onBallTouchListener != null) {
                                onBallTouchListener.onSuccess();
                                if (indexes.isEmpty()) {
                                    onBallTouchListener.onFinished();
                                }
                            }
                        } else {
                            if (this.onBallTouchListener != null) {
                                onBallTouchListener.onFailure();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.show(e);
        }
        // The event is handed to View even after a key tap has been handled.
        return super.onTouchEvent(event);
    }

    public interface OnBallTouchListener {
        void onSuccess();

        void onFailure();

        void onFinished();
    }
}
