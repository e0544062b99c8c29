package com.esri.arcgis.discovery.logging.query;

/** Which logs a query reads. */
public enum LogQueryType {
    PORTAL
}
