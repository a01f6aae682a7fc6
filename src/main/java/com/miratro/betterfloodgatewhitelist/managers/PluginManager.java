package com.miratro.betterfloodgatewhitelist.managers;

/**
 * The plugin's own manager, set up once by onEnable; it holds no state yet.
 */
public final class PluginManager {
    private static final PluginManager INSTANCE = new PluginManager();

    private PluginManager() {
    }

    public static PluginManager getInstance() {
        return INSTANCE;
    }

    public void initialize() {
    }
}
