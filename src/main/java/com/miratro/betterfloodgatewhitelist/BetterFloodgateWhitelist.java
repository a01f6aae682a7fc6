/*
 * Implements a Bukkit plugin command that adds Bedrock players to JSON whitelist files or removes
 * them. onCommand checks permissions and arguments on the main thread. An async task then resolves
 * the name to a UID over HTTP and calls the synchronized add or remove method. Those methods read
 * and merge every candidate whitelist file, change the merged list and write that same list back
 * to each file. The main thread then reports the result and reloads the vanilla whitelist.
 */
package com.miratro.betterfloodgatewhitelist;

import com.miratro.betterfloodgatewhitelist.listeners.PlayerListener;
import com.miratro.betterfloodgatewhitelist.managers.PluginManager;
import com.miratro.betterfloodgatewhitelist.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

public class BetterFloodgateWhitelist extends JavaPlugin {
    /**
     * Takes the first quoted value of a floodgateuid key in any letter case; the response body is
     * scanned with a regex, not parsed as JSON.
     */
    private static final Pattern FLOODGATE_UID_PATTERN = Pattern.compile("\"floodgateuid\"\\s*:\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the body of each brace-delimited object, across lines, up to the first closing
     * brace, so only flat objects are read whole.
     */
    private static final Pattern JSON_OBJECT_PATTERN = Pattern.compile("\\{([^}]*)\\}", Pattern.DOTALL);
    private static final Pattern JSON_FIELD_PATTERN = Pattern.compile("\"%s\"\\s*:\\s*\"([^\"]+)\"");
    /**
     * One client serves every lookup and is called from scheduler worker threads.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    /**
     * Set only in onEnable from the debug config key, with false as the default.
     */
    private boolean debugEnabled;

    @Override
    public void onEnable() {
        try {
            // saveDefaultConfig writes the bundled config only if none exists; reloadConfig then
            // loads the file from disk, so the debug and lookup-url keys reflect it.
            saveDefaultConfig();
            reloadConfig();
            debugEnabled = getConfig().getBoolean("debug", false);

            // An exception here or in listener registration is caught below and does not propagate
            // out of onEnable; the severe log line is the only sign of it.
            PluginManager.getInstance().initialize();
            getServer().getPluginManager().registerEvents(new PlayerListener(), this);

            getLogger().info("Better Floodgate Whitelist has been enabled!");
        } catch (Exception e) {
            getLogger().severe("Failed to enable Better Floodgate Whitelist: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("Better Floodgate Whitelist has been disabled!");
    }

    /**
     * Logs at info level only when debug was enabled in the config.
     */
    private void debug(String message) {
        if (debugEnabled) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    /**
     * Outcome of a file change, passed from the async task to the main-thread message;
     * WRITE_FAILED also covers a file that could not be read.
     */
    private enum OperationResult {
        SUCCESS,
        ALREADY_EXISTS,
        NOT_FOUND,
        WRITE_FAILED
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // First gate: a player needs op or at least one of the two permissions. Non-player senders
        // such as the console skip every permission check. The action-specific permission is
        // checked later.
        if (sender instanceof Player player) {
            if (!player.isOp() && !player.hasPermission("betterfloodgatewhitelist.add") && !player.hasPermission("betterfloodgatewhitelist.remove")) {
                sender.sendMessage(Utils.colorize("<red>You do not have permission to use this command."));
                return true;
            }
        }

        // Wrong argument counts print usage and still return true, so Bukkit prints no usage text
        // of its own.
        if (args.length != 2) {
            sender.sendMessage(Utils.colorize("<red>Usage: /%s <add|remove> <player_name>".formatted(label)));
            return true;
        }

        String action = args[0].toLowerCase();
        if (!action.equals("add") && !action.equals("remove")) {
            sender.sendMessage(Utils.colorize("<red>Usage: /%s <add|remove> <player_name>".formatted(label)));
            return true;
        }

        String inputName = args[1];
        // Stored names carry one leading dot. Example: Steve and .Steve both look up Steve and
        // store .Steve, while ..Steve looks up .Steve and stores ..Steve.
        String lookupName = inputName.startsWith(".") ? inputName.substring(1) : inputName;
        String outputName = inputName.startsWith(".") ? inputName : "." + inputName;

        // Sent before the async task starts, so the sender gets feedback before the network call.
        sender.sendMessage(Utils.colorize("&eLooking up Bedrock account for %s...".formatted(lookupName)));

        // The HTTP lookup and the file I/O run off the server thread. Each message back to the
        // sender is rescheduled with runTask onto the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            Optional<String> maybeUuid = lookupFloodgateUid(lookupName);
            if (maybeUuid.isEmpty()) {
                Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(Utils.colorize("&cCould not lookup Bedrock account for %s.".formatted(lookupName))));
                return;
            }

            String uuid = maybeUuid.get();

            // The action-specific permission is checked only after a successful lookup, so a
            // failed lookup is reported before any permission refusal.
            if (action.equals("add") && sender instanceof Player player) {
                if (!player.isOp() && !player.hasPermission("betterfloodgatewhitelist.add")) {
                    Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(Utils.colorize("<red>You do not have permission to add whitelist entries.")));
                    return;
                }
            }

            if (action.equals("remove") && sender instanceof Player player) {
                if (!player.isOp() && !player.hasPermission("betterfloodgatewhitelist.remove")) {
                    Bukkit.getScheduler().runTask(this, () -> sender.sendMessage(Utils.colorize("<red>You do not have permission to remove whitelist entries.")));
                    return;
                }
            }

            // Runs on the async thread. Both methods are synchronized, so commands in flight at once
            // read, change and rewrite the files one after another.
            OperationResult result = action.equals("add") ? addWhitelistEntry(uuid, outputName) : removeWhitelistEntry(uuid, outputName);
            // ALREADY_EXISTS comes only from add and NOT_FOUND only from remove, so the other
            // message in each branch means WRITE_FAILED.
            if (result != OperationResult.SUCCESS) {
                Bukkit.getScheduler().runTask(this, () -> {
                    if (action.equals("add")) {
                        sender.sendMessage(Utils.colorize(result == OperationResult.ALREADY_EXISTS
                                ? "&cThat account is already whitelisted."
                                : "&cCould not add that account to the whitelist file."));
                    } else {
                        sender.sendMessage(Utils.colorize(result == OperationResult.NOT_FOUND
                                ? "&cThat account is not present in the whitelist."
                                : "&cCould not remove that account from the whitelist file."));
                    }
                });
                return;
            }

            // On success, the vanilla whitelist is reloaded on the main thread so the server
            // rereads its whitelist; a reload failure is logged only in debug mode.
            Bukkit.getScheduler().runTask(this, () -> {
                sender.sendMessage(Utils.colorize(action.equals("add")
                        ? "&aAdded %s to whitelist.".formatted(outputName)
                        : "&aRemoved %s from whitelist.".formatted(outputName)));
                if (!reloadVanillaWhitelist()) {
                    debug("Vanilla whitelist reload failed.");
                }
            });
        });

        // Returns at once; the outcome reaches the sender later through scheduled messages.
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Applies the same first gate as onCommand, and a player who fails it gets no suggestions.
        if (sender instanceof Player player) {
            if (!player.isOp() && !player.hasPermission("betterfloodgatewhitelist.add") && !player.hasPermission("betterfloodgatewhitelist.remove")) {
                return List.of();
            }
        }
        // Only the first argument is completed, and player names are never suggested. Example:
        // prefix r offers only remove, and an empty prefix offers every action the sender may use.
        if (args.length == 1) {
            String prefix = args[0].toLowerCase();
            List<String> suggestions = new ArrayList<>();
            if (sender instanceof Player && !sender.isOp() && !sender.hasPermission("betterfloodgatewhitelist.add")) {
                // No permission for add
            } else if ("add".startsWith(prefix)) {
                suggestions.add("add");
            }

            if (sender instanceof Player && !sender.isOp() && !sender.hasPermission("betterfloodgatewhitelist.remove")) {
                // No permission for remove
            } else if ("remove".startsWith(prefix)) {
                suggestions.add("remove");
            }

            return suggestions;
        }
        return List.of();
    }

    /**
     * Resolves a Bedrock name to its floodgate UID by sending a GET to lookup-url with the
     * URL-encoded name appended, so the configured URL must end where the name belongs. A non-200
     * status, a missing field or an I/O failure gives an empty result and a warning.
     */
    private Optional<String> lookupFloodgateUid(String playerName) {
        try {
            String encodedName = URLEncoder.encode(playerName, StandardCharsets.UTF_8);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(getConfig().getString("lookup-url", "https://api.mccompanion.net/api/lookup/bedrock/") + encodedName))
                    .GET()
                    .build();

            // send blocks until the response arrives, which is why callers run this inside an
            // async task.
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                getLogger().warning("Floodgate lookup request failed with status " + response.statusCode());
                return Optional.empty();
            }

            Matcher matcher = FLOODGATE_UID_PATTERN.matcher(response.body());
            if (matcher.find()) {
                return Optional.of(matcher.group(1));
            }

            getLogger().warning("Floodgate lookup response did not contain a floodgateuid for " + playerName);
            return Optional.empty();
        } catch (IOException | InterruptedException e) {
            getLogger().warning("Failed to lookup Floodgate UID: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Runs under the instance lock, so concurrent adds and removes never interleave their
     * read-modify-write. It refuses the entry when any merged entry shares the uuid, the name, or
     * the name with its leading dot toggled. Example: .Steve clashes with an existing Steve. If a
     * file cannot be read, it returns WRITE_FAILED before anything is written.
     */
    private synchronized OperationResult addWhitelistEntry(String uuid, String name) {
        List<File> whitelistFiles = getWhitelistFiles();
        debug("Using whitelist file(s): " + whitelistFiles);
        List<WhitelistEntry> entries = readAllWhitelistEntries(whitelistFiles);
        if (entries == null) {
            return OperationResult.WRITE_FAILED;
        }
        for (WhitelistEntry entry : entries) {
            if (entry.uuid.equalsIgnoreCase(uuid)
                    || entry.name.equalsIgnoreCase(name)
                    || entry.name.equalsIgnoreCase(name.startsWith(".") ? name.substring(1) : "." + name)) {
                return OperationResult.ALREADY_EXISTS;
            }
        }

        // The new entry is appended to the merged list, and each file receives that full list, so
        // the files end up with the same entries.
        entries.add(new WhitelistEntry(uuid, name));
        boolean written = writeWhitelistEntriesToAll(whitelistFiles, entries);
        if (!written) {
            getLogger().warning("Failed to write whitelist file(s): " + whitelistFiles);
        }
        return written ? OperationResult.SUCCESS : OperationResult.WRITE_FAILED;
    }

    /**
     * Removes every merged entry that matches the uuid or either dot form of the name, not just
     * the first match. NOT_FOUND returns before any write, so the files keep their content.
     */
    private synchronized OperationResult removeWhitelistEntry(String uuid, String name) {
        List<File> whitelistFiles = getWhitelistFiles();
        debug("Using whitelist file(s): " + whitelistFiles);
        List<WhitelistEntry> entries = readAllWhitelistEntries(whitelistFiles);
        if (entries == null) {
            return OperationResult.WRITE_FAILED;
        }
        boolean removed = false;
        Iterator<WhitelistEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            WhitelistEntry entry = iterator.next();
            if (entry.uuid.equalsIgnoreCase(uuid)
                    || entry.name.equalsIgnoreCase(name)
                    || entry.name.equalsIgnoreCase(name.startsWith(".") ? name.substring(1) : "." + name)) {
                iterator.remove();
                removed = true;
            }
        }

        if (!removed) {
            return OperationResult.NOT_FOUND;
        }

        // Each file is rewritten from the merged list, so entries that only one file held are
        // copied into all of them.
        boolean written = writeWhitelistEntriesToAll(whitelistFiles, entries);
        if (!written) {
            getLogger().warning("Failed to write whitelist file(s): " + whitelistFiles);
        }
        return written ? OperationResult.SUCCESS : OperationResult.WRITE_FAILED;
    }

    /**
     * Builds candidate paths in priority order, and readAllWhitelistEntries relies on that order
     * when entries clash. The order is the Floodgate data folder, a Floodgate folder beside this
     * plugin's folder, the server root when the parent folder is named plugins, then
     * whitelist.json in the working directory. Paths that resolve to the same absolute path appear
     * once.
     */
    private List<File> getWhitelistFiles() {
        List<File> files = new ArrayList<>();

        Plugin floodgatePlugin = getFloodgatePlugin();
        if (floodgatePlugin != null) {
            addUniqueFile(files, new File(floodgatePlugin.getDataFolder(), "whitelist.json"));
        }

        File pluginsDir = getDataFolder().getParentFile();
        if (pluginsDir != null) {
            addUniqueFile(files, new File(pluginsDir, "Floodgate/whitelist.json"));
            if (pluginsDir.getName().equalsIgnoreCase("plugins")) {
                File serverRoot = pluginsDir.getParentFile();
                if (serverRoot != null) {
                    addUniqueFile(files, new File(serverRoot, "whitelist.json"));
                }
            }
        }

        addUniqueFile(files, new File("whitelist.json"));
        if (files.isEmpty()) {
            files.add(new File("whitelist.json"));
        }
        return files;
    }

    /**
     * Compares absolute path strings, so paths that differ only in letter case, or that point to
     * the same file through a link, count as separate files.
     */
    private void addUniqueFile(List<File> files, File file) {
        if (files.stream().noneMatch(existing -> existing.getAbsolutePath().equals(file.getAbsolutePath()))) {
            files.add(file);
        }
    }

    /**
     * Merges all files into one list. When entries clash, the entry from the earlier file wins.
     * Here a clash means the same uuid or the same name, compared case-insensitively and without
     * the dot toggling. Returns null when a file cannot be read, so no file is written over.
     */
    private List<WhitelistEntry> readAllWhitelistEntries(List<File> files) {
        List<WhitelistEntry> entries = new ArrayList<>();
        for (File file : files) {
            List<WhitelistEntry> fileEntries = readWhitelistEntries(file);
            if (fileEntries == null) {
                return null;
            }
            for (WhitelistEntry entry : fileEntries) {
                boolean exists = false;
                for (WhitelistEntry existing : entries) {
                    // This clash test matches names exactly, unlike add and remove. Example: Steve
                    // in one file and .Steve in another both stay in the merged list.
                    if (existing.uuid.equalsIgnoreCase(entry.uuid) || existing.name.equalsIgnoreCase(entry.name)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /**
     * Keeps writing the remaining files after a failure and returns false if any single write
     * failed.
     */
    private boolean writeWhitelistEntriesToAll(List<File> files, List<WhitelistEntry> entries) {
        boolean allWritten = true;
        for (File file : files) {
            boolean written = writeWhitelistEntries(file, entries);
            if (!written) {
                allWritten = false;
            }
        }
        return allWritten;
    }

    /**
     * Any exception from the server reload is caught and turned into false, so it never escapes
     * the scheduled task.
     */
    private boolean reloadVanillaWhitelist() {
        try {
            getServer().reloadWhitelist();
            return true;
        } catch (Exception e) {
            debug("Failed to reload vanilla whitelist: " + e.getMessage());
            return false;
        }
    }

    /**
     * Tries the exact plugin name first, then the lowercase name; null means neither is loaded,
     * and getWhitelistFiles then skips that path.
     */
    private Plugin getFloodgatePlugin() {
        Plugin plugin = getServer().getPluginManager().getPlugin("Floodgate");
        if (plugin == null) {
            plugin = getServer().getPluginManager().getPlugin("floodgate");
        }
        return plugin;
    }

    /**
     * A missing file yields an empty list, not null, so adds still work when no whitelist exists
     * yet; only an I/O error on an existing file returns null. Objects without both a uuid and a
     * name string are dropped, and later writes leave them out.
     */
    private List<WhitelistEntry> readWhitelistEntries(File file) {
        List<WhitelistEntry> entries = new ArrayList<>();
        if (!file.exists()) {
            return entries;
        }

        try {
            String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            Matcher objectMatcher = JSON_OBJECT_PATTERN.matcher(content);
            while (objectMatcher.find()) {
                String objectText = objectMatcher.group(1);
                String uuid = extractField(objectText, "uuid");
                String name = extractField(objectText, "name");
                if (uuid != null && name != null) {
                    entries.add(new WhitelistEntry(uuid, name));
                }
            }
        } catch (IOException e) {
            getLogger().warning("Failed to read whitelist file: " + e.getMessage());
            return null;
        }

        return entries;
    }

    private String extractField(String objectText, String fieldName) {
        // Builds a pattern on each call with the field name quoted. The value ends at the next
        // double quote, and an empty value gives no match, so that object is skipped.
        Pattern fieldPattern = Pattern.compile("\"" + Pattern.quote(fieldName) + "\"\\s*:\\s*\"([^\"]+)\"");
        Matcher matcher = fieldPattern.matcher(objectText);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Creates missing parent folders, then writes a fixed-layout JSON array of uuid and name
     * objects with the platform line separator.
     */
    private boolean writeWhitelistEntries(File file, List<WhitelistEntry> entries) {
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            StringBuilder builder = new StringBuilder();
            builder.append("[").append(System.lineSeparator());
            for (int i = 0; i < entries.size(); i++) {
                WhitelistEntry entry = entries.get(i);
                builder.append("  {").append(System.lineSeparator());
                builder.append("    \"uuid\": \"").append(entry.uuid).append("\",").append(System.lineSeparator());
                builder.append("    \"name\": \"").append(entry.name).append("\"").append(System.lineSeparator());
                builder.append("  }");
                // Adds a comma after each object except the last. With an empty list the output is
                // just the two bracket lines.
                if (i < entries.size() - 1) {
                    builder.append(",");
                }
                builder.append(System.lineSeparator());
            }
            builder.append("]").append(System.lineSeparator());
            // CREATE with TRUNCATE_EXISTING replaces any previous content instead of appending to
            // it.
            Files.writeString(file.toPath(), builder.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            return true;
        } catch (IOException e) {
            getLogger().warning("Failed to write whitelist file: " + e.getMessage());
            return false;
        }
    }

    /**
     * Immutable pair of strings as read from or written to the files. It defines no equality, so
     * callers match entries with their own case-insensitive comparisons.
     */
    private static final class WhitelistEntry {
        private final String uuid;
        private final String name;

        private WhitelistEntry(String uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }
    }
}
