package com.esri.arcgis.portal.admin.core.site;

/**
 * Manages the web server's certificate settings.
 */
public class SSLManager {
}
