/*
 * Holds user-facing message templates; message() returns a template as written and getMessage
 * fills its {n} placeholders through MessageFormat, so FAILED_TO_GET_URL.getMessage("x") gives
 * "The request to x failed."
 */
package com.esri.arcgis.portal.admin;

import java.text.MessageFormat;

/** User-facing error messages of the portal administration; {n} marks a parameter. */
public enum AdminMessages {
    SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS("Could not get a token from the server: the user name or password is not valid."),
    FAILED_GENERATE_TOKEN_FOR_SERVER("Could not get a token from the server at {0} for user {1}: {2}"),
    FAILED_TO_GET_URL("The request to {0} failed."),
    FAILED_TO_POST_URL("The post to {0} failed.");

    private final String message;

    AdminMessages(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    public String getMessage(Object... params) {
        return MessageFormat.format(message, params);
    }
}
