package com.example.referralx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/** The plugin as the server stand-in loads it from plugin.yml, driven by console lines. */
final class ServerConsole {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final StandInServer server;

    /** Starts in root; each pair of configEdits replaces text of the shipped config.yml first. */
    ServerConsole(Path root, String... configEdits) throws Exception {
        if (configEdits.length > 0) {
            String config;
            try (InputStream in = ServerConsole.class.getClassLoader().getResourceAsStream("config.yml")) {
                config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (int i = 0; i < configEdits.length; i += 2) {
                config = config.replace(configEdits[i], configEdits[i + 1]);
            }
            Files.createDirectories(dataFolder(root));
            Files.writeString(dataFolder(root).resolve("config.yml"), config);
        }
        server = new StandInServer(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start();
    }

    static Path dataFolder(Path root) {
        return root.resolve("plugins/ReferralX");
    }

    /** Writes standalone_data.yml before a start. */
    static void seedData(Path root, String yaml) throws Exception {
        Files.createDirectories(dataFolder(root));
        Files.writeString(dataFolder(root).resolve("standalone_data.yml"), yaml);
    }

    /** The UUID that the server gives the name. */
    static String uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** What the lines print. */
    String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** The code that /referral shows the player. */
    String codeOf(String name) {
        Matcher matcher = Pattern.compile("Your referral code: (\\w{6})").matcher(run(name + ": referral"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }
}
