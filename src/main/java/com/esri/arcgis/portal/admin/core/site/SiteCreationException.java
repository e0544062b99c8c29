package com.esri.arcgis.portal.admin.core.site;

/**
 * Raised when the site cannot be created.
 */
public class SiteCreationException extends Exception {

    private static final long serialVersionUID = 1L;
}
