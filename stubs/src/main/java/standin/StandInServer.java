// Stand-in for a Bukkit server, the host program: it loads one plug-in jar and reads console lines. Not a real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/** Also stands in for the server's plug-in manager and scheduler. */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");
    public final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final Map<String, JavaPlugin> commands = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final File folder;

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** java -jar server-stand-in.jar PLUGIN.jar, started in the server folder. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        server.load(new File(args[0]));
        server.run(new ConsoleSender(), new InputStreamReader(System.in));
        System.exit(0);
    }

    /** Reads plugin.yml from the jar (or classes folder), creates its main class, registers its commands and enables it. */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), Logger.getLogger(name));
        plugins.put(name, plugin);
        if (description.get("commands") instanceof Map<?, ?> map) {
            map.keySet().forEach(command -> commands.put(command.toString(), plugin));
        }
        plugin.onEnable();
    }

    /**
     * Queues each line for the main thread, which runs the queue; `stop`, or the end of input, stops it once every task
     * in flight is done, and disables the plug-ins.
     */
    public void run(CommandSender sender, Reader input) throws InterruptedException {
        AtomicBoolean stopping = new AtomicBoolean();
        Thread console = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(input)) {
                for (String line = lines.readLine(); line != null && !line.equals("stop"); line = lines.readLine()) {
                    String command = line;
                    runTask(null, () -> dispatch(sender, command));
                }
            } catch (IOException e) {
                LOGGER.warning("Console closed: " + e.getMessage());
            }
            runTask(null, () -> stopping.set(true));
        });
        console.setDaemon(true);
        console.start();
        while (!stopping.get() || inFlight.get() > 0 || !mainThread.isEmpty()) {
            Runnable task = mainThread.poll(10, TimeUnit.MILLISECONDS);
            if (task != null) {
                task.run();
            }
        }
        plugins.values().forEach(plugin -> {
            if (plugin instanceof JavaPlugin javaPlugin) {
                javaPlugin.onDisable();
            }
        });
    }

    /** The first word names the command; a line ending in a tab asks for the completions of its last word. */
    public void dispatch(CommandSender sender, String line) {
        boolean complete = line.endsWith("\t");
        String[] words = line.replace("\t", "").split(" ", complete ? -1 : 0);
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        Command command = new Command(words[0]) {
        };
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (complete) {
            sender.sendMessage(String.valueOf(plugin.onTabComplete(sender, command, words[0], args)));
        } else {
            plugin.onCommand(sender, command, words[0], args);
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void reloadWhitelist() {
        LOGGER.info("Reloaded the whitelist.");
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        LOGGER.fine("Registered " + listener.getClass().getName());
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored here, so the null passed by the console thread is
        // accepted; Bukkit's scheduler rejects a null plug-in.
        mainThread.add(task);
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The plugin argument is ignored here as well, so a null or disabled plug-in can still
        // start an async task, which Bukkit's scheduler refuses.
        inFlight.incrementAndGet();
        pool.execute(() -> {
            try {
                task.run();
            } finally {
                inFlight.decrementAndGet();
            }
        });
        return new BukkitTask() {
        };
    }
}
