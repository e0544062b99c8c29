package com.esri.arcgis.discovery.persistence;

/** Request to store (create or overwrite) one item. */
public class PutRequest {
    private RequestType type;
    private AbstractItem item;

    public RequestType getType() {
        return type;
    }

    public PutRequest setType(RequestType type) {
        this.type = type;
        return this;
    }

    public AbstractItem getItem() {
        return item;
    }

    public PutRequest setItem(AbstractItem item) {
        this.item = item;
        return this;
    }
}
