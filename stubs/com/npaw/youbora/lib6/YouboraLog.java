// Stand-in for NPAW Youbora's YouboraLog: the level at which the plugin logs.
package com.npaw.youbora.lib6;

public class YouboraLog {
    public enum Level {
        VERBOSE, ERROR
    }

    private static Level debugLevel = Level.ERROR;

    public static void setDebugLevel(Level level) {
        // The level is only stored; nothing here logs by it.
        debugLevel = level;
    }
}
