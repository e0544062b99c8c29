package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

/** Chooses which items a get-all request returns. */
public interface ConfigFilter {

    /** Returns true to keep the item with this name and content. */
    boolean accept(String configItemName, InputStream content);
}
