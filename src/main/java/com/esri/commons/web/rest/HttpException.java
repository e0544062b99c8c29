/*
 * An exception that carries an HTTP status code and a list of detail strings along with its
 * message and cause.
 */
package com.esri.commons.web.rest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An error answered with an HTTP status code, a message and details.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final List<String> details;

    /** A bad request. */
    public HttpException(String message) {
        this(400, message, null, null);
    }

    public HttpException(int errorCode, String message, Throwable cause, String[] details) {
        super(message, cause);
        this.errorCode = errorCode;
        // getDetails never returns null. A given array is wrapped by Arrays.asList, a fixed-size
        // view backed by that array.
        this.details = details == null ? Collections.<String>emptyList() : Arrays.asList(details);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<String> getDetails() {
        return details;
    }
}
