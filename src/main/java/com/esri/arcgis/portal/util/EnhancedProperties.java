package com.esri.arcgis.portal.util;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/** A properties file that may not exist yet: it is loaded if present and created by save(). */
public class EnhancedProperties extends PropertiesConfiguration {

    public EnhancedProperties(String fileName) throws ConfigurationException {
        super(new File(fileName));
    }
}
