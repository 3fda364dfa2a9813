/*
 * Wraps a Chromium content shell in a FrameLayout so callers can navigate, load URLs, run
 * JavaScript and reach the soft keyboard without touching the shell. Most methods pass straight
 * through to the Shell or to the navigation controller of its web contents. The view adds only one
 * thing of its own: visibility notifications sent to an optional listener. The package-private
 * shell accessor lets the activity match the shells it is asked to show or hide against its active
 * browser.
 */
package com.jalnetra.wear.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalnetra.wearlibrary.wear.views.Keyboard;

import org.chromium.content.browser.ContentViewCore;
import org.chromium.content_public.browser.JavaScriptCallback;
import org.chromium.content_shell.Shell;

public class Browser extends FrameLayout {

	/**
	 * Each Browser creates exactly one shell, and init adds it to fill the whole frame from either
	 * constructor.
	 */
	private final Shell shell;
	private OnVisibilityChangedListener visibilityChangedListener;

	public Browser(Context context) {
		super(context);
		this.shell = new Shell(context);
		init();
	}

	public Browser(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.shell = new Shell(context, attrs);
		init();
	}

	private void init() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(shell, params);
	}

	public boolean canGoBack() {
		// Navigation queries and commands go to the navigation controller of the shell's current
		// web contents.
		return this.shell.getContentViewCore().getWebContents().getNavigationController().canGoBack();
	}

	public boolean canGoForward() {
		return this.shell.getContentViewCore().getWebContents().getNavigationController().canGoForward();
	}

	public String getPageUrl() {
		return this.shell.getPageUrl();
	}

	public String getPageTitle() {
		return this.shell.getContentViewCore().getWebContents().getTitle();
	}

	public void scrollToTop() {
		this.shell.getShellContainer().scrollToTop();
	}
	
	public void goBack() {
		this.shell.getContentViewCore().getWebContents().getNavigationController().goBack();
	}
	
	public void goForward() {
		this.shell.getContentViewCore().getWebContents().getNavigationController().goForward();
	}

	public void setBrowserListener(BrowserListener listener) {
		this.shell.setBrowserListener(listener);
	}

	public void setVisibilityChangedListener(OnVisibilityChangedListener visibilityChangedListener) {
		this.visibilityChangedListener = visibilityChangedListener;
	}
	
	public void loadUrl(String url) {
		this.shell.loadUrl(url);
	}

	public void setSuppressProgressbar(boolean suppress) {
		shell.setSuppressProgressbar(suppress);
	}

	public void setKeyboard(Keyboard keyboard) {
		this.shell.setKeyboard(keyboard);
	}

	public Keyboard getKeyboard() {
		return this.shell.getKeyboard();
	}

	public void onShow() {
		// The core is null-checked before it is told the view is shown, and the listener is
		// notified after that in either case.
		ContentViewCore contentViewCore = shell.getContentViewCore();
		if (contentViewCore != null) {
			contentViewCore.onShow();
		}
		if (visibilityChangedListener != null) {
			visibilityChangedListener.onShow();
		}
	}

	public void onHide() {
		// Hiding goes to the shell as a whole rather than to its content view core, and only then
		// is the listener told.
		shell.onHide();
		if (visibilityChangedListener != null) {
			visibilityChangedListener.onHide();
		}
	}

	public boolean isAlive() {
		return shell.isAlive();
	}

	public void addJavaScriptInterface(Object object, String name) {
		shell.addJavaScriptInterface(object, name);
	}

	public void evaluateJavaScript(String script, JavaScriptCallback callback) {
		shell.evaluateJavaScript(script, callback);
	}

	/**
	 * Package-private so the ShellManager in BrowserBasedActivity can compare shells by identity.
	 */
	Shell getShell() {
		return shell;
	}

	public interface OnVisibilityChangedListener {
		void onHide();

		void onShow();
	}
}
