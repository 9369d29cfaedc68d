// Stand-in for a Minecraft server (the host program, not served here): just what a server does for
// one plugin. It reads plugin.yml, creates the main class, registers its commands and enables it,
// delivers join and quit events, runs scheduled tasks by tick, dispatches commands, prints every
// message sent with who got it, and disables the plugin on stop. A plugin named PlaceholderAPI is
// present, and the Velocity proxy stand-in is attached. Its console reads standard input, a line
// at a time (see README.md).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, Messenger, BukkitScheduler {
    private final File root;
    private final PrintStream out;
    public final VelocityProxy proxy;

    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<String> outgoingChannels = new HashSet<>();
    private final Map<String, PluginMessageListener> incomingChannels = new HashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> seenNames = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("Console", message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** The plugin's data folder is root/plugins/<name>/; the server's output goes to out. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.proxy = new VelocityProxy(new File(root, "plugins/ReferralX/config.yml"));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.run(line)) {
            // Each line is run by run().
        }
        server.stop();
    }

    public void start() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(command.toString(), new PluginCommand());
        }
        plugins.put("PlaceholderAPI", new Plugin() { });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), name);
        plugins.put(name, plugin);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
        deliverProxyAnswers();
    }

    /** Runs one console line; false for stop. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "":
                    break;
                case "stop":
                    return false;
                case "join":
                    StandInPlayer player = new StandInPlayer(words[1], InetAddress.getByName(words[2]));
                    online.put(player.name, player);
                    seenNames.put(player.uuid, player.name);
                    fire(new PlayerJoinEvent(player));
                    break;
                case "quit":
                    fire(new PlayerQuitEvent(online.get(words[1])));
                    online.remove(words[1]);
                    break;
                case "perm":
                    online.get(words[1]).permissions.add(words[2]);
                    break;
                case "tick":
                    tick(Integer.parseInt(words[1]));
                    break;
                case "papi":
                    out.println(PlaceholderAPI.setPlaceholders(getPlayer(words[1]), words.length > 2 ? words[2] : ""));
                    break;
                default:
                    String name = words[0].substring(0, words[0].length() - 1);
                    if (words[0].endsWith(":") && online.containsKey(name)) {
                        dispatchCommand(online.get(name), line.substring(line.indexOf(':') + 1));
                    } else {
                        dispatchCommand(console, line);
                    }
            }
        } catch (Exception e) {
            e.printStackTrace(out);
        }
        deliverProxyAnswers();
        return true;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.nextTick == currentTick) {
                    task.runnable.run();
                    if (task.period > 0) {
                        task.nextTick += task.period;
                    } else {
                        tasks.remove(task);
                    }
                }
            }
            deliverProxyAnswers();
        }
    }

    private void fire(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Only public methods are scanned here, and any handler whose first parameter
                // accepts the event is called. Bukkit also registers the listener class's own
                // non-public @EventHandler methods, and it skips handlers that do not take exactly
                // one parameter.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /** The proxy's answers reach the plugin's listener over an online player's connection. */
    private void deliverProxyAnswers() {
        for (String answer; (answer = proxy.answers.poll()) != null; ) {
            PluginMessageListener listener = incomingChannels.get(VelocityProxy.CHANNEL);
            if (listener != null && !online.isEmpty()) {
                listener.onPluginMessageReceived(VelocityProxy.CHANNEL, online.values().iterator().next(), answer.getBytes());
            }
        }
    }

    private void print(String recipient, String message) {
        out.println("[" + recipient + "] " + message.replaceAll(ChatColor.COLOR_CHAR + ".", ""));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.uuid.equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact name, ignoring case, is found here. Bukkit's getPlayer(String) also
        // returns the closest online player whose name starts with the given text.
        return online.values().stream().filter(player -> player.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return () -> seenNames.get(id);
    }

    /** A console command that no plugin registers is printed as the server would run it. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            if (sender == console) {
                out.println("[Server] runs: " + commandLine);
            } else {
                sender.sendMessage("Unknown command.");
            }
            return false;
        }
        // The executor is called directly, so no permission set for the command in plugin.yml is
        // checked, and a false result sends no usage message, unlike Bukkit's PluginCommand.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // The owner is ignored here, so the listener is not tied to its plugin and is not removed
        // when that plugin is disabled, as it is in Bukkit.
        listeners.add(listener);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin owner, String channel) {
        outgoingChannels.add(channel);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin owner, String channel, PluginMessageListener listener) {
        // A second listener on the same channel replaces the first here, while Bukkit keeps every
        // registration.
        incomingChannels.put(channel, listener);
    }

    /** A delay of 0 runs on the next tick, as on a server. */
    @Override
    public void runTaskLater(Plugin owner, Runnable runnable, long delay) {
        runTaskTimer(owner, runnable, delay, 0);
    }

    @Override
    public void runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        tasks.add(new Task(runnable, currentTick + Math.max(1, delay), period));
    }

    private static final class Task {
        private final Runnable runnable;
        private long nextTick;
        private final long period;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final class StandInPlayer implements Player {
        private final String name;
        private final UUID uuid;
        private final InetSocketAddress address;
        private final Set<String> permissions = new HashSet<>();

        private StandInPlayer(String name, InetAddress address) {
            this.name = name;
            // The UUID that an offline-mode server gives this name.
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            // The port is fixed at 25565 here, whereas a real player's address carries the
            // client's own port.
            this.address = new InetSocketAddress(address, 25565);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean isOnline() {
            return online.get(name) == this;
        }

        @Override
        public void sendMessage(String message) {
            print(name, message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only nodes added by the console's perm line count here; Bukkit also applies operator
            // status and permission defaults.
            return permissions.contains(permission);
        }

        /** What a player's connection carries on a registered channel reaches the proxy. */
        @Override
        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            // A message on a channel not registered for outgoing use is silently dropped here,
            // whereas Bukkit throws for it.
            if (outgoingChannels.contains(channel) && channel.equals(VelocityProxy.CHANNEL)) {
                proxy.receive(new String(message));
            }
        }
    }
}
