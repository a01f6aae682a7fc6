// Stand-in for Bukkit's API, from its callers: not the real one. It reads a YAML file's top-level keys.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Map<String, Object> values = Map.of();

    /** A missing or empty file gives an empty configuration. */
    public FileConfiguration(File file) {
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                Map<String, Object> loaded = new Yaml().load(in);
                values = loaded == null ? values : loaded;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }
}
