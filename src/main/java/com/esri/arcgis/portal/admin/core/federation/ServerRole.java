package com.esri.arcgis.portal.admin.core.federation;

/** The role a federated server plays for the portal. */
public enum ServerRole { FEDERATED_SERVER, HOSTING_SERVER }
