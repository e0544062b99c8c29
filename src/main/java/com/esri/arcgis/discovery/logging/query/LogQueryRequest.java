package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** A log query: time bounds (startTime newer, endTime older), lowest level, filter and page size; null means no bound. */
public class LogQueryRequest {

    private final Long startTime;
    private final Long endTime;
    private final Level level;
    private final LogQueryFilter filter;
    private final Integer pageSize;

    /** The last argument is not used. */
    public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter,
                           Integer pageSize, boolean flag) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.level = level;
        this.filter = filter;
        this.pageSize = pageSize;
    }

    /**
     * Reads the log in logDir and answers {"logMessages":[records, newest first], "hasMore":bool,
     * "startTime":newest time returned, "endTime":oldest time returned}.
     */
    public static JSONObject query(String logDir, LogQueryRequest request) throws IOException {
        Path file = Paths.get(logDir, Logger.FILE_NAME);
        List<String> lines = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : List.of();
        JSONArray found = new JSONArray();
        boolean hasMore = false;
        for (int i = lines.size() - 1; i >= 0 && !hasMore; i--) {
            JSONObject record;
            try {
                record = new JSONObject(lines.get(i));
            } catch (RuntimeException e) {
                continue;
            }
            long time = record.optLong("time");
            Level type;
            try {
                type = Level.parse(record.optString("type"));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (type.compareTo(request.level) > 0 || type == Level.OFF
                    || (request.startTime != null && time > request.startTime)
                    || (request.endTime != null && time < request.endTime)
                    || (request.filter != null && !request.filter.accept(record))) {
                continue;
            }
            if (request.pageSize != null && found.length() >= request.pageSize) {
                hasMore = true;
            } else {
                found.put(record);
            }
        }
        JSONObject result = new JSONObject();
        result.put("logMessages", found);
        result.put("hasMore", hasMore);
        if (found.length() > 0) {
            result.put("startTime", found.getJSONObject(0).optLong("time"));
            result.put("endTime", found.getJSONObject(found.length() - 1).optLong("time"));
        }
        return result;
    }
}
