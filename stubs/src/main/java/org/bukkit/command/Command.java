// Stand-in for Bukkit's API, from its callers: not the real one.
package org.bukkit.command;

public abstract class Command {
    protected Command(String name) {
    }
}
