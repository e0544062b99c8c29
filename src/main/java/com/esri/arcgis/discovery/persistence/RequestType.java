package com.esri.arcgis.discovery.persistence;

/** What a persistence request acts on: one item or a whole container. */
public enum RequestType {
    ITEM,
    CONTAINER
}
