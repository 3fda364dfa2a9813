/*
 * Callbacks a client registers through Browser.setBrowserListener, which hands the listener to the
 * Shell.
 */
package com.jalnetra.wear.browser;

public interface BrowserListener {

	void aboutToShowSoftKeyboard1();

	void didFinishLoad1(String url);

	void didFinishInitialization();

	void onUpdateUrl1(String url);

	void onLoadProgressChanged1(double progress);

	void onScrollOffsetOrExtentChanged(int scrollX, int scrollY);
}
