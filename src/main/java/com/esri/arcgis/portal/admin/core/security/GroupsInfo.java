package com.esri.arcgis.portal.admin.core.security;

/**
 * Facts about the portal's groups: their number.
 */
public class GroupsInfo {

    private int totalGroups;

    public void setTotalGroups(int totalGroups) {
        this.totalGroups = totalGroups;
    }
}
