package com.esri.arcgis.portal.admin.core.security.oauth;

/**
 * Manages the portal's OAuth applications.
 */
public class OAuthAppsManager {
}
