// Stand-in for Chromium's DeviceUtils: asks for the mobile user agent on devices smaller than a tablet.
package org.chromium.content.browser;

import android.content.Context;

import org.chromium.base.CommandLine;

public class DeviceUtils {
    public static void addDeviceSpecificUserAgentSwitch(Context context) {
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            CommandLine.getInstance().appendSwitch("use-mobile-user-agent");
        }
    }
}
