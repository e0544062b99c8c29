package com.esri.arcgis.discovery.persistence;

/** Request to read all items of a container, optionally filtered. */
public class GetAllRequest {
    private String containerName;
    private ConfigFilter filter;

    public String getContainerName() {
        return containerName;
    }

    public GetAllRequest setContainerName(String containerName) {
        this.containerName = containerName;
        return this;
    }

    public ConfigFilter getFilter() {
        return filter;
    }

    public GetAllRequest setFilter(ConfigFilter filter) {
        this.filter = filter;
        return this;
    }
}
