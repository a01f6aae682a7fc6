// Stand-in for Bukkit's API, from its callers: not the real one.
package org.bukkit.event;

public interface Listener {
}
