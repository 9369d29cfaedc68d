// Stand-in for PlaceholderAPI (not served here): the base class of an expansion that answers the
// placeholders of one identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True keeps the expansion registered when PlaceholderAPI reloads its expansions. */
    public boolean persist() {
        return false;
    }

    /** The value of %identifier_params% for the player, or null for an unknown placeholder. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }
}
