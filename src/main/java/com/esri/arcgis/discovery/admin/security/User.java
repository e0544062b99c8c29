package com.esri.arcgis.discovery.admin.security;

/**
 * A user account of an enterprise identity store.
 */
public class User {
}
