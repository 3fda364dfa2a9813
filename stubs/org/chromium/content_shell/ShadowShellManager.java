// Stands in for Chromium's native content shell library: a Robolectric shadow giving ShellManager's
// native methods the native side's work (shells, their web contents and navigation history).
// No page is rendered; a page's title is its URL. Native calls back into Java by reflection, as JNI.
package org.chromium.content_shell;

import android.os.Handler;
import android.os.Looper;

import org.chromium.content.browser.WebContentsObserver;
import org.chromium.content_public.browser.JavaScriptCallback;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.content_public.browser.NavigationController;
import org.chromium.content_public.browser.WebContents;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "org.chromium.content_shell.ShellManager")
public class ShadowShellManager {
    private static final long MAIN_FRAME_ID = 1;
    private static Object sShellManager;
    private static long sLastPointer;
    // Native objects by pointer: each shell pointer and web contents pointer maps to its web contents.
    private static final Map<Long, NativeWebContents> sNativeObjects = new HashMap<>();

    @Implementation
    protected static void nativeInit(Object shellManager) {
        sShellManager = shellManager;
    }

    @Implementation
    protected static void nativeLaunchShell(String url) {
        // Pointers are counters starting at 1, not native addresses, so 0 never names a shell or
        // web contents.
        long shellPointer = ++sLastPointer;
        long webContentsPointer = ++sLastPointer;
        Object shell = callJava(sShellManager, "createShell", shellPointer);
        NativeWebContents webContents =
                new NativeWebContents(sShellManager, shell, webContentsPointer);
        sNativeObjects.put(shellPointer, webContents);
        sNativeObjects.put(webContentsPointer, webContents);
        callJava(shell, "initFromNativeTabContents", webContentsPointer);
        webContents.loadUrl(new LoadUrlParams(url));
    }

    public static WebContents getWebContents(long webContentsPointer) {
        return sNativeObjects.get(webContentsPointer);
    }

    // Shell.nativeCloseShell (see ShadowShell).
    static void closeShell(long shellPointer) {
        NativeWebContents webContents = sNativeObjects.get(shellPointer);
        webContents.mDestroyed = true;
        sNativeObjects.remove(shellPointer);
        sNativeObjects.remove(webContents.mPointer);
        callJava(webContents.mShellManager, "removeShell", webContents.mShell);
        callJava(webContents.mShell, "onNativeDestroyed");
    }

    // Calls a Java method by name (the @CalledByNative ones are unique), as JNI does.
    private static Object callJava(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    try {
                        method.setAccessible(true);
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new NoSuchMethodError(name);
    }

    private static class NativeWebContents implements WebContents, NavigationController {
        private final Object mShellManager;
        private final Object mShell;
        private final long mPointer;
        private final List<WebContentsObserver> mObservers = new ArrayList<>();
        private final List<String> mHistory = new ArrayList<>();
        private int mIndex = -1;
        private boolean mDestroyed;

        NativeWebContents(Object shellManager, Object shell, long pointer) {
            mShellManager = shellManager;
            mShell = shell;
            mPointer = pointer;
        }

        @Override
        public String getUrl() {
            return mIndex < 0 ? "" : mHistory.get(mIndex);
        }

        @Override
        public String getTitle() {
            return getUrl();
        }

        @Override
        public NavigationController getNavigationController() {
            return this;
        }

        // There is no renderer to run the script in, so the callback is never called.
        @Override
        public void evaluateJavaScript(String script, JavaScriptCallback callback) {
        }

        @Override
        public void addObserver(WebContentsObserver observer) {
            mObservers.add(observer);
        }

        @Override
        public void loadUrl(LoadUrlParams params) {
            mHistory.subList(mIndex + 1, mHistory.size()).clear();
            mHistory.add(params.getUrl());
            navigate(mHistory.size() - 1);
        }

        @Override
        public boolean canGoBack() {
            return mIndex > 0;
        }

        @Override
        public boolean canGoForward() {
            return mIndex < mHistory.size() - 1;
        }

        @Override
        public void goBack() {
            if (canGoBack()) navigate(mIndex - 1);
        }

        @Override
        public void goForward() {
            if (canGoForward()) navigate(mIndex + 1);
        }

        private void navigate(int index) {
            mIndex = index;
            final String url = mHistory.get(index);
            // Every load here succeeds in full once the main looper runs. Real loads can fail or
            // report partial progress first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mDestroyed) return;
                    callJava(mShell, "setIsLoading", true);
                    for (WebContentsObserver observer : new ArrayList<>(mObservers)) {
                        observer.didStartLoading(url);
                    }
                    callJava(mShell, "onUpdateUrl", url);
                    callJava(mShell, "onLoadProgressChanged", 1.0);
                    callJava(mShell, "setIsLoading", false);
                    for (WebContentsObserver observer : new ArrayList<>(mObservers)) {
                        observer.didFinishLoad(MAIN_FRAME_ID, url, true);
                    }
                }
            });
        }
    }
}
