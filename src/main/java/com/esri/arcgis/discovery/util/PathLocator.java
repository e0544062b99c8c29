package com.esri.arcgis.discovery.util;

import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;

/** Default folders for logs, statistics and etc files under the portal home folder. */
public class PathLocator {

    public static String getDefaultLogHomeDir() {
        return PathFinder.getPortalHomeDir() + File.separator + "logs";
    }

    /** The etc folder; there is one etc folder, whatever the flag. */
    public static String getEtcDir(boolean flag) {
        return PathFinder.getPortalHomeDir() + File.separator + "etc";
    }

    public static String getDefaultStatsDir() {
        return PathFinder.getPortalHomeDir() + File.separator + "stats";
    }
}
