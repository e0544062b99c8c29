package com.esri.arcgis.discovery.admin.security;

/**
 * Hands out the enterprise user and role stores that identity-store settings name.
 */
public class IdentityStoreFactory {

    /** The built-in store's accounts belong to the portal's sharing API: it has no enterprise user store. */
    public static UserStore getUserStore(IdentityStoreConfig config) {
        return null;
    }

    /** The built-in store's groups belong to the portal's sharing API: it has no enterprise role store. */
    public static RoleStore getRoleStore(IdentityStoreConfig config) {
        return null;
    }
}
