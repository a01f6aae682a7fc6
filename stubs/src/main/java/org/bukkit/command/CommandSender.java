// Stand-in for Bukkit's API, from its callers: not the real one.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean isOp();

    boolean hasPermission(String name);
}
