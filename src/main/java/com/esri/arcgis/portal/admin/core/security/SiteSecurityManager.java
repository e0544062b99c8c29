/*
 * Manages a site's security settings through one shared instance: the token shared key, the
 * identity store configs for users and roles, the security config flags, and paged queries against
 * the resulting stores. initialize must supply the ConfigStore before other calls, since nearly
 * every method reads or writes through it. The token key is encrypted, prefixed and written to the
 * config store and to two properties files, and reading reverses the prefix and the decryption.
 * Identity store configs are proven by building a store from them before they are persisted, after
 * which a cache-clear request goes out through SharingAPIClient. User and role stores are cached
 * in fields and built lazily from the stored config.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreFactory;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.ResourceManager;
import com.esri.arcgis.portal.admin.core.client.SharingAPIClient;
import com.esri.arcgis.portal.admin.core.security.oauth.OAuthAppsManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.List;

public class SiteSecurityManager implements ResourceManager {

  /**
   * Replaces the initial null store, so any method that reaches configStore before this call fails
   * with a NullPointerException.
   */
  @Override
  public void initialize(ConfigStore configStore) {
    this.configStore = configStore;
  }
  /**
   * The JVM initializes this holder only when getInstance first touches it, so the single instance
   * is created lazily and exactly once.
   */
  private static class InstanceHolder {

    private final static SiteSecurityManager INSTANCE = new SiteSecurityManager();
  }

  public static SiteSecurityManager getInstance() {
    return InstanceHolder.INSTANCE;
  }
  
  // Text table, stored XOR-encoded and decoded once at class load
  private static final String[] STRINGS = decodeAll(new String[] {
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "", "", "",
          "", "", "", "", "", "", "", "", "" });
  /**
   * Marks a stored shared key as encrypted: updateTokenConfiguration prepends it and
   * getTokenConfiguration checks for it and strips it.
   */
  private static final String tokenPrefix = decode("");

  private ConfigStore configStore = null;
  private Cryptographer cryptographer = new Cryptographer();
  private Logger logger = LoggerFactory.getPortalAdminLogger();
  /**
   * The user and role store fields are filled lazily by their getters, or replaced by
   * updateIdentityStore once a new config has been proven.
   */
  private UserStore userStore;
  private RoleStore roleStore;
  private OAuthAppsManager oauthAppsManager;

  /**
   * Builds a new array of the same length in the same order, so each index into STRINGS matches
   * its entry in the encoded table.
   */
  private static String[] decodeAll(String[] encoded) {
    String[] result = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      result[i] = decode(encoded[i]);
    }
    return result;
  }

  // Each char is XORed with a key chosen by its position modulo 5
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with period 5; for example, the char at index 7 takes 7 % 5 = 2 and so key
      // 69.
      switch (i % 5) {
        case 0:
          key = 124;
          break;
        case 1:
          key = 31;
          break;
        case 2:
          key = 69;
          break;
        case 3:
          key = 37;
          break;
        default:
          key = 5;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning returns the pooled instance, so equal decoded texts share one String object.
    return new String(chars).intern();
  }

  /**
   * The encrypted, prefixed key is written to three places in turn: the config store, the gateway
   * properties file and a properties file in the config directory, which also gets a boolean flag
   * set to true. A failure at any step is wrapped in PortalException, and writes already done stay
   * in place.
   */
  public void updateTokenConfiguration(TokenConfig tokenConfig) {
    try {
      String sharedKeyEncrypted = new Cryptographer()
              .encrypt(tokenConfig.getSharedKey());
      sharedKeyEncrypted = tokenPrefix + sharedKeyEncrypted;

      // Replacing the argument with a fresh TokenConfig means only the encrypted key is persisted,
      // not the plaintext key or other entries of the caller's object.
      tokenConfig = new TokenConfig();
      tokenConfig
              .put(STRINGS[22], sharedKeyEncrypted);
      configStore.putTokenConfig(tokenConfig);

      // now update the gateway config properties file
      String gwConfigFile = PathFinder.getGwConfigPropertiesFilePath();
      EnhancedProperties props = new EnhancedProperties(gwConfigFile);
      props.setProperty(STRINGS[21], sharedKeyEncrypted);
      props.save();
      
      //now update the token properties file in the config directory
      String desConfigFile = PathFinder.getConfigDir() + File.separator
              + STRINGS[19];
      EnhancedProperties desProps = new EnhancedProperties(desConfigFile);
      desProps.setProperty(STRINGS[20], sharedKeyEncrypted);
      desProps.setProperty(STRINGS[23], true);
      desProps.save();

      logger.log(Level.INFO, AdminLogCode.TOKEN_CONFIG_UPDATED);
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }

  /**
   * A stored key without the prefix is returned as stored; otherwise the prefix is stripped, the
   * rest decrypted, and a new TokenConfig holding only the plaintext key returned. A
   * GeneralSecurityException becomes a PortalException, while any other exception falls back to
   * the stored object; for example, a null stored config throws NullPointerException inside the
   * try and null is returned.
   */
  public TokenConfig getTokenConfiguration() {
    TokenConfig tokenConfigStored = configStore.getTokenConfig();
    try {
      String tokenSharedKeyEncrypted = tokenConfigStored.getSharedKey();

      if (!tokenSharedKeyEncrypted.startsWith(tokenPrefix)) {
        return tokenConfigStored;
      }
      TokenConfig tokenConfig = new TokenConfig();

      tokenSharedKeyEncrypted = tokenSharedKeyEncrypted.substring(tokenPrefix
              .length());
      String tokenSharedKey = new Cryptographer()
              .decrypt(tokenSharedKeyEncrypted);
      tokenConfig.put(STRINGS[25], tokenSharedKey);
      return tokenConfig;
    } catch (GeneralSecurityException e) {
      throw new PortalException(e);
    } catch (Exception e) {
      return tokenConfigStored;
    }
  }

  /**
   * Either argument may be null to leave that store as it is; with both null nothing is tested,
   * persisted or cleared. Each non-null config is proven by building its store through
   * IdentityStoreFactory, and a failure logs SEVERE and aborts with a fixed message, wrapped in
   * PortalException.
   */
  public void updateIdentityStore(IdentityStoreConfig userStoreConfig,
          IdentityStoreConfig roleStoreConfig) {
    try {
      SecurityConfig securityConfig = configStore.getSecurityConfig();
      boolean atLeastOneStoreSet = false;
      // Starting from the current store means the later assignment keeps it when only a role store
      // config is given.
      UserStore newUserStore = userStore;

      if (userStoreConfig != null) {
        try {
          logger.log(Level.INFO, AdminLogCode.TEST_CONN_USER_STORE);
          UserStore testUserStoreObj = IdentityStoreFactory
                  .getUserStore(userStoreConfig);
          securityConfig.setUserStoreConfig(userStoreConfig);
          newUserStore = testUserStoreObj;
          atLeastOneStoreSet = true;
        } catch (Exception ex) {
          logger.log(Level.SEVERE,
                  AdminLogCode.FAILED_TO_UPDATE_IDENTITY_STORE_USER_STORE_ERROR);
          // The new exception carries only a message, not the factory error, and the outer catch
          // wraps it.
          throw new Exception(STRINGS[16]);
        }
      }

      if (roleStoreConfig != null) {
        try {
          logger.log(Level.INFO, AdminLogCode.TEST_CONN_ROLE_STORE);
          RoleStore roleStoreObj = IdentityStoreFactory
                  .getRoleStore(roleStoreConfig);
          securityConfig.setGroupStoreConfig(roleStoreConfig);
          // Unlike the user store, which waits for the persist step, the role store field is
          // replaced here.
          roleStore = roleStoreObj;
          atLeastOneStoreSet = true;
        } catch (Exception ex) {
          logger.log(Level.SEVERE,
                  AdminLogCode.FAILED_TO_UPDATE_IDENTITY_STORE_ROLE_STORE_ERROR);
          throw new Exception(STRINGS[15]);
        }
      }
      // The security config is persisted only after every given config has been built, so a failed
      // test leaves the stored config untouched.
      if (atLeastOneStoreSet) {
        configStore.putSecurityConfig(securityConfig);
        userStore = newUserStore;
        ConfigStoreConnection connection = ConfigStoreFactory
                .getConfigStoreConnection();
        SharingAPIClient client = new SharingAPIClient(connection);
        JSONObject clearCacheAuthFilterParams = new JSONObject();
        // The cache-clear body nests this parameter object under one key of the outer JSON object
        // and is sent as a string.
        clearCacheAuthFilterParams.put(STRINGS[14],
                STRINGS[13]);
        JSONObject clearCacheBody = new JSONObject();
        clearCacheBody.put(STRINGS[17],
                clearCacheAuthFilterParams);
        client.clearCache(clearCacheBody.toString());
        logger.log(Level.INFO, AdminLogCode.IDENTITY_STORE_UPDATED);
      }
    } catch (Exception e) {
      throw new PortalException(e);
    }
  }

  /**
   * The parameters come role first, user second, the reverse of updateIdentityStore. Stores are
   * built only as a test and discarded, with nothing persisted. The method returns true or throws
   * and never returns false; with both configs null it still returns true.
   */
  public boolean testIdentityStore(IdentityStoreConfig roleStoreConfig,
          IdentityStoreConfig userStoreConfig) throws Exception {

    if (userStoreConfig != null) {
      try {
        IdentityStoreFactory.getUserStore(userStoreConfig);
      } catch (Exception ex) {
        throw new Exception(STRINGS[29]);
      }
    }
    if (roleStoreConfig != null) {
      try {
        IdentityStoreFactory.getRoleStore(roleStoreConfig);
      } catch (Exception ex) {
        throw new Exception(STRINGS[30]);
      }
    }
    logger.log(Level.INFO, AdminLogCode.TEST_IDENTITY_STORE_PERFORMED);
    return true;
  }

  public void updateSecurityConfig(SecurityConfig sc) {
    try {

      // The old config is read before the overwrite so that logSecurityConfigChange can compare
      // the two.
      SecurityConfig oldSc = configStore.getSecurityConfig();

      configStore.putSecurityConfig(sc);
      ConfigStoreConnection connection = ConfigStoreFactory
              .getConfigStoreConnection();
      SharingAPIClient client = new SharingAPIClient(connection);
      JSONObject clearCacheAuthFilterParams = new JSONObject();
      clearCacheAuthFilterParams.put(STRINGS[4],
              STRINGS[3]);
      JSONObject clearCacheBody = new JSONObject();
      clearCacheBody.put(STRINGS[2],
              clearCacheAuthFilterParams);
      client.clearCache(clearCacheBody.toString());

      logSecurityConfigChange(oldSc, sc);

    } catch (Exception e) {
      // The failure is logged as a warning with its localized message before being wrapped.
      logger.log(Level.WARNING,
              AdminLogCode.FAILED_TO_UPDATE_SECURITY_CONFIG, new String[]{e
                        .getLocalizedMessage()});
      throw new PortalException(e);
    }
  }

  /**
   * Compares two boolean properties, user search and enterprise group search, between the old and
   * new configs, counting a missing old config or missing properties as false. One INFO entry is
   * logged only when at least one changed, carrying a message per property and an empty string for
   * an unchanged one. For example, user search going from false to true with group search
   * unchanged logs the user message and an empty group message.
   */
  private void logSecurityConfigChange(SecurityConfig oldSc, SecurityConfig newSc) {
    boolean userSearchChanged = false;
    boolean oldUserSearchEnabled = false;
    if(oldSc != null && oldSc.getProperties() != null){
      oldUserSearchEnabled = oldSc.getProperties().getBoolean(STRINGS[7]);
    }
    boolean newUserSearchEnabled = newSc.getProperties() != null && newSc.getProperties().getBoolean(STRINGS[9]);
    String userSearchChangeMsg = "";
    if(oldUserSearchEnabled != newUserSearchEnabled){
      if(newUserSearchEnabled){
        userSearchChanged = true;
        userSearchChangeMsg = STRINGS[8];
      }else{
        userSearchChanged = true;
        userSearchChangeMsg = STRINGS[6];
      }
    }
    boolean oldEnterpriseGroupSearchEnabled = false;
    if(oldSc != null && oldSc.getProperties() != null){
      oldEnterpriseGroupSearchEnabled = oldSc.getProperties().getBoolean(STRINGS[11]);
    }
    boolean newEnterpriseGroupSearchEnabled = newSc.getProperties() != null && newSc.getProperties().getBoolean(STRINGS[12]);
    boolean enterpriseGroupSearchChanged = false;
    String enterpriseGroupSearchChangeMsg = "";
    if(oldEnterpriseGroupSearchEnabled != newEnterpriseGroupSearchEnabled){
      if(newEnterpriseGroupSearchEnabled){
        enterpriseGroupSearchChanged = true;
        enterpriseGroupSearchChangeMsg = STRINGS[10];
      }else{
        enterpriseGroupSearchChanged = true;
        enterpriseGroupSearchChangeMsg = STRINGS[5];
      }
    }
    
    
    if(userSearchChanged || enterpriseGroupSearchChanged){
      logger.log(Level.INFO, AdminLogCode.SECURITY_CONFIG_UPDATED.params(userSearchChangeMsg, enterpriseGroupSearchChangeMsg));
    }

  }
  
  /**
   * Returns null when nothing is stored. A missing user or group store config is filled with the
   * builtin store through updateIdentityStore, which persists it and clears the cache, so this
   * read can write. The config is then re-read so the returned object includes those defaults.
   */
  public SecurityConfig getSecurityConfig() {
    SecurityConfig securityConfig = configStore.getSecurityConfig();
    if (securityConfig == null) {
      return null;
    }
    IdentityStoreConfig builtinStoreConfig =  new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
    if(null == securityConfig.getUserStoreConfig()){
      updateIdentityStore(builtinStoreConfig, null);
    }
    if(null == securityConfig.getGroupStoreConfig()){
      updateIdentityStore(null, builtinStoreConfig);
    }
    return configStore.getSecurityConfig();
  }

  public UsersInfo getUsersInfo() {
    ConfigStoreConnection connection = ConfigStoreFactory
            .getConfigStoreConnection();
    SharingAPIClient client = new SharingAPIClient(connection);
    UsersInfo userInfo = new UsersInfo();
    // Fetches the full user list, passing -1L, only to count it; the array itself is discarded.
    userInfo.setTotalUsers(client.getUsers(-1L).length);
    return userInfo;
  }

  public GroupsInfo getGroupsInfo() {
    ConfigStoreConnection connection = ConfigStoreFactory
            .getConfigStoreConnection();
    SharingAPIClient client = new SharingAPIClient(connection);
    GroupsInfo groupsInfo = new GroupsInfo();
    // Counts groups the same way, from the length of the array returned for -1L.
    groupsInfo.setTotalGroups(client.getGroups(-1L).length);
    return groupsInfo;
  }

  /**
   * Builds the user store on first use from the stored config and caches it. It returns null, and
   * tries again on the next call, when no config or no user store config is stored. A factory
   * failure logs a warning and is rethrown as RuntimeException.
   */
  public UserStore getUserStore() {
    try {
      if (this.userStore == null) {
        SecurityConfig securityConfig = configStore.getSecurityConfig();
        if (securityConfig != null && securityConfig.getUserStoreConfig() != null) {
          this.userStore = IdentityStoreFactory.getUserStore(securityConfig
                  .getUserStoreConfig());
        }
      }
    } catch (Exception ex) {
      logger.log(Level.WARNING, AdminLogCode.USER_STORE_INIT_FAILED);
      throw new RuntimeException(ex);
    }
    return this.userStore;
  }

  /**
   * Follows the same lazy pattern as getUserStore, using the group store config, and logs a
   * group-store warning on failure.
   */
  public RoleStore getRoleStore() {
    try {
      if (roleStore == null) {
        SecurityConfig securityConfig = configStore.getSecurityConfig();
        if (securityConfig != null && securityConfig.getGroupStoreConfig() != null) {
          roleStore = IdentityStoreFactory.getRoleStore(securityConfig
                  .getGroupStoreConfig());
        }
      }
    } catch (Exception ex) {
      logger.log(Level.WARNING, AdminLogCode.GROUP_STORE_INIT_FAILED);
      throw new RuntimeException(ex);
    }
    return roleStore;
  }

  /**
   * Created on first request and reused afterwards.
   */
  public OAuthAppsManager getOAuthAppsManager() {
    if(null == oauthAppsManager){
      oauthAppsManager = new OAuthAppsManager();
    }
    return oauthAppsManager;
  }

  /**
   * Fills the caller's list through the role store and returns the store's flag for whether more
   * results exist. It throws before querying when no role store is configured or the group name is
   * null or empty.
   */
  public boolean getUsersWithinEnterpriseGroup(List<com.esri.arcgis.discovery.admin.security.User> users,
          String groupName, String nameFilter, int maxUsers) throws Exception {

    RoleStore roleStore = getRoleStore();
    if (roleStore == null) 
      throw new Exception(STRINGS[27]);
    if (groupName == null || groupName.isEmpty()) 
      throw new Exception(STRINGS[26]);

    boolean nextPage = roleStore.getUserObjectsWithinRole(groupName, users,
            nameFilter, maxUsers);
    logger.log(Level.INFO,
            AdminLogCode.ENTERPRISE_GROUPS_GET_USERS_WITHIN_GROUP_PERFORMED
            .params(groupName));
    return nextPage;
  }

  /**
   * Mirrors getUsersWithinEnterpriseGroup, filling the caller's list with the user's role names
   * and rejecting a null or empty username.
   */
  public boolean getEnterpriseGroupsForUser(List<String> groups,
          String username, String nameFilter, int maxGroups) throws Exception {

    RoleStore roleStore = getRoleStore();
    if (roleStore == null) 
      throw new Exception(STRINGS[0]);
    if (username == null || username.isEmpty())
      throw new Exception(STRINGS[1]);

    boolean nextPage = roleStore.getRolesForUser(username, groups, nameFilter,
            maxGroups);

    logger.log(Level.INFO,
            AdminLogCode.ENTERPRISE_GROUPS_GET_GROUPS_FOR_USER_PERFORMED
            .params(username));
    return nextPage;
  }

  /**
   * Searches the whole user store by name filter, appending up to the given maximum to the
   * caller's list, and returns the store's more-results flag.
   */
  public boolean getAllUsers(List<com.esri.arcgis.discovery.admin.security.User> users, String nameFilter, int maxUsers)
          throws Exception {

    UserStore userStore = getUserStore();
    if (userStore == null)
      throw new Exception(STRINGS[28]);

    boolean nextPage = userStore.getAllUsers(users, nameFilter, maxUsers);
    logger.log(Level.INFO, AdminLogCode.ENTERPRISE_USER_SEARCH_PERFORMED
            .params(nameFilter));
    return nextPage;
  }

  /**
   * Searches the role store the same way and logs the filter used.
   */
  public boolean getAllRoles(List<Role> roles, String nameFilter, int maxRoles)
          throws Exception {
    RoleStore roleStore = getRoleStore();
    if (roleStore == null) 
      throw new Exception(STRINGS[24]);

    boolean nextPage = roleStore.getAllRoles(roles, nameFilter, maxRoles);
    logger.log(Level.INFO, AdminLogCode.ENTERPRISE_GROUP_SEARCH_PERFORMED
            .params(nameFilter));
    return nextPage;
  }

  /**
   * The store check comes first, so a missing store throws even for an empty name. A null or empty
   * name then returns null without a lookup or a log entry.
   */
  public com.esri.arcgis.discovery.admin.security.User getEnterpriseUser(String userName) throws Exception {
    UserStore userStore = getUserStore();
    com.esri.arcgis.discovery.admin.security.User user = null;
    if (userStore == null) 
      throw new Exception(STRINGS[18]);
    if (userName == null || userName.isEmpty())
      return user;
    user = userStore.getUser(userName);
    logger.log(Level.INFO,
            AdminLogCode.ENTERPRISE_USER_GET_USER_PERFORMED.params(userName));
    return user;
  }
}
