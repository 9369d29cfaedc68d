/*
 * Runs a referral system on a Bukkit server in one of two modes chosen once at enable time from
 * config. In standalone mode, codes, referral counts, playtime and per-address use live in
 * UUID-keyed maps that are persisted to a YAML file. In proxy mode the same maps are filled from,
 * and reported to, a Velocity proxy over the "referralx:sync" plugin channel. Join and quit events
 * open and close playtime sessions, and a repeating task folds open sessions into totals. /refer
 * runs its checks locally or through a request/reply round trip with the proxy, then dispatches
 * reward commands chosen by permission tier first, playtime tier second and defaults last.
 */
package com.example.referralx.bukkit;

import com.example.referralx.ReferralXPlaceholders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The plugin object is its own event listener and plugin message listener, so registerEvents(this,
 * this) and the incoming channel both route back here; the inner command classes read and write
 * the same maps directly.
 */
public class ReferralXBukkit extends JavaPlugin implements Listener, PluginMessageListener {

    // Configuration flags
    private boolean hasVelocityProxy = false;
    /**
     * Read from velocity.serverId with "standalone" as default; sent as the second colon-separated
     * field of every outgoing proxy message and shown by the admin mode and stats output.
     */
    private String serverId;

    // Configuration values
    private int maxReferralsPerPlayer = 5;
    /**
     * Window in hours counted from a player's first join during which /refer is accepted; zero or
     * below disables it. The initial values of these fields are replaced by loadConfigValues
     * during onEnable.
     */
    private long referralTimeLimit = 24; // hours
    /**
     * Cap on how many distinct referred UUIDs one address may account for; zero or below, or
     * enableIPCheck false, turns the check off.
     */
    private int maxReferralsPerIP = 3;
    private boolean enableIPCheck = true;
    private long requiredPlayTimeHours = 0;
    private boolean debugMode = false;
    private boolean logRewards = true;

    // Standalone mode data (only used when no Velocity)
    private File standaloneDataFile;
    /**
     * In-memory YAML tree mirroring standalone_data.yml; it is only created in standalone mode,
     * and every reader or writer of it runs on a path guarded by !hasVelocityProxy.
     */
    private FileConfiguration standaloneData;

    // Data storage (works for both modes)
    private Map<String, String> playerCodes = new ConcurrentHashMap<>();
    /**
     * Referrals credited to each UUID as referrer; compared with maxReferralsPerPlayer before
     * another referral is accepted.
     */
    private Map<String, Integer> playerReferrals = new ConcurrentHashMap<>();
    /**
     * True once the UUID has used someone's code; /refer stops at this check before anything else.
     */
    private Map<String, Boolean> playerHasBeenReferred = new ConcurrentHashMap<>();
    /**
     * Accumulated playtime in milliseconds, excluding the currently open session, which
     * getTotalPlaytime adds on top.
     */
    private Map<String, Long> playerPlaytimes = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds at which the current session started, or when it was last folded into
     * playerPlaytimes; the entry exists only while the player is online because quit removes it.
     */
    private Map<String, Long> playerJoinTimes = new ConcurrentHashMap<>();
    /**
     * Referred UUID mapped to the referrer's UUID; read by showPlayerInfo to print the Referred By
     * line.
     */
    private Map<String, String> playerReferredBy = new ConcurrentHashMap<>();
    /**
     * Start of each player's referral window in epoch milliseconds; set when
     * ensurePlayerExistsStandalone first creates the record and never changed afterwards in this
     * code.
     */
    private Map<String, Long> playerFirstJoinTimes = new ConcurrentHashMap<>(); // Track when player first joined
    /**
     * Overwritten on every join and persisted as lastIP in standalone mode.
     */
    private Map<String, String> playerLastKnownIPs = new ConcurrentHashMap<>(); // Track last known IP for each player

    // Standalone-specific storage
    private Map<String, Set<String>> ipReferralTracking = new ConcurrentHashMap<>(); // IP -> Set of UUIDs
    /**
     * In proxy mode, searcher UUID mapped to the uppercase code while a FIND_CODE request awaits a
     * reply. Any reply handler or the 10-second timeout removes it, whichever comes first, and its
     * presence blocks a second /refer from the same player.
     */
    private Map<String, String> pendingReferralRequests = new ConcurrentHashMap<>();

    // Track which players have been synced from Velocity
    private Set<String> syncedPlayers = new HashSet<>();

    /**
     * Set only when PlaceholderAPI is installed, so it stays null otherwise and onDisable checks
     * it before unregistering.
     */
    private ReferralXPlaceholders placeholderExpansion;

    /**
     * Config is copied and read before the mode is chosen, so the proxy setup log lines show
     * configured limits. Command lookup depends on the four names being declared in the plugin
     * description.
     */
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none, leaving an existing
        // file untouched.
        saveDefaultConfig();
        loadConfigValues();

        // Check if we're running behind Velocity proxy
        hasVelocityProxy = getConfig().getBoolean("velocity.enabled", false);
        serverId = getConfig().getString("velocity.serverId", "standalone");

        // Only this branch sets up either the plugin channel or the YAML file; hasVelocityProxy is
        // assigned nowhere else, so the mode cannot change until the plugin is enabled again.
        if (hasVelocityProxy) {
            getLogger().info("VELOCITY PROXY MODE ENABLED - Server ID: " + serverId);
            // Setup plugin messaging for Velocity communication
            initializeVelocityMode();
        } else {
            getLogger().info("STANDALONE BUKKIT MODE ENABLED");
            // Setup local file storage for standalone mode
            initializeStandaloneMode();
        }

        getServer().getPluginManager().registerEvents(this, this);
        getCommand("referral").setExecutor(new ReferralCommand());
        getCommand("refer").setExecutor(new ReferCommand());
        getCommand("referraladmin").setExecutor(new ReferralAdminCommand());
        getCommand("referraltop").setExecutor(new ReferralTopCommand());

        // Registration is conditional so the plugin still loads without PlaceholderAPI present.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new ReferralXPlaceholders(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI support enabled!");
        }

        // Start background tasks
        startRewardCheckTask();
        // Both repeating tasks start with zero delay, so their first run happens on the next tick
        // after enable.
        startPlaytimeTracker();

        getLogger().info("ReferralX Bukkit v1.4.0 with " + (hasVelocityProxy ? "VELOCITY" : "STANDALONE") + " mode loaded!");
    }

    /**
     * The outgoing registration is required before sendPluginMessage on this channel, and the
     * incoming one delivers proxy replies to onPluginMessageReceived.
     */
    private void initializeVelocityMode() {
        getServer().getMessenger().registerOutgoingPluginChannel(this, "referralx:sync");
        getServer().getMessenger().registerIncomingPluginChannel(this, "referralx:sync", this);
        getLogger().info("Velocity plugin messaging enabled");
        getLogger().info("Referral time limit: " + referralTimeLimit + " hours");
        getLogger().info("Max referrals per IP: " + maxReferralsPerIP);
    }

    /**
     * On first run an empty file is created so later saves have a target; a failed create is only
     * logged and loading still proceeds.
     */
    private void initializeStandaloneMode() {
        // Initialize standalone data file
        standaloneDataFile = new File(getDataFolder(), "standalone_data.yml");
        if (!standaloneDataFile.exists()) {
            try {
                standaloneDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create standalone data file: " + e.getMessage());
            }
        }
        standaloneData = YamlConfiguration.loadConfiguration(standaloneDataFile);

        // Load existing standalone data
        loadStandaloneData();
        getLogger().info("Standalone data file loaded");
    }

    /**
     * Copies each players.<uuid> record into the maps; a record without a code is skipped
     * entirely. A missing firstJoin defaults to now, which restarts that player's window. Also run
     * by admin reload, where it overwrites in-memory values for every stored player with the last
     * saved ones while players that exist only in memory are kept.
     */
    private void loadStandaloneData() {
        // Load player data from standalone file
        if (standaloneData.contains("players")) {
            for (String uuid : standaloneData.getConfigurationSection("players").getKeys(false)) {
                String path = "players." + uuid;
                String code = standaloneData.getString(path + ".code");
                int referrals = standaloneData.getInt(path + ".referrals", 0);
                boolean hasBeenReferred = standaloneData.getBoolean(path + ".hasBeenReferred", false);
                long playtime = standaloneData.getLong(path + ".playtime", 0);
                String referredBy = standaloneData.getString(path + ".referredBy");
                long firstJoin = standaloneData.getLong(path + ".firstJoin", System.currentTimeMillis());
                String lastIP = standaloneData.getString(path + ".lastIP");

                // The code is the marker of a complete record; ensurePlayerExistsStandalone also
                // keys on playerCodes, so a skipped record gets a fresh code at that player's next
                // join.
                if (code != null) {
                    playerCodes.put(uuid, code);
                    playerReferrals.put(uuid, referrals);
                    playerHasBeenReferred.put(uuid, hasBeenReferred);
                    playerPlaytimes.put(uuid, playtime);
                    playerFirstJoinTimes.put(uuid, firstJoin);
                    if (referredBy != null) {
                        playerReferredBy.put(uuid, referredBy);
                    }
                    if (lastIP != null) {
                        playerLastKnownIPs.put(uuid, lastIP);
                    }
                }
            }
        }

        // Load IP tracking data
        if (standaloneData.contains("ip_tracking")) {
            for (String ip : standaloneData.getConfigurationSection("ip_tracking").getKeys(false)) {
                List<String> referrals = standaloneData.getStringList("ip_tracking." + ip);
                ipReferralTracking.put(ip.replace('_', '.'), new HashSet<>(referrals));
            }
        }

        getLogger().info("Loaded " + playerCodes.size() + " players from standalone data");
    }

    /**
     * Does nothing in proxy mode. Writes every UUID that has a code, using the same defaults the
     * loader uses for absent counters; referredBy and lastIP are written only when the maps hold
     * them.
     */
    private void saveStandaloneData() {
        if (!hasVelocityProxy) {
            // Save player data
            for (String uuid : playerCodes.keySet()) {
                String path = "players." + uuid;
                standaloneData.set(path + ".code", playerCodes.get(uuid));
                standaloneData.set(path + ".referrals", playerReferrals.getOrDefault(uuid, 0));
                standaloneData.set(path + ".hasBeenReferred", playerHasBeenReferred.getOrDefault(uuid, false));
                standaloneData.set(path + ".playtime", playerPlaytimes.getOrDefault(uuid, 0L));
                standaloneData.set(path + ".firstJoin", playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis()));

                if (playerReferredBy.containsKey(uuid)) {
                    standaloneData.set(path + ".referredBy", playerReferredBy.get(uuid));
                }

                if (playerLastKnownIPs.containsKey(uuid)) {
                    standaloneData.set(path + ".lastIP", playerLastKnownIPs.get(uuid));
                }
            }

            // Save IP tracking data. A '.' in a path nests sections, so the address keeps '_' in
            // place of its dots.
            for (String ip : ipReferralTracking.keySet()) {
                // The set is copied into a list so the value round-trips through getStringList in
                // loadStandaloneData.
                standaloneData.set("ip_tracking." + ip.replace('.', '_'), new ArrayList<>(ipReferralTracking.get(ip)));
            }

            // The whole file is rewritten on each call: on every quit, every accepted referral,
            // every 5-minute tick, admin save and reset, and disable.
            try {
                standaloneData.save(standaloneDataFile);
            } catch (IOException e) {
                getLogger().severe("Could not save standalone data: " + e.getMessage());
            }
        }
    }

    /**
     * Standalone mode folds open sessions into totals before the final save; proxy mode reports
     * each online player's total, which getTotalPlaytime computes including the open session.
     */
    @Override
    public void onDisable() {
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }

        // Save all online players' playtime data to Velocity or standalone
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (hasVelocityProxy) {
                sendPlayerDataToVelocity(player);
            } else {
                updatePlayerSessionTime(player);
            }
        }

        if (!hasVelocityProxy) {
            saveStandaloneData();
        }

        getLogger().info("ReferralX Bukkit disabled!");
    }

    /**
     * Called at enable and by admin reload; each key falls back to the same default as the field
     * initialiser.
     */
    private void loadConfigValues() {
        maxReferralsPerPlayer = getConfig().getInt("maxReferralsPerPlayer", 5);
        referralTimeLimit = getConfig().getLong("referralTimeLimit", 24);
        maxReferralsPerIP = getConfig().getInt("maxReferralsPerIP", 3);
        enableIPCheck = getConfig().getBoolean("enableIPCheck", true);
        requiredPlayTimeHours = getConfig().getLong("requiredPlayTimeHours", 0);
        debugMode = getConfig().getBoolean("logging.debug", false);
        logRewards = getConfig().getBoolean("logging.logRewards", true);
    }

    /**
     * Session start and address are recorded first so playtime counting and IP checks reflect this
     * join. In proxy mode the data request runs 20 ticks, about one second, later; standalone mode
     * creates the local record immediately.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        String playerIP = player.getAddress().getAddress().getHostAddress();

        playerJoinTimes.put(uuid, System.currentTimeMillis());
        playerLastKnownIPs.put(uuid, playerIP);

        if (hasVelocityProxy) {
            // Velocity mode: Request data from Velocity database
            new BukkitRunnable() {
                @Override
                public void run() {
                    requestPlayerDataFromVelocity(player);
                }
            }.runTaskLater(this, 20L); // 1 second delay
        } else {
            // Standalone mode: Initialize local data if needed
            ensurePlayerExistsStandalone(uuid);
        }

        // Process any pending rewards
        checkAndGivePendingRewards(player);
    }

    /**
     * Creates a record only when the UUID has no code, so returning players keep their counters
     * and the first-join time set on their first appearance.
     */
    private void ensurePlayerExistsStandalone(String uuid) {
        if (!playerCodes.containsKey(uuid)) {
            String code = generateUniqueCodeStandalone();
            playerCodes.put(uuid, code);
            playerReferrals.put(uuid, 0);
            playerHasBeenReferred.put(uuid, false);
            playerPlaytimes.put(uuid, 0L);
            playerFirstJoinTimes.put(uuid, System.currentTimeMillis());

            if (debugMode) {
                getLogger().info("Created new player " + uuid + " with code " + code + " (standalone mode)");
            }
        }
    }

    /**
     * Six characters drawn from 36 symbols give 36^6 = 2,176,782,336 possible codes. The draw
     * repeats until containsValue finds no owner, and each check scans every stored code. Codes
     * are uppercase letters and digits, which is why /refer uppercases its argument.
     */
    private String generateUniqueCodeStandalone() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            code = sb.toString();
        } while (playerCodes.containsValue(code));
        return code;
    }

    /**
     * The session is folded before it is sent or saved, and the join time is removed last, so
     * getTotalPlaytime stops adding session time once the player is gone. Dropping the synced flag
     * makes /referral wait for a fresh sync after the next join.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        if (hasVelocityProxy) {
            // Save playtime to Velocity before quitting
            updatePlayerSessionTime(player);
            sendPlayerDataToVelocity(player);
            syncedPlayers.remove(uuid);
        } else {
            // Standalone mode: save data locally
            updatePlayerSessionTime(player);
            saveStandaloneData();
        }

        playerJoinTimes.remove(uuid);
    }

    /**
     * Adds the time since the stored join time to the total, then moves the join time to now so
     * repeated calls never count the same span twice. Example: join at 0 ms, call at 300000 adds
     * 300000; a call at 600000 adds another 300000. Players without a join time are left
     * unchanged.
     */
    private void updatePlayerSessionTime(Player player) {
        String uuid = player.getUniqueId().toString();
        Long joinTime = playerJoinTimes.get(uuid);

        if (joinTime != null) {
            long sessionTime = System.currentTimeMillis() - joinTime;

            // Get current stored playtime and add session time
            long currentPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
            long newTotal = currentPlaytime + sessionTime;
            playerPlaytimes.put(uuid, newTotal);

            // Reset join time for next session
            playerJoinTimes.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * Stored total plus the still-open session, so readers see up-to-date playtime without
     * mutating anything.
     */
    private long getTotalPlaytime(String uuid) {
        long storedPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
        Long joinTime = playerJoinTimes.get(uuid);

        if (joinTime != null) {
            // Add current session time
            return storedPlaytime + (System.currentTimeMillis() - joinTime);
        }
        return storedPlaytime;
    }

    /**
     * Integer division truncates, so 5,399,999 ms, just under 1.5 hours, reports as 1.
     */
    private long getPlaytimeInHours(String uuid) {
        return getTotalPlaytime(uuid) / 3600000;
    }

    // Check if player is eligible to refer based on time limit (STANDALONE MODE)
    private boolean isPlayerEligibleToReferStandalone(String uuid) {
        if (referralTimeLimit <= 0) {
            return true; // Disabled
        }

        long firstJoin = playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
        long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
        long timeLimitMs = referralTimeLimit * 60 * 60 * 1000;

        return timeSinceFirstJoin <= timeLimitMs;
    }

    // Check if IP can refer (STANDALONE MODE)
    private boolean canIPReferStandalone(String ip) {
        // Counts distinct referred UUIDs from this address. With a cap of 3, a set of size 2
        // passes and size 3 blocks. getOrDefault does not insert, so checking never creates an
        // entry.
        if (!enableIPCheck || maxReferralsPerIP <= 0) {
            return true;
        }

        Set<String> referrals = ipReferralTracking.getOrDefault(ip, new HashSet<>());
        return referrals.size() < maxReferralsPerIP;
    }

    // Increment IP referral count (STANDALONE MODE)
    private void incrementIPReferralCountStandalone(String ip, String uuid) {
        // Set semantics mean the same UUID from the same address is counted once however often
        // this runs.
        ipReferralTracking.computeIfAbsent(ip, k -> new HashSet<>()).add(uuid);
    }

    // Processing referral for standalone mode
    private boolean processReferralStandalone(Player referred, String code) {
        String referredUUID = referred.getUniqueId().toString();
        String referredIP = referred.getAddress().getAddress().getHostAddress();

        if (debugMode) {
            getLogger().info("Processing referral for " + referred.getName() + " with code " + code);
        }

        // Find the referrer by searching through playerCodes
        String referrerUUID = null;
        // Case-insensitive scan of every code; the first matching entry wins, and
        // generateUniqueCodeStandalone keeps codes unique.
        for (Map.Entry<String, String> entry : playerCodes.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(code)) {
                referrerUUID = entry.getKey();
                break;
            }
        }

        if (referrerUUID == null) {
            referred.sendMessage(getMessage("invalidCode"));
            if (debugMode) getLogger().info("Code " + code + " not found");
            return false;
        }

        if (referredUUID.equals(referrerUUID)) {
            referred.sendMessage(getMessage("cannotUseSelf"));
            if (debugMode) getLogger().info("Player tried to use their own code");
            return false;
        }

        // CHECK: Player has already been referred?
        if (playerHasBeenReferred.getOrDefault(referredUUID, false)) {
            referred.sendMessage(getMessage("alreadyReferred"));
            if (debugMode) getLogger().info("Player " + referred.getName() + " already been referred");
            return false;
        }

        // CHECK: Time limit for referral eligibility
        if (!isPlayerEligibleToReferStandalone(referredUUID)) {
            referred.sendMessage(getMessage("referralTimeExpired"));
            if (debugMode) getLogger().info("Player " + referred.getName() + " time eligibility expired");
            return false;
        }

        // CHECK: IP-based referral limit
        if (!canIPReferStandalone(referredIP)) {
            referred.sendMessage(getMessage("ipLimitReached"));
            if (debugMode) getLogger().info("IP " + referredIP + " reached referral limit");
            return false;
        }

        // CHECK: Referrer has reached maximum referrals?
        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        if (currentReferrals >= maxReferralsPerPlayer) {
            referred.sendMessage(getMessage("maxReferralsReached"));
            if (debugMode) getLogger().info("Referrer " + referrerUUID + " has reached max referrals (" + currentReferrals + "/" + maxReferralsPerPlayer + ")");
            return false;
        }

        if (debugMode) {
            getLogger().info("All checks passed, processing referral...");
            getLogger().info("Referrer current referrals: " + currentReferrals + "/" + maxReferralsPerPlayer);
        }

        // Process the referral
        playerHasBeenReferred.put(referredUUID, true);
        // Recorded together with the already-referred flag, so a second /refer from the same
        // player stops at the first check of ReferCommand.
        playerReferredBy.put(referredUUID, referrerUUID);

        // Update referrer data
        playerReferrals.put(referrerUUID, currentReferrals + 1);

        // Update IP tracking
        incrementIPReferralCountStandalone(referredIP, referredUUID);

        // Give rewards to referred player
        referred.sendMessage(getMessage("referralSuccess"));
        // The referred player's rewards are looked up under the "referredPlayer" config keys.
        executeRewardCommands(referred, null, referrerUUID, "referredPlayer");

        // Give rewards to referrer (if online)
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
        // The referrer is rewarded only if online at this moment; an offline referrer still gets
        // the increment above but no reward commands or message here.
        if (referrer != null) {
            referrer.sendMessage(getMessage("referralReceived").replace("%player%", referred.getName()));
            executeRewardCommands(referrer, null, referrerUUID, "referrer");
        }

        // Save data immediately
        saveStandaloneData();

        if (logRewards) {
            getLogger().info("PROCESSED REFERRAL (STANDALONE): " + referredUUID + " referred by " + referrerUUID);
            getLogger().info("Referrer now has " + (currentReferrals + 1) + "/" + maxReferralsPerPlayer + " referrals");
        }

        return true;
    }

    /**
     * 6000 ticks is 300 seconds at 20 ticks per second. Folding sessions here limits how much
     * playtime a crash could lose, and in proxy mode each online player's total is also pushed as
     * UPDATE_DATA.
     */
    private void startPlaytimeTracker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Periodically update playtime for all online players
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updatePlayerSessionTime(player);
                    if (hasVelocityProxy) {
                        sendPlayerDataToVelocity(player);
                    }
                }

                // Save standalone data periodically
                if (!hasVelocityProxy) {
                    saveStandaloneData();
                }
            }
        }.runTaskTimer(this, 0L, 6000L); // Every 5 minutes
    }

    /**
     * Repeats every 1200 ticks, about 60 seconds, and acts only in proxy mode.
     */
    private void startRewardCheckTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // Check for pending rewards from Velocity (only in Velocity mode)
                if (hasVelocityProxy) {
                    checkPendingRewards();
                }
            }
        }.runTaskTimer(this, 0L, 1200L); // Every minute
    }

    private void checkPendingRewards() {
        if (!hasVelocityProxy) return;

        // No pending rewards are checked here yet
    }

    private void checkAndGivePendingRewards(Player player) {
        if (hasVelocityProxy) {
            // Delayed task that currently does nothing
            new BukkitRunnable() {
                @Override
                public void run() {
                }
            }.runTaskLater(this, 20L);
        }
    }

    // ========== PERMISSION-BASED REWARDS ==========

    // Helper method to get the highest permission tier a player has
    private String getHighestPermissionTier(Player player) {
        // Check permissions in descending order (highest to lowest priority)
        String[] tiers = {"premium", "vip", "3", "2", "1"};

        // Tiers are tried highest first, and the first permission the player holds is returned.
        for (String tier : tiers) {
            String permission = "referralx.reward." + tier;
            if (player.hasPermission(permission)) {
                if (debugMode) getLogger().info(player.getName() + " has highest permission tier: " + tier);
                return tier;
            }
        }

        return null; // No permission tier found
    }

    // Helper method to get the highest playtime tier a player qualifies for
    private String getHighestPlaytimeTier(Player player, String playerType) {
        String uuid = player.getUniqueId().toString();
        long playtimeHours = getPlaytimeInHours(uuid);

        // Check playtime tiers in descending order (highest to lowest priority)
        String[] tiers = {"tier3", "tier2", "tier1"};

        for (String tier : tiers) {
            // A tier without requiredHours defaults to 999999 hours, so an unconfigured tier
            // effectively never matches.
            int requiredHours = getConfig().getInt("playtimeBasedRewards." + playerType + "." + tier + ".requiredHours", 999999);
            if (playtimeHours >= requiredHours) {
                if (debugMode) getLogger().info(player.getName() + " qualifies for playtime tier: " + tier + " (" + playtimeHours + " >= " + requiredHours + " hours)");
                return tier;
            }
        }

        return null; // No playtime tier qualified
    }

    // Rewards system with priorities (permission rewards take precedence)
    private void executeRewardCommands(Player player, Player referrer, String referrerUUID, String playerType) {
        // Each call pays out exactly one of three reward sets; the priority is decided by the
        // boolean results of the tier methods below.
        if (logRewards) {
            getLogger().info("=== EXECUTING " + playerType.toUpperCase() + " REWARDS ===");
            getLogger().info("Player: " + player.getName());
        }

        // Priority system: Only give permission rewards if they exist, otherwise give playtime rewards
        boolean permissionRewardsGiven = false;
        boolean playtimeRewardsGiven = false;

        // First, check for permission-based rewards (highest priority)
        permissionRewardsGiven = givePermissionRewards(player, playerType);

        // If no permission rewards, check for playtime-based rewards
        if (!permissionRewardsGiven) {
            // Playtime tiers are tried only when no held permission tier has configured commands
            // or messages; holding a permission with nothing configured falls through to this
            // step.
            playtimeRewardsGiven = givePlaytimeBasedRewards(player, playerType);
        }

        // If neither permission nor playtime rewards were given, give default rewards
        if (!permissionRewardsGiven && !playtimeRewardsGiven) {
            // Defaults apply only when neither tiered method paid anything.
            giveDefaultRewards(player, playerType);
        }

        if (logRewards) {
            getLogger().info("=== FINISHED " + playerType.toUpperCase() + " REWARDS ===");
        }
    }

    // Give default rewards (fallback when no other rewards apply)
    private void giveDefaultRewards(Player player, String playerType) {
        if (debugMode) getLogger().info("Giving default rewards to " + player.getName() + " for " + playerType);

        // The list keys are rewards.<type> and messages.<type>, for example messages.referrer,
        // which share the messages section whose single-string keys getMessage reads.
        List<String> commands = getConfig().getStringList("rewards." + playerType);
        List<String> messages = getConfig().getStringList("messages." + playerType);

        if (debugMode) {
            getLogger().info("Default commands: " + commands);
            getLogger().info("Default messages: " + messages);
        }

        // Execute default commands from rewards section
        for (String cmd : commands) {
            // Commands run as the console with %player% replaced by the rewarded player's name, so
            // they need no permissions on the player.
            cmd = cmd.replace("%player%", player.getName());
            try {
                if (debugMode) getLogger().info("Executing default command: " + cmd);
                // Each dispatch has its own try block, so one failing command is logged and the
                // remaining commands and messages still run.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            } catch (Exception e) {
                getLogger().warning("Failed to execute default command: " + cmd + " - Error: " + e.getMessage());
            }
        }

        // Send default messages from messages section
        for (String message : messages) {
            message = message.replace("%player%", player.getName());
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }
    }

    // Give permission-based rewards for a given tier
    private boolean givePermissionRewards(Player player, String playerType, String tier) {
        String permission = "referralx.reward." + tier;

        if (debugMode) getLogger().info("Giving " + tier + " permission rewards to: " + player.getName());

        // The permission contains dots, which nest in YAML paths: tier "vip" and type "referrer"
        // read permissionRewards > referralx > reward > vip > referrer > commands.
        List<String> commands = getConfig().getStringList("permissionRewards." + permission + "." + playerType + ".commands");
        List<String> messages = getConfig().getStringList("permissionRewards." + permission + "." + playerType + ".messages");

        // Check if there are any rewards configured for this tier
        if (commands.isEmpty() && messages.isEmpty()) {
            if (debugMode) getLogger().warning("No " + tier + " permission rewards configured for " + playerType);
            return false;
        }

        // Execute commands
        for (String cmd : commands) {
            cmd = cmd.replace("%player%", player.getName());
            if (debugMode) getLogger().info("Executing permission command: " + cmd);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        // Send messages
        for (String msg : messages) {
            msg = msg.replace("%player%", player.getName());
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
        }

        return true;
    }

    // Give playtime-based rewards for a given tier
    private boolean givePlaytimeBasedRewards(Player player, String playerType, String tier) {
        if (debugMode) getLogger().info("Giving " + tier + " playtime rewards to: " + player.getName());

        // For type "referrer" and tier "tier2" the lists are read from
        // playtimeBasedRewards.referrer.tier2.commands and .messages.
        List<String> commands = getConfig().getStringList("playtimeBasedRewards." + playerType + "." + tier + ".commands");
        List<String> messages = getConfig().getStringList("playtimeBasedRewards." + playerType + "." + tier + ".messages");

        // Check if there are any rewards configured for this tier
        if (commands.isEmpty() && messages.isEmpty()) {
            if (debugMode) getLogger().warning("No " + tier + " playtime rewards configured for " + playerType);
            return false;
        }

        // Execute commands
        for (String cmd : commands) {
            cmd = cmd.replace("%player%", player.getName());
            if (debugMode) getLogger().info("Executing playtime command: " + cmd);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        }

        // Send messages
        for (String msg : messages) {
            msg = msg.replace("%player%", player.getName());
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
        }

        return true;
    }

    // Give permission-based rewards with priority system - ONLY GIVES THE HIGHEST TIER
    private boolean givePermissionRewards(Player player, String playerType) {
        // Check permissions in descending order (highest to lowest priority)
        String[] tiers = {"premium", "vip", "3", "2", "1"};

        // Held tiers are visited highest first; a held tier with no commands or messages logs and
        // the loop moves on to the next lower tier.
        for (String tier : tiers) {
            String permission = "referralx.reward." + tier;
            if (player.hasPermission(permission)) {
                if (debugMode) getLogger().info("Player " + player.getName() + " has permission: " + permission);

                // Same nested layout as the three-argument overload, for example
                // permissionRewards.referralx.reward.3.referredPlayer.commands.
                String configPath = "permissionRewards.referralx.reward." + tier + "." + playerType;
                List<String> commands = getConfig().getStringList(configPath + ".commands");
                List<String> messages = getConfig().getStringList(configPath + ".messages");

                if (!commands.isEmpty() || !messages.isEmpty()) {
                    if (debugMode) {
                        getLogger().info("Executing " + tier + " rewards for " + playerType);
                        getLogger().info("Commands: " + commands);
                        getLogger().info("Messages: " + messages);
                    }

                    // Execute commands first
                    for (String cmd : commands) {
                        cmd = cmd.replace("%player%", player.getName());
                        try {
                            if (debugMode) getLogger().info("Executing command: " + cmd);
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                        } catch (Exception e) {
                            getLogger().warning("Failed to execute command: " + cmd + " - Error: " + e.getMessage());
                        }
                    }

                    // Then send messages
                    for (String msg : messages) {
                        msg = msg.replace("%player%", player.getName());
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
                    }
                    // Returning here stops lower tiers from also paying, so a player holding both
                    // vip and 1 gets vip rewards only when vip is configured.
                    return true; // ONLY GIVE THE HIGHEST TIER REWARDS
                } else {
                    if (debugMode) getLogger().info("No rewards configured for " + permission + " - " + playerType);
                }
            }
        }
        return false;
    }

    // Give rewards based on playtime if no permission-based rewards
    private boolean givePlaytimeBasedRewards(Player player, String playerType) {
        String uuid = player.getUniqueId().toString();
        // Uses live playtime including the open session, truncated to whole hours.
        long playtimeHours = getPlaytimeInHours(uuid);

        // Check playtime tiers in descending order
        String[] tiers = {"tier3", "tier2", "tier1"};

        for (String tier : tiers) {
            int requiredHours = getConfig().getInt("playtimeBasedRewards." + playerType + "." + tier + ".requiredHours", 999999);
            // Example: 30 hours with tier3 requiring 100 and tier2 requiring 20 selects tier2; if
            // tier2 has no commands or messages the loop continues to tier1.
            if (playtimeHours >= requiredHours) {
                List<String> commands = getConfig().getStringList("playtimeBasedRewards." + playerType + "." + tier + ".commands");
                List<String> messages = getConfig().getStringList("playtimeBasedRewards." + playerType + "." + tier + ".messages");

                if (!commands.isEmpty() || !messages.isEmpty()) {
                    // Execute commands
                    for (String cmd : commands) {
                        cmd = cmd.replace("%player%", player.getName());
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    }

                    // Send messages
                    for (String msg : messages) {
                        msg = msg.replace("%player%", player.getName());
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // ========== VELOCITY PLUGIN MESSAGE HANDLING ==========

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages are ignored unless proxy mode is active and the channel matches.
        if (!hasVelocityProxy || !channel.equals("referralx:sync")) return;

        try {
            // Decoded with the platform default charset, the same one getBytes uses when
            // sendToVelocity encodes outgoing messages.
            String msg = new String(message);
            if (debugMode) getLogger().info("RECEIVED FROM VELOCITY: " + msg);

            // Fields are colon-separated with the message type first, so no field can contain a
            // colon; for example "CODE_FOUND:<searcher>:<code>:<owner>" splits into 4 parts.
            String[] parts = msg.split(":");
            if (parts.length == 0) return;

            String command = parts[0];

            // Types not listed here fall through the switch and are ignored.
            switch (command) {
                case "SYNC_DATA":
                    handleSyncData(parts);
                    break;
                case "CODE_FOUND":
                    handleCodeFound(parts);
                    break;
                case "CODE_NOT_FOUND":
                    handleCodeNotFound(parts);
                    break;
                case "TIME_EXPIRED":
                    handleTimeExpired(parts);
                    break;
                case "IP_LIMIT_REACHED":
                    handleIPLimitReached(parts);
                    break;
                case "GIVE_REWARDS":
                    handleGiveRewards(parts);
                    break;
                // Other sync messages can be added here
            }
        } catch (Exception e) {
            // Bad numbers, booleans or UUIDs thrown by the handlers end up here and are logged, so
            // one malformed message does not disturb later ones.
            getLogger().severe("Error processing Velocity message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Needs at least 10 fields. Fields 1 to 5 replace the local code, count, referred flag and
     * playtime in milliseconds. The open session's join time is left alone, so getTotalPlaytime
     * keeps adding time on top of the proxy's total. Marking the UUID synced lets /referral answer
     * immediately.
     */
    private void handleSyncData(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 10) {
            if (debugMode) getLogger().warning("Invalid SYNC_DATA message format: " + Arrays.toString(parts));
            return;
        }

        String uuid = parts[1];
        String code = parts[2];
        int referrals = Integer.parseInt(parts[3]);
        boolean hasBeenReferred = Boolean.parseBoolean(parts[4]);
        long playtime = Long.parseLong(parts[5]);
        boolean canRefer = Boolean.parseBoolean(parts[6]);
        boolean ipCanRefer = Boolean.parseBoolean(parts[7]);

        playerCodes.put(uuid, code);
        playerReferrals.put(uuid, referrals);
        playerHasBeenReferred.put(uuid, hasBeenReferred);
        playerPlaytimes.put(uuid, playtime);
        syncedPlayers.add(uuid);

        if (debugMode) {
            getLogger().info("SYNCED DATA for " + uuid + " - Code: " + code + ", Referrals: " + referrals);
        }
    }

    /**
     * The searcher must still be online. The pending entry is cleared first, so the 10-second
     * timeout task finds nothing and stays silent; the local checks then run against synced data.
     */
    private void handleCodeFound(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 4) return;

        String searcherUUID = parts[1];
        String code = parts[2];
        String ownerUUID = parts[3];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        processReferralVelocity(searcher, code, ownerUUID);
    }

    /**
     * Like the time-limit and IP-limit handlers below, this needs at least 3 fields but reads only
     * the searcher UUID in field 1, clears the pending search and sends the matching message.
     */
    private void handleCodeNotFound(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        searcher.sendMessage(getMessage("invalidCode"));
    }

    /**
     * The time window is enforced by the proxy in this mode; this handler only relays the result
     * to the searcher.
     */
    private void handleTimeExpired(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        searcher.sendMessage(getMessage("referralTimeExpired"));
    }

    /**
     * The address cap is likewise enforced by the proxy; this handler only ends the pending search
     * and informs the player.
     */
    private void handleIPLimitReached(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        searcher.sendMessage(getMessage("ipLimitReached"));
    }

    /**
     * REFERRED_PLAYER and REFERRER map to the referredPlayer and referrer config keys; any other
     * value, or an offline player, results in no reward.
     */
    private void handleGiveRewards(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String uuid = parts[1];
        String rewardType = parts[2];

        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player == null) return;

        if (rewardType.equals("REFERRED_PLAYER")) {
            executeRewardCommands(player, null, null, "referredPlayer");
        } else if (rewardType.equals("REFERRER")) {
            executeRewardCommands(player, null, null, "referrer");
        }
    }

    /**
     * Repeats the self, already-referred and referrer-cap checks with locally held data. The
     * referrer's count is known here only if that UUID has been synced on this server, otherwise
     * it reads as 0. On success it forwards PROCESS_REFERRAL and reports success at once, without
     * changing local maps.
     */
    private void processReferralVelocity( Player player, String code, String referrerUUID) {
        if (!hasVelocityProxy) return;

        String playerUUID = player.getUniqueId().toString();

        if (playerUUID.equals(referrerUUID)) {
            player.sendMessage(getMessage("cannotUseSelf"));
            return;
        }

        if (playerHasBeenReferred.getOrDefault(playerUUID, false)) {
            player.sendMessage(getMessage("alreadyReferred"));
            return;
        }

        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        if (currentReferrals >= maxReferralsPerPlayer) {
            player.sendMessage(getMessage("maxReferralsReached"));
            return;
        }

        sendToVelocity("PROCESS_REFERRAL:" + serverId + ":" + playerUUID + ":" + referrerUUID);
        player.sendMessage(getMessage("referralSuccess"));
    }

    /**
     * Plugin messages travel over a player connection, so the first online player carries the
     * message; when nobody is online it is not sent and nothing is logged.
     */
    private void sendToVelocity(String message) {
        if (!hasVelocityProxy) return;

        try {
            if (!Bukkit.getOnlinePlayers().isEmpty()) {
                Player anyPlayer = Bukkit.getOnlinePlayers().iterator().next();
                anyPlayer.sendPluginMessage(this, "referralx:sync", message.getBytes());
                if (debugMode) getLogger().info("SENT TO VELOCITY: " + message);
            }
        } catch (Exception e) {
            getLogger().severe("Failed to send to Velocity: " + e.getMessage());
        }
    }

    /**
     * Reports playtime in milliseconds, including the open session, together with the locally held
     * referral count, as UPDATE_DATA:serverId:uuid:playtime:referrals.
     */
    private void sendPlayerDataToVelocity(Player player) {
        if (!hasVelocityProxy) return;

        String uuid = player.getUniqueId().toString();
        long playtime = getTotalPlaytime(uuid);
        int referrals = playerReferrals.getOrDefault(uuid, 0);

        String message = "UPDATE_DATA:" + serverId + ":" + uuid + ":" + playtime + ":" + referrals;
        sendToVelocity(message);
    }

    /**
     * The proxy's answer is expected as SYNC_DATA, which handleSyncData stores.
     */
    private void requestPlayerDataFromVelocity(Player player) {
        if (!hasVelocityProxy) return;

        String message = "REQUEST_DATA:" + serverId + ":" + player.getUniqueId().toString();
        sendToVelocity(message);

        if (debugMode) getLogger().info("Requested data from Velocity for " + player.getName());
    }

    // ========== MESSAGE HANDLING METHODS ==========

    private String getMessage(String key) {
        // A missing message key falls back to the key itself, so an unconfigured "invalidCode"
        // prints literally after the prefix; '&' colour codes in both parts are translated.
        String prefix = getConfig().getString("messages.prefix", "&6[ReferralX] &r");
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', prefix + message);
    }

    private String getColoredMessage(String key) {
        // Same lookup without the prefix, used for templated lines that callers fill with replace.
        String message = getConfig().getString("messages." + key, key);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    // ========== PUBLIC METHODS ==========

    public int getPlayerReferrals(Player player) {
        // Null players and unknown UUIDs get neutral defaults in all of these public accessors
        // instead of an exception.
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return playerReferrals.getOrDefault(uuid, 0);
    }

    public String getPlayerReferralCode(Player player) {
        if (player == null) return "N/A";
        String uuid = player.getUniqueId().toString();
        return playerCodes.getOrDefault(uuid, "N/A");
    }

    public boolean hasPlayerBeenReferred(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        return playerHasBeenReferred.getOrDefault(uuid, false);
    }

    public long getPlayerPlaytimeHours(Player player) {
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return getPlaytimeInHours(uuid);
    }

    public boolean isPlayerEligibleToRefer(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        // In proxy mode this always reports true, because the window is checked by the proxy.
        if (hasVelocityProxy) {
            return true; // Velocity handles eligibility
        } else {
            return isPlayerEligibleToReferStandalone(uuid);
        }
    }

    public boolean canPlayerIPRefer(Player player) {
        if (player == null) return false;
        if (hasVelocityProxy) {
            return true; // Velocity handles IP checks
        } else {
            String ip = player.getAddress().getAddress().getHostAddress();
            return canIPReferStandalone(ip);
        }
    }

    // Get time remaining for referral eligibility
    public long getPlayerTimeRemaining(Player player) {
        if (player == null) return 0;
        // Long.MAX_VALUE signals that the window is disabled.
        if (referralTimeLimit <= 0) return Long.MAX_VALUE;

        if (hasVelocityProxy) {
            // Velocity: time eligibility is handled by Velocity
            return referralTimeLimit;
        } else {
            String uuid = player.getUniqueId().toString();
            long firstJoin = playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
            long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
            long timeLimitMs = referralTimeLimit * 60 * 60 * 1000;

            long remaining = timeLimitMs - timeSinceFirstJoin;
            // Example: 24-hour limit and 10.5 hours elapsed leaves 13.5 hours, which truncates to
            // 13; an expired window clamps to 0.
            return Math.max(0, remaining / 3600000); // Return hours remaining
        }
    }

    // The full player card, shown by /referraladmin info.
    private void showPlayerInfo(CommandSender sender, Player target) {
        String uuid = target.getUniqueId().toString();
        String code = playerCodes.getOrDefault(uuid, "Unknown");
        int playerReferralCount = playerReferrals.getOrDefault(uuid, 0);
        boolean referred = playerHasBeenReferred.getOrDefault(uuid, false);
        long playtimeHours = getPlaytimeInHours(uuid);

        sender.sendMessage(getColoredMessage("playerInfoHeader").replace("%player%", target.getName()));
        sender.sendMessage(getColoredMessage("playerInfoCode").replace("%code%", code));
        sender.sendMessage(getColoredMessage("playerInfoReferrals").replace("%referrals%", String.valueOf(playerReferralCount)));
        sender.sendMessage(getColoredMessage("playerInfoReferred").replace("%referred%", referred ? "Yes" : "No"));
        sender.sendMessage(getColoredMessage("playerInfoPlaytime").replace("%hours%", String.valueOf(playtimeHours)));

        String referredBy = playerReferredBy.get(uuid);
        if (referredBy != null) {
            // Offline-player lookups may return no name for an unseen UUID, in which case the raw
            // UUID is shown.
            String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referredBy)).getName();
            sender.sendMessage(ChatColor.YELLOW + "Referred By: " + ChatColor.WHITE + (referrerName != null ? referrerName : referredBy));
        }

        if (hasVelocityProxy) {
            sender.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Velocity Network");
            sender.sendMessage(ChatColor.YELLOW + "Synced: " + (syncedPlayers.contains(uuid) ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
        } else {
            boolean eligible = isPlayerEligibleToReferStandalone(uuid);
            String playerIP = target.getAddress().getAddress().getHostAddress();
            boolean ipCanRefer = canIPReferStandalone(playerIP);

            sender.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Standalone");
            sender.sendMessage(ChatColor.YELLOW + "Time Eligible: " + (eligible ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
            sender.sendMessage(ChatColor.YELLOW + "IP Can Refer: " + (ipCanRefer ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));

            // Can make more referrals?
            sender.sendMessage(ChatColor.YELLOW + "Can Make More Referrals: " + (playerReferralCount < maxReferralsPerPlayer ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
            sender.sendMessage(ChatColor.YELLOW + "Referrals Made: " + ChatColor.WHITE + playerReferralCount + "/" + maxReferralsPerPlayer);

            if (playerFirstJoinTimes.containsKey(uuid)) {
                long firstJoin = playerFirstJoinTimes.get(uuid);
                sender.sendMessage(ChatColor.YELLOW + "First Join: " + ChatColor.WHITE + new Date(firstJoin));

                if (referralTimeLimit > 0) {
                    long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
                    // Elapsed hours are truncated before subtracting, so 10.5 hours elapsed shows
                    // 14 remaining here while getPlayerTimeRemaining reports 13.
                    long hoursElapsed = timeSinceFirstJoin / 3600000;
                    long hoursRemaining = Math.max(0, referralTimeLimit - hoursElapsed);
                    sender.sendMessage(ChatColor.YELLOW + "Time Remaining: " + ChatColor.WHITE + hoursRemaining + " hours");
                }
            }

            // Show IP tracking info
            Set<String> ipReferrals = ipReferralTracking.get(playerIP);
            // An address with no entry has made no referrals, so it shows 0 against the cap.
            int ipReferralCount = ipReferrals != null ? ipReferrals.size() : 0;
            sender.sendMessage(ChatColor.YELLOW + "IP Referrals: " + ChatColor.WHITE + ipReferralCount + "/" + maxReferralsPerIP);
        }

        // Show permission status
        sender.sendMessage(ChatColor.GOLD + "Permission Tiers:");
        // Listed in the same order givePermissionRewards checks them, so the first green entry
        // with configured rewards is the tier that would pay.
        String[] tiers = {"premium", "vip", "3", "2", "1"};
        for (String tier : tiers) {
            String permission = "referralx.reward." + tier;
            boolean hasPerm = target.hasPermission(permission);
            sender.sendMessage(ChatColor.YELLOW + "  " + permission + ": " + (hasPerm ? ChatColor.GREEN + "✓" : ChatColor.RED + "✗"));
        }
    }

    // ========== COMMAND HANDLERS ==========

    private class ReferralCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // The code lives in player-keyed maps, so the console is refused.
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            // Until SYNC_DATA arrives, the reply is deferred by 40 ticks, about two seconds. The
            // delayed call runs whether or not the sync has arrived, and it prints the
            // unable-to-load line if there is still no code.
            if (hasVelocityProxy) {
                if (!syncedPlayers.contains(uuid)) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            executeReferralCommand(player);
                        }
                    }.runTaskLater(ReferralXBukkit.this, 40L);

                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        getConfig().getString("messages.prefix", "&6[ReferralX] ") + "&eLoading your referral data from database..."
                    ));
                    return true;
                }
            } else {
                // Guarantees a code exists, so in standalone mode the error branch of
                // executeReferralCommand is reached only if the record cannot be created.
                ensurePlayerExistsStandalone(uuid);
            }

            executeReferralCommand(player);
            return true;
        }

        /**
         * Shows code, count and hours. In standalone mode eligibility is reported with the time
         * window checked before the address cap, matching the order used by /refer.
         */
        private void executeReferralCommand(Player player) {
            String uuid = player.getUniqueId().toString();
            String code = playerCodes.get(uuid);

            if (code != null && !code.isEmpty()) {
                player.sendMessage(getColoredMessage("existingCode").replace("%code%", code));
                player.sendMessage(getColoredMessage("shareCodeText"));
                int referrals = playerReferrals.getOrDefault(uuid, 0);
                long playtimeHours = getPlaytimeInHours(uuid);
                // The count is appended directly after the configured text, so that message needs
                // its own trailing separator.
                player.sendMessage(getColoredMessage("successfulReferralsText") + referrals);
                player.sendMessage(getColoredMessage("playtimeText").replace("%hours%", String.valueOf(playtimeHours)));

                if (hasVelocityProxy) {
                    player.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Velocity Network");
                } else {
                    boolean eligible = isPlayerEligibleToReferStandalone(uuid);
                    String playerIP = player.getAddress().getAddress().getHostAddress();
                    boolean ipCanRefer = canIPReferStandalone(playerIP);

                    if (!eligible) {
                        player.sendMessage(ChatColor.RED + "❌ You are no longer eligible to use referral codes (time limit exceeded).");
                    } else if (!ipCanRefer) {
                        player.sendMessage(ChatColor.RED + "❌ Your network has reached the referral limit.");
                    } else {
                        player.sendMessage(ChatColor.GREEN + "✅ You are eligible to use referral codes!");
                    }
                    player.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Standalone");
                }
            } else {
                if (hasVelocityProxy) {
                    player.sendMessage(ChatColor.RED + "❌ Unable to load your referral code. Please try again.");
                } else {
                    player.sendMessage(ChatColor.RED + "❌ Error loading your referral code.");
                }
            }
        }
    }

    private class ReferCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(getMessage("onlyPlayers"));
                return true;
            }

            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            // Checked before the argument count, so an already referred player gets that message
            // even when the usage is wrong.
            if (playerHasBeenReferred.getOrDefault(uuid, false)) {
                player.sendMessage(getMessage("alreadyReferred"));
                return true;
            }

            if (args.length != 1) {
                player.sendMessage(getColoredMessage("referUsageText"));
                return true;
            }

            // Uppercased to match generated codes; comparing with the player's own code rejects
            // self-referral here, before any proxy round trip.
            String code = args[0].toUpperCase();
            if (code.equals(playerCodes.get(uuid))) {
                player.sendMessage(getMessage("cannotUseSelf"));
                return true;
            }

            if (hasVelocityProxy) {
                handleReferVelocityMode(player, uuid, code);
            } else {
                handleReferStandaloneMode(player, code);
            }

            return true;
        }

        /**
         * Allows one outstanding search per player. The timeout is 200 ticks, about 10 seconds;
         * remove returns non-null only if no reply handler cleared the entry first, so a player is
         * never told both the result and the timeout.
         */
        private void handleReferVelocityMode(Player player, String uuid, String code) {
            if (pendingReferralRequests.containsKey(uuid)) {
                player.sendMessage(ChatColor.YELLOW + "⏳ Already searching for a referral code...");
                return;
            }

            pendingReferralRequests.put(uuid, code);
            sendToVelocity("FIND_CODE:" + serverId + ":" + uuid + ":" + code);
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                getConfig().getString("messages.prefix", "&6[ReferralX] ") + "&eSearching for referral code in database..."
            ));

            new BukkitRunnable() {
                @Override
                public void run() {
                    if (pendingReferralRequests.remove(uuid) != null && player.isOnline()) {
                        player.sendMessage(ChatColor.RED + "❌ Search timed out. Try again.");
                    }
                }
            }.runTaskLater(ReferralXBukkit.this, 200L);
        }

        // Handle refer command in standalone mode
        private void handleReferStandaloneMode(Player player, String code) {
            String uuid = player.getUniqueId().toString();
            // Creates the record if missing so the window check below has a first-join time.
            ensurePlayerExistsStandalone(uuid);

            // Check time eligibility
            if (!isPlayerEligibleToReferStandalone(uuid)) {
                player.sendMessage(getMessage("referralTimeExpired"));
                return;
            }

            // Check IP limits
            String playerIP = player.getAddress().getAddress().getHostAddress();
            if (!canIPReferStandalone(playerIP)) {
                player.sendMessage(getMessage("ipLimitReached"));
                return;
            }

            // Process the referral locally
            processReferralStandalone(player, code);
        }
    }

    private class ReferralAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Every subcommand, including read-only ones, requires referralx.admin.
            if (!sender.hasPermission("referralx.admin")) {
                sender.sendMessage(getMessage("noPermission"));
                return true;
            }

            if (args.length == 0) {
                sender.sendMessage(getColoredMessage("adminUsage"));
                return true;
            }

            switch (args[0].toLowerCase()) {
                case "reload":
                    // reloadConfig re-reads config.yml before loadConfigValues copies it. The mode
                    // and server id stay as set in onEnable, and proxy mode does not re-read data.
                    reloadConfig();
                    loadConfigValues();
                    if (!hasVelocityProxy) {
                        loadStandaloneData();
                    }
                    sender.sendMessage(getMessage("configReloaded"));
                    break;

                case "info":
                    if (args.length != 2) {
                        sender.sendMessage(getColoredMessage("infoUsage"));
                        return true;
                    }

                    // Resolves only online players by name, so info, sync and reset cannot target
                    // offline players.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(getMessage("playerNotFound"));
                        return true;
                    }

                    showPlayerInfo(sender, target);
                    break;

                case "sync":
                    if (hasVelocityProxy) {
                        if (args.length == 2) {
                            Player syncTarget = Bukkit.getPlayer(args[1]);
                            if (syncTarget == null) {
                                sender.sendMessage(getMessage("playerNotFound"));
                                return true;
                            }
                            // Each request is answered asynchronously by SYNC_DATA; the sender is
                            // told only that the request was sent.
                            requestPlayerDataFromVelocity(syncTarget);
                            sender.sendMessage(ChatColor.GREEN + "✅ Requested sync for " + syncTarget.getName());
                        } else {
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                requestPlayerDataFromVelocity(player);
                            }
                            sender.sendMessage(ChatColor.GREEN + "✅ Requested sync for all online players");
                        }
                    } else {
                        sender.sendMessage(ChatColor.RED + "❌ Sync command only available in Velocity mode");
                    }
                    break;

                case "save":
                    if (!hasVelocityProxy) {
                        // Sessions are folded first so the saved file includes current playtime.
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            updatePlayerSessionTime(player);
                        }
                        saveStandaloneData();
                        sender.sendMessage(ChatColor.GREEN + "✅ Saved all standalone data");
                    } else {
                        sender.sendMessage(ChatColor.RED + "❌ Save command only available in standalone mode");
                    }
                    break;

                case "reset":
                    if (args.length != 2) {
                        sender.sendMessage(getColoredMessage("resetUsage"));
                        return true;
                    }

                    Player resetTarget = Bukkit.getPlayer(args[1]);
                    if (resetTarget == null) {
                        sender.sendMessage(getMessage("playerNotFound"));
                        return true;
                    }

                    String resetUuid = resetTarget.getUniqueId().toString();

                    // Reset issues a new code, zeroes counters and playtime, clears referredBy and
                    // removes the UUID from every address set. The first-join time is kept, so the
                    // referral window is not restarted.
                    if (!hasVelocityProxy) {
                        // Reset in standalone mode
                        String newCode = generateUniqueCodeStandalone();
                        playerCodes.put(resetUuid, newCode);
                        playerReferrals.put(resetUuid, 0);
                        playerHasBeenReferred.put(resetUuid, false);
                        playerPlaytimes.put(resetUuid, 0L);
                        playerReferredBy.remove(resetUuid);

                        // Also reset IP tracking
                        for (Set<String> ipReferrals : ipReferralTracking.values()) {
                            ipReferrals.remove(resetUuid);
                        }

                        saveStandaloneData();
                        sender.sendMessage(ChatColor.GREEN + "✅ Reset " + resetTarget.getName() + " (standalone mode)");
                    } else {
                        sender.sendMessage(ChatColor.RED + "❌ Reset command requires Velocity database support");
                    }
                    break;

                case "stats":
                    // The player count is the larger of the two map sizes. The average divides
                    // total referrals by it, for example 7 referrals over 4 players prints 1.75.
                    int totalPlayers = Math.max(playerCodes.size(), playerReferrals.size());
                    int playersWithCodes = playerCodes.size();
                    int totalReferrals = playerReferrals.values().stream().mapToInt(Integer::intValue).sum();
                    // Sums stored milliseconds only, so open sessions are not included, then
                    // truncates to whole hours.
                    long totalPlaytimeHours = playerPlaytimes.values().stream().mapToLong(Long::longValue).sum() / 3600000;
                    double averageReferrals = totalPlayers > 0 ? (double) totalReferrals / totalPlayers : 0;

                    sender.sendMessage(getColoredMessage("statsHeader"));
                    sender.sendMessage(getColoredMessage("statsTotalPlayers").replace("%count%", String.valueOf(totalPlayers)));
                    sender.sendMessage(getColoredMessage("statsPlayersWithCodes").replace("%count%", String.valueOf(playersWithCodes)));
                    sender.sendMessage(getColoredMessage("statsTotalReferrals").replace("%count%", String.valueOf(totalReferrals)));
                    sender.sendMessage(getColoredMessage("statsAverageReferrals").replace("%average%", String.format("%.2f", averageReferrals)));
                    sender.sendMessage(getColoredMessage("statsTotalPlaytime").replace("%hours%", String.valueOf(totalPlaytimeHours)));

                    if (hasVelocityProxy) {
                        sender.sendMessage(getColoredMessage("statsVelocityMode").replace("%serverId%", serverId));
                        sender.sendMessage(ChatColor.YELLOW + "Database Mode: " + ChatColor.GREEN + "Enabled");
                        sender.sendMessage(ChatColor.YELLOW + "Synced Players: " + ChatColor.GREEN + syncedPlayers.size());
                        sender.sendMessage(ChatColor.YELLOW + "Pending Requests: " + ChatColor.GREEN + pendingReferralRequests.size());
                    } else {
                        sender.sendMessage(ChatColor.YELLOW + "Mode: " + ChatColor.GREEN + "Standalone");
                        sender.sendMessage(ChatColor.YELLOW + "IP Tracking Entries: " + ChatColor.GREEN + ipReferralTracking.size());
                    }
                    sender.sendMessage(ChatColor.YELLOW + "Referral Time Limit: " + ChatColor.GREEN + referralTimeLimit + " hours");
                    sender.sendMessage(ChatColor.YELLOW + "Max Referrals per IP: " + ChatColor.GREEN + maxReferralsPerIP);
                    sender.sendMessage(ChatColor.YELLOW + "Max Referrals per Player: " + ChatColor.GREEN + maxReferralsPerPlayer);
                    break;

                case "mode":
                    sender.sendMessage(ChatColor.GOLD + "=== REFERRALX MODE INFO ===");
                    sender.sendMessage(ChatColor.YELLOW + "Current Mode: " + (hasVelocityProxy ? ChatColor.GREEN + "Velocity Network" : ChatColor.GREEN + "Standalone"));
                    sender.sendMessage(ChatColor.YELLOW + "Server ID: " + ChatColor.WHITE + serverId);
                    if (hasVelocityProxy) {
                        sender.sendMessage(ChatColor.YELLOW + "Features: " + ChatColor.WHITE + "Database, Cross-server sync, Mojang API");
                    } else {
                        sender.sendMessage(ChatColor.YELLOW + "Features: " + ChatColor.WHITE + "Local file storage, Single server");
                    }
                    break;

                default:
                    sender.sendMessage(getColoredMessage("adminUsage"));
                    sender.sendMessage(ChatColor.GRAY + "Additional commands: save, mode");
                    break;
            }
            return true;
        }
    }

    private class ReferralTopCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            // Keyed by display name, so UUIDs that resolve to the same name, including all
            // unresolved ones shown as "Unknown", collapse into a single entry and the last one
            // put wins.
            Map<String, Integer> referralCounts = new HashMap<>();

            for (Map.Entry<String, Integer> entry : playerReferrals.entrySet()) {
                // Players with zero referrals are left out, so a server without referrals reaches
                // the empty message.
                if (entry.getValue() > 0) {
                    String playerName = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey())).getName();
                    referralCounts.put(playerName != null ? playerName : "Unknown", entry.getValue());
                }
            }

            if (referralCounts.isEmpty()) {
                sender.sendMessage(getMessage("noReferralsFound"));
                return true;
            }

            // Sorted by count descending and cut to ten; the relative order of equal counts
            // follows the HashMap's iteration order.
            List<Map.Entry<String, Integer>> sortedList = referralCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(10)
                    .collect(Collectors.toList());

            sender.sendMessage(getColoredMessage("topReferrersHeader"));

            for (int i = 0; i < sortedList.size(); i++) {
                Map.Entry<String, Integer> entry = sortedList.get(i);
                String medal = "";

                // Medals are configurable for the first three ranks only; later ranks substitute
                // an empty %medal%.
                if (i == 0) medal = getConfig().getString("messages.firstPlaceMedal", "&6🥇 ");
                else if (i == 1) medal = getConfig().getString("messages.secondPlaceMedal", "&7🥈 ");
                else if (i == 2) medal = getConfig().getString("messages.thirdPlaceMedal", "&c🥉 ");

                String message = getColoredMessage("topReferrersFormat")
                        .replace("%medal%", ChatColor.translateAlternateColorCodes('&', medal))
                        .replace("%rank%", String.valueOf(i + 1))
                        .replace("%player%", entry.getKey())
                        .replace("%referrals%", String.valueOf(entry.getValue()));

                sender.sendMessage(message);
            }

            return true;
        }
    }

    // ========== PUBLIC GETTERS ==========

    public int getMaxReferralsPerPlayer() {
        return maxReferralsPerPlayer;
    }

    // Get referral time limit
    public long getReferralTimeLimit() {
        // Value in hours; zero or below means the referral window is disabled.
        return referralTimeLimit;
    }

    // Get max referrals per IP
    public int getMaxReferralsPerIP() {
        // Zero or below disables the per-address check, as does enableIPCheck set to false.
        return maxReferralsPerIP;
    }
}
