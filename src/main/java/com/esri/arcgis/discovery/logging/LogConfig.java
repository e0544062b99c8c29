package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;

/** The log settings: folder, level and the age in days after which log files may be removed. */
public class LogConfig {

    private String logDir;
    private Level logLevel = Level.WARNING;
    private int maxLogFileAge = 90;

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    public void setMaxLogFileAge(int maxLogFileAge) {
        this.maxLogFileAge = maxLogFileAge;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("logDir", logDir);
        json.put("logLevel", logLevel == null ? null : logLevel.name());
        json.put("maxLogFileAge", maxLogFileAge);
        return json;
    }

    /** Reads settings written by toJSON; missing fields keep their defaults. */
    public static LogConfig fromJSONString(String json) {
        JSONObject o = new JSONObject(json);
        LogConfig config = new LogConfig();
        config.setLogDir(o.optString("logDir", null));
        config.setLogLevel(Level.parse(o.optString("logLevel", Level.WARNING.name())));
        config.setMaxLogFileAge(o.optInt("maxLogFileAge", 90));
        return config;
    }
}
