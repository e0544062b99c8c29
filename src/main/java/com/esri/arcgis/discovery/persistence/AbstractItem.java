package com.esri.arcgis.discovery.persistence;

/** A named item held in a container of the config persistence, with its ETag. */
public abstract class AbstractItem {
    private String configItemName;
    private String containerName;
    private String eTag;

    public String getConfigItemName() {
        return configItemName;
    }

    public AbstractItem setConfigItemName(String configItemName) {
        this.configItemName = configItemName;
        return this;
    }

    public String getContainerName() {
        return containerName;
    }

    public AbstractItem setContainerName(String containerName) {
        this.containerName = containerName;
        return this;
    }

    public String getETag() {
        return eTag;
    }

    public AbstractItem setETag(String eTag) {
        this.eTag = eTag;
        return this;
    }
}
