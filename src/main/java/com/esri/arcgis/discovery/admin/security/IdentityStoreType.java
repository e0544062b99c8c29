package com.esri.arcgis.discovery.admin.security;

/**
 * The kinds of identity store: only the portal's built-in store.
 */
public enum IdentityStoreType {
    BUILTIN
}
