/*
 * Turns plain text into HTML with clickable, shortened links and line breaks, and keeps a one-line
 * snippet of the first 50 characters.
 */
package com.jalnetra.wearlibrary.phone.util;

public class TextToHyperText {

	private String hyperText = "";

	private String snippet = "";

	public TextToHyperText(String text) {
		convert(text);
		if (text.length() > 50) {
			snippet = text.substring(0, 50);
		} else {
			snippet = text;
		}
		snippet = snippet.replace("\n", " ").trim();
	}

	public String getSnippet() {
		return snippet;
	}

	public String getHyperText() {
		return hyperText;
	}

	private void convert(String body) {
		// Angle brackets are escaped before any tags are added, so only the anchor and line-break
		// tags added below are markup.
		body = body.replace("<", "&lt;").replace(">", "&gt;");
		int pos = 0;
		StringBuilder b = new StringBuilder();
		for (int i = indexOf(body, pos, "http:", "https:"); i != -1; i = indexOf(body, pos, "http:", "https:")) {
			b.append(body, pos, i);
			StringBuilder link = new StringBuilder();
			// A link runs from http: or https: to the next whitespace or the end of text, so
			// trailing punctuation stays in it.
			for (pos = i; pos < body.length(); pos++) {
				if (Character.isWhitespace(body.charAt(pos))) {
					break;
				}
				link.append(body.charAt(pos));
			}
			if (YouTubeLinks.isYouTubeVideoUrl(link.toString())) {
				b.append(" \uD83C\uDFAC ");
			}
			b.append("<a href='").append(link.toString().replace("'", "&#39;")).append("'>");
			// Only the shown text is cut to 30 characters plus dots; the href keeps the full link.
			if (link.length() > 30) {
				b.append(link, 0, 30);
				b.append("...");
			} else {
				b.append(link);
			}
			b.append("</a>");
		}
		b.append(body, pos, body.length());
		hyperText = b.toString().trim();
		hyperText = hyperText.replace("\r", "");
		hyperText = hyperText.replace("\n", "<br/>");
	}

	public static int indexOf(String s, int pos, String... search) {
		int minIndex = -1;
		for (String pattern : search) {
			int index = s.indexOf(pattern, pos);
			if (index >= 0) {
				if (minIndex == -1 || index < minIndex) {
					minIndex = index;
				}
			}
		}
		return minIndex;
	}
}
