package com.jalnetra.wearlibrary.wear.util;

import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import com.jalnetra.wearlibrary.wear.features.WearIntents;

/**
 * Helper class for converting HTML to platform specific Spanned.
 */
public class HtmlSpanned {

    /**
     * Used to add an interception layer to handle URL links within a text. <br>
     */
    public static interface LinkHandler {
        /**
         * Called before opening a URL.
         *
         * @return true: the URL should not be opened. false: the URL should be
         *         opened.
         */
        public boolean onInterceptLink(String url);

    }

    /**
     * The intercept span for URL handling.
     */
    private static class InterceptURLSpan extends URLSpan {

        /**
         * The wrapped original span supplies the URL and type id, so the replacement behaves like
         * it apart from clicks.
         */
        private URLSpan span;
        private LinkHandler handler;

        public InterceptURLSpan(URLSpan urlSpan, LinkHandler handler) {
            super(urlSpan.getURL());
            this.span = urlSpan;
            this.handler = handler;
        }

        @Override
        public String getURL() {
            return span.getURL();
        }

        @Override
        public int getSpanTypeId() {
            return span.getSpanTypeId();
        }

        @Override
        public void onClick(View widget) {
            String url = getURL();
            // A null handler means every link opens; the handler returns true to suppress opening.
            if (handler == null || !handler.onInterceptLink(url)) {
                VibrationAndSound.playTouchFeedback(widget.getContext());
                WearIntents.openURL(widget.getContext(), getURL());
            }
        }

    }

    /**
     * Creates a Spanned containing HTML as CharSequence.
     */
    public static Spanned fromHtml(String source, LinkHandler handler) {
        Spanned spanned = Html.fromHtml(source);

        // Only a Spannable can have its spans swapped; otherwise links are returned unintercepted.
        if (spanned instanceof Spannable) {
            Spannable spannable = ((Spannable) spanned);
            for (URLSpan urlSpan : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
                int start = spannable.getSpanStart(urlSpan);
                int end = spannable.getSpanEnd(urlSpan);

                // The new span is placed over the same range before the old one is removed, so the
                // text is never left without a link span.
                spannable.setSpan(new InterceptURLSpan(urlSpan, handler), start, end, 0);
                spannable.removeSpan(urlSpan);

            }
            return spannable;
        }

        return spanned;
    }

}
