package com.esri.arcgis.portal.admin.core.federation;

/**
 * Keeps the servers federated with the portal.
 */
public class ServerFederationManager {
}
