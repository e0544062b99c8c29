/*
 * Sends HTTP GET, form POST and multipart file POST requests and returns each successful body as
 * an in-memory stream. It also checks parsed JSON responses for error structures and probes
 * whether a URL answers. Every request method builds a fresh client through createClient, lets
 * applyProxy add proxy settings read from system properties, executes once, and shuts that
 * client's connection manager down in a finally block, so no connection state carries over between
 * calls. Header names, charsets, JSON keys, system property names and message text are all read by
 * index from the strings table, which the static initializer fills completely when the class
 * loads.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP client facility providing GET, POST and file POST requests, JSON
 * response validation and a URL liveness check. A proxy server configured
 * through system properties is supported, with optional user credentials.
 */
public class HttpClient {

    /**
     * Only postFiles reads this value, passing it as the request parameter named by strings[47];
     * get, post and isURLAlive set no such parameter.
     */
    public static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Sends a GET request to the supplied URL with the supplied parameter map.
     *
     * @param url URL to send the get request to.
     * @param parameters map of request parameters to send.
     * @param headers map of headers to send.
     *
     * @return response body using an InputStream object.
     */
    public static InputStream get(String url, Map<String, String> parameters, Map<String, String> headers) {
        // Declared outside the try so the finally block can shut the client down even when
        // createClient or execute throws.
        DefaultHttpClient httpclient = null;
        try {
            httpclient = createClient(url);
            // Each key and value is URL-encoded with the charset named by strings[37] and
            // strings[39] and appended in the map's iteration order. A null value makes
            // URLEncoder.encode throw, and that exception ends up wrapped in the RuntimeException
            // below.
            String queryString = "";
            if (parameters != null) {
                Set<String> parameterKeySet = parameters.keySet();
                for (String newKey : parameterKeySet) {
                    queryString += URLEncoder.encode(newKey, strings[37]) + "" + URLEncoder.encode(parameters.get(newKey), strings[39]) + "";
                }
            }
            url = url + "" + queryString;

            // setHeader replaces any earlier header with the same name. Because applyProxy runs
            // after this loop, its proxy authorization header overrides a caller-supplied header
            // of that name.
            HttpGet httpget = new HttpGet(url);
            if (headers != null) {
                Set<String> hdrKeys = headers.keySet();
                for (String key : hdrKeys) {
                    httpget.setHeader(key, headers.get(key));
                }
            }
            applyProxy(httpclient, httpget);

            HttpResponse response = httpclient.execute(httpget);
            // Only 200 counts as success. For example, a 201 or 204 reaches the throw below even
            // though it is a 2xx status.
            int sc = response.getStatusLine().getStatusCode();
            if (sc == HttpStatus.SC_OK) {
                // The whole body is copied into memory before returning, because the finally block
                // shuts the connection manager down and the live entity stream would no longer be
                // readable afterwards.
                byte[] entityBytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
                return new ByteArrayInputStream(entityBytes);
            }
            // This exception, together with any failure from createClient, proxy setup or execute,
            // is caught below and rethrown unchecked, so callers of get see only RuntimeException.
            throw new Exception(strings[38] + sc + strings[40] + url);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Sends a POST request to the supplied URL with the supplied file map and
     * parameter map.
     *
     * @param url URL to send the post request to.
     * @param filesToPost Map of paramName/filePath pairs
     * @param props a Map of String properties to be posted.
     * @param headers map of headers to send.
     *
     * @return response body using an InputStream object.
     */
    public static InputStream postFiles(String url, Map<String, String> filesToPost, Map<String, String> props, Map<String, String> headers) throws Exception {
        // Unlike get and post, only IOException is wrapped here. A non-200 status, a bad proxy
        // port or a malformed URL escape as the original exception, which is why this method
        // declares throws Exception.
        DefaultHttpClient httpclient = null;
        try {
            // Make sure props is not null.
            if (props == null) {
                props = new HashMap<String, String>();
            }
            // When the caller passes a non-null map that lacks this key, the default entry from
            // strings[46] is written into the caller's own map, so the caller sees it after the
            // call.
            if (!props.containsKey("")) {
                props.put("", strings[46]);
            }

            httpclient = createClient(url);
            HttpPost httppost = new HttpPost(url);
            if (headers != null) {
                Set<String> hdrKeys = headers.keySet();
                for (String key : hdrKeys) {
                    httppost.setHeader(key, headers.get(key));
                }
            }
            // Proxy settings are applied before the parameter and entity are attached. They live
            // on the client and on this request object only, so they never affect other calls.
            applyProxy(httpclient, httppost);
            httppost.getParams().setParameter(strings[47], new Integer(HttpClient.CONNECTION_TIMEOUT));
            // Files are added before string properties. Each file map value is treated as a
            // filesystem path, and the file is only opened when the entity is written during
            // execute. A missing file therefore surfaces there as an IOException, which the catch
            // wraps.
            MultipartEntity reqEntity = new MultipartEntity();
            if (filesToPost != null) {
                Set<String> fileKeys = filesToPost.keySet();
                for (String key : fileKeys) {
                    String value = filesToPost.get(key);
                    reqEntity.addPart(key, new FileBody(new File(value)));
                }
            }
            if (props != null) {
                Set<String> propKeys = props.keySet();
                for (String key : propKeys) {
                    // String parts are always encoded as UTF-8, independent of the charset names
                    // used by get and post.
                    reqEntity.addPart(key, new StringBody(props.get(key), StandardCharsets.UTF_8));
                }
            }
            httppost.setEntity(reqEntity);

            HttpResponse response = httpclient.execute(httppost);
            int sc = response.getStatusLine().getStatusCode();
            // Same success rule and in-memory copy as get: any status other than 200 becomes an
            // exception that carries the status and the URL.
            if (sc == HttpStatus.SC_OK) {
                byte[] entityBytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
                return new ByteArrayInputStream(entityBytes);
            } else {
                throw new Exception(strings[45] + sc + strings[48] + url);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Sends a POST request to the supplied url with the supplied parameter map.
     *
     * @param url URL to send the post request to.
     * @param parameters map of request parameters to send.
     * @param headers map of headers to send.
     *
     * @return response body using an InputStream object.
     */
    public static InputStream post(String url, Map<String, String> parameters, Map<String, String> headers) {
        // Same lifecycle as get: a fresh client, headers, proxy, a single execute, and shutdown in
        // finally.
        DefaultHttpClient httpclient = null;
        try {
            httpclient = createClient(url);
            HttpPost httppost = new HttpPost(url);
            if (headers != null) {
                Set<String> hdrKeys = headers.keySet();
                for (String key : hdrKeys) {
                    httppost.setHeader(key, headers.get(key));
                }
            }
            applyProxy(httpclient, httppost);

            // The form entity is attached only when parameters is non-null. A null map sends a
            // POST with no body, while an empty map sends an empty form body encoded with the
            // charset named by strings[21].
            List<NameValuePair> formparams = new ArrayList<NameValuePair>();
            if (parameters != null) {
                Set<String> parameterKeySet = parameters.keySet();
                for (String newKey : parameterKeySet) {
                    formparams.add(new BasicNameValuePair(newKey, parameters.get(newKey)));
                }
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, strings[21]);
                httppost.setEntity(entity);
            }
            HttpResponse response = httpclient.execute(httppost);
            int sc = response.getStatusLine().getStatusCode();
            // Only 200 returns a body. The body is buffered in memory so it stays readable after
            // the connection manager is shut down.
            if (sc == HttpStatus.SC_OK) {
                byte[] entityBytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
                return new ByteArrayInputStream(entityBytes);
            }
            throw new Exception(strings[20] + sc + strings[22] + url);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Determines if the supplied url is reachable. For one protocol a URL
     * connection is opened directly, otherwise a GET request is executed.
     *
     * @param urlStr URL to check.
     *
     * @return true if the connection or the request succeeds, false otherwise.
     */
    public static boolean isURLAlive(String urlStr) {
        // httpclient stays null on the direct-connection branch, so the finally block skips
        // shutdown there.
        DefaultHttpClient httpclient = null;
        HttpGet head = null;
        try {
            if (urlStr == null) {
                return false;
            }
            // A malformed string makes the URL constructor throw, and the catch turns that into
            // false rather than an exception.
            URL newUrl = new URL(urlStr);
            // For the protocol named by strings[23], reachability means a URLConnection connect
            // succeeds, and no HTTP client or proxy from applyProxy is used. Every other protocol
            // goes through the HTTP client path.
            if (newUrl.getProtocol().toLowerCase().equals(strings[23])) {
                newUrl.openConnection().connect();
                return true;
            }
            head = new HttpGet(urlStr);
            httpclient = createClient(urlStr);
            applyProxy(httpclient, head);
            // Any response counts as alive, whatever its status code. For example, a 404 or 500
            // still returns true, and only a failure to get a response returns false.
            HttpResponse response = httpclient.execute(head);
            response.getEntity();
            return true;
        } catch (Exception ex) {
            // The request is aborted so that a half-open exchange releases its connection before
            // the finally block shuts the manager down.
            if (head != null) {
                head.abort();
            }
            return false;
        } finally {
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * Verifies a response, throwing an exception when it carries an error
     * status, a failed success flag or an error object.
     *
     * @param jsonRespObj JSON object representing a response.
     * @param url The URL that generated the jsonRespObj response.
     * @throws Exception
     */
    public static void assertResponseSuccess(JSONObject jsonRespObj, String url) throws Exception {
        // The first two checks are exclusive. If the key strings[10] is present but its type does
        // not match strings[12], neither throws, and control falls through to the third check.
        if (jsonRespObj.has(strings[10])) {
            String errType = jsonRespObj.getString(strings[5]);
            if (errType.equalsIgnoreCase(strings[12])) {
                // The message starts as the default text strings[11] and is replaced entirely when
                // the array strings[1] exists. Array items are appended back to back with no
                // separator; for example, items "a" and "b" give "ab". An empty array yields an
                // empty message.
                StringBuilder buf = new StringBuilder();
                buf.append(strings[11]);
                JSONArray errList = jsonRespObj.optJSONArray(strings[1]);
                if (errList != null) {
                    buf = new StringBuilder();
                    for (int i = 0; i < errList.length(); i++) {
                        Object item = errList.get(i);
                        buf.append(item);
                    }
                }
                String errMessage = buf.toString();
                throw new Exception(strings[19] + url + strings[8] + errMessage);
            }
        } else if (jsonRespObj.has(strings[6]) && !jsonRespObj.getBoolean(strings[4])) {
            StringBuilder buf = new StringBuilder();
            buf.append(strings[17]);
            JSONArray errList = jsonRespObj.optJSONArray(strings[2]);
            if (errList != null) {
                buf = new StringBuilder();
                for (int i = 0; i < errList.length(); i++) {
                    Object item = errList.get(i);
                    buf.append(item);
                }
            }
            String errMessage = buf.toString();
            throw new Exception(strings[9] + url + strings[13] + errMessage);
        }
        // Runs only when neither earlier branch threw. The error object's two optional strings are
        // joined with a single space, and the result names the URL.
        if (jsonRespObj.has(strings[16])) {
            JSONObject errObject = jsonRespObj.getJSONObject(strings[18]);
            String prefix = errObject.optString(strings[3]);
            String suffix = errObject.optString(strings[7]);
            String errMessage = prefix + " " + suffix;
            if (errMessage == null) {
                errMessage = strings[0];
            }
            throw new Exception(strings[14] + url + strings[15] + errMessage);
        }
    }

    /**
     * Inspects the JSON object to determine if error structure is present. If
     * so an HttpException instance is returned. null otherwise.
     *
     * @param jsonRespObj response object instance.
     *
     * @return HttpException if error present, null otherwise.
     */
    public static HttpException getHttpException(JSONObject jsonRespObj) {
        // Any failure while reading the JSON, including a wrong value type, is swallowed and
        // reported as null. A null return therefore covers both "no error structure" and
        // "unreadable error structure".
        try {
            if (!jsonRespObj.has(strings[24])) {
                return null;
            }
            JSONObject errObject = jsonRespObj.getJSONObject(strings[26]);
            // A code of 0, as optInt yields when the value is absent, makes the method return null
            // even when the error object exists. Callers cannot tell that case apart from a clean
            // response.
            int code = errObject.optInt(strings[27]);
            String message = errObject.optString(strings[28]);
            String details = errObject.optString(strings[29]);
            if (message == null) {
                message = strings[25];
            }
            if (code != 0) {
                // The details string is passed as a one-element array, and the third argument
                // stays null.
                return new HttpException(code, message, null, new String[]{details});
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Proxy configuration is read from system properties on every call, so changing those
     * properties takes effect on the next request without restarting.
     */
    private static void applyProxy(DefaultHttpClient httpclient, HttpRequest reqObj) {
        String proxyHost = System.getProperty(strings[34]);
        String proxyPort = System.getProperty(strings[33]);
        if (proxyHost != null) {
            // Proxy server
            HttpHost proxy = new HttpHost(proxyHost, proxyPort != null ? Integer.parseInt(proxyPort) : -1);
            httpclient.getParams().setParameter(strings[31], proxy);
            String proxyUser = System.getProperty(strings[32]);
            String proxyPwd = System.getProperty(strings[36]);
            if (proxyUser != null) {
                // Credentials are registered for AuthScope.ANY and also sent preemptively as a
                // Base64 header on this request. The header is set after the caller's headers, so
                // it replaces any caller header of the same name.
                httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUser, proxyPwd));
                String proxyAuthSt = Base64.encodeBase64String((proxyUser + "" + proxyPwd).getBytes());
                reqObj.setHeader(strings[35], strings[30] + proxyAuthSt);
            }
        }
    }

    /**
     * Chooses the client type by protocol. The protocol matching strings[43] gets a
     * DefaultHttpClient with the scheme from createScheme, and every other protocol gets a
     * SystemDefaultHttpClient with a browser-compatible hostname verifier. Both register a scheme
     * bound to the URL's port.
     */
    private static DefaultHttpClient createClient(String requestUrl) throws Exception {
        URL aUrl = new URL(requestUrl);
        DefaultHttpClient httpclient = null;
        Scheme scheme = null;
        if (aUrl.getProtocol().equalsIgnoreCase(strings[43])) {
            httpclient = new DefaultHttpClient();
            scheme = createScheme(aUrl);
            httpclient.getConnectionManager().getSchemeRegistry().register(scheme);
        } else {
            try {
                SSLContext ctx = SSLContext.getDefault();
                SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                int port = aUrl.getPort() != -1 ? aUrl.getPort() : aUrl.getDefaultPort();
                scheme = new Scheme(strings[41], port, ssf);
                httpclient = new SystemDefaultHttpClient();
                httpclient.getConnectionManager().getSchemeRegistry().register(scheme);
            } catch (Exception ex) {
                throw ex;
            }
        }
        return httpclient;
    }

    /**
     * Builds the scheme from the JVM default SSLContext and the SSLSocketFactory's own default
     * hostname verifier, on the URL's explicit port or, when none is given, its protocol default.
     */
    private static Scheme createScheme(URL aUrl) throws NoSuchAlgorithmException {
        SSLContext ctx = SSLContext.getDefault();
        SSLSocketFactory ssf = new SSLSocketFactory(ctx);
        int port = aUrl.getPort() != -1 ? aUrl.getPort() : aUrl.getDefaultPort();
        Scheme scheme = new Scheme(strings[44], port, ssf);
        return scheme;
    }

    /**
     * Filled exactly once by the static initializer below with 49 entries, indexes 0 to 48. Every
     * method reads its keys, charsets, property names and messages from it by fixed index, so
     * renumbering entries changes behaviour everywhere they are used.
     */
    private static final String[] strings;

    static {
        // Has one slot for each of the 49 decode steps the state machine below performs.
        String[] table = new String[49];
        int index = 0;
        String encoded = "";
        int state = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int pos = 0;
            // Each character is XORed with a key chosen by its position modulo 5. For example,
            // position 7 gives 7 % 5 = 2 and uses key 60, and position 10 gives 0 and uses key 48.
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 48;
                        break;
                    case 1:
                        key = 117;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 51;
                        break;
                    default:
                        key = 70;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // Interning makes equal decoded texts share one String instance.
            String decoded = new String(chars).intern();
            // The state starts at -1, which hits the default branch and writes slot 0. After that,
            // state k writes slot k + 1 and loads the next encoded text, so the states run
            // strictly in order from -1 to 47.
            switch (state) {
                case 0:
                    table[index] = decoded;
                    encoded = "";
                    state = 1;
                    index = 2;
                    continue;
                case 1:
                    table[index] = decoded;
                    encoded = "";
                    state = 2;
                    index = 3;
                    continue;
                case 2:
                    table[index] = decoded;
                    encoded = "";
                    state = 3;
                    index = 4;
                    continue;
                case 3:
                    table[index] = decoded;
                    encoded = "";
                    state = 4;
                    index = 5;
                    continue;
                case 4:
                    table[index] = decoded;
                    encoded = "";
                    state = 5;
                    index = 6;
                    continue;
                case 5:
                    table[index] = decoded;
                    encoded = "";
                    state = 6;
                    index = 7;
                    continue;
                case 6:
                    table[index] = decoded;
                    encoded = "";
                    state = 7;
                    index = 8;
                    continue;
                case 7:
                    table[index] = decoded;
                    encoded = "";
                    state = 8;
                    index = 9;
                    continue;
                case 8:
                    table[index] = decoded;
                    encoded = "";
                    state = 9;
                    index = 10;
                    continue;
                case 9:
                    table[index] = decoded;
                    encoded = "";
                    state = 10;
                    index = 11;
                    continue;
                case 10:
                    table[index] = decoded;
                    encoded = "";
                    state = 11;
                    index = 12;
                    continue;
                case 11:
                    table[index] = decoded;
                    encoded = "";
                    state = 12;
                    index = 13;
                    continue;
                case 12:
                    table[index] = decoded;
                    encoded = "";
                    state = 13;
                    index = 14;
                    continue;
                case 13:
                    table[index] = decoded;
                    encoded = "";
                    state = 14;
                    index = 15;
                    continue;
                case 14:
                    table[index] = decoded;
                    encoded = "";
                    state = 15;
                    index = 16;
                    continue;
                case 15:
                    table[index] = decoded;
                    encoded = "";
                    state = 16;
                    index = 17;
                    continue;
                case 16:
                    table[index] = decoded;
                    encoded = "";
                    state = 17;
                    index = 18;
                    continue;
                case 17:
                    table[index] = decoded;
                    encoded = "";
                    state = 18;
                    index = 19;
                    continue;
                case 18:
                    table[index] = decoded;
                    encoded = "";
                    state = 19;
                    index = 20;
                    continue;
                case 19:
                    table[index] = decoded;
                    encoded = "";
                    state = 20;
                    index = 21;
                    continue;
                case 20:
                    table[index] = decoded;
                    encoded = "";
                    state = 21;
                    index = 22;
                    continue;
                case 21:
                    table[index] = decoded;
                    encoded = "";
                    state = 22;
                    index = 23;
                    continue;
                case 22:
                    table[index] = decoded;
                    encoded = "";
                    state = 23;
                    index = 24;
                    continue;
                case 23:
                    table[index] = decoded;
                    encoded = "";
                    state = 24;
                    index = 25;
                    continue;
                case 24:
                    table[index] = decoded;
                    encoded = "";
                    state = 25;
                    index = 26;
                    continue;
                case 25:
                    table[index] = decoded;
                    encoded = "";
                    state = 26;
                    index = 27;
                    continue;
                case 26:
                    table[index] = decoded;
                    encoded = "";
                    state = 27;
                    index = 28;
                    continue;
                case 27:
                    table[index] = decoded;
                    encoded = "";
                    state = 28;
                    index = 29;
                    continue;
                case 28:
                    table[index] = decoded;
                    encoded = "";
                    state = 29;
                    index = 30;
                    continue;
                case 29:
                    table[index] = decoded;
                    encoded = "";
                    state = 30;
                    index = 31;
                    continue;
                case 30:
                    table[index] = decoded;
                    encoded = "";
                    state = 31;
                    index = 32;
                    continue;
                case 31:
                    table[index] = decoded;
                    encoded = "";
                    state = 32;
                    index = 33;
                    continue;
                case 32:
                    table[index] = decoded;
                    encoded = "";
                    state = 33;
                    index = 34;
                    continue;
                case 33:
                    table[index] = decoded;
                    encoded = "";
                    state = 34;
                    index = 35;
                    continue;
                case 34:
                    table[index] = decoded;
                    encoded = "";
                    state = 35;
                    index = 36;
                    continue;
                case 35:
                    table[index] = decoded;
                    encoded = "";
                    state = 36;
                    index = 37;
                    continue;
                case 36:
                    table[index] = decoded;
                    encoded = "";
                    state = 37;
                    index = 38;
                    continue;
                case 37:
                    table[index] = decoded;
                    encoded = "";
                    state = 38;
                    index = 39;
                    continue;
                case 38:
                    table[index] = decoded;
                    encoded = "";
                    state = 39;
                    index = 40;
                    continue;
                case 39:
                    table[index] = decoded;
                    encoded = "";
                    state = 40;
                    index = 41;
                    continue;
                case 40:
                    table[index] = decoded;
                    encoded = "";
                    state = 41;
                    index = 42;
                    continue;
                case 41:
                    table[index] = decoded;
                    encoded = "";
                    state = 42;
                    index = 43;
                    continue;
                case 42:
                    table[index] = decoded;
                    encoded = "";
                    state = 43;
                    index = 44;
                    continue;
                case 43:
                    table[index] = decoded;
                    encoded = "";
                    state = 44;
                    index = 45;
                    continue;
                case 44:
                    table[index] = decoded;
                    encoded = "";
                    state = 45;
                    index = 46;
                    continue;
                case 45:
                    table[index] = decoded;
                    encoded = "";
                    state = 46;
                    index = 47;
                    continue;
                case 46:
                    table[index] = decoded;
                    encoded = "";
                    state = 47;
                    index = 48;
                    continue;
                case 47:
                    table[index] = decoded;
                    // State 47 writes the final slot, 48, and leaves the outer loop. This is the
                    // loop's only exit, so the table is complete before it is published.
                    break decode;
                default:
                    // This runs only for the initial state -1. It stores slot 0 and starts the
                    // sequence at state 0 and index 1.
                    table[index] = decoded;
                    encoded = "";
                    state = 0;
                    index = 1;
                    continue;
            }
        }
        // Assigned only after all 49 slots are written, so no method can observe a partly filled
        // table.
        strings = table;
    }
}
