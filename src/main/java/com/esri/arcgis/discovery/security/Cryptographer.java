package com.esri.arcgis.discovery.security;

/** The portal's text encryption, as the discovery packages name it; see com.esri.arcgis.portal.util.Cryptographer. */
public class Cryptographer extends com.esri.arcgis.portal.util.Cryptographer {
}
