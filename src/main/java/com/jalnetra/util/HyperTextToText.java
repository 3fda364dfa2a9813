package com.jalnetra.util;

import android.content.Context;

/**
 * Converts a hypertext string back to normal text
 */
public class HyperTextToText {

    /**
     * Convert to normal text
     *
     * @param context context
     * @param hyperText text to convert
     * @return converted text
     */
    public static String getText(Context context, String hyperText) {
        // replace HTML breaks and recover link text
        String text = hyperText.replace("<br/>", " ");
        // Removes each opening anchor tag up to its closing quote and bracket, keeping the visible
        // link text. An opening tag with no closing quote and bracket stops the loop and stays in
        // the text.
        while (true) {
            int index0 = text.indexOf("<a href='");
            if (index0 != -1) {
                int index1 = text.indexOf("'>", index0);
                if (index1 != -1) {
                    text = text.substring(0, index0) + text.substring(index1 + 2, text.length());
                    continue;
                }
            }
            break;
        }
        text = text.replace("</a>", "");
        // Unescaping happens last, so restored angle brackets are not taken for tags above.
        text = text.replace("&lt;", "<").replace("&gt;", ">");
        return text;
    }
}
