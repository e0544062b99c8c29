package com.esri.commons.web.rest;

/**
 * The formats a resource answers in: an HTML page or JSON.
 */
public enum Format {
    HTML, JSON
}
