/*
 * Answers PlaceholderAPI lookups for one player by lowercasing the requested parameter and passing
 * it to a single getter of the Bukkit plugin. Numbers and booleans are turned into text with
 * String.valueOf, while the referral code is passed back exactly as the plugin returns it. The
 * plugin reference is fixed at construction, and each answer is read fresh on every request, so
 * nothing is cached here. Time remaining gets its own branch so that the sentinel for a disabled
 * window reads as Unlimited.
 */
package com.example.referralx;

import com.example.referralx.bukkit.ReferralXBukkit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion with the identifier referralx. Each placeholder answers from one of the
 * plugin's public methods; an unknown one gives null.
 */
public class ReferralXPlaceholders extends PlaceholderExpansion {

    private final ReferralXBukkit plugin;

    public ReferralXPlaceholders(ReferralXBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "referralx";
    }

    @Override
    public String getAuthor() {
        return "ReferralX";
    }

    @Override
    public String getVersion() {
        return "1.4.0";
    }

    // Stays registered when PlaceholderAPI reloads its expansions.
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Lowercasing lets %referralx_Code% match the code case; a null params would throw
        // NullPointerException here, before any case is tried.
        switch (params.toLowerCase()) {
            case "code":
                return plugin.getPlayerReferralCode(player);
            case "referrals":
                return String.valueOf(plugin.getPlayerReferrals(player));
            case "referred":
                return String.valueOf(plugin.hasPlayerBeenReferred(player));
            case "playtime":
                return String.valueOf(plugin.getPlayerPlaytimeHours(player));
            case "eligible":
                return String.valueOf(plugin.isPlayerEligibleToRefer(player));
            case "ip_eligible":
                return String.valueOf(plugin.canPlayerIPRefer(player));
            case "time_remaining":
                // Long.MAX_VALUE means the time window is off.
                long remaining = plugin.getPlayerTimeRemaining(player);
                return remaining == Long.MAX_VALUE ? "Unlimited" : String.valueOf(remaining);
            case "max_referrals":
                return String.valueOf(plugin.getMaxReferralsPerPlayer());
            case "time_limit":
                return String.valueOf(plugin.getReferralTimeLimit());
            case "max_ip_referrals":
                return String.valueOf(plugin.getMaxReferralsPerIP());
            default:
                // Null makes PlaceholderAPI leave the placeholder text as it was, which is how
                // %referralx_unknown% comes back unchanged in PlaceholdersTest.
                return null;
        }
    }
}
