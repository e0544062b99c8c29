package com.esri.arcgis.discovery.persistence;

/** Settings for opening a config persistence; for the file system the connection string is the root folder. */
public class ConfigPersistenceConnection {
    private final String type;
    private String connectionString;
    private String userName;
    private String password;
    private String databaseDriver;

    public ConfigPersistenceConnection(String type) {
        this.type = type;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    /** Kept for the connection; the file system needs no login. */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** Kept for the connection; the file system needs no login. */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Kept for the connection; the file system needs no driver. */
    public void setDatabaseDriver(String databaseDriver) {
        this.databaseDriver = databaseDriver;
    }
}
