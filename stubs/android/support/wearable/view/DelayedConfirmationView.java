// Stand-in for the Wear support library's DelayedConfirmationView: a countdown that reports its end or a tap.
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class DelayedConfirmationView extends CircledImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DelayedConfirmationListener listener;
    private long totalTimeMs, startTime = -1;

    private final Runnable timerFinished = new Runnable() {
        @Override
        public void run() {
            startTime = -1;
            invalidate();
            if (listener != null) listener.onTimerFinished(DelayedConfirmationView.this);
        }
    };

    public DelayedConfirmationView(Context context) {
        this(context, null);
    }

    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(0xffffffff);
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void start() {
        reset();
        startTime = SystemClock.uptimeMillis();
        handler.postDelayed(timerFinished, totalTimeMs);
        invalidate();
    }

    public void reset() {
        handler.removeCallbacks(timerFinished);
        startTime = -1;
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) listener.onTimerSelected(this);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime < 0 || totalTimeMs <= 0) return;
        float done = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) totalTimeMs);
        float inset = ringPaint.getStrokeWidth() / 2;
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90, 360 * done, false, ringPaint);
        postInvalidateOnAnimation();
    }

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);

        void onTimerSelected(View view);
    }
}
