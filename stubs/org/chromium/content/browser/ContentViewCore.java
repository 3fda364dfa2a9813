// Stand-in for Chromium's ContentViewCore: ties a native WebContents to its container view and
// window. No page is rendered, so showing and hiding have no renderer to resume or pause; key
// events type into the page's focused field, whose text is kept here.
package org.chromium.content.browser;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.chromium.content_public.browser.GestureStateListener;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_shell.ShadowShellManager;
import org.chromium.ui.base.WindowAndroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentViewCore {
    private final Context mContext;
    private ViewGroup mContainerView;
    private WebContents mWebContents;
    private WindowAndroid mWindowAndroid;
    private ContentViewClient mContentViewClient;
    private final List<GestureStateListener> mGestureStateListeners = new ArrayList<>();
    private final Map<String, Object> mJavascriptInterfaces = new HashMap<>();
    private final StringBuilder mFieldText = new StringBuilder();
    private int mScrollY;

    public ContentViewCore(Context context) {
        mContext = context;
    }

    public void initialize(ViewGroup containerView, View internalDispatcher, long nativeWebContents,
            WindowAndroid windowAndroid) {
        mContainerView = containerView;
        // The native side owns the web contents; it is found by its pointer, as JNI would.
        mWebContents = ShadowShellManager.getWebContents(nativeWebContents);
        mWindowAndroid = windowAndroid;
    }

    public void updateImeAdapter(long nativeImeAdapterAndroid, int textInputType, int textInputFlags,
            String text, int selectionStart, int selectionEnd, int compositionStart,
            int compositionEnd, boolean showImeIfNeeded, boolean isNonImeChange) {
        InputMethodManager imm =
                (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (textInputType == 0) {
            imm.hideSoftInputFromWindow(mContainerView.getWindowToken(), 0);
        } else if (showImeIfNeeded) {
            imm.showSoftInput(mContainerView, 0);
        }
    }

    /**
     * Consumes every key event and types it into a field kept here; Chromium forwards key events
     * to the renderer instead.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            mFieldText.setLength(Math.max(0, mFieldText.length() - 1));
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getUnicodeChar() != 0) {
            mFieldText.append((char) event.getUnicodeChar());
        }
        return true;
    }

    /** For tests: the text typed into the page's focused field. */
    public String getFieldText() {
        return mFieldText.toString();
    }

    public void setContentViewClient(ContentViewClient client) {
        mContentViewClient = client;
    }

    public WebContents getWebContents() {
        return mWebContents;
    }

    public ViewGroup getContainerView() {
        return mContainerView;
    }

    public void addGestureStateListener(GestureStateListener listener) {
        mGestureStateListeners.add(listener);
    }

    public void addJavascriptInterface(Object object, String name) {
        mJavascriptInterfaces.put(name, object);
    }

    // The renderer scrolls the page (which has no end below) and reports the new offset.
    void scrollBy(int dy) {
        int scrollY = Math.max(0, mScrollY + dy);
        if (scrollY == mScrollY) return;
        mScrollY = scrollY;
        for (GestureStateListener listener : new ArrayList<>(mGestureStateListeners)) {
            listener.onScrollOffsetOrExtentChanged(mScrollY, mContainerView.getHeight());
        }
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /**
     * Only drops references; Chromium's destroy also tears down the native side.
     */
    public void destroy() {
        mWebContents = null;
        mGestureStateListeners.clear();
        mJavascriptInterfaces.clear();
    }
}
