// Stand-in for Bukkit's API, from its callers: not the real one.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
