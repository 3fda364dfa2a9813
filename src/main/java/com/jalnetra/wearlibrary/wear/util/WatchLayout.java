/*
 * Keeps static screen metrics for the watch. init seeds them from display metrics and the
 * configuration's roundness. Once a view receives window insets, onApplyWindowInsets replaces them
 * and sets hasWatchLayout, after which all three methods do nothing.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public class WatchLayout {

    public static int fullWatchScreenHeight;
    public static int fullWatchScreenWidth;
    public static int watchChinHeight;
    public static boolean isRoundWatch;

    /**
     * Set once insets are recorded; from then on every value stays fixed.
     */
    private static boolean hasWatchLayout;

    public static void init(Context context) {
        if (!hasWatchLayout) {
            fullWatchScreenHeight = context.getResources().getDisplayMetrics().widthPixels;
            fullWatchScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
            isRoundWatch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    context.getResources().getConfiguration().isScreenRound();
        }
    }

    public static void onAttachedToWindow(View objView) {
        if (!hasWatchLayout)
            objView.requestApplyInsets();
    }

    public static void onApplyWindowInsets(View objView, WindowInsets windowInsets) {
        if (!hasWatchLayout) {
            hasWatchLayout = true;
            isRoundWatch = windowInsets.isRound();
            watchChinHeight = windowInsets.getSystemWindowInsetBottom();
            // Adds the bottom inset to the reported display height, so 290 plus a 30-pixel chin
            // gives 320.
            fullWatchScreenHeight = objView.getContext().getResources().getDisplayMetrics().heightPixels +
                windowInsets.getSystemWindowInsetBottom();
            fullWatchScreenWidth = objView.getContext().getResources().getDisplayMetrics().widthPixels;
        }
    }

}
