/*
 * Matches the alternatives returned by speech recognition against menu titles and against
 * localized keyword strings, always comparing in lowercase. getActionCommands tries three
 * progressively looser passes: equal, title containing the alternative, then alternative
 * containing the title. getCommand and its three wrappers return the first alternative containing
 * any keyword, and getISaidCommand extracts what follows a localized lead-in phrase.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.util.Pair;

import com.jalnetra.wearlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class VoiceCommands {

    /**
     * Alternatives longer than this are ignored by every matcher except getISaidCommand.
     */
    private static final int MAX_COMMAND_LENTGH = 30;

    /**
     * Each menu item appears at most once, paired with the first qualifying alternative in
     * recognition order, and results follow menu order. With titles "Reply" and "Delete all" and
     * the alternative "delete", the first pass finds nothing and the second yields ("delete", the
     * id of "Delete all").
     */
    public static <T> List<Pair<String, T>> getActionCommands(Context context, List<String> voiceCommands, List<Pair<String, T>> menuItems) {
        List<Pair<String, T>> actionCommandIds = new ArrayList<>();
      menuLoop:
        for (Pair<String, T> menuItem : menuItems) {
            String menuTitle = menuItem.first.toLowerCase();
            for (String command : voiceCommands)
                if (command.length() <= MAX_COMMAND_LENTGH && menuTitle.equals(command.toLowerCase())) {
                    actionCommandIds.add(new Pair<>(command, menuItem.second));
                    continue menuLoop;
                }
        }
        // A looser pass runs only when all stricter ones matched nothing, so loose matches never
        // mix with exact ones.
        if (actionCommandIds.size() == 0)
        {
          menuLoop:
            for (Pair<String, T> menuItem : menuItems) {
                String menuTitle = menuItem.first.toLowerCase();
                for (String command : voiceCommands) {
                    if (command.length() <= MAX_COMMAND_LENTGH && menuTitle.contains(command.toLowerCase())) {
                        actionCommandIds.add(new Pair<>(command, menuItem.second));
                        continue menuLoop;
                    }
                }
            }
        }
        if (actionCommandIds.size() == 0)
        {
          menuLoop:
            for (Pair<String, T> menuItem : menuItems) {
                String menuTitle = menuItem.first.toLowerCase();
                for (String command : voiceCommands) {
                    // Here the title must occur inside the alternative, so "please reply" selects
                    // "Reply".
                    if (command.length() <= MAX_COMMAND_LENTGH && command.toLowerCase().contains(menuTitle)) {
                        actionCommandIds.add(new Pair<>(command, menuItem.second));
                        continue menuLoop;
                    }
                }
            }
        }
        return actionCommandIds;
    }

    public static Pair<String, String> getISaidCommand(Context context, List<String> voiceCommands) {
        for (String command : voiceCommands) {
            String commandLowerCase = command.toLowerCase();
            // Returns the alternative and the trimmed text after the phrase's first occurrence,
            // with the phrase compared in lowercase.
            String ISaid = context.getResources().getString(R.string.voice_command_i_said).toLowerCase();
            if (commandLowerCase.contains(ISaid)) {
                return new Pair<>(command, command.substring(commandLowerCase.indexOf(ISaid) + ISaid.length(), command.length()).trim());
            }
        }
        // null when no alternative contains the phrase.
        return null;
    }

    public static String getCancelSearchCommand(Context context, List<String> voiceCommands) {
        int[] cancelCommands = new int[] { R.string.voice_command_cancel, R.string.voice_command_new_search, R.string.voice_command_clear };
        return getCommand(context, voiceCommands, cancelCommands);
    }

    public static String getOpenCommand(Context context, List<String> voiceCommands) {
        int[] openCommands = new int[] { R.string.voice_command_open, R.string.voice_command_choose, R.string.voice_command_go };
        return getCommand(context, voiceCommands, openCommands);
    }

    public static String getCancelActivityCommand(Context context, List<String> voiceCommands) {
        int[] cancelCommands = new int[] { R.string.voice_command_back, R.string.voice_command_stop, R.string.voice_command_finish, R.string.voice_command_close };
        return getCommand(context, voiceCommands, cancelCommands);
    }

    private static String getCommand(Context context, List<String> voiceCommands, int[] commandResources) {
        List<String> commands = new ArrayList<>();
        for (int commandResource : commandResources)
            commands.add(context.getResources().getString(commandResource).toLowerCase());
        // Alternatives are tried in order and, for each, keywords in array order; a substring
        // match is enough, so a keyword inside a longer utterance still counts.
        for (String command : voiceCommands)
            for (String cancelCommand : commands)
                if (command.length() <= MAX_COMMAND_LENTGH && command.toLowerCase().contains(cancelCommand))
                    return command;
        // null when nothing matches.
        return null;
    }

}
