// Stand-in for the Wear support library's ComplicationData: one complication's data. It keeps the
// short text, icon and tap action, the parts a watch face shows of the browser's complications;
// the other parts a provider sets are not kept.
package android.support.wearable.complications;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public class ComplicationData {
    public static final int TYPE_SHORT_TEXT = 3;
    public static final int TYPE_LONG_TEXT = 4;
    public static final int TYPE_RANGED_VALUE = 5;
    public static final int TYPE_ICON = 6;
    public static final int TYPE_SMALL_IMAGE = 7;
    public static final int TYPE_LARGE_IMAGE = 8;
    public static final int IMAGE_STYLE_PHOTO = 1;

    private ComplicationText shortText;
    private Icon icon;
    private PendingIntent tapAction;

    private ComplicationData() {
    }

    public ComplicationText getShortText() { return shortText; }
    public Icon getIcon() { return icon; }
    public PendingIntent getTapAction() { return tapAction; }

    public static final class Builder {
        private final ComplicationData data;

        public Builder(int type) {
            data = new ComplicationData();
        }

        public Builder setShortText(ComplicationText shortText) { data.shortText = shortText; return this; }
        public Builder setShortTitle(ComplicationText shortTitle) { return this; }
        public Builder setLongText(ComplicationText longText) { return this; }
        public Builder setLongTitle(ComplicationText longTitle) { return this; }
        public Builder setIcon(Icon icon) { data.icon = icon; return this; }
        public Builder setSmallImage(Icon smallImage) { return this; }
        public Builder setLargeImage(Icon largeImage) { return this; }
        public Builder setImageStyle(int imageStyle) { return this; }
        public Builder setValue(float value) { return this; }
        public Builder setMinValue(float minValue) { return this; }
        public Builder setMaxValue(float maxValue) { return this; }
        public Builder setTapAction(PendingIntent tapAction) { data.tapAction = tapAction; return this; }

        /**
         * No checks here, and later setters still change the built object; the library's build
         * checks the fields each type requires and throws when one is missing.
         */
        public ComplicationData build() {
            return data;
        }
    }
}
