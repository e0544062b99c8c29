package com.esri.arcgis.discovery.logging;

/** Holds the name of the user the current thread works for, so log records can name them. */
public class UserContext {

    private static final ThreadLocal<String> USER = new ThreadLocal<>();

    public static void setUserName(String userName) {
        USER.set(userName);
    }

    public static String getUserName() {
        return USER.get();
    }
}
