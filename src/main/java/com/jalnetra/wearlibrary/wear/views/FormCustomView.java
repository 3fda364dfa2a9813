/*
 * Hosts one view supplied by the caller inside a container in the inflated form layout.
 * setContentView shows the container and replaces any earlier child, so only the latest view
 * appears. The ambient callbacks do nothing.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnetra.wearlibrary.R;

public class FormCustomView extends FormView implements AmbientView {
	
	private View layout_3;

	public FormCustomView(Context context) {
		super(context);
		init();
	}

	public FormCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FormCustomView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init();
	}

	private void init() {
		layout_3 = LayoutInflater.from(getContext()).inflate(R.layout.form_customview, null);
		addView(layout_3, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * The container is looked up on each call; views added earlier are removed before the new view
	 * is added full width.
	 */
	public void setContentView(View view) {
		LinearLayout container = layout_3.findViewById(R.id.wearTextViewCustomContainer);
		container.setVisibility(View.VISIBLE);
		container.removeAllViews();
		container.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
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
