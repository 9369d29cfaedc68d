// Stand-in for PlaceholderAPI (not served here): the registered expansions, and the replacement of
// %identifier_params% in a text by what the expansion of that identifier answers.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** A new registration of an identifier takes the place of the one before. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(), expansion);
        Logger.getLogger("PlaceholderAPI").info("Registered expansion " + expansion.getIdentifier()
                + " v" + expansion.getVersion() + " by " + expansion.getAuthor());
        return true;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(), expansion);
    }

    /** A placeholder with no expansion, or one that its expansion answers null, stays as it is. */
    public static String setPlaceholders(Player player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        return matcher.appendTail(result).toString();
    }
}
