package com.esri.arcgis.discovery.logging;

/** A kind of log record, with its message text. */
public interface LogCode {

    String message();
}
