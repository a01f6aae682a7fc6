// Stand-in for Bukkit's API, from its callers: not the real one.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Queues the task for the server's main thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on a thread of a pool, beside others. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
