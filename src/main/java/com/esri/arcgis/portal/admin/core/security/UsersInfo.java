package com.esri.arcgis.portal.admin.core.security;

/**
 * Facts about the portal's users: their number.
 */
public class UsersInfo {

    private int totalUsers;

    public void setTotalUsers(int totalUsers) {
        this.totalUsers = totalUsers;
    }
}
