// Stand-in for the Wear support library's ComplicationText: a plain text, or the time put for "^1" in a text.
package android.support.wearable.complications;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ComplicationText {
    private final CharSequence text; // the plain text, or the text surrounding the time
    private final String format;     // null for a plain text

    private ComplicationText(CharSequence text, String format) {
        this.text = text;
        this.format = format;
    }

    public static ComplicationText plainText(CharSequence text) {
        return new ComplicationText(text, null);
    }

    public CharSequence getText(Context context, long dateTimeMillis) {
        if (format == null) return text;
        String time = new SimpleDateFormat(format, Locale.getDefault()).format(new Date(dateTimeMillis));
        return text == null ? time : text.toString().replace("^1", time);
    }

    public static final class TimeFormatBuilder {
        private String format;
        private CharSequence surroundingText;

        public TimeFormatBuilder setFormat(String format) {
            this.format = format;
            return this;
        }

        public TimeFormatBuilder setSurroundingText(CharSequence surroundingText) {
            this.surroundingText = surroundingText;
            return this;
        }

        public ComplicationText build() {
            return new ComplicationText(surroundingText, format);
        }
    }
}
