/*
 * Static helpers for Android views and contexts: resolving theme colours, setting padding, size
 * and margins in pixels or in density-independent units, and telling whether a view is being
 * swiped away. Each dp method multiplies by DisplayMetrics.density and truncates to int, so 10 dp
 * at density 2.75 becomes 27 px. The layout setters change the view's current LayoutParams in
 * place and hand them back through setLayoutParams, so a new layout pass is requested. The methods
 * share no state and can be called in any order.
 */
package com.jalnetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Field;

public class AndroidHelper {
    /**
     * Falls back to the given context when it reports no application context, so the result is
     * non-null whenever the argument is.
     */
    public static Context getApplicationContext(Context context) {
        Context ac = context.getApplicationContext();
        if (ac == null) ac = context;
        return ac;
    }

    // Colour of a theme attribute of the context's theme; 0 when the theme does not set it.
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme().obtainStyledAttributes(new int[]{attr}));
    }

    // Colour of an attribute as the given style sets it; 0 when the style does not set it.
    public static int getThemeColor(Context context, int style, int attr) {
        return getColor(context.obtainStyledAttributes(style, new int[]{attr}));
    }

    /**
     * Index 0 is read because both callers request exactly one attribute; recycle hands the
     * TypedArray back to the framework, so it must not be touched afterwards.
     */
    private static int getColor(TypedArray a) {
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * Values are truncated toward zero, so 3.9f becomes 3 px.
     */
    public static void setPadding(View v, float left, float top, float right, float bottom) {
        v.setPadding((int) left, (int) top, (int) right, (int) bottom);
    }

    /**
     * Each side is scaled separately and then truncated: 1.5 dp gives 3 px at density 2.0 but 2 px
     * at density 1.5 (2.25 truncated).
     */
    public static void setPaddingDp(View v, float left, float top, float right, float bottom) {
        float dp = v.getResources().getDisplayMetrics().density;
        v.setPadding((int) (left * dp), (int) (top * dp), (int) (right * dp), (int) (bottom * dp));
    }

    /**
     * Only the top is replaced and the other three sides keep the view's current padding; the
     * bottom, right and left variants below follow the same pattern.
     */
    public static void setPaddingTopDp(View v, float topDp) {
        float dp = v.getResources().getDisplayMetrics().density;
        v.setPadding(v.getPaddingLeft(), (int) (topDp * dp), v.getPaddingRight(), v.getPaddingBottom());
    }

    public static void setPaddingBottomDp(View v, float bottomDp) {
        float dp = v.getResources().getDisplayMetrics().density;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), (int) (bottomDp * dp));
    }

    public static void setPaddingRightDp(View v, float rightDp) {
        float dp = v.getResources().getDisplayMetrics().density;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), (int) (rightDp * dp), v.getPaddingBottom());
    }

    public static void setPaddingLeftDp(View v, float leftDp) {
        float dp = v.getResources().getDisplayMetrics().density;
        v.setPadding((int) (leftDp * dp), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
    }

    public static void setLayoutHeightPixels(View v, int heightPx) {
        // The view must already have LayoutParams, for example from being added to a parent;
        // otherwise lp is null and the assignment throws.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = heightPx;
        v.setLayoutParams(lp);
    }

    public static void setLayoutHeightDp(View v, float heightDp) {
        // Converts before delegating, so 48 dp at density 2.0 becomes 96 px.
        setLayoutHeightPixels(v, (int) (heightDp * v.getResources().getDisplayMetrics().density));
    }

    public static void setLayoutWidthDp(View v, float widthDp) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = (int) (widthDp * v.getResources().getDisplayMetrics().density);
        v.setLayoutParams(lp);
    }

    /**
     * Both dimensions go on the same params object, so a single setLayoutParams call applies them
     * together.
     */
    public static void setLayoutSizeDp(View v, float widthDp, float heightDp) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        float dp = v.getResources().getDisplayMetrics().density;
        lp.width = (int) (widthDp * dp);
        lp.height = (int) (heightDp * dp);
        v.setLayoutParams(lp);
    }

    public static void setLayoutMarginsDp(View v, float leftDp, float topDp, float rightDp, float bottomDp) {
        // The parent must supply MarginLayoutParams; otherwise this cast throws
        // ClassCastException. The same precondition holds for the single-side dp setters below.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        float dp = v.getResources().getDisplayMetrics().density;
        lp.setMargins((int) (leftDp * dp), (int) (topDp * dp), (int) (rightDp * dp), (int) (bottomDp * dp));
        v.setLayoutParams(lp);
    }

    // Margin in pixels (may be negative); views whose parent gives no margin params are left alone.
    public static void setLayoutMarginBottom(View v, int bottomPx) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).bottomMargin = bottomPx;
            // The params object is changed directly rather than reassigned with setLayoutParams,
            // so a layout has to be requested explicitly.
            v.requestLayout();
        }
    }

    /**
     * Only the top margin changes; the other margins keep their values, as in the right and left
     * variants below.
     */
    public static void setLayoutMarginTopDp(View v, float topDp) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        float dp = v.getResources().getDisplayMetrics().density;
        lp.topMargin = (int) (topDp * dp);
        v.setLayoutParams(lp);
    }

    public static void setLayoutMarginRightDp(View v, float rightDp) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        float dp = v.getResources().getDisplayMetrics().density;
        lp.rightMargin = (int) (rightDp * dp);
        v.setLayoutParams(lp);
    }

    public static void setLayoutMarginLeftDp(View v, float leftDp) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        float dp = v.getResources().getDisplayMetrics().density;
        lp.leftMargin = (int) (leftDp * dp);
        v.setLayoutParams(lp);
    }

    /**
     * Returns true if the hosting activity is finishing or if an enclosing SwipeDismissLayout
     * is currently swiping. There is no public API for the swipe state, so reflection is used.
     */
    public static boolean isDismissSwiping(View v) {
        if (!(v.getContext() instanceof Activity && ((Activity) v.getContext()).isFinishing())) {
            ViewParent parent = v.getParent();
            // Walks up the ancestor chain until getParent returns null; the first ancestor with
            // the matching class name decides the answer, so any outer match is never consulted.
            while (parent != null) {
                // Any reflection failure, such as a missing field, denied access or a non-Boolean
                // value, is swallowed and the walk moves on to the next ancestor.
                try {
                    if (parent.getClass().getName().equals("com.android.internal.widget.SwipeDismissLayout")) {
                        Field f = parent.getClass().getDeclaredField("mSwiping");
                        f.setAccessible(true);
                        return (Boolean) f.get(parent);
                    }
                } catch (Exception ignored) {
                }
                parent = parent.getParent();
            }
            return false;
        }
        return true;
    }
}
