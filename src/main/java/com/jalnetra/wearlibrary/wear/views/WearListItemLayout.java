/*
 * Row for a WearableListView that shows one of three contents: text with an image icon, text with
 * a colored circular bullet, or a custom child view chosen by class. Child views are looked up in
 * onFinishInflate, so every setter assumes the row was inflated from a layout containing those
 * ids. Center-proximity callbacks scale icons between 0.8 and 1 and fade the text and custom
 * content. updateLayout recomputes icon margins and size from the watch shape and the large-icon
 * flags whenever content or watch layout changes. Ambient mode clears the background, and the
 * stored color returns when it ends.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess", "ConstantConditions"})
public class WearListItemLayout extends WearLinearLayout
        implements WearableListView.OnCenterProximityListener {

    private ImageView imageView;
    private ImageView bulletImageView;
    private TextView textView;
    private LinearLayout customView;
    private LinearLayout customContainer;
    private View bulletView;
    private View bulletCircleView;

    // 0 means no tint. setImageTint then clears any color filter.
    private int tintColor;
    // Large icon size applies only when both this per-item flag and canHaveLargeIcon, which
    // applyLargeIconLayout sets, are true.
    private boolean isLargeIcon;
    private boolean canHaveLargeIcon;
    // Stored separately so leaving ambient mode can restore it.
    private int backgroundColor = 0;

    // Remembered so setBulletGrayScale can switch back from the disabled color.
    private int bulletColor;
    private boolean bulletFilled;
    private boolean isAmbient;

    public WearListItemLayout(Context context) {
        this(context, null);
    }

    public WearListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        imageView = (ImageView) findViewById(R.id.wlistItemImage);
        textView = (TextView) findViewById(R.id.wlistItemText);
        customView = (LinearLayout) findViewById(R.id.wlistCustomView);
        customContainer = (LinearLayout) findViewById(R.id.wlistCustomContainer);
        bulletView = findViewById(R.id.wlistItemBullet);
        bulletCircleView = findViewById(R.id.wlistItemBulletCircle);
        bulletImageView = (ImageView) findViewById(R.id.wlistItemBulletImage);
        // Starts at the non-center scale, so the first center callback grows it to full size.
        imageView.setScaleX(0.8f);
        imageView.setScaleY(0.8f);
        // The bullet circle is this drawable set as the background. setBullet and
        // setBulletGrayScale later cast the background back to it.
        bulletCircleView.setBackground(new ListBulletDrawable(getContext()));
        bulletCircleView.setScaleX(0.8f);
        bulletCircleView.setScaleY(0.8f);
        updateLayout();
    }

    @Override
    public void onCenterPosition(boolean animate) {
        // A duration of 0 applies the scale at once but still goes through the animator, so any
        // running animation is replaced.
        bulletCircleView.animate().setDuration(animate ? 200 : 0).scaleX(1f).scaleY(1f);
        imageView.animate().setDuration(animate ? 200 : 0).scaleX(1f).scaleY(1f);

        if (animate) {
            textView.animate().setDuration(200).alpha(1f);
        } else {
            textView.setAlpha(1f);
        }

        if (animate) {
            customContainer.setAlpha(1f);
        } else {
            customContainer.setAlpha(1f);
        }
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        bulletCircleView.animate().setDuration(animate ? 200 : 0).scaleX(0.8f).scaleY(0.8f);
        imageView.animate().setDuration(animate ? 200 : 0).scaleX(0.8f).scaleY(0.8f);

        // In ambient mode, text stays fully opaque even away from the center.
        if (isAmbient) {
            textView.setAlpha(1.0f);
        } else if (animate) {
            textView.animate().setDuration(200).alpha(.4f);
        } else {
            textView.setAlpha(.4f);
        }
        if (animate) {
            customContainer.setAlpha(.3f);
        } else {
            customContainer.setAlpha(0.3f);
        }
    }

    private void setBulletGrayScale(boolean isGrayScale) {
        // Gray scale uses the theme's disabled color. The bullet image gets the disabled tint only
        // for outline bullets.
        int color = isGrayScale ?
                AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_disabled) : bulletColor;
        ((ListBulletDrawable) bulletCircleView.getBackground()).setBullet(color, bulletFilled);
        setImageTint(bulletImageView, !bulletFilled && isGrayScale, tintColor);
    }

    private void setImageGrayScale(boolean isGrayScale) {
        setImageTint(imageView, isGrayScale, tintColor);
    }

    // Priority is the disabled color, then a non-zero tintColor, then no filter. MULTIPLY darkens
    // the image by the filter color.
    private void setImageTint(ImageView imgView, boolean tintAsDisabled, int tintColor) {
        if (tintAsDisabled) {
            imgView.setColorFilter(AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action_disabled), PorterDuff.Mode.MULTIPLY);
        } else if (tintColor != 0) {
            imgView.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        } else {
            imgView.setColorFilter(null);
        }
    }

    public void setItemBackgroundColor(int itemBackgroundColor) {
        backgroundColor = itemBackgroundColor;
        // Ambient mode forces 0 (transparent), but the chosen color is kept.
        setBackgroundColor(isAmbient ? 0 : backgroundColor);
    }

    // Reuses a child whose class is exactly viewClass (subclasses do not match) and hides all
    // other children. Otherwise it builds one through a public (Context) constructor, wrapping any
    // failure in a RuntimeException, and returns the view shown.
    public View setCustomLayout(Class<? extends View> viewClass) {
        textView.setVisibility(View.GONE);
        customView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        bulletView.setVisibility(View.GONE);
        View customV = null;
        for (int i = 0; i < customContainer.getChildCount(); i++) {
            View v = customContainer.getChildAt(i);
            if (v.getClass() == viewClass) {
                customV = v;
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }
        if (customV == null) {
            try {
                customV = viewClass.getConstructor(Context.class).newInstance(getContext());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // One third of the full screen height minus 3 pixels. For example, 320 gives 103.
            int h = getFullWatchScreenHeight() / 3 - 3;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    h);
            customContainer.addView(customV, params);
            customV.setVisibility(View.VISIBLE);
        }
        updateLayout();
        return customV;
    }

    public void setText(CharSequence text) {
        setText(text, false);
    }

    // Original typeface, cached the first time a header is shown, so later non-header text on a
    // reused row gets it back.
    private Typeface tf;

    public void setText(CharSequence text, boolean isHeader) {
        textView.setVisibility(View.VISIBLE);
        customView.setVisibility(View.GONE);

        textView.setText(text);
        if (isHeader) {
            if (tf == null) {
                tf = textView.getTypeface();
            }
            // Header rows use the italic style of the cached typeface.
            textView.setTypeface(tf, Typeface.ITALIC);
        } else if (tf != null) {
            textView.setTypeface(tf);
        }
    }

    public void setBulletIcon(int resId, int bulletColor, boolean filled, int tintColor) {
        isLargeIcon = false;
        this.tintColor = tintColor;
        customView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        bulletView.setVisibility(View.VISIBLE);
        // Zero or negative ids show the empty drawable, so a reused row does not keep its previous
        // bullet image.
        if (resId <= 0) {
            bulletImageView.setImageResource(R.drawable.empty);
        } else {
            bulletImageView.setImageResource(resId);
        }
        setImageTint(bulletImageView, false, tintColor);
        // 0 selects the theme action color. The resolved color is what gets stored for gray-scale
        // switching.
        if (bulletColor == 0) {
            bulletColor = AndroidHelper.getThemeColor(getContext(), R.attr.app_theme_action);
        }
        this.bulletColor = bulletColor;
        this.bulletFilled = filled;
        ((ListBulletDrawable) bulletCircleView.getBackground()).setBullet(bulletColor, filled);
        updateLayout();
    }

    public void setImageIcon(int resId, int tintColor) {
        isLargeIcon = false;
        this.tintColor = tintColor;
        customView.setVisibility(View.GONE);
        bulletView.setVisibility(View.GONE);
        // INVISIBLE keeps the icon's space so text stays aligned with rows that have icons. The
        // image itself is replaced only for a non-zero id.
        imageView.setVisibility(resId == 0 ? View.INVISIBLE : View.VISIBLE);
        setImageTint(imageView, false, tintColor);
        if (resId != 0) {
            imageView.setImageResource(resId);
        }
        updateLayout();
    }

    public void setImageIcon(Bitmap bmp, boolean isLargeIcon, int tintColor) {
        this.isLargeIcon = isLargeIcon;
        this.tintColor = tintColor;
        customView.setVisibility(View.GONE);
        bulletView.setVisibility(View.GONE);
        imageView.setVisibility(bmp == null ? View.INVISIBLE : View.VISIBLE);
        setImageTint(imageView, false, tintColor);
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
        }
        updateLayout();
    }

    public void setSpeechRecognitionIcon() {
        isLargeIcon = false;
        customView.setVisibility(View.GONE);
        bulletView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    @Override
    protected void onApplyWatchLayout() {
        super.onApplyWatchLayout();
        updateLayout();
    }

    public void applyLargeIconLayout() {
        canHaveLargeIcon = true;
        updateLayout();
    }

    // Picks left margin, right margin and square icon size in dp from shape and flags. For
    // example, on a round watch with both large-icon flags set it gives 10, 5 and 90. The bullet
    // uses the same margins but keeps its own size.
    private void updateLayout() {
        float leftMargin;
        float iconSize;
        float rightMargin;
        if (isRoundWatch()) {
            if (!canHaveLargeIcon) {
                leftMargin = 37;
                iconSize = 50;
                rightMargin = 8;
            } else if (isLargeIcon) {
                leftMargin = 10;
                rightMargin = 5;
                iconSize = 90;
            } else {
                leftMargin = 47;
                rightMargin = 8;
                iconSize = 50;
            }
        } else {
            if (!canHaveLargeIcon) {
                leftMargin = 7;
                rightMargin = 8;
                iconSize = 50;
            } else if (isLargeIcon) {
                leftMargin = 2;
                rightMargin = 3;
                iconSize = 70;
            } else {
                leftMargin = 17;
                rightMargin = 8;
                iconSize = 50;
            }
        }

        AndroidHelper.setLayoutMarginLeftDp(imageView, leftMargin);
        AndroidHelper.setLayoutMarginRightDp(imageView, rightMargin);
        AndroidHelper.setLayoutSizeDp(imageView, iconSize, iconSize);

        AndroidHelper.setLayoutMarginLeftDp(bulletView, leftMargin);
        AndroidHelper.setLayoutMarginRightDp(bulletView, rightMargin);

        // Custom content gets symmetric margins of 20 dp on round screens and 5 dp otherwise.
        AndroidHelper.setLayoutMarginLeftDp(customView, isRoundWatch() ? 20 : 5);
        AndroidHelper.setLayoutMarginRightDp(customView, isRoundWatch() ? 20 : 5);
    }

    public void setAmbient(boolean isAmbient) {
        this.isAmbient = isAmbient;
        setBackgroundColor(this.isAmbient ? 0 : backgroundColor);
    }

    // Draws a circle centered in its bounds, filled or outlined, in a color set through setBullet.
    // It starts filled in the theme action color.
    private static class ListBulletDrawable extends Drawable {

        private Paint paint;
        private Context context;

        public ListBulletDrawable(Context context) {
            this.context = context;
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            paint.setAntiAlias(true);
            paint.setColor(AndroidHelper.getThemeColor(context, R.attr.app_theme_action));
        }

        public void setBullet(int color, boolean filled) {
            paint.setColor(color);
            paint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            // Radius is half the height minus one, so an outline stays inside the bounds. Integer
            // division applies here. For example, bounds 40 high give a center at (20, 20) and r =
            // 19.
            float r = getBounds().height() / 2 - 1;
            canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, r, paint);
        }

        @Override
        public void setAlpha(int i) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.RGBA_8888;
        }

    }

}
