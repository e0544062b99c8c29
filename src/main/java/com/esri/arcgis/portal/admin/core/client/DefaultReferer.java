package com.esri.arcgis.portal.admin.core.client;

/** The referer ServerClient names when it asks a server for a token. */
public class DefaultReferer {

    public static String value = "portal-admin";
}
