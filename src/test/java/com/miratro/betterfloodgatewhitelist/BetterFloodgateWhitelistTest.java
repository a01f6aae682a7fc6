package com.miratro.betterfloodgatewhitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleSender;
import standin.StandInPlayer;
import standin.StandInServer;

/** Runs the plug-in as the server's stand-in loads it, from target/classes (the tests' working folder is target/). */
class BetterFloodgateWhitelistTest {
    static final List<String> LOGS = new CopyOnWriteArrayList<>();
    static final String USAGE = "\u00A7cUsage: /bfwhitelist <add|remove> <player_name>";

    static {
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

    @BeforeEach
    void clear() throws Exception {
        LOGS.clear();
        Files.deleteIfExists(Path.of("whitelist.json"));
    }

    void start(String config) throws Exception {
        if (config != null) {
            Path data = Files.createDirectories(folder.resolve("plugins/BetterFloodgateWhitelist"));
            Files.writeString(data.resolve("config.yml"), config);
        }
        server = new StandInServer(folder.toFile());
        server.load(new File("classes"));
    }

    void run(ConsoleSender sender, String lines) throws Exception {
        server.run(sender, new StringReader(lines));
    }

    @Test
    void enableSavesConfigAndStopDisables() throws Exception {
        start(null);
        assertTrue(Files.readString(folder.resolve("plugins/BetterFloodgateWhitelist/config.yml")).contains("debug: false"));
        assertEquals(List.of("Better Floodgate Whitelist has been enabled!"), LOGS);
        run(console, "stop\nbfwhitelist add Steve\n");
        assertEquals("Better Floodgate Whitelist has been disabled!", LOGS.get(1));
        assertEquals(List.of(), console.messages);
    }

    @Test
    void wrongArgumentsGiveUsageAndPlayerWithoutPermissionIsRefused() throws Exception {
        start(null);
        StandInPlayer guest = new StandInPlayer("Guest", false);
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
        run(console, "bfwhitelist \t\nbfwhitelist R\t\nbfwhitelist add \t\n");
        run(remover, "bfwhitelist \t\nbfwhitelist a\t\n");
        run(guest, "bfwhitelist \t\n");
        assertEquals(List.of("[add, remove]", "[remove]", "[]"), console.messages);
        assertEquals(List.of("[remove]", "[]"), remover.messages);
        assertEquals(List.of("[]"), guest.messages);
    }
}
