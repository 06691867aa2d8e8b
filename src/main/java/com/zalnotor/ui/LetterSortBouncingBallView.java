/*
 * A word puzzle: setInfo hides up to three random letters of a word behind underscores, onDraw
 * draws the word with the first blank blinking, and each hidden letter rides on a ball that
 * bounces in the area below the word. A tap on a ball whose letter matches the leftmost hidden
 * letter reveals that letter and reports onSuccess, plus onFinished once none are left. A tap on
 * any other ball reports onFailure. Ball placement waits until the view has a size: setInfo raises
 * requireInitilize and the initIfRequired call inside onDraw consumes it. Each onDraw advances
 * every ball one step and the blink counter one tick, so both depend on how often the view is
 * redrawn.
 */
package com.zalnotor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnotor.utils.Utils;
import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.R$dimen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LetterSortBouncingBallView extends View {
    public static final int[] COLORS = new int[]{
            -1697461,
            -12798901,
            -7911,
            -12360744,
            -687567,
            -7266636,
            -12128016,
            -1035546,
            -4393460,
            -344386,
            -16744320,
            -1655041,
            -6659292,
            -1336,
            -8388608,
            -5570621,
            -8355840,
            -10063,
            -16777099,
            -8355712,
    };
    /**
     * Positions in text of the letters still hidden, kept sorted so element 0 is the leftmost
     * blank.
     */
    public List indexes = new ArrayList();
    public Paint paintFill;
    public Paint paintStroke;
    public boolean requireInitilize;
    public int width;
    public int textColor;
    public StringBuilder sb;
    public String text;
    /**
     * Frame counter that cycles 0 to 39 and drives the blink of the first blank.
     */
    public int counter;
    /**
     * Ball diameter in pixels. init replaces this default with the circle_dimension resource.
     */
    public int size = 200;
    /**
     * One ball per entry of indexes. They are built in the same order, so ball 0 carries the
     * leftmost hidden letter.
     */
    public List balls = new ArrayList();
    public int height;
    public OnBallTouchListener onBallTouchListener;
    /**
     * Candidate ball colors, filled by setInfo with those COLORS entries whose lightness differs
     * from the text color, so the dark or light letter drawn on a ball stands out.
     */
    public List colors = new ArrayList();
    /**
     * Baseline offset that vertically centers text on a given y, computed once in init.
     */
    public int textDy;
    public DictionaryActivity dictionaryActivity;

    public LetterSortBouncingBallView(Context context) {
        super(context);
        init();
    }

    public LetterSortBouncingBallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setOnBallTouchListener(OnBallTouchListener listener) {

        this.onBallTouchListener = listener;
    }

    public void setInfo(DictionaryActivity dictionaryActivity, String text) {
        try {
            this.dictionaryActivity = dictionaryActivity;
            this.text = text;
            sb = new StringBuilder(this.text);
            int totalLength = this.text.length();
            // At most three blanks. A two-letter word gets two, and an empty word gets none, so
            // the loop below is skipped.
            int count = Math.min(3, totalLength);
            indexes.clear();
            // Draws random positions and rejects repeats until enough distinct ones exist. It
            // always ends because count never exceeds the text length.
            while (indexes.size() < count) {
                int random = (int) (totalLength * Math.random());
                if (!indexes.contains(random)) {
                    indexes.add(random);
                    sb.setCharAt(random, '_');
                }
            }
            // Sorting makes indexes.get(0) the leftmost blank, which onTouchEvent treats as the
            // one to solve next.
            Collections.sort(indexes);

            textColor = dictionaryActivity.getMainTextColor();
            boolean light = Utils.isLightColor(textColor);
            for (int color : COLORS) {
                if (Utils.isLightColor(color) != light) {
                    colors.add(color);
                }
            }

            // Ball layout needs the view size, which may still be zero here, so it is put off to
            // the next onDraw.
            requireInitilize = true;

            counter = 0;
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    public final synchronized void initIfRequired() {
        try {
            int newWidth = getWidth();
            int newHeight = getHeight();
            // Runs at most once per setInfo, and only after layout has given the view a nonzero
            // size.
            if (newWidth > 0 && newHeight > 0 && requireInitilize) {
                requireInitilize = false;

                width = newWidth;
                height = newHeight;
                balls.clear();
                // Two text heights at the top are kept free for the word line, matching the clip
                // that onDraw applies.
                int padding = (int) (2 * paintFill.getTextSize());

                for (int i = 0; i < indexes.size(); i++) {
                    // The center lies in [size/2, size/2 + width - 1.25*size), so the whole ball
                    // starts inside the width. For example, size 120 and width 1000 give x from 60
                    // up to 910.
                    int x = size / 2 + (int) ((width - size - size / 4) * Math.random());
                    int y = size / 2 + padding + (int) ((height - padding - size - size / 4) * Math.random());
                    // Ball i gets speed i+5 and a random color from the contrast list. Its letter
                    // is the text character at the i-th hidden index.
                    balls.add(new Ball(x, y, i + 5, size, this.text.substring((int) indexes.get(i), (int) indexes.get(i) + 1), (int) colors.get((int) (colors.size() * Math.random()))));
                }
            }
        } catch (Exception e) {
            Utils.show(e);
        }
    }

    public final void init() {
        try {
            // Text is drawn at a third of the ball diameter, both in the word line and on the
            // balls.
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

            // Ascent is negative and descent positive, so this is half the glyph height above the
            // center. For example, ascent -30 and descent 8 give 11, which added to a center y
            // puts the baseline there.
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

            // Draws nothing until setInfo has run and the view has been laid out.
            if (text == null || width == 0 || height == 0) return;

            paintFill.setColor(textColor);

            String text = sb.toString();
            int index = text.indexOf('_');
            String left = "";
            String middle = "";
            String right = text;
            if (index >= 0) {
                left = text.substring(0, index);
                middle = "_";
                // right starts after the blank, so only middle draws it, blinking.
                right = text.substring(index + 1);
            }
            boolean rtl = Utils.isRightToLeft(getContext().getPackageName());
            // In right-to-left mode each piece is right-aligned, and its x is measured back from
            // the right edge, width - dx.
            paintFill.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float leftWidth = paintFill.measureText(left);
            float middleWidth = paintFill.measureText(middle);
            float rightWidth = paintFill.measureText(right);
            // dx is the equal margin on each side that centers the whole word line, blank
            // included.
            float dx = (width - leftWidth - middleWidth - rightWidth) / 2;

            // The blank is drawn only for counter values 21 to 39, so it is visible for 19 of
            // every 40 frames.
            counter = (counter + 1) % 40;
            // The baseline sits one text size below the top of the view.
            canvas.drawText(left, rtl ? width - dx : dx, paintFill.getTextSize(), paintFill);
            if (counter > 20) {
                canvas.drawText(middle, rtl ? width - dx - leftWidth : dx + leftWidth, paintFill.getTextSize(), paintFill);
            }
            canvas.drawText(right, rtl ? width - dx - leftWidth - middleWidth : dx + leftWidth + middleWidth, paintFill.getTextSize(), paintFill);

            paintFill.setTextAlign(Paint.Align.CENTER);
            canvas.save();

            Rect frame = canvas.getClipBounds();
            // Clipping off the word line keeps the balls below it. Ball.move also reads these clip
            // bounds as its walls.
            frame.top += (int) (2 * paintFill.getTextSize());
            canvas.clipRect(frame);

            for (int i = 0; i < balls.size(); i++) {
                Ball ball = (Ball) balls.get(i);
                // move runs before draw so that oval exists by the time draw uses it.
                ball.move(canvas);
                ball.draw(canvas);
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

                // Searches from the last ball, which is drawn last, so the topmost of overlapping
                // balls takes the tap.
                for (int i = balls.size() - 1; i >= 0; i--) {
                    Ball ball = (Ball) balls.get(i);
                    if (ball.contains(x, y)) {
                        // Ball 0 holds the leftmost hidden letter, so another ball with the same
                        // letter, in either case, also counts as correct.
                        if (i == 0 || ((Ball) balls.get(0)).character.equalsIgnoreCase(ball.character)) {
                            // Always removes the first index, the leftmost hidden letter; the
                            // first ball takes the tapped ball's place, so balls stay in the order
                            // of indexes and the tapped ball is the one that goes.
                            indexes.remove(0);//success
                            balls.set(i, balls.get(0));
                            balls.remove(0);

                            // Rebuilds the display from the full word, leaving blanks only at the
                            // positions that remain.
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
                        // A touch on any ball is consumed here, whether it was right or wrong.
                        // Touches that miss every ball fall through to View.
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Utils.show(e);
        }
        return super.onTouchEvent(event);
    }

    public interface OnBallTouchListener {
        void onSuccess();

        void onFailure();

        void onFinished();
    }

    public class Ball {
        public int x, y, size, color;
        public String character;
        public RectF oval;
        public int[] direction = new int[]{1, 1};
        public double speedX, speedY;

        public Ball(int x, int y, int speed, int size, String character, int color) {
            this.speedX = this.speedY = 0;
            this.x = x;
            this.y = y;
            this.size = size;
            this.character = character;
            this.color = color;

            // speedX is a random fraction of speed, clamped to 0.05–0.95, and speedY makes the
            // total vector length equal speed. For speed 5 and a fraction of 0.6: speedX 3, speedY
            // 4.
            this.speedX = Math.max(0.05, Math.min(Math.random(), 0.95)) * speed;
            this.speedY = Math.sqrt(speed * speed - speedX * speedX);
        }

        public boolean contains(float x, float y) {
            return oval != null && oval.contains(x, y);
        }

        public void move(Canvas canvas) {
            try {
                // The step is truncated to whole pixels. With speed 5 and the 0.05 fraction,
                // speedX is 0.25 and dx is 0, so that ball moves only vertically.
                int dx = (int) (speedX * direction[0]);
                int dy = (int) (speedY * direction[1]);
                int oldleft = x + dx - size / 2;
                int oldtop = y + dy - size / 2;
                int left = oldleft;
                int right = left + size;
                int top = oldtop;
                int bottom = top + size;

                Rect frame = canvas.getClipBounds();

                // If the forward step would cross a wall on this axis, the direction flips and x
                // steps back instead of forward.
                if (left < frame.left || right > frame.right) {
                    direction[0] = -1 * direction[0];
                    x -= dx;
                    left = x - dx - size / 2;
                    right = left + size;
                } else {
                    x += dx;
                }
                if (top < frame.top || bottom > frame.bottom) {
                    direction[1] = -1 * direction[1];
                    y -= dy;
                    top = y - dy - size / 2;
                    bottom = top + size;
                } else {
                    y += dy;
                }

                // oval stays null until the first move, which is why contains answers false before
                // any frame is drawn.
                oval = new RectF(left, top, right, bottom);
            } catch (Exception e) {
                Utils.show(e);
            }
        }

        /**
         * Fills the ball in its own color and outlines it in the text color. It then leaves
         * paintFill set to the text color while drawing the centered letter.
         */
        public void draw(Canvas canvas) {
            paintFill.setColor(color);
            canvas.drawOval(oval, paintFill);
            paintStroke.setColor(textColor);
            canvas.drawOval(oval, paintStroke);

            paintFill.setColor(textColor);
            canvas.drawText(character, (oval.left + oval.right) / 2, textDy + (oval.top + oval.bottom) / 2, paintFill);
        }
    }
}
