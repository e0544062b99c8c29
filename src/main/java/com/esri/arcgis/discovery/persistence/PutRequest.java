package com.esri.arcgis.discovery.persistence;

/** Request to store (create or overwrite) one item. */
public class PutRequest {
    private AbstractItem item;

    /** These requests always act on one item, so the type needs no keeping. */
    public PutRequest setType(RequestType type) {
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
