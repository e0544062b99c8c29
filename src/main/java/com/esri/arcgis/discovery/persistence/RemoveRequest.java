package com.esri.arcgis.discovery.persistence;

/** Request to remove one item (ITEM) or a whole container (CONTAINER). */
public class RemoveRequest {
    private RequestType type;
    private String containerName;
    private String configItemName;

    public RequestType getType() {
        return type;
    }

    public RemoveRequest setType(RequestType type) {
        this.type = type;
        return this;
    }

    public String getContainerName() {
        return containerName;
    }

    public RemoveRequest setContainerName(String containerName) {
        this.containerName = containerName;
        return this;
    }

    public String getConfigItemName() {
        return configItemName;
    }

    public RemoveRequest setConfigItemName(String configItemName) {
        this.configItemName = configItemName;
        return this;
    }
}
