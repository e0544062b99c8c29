package com.esri.arcgis.portal.admin.core.system;

/**
 * The kinds of directories that the portal keeps.
 */
public enum ServerDirectoryType {
    INDEX, DB
}
