/*
 * Builds a form row with an optional label and a body text, where the body is either plain text or
 * HTML converted by HtmlSpanned. Link taps in the HTML body are routed to a caller-supplied
 * LinkHandler. Each text setter makes its target view visible before setting content. Click
 * handling sits on the whole row, while long-press handling can be attached to the body text
 * alone. The ambient callbacks do nothing.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.HtmlSpanned;

public class FormTextView extends FormView implements AmbientView {
    private View layout;

    public interface OnActionListener {
        void onClick();
    }
    /**
     * The boolean is passed straight back to HtmlSpanned's own LinkHandler when a link in
     * setHyperText content is tapped.
     */
    public interface LinkHandler {
        boolean onInterceptLink(String link);
    }

    public FormTextView(Context context) {
        super(context);
        init();
    }

    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        layout = LayoutInflater.from(getContext()).inflate(R.layout.form_textview, null);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * The row is also marked long-clickable, but only a click listener is set here. Long presses
     * on the body are handled through setHyperTextOnLongClickListener.
     */
    public void setOnActionListener(final OnActionListener listener) {
        layout.setClickable(true);
        layout.setLongClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick();
            }
        });
    }

    public void setLabel(String labelText) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewLabel);
        textView.setVisibility(View.VISIBLE);
        textView.setText(labelText);
    }

    public void setHyperText(String text, final LinkHandler linkHandler) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewText);
        textView.setVisibility(View.VISIBLE);
        textView.setText(HtmlSpanned.fromHtml(text, new HtmlSpanned.LinkHandler() {
            @Override
            public boolean onInterceptLink(String s) {
                // With no handler, false is returned to HtmlSpanned for every link.
                return linkHandler != null ? linkHandler.onInterceptLink(s) : false;
            }
        }));
        // LinkMovementMethod is what routes taps to the link spans. Without it, links in the
        // converted text would not respond.
        textView.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * The size goes to TextView.setTextSize(float), so it is in sp. Only the body view is
     * affected, and its visibility is not changed.
     */
    public void setTextSize(float size) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewText);
        textView.setTextSize(size);
    }

    public void setHyperTextOnLongClickListener(View.OnLongClickListener listener) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewText);
        textView.setOnLongClickListener(listener);
    }

    /**
     * Plain text; a movement method set earlier by setHyperText stays on the view.
     */
    public void setText(String text) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewText);
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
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
