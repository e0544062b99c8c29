package com.esri.arcgis.discovery.persistence;

/** Request to read one item from a container. */
public class GetRequest {
    private String containerName;
    private String configItemName;

    /** These requests always act on one item, so the type needs no keeping. */
    public GetRequest setType(RequestType type) {
        return this;
    }

    public String getContainerName() {
        return containerName;
    }

    public GetRequest setContainerName(String containerName) {
        this.containerName = containerName;
        return this;
    }

    public String getConfigItemName() {
        return configItemName;
    }

    public GetRequest setConfigItemName(String configItemName) {
        this.configItemName = configItemName;
        return this;
    }
}
