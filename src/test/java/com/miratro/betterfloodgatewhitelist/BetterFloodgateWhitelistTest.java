package com.miratro.betterfloodgatewhitelist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.ConsoleSender;
import standin.LookupService;
import standin.StandInPlayer;
import standin.StandInServer;

/** Runs the plug-in as the server's stand-in loads it, from target/classes (the tests' working folder is target/). */
class BetterFloodgateWhitelistTest {
    /**
     * Collects the message of every record logged through the root handler. It is a copy-on-write
     * list because the plug-in can log from pool threads while the test reads it.
     */
    static final List<String> LOGS = new CopyOnWriteArrayList<>();
    static final String USAGE = "\u00A7cUsage: /bfwhitelist <add|remove> <player_name>";
    /**
     * Each uuid is new UUID(0, xuid), the form LookupService answers with, so the xuid must match
     * the one the accounts file gives that name.
     */
    static final String STEVE = new UUID(0, 2535416789012345L).toString();
    static final String ALEX = new UUID(0, 2535498765432101L).toString();
    static final String ZURI = new UUID(0, 2535455566677788L).toString();
    static final String ALREADY = "\u00A7cThat account is already whitelisted.";
    static HttpServer lookup;

    static {
        // Plug-in and server loggers pass their records up to the root logger, so this one handler
        // sees them all. It keeps only the raw message, so a prefix such as "[DEBUG]" must be part
        // of the message itself.
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOGS.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    @TempDir
    Path folder;
    StandInServer server;
    ConsoleSender console = new ConsoleSender();

    @BeforeAll
    static void startLookup() throws Exception {
        // Port 0 takes a free port. The path is relative to target/, the working folder. The
        // service is started once and serves every test.
        lookup = LookupService.start(0, Path.of("../stubs/accounts.csv"));
    }

    @BeforeEach
    void clear() throws Exception {
        LOGS.clear();
        // Without this, a file written by one test would still be there in the next.
        Files.deleteIfExists(Path.of("whitelist.json"));
    }

    void start(String config) throws Exception {
        // With null no config.yml is written, so the plug-in's default config is copied out of the
        // jar, which the first test checks through "debug: false".
        if (config != null) {
            Path data = Files.createDirectories(folder.resolve("plugins/BetterFloodgateWhitelist"));
            Files.writeString(data.resolve("config.yml"), config);
        }
        server = new StandInServer(folder.toFile());
        server.load(new File("classes"));
    }

    void startWithLookup(String config) throws Exception {
        start("lookup-url: http://localhost:%d%s\n%s".formatted(lookup.getAddress().getPort(), LookupService.PATH, config));
    }

    /** The server folder's whitelist.json, once every other whitelist file is found to hold the same. */
    String whitelist() throws Exception {
        String content = Files.readString(folder.resolve("whitelist.json"));
        assertEquals(content, Files.readString(folder.resolve("plugins/Floodgate/whitelist.json")));
        assertEquals(content, Files.readString(Path.of("whitelist.json")));
        return content;
    }

    static String entry(String uuid, String name) {
        // The asserts look for this text inside the file, so it must match the written layout
        // exactly: four-space indent and the platform line separator between the two fields.
        return "\"uuid\": \"%s\",%s    \"name\": \"%s\"".formatted(uuid, System.lineSeparator(), name);
    }

    void run(ConsoleSender sender, String lines) throws Exception {
        server.run(sender, new StringReader(lines));
    }

    @Test
    void enableSavesConfigAndStopDisables() throws Exception {
        start(null);
        assertTrue(Files.readString(folder.resolve("plugins/BetterFloodgateWhitelist/config.yml")).contains("debug: false"));
        assertEquals(List.of("Better Floodgate Whitelist has been enabled!"), LOGS);
        // "stop" ends the input before the add, so the add never runs and the console gets
        // nothing.
        run(console, "stop\nbfwhitelist add Steve\n");
        assertEquals("Better Floodgate Whitelist has been disabled!", LOGS.get(1));
        assertEquals(List.of(), console.messages);
    }

    @Test
    void wrongArgumentsGiveUsageAndPlayerWithoutPermissionIsRefused() throws Exception {
        start(null);
        StandInPlayer guest = new StandInPlayer("Guest", false);
        // No arguments, a missing name, and an unknown subcommand each give the usage line.
        run(console, "bfwhitelist\nbfwhitelist add\nbfwhitelist list Steve\n");
        run(guest, "bfwhitelist add Steve\n");
        assertEquals(List.of(USAGE, USAGE, USAGE), console.messages);
        assertEquals(List.of("\u00A7cYou do not have permission to use this command."), guest.messages);
    }

    @Test
    void tabCompletesFirstArgumentByPermissionAndPrefix() throws Exception {
        start(null);
        StandInPlayer remover = new StandInPlayer("Remover", false, "betterfloodgatewhitelist.remove");
        StandInPlayer guest = new StandInPlayer("Guest", false);
        // dispatch keeps the trailing empty word when a line ends in a tab, so "bfwhitelist \t"
        // passes args [""] and gets both options. "R" still gives [remove], so the prefix is
        // matched ignoring case, and a second argument gets an empty list.
        run(console, "bfwhitelist \t\nbfwhitelist R\t\nbfwhitelist add \t\n");
        // With only the remove permission, just remove is offered, and "a" matches nothing.
        run(remover, "bfwhitelist \t\nbfwhitelist a\t\n");
        run(guest, "bfwhitelist \t\n");
        assertEquals(List.of("[add, remove]", "[remove]", "[]"), console.messages);
        assertEquals(List.of("[remove]", "[]"), remover.messages);
        assertEquals(List.of("[]"), guest.messages);
    }

    @Test
    void addMergesEveryFileAndRefusesAccountsAlreadyThere() throws Exception {
        Path floodgate = Files.createDirectories(folder.resolve("floodgate"));
        String kai = UUID.randomUUID().toString();
        Files.writeString(floodgate.resolve("whitelist.json"), "[{\"uuid\": \"%s\", \"name\": \".OldZuri\"}, {\"uuid\": \"%s\", \"name\": \"Kai\"}]".formatted(ZURI, kai));
        Files.writeString(folder.resolve("whitelist.json"), "[{\"uuid\": \"%s\", \"name\": \".Clash\"}, {\"uuid\": \"x\", \"name\": \".Zed\"}]".formatted(kai));
        startWithLookup("");
        // Plugin has one method, so this lambda registers a plug-in named Floodgate whose data
        // folder is folder/floodgate, and that folder's whitelist.json must then match the others.
        server.plugins.put("Floodgate", floodgate::toFile);
        run(console, "bfwhitelist add Steve\n");
        run(console, "bfwhitelist add .Alex\n");
        String written = whitelist();
        assertEquals(written, Files.readString(floodgate.resolve("whitelist.json")));
        for (String expected : List.of(entry(ZURI, ".OldZuri"), entry(kai, "Kai"), entry("x", ".Zed"), entry(STEVE, ".Steve"), entry(ALEX, ".Alex"))) {
            assertTrue(written.contains(expected), expected);
        }
        // kai is in two files; only the Floodgate file's name, Kai, may remain.
        assertFalse(written.contains(".Clash") || written.contains(".."));
        assertTrue(console.messages.contains("\u00A7aAdded .Alex to whitelist.") && LOGS.contains("Reloaded the whitelist."));
        console.messages.clear();
        // Each of the three counts as already there and nothing changes. Zuri's uuid is on file
        // under the older name .OldZuri, so the match is by uuid.
        run(console, "bfwhitelist add Steve\nbfwhitelist add Kai\nbfwhitelist add Zuri\n");
        assertEquals(written, whitelist());
        assertEquals(3, console.messages.stream().filter(ALREADY::equals).count());
    }

    @Test
    void removeTakesEveryMatchOutOfEveryFile() throws Exception {
        // Steve's looked-up uuid sits under the name .Old, and a second entry named Steve has
        // another uuid; the remove must take out both.
        Files.writeString(folder.resolve("whitelist.json"), "[{\"uuid\": \"a\", \"name\": \"Steve\"}, {\"uuid\": \"%s\", \"name\": \".Old\"}, {\"uuid\": \"%s\", \"name\": \".Alex\"}]".formatted(STEVE, ALEX));
        startWithLookup("");
        run(console, "bfwhitelist remove .Steve\n");
        String left = whitelist();
        // Pins the whole layout: two-space indent per level, fields at four, and a trailing line
        // separator.
        assertEquals("[" + System.lineSeparator() + "  {" + System.lineSeparator() + "    " + entry(ALEX, ".Alex") + System.lineSeparator() + "  }" + System.lineSeparator() + "]" + System.lineSeparator(), left);
        run(console, "bfwhitelist remove Steve\n");
        assertEquals(left, whitelist());
        // Looking-up lines are dropped, leaving the one success and the "not present" reply to the
        // second remove.
        assertEquals(List.of("\u00A7aRemoved .Steve from whitelist.", "\u00A7cThat account is not present in the whitelist."), console.messages.stream().filter(line -> !line.contains("Looking up")).toList());
    }

    @Test
    void unknownNameAndMissingPermissionStopBeforeAnyWrite() throws Exception {
        startWithLookup("");
        StandInPlayer remover = new StandInPlayer("Remover", false, "betterfloodgatewhitelist.remove");
        // The lookup line names Nobody, so the leading dot is taken off before the lookup.
        run(remover, "bfwhitelist add .Nobody\n");
        // The permission refusal comes after the lookup line, so the add permission is checked
        // only once the account is found.
        run(remover, "bfwhitelist add Steve\n");
        assertEquals(List.of("\u00A7eLooking up Bedrock account for Nobody...", "\u00A7cCould not lookup Bedrock account for Nobody.",
                "\u00A7eLooking up Bedrock account for Steve...", "\u00A7cYou do not have permission to add whitelist entries."), remover.messages);
        assertFalse(Files.exists(folder.resolve("whitelist.json")));
    }

    @Test
    void debugLogsFilesUsedAndFailedWriteOrReadIsReported() throws Exception {
        Path floodgate = Files.createDirectories(folder.resolve("plugins")).resolve("Floodgate");
        // plugins/Floodgate is an empty plain file, not a folder, so the whitelist file under it
        // can't be created and the first add fails.
        Files.writeString(floodgate, "");
        startWithLookup("debug: true\n");
        run(console, "bfwhitelist add Steve\n");
        // The debug line lists the Floodgate file first, then the server folder's, then the
        // working folder's.
        assertTrue(LOGS.contains("[DEBUG] Using whitelist file(s): [%s, %s, whitelist.json]".formatted(floodgate.resolve("whitelist.json"), folder.resolve("whitelist.json"))));
        // A file that can't be decoded fails the add, and no file is written over.
        Files.delete(floodgate);
        // The ë is written as one Latin-1 byte, which is not valid UTF-8, so reading this file
        // fails.
        byte[] latin1 = "[{\"uuid\": \"z\", \"name\": \".Zo\u00EB\"}]".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(Files.createDirectories(floodgate).resolve("whitelist.json"), latin1);
        run(console, "bfwhitelist add Alex\n");
        run(console, "bfwhitelist remove Steve\n");
        assertArrayEquals(latin1, Files.readAllBytes(floodgate.resolve("whitelist.json")));
        // The failed remove leaves .Steve in the server folder's file.
        assertTrue(Files.readString(folder.resolve("whitelist.json")).contains(".Steve"));
        assertEquals(List.of("\u00A7cCould not add that account to the whitelist file.", "\u00A7cCould not add that account to the whitelist file.",
                "\u00A7cCould not remove that account from the whitelist file."), console.messages.stream().filter(line -> line.contains("Could not")).toList());
    }

    @Test
    void addsInFlightAtOnceAllLand() throws Exception {
        startWithLookup("");
        // The four lookups run on pool threads at once; every name must reach the file, so no add
        // may be lost when their writes overlap.
        run(console, "bfwhitelist add Steve\nbfwhitelist add Alex\nbfwhitelist add Kai\nbfwhitelist add Zuri\n");
        String written = whitelist();
        for (String name : List.of(".Steve", ".Alex", ".Kai", ".Zuri")) {
            assertTrue(written.contains(name), name);
        }
    }
}
