/*
 * Pairs each log code with a message template and fills its {n} placeholders through MessageFormat
 * on request. A filled code is a separate LogCode that reports the filled text as its message but
 * keeps the constant's name as its string form, so the code reads the same in logs whether or not
 * it was filled.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

import java.text.MessageFormat;

/** Log codes of the portal administration, each with its message; {n} marks a parameter. */
public enum AdminLogCode implements LogCode {
    ERROR_STORE_NOT_CONNECTED("The configuration store is not connected."),
    FAILED_TO_INITIALIZE_PERSISTENCE("Could not open the configuration store at {0}: {1}"),
    ENTERPRISE_GROUPS_GET_GROUPS_FOR_USER_PERFORMED("Looked up the enterprise groups of user {0}."),
    ENTERPRISE_GROUPS_GET_USERS_WITHIN_GROUP_PERFORMED("Looked up the users of enterprise group {0}."),
    ENTERPRISE_GROUP_SEARCH_PERFORMED("Searched the enterprise groups with filter {0}."),
    ENTERPRISE_USER_GET_USER_PERFORMED("Looked up enterprise user {0}."),
    ENTERPRISE_USER_SEARCH_PERFORMED("Searched the enterprise users with filter {0}."),
    FAILED_TO_UPDATE_IDENTITY_STORE_ROLE_STORE_ERROR("Could not update the identity store: the group store cannot be reached."),
    FAILED_TO_UPDATE_IDENTITY_STORE_USER_STORE_ERROR("Could not update the identity store: the user store cannot be reached."),
    FAILED_TO_UPDATE_SECURITY_CONFIG("Could not update the security configuration."),
    GROUP_STORE_INIT_FAILED("Could not open the group store."),
    IDENTITY_STORE_UPDATED("The identity store was updated."),
    SECURITY_CONFIG_UPDATED("The security configuration was updated. {0} {1}"),
    TEST_CONN_ROLE_STORE("Testing the connection to the group store."),
    TEST_CONN_USER_STORE("Testing the connection to the user store."),
    TEST_IDENTITY_STORE_PERFORMED("The identity store was tested."),
    TOKEN_CONFIG_UPDATED("The token configuration was updated."),
    USER_STORE_INIT_FAILED("Could not open the user store.");

    /**
     * The raw template; message() on the bare constant returns it with placeholders such as {0}
     * still unfilled.
     */
    private final String message;

    AdminLogCode(String message) {
        this.message = message;
    }

    @Override
    public String message() {
        return message;
    }

    /** Returns this code with its {n} placeholders filled in; its toString stays this constant's name. */
    public LogCode params(Object... params) {
        // Example: FAILED_TO_INITIALIZE_PERSISTENCE.params("/data", "denied") gives "Could not
        // open the configuration store at /data: denied". MessageFormat leaves a placeholder with
        // no matching argument as written and ignores extra arguments.
        return new Filled(this, MessageFormat.format(message, params));
    }

    /**
     * Holds the constant and the text already formatted, so formatting happens once, when params
     * is called.
     */
    private record Filled(AdminLogCode code, String text) implements LogCode {
        @Override
        public String message() {
            return text;
        }

        @Override
        public String toString() {
            return code.name();
        }
    }
}
