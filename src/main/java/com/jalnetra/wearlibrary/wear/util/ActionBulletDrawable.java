package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

/**
 * Round bullet drawn behind an action's icon, filling the view's bounds; darker while pressed.
 */
public class ActionBulletDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ActionBulletDrawable(Context context, int color, boolean filled) {
        paint.setColor(color);
        paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
        // The stroke is 1 dp in pixels. For example, density 2 gives 2 px.
        paint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    public static Drawable getMaterialAction(Context context) {
        return getMaterialAction(context, AndroidHelper.getThemeColor(context, R.attr.app_theme_action));
    }

    public static Drawable getMaterialAction(Context context, int color) {
        return create(context, color, true);
    }

    // Preference bullets use the theme's preference colours; with no fill colour only the ring shows.
    public static Drawable getPrefAction(Context context) {
        // Only whether the fill colour is 0 matters here; its value is otherwise unused.
        return create(context, AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_bullet),
                AndroidHelper.getThemeColor(context, R.attr.app_theme_prefs_bullet_fill) != 0);
    }

    private static Drawable create(Context context, int color, boolean filled) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The pressed colour keeps hue, saturation and alpha, with brightness at 80%. For example,
        // a value of 0.5 becomes 0.4.
        hsv[2] *= 0.8f;
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state must be added first: StateListDrawable takes the first match, and the
        // empty state matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed},
                new ActionBulletDrawable(context, Color.HSVToColor(Color.alpha(color), hsv), filled));
        drawable.addState(new int[]{}, new ActionBulletDrawable(context, color, filled));
        return drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is inset by the stroke width so the ring stays inside the bounds. For
        // example, 48x40 bounds with a 2 px stroke give r = 18.
        float r = Math.min(getBounds().width(), getBounds().height()) / 2f - paint.getStrokeWidth();
        canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), r, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because everything outside the circle is transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
