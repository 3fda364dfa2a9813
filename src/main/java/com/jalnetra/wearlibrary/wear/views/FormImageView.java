/*
 * Builds a form row that shows one image with a set height and vertical padding, filled from
 * encoded bytes, a Bitmap or a drawable resource. The byte-array overload and the two-argument
 * Bitmap overload both end in the three-argument Bitmap overload. That overload caps the height so
 * it is never taller than the bitmap would be when scaled to the full screen width. The resource
 * overloads apply the requested height without a cap. Every constructor calls init, so the setters
 * can rely on layout being set; the ambient callbacks do nothing.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

public class FormImageView extends FormView implements AmbientView {
    private View layout;

    public interface OnActionListener {
        void onClick();
    }

    public FormImageView(Context context) {
        super(context);
        init();
    }

    public FormImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout is inflated with no parent, so addView supplies its size: full width, and a
        // height that wraps the content.
        layout = LayoutInflater.from(getContext()).inflate(R.layout.form_imageview, null);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The click target is the whole inflated row, not only the image. The listener is only
     * dereferenced when a click arrives.
     */
    public void setOnActionListener(final OnActionListener listener) {
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick();
            }
        });
    }

    /**
     * Decodes size bytes of imageBytes, starting at offset, into a Bitmap and hands it to the
     * Bitmap overload.
     */
    public void setImage(byte[] imageBytes, int offset, int size, int imageHeightDp) {
        setImage(BitmapFactory.decodeByteArray(imageBytes, offset, size), imageHeightDp);
    }
    public void setImage(Bitmap imageBitmap, int imageHeightDp) {
        // Uses a default vertical padding of 10 dp.
        setImage(imageBitmap, imageHeightDp, 10);
    }
    public void setImage(Bitmap imageBitmap, int imageHeightDp, float verticalPaddingDp) {
        ImageView wearTextViewImage = (ImageView) findViewById(R.id.wearTextViewImage);
        wearTextViewImage.setVisibility(View.VISIBLE);
        wearTextViewImage.setImageBitmap(imageBitmap);
        // Aspect ratio of height to width; for example, a 400x200 px bitmap gives 0.5.
        float h = (float) imageBitmap.getHeight() / (float) imageBitmap.getWidth();
        // Converts the screen width to dp by dividing it by the display density, then multiplies
        // by the ratio to get the image's height at full width. For example, 320 px at density 2
        // gives 160 dp, and 160 × 0.5 gives 80 dp.
        int maxImageHeightP = (int) (h * (float) (getFullWatchScreenWidth() / getResources().getDisplayMetrics().density));
        // Takes the smaller of the requested height and the cap; a request of 120 dp with a cap of
        // 80 dp gives 80 dp.
        int imageHeightP = imageHeightDp <= maxImageHeightP ? imageHeightDp : maxImageHeightP;
        AndroidHelper.setLayoutHeightDp(wearTextViewImage, imageHeightP);

        // The same padding is applied to the top and bottom of the whole row, not to the image
        // view.
        AndroidHelper.setPaddingTopDp(layout, verticalPaddingDp);
        AndroidHelper.setPaddingBottomDp(layout, verticalPaddingDp);
    }

    public void setImage(int imageResId, int imageHeightDp) {
        setImage(imageResId, imageHeightDp, 10);
    }

    /**
     * The resource's pixel size is never read here, so imageHeightDp is used exactly as given,
     * with no aspect cap.
     */
    public void setImage(int imageResId, int imageHeightDp, float verticalPaddingDp) {
        ImageView wearTextViewImage = (ImageView) findViewById(R.id.wearTextViewImage);
        wearTextViewImage.setVisibility(View.VISIBLE);
        wearTextViewImage.setImageResource(imageResId);

        AndroidHelper.setLayoutHeightDp(wearTextViewImage, imageHeightDp);

        AndroidHelper.setPaddingTopDp(layout, verticalPaddingDp);
        AndroidHelper.setPaddingBottomDp(layout, verticalPaddingDp);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {

    }

    @Override
    public void onExitAmbient() {

    }

    @Override
    public void onUpdateAmbient() {

    }
}
