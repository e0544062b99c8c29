package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Manages the service's log settings and log files.
 */
public class LogManager {

    /** Saves the settings and applies them; settings that name no folder keep the current one. */
    public void updateLogConfigurationLocal(LogConfig logConfig) {
        if (logConfig.getLogDir() == null || logConfig.getLogDir().isBlank()) {
            logConfig.setLogDir(LoggerFactory.getLogConfig().getLogDir());
        }
        ConfigStoreFactory.getConfigStore().putLogConfig(logConfig);
        LoggerFactory.setLogConfig(logConfig);
    }

    /** Deletes the log files (*.log) in the current log folder. */
    public void cleanAllLogsLocal() throws IOException {
        File[] files = new File(LoggerFactory.getLogConfig().getLogDir())
                .listFiles(f -> f.isFile() && f.getName().endsWith(".log"));
        if (files != null) {
            for (File file : files) {
                Files.delete(file.toPath());
            }
        }
    }

    public JSONObject queryLocal(LogQueryRequest request) throws IOException {
        return LogQueryRequest.query(LoggerFactory.getLogConfig().getLogDir(), request);
    }
}
