package com.esri.arcgis.portal.admin.rest;

/**
 * The requested resource does not exist.
 */
public class ResourceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException() {
        super("The requested resource was not found.");
    }
}
