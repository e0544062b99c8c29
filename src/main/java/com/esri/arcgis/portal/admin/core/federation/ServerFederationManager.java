/*
 * Federates servers with the portal and keeps their records, with the administrator account and
 * its password encrypted, as {"servers": [...]} in a file under the config folder. Each read goes
 * back to the file and each write replaces the whole file. Federating and updating first reach the
 * server through ServerClient and store nothing when that call throws. All file reads and writes
 * run under this object's lock, while the network calls of federateServer and validateServer run
 * outside it.
 */
package com.esri.arcgis.portal.admin.core.federation;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.client.ServerClient;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.commons.web.rest.HttpException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

/**
 * Federates servers with the portal through ServerClient and keeps them, with the
 * administrator account given (password encrypted), in config/federated-servers.json.
 */
public class ServerFederationManager {

    private static final String FILE_NAME = "federated-servers.json";

    /**
     * Encrypts passwords before they are stored and decrypts them in token when a new token is
     * needed.
     */
    private final Cryptographer cryptographer = new Cryptographer();

    public synchronized Server[] getRegisteredServers() {
        JSONArray stored = read();
        // Each Server wraps an object of this freshly read array, so changing it alters nothing on
        // disk until write is called.
        Server[] servers = new Server[stored.length()];
        for (int i = 0; i < servers.length; i++) {
            servers[i] = new Server(stored.getJSONObject(i));
        }
        return servers;
    }

    /** The server with this id, or null. */
    public Server getServer(String id) {
        for (Server server : getRegisteredServers()) {
            // Servers are matched by exact, case-sensitive id; a null id matches none.
            if (server.getId().equals(id)) {
                return server;
            }
        }
        return null;
    }

    /** Federates the server once its administration gives a token for the account and its URL answers. */
    public Server federateServer(String url, String adminUrl, String username, String password) throws Exception {
        String[][] required = {{"url", url}, {"adminUrl", adminUrl}, {"username", username}, {"password", password}};
        for (String[] field : required) {
            // Blank values are refused before any network call, so a missing password never
            // reaches the server.
            if (field[1] == null || field[1].trim().isEmpty()) {
                throw new HttpException("'" + field[0] + "' is required to federate a server.");
            }
        }
        ServerClient client = new ServerClient();
        // A failing token request or URL check throws here, before anything is stored.
        client.generateToken(adminUrl, username, password);
        client.getServerRestInfo(url);
        JSONObject json = new JSONObject();
        // A random 32-character hex id; federating the same URL again adds a second entry with
        // another id.
        json.put("id", UUID.randomUUID().toString().replace("-", ""));
        json.put("url", url);
        json.put("adminUrl", adminUrl);
        json.put("username", username);
        json.put("password", cryptographer.encrypt(password));
        json.put("serverRole", ServerRole.FEDERATED_SERVER.toString());
        json.put("isHosted", false);
        json.put("serverFunction", "");
        // Only the file update is locked, so the network calls above don't block other callers.
        synchronized (this) {
            write(read().put(json));
        }
        return new Server(json);
    }

    /** Each server's validation, under its id. */
    public JSONObject validateAllServers() {
        JSONArray results = new JSONArray();
        for (Server server : getRegisteredServers()) {
            results.put(validateServer(server).put("id", server.getId()));
        }
        JSONObject json = new JSONObject();
        json.put("servers", results);
        return json;
    }

    /** Success when the server still gives a token for its account and its URL answers; its error otherwise. */
    public JSONObject validateServer(Server server) {
        try {
            // Asks for a fresh token with the stored account, so a password changed on the server
            // shows up as an error.
            token(server);
            new ServerClient().getServerRestInfo(server.getJSON().getString("url"));
            return AdminMacros.createOperationSuccessObject();
        } catch (Exception e) {
            // Errors that carry no HTTP code are reported as 500.
            int code = e instanceof HttpException ? ((HttpException) e).getErrorCode() : 500;
            return AdminMacros.createJSONErrorObject(e.getMessage(), code, null);
        }
    }

    /** Tells the server its role and function, then keeps the new values. */
    public synchronized void updateFederatedServer(Server server, String isHosted, String serverRole, String serverFunction)
            throws Exception {
        JSONObject json = server.getJSON();
        String roleName = serverRole != null ? serverRole : json.getString("serverRole");
        ServerRole role;
        try {
            // valueOf is case-sensitive: "HOSTING_SERVER" is accepted, "hosting_server" is
            // refused.
            role = ServerRole.valueOf(roleName);
        } catch (IllegalArgumentException e) {
            throw new HttpException("'serverRole' must be one of " + Arrays.toString(ServerRole.values()) + ".");
        }
        // The server is told first; if this throws, the stored record keeps its old values.
        new ServerClient().changeServerRole(role, serverFunction, json.getString("adminUrl"), token(server));
        json.put("serverRole", role.toString());
        if (isHosted != null) {
            // parseBoolean gives true only for "true" in any letter case; any other value stores
            // false.
            json.put("isHosted", Boolean.parseBoolean(isHosted));
        }
        if (serverFunction != null) {
            json.put("serverFunction", serverFunction);
        }
        // Drops the stored entry with this id and appends the updated one, so it moves to the end
        // of the list.
        write(without(server.getId()).put(json));
    }

    public synchronized void unfederateServer(Server server) {
        // Removes only the stored record; the server itself is not contacted.
        write(without(server.getId()));
    }

    private AccessInfo token(Server server) throws Exception {
        JSONObject json = server.getJSON();
        return new ServerClient().generateToken(json.getString("adminUrl"), json.getString("username"),
                cryptographer.decrypt(json.getString("password")));
    }

    private JSONArray without(String id) {
        JSONArray stored = read();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            if (!stored.getJSONObject(i).getString("id").equals(id)) {
                kept.put(stored.getJSONObject(i));
            }
        }
        return kept;
    }

    private static File file() {
        return new File(PathFinder.getConfigDir(), FILE_NAME);
    }

    private static JSONArray read() {
        try {
            if (!file().exists()) {
                return new JSONArray();
            }
            // Unreadable JSON or a missing "servers" key is rethrown as an unchecked
            // PortalException.
            return new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8)).getJSONArray("servers");
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    private static void write(org.json.JSONArray servers) {
        try {
            // Creates the config folder on first write; the whole file is then rewritten, indented
            // by two spaces.
            file().getParentFile().mkdirs();
            Files.write(file().toPath(), new JSONObject().put("servers", servers).toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }
}
