/*
 * Holds the emoji sets for the keyboard as three fixed lists of strings that each keyboard row
 * reads from. Each list has two groups, split by a blank line in the source, and each list holds
 * 50 entries.
 */
package com.jalnetra.wearlibrary.wear.util;

import java.util.Arrays;
import java.util.List;

/**
 * Holder for the emoji lists of the keyboard used in this app.
 */
public class KeyboardEmojis {

    /**
     * Most entries are surrogate pairs two chars long, while a few are single chars, so code that
     * measures or splits these strings must not assume a fixed length. Arrays.asList gives a
     * fixed-size list: add or remove throws, but set would still replace an entry in this shared
     * static list.
     */
    public static final List<String> ROW_1 = Arrays.asList(
            "\u263A", "\uD83D\uDE0A", "\uD83D\uDE00", "\uD83D\uDE01",
            "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE05",
            "\uD83D\uDE06", "\uD83D\uDE07", "\uD83D\uDE08", "\uD83D\uDE09",
            "\uD83D\uDE2F", "\uD83D\uDE0D", "\uD83D\uDE1B", "\uD83D\uDE1C",
            "\uD83D\uDE1D", "\uD83D\uDE0B", "\uD83D\uDE17", "\uD83D\uDE19",
            "\uD83D\uDE18", "\uD83D\uDE1A", "\uD83D\uDE0E", "\uD83D\uDE2D",
            "\uD83D\uDE0C", "\uD83D\uDE16",

            "\uD83D\uDC76", "\uD83D\uDC66", "\uD83D\uDC67", "\uD83D\uDC68",
            "\uD83D\uDC69", "\uD83D\uDC74", "\uD83D\uDC75", "\uD83D\uDC8F",
            "\uD83D\uDC91", "\uD83D\uDC6A", "\uD83D\uDC6B", "\uD83D\uDC6C",
            "\uD83D\uDC6D", "\uD83D\uDC40", "\uD83D\uDC42", "\uD83D\uDC43",
            "\uD83D\uDC63", "\uD83D\uDC44", "\uD83D\uDC45", "\u2764",
            "\uD83D\uDC99", "\uD83D\uDC9A", "\uD83D\uDC9B", "\uD83D\uDC9C"
    );

    /**
     * Fifty entries, 18 in the first group and 32 in the second; every one is a surrogate pair.
     */
    public static final List<String> ROW_2 = Arrays.asList(
            "\uD83D\uDE10", "\uD83D\uDE11", "\uD83D\uDE15", "\uD83D\uDE20",
            "\uD83D\uDE2C", "\uD83D\uDE21", "\uD83D\uDE22", "\uD83D\uDE34",
            "\uD83D\uDE2E", "\uD83D\uDE23", "\uD83D\uDE24", "\uD83D\uDE25",
            "\uD83D\uDE26", "\uD83D\uDE14", "\uD83D\uDE2A", "\uD83D\uDE0F",
            "\uD83D\uDE13", "\uD83D\uDE2B",

            "\uD83D\uDE4B", "\uD83D\uDE4C", "\uD83D\uDE4D", "\uD83D\uDE45",
            "\uD83D\uDE46", "\uD83D\uDE47", "\uD83D\uDE4E", "\uD83D\uDE4F",
            "\uD83D\uDC64", "\uD83D\uDC65", "\uD83D\uDC6E", "\uD83D\uDC77",
            "\uD83D\uDC81", "\uD83D\uDC82", "\uD83D\uDC6F", "\uD83D\uDC70",
            "\uD83D\uDC78", "\uD83C\uDF85", "\uD83D\uDC7C", "\uD83D\uDC71",
            "\uD83D\uDC72", "\uD83D\uDC8B", "\uD83D\uDC94", "\uD83D\uDC93",
            "\uD83D\uDC95", "\uD83D\uDC96", "\uD83D\uDC97", "\uD83D\uDC9D",
            "\uD83D\uDC9E", "\uD83D\uDC9F", "\uD83D\uDC4D", "\uD83D\uDC4E"
    );

    /**
     * Fifty entries, 13 in the first group and 37 in the second, including two single-char entries
     * near the end of the second group.
     */
    public static final List<String> ROW_3 = Arrays.asList(
            "\uD83D\uDE27", "\uD83D\uDE28", "\uD83D\uDE29", "\uD83D\uDE30",
            "\uD83D\uDE1F", "\uD83D\uDE31", "\uD83D\uDE32", "\uD83D\uDE33",
            "\uD83D\uDE35", "\uD83D\uDE36", "\uD83D\uDE37", "\uD83D\uDE1E",
            "\uD83D\uDE12",

            "\uD83D\uDE3A", "\uD83D\uDE3C", "\uD83D\uDE38", "\uD83D\uDE39",
            "\uD83D\uDE3B", "\uD83D\uDE3D", "\uD83D\uDE3F", "\uD83D\uDE3E",
            "\uD83D\uDE40", "\uD83D\uDE48", "\uD83D\uDE49", "\uD83D\uDE4A",
            "\uD83D\uDCA9", "\uD83D\uDC73", "\uD83D\uDC83", "\uD83D\uDC86",
            "\uD83D\uDC87", "\uD83D\uDC85", "\uD83D\uDC7B", "\uD83D\uDC79",
            "\uD83D\uDC7A", "\uD83D\uDC7D", "\uD83D\uDC7E", "\uD83D\uDC7F",
            "\uD83D\uDC80", "\uD83D\uDCAA", "\u270B", "\uD83D\uDC4A",
            "\uD83D\uDC46", "\uD83D\uDC47", "\uD83D\uDC48", "\uD83D\uDC49",
            "\uD83D\uDC4B", "\uD83D\uDC4F", "\uD83D\uDC50", "\u270A", "\uD83D\uDC4C"
    );

}
