// Stand-in for Chromium's LibraryLoader. The content shell's native side here is a Robolectric
// shadow (org.chromium.content_shell.ShadowShellManager), which is in place without any loading.
package org.chromium.base.library_loader;

public class LibraryLoader {
    public static void ensureInitialized() throws ProcessInitException {
    }
}
