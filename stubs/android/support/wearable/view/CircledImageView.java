// Stand-in for the Wear support library's CircledImageView: a circle of android:color with android:src in it.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class CircledImageView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable image;
    private float circleRadius, circleRadiusPressed; // 0: the circle fills the view
    private float imageCirclePercentage = 1f;

    public CircledImageView(Context context) {
        this(context, null);
    }

    public CircledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:src and android:color are read; the library's own circle attributes in a
        // layout are ignored here.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.src, android.R.attr.color});
        image = a.getDrawable(0);
        circlePaint.setColor(a.getColor(1, Color.TRANSPARENT));
        a.recycle();
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
        invalidate();
    }

    public void setCircleRadiusPressed(float circleRadiusPressed) {
        this.circleRadiusPressed = circleRadiusPressed;
        invalidate();
    }

    // The image's size as a share of the circle's diameter.
    public void setImageCirclePercentage(float imageCirclePercentage) {
        this.imageCirclePercentage = imageCirclePercentage;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate(); // the pressed radius
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = isPressed() && circleRadiusPressed > 0 ? circleRadiusPressed : circleRadius > 0 ? circleRadius : Math.min(cx, cy);
        canvas.drawCircle(cx, cy, r, circlePaint);
        if (image != null) {
            int half = (int) (r * imageCirclePercentage);
            image.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            image.draw(canvas);
        }
    }
}
