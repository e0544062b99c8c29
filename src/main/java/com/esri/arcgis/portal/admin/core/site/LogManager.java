package com.esri.arcgis.portal.admin.core.site;

/**
 * Manages the service's log settings and log files.
 */
public class LogManager {
}
