// Stand-in for the Wear support library's ComplicationData: one complication's texts, images, values, tap action.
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

    private final int type;
    private ComplicationText shortText, shortTitle, longText, longTitle;
    private Icon icon, smallImage, largeImage;
    private int imageStyle;
    private float value, minValue, maxValue;
    private PendingIntent tapAction;

    private ComplicationData(int type) {
        this.type = type;
    }

    public int getType() { return type; }
    public ComplicationText getShortText() { return shortText; }
    public ComplicationText getShortTitle() { return shortTitle; }
    public ComplicationText getLongText() { return longText; }
    public ComplicationText getLongTitle() { return longTitle; }
    public Icon getIcon() { return icon; }
    public Icon getSmallImage() { return smallImage; }
    public Icon getLargeImage() { return largeImage; }
    public int getImageStyle() { return imageStyle; }
    public float getValue() { return value; }
    public float getMinValue() { return minValue; }
    public float getMaxValue() { return maxValue; }
    public PendingIntent getTapAction() { return tapAction; }

    public static final class Builder {
        private final ComplicationData data;

        public Builder(int type) {
            data = new ComplicationData(type);
        }

        public Builder setShortText(ComplicationText shortText) { data.shortText = shortText; return this; }
        public Builder setShortTitle(ComplicationText shortTitle) { data.shortTitle = shortTitle; return this; }
        public Builder setLongText(ComplicationText longText) { data.longText = longText; return this; }
        public Builder setLongTitle(ComplicationText longTitle) { data.longTitle = longTitle; return this; }
        public Builder setIcon(Icon icon) { data.icon = icon; return this; }
        public Builder setSmallImage(Icon smallImage) { data.smallImage = smallImage; return this; }
        public Builder setLargeImage(Icon largeImage) { data.largeImage = largeImage; return this; }
        public Builder setImageStyle(int imageStyle) { data.imageStyle = imageStyle; return this; }
        public Builder setValue(float value) { data.value = value; return this; }
        public Builder setMinValue(float minValue) { data.minValue = minValue; return this; }
        public Builder setMaxValue(float maxValue) { data.maxValue = maxValue; return this; }
        public Builder setTapAction(PendingIntent tapAction) { data.tapAction = tapAction; return this; }

        public ComplicationData build() {
            return data;
        }
    }
}
