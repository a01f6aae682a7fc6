package com.miratro.betterfloodgatewhitelist.listeners;

import org.bukkit.event.Listener;

/**
 * Registered by onEnable; it handles no event yet.
 */
public class PlayerListener implements Listener {
}
