package com.miratro.betterfloodgatewhitelist.utils;

import org.bukkit.ChatColor;

public final class Utils {
    private Utils() {
    }

    /**
     * Turns "&c"-style codes, and tags named as a ChatColor in lower case ("<red>", "<dark_aqua>"), into the server's
     * colour codes. Other text in angle brackets, such as "<player_name>", stays as it is.
     */
    public static String colorize(String message) {
        for (ChatColor color : ChatColor.values()) {
            message = message.replace("<" + color.name().toLowerCase() + ">", color.toString());
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
