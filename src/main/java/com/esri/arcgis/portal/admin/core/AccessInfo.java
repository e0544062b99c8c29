package com.esri.arcgis.portal.admin.core;

/** A token and the referer it was issued for, used to call a server's administration. */
public class AccessInfo {

    private String referer;
    private String token;

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
