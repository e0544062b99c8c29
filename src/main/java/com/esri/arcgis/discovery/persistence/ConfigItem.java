package com.esri.arcgis.discovery.persistence;

import java.io.InputStream;

/** A config item: a named item whose content is a byte stream. */
public class ConfigItem extends AbstractItem {
    private InputStream content;

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }
}
