// Stands in for Chromium's native content shell library: a Robolectric shadow giving Shell's native
// method the native side's work. Shell is a View, so its shadow extends the framework's view shadow.
package org.chromium.content_shell;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(className = "org.chromium.content_shell.Shell")
public class ShadowShell extends ShadowViewGroup {
    @Implementation
    protected static void nativeCloseShell(long shellPointer) {
        ShadowShellManager.closeShell(shellPointer);
    }
}
