package com.esri.arcgis.discovery.admin.security;

/**
 * A role (group) of an enterprise identity store.
 */
public class Role {
}
