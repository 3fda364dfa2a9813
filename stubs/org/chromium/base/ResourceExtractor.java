// Stand-in for Chromium's ResourceExtractor: keeps the resource files the browser needs extracted.
package org.chromium.base;

public class ResourceExtractor {
    private static String[] sMandatoryPaks;

    public static void setMandatoryPaksToExtract(String... paks) {
        sMandatoryPaks = paks;
    }
}
