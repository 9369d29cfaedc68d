/*
 * Runs the plugin with every "enabled: false" in config.yml switched to true, which the assertions
 * show puts it in Velocity mode. In that mode, player data and referral checks go through the
 * proxy held by the server. Codes appear only once the proxy has answered, so the tests tick the
 * server forward before reading them.
 */
package com.example.referralx;

import static com.example.referralx.ServerConsole.uuidOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VelocityModeTest {
    @TempDir
    Path root;

    @Test
    void syncedPlayersReferThroughTheProxyAndBothAreRewarded() throws Exception {
        ServerConsole console = new ServerConsole(root, "enabled: false", "enabled: true");
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2");
        assertTrue(console.run("Alice: referral").contains("Loading your referral data from database..."));
        // REQUEST_DATA goes out 20 ticks after join; the retry shows the synced code 40 ticks after /referral.
        String retry = console.run("tick 40");
        assertTrue(retry.matches("(?s).*\\[Alice] Your referral code: \\w{6}\n.*") && retry.contains("Mode: Velocity Network"));

        // Bob's lookup goes to the proxy first, yet the success and both rewards, the same
        // diamonds as in standalone mode, arrive within this one run.
        String out = console.run("Bob: refer " + console.codeOf("Alice"));
        assertTrue(out.contains("Searching for referral code in database..."));
        assertTrue(out.contains("[Bob] [ReferralX] Referral successful!"));
        assertTrue(out.contains("runs: give Bob diamond 1") && out.contains("runs: give Alice diamond 2"));
        assertTrue(console.run("Bob: refer " + console.codeOf("Alice")).contains("You have already been referred."));
        String stats = console.run("referraladmin stats");
        // Synced Players counts only Alice and Bob, the two players who joined.
        assertTrue(stats.contains("Synced Players: 2") && stats.contains("Total referrals: 1"));
    }

    @Test
    void proxyRefusalsAndTheSearchTimeoutReachThePlayer() throws Exception {
        ServerConsole console = new ServerConsole(root, "enabled: false", "enabled: true",
                "maxReferralsPerIP: 3", "maxReferralsPerIP: 1");
        // The 20 ticks let each player's data request go out before anyone refers.
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2", "join Carol 127.0.0.2", "join Dave 127.0.0.4",
                "tick 20");
        String alice = console.codeOf("Alice");

        assertTrue(console.run("Bob: refer ------").contains("That referral code does not exist."));
        assertTrue(console.run("Bob: refer " + alice).contains("Referral successful!"));
        assertTrue(console.run("Carol: refer " + alice).contains("Your network has reached the referral limit."));
        // Setting Dave's firstJoin to 0 on his proxy account pushes his first join to the epoch,
        // past the time window.
        console.server.proxy.accounts.get(uuidOf("Dave")).firstJoin = 0;
        assertTrue(console.run("Dave: refer " + alice).contains("Your time to use a referral code has run out."));

        // Before Erin's first sync the proxy holds no record of her and leaves the search unanswered.
        console.run("join Erin 127.0.0.5");
        // The timeout fires on exactly the 200th tick after the refer: 199 ticks print nothing,
        // and one more prints it.
        assertFalse(console.run("Erin: refer " + alice, "tick 199").contains("Search timed out"));
        assertTrue(console.run("tick 1").contains("[Erin] ❌ Search timed out. Try again."));
    }
}
