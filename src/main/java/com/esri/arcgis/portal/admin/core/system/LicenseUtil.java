/*
 * Decides whether the portal is licensed by building license info from a License object and a
 * keycodes file, and keeps that info in static state shared by every caller. At class load a
 * daemon scheduler calls reloadLicenseInfo at once and then every refreshIntervalMillis; the
 * public getters either reuse the cache or force a reload. A reload reads the license again only
 * when nothing is cached or the keycodes file's modification time has moved forward. Otherwise it
 * only recounts registered users per level through the sharing API. The methods that rebuild or
 * recount the cache are synchronized on the class, so the scheduled refresh and request threads
 * take turns on those updates.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.User;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.license.License;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class LicenseUtil {

    /**
     * Values decoded at class load and used by position: [8] is the date pattern, [6] and [7] are
     * compared with expiration strings, [1] is a system property name, [2] is a substring looked
     * for in that property, [3] and [4] are environment variable names, and [0] and [5] are path
     * parts.
     */
    private static final String[] strings;
    private static final String logPrefix;
    private static final ThreadFactory daemonThreadFactory;
    private static final ScheduledExecutorService scheduler;
    /**
     * Path of the keycodes file, set in the static block; every reload checks that it exists and
     * reads its modification time.
     */
    private static Path licenseFilePath;
    /**
     * Used as a feature's expiration whenever the license reports the sentinel value strings[6] or
     * strings[7] instead of a millisecond count.
     */
    private static Date defaultExpirationDate;
    /**
     * Last built license info, read and replaced by the scheduler thread and by request threads;
     * it is set to null when the keycodes file is missing or unreadable.
     */
    private static LicenseInfo cachedLicenseInfo;
    private static Logger logger;
    private static long refreshIntervalMillis;
    /**
     * Modification time of the keycodes file when it was last loaded; while null, the next reload
     * or file check reads the file whatever its time.
     */
    private static FileTime licenseFileModifiedTime;

    static {
        strings = new String[] {
                xorDecodeToString(xorDecodeToChars("")),
                xorDecodeToString(xorDecodeToChars("")),
                xorDecodeToString(xorDecodeToChars("")),
                xorDecodeToString(xorDecodeToChars("")),
                xorDecodeToString(xorDecodeToChars("")),
                xorDecodeToString(xorDecodeToChars("")),
                xorDecodeToString(xorDecodeToChars("")),
                xorDecodeToString(xorDecodeToChars("")),
                xorDecodeToString(xorDecodeToChars("")) };
        logPrefix = xorDecodeToString(xorDecodeToChars(""));
        daemonThreadFactory = ConfigUtil.getDaemonThreadFactory();
        // A single daemon thread runs the periodic refresh, so the scheduler does not keep the JVM
        // alive.
        scheduler = Executors.newScheduledThreadPool(1, daemonThreadFactory);
        licenseFilePath = null;
        defaultExpirationDate = null;
        cachedLicenseInfo = null;
        logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
        refreshIntervalMillis = 30000;
        licenseFileModifiedTime = null;
        // Any failure here is only logged, and then the refresh task is never scheduled.
        try {
            // The date pattern is parsed with Locale.US, so month or day names in the default date
            // are read the same on every host locale.
            SimpleDateFormat sdf = new SimpleDateFormat(strings[8], Locale.US);
            defaultExpirationDate = sdf.parse(xorDecodeToString(xorDecodeToChars("")));
            String keyCodesProperty = AdminProperties.get(xorDecodeToString(xorDecodeToChars("")));
            licenseFilePath = Paths.get(ConfigUtil.getKeyCodesDir(keyCodesProperty) + File.separator + xorDecodeToString(xorDecodeToChars("")));
            scheduler.scheduleAtFixedRate(new Runnable() {
                // Log prefix for refresh failures, decoded with its own five-character key in the
                // same way as xorDecodeToString.
                private static final String prefix;

                static {
                    // this class decodes its own string with a separate key
                    char[] keyChars = new char[] { (char) 97, (char) 123, (char) 109, (char) 56, (char) 5 };
                    char[] dataChars = "".toCharArray();
                    for (int i = 0; i < dataChars.length; i++) {
                        dataChars[i] ^= keyChars[i % keyChars.length];
                    }
                    prefix = new String(dataChars).intern();
                }

                @Override
                public void run() {
                    // Exceptions are caught so that one failed refresh, such as a missing keycodes
                    // file, is only logged; an uncaught exception from scheduleAtFixedRate's task
                    // would cancel every later run.
                    try {
                        reloadLicenseInfo();
                    } catch (Exception e) {
                        logger.debug(prefix + e.getLocalizedMessage());
                    }
                }
            }, 0, refreshIntervalMillis, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            logger.debug(ex.getLocalizedMessage());
        }
    }

    /**
     * Check if the portal license is valid
     * @return true if the portal license is valid. Otherwise, false.
     */
    public static boolean isLicensed() {
        return LicenseUtil.isLicensed(false);
    }

    /**
     * Check if the portal license is valid
     * @param forceRefresh whether it should fetch the license info from license file again.
     * @return true if the portal license is valid. Otherwise, false.
     */
    public static boolean isLicensed(boolean forceRefresh) {
        // Even without forceRefresh, a cached license that is invalid is re-read, so an unlicensed
        // portal goes back to the file and the sharing API on every call.
        if (forceRefresh) {
            cachedLicenseInfo = LicenseUtil.reloadLicenseInfo();
        } else {
            cachedLicenseInfo = loadLicenseInfoIfNeeded();
        }
        return cachedLicenseInfo.isValid();
    }

    /**
     * Get license info, reloading it from the license file if that file changed.
     * @return license info
     */
    public static LicenseInfo getLicenseInfo() {
        // Unlike the one-argument form, this always goes through reloadLicenseInfo, which recounts
        // users even when the file has not changed.
        return LicenseUtil.reloadLicenseInfo();
    }

    /**
     * Get license info from license file.
     * @param forceRefresh whether it should fetch the license info from license file again.
     * @return license info
     */
    public static LicenseInfo getLicenseInfo(boolean forceRefresh) {
        if (forceRefresh) {
            return LicenseUtil.reloadLicenseInfo();
        } else {
            return loadLicenseInfoIfNeeded();
        }
    }

    /**
     * Get license info from license file.
     * @param forceCheckKeycodesFile indicates if it should fetch the license info from license file again.
     * @param forceCheckCurrentLicensedUsersInfo indicates if it should count registered users from portal sharing api again.
     * @return license info
     */
    public static LicenseInfo getLicenseInfo(boolean forceCheckKeycodesFile, boolean forceCheckCurrentLicensedUsersInfo) {
        // Order matters: a usable cache is ensured first, then the keycodes file is checked for
        // changes, and the user counts are recounted last so that they apply to the newest
        // features.
        LicenseInfo licenseInfo = loadLicenseInfoIfNeeded();
        if (forceCheckKeycodesFile) {
            licenseInfo = reloadKeycodesFileIfChanged();
        }

        if (forceCheckCurrentLicensedUsersInfo) {
            licenseInfo = refreshLicensedUserCounts();
        }
        return licenseInfo;
    }

    /**
     * Get cached license info if it exists in memory and is still valid. Otherwise reload the license info from the keycodes file.
     * @return license info
     */
    private static LicenseInfo loadLicenseInfoIfNeeded() {
        // Only a valid cached license is reused; an invalid one is rebuilt, in case the license
        // has since been renewed.
        if (cachedLicenseInfo != null && cachedLicenseInfo.isValid()) {
            return cachedLicenseInfo;
        }
        return LicenseUtil.reloadLicenseInfo();
    }

    /**
     * Reload portal license info from the keycodes file if it changed. Otherwise refresh current registered user counts for each license level
     * @return license info.
     */
    private static synchronized LicenseInfo reloadLicenseInfo() {
        // A missing file clears the cache before throwing, so later callers cannot go on using a
        // license that is no longer on disk.
        if (!Files.exists(licenseFilePath)) {
            cachedLicenseInfo = null;
            logger.log(Level.SEVERE, AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE, new String[0]);
            throw new PortalException(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE);
        }

        try {
            FileTime latestLicenseFileModifiedTime = Files.getLastModifiedTime(licenseFilePath);
            // Example: the file was loaded with time T1 and is then rewritten with T2 > T1, so
            // compareTo is positive and the license is rebuilt. An equal or older time, such as a
            // restored older copy, only refreshes the counts.
            if (cachedLicenseInfo == null || licenseFileModifiedTime == null || latestLicenseFileModifiedTime.compareTo(licenseFileModifiedTime) > 0) {
                cachedLicenseInfo = loadLicenseInfoFromKeycodes();
                licenseFileModifiedTime = latestLicenseFileModifiedTime;
            } else {
                // refreshLicensedUserCounts stores its result in cachedLicenseInfo itself, so the
                // return below gives the recounted info.
                refreshLicensedUserCounts();
            }
        } catch (IOException e) {
            cachedLicenseInfo = null;
            throw new PortalException(e.getLocalizedMessage(), e);
        }

        return cachedLicenseInfo;
    }

    /**
     * Refresh licensed user counts for each license level
     * @return license info
     */
    private static synchronized LicenseInfo refreshLicensedUserCounts() {
        LicenseInfo licenseInfo = null;
        // An empty cache is filled first through loadLicenseInfoIfNeeded, which re-enters the
        // class lock this synchronized method already holds.
        if (cachedLicenseInfo == null) {
            licenseInfo = loadLicenseInfoIfNeeded();
        } else {
            licenseInfo = cachedLicenseInfo;
        }

        cachedLicenseInfo = updateRegisteredUserCounts(licenseInfo);
        return cachedLicenseInfo;
    }

    /**
     * Check if the keycodes file is changed. If license file changed, reload. Otherwise do nothing.
     * @return license info
     */
    private static synchronized LicenseInfo reloadKeycodesFileIfChanged() {
        // If this call rebuilds the cache, it also records the current file time, so the check
        // below finds no change and the merge is skipped.
        LicenseInfo localLicenseInfo = loadLicenseInfoIfNeeded();
        if (!Files.exists(licenseFilePath)) {
            logger.log(Level.SEVERE, AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE, new String[0]);
            throw new PortalException(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE);
        }

        try {
            FileTime latestLicenseFileModifiedTime = Files.getLastModifiedTime(licenseFilePath);
            // Unlike reloadLicenseInfo, a change updates the existing info object in place through
            // mergeLicenseFeatures instead of replacing it.
            if (licenseFileModifiedTime == null || latestLicenseFileModifiedTime.compareTo(licenseFileModifiedTime) > 0) {
                localLicenseInfo = mergeLicenseFeatures(localLicenseInfo);
                licenseFileModifiedTime = latestLicenseFileModifiedTime;
            }
        } catch (IOException e) {
            throw new PortalException(e.getLocalizedMessage(), e);
        }

        cachedLicenseInfo = localLicenseInfo;
        return cachedLicenseInfo;
    }

    /**
     * Replace the features of the given license info with the ones read from the license.
     * @param currentLicenseInfo license info to update
     * @return the updated license info
     */
    private static LicenseInfo mergeLicenseFeatures(LicenseInfo currentLicenseInfo) {
        // The rebuilt info has every current-user count set to -1, so after the merge the counts
        // of the levels that were merged read -1 until updateRegisteredUserCounts runs again.
        LicenseInfo esriKeylicenseInfo = buildLicenseInfoFromLicense();
        List<LicenseInfo.Feature> features = currentLicenseInfo.getFeatures();
        for (LicenseInfo.Feature feature : features) {
            LicenseInfo.LicenseLevel level = feature.getLevel();
            // Features whose code maps to neither level have a null level and are left as they
            // are.
            if (level != null) {
                LicenseInfo.Feature esriKeyfeature = esriKeylicenseInfo.getFeatureByLevel(level);
                currentLicenseInfo.addFeature(esriKeyfeature.getLicenseInfoFeature(), esriKeyfeature.getLicensedUserInfoFeature());
            }
        }

        // The maximum user count and the validity are always taken from the newly read license,
        // even for levels that the current info did not hold.
        currentLicenseInfo.setMaxRegisteredUsers(esriKeylicenseInfo.getMaxRegisteredUsers());
        currentLicenseInfo.setValid(esriKeylicenseInfo.isValid());

        return currentLicenseInfo;
    }

    /**
     * Count the registered users from portal using sharing api.
     * @param licenseInfo license info to update
     * @return the updated license info
     */
    private static LicenseInfo updateRegisteredUserCounts(LicenseInfo licenseInfo) {
        // Only positive per-level counts are summed. Example: 3 level-1 users and 0 level-2 users
        // give 3. If every count is zero or unknown, setCurrentRegisteredUsers is not called and
        // the previous total stays.
        int totalUserCount = 0;
        if (licenseInfo != null) {
            List<LicenseInfo.Feature> features = licenseInfo.getFeatures();
            for (LicenseInfo.Feature feature : features) {
                LicenseInfo.LicenseLevel level = feature.getLevel();
                LicenseInfoFeature esriKeyfeature = feature.getLicenseInfoFeature();
                if (level != null && esriKeyfeature != null) {
                    LicensedUserInfoFeature licensedUserInfoFeature = getLicensedUserInfoFeature(level);
                    // A null result, when the sharing client could not be made or the level has no
                    // user level, keeps the feature's existing user info.
                    if (licensedUserInfoFeature != null) {
                        licenseInfo.addFeature(esriKeyfeature, licensedUserInfoFeature);
                        int userCount = licensedUserInfoFeature.getCurrentRegisteredUsers();
                        if (userCount > 0) {
                            totalUserCount += userCount;
                        }
                    }
                }
            }

            if (totalUserCount > 0) {
                licenseInfo.setCurrentRegisteredUsers(totalUserCount);
            }
        }
        return licenseInfo;
    }

    /**
     * Get user count for a specified license level
     * @param level the license level
     * @return LicensedUserInfoFeature
     */
    private static LicensedUserInfoFeature getLicensedUserInfoFeature(LicenseInfo.LicenseLevel level) {
        LicensedUserInfoFeature licensedUserInfoFeature = null;
        User.UserLevel userLevel = toUserLevel(level);
        if (userLevel != null) {
            // -1 means no count was obtained, and then null is returned instead of a feature with
            // a negative count.
            int userCount = -1;
            // A new client is created for each level, so one refresh opens the config store once
            // per licensed level.
            SharingAPIClient sharingApiClient = createSharingAPIClient();
            if (sharingApiClient != null && userLevel != null) {
                userCount = sharingApiClient.getUsersCountInLevel(userLevel.getValue());
            }

            if (userCount >= 0) {
                licensedUserInfoFeature = new LicensedUserInfoFeature();
                licensedUserInfoFeature.setCurrentRegisteredUsers(userCount);
                licensedUserInfoFeature.setLevel(level);
            }
        }
        return licensedUserInfoFeature;
    }

    /**
     * Build license info with status from keycodes and user count in each level siting in local portal.
     * @return license info
     */
    private static LicenseInfo loadLicenseInfoFromKeycodes() {
        LicenseInfo localLicenseInfo = buildLicenseInfoFromLicense();
        return updateRegisteredUserCounts(localLicenseInfo);
    }

    /**
     * Build license info with status from licence manager. The current registered user count of each feature is set to -1.
     * @return license info
     */
    private static LicenseInfo buildLicenseInfoFromLicense() {
        LicenseInfo localLicenseInfo = new LicenseInfo();
        try {
            License license = createLicenseInstance();
            if (license != null) {
                // -1 marks that no valid feature has been counted yet. Example: valid features
                // allowing 50 and 10 users give 60; with no valid feature the maximum stays -1.
                int maxRegisteredUsers = -1;
                ArrayList<License.EsriFeatureCode> esriFeatureCodeList = license.getAllAvailableFeatures();
                for (License.EsriFeatureCode esriFeatureCode : esriFeatureCodeList) {
                    LicenseInfoFeature licenseInfoFeature = createLicenseInfoFeature(license, esriFeatureCode);

                    if (licenseInfoFeature != null) {
                        // The license's overall expiration comes only from the level-2 portal
                        // feature, stored as epoch milliseconds in a string.
                        if (esriFeatureCode == License.EsriFeatureCode.esriPortalLvl2) {
                            localLicenseInfo.setExpiration(String.valueOf(licenseInfoFeature.getExpiration().getTime()));
                        }

                        if (licenseInfoFeature.isValid()) {
                            if (maxRegisteredUsers == -1) {
                                maxRegisteredUsers = licenseInfoFeature.getMaxRegisteredUsers();
                            } else {
                                maxRegisteredUsers += licenseInfoFeature.getMaxRegisteredUsers();
                            }
                        }

                        // The user counts start at -1, meaning unknown, until
                        // updateRegisteredUserCounts asks the sharing API.
                        LicensedUserInfoFeature licensedUserInfoFeature = new LicensedUserInfoFeature();
                        licensedUserInfoFeature.setCurrentRegisteredUsers(-1);
                        licensedUserInfoFeature.setLevel(licenseInfoFeature.getLevel());
                        localLicenseInfo.addFeature(licenseInfoFeature, licensedUserInfoFeature);
                    }
                }

                // Overall validity depends only on the level-2 portal feature; see
                // isPortalLicenseValid.
                localLicenseInfo.setValid(isPortalLicenseValid(license));
                localLicenseInfo.setMaxRegisteredUsers(maxRegisteredUsers);
            }
        } catch (Exception ex) {
            throw new PortalException(ex);
        }

        return localLicenseInfo;
    }

    /**
     * Create a LicenseInfoFeature instance for a specified feature.
     * @param license the license
     * @param esriFeatureCode the feature code
     * @return the feature, or null if there is no license
     */
    private static LicenseInfoFeature createLicenseInfoFeature(License license, License.EsriFeatureCode esriFeatureCode) {
        LicenseInfoFeature licenseInfoFeature = null;

        try {
            if (license != null) {
                String version = Integer.toString(license.getVersion());
                String licenseVersion = version.substring(0, version.length() - 1) + "" + version.substring(version.length() - 1, version.length());
                String expirationDateMil = license.getExpirationDate(esriFeatureCode);
                Date expirationDate = null;
                // The license returns either epoch milliseconds or the sentinel strings[6]; any
                // other text makes Long.parseLong throw, and that is wrapped in a PortalException.
                if (expirationDateMil.equals(strings[6])) {
                    expirationDate = LicenseUtil.defaultExpirationDate;
                } else {
                    expirationDate = new Date(Long.parseLong(expirationDateMil));
                }
                boolean valid = isFeatureRunnable(license, esriFeatureCode);
                LicenseInfo.LicenseLevel managedLevel = null;
                // Only the two portal level codes get a managed level; every other feature code
                // keeps a null level and is skipped by the per-level user counting.
                if (esriFeatureCode == License.EsriFeatureCode.esriPortalLvl1) {
                    managedLevel = LicenseInfo.LicenseLevel.LEVEL1;
                } else if (esriFeatureCode == License.EsriFeatureCode.esriPortalLvl2) {
                    managedLevel = LicenseInfo.LicenseLevel.LEVEL2;
                }
                licenseInfoFeature = new LicenseInfoFeature(managedLevel, esriFeatureCode.name(), license.getFeatureDisplayName(esriFeatureCode), expirationDate, license.getFeatureUserCount(esriFeatureCode), licenseVersion, valid);
            }
        } catch (Exception ex) {
            throw new PortalException(ex);
        }

        return licenseInfoFeature;
    }

    /**
     * Valid only when the level-2 portal feature allows at least one user and can run before its
     * expiration; a null license or any exception gives false.
     */
    private static boolean isPortalLicenseValid(License license) {
        try {
            if (license == null) {
                return false;
            }

            int userCount = license.getFeatureUserCount(License.EsriFeatureCode.esriPortalLvl2);
            if ((userCount < 1) || !isFeatureRunnable(license, License.EsriFeatureCode.esriPortalLvl2)) {
                return false;
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds the License from a directory taken from environment variables, or from the fixed
     * argument when the system property contains strings[2]. On failure it prints the stack trace
     * and returns null, and buildLicenseInfoFromLicense then returns an empty LicenseInfo.
     */
    private static License createLicenseInstance() {
        License license = null;
        String propertyValue = StringUtil.normalize(System.getProperty(strings[1]), StringUtil.NormalizationType.LOWER);
        try {
            if (propertyValue.contains(strings[2])) {
                license = new License("", License.EsriApplication.esriArcGISPortal, 105);
            } else {
                String baseDir = System.getenv(strings[4]);
                // When the variable named by strings[4] is unset or empty, the base directory
                // falls back to the variable named by strings[3] followed by strings[0].
                if (baseDir == null || baseDir.equals("")) {
                    baseDir = System.getenv(strings[3]) + strings[0];
                }
                String licenseDirectory = baseDir + strings[5];
                license = new License(licenseDirectory, License.EsriApplication.esriArcGISPortal, 105);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return license;
    }

    /**
     * A feature can run only if the License reports success and the current time is strictly
     * before its expiration, so at the exact expiration instant it already returns false.
     */
    private static boolean isFeatureRunnable(License license, License.EsriFeatureCode licenseFeat) throws IOException,
            ParseException {
        if (license == null) {
            return false;
        }

        if (license.canIRun(licenseFeat) == License.esriLicenseStatus.licenseStatusSuccess) {
            String expirationDateMil = license.getExpirationDate(licenseFeat);
            Date expirationDate = null;
            if (expirationDateMil.equals(strings[7])) {
                expirationDate = LicenseUtil.defaultExpirationDate;
            } else {
                expirationDate = new Date(Long.parseLong(expirationDateMil));
            }

            if (new Date().before(expirationDate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only LEVEL1 and LEVEL2 have a user level; for any other level null is returned, and no
     * sharing API call is made.
     */
    private static User.UserLevel toUserLevel(LicenseInfo.LicenseLevel level) {
        switch (level) {
        case LEVEL1:
            return User.UserLevel.LEVEL1;
        case LEVEL2:
            return User.UserLevel.LEVEL2;
        default:
            return null;
        }
    }

    /**
     * Returns null instead of throwing when the config store connection fails, so the user counts
     * are skipped and the license info is still built.
     */
    private static SharingAPIClient createSharingAPIClient() {
        SharingAPIClient client = null;
        try {
            client = new SharingAPIClient(ConfigStoreFactory.getConfigStoreConnection());
        } catch (Exception ex) {
            logger.debug(ex.getLocalizedMessage());
        }

        return client;
    }

    /**
     * The returned array is the one that xorDecodeToString changes in place.
     */
    private static char[] xorDecodeToChars(String str) {
        char[] dataChars = str.toCharArray();
        // a single-character string gets an extra xor on its only character
        if (dataChars.length == 1) {
            // A one-character string gets this extra xor with 0x5e before the five-character key
            // is applied.
            dataChars[0] ^= 0x5e;
        }

        return dataChars;
    }

    /**
     * Each character is xored with the key character at position i modulo 5. The array passed in
     * is changed in place, and the resulting string is interned.
     */
    private static String xorDecodeToString(char[] encodedChars) {
        char[] keyChars = new char[] { (char) 104, (char) 3, (char) 127, (char) 60, '^' };
        char[] dataChars = encodedChars;
        for (int i = 0; i < dataChars.length; i++) {
            dataChars[i] ^= keyChars[i % keyChars.length];
        }

        return new String(dataChars).intern();
    }
}
