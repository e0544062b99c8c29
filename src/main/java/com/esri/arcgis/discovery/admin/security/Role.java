package com.esri.arcgis.discovery.admin.security;

/**
 * A role (group) of an enterprise identity store.
 */
public class Role {

    private final String rolename;

    public Role(String rolename) {
        this.rolename = rolename;
    }

    public String getRolename() {
        return rolename;
    }
}
