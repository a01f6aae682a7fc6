// Stand-in for Bukkit's API, from its callers: not the real one.
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    File getDataFolder();
}
