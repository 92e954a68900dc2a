package com.dordafen.metro;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Switches read by the screens; all off.
 */
public class FeatureFlags {
    // read by the toolbar
    public static final AtomicBoolean value = new AtomicBoolean(false);
    // on: the info pager keeps all its image pages
    public static final AtomicBoolean preloadAllPages = new AtomicBoolean(false);
    // on: the route panel shows no banner
    public static final AtomicBoolean noRoutePanelBanner = new AtomicBoolean(false);
    // on: the map tab skips the offline-map prompt
    public static final AtomicBoolean skipOfflinePrompt = new AtomicBoolean(false);
}
