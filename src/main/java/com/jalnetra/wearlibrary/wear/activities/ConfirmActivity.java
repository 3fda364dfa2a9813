/*
 * Shows a yes/no confirmation with a description, a question, and round cancel and ok buttons. Ok
 * returns RESULT_OK and cancel returns RESULT_CANCELED, each with an empty Intent, and both finish
 * the activity. Text comes from intent extras and falls back to the overridable getDescriptionText
 * and getQuestionText when an extra is null. Subclasses can also override onSuccess and onCancel
 * to act instead of only returning a result.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.views.CustomActivityLayout;

/**
 * Confirmation activity.
 * 
 * Intent extras:
 * - EXTRA_DESCRIPTION_TEXT: What you're confirming.
 * - EXTRA_QUESTION_TEXT: Prompt for action.
 */
public class ConfirmActivity extends WearActivityBase {
    
    private static final String EXTRA_DESCRIPTION_TEXT = "EXTRA_DESCRIPTION_TEXT";
    private static final String EXTRA_QUESTION_TEXT = "EXTRA_QUESTION_TEXT";
    
    /**
     * A resource id of -1 means empty text. For example, show(a, 5, -1, R.string.q) leaves the
     * description blank and shows only the question.
     */
    public static void show(Activity from, int intentCode, int descriptionText, int questionText) {
        show(from, intentCode,
                descriptionText == -1 ? "" : from.getString(descriptionText),
                questionText == -1 ? "" : from.getString(questionText));
    }

    /**
     * Null strings are stored as absent extras, so onCreate then uses the getter fallbacks.
     */
    public static void show(Activity from, int intentCode, String descriptionText, String questionText) {
        Intent intent = new Intent(from, ConfirmActivity.class);
        intent.putExtra(EXTRA_DESCRIPTION_TEXT, descriptionText);
        intent.putExtra(EXTRA_QUESTION_TEXT, questionText);
        from.startActivityForResult(intent, intentCode);
    }
    
    /**
     * Starts a given subclass from any Context. FLAG_ACTIVITY_NEW_TASK is needed when the context
     * is not an Activity, and no result comes back because this uses startActivity.
     */
    protected static void show(Context context, Class activity, String descriptionText, String questionText) {
        Intent intent = new Intent(context, activity);
        intent.putExtra(EXTRA_DESCRIPTION_TEXT, descriptionText);
        intent.putExtra(EXTRA_QUESTION_TEXT, questionText);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String descriptionText = getIntent().getStringExtra(EXTRA_DESCRIPTION_TEXT);
        if (descriptionText == null)
            descriptionText = getDescriptionText();
        String questionText = getIntent().getStringExtra(EXTRA_QUESTION_TEXT);
        if (questionText == null)
            questionText = getQuestionText();

        CustomActivityLayout layout = new CustomActivityLayout(this);
        setContentView(layout);
        layout.setContentView(R.layout.confirm_dialog_view);
        hidePurchaseButton();
        
        // These ids come from confirm_dialog_view, so the lookups only work after
        // layout.setContentView has inflated it above.
        final TextView desc = (TextView)findViewById(R.id.dialogDescription);
        final TextView question = (TextView)findViewById(R.id.dialogQuestion);
        desc.setText(descriptionText);
        question.setText(questionText);
        
        final CircledImageView cancel = (CircledImageView)findViewById(R.id.dialogButtonCancel);
        final CircledImageView ok = (CircledImageView)findViewById(R.id.dialogButtonOk);
        // Both button images fill half of their circle.
        cancel.setImageCirclePercentage(0.5f);
        ok.setImageCirclePercentage(0.5f);
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Screen width is measured in dp. For example, 320 px at density 2.0 is 160 dp, below 200,
        // so the text shrinks to 14/18 sp and the circles to 20 dp, or 15 dp while pressed. Wider
        // screens keep the layout's own sizes.
        if ((float)metrics.widthPixels / metrics.density < 200f) {
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
            float radiusPressed = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, getResources().getDisplayMetrics());
            desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            question.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            cancel.setCircleRadius(radius);
            cancel.setCircleRadiusPressed(radiusPressed);
            ok.setCircleRadius(radius);
            ok.setCircleRadiusPressed(radiusPressed);
        }

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSuccess();
            }
        });
    }
    
    /**
     * The result Intent carries no extras; the caller only sees the result code.
     */
    protected void onSuccess() {
        setResult(RESULT_OK, new Intent());
        finish();
    }
    
    protected void onCancel() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * The default null is passed to TextView.setText, which shows empty text.
     */
    protected String getDescriptionText() { return null; }
    protected String getQuestionText() { return null; }
    
}
