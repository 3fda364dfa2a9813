/*
 * Draws a form separator inside a padded LinearLayout: a one-pixel theme-coloured line, a line
 * with a small upward caret ("bubble"), or just blank space. Each public setter clears the
 * container before filling it again, so the last call decides what is shown. The inner
 * SeparatorView measures its own height from bubbleHeight and draws either the flat line or the
 * four caret segments in onDraw.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

public class FormSeparator extends FormView {
    /**
     * Holds at most one SeparatorView. Swapping its children leaves this FormView's own child list
     * unchanged.
     */
    private LinearLayout container;

    public FormSeparator(Context context) {
        super(context);
        init();
    }

    public FormSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormSeparator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        container = new LinearLayout(getContext());
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The default state is a plain line with 5 dp of padding above and below.
        container.addView(new SeparatorView(getContext()), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        AndroidHelper.setPaddingTopDp(container, 5);
        AndroidHelper.setPaddingBottomDp(container, 5);
    }

    /**
     * When carret is true, the caret sits widthDataDp from the left edge; when it is false, it
     * sits widthDataDp from the right edge. The bubble is always 10 dp tall. If widthDataDp is 0,
     * both positions are 0, and onDraw puts the caret at the right edge.
     */
    public void setBubble(int widthDataDp, boolean carret) {
        container.removeAllViews();
        container.addView(new SeparatorView(getContext(), carret ? widthDataDp : 0, carret ? 0 : widthDataDp, 10), LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        AndroidHelper.setPaddingTopDp(container, 2);
        AndroidHelper.setPaddingBottomDp(container, 5);
    }

    /**
     * No line is drawn; the only thing left is height dp of top padding, which produces a blank
     * gap.
     */
    public void setEmpty(int height) {
        container.removeAllViews();
        AndroidHelper.setPaddingTopDp(container, height);
        AndroidHelper.setPaddingBottomDp(container, 0);
    }

    private class SeparatorView extends View {
        /**
         * The bubble fields are in dp. The one-argument constructor leaves bubbleHeight at 0,
         * which selects the flat line in both onMeasure and onDraw.
         */
        private int bubblePosRight;
        private int bubblePosLeft;
        private int bubbleHeight;
        public SeparatorView(Context context) {
            super(context);
        }
        public SeparatorView(Context context, int bubblePosLeft, int bubblePosRight, int bubbleHeight) {
            super(context);
            this.bubblePosLeft = bubblePosLeft;
            this.bubblePosRight = bubblePosRight;
            this.bubbleHeight = bubbleHeight;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int desiredWidth = getSuggestedMinimumWidth();
            // The bubble height is converted to px (10 dp at density 2 gives 20 px). A flat line
            // gets exactly 1 px, and heightMeasureSpec is ignored.
            int desiredHeight = bubbleHeight > 0 ? (int) (bubbleHeight * getResources().getDisplayMetrics().density) : 1;
            setMeasuredDimension(getDefaultSize(desiredWidth, widthMeasureSpec), desiredHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_separator));
            paint.setStrokeWidth(1);

            if (bubbleHeight > 0) {
                // Gives the caret tip's x position in px. A positive left offset is measured from
                // the left edge; otherwise the offset is taken from the right edge. For example, a
                // width of 300 px with a right offset of 40 dp at density 2 gives 300 − 80 = 220.
                int carretPos = bubblePosLeft > 0 ? (int) (bubblePosLeft * getResources().getDisplayMetrics().density) : getWidth() - (int) (bubblePosRight * getResources().getDisplayMetrics().density);
                // The caret legs use the same px value for both dx and dy, so they rise at 45°.
                // The baseline sits on the last row, bubbleHeightPx − 1, so it stays inside the
                // measured height.
                int bubbleHeightPx = (int) (bubbleHeight * getResources().getDisplayMetrics().density);

                // BubbleLeftLine
                canvas.drawLine(0, bubbleHeightPx - 1, carretPos - bubbleHeightPx + 1, bubbleHeightPx - 1, paint);
                // Draws the left leg, from the baseline up to the tip at y 0. The next line draws
                // the right leg back down to the baseline.
                canvas.drawLine(carretPos - bubbleHeightPx + 1, bubbleHeightPx - 1, carretPos, 0, paint);
                canvas.drawLine(carretPos, 0, carretPos + bubbleHeightPx - 1, bubbleHeightPx - 1, paint);
                // Finishes the baseline from the right leg's foot to the right edge. Together with
                // the first segment, it leaves a gap under the caret.
                canvas.drawLine(carretPos + bubbleHeightPx - 1, bubbleHeightPx - 1, getWidth(), bubbleHeightPx - 1, paint);
            } else {
                // A flat line is drawn on row 0, the only row in its 1 px measured height.
                canvas.drawLine(0, 0, getWidth(), 0, paint);
            }
        }
    }
}
