package com.esri.arcgis.discovery.admin.security;

import java.util.List;

/**
 * An enterprise store of roles (groups) and their members.
 */
public interface RoleStore {

    /** Adds up to maxUsers members of the role matching nameFilter to users; true if there are more. */
    boolean getUserObjectsWithinRole(String rolename, List<User> users, String nameFilter, int maxUsers);

    /** Adds up to maxRoles roles of the user matching nameFilter to roles; true if there are more. */
    boolean getRolesForUser(String username, List<String> roles, String nameFilter, int maxRoles);

    /** Adds up to maxRoles roles matching nameFilter to roles; true if there are more. */
    boolean getAllRoles(List<Role> roles, String nameFilter, int maxRoles);
}
