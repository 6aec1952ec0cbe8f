/*
 * The stand-in Minecraft server: not a real server, only the host's part that this plug-in needs.
 * It loads one plug-in jar, ticks 20 times a second, and lets a person at the console play the
 * players' part, one line at a time.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager {

    /** One @EventHandler method of a registered listener. */
    private static final class Registration {
        final Listener listener;
        final Method method;
        final EventHandler info;

        Registration(Listener listener, Method method, EventHandler info) {
            this.listener = listener; this.method = method; this.info = info;
        }
    }

    private final File root;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Logger logger = newLogger("");
    private final World world = new World() {};
    private final Map<String, StandInPlayer> players = new LinkedHashMap<String, StandInPlayer>();
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    private final Map<String, String> permissionDefaults = new HashMap<String, String>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<Registration>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public String getName() { return "CONSOLE"; }
        public void sendMessage(String message) { print(message); }
        public boolean hasPermission(String permission) { return true; }
    };
    private String pluginName;
    private JavaPlugin plugin;
    private int waitTicks;
    private boolean running = true;

    /** The thread that creates the server is its main thread; root holds the plugins folder. */
    public ConsoleServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** java -jar this.jar plugin.jar: runs the plug-in on stdin's lines until stop or end of input. */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        ConsoleServer server = new ConsoleServer(new File("."), out);
        server.enable(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() },
                ConsoleServer.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "standin-console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (server.running) {
            server.tick(1);
            if (server.waitTicks > 0) server.waitTicks--;
            for (String l; server.running && server.waitTicks == 0 && (l = lines.poll()) != null; ) {
                try {
                    server.line(l);
                } catch (RuntimeException e) {
                    out.println("Could not run \"" + l + "\": " + e);
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        server.disable();
        System.exit(0);
    }

    /** Loads the plug-in whose plugin.yml the loader finds, gives it plugins/<name>/ and enables it. */
    @SuppressWarnings("unchecked")
    public void enable(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        pluginName = (String) yml.get("name");
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) yml.get("commands");
        if (cmds != null) for (Map.Entry<String, Map<String, Object>> e : cmds.entrySet())
            commands.put(e.getKey().toLowerCase(), new PluginCommand(e.getKey(), (String) e.getValue().get("usage")));
        Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) yml.get("permissions");
        if (perms != null) for (Map.Entry<String, Map<String, Object>> e : perms.entrySet())
            permissionDefaults.put(e.getKey(), String.valueOf(e.getValue().get("default")));
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + pluginName), newLogger("[" + pluginName + "] "), commands);
        print("Enabling " + pluginName + " v" + yml.get("version"));
        plugin.onEnable();
    }

    public void disable() {
        print("Disabling " + pluginName);
        plugin.onDisable();
    }

    /** Steps the main thread n ticks at once. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    /** One console line: the server's own verbs, or a command as the console. */
    public void line(String line) {
        String[] w = line.trim().split(" +");
        if (w[0].isEmpty()) return;
        if (w[0].equals("stop")) running = false;
        else if (w[0].equals("wait")) waitTicks = Integer.parseInt(w[1]);
        else if (w[0].equals("tab")) tab(line.replaceFirst("^\\s*tab\\s+", ""));
        else dispatchCommand(console, line);
    }

    private void tab(String partial) {
        String[] w = partial.split(" ", -1);
        PluginCommand cmd = commands.get(w[0].toLowerCase());
        if (cmd != null) print(String.join(" ", cmd.tabComplete(console, w[0], Arrays.copyOfRange(w, 1, w.length))));
    }

    private boolean serverVerb(String[] w, String line) {
        if (w[0].equals("join") && w.length > 1) {
            StandInPlayer p = new StandInPlayer(this, w[1], new Location(world, 0, 64, 0, 0, 0));
            players.put(w[1].toLowerCase(), p);
            print(p.name + " joined the game");
            callEvent(new PlayerJoinEvent(p));
            return true;
        }
        List<String> verbs = Arrays.asList("quit", "kick", "op", "tp", "gamemode", "attack", "as", "click", "close");
        if (!verbs.contains(w[0])) return false;
        StandInPlayer p = w.length > 1 ? players.get(w[1].toLowerCase()) : null;
        if (p == null) {
            print("No such player: " + (w.length > 1 ? w[1] : ""));
            return true;
        }
        switch (w[0]) {
            case "quit":
            case "kick":
                players.remove(p.name.toLowerCase());
                p.online = false;
                print(p.name + (w[0].equals("kick") ? " was kicked: " + join(w, 2) : " left the game"));
                callEvent(new PlayerQuitEvent(p));
                break;
            case "op":
                p.op = true;
                print("Made " + p.name + " a server operator");
                break;
            case "tp":
                boolean turn = w.length >= 7;
                p.location = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]),
                        turn ? Float.parseFloat(w[5]) : p.location.getYaw(), turn ? Float.parseFloat(w[6]) : p.location.getPitch());
                break;
            case "gamemode":
                p.gameMode = GameMode.valueOf(w[2].toUpperCase());
                break;
            case "attack":
                StandInPlayer victim = players.get(w[2].toLowerCase());
                if (victim == null) {
                    print("No such player: " + w[2]);
                    break;
                }
                EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(p, victim);
                callEvent(hit);
                if (hit.isCancelled()) print("cancelled");
                break;
            case "as":
                dispatchCommand(p, line.split(" +", 3)[2]);
                break;
            case "click":
                callEvent(new InventoryClickEvent(p.view, p, Integer.parseInt(w[2])));
                break;
            default:
                p.close();
        }
        return true;
    }

    private static String join(String[] w, int from) {
        return String.join(" ", Arrays.copyOfRange(w, Math.min(from, w.length), w.length));
    }

    // ---- Server ----

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return this; }
    public Player getPlayerExact(String name) { return players.get(name.toLowerCase()); }
    /**
     * A fresh copy on each call here; Bukkit returns a live read-only view of the online players.
     */
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<StandInPlayer>(players.values()); }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public Logger getLogger() { return logger; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * Only online players are found here; Bukkit's getEntity also finds other loaded entities.
     */
    public Entity getEntity(UUID id) { return getPlayer(id); }

    public Player getPlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.uuid.equals(id)) return p;
        return null;
    }

    public int broadcast(String message, String permission) {
        int count = 0;
        for (StandInPlayer p : players.values()) {
            if (p.hasPermission(permission)) {
                p.sendMessage(message);
                count++;
            }
        }
        console.sendMessage(message);
        return count + 1;
    }

    /** The console also runs the server's verbs; a player runs plug-in commands only. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] w = line.trim().split(" +");
        if (sender == console && serverVerb(w, line.trim())) return true;
        // Found by name only; Bukkit also accepts a command's aliases and the form plugin:command.
        PluginCommand cmd = commands.get(w[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command: " + w[0]);
            return false;
        }
        return cmd.execute(sender, w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // The owner is ignored and any size is accepted here; Bukkit keeps the holder and rejects
        // a chest size that is not a multiple of 9 from 9 to 54.
        return new StandInInventory(size, title);
    }

    /** plugin.yml's default decides: op, true, false or not op; an undeclared permission goes to ops. */
    boolean hasPermission(StandInPlayer p, String permission) {
        // Only true, false and not op are told apart; any other value, including Bukkit's
        // spellings notop or !op, acts as op here.
        String def = permissionDefaults.getOrDefault(permission, "op");
        if (def.equals("true")) return true;
        if (def.equals("false")) return false;
        return def.equals("not op") != p.op;
    }

    // ---- PluginManager ----

    public Plugin getPlugin(String name) { return name.equalsIgnoreCase(pluginName) ? plugin : null; }

    public void registerEvents(Listener listener, Plugin owner) {
        // getMethods sees only public methods; Bukkit also registers non-public @EventHandler
        // methods declared by the listener's class.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                handlers.add(new Registration(listener, m, info));
        }
        handlers.sort((a, b) -> a.info.priority().compareTo(b.info.priority()));
    }

    /** Each handler whose parameter accepts the event, by priority; a cancelled event skips ignoreCancelled ones. */
    public void callEvent(Event event) {
        // There is no thread check here; Bukkit throws IllegalStateException when a synchronous
        // event is called from a thread other than the main one.
        for (Registration r : handlers) {
            if (!r.method.getParameterTypes()[0].isInstance(event)) continue;
            if (r.info.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                // A handler's exception goes only to standard error here; Bukkit logs it through
                // the server logger, and both go on to the next handler.
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- output ----

    /** Colour codes are dropped, so the console shows plain text. */
    void print(String text) {
        out.println(text.replaceAll("\u00a7.", ""));
    }

    void printInventory(StandInPlayer p, StandInInventory inv) {
        print("[" + p.name + "] opened " + inv.getTitle());
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta.getDisplayName() == null ? item.getType().name() : meta.getDisplayName();
            print("  " + i + ": " + name + (meta.getLore() == null ? "" : " | " + String.join(" | ", meta.getLore())));
        }
    }

    private Logger newLogger(String prefix) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { print("[" + record.getLevel() + "] " + prefix + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }
}
