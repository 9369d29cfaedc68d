/*
 * Checks the referralx placeholders through the console's papi command, which expands a text for a
 * named player, before and after Bob uses Alice's code, and once more after the server stops.
 */
package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaceholdersTest {
    @TempDir
    Path root;

    @Test
    void placeholdersAnswerBeforeAndAfterAReferral() throws Exception {
        // Turning referralTimeLimit from 24 to 0 is what makes time_remaining print Unlimited and
        // time_limit print 0 below.
        ServerConsole console = new ServerConsole(root, "referralTimeLimit: 24", "referralTimeLimit: 0");
        console.run("join Alice 127.0.0.1", "join Bob 127.0.0.2");
        String alice = console.codeOf("Alice");
        String text = "papi Bob %referralx_code% %referralx_referred% %referralx_eligible% %referralx_ip_eligible%";
        String bob = console.codeOf("Bob");
        assertEquals(bob + " false true true\n", console.run(text));

        console.run("Bob: refer " + alice);
        assertEquals(bob + " true true true\n", console.run(text));
        // Alice's expected line reads 1 referral, 0 hours played, Unlimited, then the shipped
        // limits of 5 per player and 3 per IP, and the unknown placeholder stays literal.
        assertEquals("1 0 Unlimited 5 0 3 %referralx_unknown%\n", console.run("papi Alice %referralx_referrals% "
                + "%referralx_playtime% %referralx_time_remaining% %referralx_max_referrals% %referralx_time_limit% "
                + "%referralx_max_ip_referrals% %referralx_unknown%"));

        console.server.stop();
        // Once the server has stopped, the code placeholder is no longer answered and comes back
        // as typed.
        assertEquals("%referralx_code%\n", console.run("papi Alice %referralx_code%"));
    }
}
