package com.esri.arcgis.portal.util;

import java.io.File;

/** Locates the portal home folder and the files kept under it. */
public class PathFinder {

    /** The absolute path of the system property portal.home (default: "home" in the working folder). */
    public static String getPortalHomeDir() {
        return new File(System.getProperty("portal.home", "home")).getAbsolutePath();
    }

    public static String getConfigDir() {
        return getPortalHomeDir() + File.separator + "config";
    }

    public static String getGwConfigPropertiesFilePath() {
        return getConfigDir() + File.separator + "gateway.properties";
    }
}
