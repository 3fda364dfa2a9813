/*
 * Keeps at most one active Shell tied to native and gives each shell it creates the same render
 * view, client and window. Native calls createShell, which removes any previous shell, creates a
 * view through the subclass, configures and shows it. removeShell hides a shell and detaches the
 * shared render view from it. The constructor registers this object with native before anything
 * else.
 */
package org.chromium.content_shell;

import android.content.Context;

import org.chromium.base.CalledByNative;
import org.chromium.base.JNINamespace;
import org.chromium.content.browser.ContentViewClient;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.ui.base.WindowAndroid;

/**
 * Manages the shell's activity.
 */
@JNINamespace("content")
public abstract class ShellManager {

    private final WindowAndroid mWindowAndroid;
    private final ContentViewClient mContentViewClient;
    private final ContentViewRenderView mContentViewRenderView;

    // The shell that is currently shown.
    private Shell mActiveShell;

    public ShellManager(WindowAndroid window, Context context) {
        // Registers this object so native can call createShell and removeShell.
        nativeInit(this);
        mWindowAndroid = window;
        mContentViewClient = new ContentViewClient();
        mContentViewRenderView = new ContentViewRenderView(context);
        mContentViewRenderView.onNativeLibraryLoaded(mWindowAndroid);
    }

    public Shell getActiveShell() {
        return mActiveShell;
    }

    /**
     * With an active shell, the URL is loaded into it instead of asking native for a new shell.
     */
    public void launchShell(String url) {
        if (mActiveShell == null) {
            nativeLaunchShell(url);
        } else {
            mActiveShell.loadUrl(url);
        }
    }

    /**
     * The render view is attached before the core is linked. If the core does not exist yet,
     * initFromNativeTabContents links it later and shows it if the shell already has a parent.
     */
    private void configureShellView(long nativeShell) {
        mActiveShell.initialize(
                nativeShell,
                mWindowAndroid,
                mContentViewClient);
        mActiveShell.setContentViewRenderView(mContentViewRenderView);
        ContentViewCore cvc = mActiveShell.getContentViewCore();
        if(cvc != null) {
            mContentViewRenderView.setCurrentContentViewCore(cvc);
            cvc.onShow();
        }
    }

    @CalledByNative
    private Object createShell(long nativeShell) {
        // Only one shell stays active, so the previous one is removed before the next is created.
        if (mActiveShell != null) {
            removeShell(mActiveShell);
        }
        Shell shell = createShellView();
        mActiveShell = shell;
        configureShellView(nativeShell);
        showShellView(shell);
        return shell;
    }

    @CalledByNative
    private void removeShell(Shell shell) {
        if (shell == mActiveShell) {
            mActiveShell = null;
        }
        if (shell.getParent() == null) {
            return;
        }

        shell.onHide();
        shell.setContentViewRenderView(null);
        hideShell(shell);
    }

    private static native void nativeInit(Object shellManager);

    protected abstract Shell createShellView();

    protected abstract void showShellView(Shell shell);

    protected abstract void hideShell(Shell shell);

    private static native void nativeLaunchShell(String url);

}
