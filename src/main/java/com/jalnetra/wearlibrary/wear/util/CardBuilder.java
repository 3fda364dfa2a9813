/*
 * Collects styled text in one SpannableStringBuilder and wraps it in a
 * NotificationCompat.BigTextStyle for a notification card. Each append method adds text at the end
 * and puts spans only on the range just added, so the order of calls is the order on the card.
 * Colors come from attributes of the WearAppTheme style, whatever theme is active, and most text
 * is set to 0.8 relative size.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

public class CardBuilder {
	private Context context;
	private SpannableStringBuilder builder;

	public CardBuilder(Context context) {
		this.context = context;
		builder = new SpannableStringBuilder();
	}

	public NotificationCompat.BigTextStyle build() {
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(builder);
		return bigTextStyle;
	}

	public void appendTitle(String title, String subTitle) {
		// The title keeps normal size and the subtitle drops to 0.8. Each ends with a newline, and
		// a null part is skipped.
		int colorTextLight = AndroidHelper.getThemeColor(context, R.style.WearAppTheme, R.attr.app_theme_text_light);
		if (title != null) {
			appendLarge(title + "\n", colorTextLight);
		}

		if (subTitle != null) {
			appendSmall(subTitle + "\n", colorTextLight);
		}
	}

	public void appendLabel(String title, boolean dist) {
		int colorTextLight = AndroidHelper.getThemeColor(context, R.style.WearAppTheme, R.attr.app_theme_text_light);
		// dist adds a blank line before the label. The label has no trailing newline, so the next
		// appended text starts on the same line.
		appendSmall((dist ? "\n\n" : "\n") + title, colorTextLight);
	}

	public void appendSeparator() {
		StringBuilder separator = new StringBuilder();
		// Thirty underscores plus a blank line, drawn in the separator color at half size.
		for (int i = 0; i < 30; i++) {
			separator.append("_");
		}
		separator.append("\n\n");
		int colorSeparator = AndroidHelper.getThemeColor(context, R.style.WearAppTheme, R.attr.app_theme_separator);
		builder.append(separator);
		builder.setSpan(new ForegroundColorSpan(colorSeparator), builder.length() - separator.length(), builder.length(), 0);
		builder.setSpan(new RelativeSizeSpan(0.5f), builder.length() - separator.length(), builder.length(), 0);
	}

	public boolean appendHyperText(String htmlText, int maxLines) {
		Spanned marked_up = Html.fromHtml(htmlText);
		if (marked_up instanceof Spannable) {
			Spannable spannable = (Spannable) marked_up;
			int colorLink = AndroidHelper.getThemeColor(context, R.style.WearAppTheme, R.attr.app_theme_link);
			// Each link span is replaced by an underline and the link color, so links still look
			// like links but no longer carry a URLSpan.
			Object[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
			for (Object span : spans) {
				int start = spannable.getSpanStart(span);
				int end = spannable.getSpanEnd(span);
				spannable.setSpan(new UnderlineSpan(), start, end, 0);
				spannable.setSpan(new ForegroundColorSpan(colorLink), start, end, 0);
				spannable.removeSpan(span);
			}
		}
		// Stops at the newline that would start line maxLines + 1. For "a\nb\nc" with maxLines 2,
		// the second newline at pos 3 makes lineCount 3, so "a\nb" is appended and true reports
		// that text was cut.
		int lineCount = 1;
		int pos = 0;
		while (pos < marked_up.length()) {
			if (marked_up.charAt(pos) == '\n') {
				lineCount++;
			}
			if (lineCount > maxLines) {
				break;
			}
			pos++;
		}

		if (pos < marked_up.length()) {
			appendText(marked_up.subSequence(0, pos));
			return true;
		}
		else {
			appendText(marked_up);
			return false;
		}
	}

	/**
	 * Body text at 0.8 size with no color span, followed by a newline.
	 */
	public void appendText(CharSequence text) {
		appendSmall(text);
		appendSmall("\n");
	}

	public void appendText(CharSequence text, boolean bold) {
		appendSmall(text, bold);
		appendSmall("\n", bold);
	}

	// -- private
	private void appendLarge(String text, int color) {
		builder.append(text);
		// The span runs from builder.length() - text.length() to the end, which is exactly the
		// text just appended.
		builder.setSpan(new ForegroundColorSpan(color), builder.length() - text.length(), builder.length(), 0);
	}

	private void appendSmall(String text, int color) {
		builder.append(text);
		builder.setSpan(new ForegroundColorSpan(color), builder.length() - text.length(), builder.length(), 0);
		builder.setSpan(new RelativeSizeSpan(0.8f), builder.length() - text.length(), builder.length(), 0);
	}

	private void appendSmall(CharSequence text) {
		builder.append(text);
		builder.setSpan(new RelativeSizeSpan(0.8f), builder.length() - text.length(), builder.length(), 0);
	}

	private void appendSmall(CharSequence text, boolean bold) {
		builder.append(text);
		builder.setSpan(new RelativeSizeSpan(0.8f), builder.length() - text.length(), builder.length(), 0);
		if (bold) builder.setSpan(new StyleSpan(Typeface.BOLD), builder.length() - text.length(), builder.length(), 0);
	}
}
