/*
 * Wraps the site's settings as a JSON object; toJSON returns the object itself, so changing its
 * result changes this config.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The site's settings, a JSON object.
 */
public class SiteConfig extends JSONObject {

    public SiteConfig(String json) {
        super(json);
    }

    public JSONObject toJSON() {
        return this;
    }

    public static SiteConfig fromJSONString(String json) {
        return new SiteConfig(json);
    }
}
