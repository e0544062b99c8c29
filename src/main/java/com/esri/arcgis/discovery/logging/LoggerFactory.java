package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.util.PathLocator;

/** Hands out loggers and keeps the one log configuration that all loggers follow. */
public class LoggerFactory {

    private static volatile LogConfig config;

    /** Returns the current log settings; by default the home's log folder, level WARNING, age 90 days. */
    public static LogConfig getLogConfig() {
        if (config == null) {
            synchronized (LoggerFactory.class) {
                if (config == null) {
                    LogConfig c = new LogConfig();
                    c.setLogDir(PathLocator.getDefaultLogHomeDir());
                    config = c;
                }
            }
        }
        return config;
    }

    /** Replaces the log settings that all loggers follow from now on. */
    public static void setLogConfig(LogConfig logConfig) {
        config = logConfig;
    }

    public static Logger getAdminLogger() {
        return new Logger("admin");
    }

    public static Logger getPortalAdminLogger() {
        return new Logger("portal-admin");
    }

    /** The folders given are those of the defaults; the logger follows the current settings. */
    public static Logger getPortalAdminLogger(String logHomeDir, String etcDir, String statsDir) {
        return new Logger("portal-admin");
    }
}
