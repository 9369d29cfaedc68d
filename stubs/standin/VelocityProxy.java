// Stand-in for the Velocity proxy with the proxy side of ReferralX (not served here). It takes what
// the plugin sends on referralx:sync, keeps the network's player records in memory, and queues its
// answers; the server stand-in hands them to the plugin over an online player's connection after
// each step. A player's record is made by their first REQUEST_DATA; the proxy answers nothing about
// a player it holds no record of. The limits come from the same keys of the plugin's config.yml,
// 0 or less meaning off.
package standin;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class VelocityProxy {
    public static final String CHANNEL = "referralx:sync";
    private static final String CODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** One player's record on the network. */
    public static final class Account {
        private String code;
        private int referrals;
        private boolean referred;
        private String referrer = "none";
        private long playtime;
        public long firstJoin = System.currentTimeMillis();
        private String ip;
    }

    /** Records by player UUID. */
    public final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Set<String>> referredPlayersByIP = new HashMap<>();
    final Queue<String> answers = new ArrayDeque<>();
    private final File pluginConfig;
    private YamlConfiguration limits;

    VelocityProxy(File pluginConfig) {
        this.pluginConfig = pluginConfig;
    }

    void receive(String message) {
        limits = YamlConfiguration.loadConfiguration(pluginConfig);
        String[] parts = message.split(":");
        switch (parts[0]) {
            case "REQUEST_DATA":
                accounts.computeIfAbsent(parts[2], this::newAccount);
                sync(parts[2]);
                break;
            case "FIND_CODE":
                findCode(parts[2], parts[3]);
                break;
            case "PROCESS_REFERRAL":
                processReferral(parts[2], parts[3]);
                break;
            case "UPDATE_DATA":
                if (accounts.containsKey(parts[2])) {
                    accounts.get(parts[2]).playtime = Long.parseLong(parts[3]);
                }
                break;
            default:
                break;
        }
    }

    private Account newAccount(String uuid) {
        Account account = new Account();
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(CODE_CHARACTERS.charAt((int) (Math.random() * CODE_CHARACTERS.length())));
            }
            account.code = code.toString();
        } while (ownerOf(account.code) != null);
        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player != null) {
            account.ip = player.getAddress().getAddress().getHostAddress();
        }
        return account;
    }

    private String ownerOf(String code) {
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (entry.getValue().code.equalsIgnoreCase(code)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private boolean withinTimeLimit(Account account) {
        long hours = limits.getLong("referralTimeLimit", 24);
        return hours <= 0 || System.currentTimeMillis() - account.firstJoin <= hours * 3600000;
    }

    private boolean ipCanRefer(Account account) {
        int limit = limits.getInt("maxReferralsPerIP", 3);
        return limit <= 0 || referredPlayersByIP.getOrDefault(account.ip, Set.of()).size() < limit;
    }

    /** SYNC_DATA:uuid:code:referrals:referred:playtime:canRefer:ipCanRefer:firstJoin:referrer */
    private void sync(String uuid) {
        Account account = accounts.get(uuid);
        answers.add(String.join(":", "SYNC_DATA", uuid, account.code, String.valueOf(account.referrals),
                String.valueOf(account.referred), String.valueOf(account.playtime),
                String.valueOf(withinTimeLimit(account)), String.valueOf(ipCanRefer(account)),
                String.valueOf(account.firstJoin), account.referrer));
    }

    private void findCode(String searcherUUID, String code) {
        Account searcher = accounts.get(searcherUUID);
        if (searcher == null) {
            return;
        }
        String owner = ownerOf(code);
        if (owner == null) {
            answers.add("CODE_NOT_FOUND:" + searcherUUID + ":" + code);
        } else if (!withinTimeLimit(searcher)) {
            answers.add("TIME_EXPIRED:" + searcherUUID + ":" + code);
        } else if (!ipCanRefer(searcher)) {
            answers.add("IP_LIMIT_REACHED:" + searcherUUID + ":" + code);
        } else {
            answers.add("CODE_FOUND:" + searcherUUID + ":" + code + ":" + owner);
        }
    }

    private void processReferral(String referredUUID, String referrerUUID) {
        Account referred = accounts.get(referredUUID);
        Account referrer = accounts.get(referrerUUID);
        if (referred == null || referrer == null) {
            return;
        }
        referred.referred = true;
        referred.referrer = referrerUUID;
        referrer.referrals++;
        referredPlayersByIP.computeIfAbsent(referred.ip, ip -> new HashSet<>()).add(referredUUID);

        answers.add("GIVE_REWARDS:" + referredUUID + ":REFERRED_PLAYER");
        if (Bukkit.getPlayer(UUID.fromString(referrerUUID)) != null) {
            answers.add("GIVE_REWARDS:" + referrerUUID + ":REFERRER");
        }
        sync(referredUUID);
        sync(referrerUUID);
    }
}
