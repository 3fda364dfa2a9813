/*
 * Suggests dictionary words that complete the word under the cursor, using per-language word lists
 * read from app assets. getPredictions loads the list for the requested language into two static
 * maps. It then takes the word around the given position with getWordStart and getWordEnd and
 * scans the words that share its first letter for case-insensitive prefix matches. The maps and
 * the cached language are shared by all callers, so switching languages discards the previous list
 * and reloads it from the asset file.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextPredictions {

    /**
     * Language whose list currently fills the two maps; null until the first load, so the first
     * call always loads.
     */
    private static String currentLang;
    /**
     * Words as written in the asset file, grouped by their uppercased first character, in file
     * order.
     */
    private static Map<Character, List<String>> currentWords;
    /**
     * Uppercased copies of the same words under the same keys, index for index with currentWords,
     * so a match at index i here maps back to the original spelling at index i there.
     */
    private static Map<Character, List<String>> currentWordsToUpper;


    /**
     * Scans left from start, including the character at start, while characters are word
     * characters, and returns the index just after the first non-word character, or 0. For "hello
     * wor" and start 8 it checks 'r', 'o' and 'w', stops at the space at 5, and returns 6; when
     * start is at or past the end, start is returned unchanged.
     */
    public static int getWordStart(String lang, CharSequence s, int start, int before) {
        if (start >= s.length())
            return start;
        int pos = start;
        for (; pos >= 0; pos--) {
            char chr = s.charAt(pos);
            if (!isWordChar(lang, chr)) {
                break;
            }
        }
        return pos + 1;
    }


    /**
     * Scans right from start over word characters and returns the first index that is not one, or
     * the text length; for "hello wor" and start 8 it returns 9.
     */
    public static int getWordEnd(String lang, CharSequence s, int start, int before) {
        int pos = start;
        for (; pos < s.length(); pos++) {
            char chr = s.charAt(pos);
            if (!isWordChar(lang, chr)) {
                break;
            }
        }
        return pos;
    }


    /**
     * With "hello wor", start 8 and length 4, the word found is "wor" with 3 characters, so this
     * returns true.
     */
    public static boolean wordEndsWithSpace(String lang, CharSequence text, int start, int length) {
        String prefix = getPrefix(lang, text, start, length);
        return prefix.length() < length;
    }


    /**
     * Returns an empty list when the prefix is empty, when the language has no list, or when no
     * word starts with the prefix's first letter.
     */
    public static List<String> getPredictions(Context context, String lang, CharSequence text, int start, int length, int maxSuggestions) {
        loadWords(context, lang);
        String prefix = getPrefix(lang, text, start, length);
        List<String> suggestions = new ArrayList<>();
        // With start at the end of the text both scans return start, so the prefix is empty and
        // nothing is suggested.
        if (prefix.length() > 0) {
            String prefixUpper = prefix.toUpperCase();
            boolean prefixStartIsUppercase = Character.isUpperCase(prefix.charAt(0));
            boolean isBeginOfSentence = isBeginningOfSentence(lang, text, start, length);
            // Uses the same uppercased key as the loader, so "w" and "W" reach the same bucket.
            Character firstLetter = prefix.toUpperCase().charAt(0);
            List<String> wordsSample = currentWords.get(firstLetter);
            List<String> wordsSampleUpper = currentWordsToUpper.get(firstLetter);
            if (wordsSampleUpper != null && wordsSample != null) {
                // Words are checked in file order, so earlier lines of the asset file are
                // suggested first.
                for (int i = 0; i < wordsSampleUpper.size(); i++) {
                    String upperSampleWord = wordsSampleUpper.get(i);
                    if (upperSampleWord.startsWith(prefixUpper)) {
                        String sample = wordsSample.get(i);
                        if (prefixStartIsUppercase || isBeginOfSentence)
                            sample = capitalize(sample);
                        // Skips a suggestion identical to what was typed (compared
                        // case-sensitively after capitalizing) and any duplicate, such as two
                        // dictionary spellings that capitalize to the same string.
                        if (!sample.equals(prefix) && !suggestions.contains(sample)) {
                            suggestions.add(sample);
                            // The limit is tested only after adding, so a maxSuggestions of zero
                            // or less still returns one match.
                            if (suggestions.size() >= maxSuggestions)
                                break;
                        }
                    }
                }
            }
        }
        return suggestions;
    }


    /**
     * Walks back from just before the word, skipping whitespace. A '.', '!' or '?' means a new
     * sentence, and any other character means it is not one. Reaching the start of the text counts
     * as the start of a sentence.
     */
    private static boolean isBeginningOfSentence(String lang, CharSequence text, int start, int length) {
        // For "Hi. wo" with start 5, the word starts at 4, position 3 is a skipped space, and
        // position 2 is '.', so the result is true.
        int pos = getWordStart(lang, text, start, length) - 1;
        for (; pos >= 0; pos--) {
            char chr = text.charAt(pos);
            if (chr == '.' || chr == '!' || chr == '?')
                return true;
            if (!Character.isWhitespace(chr))
                return false;
        }
        return true;
    }


    private static boolean isWordChar(String lang, char chr) {
        if (Character.isAlphabetic(chr))
            return true;
        // Apostrophes join words only for "fr"; in every other language an apostrophe ends the
        // word.
        if (chr == '\'' && ("fr".equals(lang)))
            return true;
        return false;
    }


    private static String getPrefix(String lang, CharSequence text, int start, int length) {
        int wordStart = getWordStart(lang, text, start, length);
        int wordEnd = getWordEnd(lang, text, start, length);
        return text.subSequence(wordStart, wordEnd).toString();
    }


    /**
     * Expects a non-empty string; dictionary words are never empty because the loader skips empty
     * lines.
     */
    private static String capitalize(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
    }


    private static void loadWords(Context context, String lang) {
        // Reloads only when the language changes; the maps are replaced first, so an unrecognized
        // code leaves them empty and no predictions are offered.
        if (!lang.equals(currentLang)) {
            // Set before the file is read, so a failed read is not retried until another language
            // is requested.
            currentLang = lang;
            currentWords = new HashMap<>();
            currentWordsToUpper = new HashMap<>();
            if ("en".equals(lang))
                loadWordsFromFile(context, "wordsEn.txt");
            else if ("de".equals(lang))
                loadWordsFromFile(context, "wordsDe.txt");
            else if ("fr".equals(lang))
                loadWordsFromFile(context, "wordsFr.txt");
            else if ("es".equals(lang))
                loadWordsFromFile(context, "wordsEs.txt");
            else if ("it".equals(lang))
                loadWordsFromFile(context, "wordsIt.txt");
            else if ("ru".equals(lang))
                loadWordsFromFile(context, "wordsRu.txt");
            else if ("se".equals(lang))
                loadWordsFromFile(context, "wordsSe.txt");
            else if ("ar".equals(lang))
                loadWordsFromFile(context, "wordsAr.txt");
            else if ("he".equals(lang))
                loadWordsFromFile(context, "wordsHb.txt");
            else if ("fn".equals(lang))
                loadWordsFromFile(context, "wordsFn.txt");
            else if ("gr".equals(lang))
                loadWordsFromFile(context, "wordsGr.txt");
        }
    }


    private static void loadWordsFromFile(Context context, String fileName) {
        // An IOException, including one for a missing asset, stops loading and keeps whatever
        // words were read so far.
        try {
            BufferedReader io = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            String line;
            while ((line = io.readLine()) != null) {
                // Each non-empty line is one word, keyed by its uppercased first character.
                if (!line.isEmpty()) {
                    String lineUpper = line.toUpperCase();
                    Character firstLetter = lineUpper.charAt(0);
                    List<String> sameFirstLetterWords = currentWords.get(firstLetter);
                    // Both maps gain an entry together, keeping the two lists for a key the same
                    // length.
                    if (sameFirstLetterWords != null) {
                        sameFirstLetterWords.add(line);
                        currentWords.put(firstLetter, sameFirstLetterWords);
                        sameFirstLetterWords = currentWordsToUpper.get(firstLetter);
                        sameFirstLetterWords.add(lineUpper);
                        currentWordsToUpper.put(firstLetter, sameFirstLetterWords);
                    } else {
                        sameFirstLetterWords = new ArrayList<>();
                        sameFirstLetterWords.add(line);
                        currentWords.put(firstLetter, sameFirstLetterWords);
                        sameFirstLetterWords = new ArrayList<>();
                        sameFirstLetterWords.add(lineUpper);
                        currentWordsToUpper.put(firstLetter, sameFirstLetterWords);
                    }
                }
            }
            io.close();
        }
        catch (IOException ex) {
            // Ignore
        }
    }
}
