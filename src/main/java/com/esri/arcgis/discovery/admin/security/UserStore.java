package com.esri.arcgis.discovery.admin.security;

import java.util.List;

/**
 * An enterprise store of user accounts.
 */
public interface UserStore {

    /** Adds up to maxUsers users matching nameFilter to users; true if there are more. */
    boolean getAllUsers(List<User> users, String nameFilter, int maxUsers);

    User getUser(String username);
}
