/*
 * Drives the plugin in standalone mode from console lines and checks both what players and the
 * console see and what lands in standalone_data.yml. Several tests seed that file before starting,
 * giving players fixed codes such as AAAAAA, a firstJoin or a playtime, and they edit config.yml
 * limits so that each refusal or reward tier can be reached on purpose. Restarts reuse the same
 * temporary root, which is how the persistence of players, playtime, IP tracking and edited config
 * is checked.
 */
package com.example.referralx;

import static com.example.referralx.ServerConsole.dataFolder;
import static com.example.referralx.ServerConsole.seedData;
import static com.example.referralx.ServerConsole.uuidOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandaloneJobsTest {
    @TempDir
    Path root;

    /**
     * Reads only the first playtime value in the saved file, so it is meaningful only while a
     * single player is saved; the wait-based checks treat it as milliseconds, since 20 ms of sleep
     * must raise it by at least 20.
     */
    private long savedPlaytime() throws Exception {
        Matcher matcher = Pattern.compile("playtime: (\\d+)")
                .matcher(Files.readString(dataFolder(root).resolve("standalone_data.yml")));
        assertTrue(matcher.find());
        return Long.parseLong(matcher.group(1));
    }

    @Test
    void playersAndPlaytimeAreSavedAndReadBackAfterRestart() throws Exception {
        ServerConsole console = new ServerConsole(root);
        assertTrue(Files.exists(dataFolder(root).resolve("config.yml")));
        console.run("join Alice 127.0.0.1");
        String code = console.codeOf("Alice");

        // Each 20 ms sleep is flushed by a different path (the tick task, a quit, then the disable
        // on stop), so the saved total must pass 20, 40 and 60 in turn.
        Thread.sleep(20);
        console.run("tick 1");
        assertTrue(savedPlaytime() >= 20, "the playtime task flushes and saves");
        Thread.sleep(20);
        console.run("quit Alice");
        assertTrue(savedPlaytime() >= 40, "quit flushes the session");
        console.run("join Alice 127.0.0.1");
        Thread.sleep(20);
        console.server.stop();
        assertTrue(savedPlaytime() >= 60, "disable flushes the session");

        // No config edits are passed here, so the config.yml written on first start is kept;
        // getting the same code after rejoining shows the code was read back rather than made
        // anew.
        ServerConsole restarted = new ServerConsole(root);
        restarted.run("join Alice 127.0.0.1");
        assertEquals(code, restarted.codeOf("Alice"));
        assertTrue(restarted.run("referraladmin stats").contains("Total players: 1"));
    }

    @Test
    void referralShowsTheCardToPlayersOnly() throws Exception {
        ServerConsole console = new ServerConsole(root);
        console.run("join Alice 127.0.0.1");
        String card = console.run("Alice: referral");
        // (?s) lets .* cross the lines of the multi-line card, and the \n pins the six-character
        // code to the end of its own line.
        assertTrue(card.matches("(?s).*\\[Alice] Your referral code: \\w{6}\n.*"));
        assertTrue(card.contains("[Alice] Share it"));
        assertTrue(card.contains("[Alice] Successful referrals: 0"));
        assertTrue(card.contains("[Alice] Playtime: 0 hours"));
        assertTrue(card.contains("[Alice] ✅ You are eligible to use referral codes!"));
        assertTrue(card.contains("[Alice] Mode: Standalone"));
        // A bare line is sent by the console rather than a player, and /referral turns it away.
        assertTrue(console.run("referral").contains("[Console] [ReferralX] Only players can use this command."));
    }

    @Test
    void referMarksRewardsBothAndSaves() throws Exception {
        ServerConsole console = new ServerConsole(root);
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2");
        String out = console.run("Bob: refer " + console.codeOf("Alice"));
        assertTrue(out.contains("[Bob] [ReferralX] Referral successful!"));
        assertTrue(out.contains("[Server] runs: give Bob diamond 1"));
        assertTrue(out.contains("[Alice] [ReferralX] Bob used your referral code!"));
        assertTrue(out.contains("[Server] runs: give Alice diamond 2"));

        String saved = Files.readString(dataFolder(root).resolve("standalone_data.yml"));
        assertTrue(saved.contains("referrals: 1"));
        assertTrue(saved.contains("hasBeenReferred: true"));
        assertTrue(saved.contains("referredBy: " + uuidOf("Alice")));
    }

    @Test
    void referRefusesWithItsMessages() throws Exception {
        // Alice gets the fixed code AAAAAA, and Erin's firstJoin of 0 places her first join at the
        // epoch, so her time window has long run out.
        seedData(root, "players:\n  " + uuidOf("Alice") + ":\n    code: AAAAAA\n"
                + "  " + uuidOf("Erin") + ":\n    code: EEEEEE\n    firstJoin: 0\n");
        ServerConsole console = new ServerConsole(root, "maxReferralsPerPlayer: 5", "maxReferralsPerPlayer: 1",
                "maxReferralsPerIP: 3", "maxReferralsPerIP: 1");
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "join Carol 127.0.0.3",
                "join Dave 127.0.0.2", "join Erin 127.0.0.5");

        assertTrue(console.run("Bob: refer").contains("[Bob] Usage: /refer <code>"));
        assertTrue(console.run("Bob: refer ------").contains("That referral code does not exist."));
        // Bob's own code typed in lowercase is still recognised as his, so codes match regardless
        // of case.
        assertTrue(console.run("Bob: refer " + console.codeOf("Bob").toLowerCase())
                .contains("You cannot use your own referral code."));
        assertTrue(console.run("Erin: refer AAAAAA").contains("Your time to use a referral code has run out."));
        assertTrue(console.run("Bob: refer AAAAAA").contains("Referral successful!"));
        // The order matters here, because this success of Bob's is what fills both the IP limit
        // and the per-player limit checked next.
        assertTrue(console.run("Bob: refer AAAAAA").contains("You have already been referred."));
        assertTrue(console.run("Dave: refer " + console.codeOf("Carol"))
                .contains("Your network has reached the referral limit."));
        assertTrue(console.run("Carol: refer AAAAAA")
                .contains("That player has reached the maximum number of referrals."));
        // Only one of all these attempts counted.
        assertTrue(console.run("referraladmin stats").contains("Total referrals: 1"));
    }

    @Test
    void rewardsPayPermissionTierThenPlaytimeTierThenDefaults() throws Exception {
        // 216000000 ms and 43200000 ms are 60 and 12 hours of playtime, which pick Alice's
        // referrer tier and Dave's playtime tier.
        seedData(root, "players:\n  " + uuidOf("Alice") + ":\n    code: AAAAAA\n    playtime: 216000000\n"
                + "  " + uuidOf("Dave") + ":\n    code: DDDDDD\n    playtime: 43200000\n");
        // The premium tier pays nothing to referred players, so they fall through to their next tier.
        ServerConsole console = new ServerConsole(root,
                "commands: [\"give %player% netherite_ingot 1\"]\n          messages: [\"&dPremium referral reward!\"]",
                "commands: []");
        // Bob holds vip and tier 1, Carol an emptied premium tier and tier 2, and Dave and Erin
        // hold nothing; all four refer Alice from four distinct IPs, within the shipped limit of 5
        // per player.
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "join Carol 127.0.0.3",
                "join Dave 127.0.0.4", "join Erin 127.0.0.5", "perm Bob referralx.reward.vip",
                "perm Bob referralx.reward.1", "perm Carol referralx.reward.premium", "perm Carol referralx.reward.2");

        String vip = console.run("Bob: refer AAAAAA");
        assertTrue(vip.contains("runs: give Bob gold_block 2") && vip.contains("[Bob] VIP referral reward!"));
        assertFalse(vip.contains("give Bob iron_block") || vip.contains("give Bob diamond"));
        // Alice has played 60 hours: the referrer's tier2 (50 hours) pays, not tier1 or the defaults.
        assertTrue(vip.contains("runs: give Alice emerald 40"));
        assertFalse(vip.contains("give Alice emerald 10") || vip.contains("give Alice diamond"));

        String emptyPremium = console.run("Carol: refer AAAAAA");
        // Carol's premium tier now runs no commands, so her reward falls to her next tier and pays
        // iron_block.
        assertTrue(emptyPremium.contains("runs: give Carol iron_block 2"));
        assertFalse(emptyPremium.contains("netherite"));

        String playtime = console.run("Dave: refer AAAAAA");
        // With no permission tier, Dave's 12 hours select a playtime tier instead of the default
        // diamond.
        assertTrue(playtime.contains("runs: give Dave emerald 5"));
        assertFalse(playtime.contains("give Dave diamond"));

        String defaults = console.run("Erin: refer AAAAAA");
        // Erin has no permission and no seeded playtime, so only the defaults pay.
        assertTrue(defaults.contains("runs: give Erin diamond 1"));
        assertTrue(defaults.contains("[Erin] You received a reward for using a referral code!"));
    }

    @Test
    void referralTopRanksReferrersWithMedals() throws Exception {
        ServerConsole console = new ServerConsole(root);
        assertTrue(console.run("referraltop").contains("No referrals yet."));
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "join Carol 127.0.0.3", "join Dave 127.0.0.4");
        String alice = console.codeOf("Alice");
        // Alice ends with two referrals and Bob with one, from Dave, so Bob is both referred and a
        // referrer.
        console.run("Bob: refer " + alice, "Carol: refer " + alice, "Dave: refer " + console.codeOf("Bob"));

        String top = console.run("referraltop");
        assertTrue(top.contains("[Console] === Top referrers ==="));
        assertTrue(top.contains("[Console] 🥇 #1 Alice - 2 referrals"));
        // Ranks and medals follow descending referral count.
        assertTrue(top.contains("[Console] 🥈 #2 Bob - 1 referrals"));
    }

    @Test
    void referralAdminSubcommands() throws Exception {
        seedData(root, "players:\n  " + uuidOf("Alice") + ":\n    code: AAAAAA\n");
        ServerConsole console = new ServerConsole(root);
        // Bob's vip permission shows up as a tick on his info card below.
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "perm Bob referralx.reward.vip", "Bob: refer AAAAAA");

        // Bob lacks the admin permission while the console has it, so only the player is refused.
        assertTrue(console.run("Bob: referraladmin stats").contains("[Bob] [ReferralX] You do not have permission"));
        assertTrue(console.run("referraladmin").contains("Usage: /referraladmin"));
        assertTrue(console.run("referraladmin bogus").contains("Additional commands: save, mode"));
        assertTrue(console.run("referraladmin info").contains("Usage: /referraladmin info <player>"));
        assertTrue(console.run("referraladmin info Nobody").contains("Player not found."));

        String card = console.run("referraladmin info Bob");
        assertTrue(card.contains("Referred: Yes") && card.contains("Referred By: Alice"));
        assertTrue(card.contains("IP Referrals: 1/3"));
        assertTrue(card.contains("referralx.reward.vip: ✓") && card.contains("referralx.reward.premium: ✗"));

        assertTrue(console.run("referraladmin sync").contains("only available in Velocity mode"));
        assertTrue(console.run("referraladmin mode").contains("Current Mode: Standalone"));
        assertTrue(console.run("referraladmin save").contains("Saved all standalone data"));
        String stats = console.run("referraladmin stats");
        assertTrue(stats.contains("Total referrals: 1") && stats.contains("IP Tracking Entries: 1"));

        assertTrue(console.run("referraladmin reset Bob").contains("Reset Bob"));
        card = console.run("referraladmin info Bob");
        // Reset clears Bob's referred state, so the card also drops the Referred By line.
        assertTrue(card.contains("Referred: No") && !card.contains("Referred By"));

        Path config = dataFolder(root).resolve("config.yml");
        // config.yml is edited on disk while the server runs, and only the reload makes the new
        // limit of 7 visible.
        Files.writeString(config, Files.readString(config).replace("maxReferralsPerPlayer: 5", "maxReferralsPerPlayer: 7"));
        assertTrue(console.run("referraladmin reload").contains("Configuration reloaded."));
        assertTrue(console.run("referraladmin stats").contains("Max Referrals per Player: 7"));
    }

    @Test
    void ipLimitHoldsAfterRestart() throws Exception {
        seedData(root, "players:\n  " + uuidOf("Alice") + ":\n    code: AAAAAA\n");
        // The IP limit is written into config.yml on disk, so the restarted server below, given no
        // edits, still has a limit of 1.
        ServerConsole console = new ServerConsole(root, "maxReferralsPerIP: 3", "maxReferralsPerIP: 1");
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "Bob: refer AAAAAA");
        console.server.stop();

        ServerConsole restarted = new ServerConsole(root);
        // One IP entry survives the restart, which is why Carol, on Bob's IP, is then refused.
        assertTrue(restarted.run("referraladmin stats").contains("IP Tracking Entries: 1"));
        restarted.run("join Carol 127.0.0.2");
        assertTrue(restarted.run("Carol: refer AAAAAA").contains("Your network has reached the referral limit."));
    }
}
