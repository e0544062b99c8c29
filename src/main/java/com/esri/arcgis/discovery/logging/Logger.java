package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Writes log records, one JSON object per line, to FILE_NAME in the log folder of the current
 * LoggerFactory settings. Fields: time (millis), type (level), code, message, source, user.
 */
public class Logger {

    /** Name of the log file inside the log folder. */
    public static final String FILE_NAME = "portal-admin.log";

    private final String source;

    Logger(String source) {
        this.source = source;
    }

    /** Logs the code's message; non-blank params are appended to it. */
    public void log(Level level, LogCode code, String... params) {
        StringBuilder message = new StringBuilder(String.valueOf(code.message()));
        if (params != null) {
            for (String p : params) {
                if (p != null && !p.isBlank()) {
                    message.append(' ').append(p.trim());
                }
            }
        }
        write(level, String.valueOf(code), message.toString());
    }

    public void debug(String message) {
        write(Level.DEBUG, "", message);
    }

    public void debug(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        write(Level.DEBUG, "", trace.toString());
    }

    private void write(Level level, String code, String message) {
        try {
            LogConfig config = LoggerFactory.getLogConfig();
            Level max = config.getLogLevel() == null ? Level.WARNING : config.getLogLevel();
            if (level == null || level == Level.OFF || level.compareTo(max) > 0) {
                return;
            }
            String user = UserContext.getUserName();
            JSONObject record = new JSONObject();
            record.put("time", System.currentTimeMillis());
            record.put("type", level.name());
            record.put("code", code);
            record.put("message", message == null ? "" : message);
            record.put("source", source);
            record.put("user", user == null ? "" : user);
            Path file = Paths.get(config.getLogDir(), FILE_NAME);
            synchronized (Logger.class) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, record + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException | RuntimeException e) {
            // logging must never break the caller
        }
    }
}
