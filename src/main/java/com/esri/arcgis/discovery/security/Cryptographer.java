package com.esri.arcgis.discovery.security;

/** The portal's text encryption under its second name; see com.esri.arcgis.portal.util.Cryptographer. */
public class Cryptographer extends com.esri.arcgis.portal.util.Cryptographer {
}
