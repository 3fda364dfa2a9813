// Stand-in for Chromium's CommandLine: the process-wide list of switches the browser starts with.
package org.chromium.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandLine {
    private static CommandLine sInstance;
    private final List<String> mArgs = new ArrayList<>();

    public static boolean isInitialized() {
        return sInstance != null;
    }

    public static void init(String[] args) {
        sInstance = new CommandLine();
        sInstance.mArgs.addAll(Arrays.asList(args));
    }

    public static CommandLine getInstance() {
        return sInstance;
    }

    public void appendSwitch(String switchString) {
        mArgs.add("--" + switchString);
    }
}
