package com.esri.arcgis.portal.admin.core;

/**
 * Unchecked exception raised by the portal's administration core.
 */
public class PortalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PortalException(String message) {
        super(message);
    }

    public PortalException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
