/*
 * Finds an Active Directory domain controller through native methods in a platform library and
 * turns its address into an LDAP URL that ends with a value read from the directory's base entry.
 * initialize must run before any native method, because it loads the library from the server or
 * portal home directory, chosen by mode. getDCInfo gathers the native values and calls
 * getDCLdapURL, which tries SSL first and then plain LDAP through buildLdapUrl. buildLdapUrl
 * shares a failed-URL expiring cache owned by ActiveDirectoryIdentityStore, so a URL that recently
 * failed to connect is rejected without a new connection.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore;
import com.esri.arcgis.discovery.admin.util.AcceptAllSSLSocketFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.portal.util.Args;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.exception.ExceptionUtils;

public class DCUtil {


    /**
     * The constant DEFAULT_NAMING_CONTEXT.
     */
    public final static String DEFAULT_NAMING_CONTEXT = "";


    /**
     * The Server.
     */
    public final static String SERVER = "";

    /**
     * The Portal.
     */
    public final static String PORTAL = "";

    /**
     * The AGSServer.
     */
    public final static String AGSSERVER = "";

    /**
     * The AGSPortal.
     */
    public final static String AGSPORTAL = "";


    /**
     * Do SSL Verification
     */
    private static boolean sslVerificationEnabled = !"false".equalsIgnoreCase(AdminProperties.get(""));


    /**
     * Logger
     */
    private static Logger logger;

    static {
        // buildLdapUrl takes the logger as a parameter and checks it for null, so it does not rely
        // on this field alone.
        logger = LoggerFactory.getPortalAdminLogger();
    }


    /**
     * A null mode takes the server branch in initialize(String).
     */
    public static void initialize() {
        initialize(null);
    }


    public static void initialize(String appMode) {
        try {
            String libraryPath = null;
            // The property value is lower-cased so the platform check below ignores case.
            String osName = StringUtil.normalize(System.getProperty(""),
                    StringUtil.NormalizationType.LOWER);

            // On any other platform it returns without loading anything, and the native methods
            // stay unbound.
            if (!osName.contains(""))
                return;

            // A null or matching mode loads from the server home directory and a second mode loads
            // from the portal home directory; any other mode leaves libraryPath null for the load
            // call.
            if (appMode == null || appMode.equalsIgnoreCase("")) {
                libraryPath = getArcGISServerHomeDir() + "" + File.separator + "";
            } else if (appMode.equalsIgnoreCase("")) {
                libraryPath = getArcGISPortalHomeDir() + "" + File.separator + "" +
                        File.separator + "";
            }

            System.out.println("" + libraryPath);
            System.load(libraryPath);
        } catch (Throwable th) {
            // A throwable whose message contains the marker text is swallowed; every other one,
            // including one with a null message, is wrapped as DC_LIB_LOAD_ERROR.
            if (th.getMessage() == null || !th.getMessage().contains(""))
                throw new RuntimeException(AgsadminLogCode.DC_LIB_LOAD_ERROR.message(), th);
        }
    }


    /**
     * Its result may carry a prefix, which getDomainControllerAddress strips.
     */
    private static native String getAddressOfDomain(String domainName);


    /**
     * These native methods work only after initialize has loaded the library.
     */
    public static native String getDCName();


    public static native String getDNAddress();


    public static native String getDCSiteName();


    public static native String getDCForestName();


    public static DCInfo getDCInfo() throws Exception {
        DCInfo dcInfo = new DCInfo();
        dcInfo.name = getDCName();
        // Part of the native address is removed before it is stored and passed on to build the
        // LDAP URL.
        dcInfo.address = getDNAddress().replace("", "");

        dcInfo.siteName = getDCSiteName();
        dcInfo.forestName = getDCForestName();
        // Passing false lets the lookup fall back to plain LDAP when SSL fails.
        dcInfo.ldapURL = getDCLdapURL(dcInfo.address, false);

        return dcInfo;
    }


    /**
     * Returns null for a null or empty native result; when the prefix matches, the first two
     * characters are dropped.
     */
    public static String getDomainControllerAddress(String domainName) throws Exception {
        String address = getAddressOfDomain(domainName);
        if (address != null && !address.isEmpty()) {
            if (address.startsWith(""))
                return address.substring(2);
            else
                return address;
        } else
            return null;
    }


    /**
     * Tries each trimmed address in order and stops at the first non-null URL, keeping only the
     * latest exception; for [a, b, c], if a throws and b succeeds, b's URL is returned and a's
     * error is dropped, and if all three throw, c's exception is thrown. A null entry fails on
     * trim inside the try and counts as a failure, and an empty list returns null.
     */
    public static String getDCLdapURL(List<String> dcAddresses, boolean sslOnly) throws Exception {
        Args.checkForNull(dcAddresses);
        String ldapURL = null;
        Exception thrown = null;
        for (String dcAddr : dcAddresses) {
            try {
                ldapURL = getDCLdapURL(dcAddr.trim(), sslOnly);
                if (ldapURL != null) {
                    break;
                }
            } catch (Exception ex) {
                thrown = ex;
            }
        }
        if (ldapURL == null && thrown != null) {
            throw thrown;
        }
        if (ldapURL != null) {
            return ldapURL;
        }
        return null;
    }

    /**
     * A null address is rejected before any connection is tried; the base env entries are copied
     * in buildLdapUrl, so the SSL and plain attempts do not share additions.
     */
    public static String getDCLdapURL(String address, boolean sslOnly) throws Exception {
        if (address == null) {
            throw new NullPointerException("");
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put("", "");
        env.put("", "");

        // With sslOnly set, an SSL failure reaches the caller and there is no plain attempt.
        if (sslOnly) return buildLdapUrl(address, env, true, logger);

        // Any SSL failure, including a cached one, falls through to the plain connection below.
        try {
            return buildLdapUrl(address, env, true, logger);
        } catch (Exception e) {
            // fall back to a non-SSL connection
        }

        return buildLdapUrl(address, env, false, logger);
    }


    private static String buildLdapUrl(String address, Hashtable<String, String> env, boolean shouldUseSSL, Logger logger) throws Exception {
        // Copying the table keeps this attempt's URL and socket factory out of the caller's table
        // and out of the next attempt.
        env = new Hashtable<>(env);
        String ldapURL;

        if (shouldUseSSL) {
            ldapURL = "" + address + "";
            env.put("", ldapURL);

            // When the admin property disables verification, the AcceptAllSSLSocketFactory class
            // is put into the environment by its canonical name.
            if (!sslVerificationEnabled) {
                env.put("", AcceptAllSSLSocketFactory.class.getCanonicalName());
            }
        } else {
            ldapURL = "" + address + "";
            env.put("", ldapURL);
        }

        Exception cachedEx = null;
        // The cache key comes from the URL; a hit rethrows the stored exception without
        // connecting, until the entry expires.
        boolean isIPCached = ActiveDirectoryIdentityStore.getFailedIPsExpiringCache()
                .containsKey(ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(ldapURL));
        if (isIPCached) {
            cachedEx = (Exception) ActiveDirectoryIdentityStore.getFailedIPsExpiringCache()
                    .get(ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(ldapURL));
            throw cachedEx;
        }
        DirContext defCtx = null;
        NamingEnumeration<SearchResult> results = null;
        String dcLdapURL = null;
        try {
            // The connection opens through LdapContextCallable and its wait is bounded by the
            // configured timeout; a non-numeric timeout throws NumberFormatException, which the
            // catch below handles.
            defCtx = ActiveDirectoryIdentityStore.getLdapContextWithTimeout(new LdapContextCallable(env),
                    Long.parseLong(ActiveDirectoryIdentityStore.adLdapConnectionTimeoutInMillis));
            SearchControls ctls = new SearchControls();
            // OBJECT_SCOPE reads only the base entry itself, so at most one result is expected.
            ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
            results = defCtx.search("", "", ctls);
            if (results.hasMoreElements()) {
                SearchResult sr = results.next();
                Attributes attrs = sr.getAttributes();
                if (attrs == null)
                    throw new Exception(AgsadminLogCode.DC_LOOKUP_FAILED.message());

                Attribute attr = attrs.get("");
                if (attr == null)
                    throw new Exception(AgsadminLogCode.DC_ATTR_LOOKUP_FAIL.params(
                            "").message());

                // The first value of the attribute is appended to the connection URL to form the
                // returned URL.
                String dns = (String) attr.get(0);
                results.close();
                dcLdapURL = ldapURL + "" + dns;
            } else {
                throw new Exception("" + ldapURL + "");
            }

        } catch (Exception ex) {
            if (logger != null) {
                logger.debug(ex);
            }
            // Only a failure whose cause is a CommunicationException is cached, which makes later
            // lookups of this URL fail fast; other failures are rethrown without caching.
            if (ex.getCause() instanceof CommunicationException) {
                ActiveDirectoryIdentityStore.getFailedIPsExpiringCache()
                        .put(ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(ldapURL), ex);
                if (logger != null) {
                    logger.log(Level.WARNING,
                            AgsadminLogCode.AD_LDAP_BAD_IP_DURING_CONNECT.params(
                                    ActiveDirectoryIdentityStore.getFailedIPsExpiringCacheKey(ldapURL),
                                    ExceptionUtils.getRootCauseMessage(ex),
                                    ActiveDirectoryIdentityStore.getFailedIPsExpiringCache().keySet()),
                            new String[0]);
                }
            }
            throw ex;
        } finally {
            // Runs on success and failure alike, so the context and results are closed on every
            // path.
            if (results != null) {
                results.close();
            }
            if (defCtx != null) {
                defCtx.close();
            }
        }
        return dcLdapURL;
    }


    /**
     * Reads the system property first and falls back to a case-insensitive environment lookup;
     * returns null when neither is set, and otherwise makes sure the path ends with
     * File.separator.
     */
    public static String getArcGISPortalHomeDir() throws Exception {
        String envName = "", homeDir = null;
        if (System.getProperty("") != null) {
            homeDir = System.getProperty("");
        }
        if (homeDir == null) {
            Map<String, String> org_env_map = System.getenv();
            Set<String> env_keys = org_env_map.keySet();
            // the last case-insensitive match wins
            for (String env_key_name : env_keys) {
                if (env_key_name.equalsIgnoreCase(envName)) {
                    homeDir = org_env_map.get(env_key_name);
                }
            }
        }
        if (homeDir == null || homeDir.endsWith(File.separator)) {
            return homeDir;
        } else {
            homeDir = homeDir + File.separator;
        }
        return homeDir;
    }


    /**
     * Uses the same lookup and trailing-separator rule as getArcGISPortalHomeDir, with its own
     * property and variable.
     */
    public static String getArcGISServerHomeDir() throws Exception {
        String envName = "", homeDir = null;
        if (System.getProperty("") != null) {
            homeDir = System.getProperty("");
        }
        if (homeDir == null) {
            Map<String, String> org_env_map = System.getenv();
            Set<String> env_keys = org_env_map.keySet();
            // the last case-insensitive match wins
            for (String env_key_name : env_keys) {
                if (env_key_name.equalsIgnoreCase(envName)) {
                    homeDir = org_env_map.get(env_key_name);
                }
            }
        }
        if (homeDir == null || homeDir.endsWith(File.separator)) {
            return homeDir;
        } else {
            homeDir = homeDir + File.separator;
        }
        return homeDir;
    }


    /**
     * Prints the native fields of getDCInfo but not its LDAP URL.
     */
    public static void main(String[] args) throws Exception {
        DCInfo dcInfo = getDCInfo();

        System.out.println(dcInfo.name);
        System.out.println(dcInfo.address);
        System.out.println(dcInfo.forestName);
        System.out.println(dcInfo.siteName);
    }

}
