package com.jalnetra.util;

/**
 * Converts text to hypertext
 */
public class TextToHyperText {

    private String hyperText = "";
    private String snippet = "";

    /**
     * @param text at any length, will be converted to hyperhtml encoding
     */
    public TextToHyperText(String text) {
        if (text == null) {
            text = "";
        }
        // The snippet comes from the raw text, not the hypertext, and is cut at 50 characters
        // before newlines are replaced and it is trimmed.
        this.convert(text);
        if (text.length() > 50) {
            this.snippet = text.substring(0, 50);
        } else {
            this.snippet = text;
        }
        this.snippet = this.snippet.replace("\n", " ").trim();
    }

    /**
     * @return text shortened and with newlines removed
     */
    public String getSnippet() {
        return this.snippet;
    }

    /**
     * @return hypertext, with links added. Can be used directly in a TextView
     */
    public String getHyperText() {
        return this.hyperText;
    }

    private void convert(String text) {
        // add html links
        // encode any html first
        text = text.replace("<", "&lt;").replace(">", "&gt;");
        StringBuilder t = new StringBuilder();
        int i = 0;
        for (; ; ) {
            int j = indexOf(text, i, "http:", "https:");
            if (j == -1) {
                break;
            }
            t.append(text, i, j);
            // collect the link up to the next whitespace
            StringBuilder k = new StringBuilder();
            // A link runs from the scheme up to the next whitespace, so trailing punctuation
            // becomes part of it.
            for (; j < text.length() && !Character.isWhitespace(text.charAt(j)); j++) {
                k.append(text.charAt(j));
            }
            if (YouTubeLinks.isYouTubeVideoUrl(k.toString())) {
                // A marker symbol goes before YouTube video links.
                t.append(" \uD83C\uDFAC ");
            }
            // create link tags
            t.append("<a href='");
            // The href is single-quoted, so quotes inside it are escaped to keep the attribute
            // whole.
            t.append(k.toString().replace("'", "&#39;"));
            t.append("'>");
            // The visible text is capped at 30 characters plus an ellipsis, while the href keeps
            // the full URL.
            if (k.length() > 30) {
                t.append(k, 0, 30);
                t.append("...");
            } else {
                t.append(k);
            }
            t.append("</a>");
            i = j;
        }
        t.append(text, i, text.length());
        // trim, drop carriage returns and turn newlines into breaks
        this.hyperText = t
                .toString().trim()
                .replace("\r", "")
                .replace("\n", "<br/>");
    }

    /**
     * Returns the earliest index of any needle from offset, or -1. Both schemes are needed because
     * "https:" does not contain "http:".
     */
    private static int indexOf(String haystack, int offset, String... needles) {
        int min = -1;
        for (String needle : needles) {
            int index = haystack.indexOf(needle, offset);
            if (index >= 0) {
                if (min == -1 || index < min) {
                    min = index;
                }
            }
        }
        return min;
    }
}
