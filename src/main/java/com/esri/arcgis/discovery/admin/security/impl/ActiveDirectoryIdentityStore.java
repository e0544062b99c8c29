package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.util.CustomLogger;
import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.admin.util.AcceptAllSSLSocketFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExpiringMap;
import com.esri.arcgis.discovery.util.Stopwatch;
import com.esri.arcgis.portal.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

public class ActiveDirectoryIdentityStore implements UserStore, RoleStore

{

  public static final String REFERRAL_FOLLOW = "follow";

  public static final String REFERRAL_IGNORE = "ignore";

  public static final String REFERRAL_THROW = "throw";

  public static final boolean USE_CACHE_CONN = true;

  public static final boolean DONT_USE_CACHE_CONN = false;

  public static final String CONFIG_NAMING_CTX_ATTR = "configurationNamingContext";

  public static final String NET_BIOS_NAME_ATTR = "";

  public static final String DOMAIN_SUFFIX_ATTR = "nCName";

  public static final String DNS_ROOT_ATTR = "dnsRoot";

  public static final String DISTINGUISHED_NAME_ATTR = "distinguishedName";

  public static final String LDAP_MATCHING_RULE_IN_CHAIN = "";

  public static final int DEFAULT_MAX_COUNT = 1000;

  public static final int DEFAULT_PAGE_SIZE = 25;

  public static final String LDAP_URL_FOR_USERS = "ldapURLForUsers";

  public static final String LDAP_URL_FOR_ROLES = "ldapURLForRoles";

  public static final String MEMBER_ATTRIBUTE_IN_ROLES = "memberAttributeInRoles";

  public static final String MEMBER_OF_ATTRIBUTE_IN_ROLES = "memberOfAttributeInRoles";

  public static final String MEMBER_OF_ATTRIBUTE_IN_USERS = "memberOfAttributeInUsers";

  public static final String USERNAME_ATTRIBUTE = "usernameAttribute";

  public static final String USER_SEARCH_ATTRIBUTE = "userSearchAttribute";

  public static final String ROLENAME_ATTRIBUTE = "rolenameAttribute";

  public static final String USER = "user";

  public static final String USER_PWD = "userPassword";

  public static final String USER_FULLNAME_ATTRIBUTE = "userFullnameAttribute";

  public static final String USER_EMAIL_ATTRIBUTE = "userEmailAttribute";

  private static String userFullnameAttr;

  private static String userEmailAttr;

  private String roleMemberAttr = null;

  private String roleMemberOfAttr = null;

  private String userMemberOfAttr = null;

  private String usernameAttr = null;

  private String userSearchAttr = null;

  private String rolenameAttr = null;

  private String bindUser = null;

  private String bindPassword = null;

  private String usersBaseDn = null;

  private String rolesBaseDn = null;

  private int userSearchScope = SearchControls.SUBTREE_SCOPE;

  private String userFilter = STRINGS[16];

  private int roleSearchScope = SearchControls.SUBTREE_SCOPE;

  private String roleFilter = STRINGS[16];

  private String usersUrl = null;

  private String rolesUrl = null;

  private String usersServerUrl = null;

  private String rolesServerUrl = null;

  private String[] userAttributes = null;

  private String[] roleAttributes = null;

  private Map<String, String> netBiosToNcName = new HashMap<String, String>();

  private Map<String, String> ncNameToNetBios = new HashMap<String, String>();

  private Map<String, String> netBiosToDnsRoot = new HashMap<String, String>();

  private Cryptographer cryptographer = new Cryptographer();

  private CustomLogger logger = null;

  private boolean useLdaps = true;

  private Map<String, LdapContext> contextCache = new ExpiringMap(Long.parseLong(AdminProperties.get(STRINGS[50])),
      new PurgeListener());

  @Override
  public Map<String, String> encrypt(Map<String, String> properties) throws AGSSecurityException
  {
    if (properties == null)
    {
      return null;
    }
    Map<String, String> newProps = new HashMap<String, String>(properties);
    Util.encryptKey(newProps, USER_PWD, cryptographer);
    return newProps;
  }

  @Override
  public Map<String, String> decrypt(Map<String, String> properties) throws AGSSecurityException
  {
    if (properties == null)
    {
      return null;
    }
    Map<String, String> newProps = new HashMap<String, String>(properties);
    Util.decryptKey(newProps, USER_PWD, cryptographer);
    return newProps;
  }

  @Override
  public boolean testConnection(Map<String, String> properties) throws AGSSecurityException
  {
    try

    {

      if (properties.containsKey(STRINGS[12]))
      {
        logger = new CustomLogger(properties.get(STRINGS[12]).toLowerCase());
      }

      else
      {
        logger = new CustomLogger();
      }

      if (!properties.containsKey(LDAP_URL_FOR_USERS) && !properties.containsKey(LDAP_URL_FOR_ROLES))
      {
        throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(LDAP_URL_FOR_USERS,
            LDAP_URL_FOR_ROLES).message());
      }
      if (!properties.containsKey(USERNAME_ATTRIBUTE) && !properties.containsKey(ROLENAME_ATTRIBUTE))
      {
        throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(USERNAME_ATTRIBUTE,
            ROLENAME_ATTRIBUTE).message());
      }
      if (properties.containsKey(LDAP_URL_FOR_ROLES))
      {
        if (!properties.containsKey(LDAP_URL_FOR_USERS))
        {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(LDAP_URL_FOR_USERS).message());
        }
        if (!properties.containsKey(USERNAME_ATTRIBUTE) && !properties.containsKey(ROLENAME_ATTRIBUTE))
        {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(USERNAME_ATTRIBUTE,
              ROLENAME_ATTRIBUTE).message());
        }
      }

      String user = properties.get(USER);
      String password = properties.get(USER_PWD);

      if (properties.containsKey(LDAP_URL_FOR_ROLES))
      {
        if (!properties.containsKey(MEMBER_ATTRIBUTE_IN_ROLES)
            && !properties.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS))
        {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(MEMBER_OF_ATTRIBUTE_IN_USERS,
              MEMBER_ATTRIBUTE_IN_ROLES).message());
        }
        if (!properties.containsKey(MEMBER_OF_ATTRIBUTE_IN_ROLES))
        {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(MEMBER_OF_ATTRIBUTE_IN_ROLES)
              .message());
        }

        String rolesUrl = properties.get(LDAP_URL_FOR_ROLES).replaceAll(" ", STRINGS[11]);
        openContextCached(rolesUrl, user, password, REFERRAL_FOLLOW, !USE_CACHE_CONN);
      }

      String usersUrl = properties.get(LDAP_URL_FOR_USERS).replaceAll(" ", STRINGS[11]);
      openContextCached(usersUrl, user, password, REFERRAL_FOLLOW, !USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
    return true;
  }

  private String[] splitUrl(String url)
  {
    String[] elem = new String[3];
    elem[0] = "";
    elem[1] = "";
    elem[2] = "";
    String prefix = serverPrefix(url);
    elem[0] = prefix;
    String suffix = url.replace(prefix, "");
    int tokenIndex = suffix.indexOf('?');
    if (tokenIndex >= 0)
    {
      elem[1] = suffix.substring(0, tokenIndex);
      elem[2] = suffix.substring(tokenIndex);
    }

    else
    {
      elem[1] = suffix;
    }
    return elem;
  }

  @Override
  public void initialize(Map<String, String> properties) throws AGSSecurityException
  {
    try

    {

      if (properties.containsKey(STRINGS[12]))
      {
        logger = new CustomLogger(properties.get(STRINGS[12]).toLowerCase());
      }

      else
      {
        logger = new CustomLogger();
      }

      testConnection(properties);

      bindUser = properties.get(USER);
      bindPassword = properties.get(USER_PWD);

      // ##### Init values for the roles store
      if (properties.containsKey(LDAP_URL_FOR_ROLES))
      {
        if (!properties.containsKey(MEMBER_ATTRIBUTE_IN_ROLES)
            && !properties.containsKey(MEMBER_OF_ATTRIBUTE_IN_USERS))
        {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_OR_PROP.params(MEMBER_OF_ATTRIBUTE_IN_USERS,
              MEMBER_ATTRIBUTE_IN_ROLES).message());
        }
        if (!properties.containsKey(MEMBER_OF_ATTRIBUTE_IN_ROLES))
        {
          throw new IllegalArgumentException(AgsadminLogCode.MISSING_LDAP_PROP.params(MEMBER_OF_ATTRIBUTE_IN_ROLES)
              .message());
        }
        rolenameAttr = properties.get(ROLENAME_ATTRIBUTE);
        String rolesUrl = properties.get(LDAP_URL_FOR_ROLES).replaceAll(" ", STRINGS[11]);
        String[] result = splitUrl(rolesUrl);
        String serverUrl = result[0];
        if (serverUrl.contains(STRINGS[74]) || serverUrl.contains(STRINGS[76]))
        {
          rolesServerUrl = serverUrl;
          this.rolesUrl = serverUrl.replace(STRINGS[74], STRINGS[77]);
          this.rolesUrl = this.rolesUrl.replace(STRINGS[76], STRINGS[75]);
        }

        else
        {
          this.rolesUrl = serverUrl;
          int loc = serverUrl.lastIndexOf(':');
          // only the scheme's colon (ldap, ldaps), no port given
          if (loc <= 5)
          {
            if (serverUrl.endsWith("/"))
            {
              serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
            }

            rolesServerUrl = serverUrl + STRINGS[74] + "/";
          }
        }

        // the user object's attribute listing the groups the user belongs to
        userMemberOfAttr = properties.get(MEMBER_OF_ATTRIBUTE_IN_USERS);
        roleMemberAttr = properties.get(MEMBER_ATTRIBUTE_IN_ROLES);
        roleMemberOfAttr = properties.get(MEMBER_OF_ATTRIBUTE_IN_ROLES);

        roleAttributes = new String[]

        { rolenameAttr, STRINGS[79], roleMemberAttr, STRINGS[40], STRINGS[70] };

        rolesBaseDn = rolesUrl.substring(rolesUrl.lastIndexOf('/') + 1);
        parseRoleSearchSettings(rolesUrl);

        // test connection to the roles store
        openContextFor(this.rolesUrl, this.rolesBaseDn, this.roleFilter, REFERRAL_FOLLOW, USE_CACHE_CONN);
      }

      // ##### Init values for the users store
      String usersUrl = properties.get(LDAP_URL_FOR_USERS).replaceAll(" ", STRINGS[11]);
      String[] result = splitUrl(usersUrl);
      String serverUrl = result[0];
      if (serverUrl.contains(STRINGS[74]) || serverUrl.contains(STRINGS[76]))
      {
        usersServerUrl = serverUrl;
        this.usersUrl = serverUrl.replace(STRINGS[74], STRINGS[77]);
        this.usersUrl = this.usersUrl.replace(STRINGS[76], STRINGS[75]);
      }

      else
      {
        this.usersUrl = serverUrl;
        int loc = serverUrl.lastIndexOf(':');
        // only the scheme's colon (ldap, ldaps), no port given
        if (loc <= 5)
        {
          if (serverUrl.endsWith("/"))
          {
            serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
          }

          usersServerUrl = serverUrl + STRINGS[74] + "/";
        }
      }

      usernameAttr = properties.get(USERNAME_ATTRIBUTE);
      userSearchAttr = properties.get(USER_SEARCH_ATTRIBUTE);
      userMemberOfAttr = properties.get(MEMBER_OF_ATTRIBUTE_IN_USERS);
      if (properties.containsKey(USER_FULLNAME_ATTRIBUTE))
      {
        String attr = properties.get(USER_FULLNAME_ATTRIBUTE);
        if (attr != null && attr.length() > 0)
        {
          userFullnameAttr = attr;
        }
      }
      if (properties.containsKey(USER_EMAIL_ATTRIBUTE))
      {
        String attr = properties.get(USER_EMAIL_ATTRIBUTE);
        if (attr != null && attr.length() > 0)
        {
          userEmailAttr = attr;
        }
      }

      userAttributes = new String[]

      { usernameAttr, userFullnameAttr, userEmailAttr, userMemberOfAttr, STRINGS[40], STRINGS[70] };

      usersBaseDn = usersUrl.substring(usersUrl.lastIndexOf('/') + 1);
      parseUserSearchSettings(usersUrl);

      // test connection to the users store
      openContextFor(this.usersUrl, this.usersBaseDn, this.userFilter, REFERRAL_FOLLOW, USE_CACHE_CONN);

      loadDomains();
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      String stat = STRINGS[71] + usersServerUrl;
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));

      stat = STRINGS[72] + usersUrl;
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));

      stat = STRINGS[78] + rolesServerUrl;
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));

      stat = STRINGS[73] + rolesUrl;
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }

  }

  @Override
  public boolean isReadOnly() throws AGSSecurityException
  {
    return true;
  }

  @Override
  public void addUser(User newUser) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void updateUser(User modifiedUser) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void deleteUser(String username) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public User getUser(String username) throws AGSSecurityException
  {
    try

    {
      return findUser(usernameAttr, username, USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return findUser(usernameAttr, username, DONT_USE_CACHE_CONN);
    }
  }

  @Override
  public User searchUser(String usersConfigValue) throws AGSSecurityException
  {
    try

    {
      return findUser(userSearchAttr, usersConfigValue, USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return findUser(userSearchAttr, usersConfigValue, DONT_USE_CACHE_CONN);
    }
  }

  private User findUser(String searchAttr, String username, boolean cacheConn) throws AGSSecurityException
  {
    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    try

    {
      SearchResult entry = findUserEntry(searchAttr, username, cacheConn);
      if (entry == null)
      {
        return null;
      }
      return toUser(entry, null);
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[10] + username + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public long getTotalUsers() throws AGSSecurityException
  {
    try

    {
      return countUsers(USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return countUsers(DONT_USE_CACHE_CONN);
    }
  }

  private long countUsers(boolean cacheConn) throws AGSSecurityException
  {
    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();

    LdapContext context = null;
    try

    {
      context = openContextFor(usersServerUrl, usersBaseDn, userFilter, REFERRAL_IGNORE, cacheConn);
      return countResults(context, userFilter, userSearchScope, userAttributes);
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[81] + stopwatch.elapsedTime() + STRINGS[8];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  private String domainPrefix(String username)
  {
    if (username == null)
    {
      return null;
    }
    int prefixIndex = -1;
    if (-1 != (prefixIndex = username.indexOf('\\')))
    {
      // netbios names are kept in uppercase
      return (StringUtil.normalize(username.substring(0, prefixIndex), StringUtil.NormalizationType.UPPER));
    }
    return null;
  }

  @Override
  public boolean getAllUsers(List<User> users, String usernamePattern, int maxCount) throws IllegalArgumentException,
      AGSSecurityException
  {
    try

    {
      return getUsers(users, usernamePattern, maxCount, USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return getUsers(users, usernamePattern, maxCount, DONT_USE_CACHE_CONN);
    }
  }

  private boolean getUsers(List<User> users, String usernamePattern, int maxCount, boolean cacheConn)
      throws IllegalArgumentException, AGSSecurityException
  {
    if (users == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[36]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    String params = STRINGS[28] + usernamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    try

    {

      SearchControls controls = new SearchControls();
      controls.setReturningAttributes(userAttributes);
      controls.setSearchScope(userSearchScope);
      int count = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;
      controls.setCountLimit(count);

      String usernamePrefix = domainPrefix(usernamePattern);
      String usernameValue = escapeFilterValue(stripDomain(usernamePattern), true);
      if (usernamePrefix != null && netBiosToNcName.containsKey(usernamePrefix))
      {
        context = openContextFor(usersServerUrl, netBiosToNcName.get(usernamePrefix), STRINGS[1] + userFilter,
            REFERRAL_IGNORE, cacheConn);
      }

      else
      {
        context = openContextFor(usersServerUrl, usersBaseDn, userFilter, REFERRAL_IGNORE, cacheConn);
      }

      String filter = STRINGS[2] + userFilter;

      if (usernameValue != null)
      {
        filter += STRINGS[37] + usernameAttr + "=" + usernameValue + STRINGS[38] + usernameValue + STRINGS[34];
      }
      filter += ")";

      int resultCount = 0;
      NamingEnumeration<SearchResult> results = context.search("", filter, controls);
      while (results != null && results.hasMoreElements())
      {
        User user = toUser(results.next(), usernamePrefix);
        if (user != null)
        {
          resultCount++;
          users.add(user);
        }
        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      boolean moreData = results.hasMore() && (resultCount >= count);
      return moreData;
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[35] + params + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      stat += STRINGS[30] + ((users == null) ? "-" : users.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public boolean getAllUsers(List<User> users, int startIndex, int maxCount) throws IllegalArgumentException,
      AGSSecurityException
  {
    try

    {
      return getUsersPage(users, startIndex, maxCount, USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return getUsersPage(users, startIndex, maxCount, DONT_USE_CACHE_CONN);
    }
  }

  private boolean getUsersPage(List<User> users, int startIndex, int maxCount, boolean cacheConn)
      throws IllegalArgumentException, AGSSecurityException
  {
    if (users == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[36]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    String params = STRINGS[45] + startIndex + STRINGS[44] + maxCount + "}";

    LdapContext context = null;
    try

    {
      context = openContextFor(usersServerUrl, usersBaseDn, userFilter, REFERRAL_IGNORE, cacheConn);
      int pageSize = (maxCount > 0) ? maxCount : DEFAULT_PAGE_SIZE;
      context.setRequestControls(null);
      context.setRequestControls(new Control[] { new PagedResultsControl(pageSize, Control.CRITICAL) });
      SearchControls controls = new SearchControls();
      controls.setReturningAttributes(userAttributes);
      controls.setSearchScope(userSearchScope);

      byte[] cookie = null;
      boolean maxCountReached = false;
      int objIndex = -1;
      boolean moreData = false;
      while (true)

      {
        NamingEnumeration<SearchResult> results = context.search("", userFilter, controls);
        while (results != null && results.hasMoreElements())
        {
          SearchResult sr = results.next();

          if (maxCountReached)
          {
            moreData = true;
            results.close();
            break;
          }
          objIndex = objIndex + 1;

          if (objIndex >= startIndex)
          {
            User u = toUser(sr, null);
            if (u != null)
            {
              users.add(u);
            }
            if (objIndex == (startIndex + pageSize - 1))
            {
              maxCountReached = true;
              continue;
            }
          }
          if (LdapIdentityStore.flowSwitch)
          {
            break;
          }
        }
        Control[] contextControls = context.getResponseControls();
        if (contextControls != null)
        {
          for (Control control : contextControls)
          {
            if (control instanceof PagedResultsResponseControl)
            {
              PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
              cookie = prrc.getCookie();
              break;
            }
            if (LdapIdentityStore.flowSwitch)
            {
              break;
            }
          }
        }
        context.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });

        if (cookie == null || cookie.length == 0)
        {
          return moreData;
        }
        if (maxCountReached)
        {
          // probe one entry past the page to tell whether more data exists
          context.setRequestControls(new Control[] { new PagedResultsControl(1, cookie, Control.CRITICAL) });
          NamingEnumeration<SearchResult> temp = context.search("", userFilter, controls);
          moreData = temp.hasMoreElements();
          temp.close();
          return moreData;
        }
      }
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      if (context != null)
      {
        try
        {
          context.setRequestControls(null);
        }
        catch (NamingException e)
        {
        }
      }
      stopwatch.stopMillis();
      String stat = STRINGS[43] + params + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      stat += STRINGS[30] + ((users == null) ? "-" : users.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public void addRole(Role newRole) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void updateRole(Role modifiedRole) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void deleteRole(String rolename) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public Role getRole(String rolename) throws AGSSecurityException
  {
    try

    {
      return findRole(rolename, USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return findRole(rolename, DONT_USE_CACHE_CONN);
    }
  }

  private Role findRole(String rolename, boolean cacheConn) throws AGSSecurityException
  {
    Args.checkForNull(STRINGS[83], rolename);
    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();

    LdapContext context = null;
    try

    {
      String prefix = domainPrefix(rolename);
      String baseRolename = stripDomain(rolename);
      if (prefix != null && netBiosToNcName.containsKey(prefix))
      {
        context = openContextFor(usersServerUrl, netBiosToNcName.get(prefix), STRINGS[1] + roleFilter, REFERRAL_FOLLOW,
            cacheConn);
      }

      else
      {
        context = openContextFor(rolesUrl, rolesBaseDn, roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], rolenameAttr, escapeFilterValue(baseRolename, false), roleFilter);
      SearchResult queryResult = searchFirst(roleAttributes, roleSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        return null;
      }
      return toRole(queryResult, prefix);
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[82] + stripDomain(rolename) + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public long getTotalRoles() throws AGSSecurityException
  {
    try

    {
      return countRoles(USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return countRoles(DONT_USE_CACHE_CONN);
    }
  }

  private long countRoles(boolean cacheConn) throws AGSSecurityException
  {
    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();

    LdapContext context = null;
    try

    {
      context = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_IGNORE, cacheConn);
      return countResults(context, roleFilter, roleSearchScope, roleAttributes);
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[7] + stopwatch.elapsedTime() + STRINGS[8];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public boolean getAllRoles(List<Role> roles, String rolenamePattern, int maxCount) throws IllegalArgumentException,
      AGSSecurityException
  {
    try

    {
      return getRoles(roles, rolenamePattern, maxCount, USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return getRoles(roles, rolenamePattern, maxCount, DONT_USE_CACHE_CONN);
    }
  }

  private boolean getRoles(List<Role> roles, String rolenamePattern, int maxCount, boolean cacheConn)
      throws IllegalArgumentException, AGSSecurityException
  {
    if (roles == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[41]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    String params = STRINGS[28] + rolenamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    try

    {

      SearchControls controls = new SearchControls();
      controls.setReturningAttributes(roleAttributes);
      controls.setSearchScope(roleSearchScope);
      int count = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;
      controls.setCountLimit(count);

      String rolePrefix = domainPrefix(rolenamePattern);
      String roleValue = escapeFilterValue(stripDomain(rolenamePattern), true);
      if (rolePrefix != null && netBiosToNcName.containsKey(rolePrefix))
      {
        context = openContextFor(rolesServerUrl, netBiosToNcName.get(rolePrefix), STRINGS[1] + roleFilter,
            REFERRAL_IGNORE, cacheConn);
      }

      else
      {
        context = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_IGNORE, cacheConn);
      }

      String filter = STRINGS[2] + roleFilter;

      if (roleValue != null)
      {
        filter += STRINGS[37] + rolenameAttr + "=" + roleValue + STRINGS[38] + roleValue + STRINGS[34];
      }
      filter += ")";

      int resultCount = 0;
      NamingEnumeration<SearchResult> results = context.search("", filter, controls);
      while (results != null && results.hasMoreElements())
      {
        Role role = toRole(results.next(), rolePrefix);
        if (role != null)
        {
          roles.add(role);
          resultCount++;
        }
        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      boolean moreData = results.hasMore() && (resultCount >= count);
      return moreData;
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[42] + params + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      stat += STRINGS[30] + ((roles == null) ? "-" : roles.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public boolean getAllRoles(List<Role> roles, int startIndex, int maxCount) throws AGSSecurityException
  {
    try

    {
      return getRolesPage(roles, startIndex, maxCount, USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return getRolesPage(roles, startIndex, maxCount, DONT_USE_CACHE_CONN);
    }
  }

  private boolean getRolesPage(List<Role> roles, int startIndex, int maxCount, boolean cacheConn)
      throws AGSSecurityException
  {
    if (roles == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[41]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    String params = STRINGS[45] + startIndex + STRINGS[44] + maxCount + "}";

    LdapContext context = null;
    try

    {
      context = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_IGNORE, cacheConn);
      int pageSize = (maxCount > 0) ? maxCount : DEFAULT_PAGE_SIZE;

      boolean maxCountReached = false;

      context.setRequestControls(null);
      PagedResultsControl requestControl = new PagedResultsControl(pageSize, Control.CRITICAL);
      context.setRequestControls(new Control[]

      { requestControl });
      SearchControls controls = new SearchControls();
      controls.setReturningAttributes(roleAttributes);
      controls.setSearchScope(roleSearchScope);

      byte[] cookie = null;
      boolean moreData = false;
      int objIndex = -1;
      while (true)

      {
        NamingEnumeration<SearchResult> results = context.search("", roleFilter, controls);
        while (results != null && results.hasMoreElements())
        {
          SearchResult sr = results.next();

          if (maxCountReached)
          {
            moreData = true;
            results.close();
            break;
          }

          objIndex = objIndex + 1;

          if (objIndex >= startIndex)
          {
            Role r = toRole(sr, null);
            if (r != null)
            {
              roles.add(r);
            }
            if (objIndex == (startIndex + pageSize - 1))
            {
              maxCountReached = true;
              continue;
            }
          }
          if (LdapIdentityStore.flowSwitch)
          {
            break;
          }
        }
        Control[] contextControls = context.getResponseControls();
        if (contextControls != null)
        {
          for (Control control : contextControls)
          {
            if (control instanceof PagedResultsResponseControl)
            {
              PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
              cookie = prrc.getCookie();
              break;
            }
            if (LdapIdentityStore.flowSwitch)
            {
              break;
            }
          }
        }
        context.setRequestControls(new Control[]

        { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });

        if (cookie == null || cookie.length == 0)
        {
          return moreData;
        }
        if (maxCountReached)
        {
          // probe one entry past the page to tell whether more data exists
          context.setRequestControls(new Control[]

          { new PagedResultsControl(1, cookie, Control.CRITICAL) });
          NamingEnumeration<SearchResult> temp = context.search("", roleFilter, controls);
          moreData = temp.hasMoreElements();
          temp.close();
          return moreData;
        }
      }
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      if (context != null)
      {
        try
        {
          context.setRequestControls(null);
        }
        catch (NamingException e)
        {
        }
      }
      stopwatch.stopMillis();
      String stat = STRINGS[80] + params + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      stat += STRINGS[30] + ((roles == null) ? "-" : roles.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public void assignRoles(String username, List<String> rolenames) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void removeRoles(String username, List<String> rolenames) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  // ##### User/role assignments
  @Override
  public boolean getUsersWithinRole(String rolename, List<String> usernames, String usernamePattern, int maxCount)
      throws AGSSecurityException
  {
    if (Boolean.parseBoolean(AdminProperties.get(STRINGS[39])))
    {
      try

      {
        return collectUsernamesInRoleByDn(rolename, usernames, usernamePattern, maxCount, USE_CACHE_CONN);
      }

      catch (Exception e)
      {
        return collectUsernamesInRoleByDn(rolename, usernames, usernamePattern, maxCount, DONT_USE_CACHE_CONN);
      }
    }

    else
    {
      try

      {
        return collectUsernamesInRole(rolename, usernames, usernamePattern, maxCount, USE_CACHE_CONN);
      }

      catch (Exception e)
      {
        return collectUsernamesInRole(rolename, usernames, usernamePattern, maxCount, DONT_USE_CACHE_CONN);
      }
    }

  }

  @Override
  public boolean getUserObjectsWithinRole(String rolename, List<User> users, String usernamePattern, int maxCount)
      throws IllegalArgumentException, AGSSecurityException
  {
    if (Boolean.parseBoolean(AdminProperties.get(STRINGS[39])))
    {
      try

      {
        return collectUsersInRoleByDn(rolename, users, usernamePattern, maxCount, USE_CACHE_CONN);
      }

      catch (Exception e)
      {
        return collectUsersInRoleByDn(rolename, users, usernamePattern, maxCount, DONT_USE_CACHE_CONN);
      }
    }

    else
    {
      try

      {
        return collectUsersInRole(rolename, users, usernamePattern, maxCount, USE_CACHE_CONN);
      }

      catch (Exception e)
      {
        return collectUsersInRole(rolename, users, usernamePattern, maxCount, DONT_USE_CACHE_CONN);
      }
    }

  }

  private boolean collectUsernamesInRole(String rolename, List<String> usernames, String usernamePattern, int maxCount,
      boolean cacheConn) throws AGSSecurityException
  {
    Args.checkForNull(rolename);
    if (usernames == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[68]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();

    String queryBase = rolename;
    String params = STRINGS[28] + usernamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    try

    {
      String prefix = domainPrefix(rolename);
      String baseRolename = stripDomain(rolename);
      if (prefix != null && netBiosToNcName.containsKey(prefix) && netBiosToDnsRoot.containsKey(prefix))
      {
        String dnsRoot = netBiosToDnsRoot.get(prefix);
        context = openContextFor(STRINGS[0] + dnsRoot + STRINGS[5], netBiosToNcName.get(prefix), STRINGS[1]
            + roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      else
      {
        context = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], rolenameAttr, escapeFilterValue(baseRolename, false), roleFilter);

      SearchResult queryResult = searchFirst(roleAttributes, roleSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(baseRolename).message());
      }

      SearchControls queryControls = new SearchControls();
      queryControls.setReturningAttributes(roleAttributes);
      int queryCount = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;
      queryControls.setCountLimit(queryCount);

      List<String> userDns = this.<String> getAttributeValues(roleMemberAttr, -1, queryResult.getAttributes());

      int resultCount = 0;
      for (String userDn : userDns)
      {
        User user = findUserByFilter(userDn, usernamePattern, cacheConn);
        if (user != null)
        {

          resultCount++;
          usernames.add(user.getUsername());

          if (resultCount >= queryCount && !LdapIdentityStore.flowSwitch)
          {
            break;
          }
        }

        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      return resultCount >= queryCount && userDns.size() > resultCount;
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[67] + queryBase + STRINGS[32] + params + STRINGS[9] + stopwatch.elapsedTime()
          + STRINGS[8];
      stat += STRINGS[30] + ((usernames == null) ? "-" : usernames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  private boolean collectUsersInRole(String rolename, List<User> users, String usernamePattern, int maxCount,
      boolean cacheConn) throws AGSSecurityException
  {
    Args.checkForNull(rolename);
    if (users == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[68]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();

    String queryBase = rolename;
    String params = STRINGS[28] + usernamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    try

    {
      String prefix = domainPrefix(rolename);
      String baseRolename = stripDomain(rolename);
      if (prefix != null && netBiosToNcName.containsKey(prefix) && netBiosToDnsRoot.containsKey(prefix))
      {
        String dnsRoot = netBiosToDnsRoot.get(prefix);
        context = openContextFor(STRINGS[0] + dnsRoot + STRINGS[5], netBiosToNcName.get(prefix), STRINGS[1]
            + roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      else
      {
        context = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], rolenameAttr, escapeFilterValue(baseRolename, false), roleFilter);

      SearchResult queryResult = searchFirst(roleAttributes, roleSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(baseRolename).message());
      }

      SearchControls queryControls = new SearchControls();
      queryControls.setReturningAttributes(roleAttributes);
      int queryCount = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;
      queryControls.setCountLimit(queryCount);

      List<String> userDns = this.<String> getAttributeValues(roleMemberAttr, -1, queryResult.getAttributes());

      int resultCount = 0;
      for (String userDn : userDns)
      {
        User user = findUserByFilter(userDn, usernamePattern, cacheConn);
        if (user != null)
        {

          resultCount++;
          users.add(user);

          if (resultCount >= queryCount && !LdapIdentityStore.flowSwitch)
          {
            break;
          }
        }

        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      return resultCount >= queryCount && userDns.size() > resultCount;
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[67] + queryBase + STRINGS[32] + params + STRINGS[9] + stopwatch.elapsedTime()
          + STRINGS[8];
      stat += STRINGS[30] + ((users == null) ? "-" : users.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  private boolean collectUsernamesInRoleByDn(String rolename, List<String> usernames, String usernamePattern,
      int maxCount, boolean cacheConn) throws AGSSecurityException
  {
    Args.checkForNull(rolename);
    if (usernames == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[68]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();

    String queryBase = rolename;
    String params = STRINGS[28] + usernamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    NamingEnumeration<SearchResult> queryResults = null;
    try

    {
      String prefix = domainPrefix(rolename);
      String baseRolename = stripDomain(rolename);
      if (prefix != null && netBiosToNcName.containsKey(prefix) && netBiosToDnsRoot.containsKey(prefix))
      {
        String dnsRoot = netBiosToDnsRoot.get(prefix);
        context = openContextFor(STRINGS[0] + dnsRoot + STRINGS[5], netBiosToNcName.get(prefix), STRINGS[1]
            + roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      else
      {
        context = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], rolenameAttr, escapeFilterValue(baseRolename, false), roleFilter);
      SearchResult queryResult = searchFirst(roleAttributes, roleSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(baseRolename).message());
      }

      String queryDn = queryResult.getNameInNamespace();
      queryDn = queryDn.contains("\\") ? queryDn.replace("\\", STRINGS[6]) : queryDn;

      SearchControls usersControls = new SearchControls();
      usersControls.setSearchScope(userSearchScope);
      usersControls.setReturningAttributes(userAttributes);

      int userCount = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;
      usersControls.setCountLimit(userCount);

      queryFilter = STRINGS[2]
          + String.format(STRINGS[65], roleMemberOfAttr, LDAP_MATCHING_RULE_IN_CHAIN, queryDn, userFilter);

      if (usernamePattern != null)
      {
        queryFilter += "(" + usernameAttr + "=" + escapeFilterValue(usernamePattern, true) + STRINGS[27];
      }
      queryFilter += ")";

      queryResults = context.search("", queryFilter, usersControls);

      int userCounter = 0;
      while (queryResults.hasMoreElements())
      {
        SearchResult result = queryResults.next();
        User u = toUser(result, null);

        if (u != null)
        {
          userCounter++;
          usernames.add(u.getUsername());
        }

        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      return queryResults.hasMore() && (userCounter >= userCount);
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[67] + queryBase + STRINGS[66] + params + STRINGS[9] + stopwatch.elapsedTime()
          + STRINGS[8];
      stat += STRINGS[30] + ((usernames == null) ? "-" : usernames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  private boolean collectUsersInRoleByDn(String rolename, List<User> users, String usernamePattern, int maxCount,
      boolean cacheConn) throws AGSSecurityException
  {
    Args.checkForNull(rolename);
    if (users == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[68]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();

    String queryBase = rolename;
    String params = STRINGS[28] + usernamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    NamingEnumeration<SearchResult> queryResults = null;
    try

    {
      String prefix = domainPrefix(rolename);
      String baseRolename = stripDomain(rolename);
      if (prefix != null && netBiosToNcName.containsKey(prefix) && netBiosToDnsRoot.containsKey(prefix))
      {
        String dnsRoot = netBiosToDnsRoot.get(prefix);
        context = openContextFor(STRINGS[0] + dnsRoot + STRINGS[5], netBiosToNcName.get(prefix), STRINGS[1]
            + roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      else
      {
        context = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], rolenameAttr, escapeFilterValue(baseRolename, false), roleFilter);
      SearchResult queryResult = searchFirst(roleAttributes, roleSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(baseRolename).message());
      }

      String queryDn = queryResult.getNameInNamespace();
      queryDn = queryDn.contains("\\") ? queryDn.replace("\\", STRINGS[6]) : queryDn;

      SearchControls usersControls = new SearchControls();
      usersControls.setSearchScope(userSearchScope);
      usersControls.setReturningAttributes(userAttributes);

      int userCount = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;
      usersControls.setCountLimit(userCount);

      queryFilter = STRINGS[2]
          + String.format(STRINGS[65], roleMemberOfAttr, LDAP_MATCHING_RULE_IN_CHAIN, queryDn, userFilter);

      if (usernamePattern != null)
      {
        queryFilter += "(" + usernameAttr + "=" + escapeFilterValue(usernamePattern, true) + STRINGS[27];
      }
      queryFilter += ")";

      queryResults = context.search("", queryFilter, usersControls);

      int userCounter = 0;
      while (queryResults.hasMoreElements())
      {
        SearchResult result = queryResults.next();
        User u = toUser(result, null);

        if (u != null)
        {
          userCounter++;
          users.add(u);
        }

        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      return queryResults.hasMore() && (userCounter >= userCount);
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[67] + queryBase + STRINGS[66] + params + STRINGS[9] + stopwatch.elapsedTime()
          + STRINGS[8];
      stat += STRINGS[30] + ((users == null) ? "-" : users.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  private boolean collectRolenamesOfUserEntry(String username, List<String> rolenames, String rolenamePattern,
      int maxCount, boolean cacheConn) throws IllegalArgumentException, AGSSecurityException
  {
    Args.checkForNull(username);
    if (rolenames == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[46]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    String params = STRINGS[28] + rolenamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    try

    {
      String prefix = domainPrefix(username);
      username = stripDomain(username);
      if (prefix != null && netBiosToNcName.containsKey(prefix))
      {
        context = openContextFor(rolesServerUrl, netBiosToNcName.get(prefix), STRINGS[1] + roleFilter, REFERRAL_FOLLOW,
            cacheConn);
      }

      else
      {
        context = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], rolenameAttr, escapeFilterValue(username, false), roleFilter);

      SearchResult queryResult = searchFirst(roleAttributes, roleSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(username).message());
      }

      SearchControls queryControls = new SearchControls();
      queryControls.setReturningAttributes(roleAttributes);
      int queryCount = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;
      queryControls.setCountLimit(queryCount);

      List<String> roleDns = this.<String> getAttributeValues(roleMemberAttr, -1, queryResult.getAttributes());

      int resultCount = 0;
      for (String roleDn : roleDns)
      {
        Role role = findRoleEntry(roleDn, rolenamePattern, cacheConn);
        if (role != null)
        {
          resultCount++;
          rolenames.add(role.getRolename());
          if (resultCount >= queryCount && !LdapIdentityStore.flowSwitch)
          {
            break;
          }
        }
        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      return resultCount >= queryCount && roleDns.size() > resultCount;
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[47] + username + STRINGS[32] + params + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      stat += STRINGS[30] + ((rolenames == null) ? "-" : rolenames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  // ##### Roles assignment to users
  @Override
  public boolean getRolesForUser(String username, List<String> rolenames, String rolenamePattern, int maxCount)
      throws AGSSecurityException
  {
    if (Boolean.parseBoolean(AdminProperties.get(STRINGS[39])))
    {
      try

      {
        return collectRolenamesOfUserByDn(username, rolenames, rolenamePattern, maxCount, USE_CACHE_CONN);
      }

      catch (Exception e)
      {
        return collectRolenamesOfUserByDn(username, rolenames, rolenamePattern, maxCount, DONT_USE_CACHE_CONN);
      }
    }

    else
    {
      try

      {
        return collectRolenamesOfUser(username, rolenames, rolenamePattern, maxCount, USE_CACHE_CONN);
      }

      catch (Exception e)
      {
        return collectRolenamesOfUser(username, rolenames, rolenamePattern, maxCount, DONT_USE_CACHE_CONN);
      }
    }

  }

  private boolean collectRolenamesOfUser(String username, List<String> rolenames, String rolenamePattern, int maxCount,
      boolean cacheConn) throws IllegalArgumentException, AGSSecurityException
  {
    Args.checkForNull(username);
    if (rolenames == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[31]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    String queryBase = username;
    String params = STRINGS[28] + rolenamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    try

    {
      String prefix = domainPrefix(username);
      String baseUsername = stripDomain(username);
      if (prefix != null && netBiosToNcName.containsKey(prefix))
      {
        String dnsRoot = netBiosToDnsRoot.get(prefix);
        context = openContextFor(STRINGS[0] + dnsRoot + STRINGS[5], netBiosToNcName.get(prefix), STRINGS[1] + userFilter,
            REFERRAL_FOLLOW, cacheConn);
      }

      else
      {
        context = openContextFor(usersServerUrl, usersBaseDn, userFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], usernameAttr, escapeFilterValue(baseUsername, false), userFilter);

      SearchResult queryResult = searchFirst(userAttributes, userSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(baseUsername).message());
      }

      int queryCount = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;

      List<String> roleDns = this.<String> getAttributeValues(userMemberOfAttr, -1, queryResult.getAttributes());

      int resultCount = 0;
      for (String roleDn : roleDns)
      {
        Role role = findRoleEntry(roleDn, rolenamePattern, cacheConn);
        if (role != null)
        {
          resultCount++;
          rolenames.add(role.getRolename());
          if (resultCount >= queryCount && !LdapIdentityStore.flowSwitch)
          {
            break;
          }
        }
        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      return resultCount >= queryCount && roleDns.size() > resultCount;
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[33] + queryBase + STRINGS[32] + params + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      stat += STRINGS[30] + ((rolenames == null) ? "-" : rolenames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  private boolean collectRolenamesOfUserByDn(String username, List<String> rolenames, String rolenamePattern,
      int maxCount, boolean cacheConn) throws IllegalArgumentException, AGSSecurityException
  {
    Args.checkForNull(username);
    if (rolenames == null)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INPUT_ARG_NULL.params(STRINGS[31]).message());
    }

    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    String queryBase = username;
    String params = STRINGS[28] + rolenamePattern + STRINGS[29] + maxCount + "}";

    LdapContext context = null;
    NamingEnumeration<SearchResult> queryResults = null;
    LdapContext rolesContext = null;
    try

    {
      String prefix = domainPrefix(username);
      String baseUsername = stripDomain(username);
      if (prefix != null && netBiosToNcName.containsKey(prefix))
      {
        context = openContextFor(usersServerUrl, netBiosToNcName.get(prefix), STRINGS[1] + userFilter,
            REFERRAL_FOLLOW, cacheConn);
      }

      else
      {
        context = openContextFor(usersServerUrl, usersBaseDn, userFilter, REFERRAL_FOLLOW, cacheConn);
      }

      if (prefix != null && netBiosToNcName.containsKey(prefix) && netBiosToDnsRoot.containsKey(prefix))
      {
        String dnsRoot = netBiosToDnsRoot.get(prefix);
        rolesContext = openContextFor(STRINGS[0] + dnsRoot + STRINGS[5], netBiosToNcName.get(prefix), STRINGS[1]
            + roleFilter, REFERRAL_IGNORE, cacheConn);
      }

      else
      {
        rolesContext = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_IGNORE, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], usernameAttr, escapeFilterValue(baseUsername, false), userFilter);

      SearchResult queryResult = searchFirst(userAttributes, userSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(baseUsername).message());
      }

      String queryDn = queryResult.getNameInNamespace();
      queryDn = queryDn.contains("\\") ? queryDn.replace("\\", STRINGS[6]) : queryDn;

      SearchControls rolesContextControls = new SearchControls();
      rolesContextControls.setSearchScope(roleSearchScope);
      rolesContextControls.setReturningAttributes(roleAttributes);

      int rolesCount = (maxCount > 0) ? maxCount : DEFAULT_MAX_COUNT;
      rolesContextControls.setCountLimit(rolesCount);

      queryFilter = STRINGS[2]
          + String.format(STRINGS[65], roleMemberAttr, LDAP_MATCHING_RULE_IN_CHAIN, queryDn, roleFilter);

      if (rolenamePattern != null)
      {
        queryFilter += "(" + rolenameAttr + "=" + escapeFilterValue(rolenamePattern, true) + STRINGS[27];
      }
      queryFilter += ")";

      queryResults = rolesContext.search("", queryFilter, rolesContextControls);

      int roleCounter = 0;
      while (queryResults.hasMoreElements())
      {
        SearchResult result = queryResults.next();
        Role r = toRole(result, null);

        if (r != null)
        {
          roleCounter++;
          rolenames.add(r.getRolename());
        }

        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }

      return queryResults.hasMore() && (roleCounter >= rolesCount);
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[33] + queryBase + STRINGS[66] + params + STRINGS[9] + stopwatch.elapsedTime()
          + STRINGS[8];
      stat += STRINGS[30] + ((rolenames == null) ? "-" : rolenames.size()) + ".";
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }
  }

  @Override
  public boolean isUserInRole(String username, String rolename) throws IllegalArgumentException, AGSSecurityException
  {
    try

    {
      return checkUserInRole(username, rolename, USE_CACHE_CONN);
    }

    catch (Exception e)
    {
      return checkUserInRole(username, rolename, DONT_USE_CACHE_CONN);
    }
  }

  private boolean checkUserInRole(String username, String rolename, boolean cacheConn) throws IllegalArgumentException,
      AGSSecurityException
  {
    Args.checkForNull(username, rolename);
    LdapContext context = null;
    LdapContext rolesContext = null;

    try

    {
      String usernamePrefix = domainPrefix(username);
      String baseUsername = stripDomain(username);
      if (usernamePrefix != null && netBiosToNcName.containsKey(usernamePrefix))
      {
        context = openContextFor(usersServerUrl, netBiosToNcName.get(usernamePrefix), STRINGS[1] + userFilter,
            REFERRAL_FOLLOW, cacheConn);
      }

      else
      {
        context = openContextFor(usersUrl, usersBaseDn, userFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], usernameAttr, escapeFilterValue(baseUsername, false), userFilter);

      SearchResult queryResult = searchFirst(userAttributes, userSearchScope, queryFilter, context);

      if (queryResult == null)
      {
        throw new Exception(AgsadminLogCode.LDAP_STORE_ENT_MISSING.params(baseUsername).message());
      }

      String userEntryDN = queryResult.getNameInNamespace();
      userEntryDN = userEntryDN.contains("\\") ? userEntryDN.replace("\\", STRINGS[6]) : userEntryDN;

      String rolenamePrefix = domainPrefix(rolename);
      String baseRolename = stripDomain(rolename);
      if (rolenamePrefix != null && netBiosToNcName.containsKey(rolenamePrefix)
          && netBiosToDnsRoot.containsKey(rolenamePrefix))
      {
        String dnsRoot = netBiosToDnsRoot.get(rolenamePrefix);
        rolesContext = openContextFor(STRINGS[0] + dnsRoot + STRINGS[5], netBiosToNcName.get(rolenamePrefix), STRINGS[1]
            + roleFilter, REFERRAL_IGNORE, cacheConn);
      }

      else
      {
        rolesContext = openContextFor(rolesServerUrl, rolesBaseDn, roleFilter, REFERRAL_IGNORE, cacheConn);
      }

      queryFilter = String.format(STRINGS[3], rolenameAttr, escapeFilterValue(baseRolename, false), roleFilter);
      queryResult = searchFirst(roleAttributes, roleSearchScope, queryFilter, rolesContext);

      if (queryResult == null)
      {
        return false;
      }

      String roleDn = queryResult.getNameInNamespace();
      roleDn = roleDn.contains("\\") ? roleDn.replace("\\", STRINGS[6]) : roleDn;

      SearchControls rolesControls = new SearchControls();
      rolesControls.setSearchScope(roleSearchScope);
      rolesControls.setReturningAttributes(roleAttributes);
      rolesControls.setCountLimit(DEFAULT_MAX_COUNT);

      queryFilter = STRINGS[2]
          + String.format(STRINGS[4], roleMemberAttr, LDAP_MATCHING_RULE_IN_CHAIN, userEntryDN, DISTINGUISHED_NAME_ATTR,
              roleDn, roleFilter);
      queryFilter += ")";

      return rolesContext.search("", queryFilter, rolesControls).hasMoreElements();
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  // Authentication
  @Override
  public boolean validateUser(String username, String password) throws AGSSecurityException
  {
    Args.checkForNull(username, password);
    Stopwatch stopwatch = new Stopwatch();
    stopwatch.startMillis();
    try

    {
      // an empty password would turn the bind into an unauthenticated one that succeeds
      if (password.length() == 0)
      {
        return false;
      }

      Hashtable<String, String> env = new Hashtable<String, String>();
      env.put(STRINGS[52], STRINGS[55]);
      String serverUrl = usersServerUrl + usersBaseDn;
      env.put(STRINGS[60], serverUrl);
      env.put(STRINGS[53], REFERRAL_FOLLOW);
      env.put(STRINGS[58], password);

      Hashtable<String, String> ldapsEnv = null;
      String ldapsServerUrl = null;
      if (useLdaps)
      {

        ldapsEnv = new Hashtable<String, String>(env);
        boolean sslVerificationEnabled = !"false".equalsIgnoreCase(AdminProperties.get(STRINGS[51]));
        if (!sslVerificationEnabled)
        {
          ldapsEnv.put(STRINGS[57], AcceptAllSSLSocketFactory.class.getCanonicalName());
        }

        ldapsServerUrl = convertToLdapsURL(serverUrl);
      }

      ArrayList<String> usernameChoices = new ArrayList<String>();
      usernameChoices.add(username);
      SearchResult userSR = null;

      for (String userPrincipal : usernameChoices)
      {
        try

        {
          env.put(STRINGS[56], userPrincipal);

          if (ldapsServerUrl != null && useLdaps)
          {
            try

            {
              ldapsEnv.put(STRINGS[60], ldapsServerUrl);
              ldapsEnv.put(STRINGS[56], userPrincipal);
              DirContext dirContext = new InitialDirContext(ldapsEnv);
              if (dirContext != null)
              {
                dirContext.close();
              }
              return true;
            }

            catch (AuthenticationException e)
            {
              throw e;
            }

            catch (Exception e)
            {
            }
          }
          DirContext dirContext = new InitialDirContext(env);
          if (dirContext != null)
          {
            dirContext.close();
          }
          return true;
        }

        catch (AuthenticationException e)
        {
        }

        catch (NamingException e)
        {
        }

        catch (Exception e)
        {
          throw e;
        }
      }

      userSR = findUserEntry(usernameAttr, username, !USE_CACHE_CONN);
      if (userSR == null)
      {
        return false;
      }
      String userPrincipal = userSR.getNameInNamespace();
      env.put(STRINGS[56], userPrincipal);

      try

      {
        if (ldapsServerUrl != null && useLdaps)
        {
          try

          {
            ldapsEnv.put(STRINGS[60], ldapsServerUrl);
            ldapsEnv.put(STRINGS[56], userPrincipal);
            DirContext dirContext = new InitialDirContext(ldapsEnv);
            if (dirContext != null)
            {
              dirContext.close();
            }
            return true;
          }

          catch (AuthenticationException e)
          {
            throw e;
          }

          catch (Exception e)
          {
          }
        }
        DirContext dirContext = new InitialDirContext(env);
        if (dirContext != null)
        {
          dirContext.close();
        }
        return true;
      }

      catch (Exception e)
      {
      }

      return false;
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }

    finally
    {
      stopwatch.stopMillis();
      String stat = STRINGS[69] + username + STRINGS[9] + stopwatch.elapsedTime() + STRINGS[8];
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }

  }

  @Override
  public String resetPassword(String username, String secretAnswer) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  @Override
  public void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());

  }

  @Override
  public void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer)
      throws AGSSecurityException
  {
    throw new UnsupportedOperationException(AgsadminLogCode.READ_ONLY_LDAP_STORE.message());
  }

  private String domainKeyOf(String distinguishedName)
  {
    String dn = StringUtil.normalize(distinguishedName, StringUtil.NormalizationType.UPPER);
    int index = dn.indexOf(STRINGS[48]);
    if (index == -1)
    {
      return null;
    }
    String key = dn.substring(index).replace(" ", "");
    return key;
  }

  private List<String> getDomainParts()
  {

    List<String> domainParts = new ArrayList<String>();
    String lower = StringUtil.normalize(usersBaseDn, StringUtil.NormalizationType.LOWER);
    if (!lower.contains(STRINGS[49]))
    {
      return domainParts;
    }

    String[] tokens = lower.substring(lower.indexOf(STRINGS[49])).split(STRINGS[49]);
    for (String token : tokens)
    {
      token = token.trim();
      if (!token.equals(""))
      {
        token = token.replaceAll("=", "");
        token = token.replaceAll(",", "");
        domainParts.add(token);
      }
      if (LdapIdentityStore.flowSwitch)
      {
        break;
      }
    }

    return domainParts;
  }

  private List<String> netBiosLogonNames(String username)
  {
    List<String> names = new ArrayList<String>();
    List<String> domainParts = getDomainParts();
    for (String domainPart : domainParts)
    {
      names.add(domainPart + "\\" + username);
      if (LdapIdentityStore.flowSwitch)
      {
        break;
      }
    }
    return names;
  }

  private String userPrincipalName(String username)
  {
    List<String> domainParts = getDomainParts();
    if (domainParts.size() == 0)
    {
      return username;
    }
    StringBuilder domainMachine = new StringBuilder();
    for (String domainPart : domainParts)
    {
      domainMachine.append(domainPart).append(".");
      if (LdapIdentityStore.flowSwitch)
      {
        break;
      }
    }
    String dns = domainMachine.substring(0, domainMachine.lastIndexOf("."));
    return username + ("@" + dns);
  }

  private <T> List<T> getAttributeValues(String attributeName, int valuesCount, Attributes attributes)
      throws NamingException
  {
    List<T> values = new ArrayList<T>();
    if (attributes == null)
    {
      return values;
    }

    Attribute attr = attributes.get(attributeName);
    if (attr == null)
    {
      return values;
    }

    if (valuesCount < 0 || valuesCount >= attr.size())
    {
      valuesCount = attr.size();
    }

    for (int i = 0; i < valuesCount; i++)
    {
      values.add((T) attr.get(i));
      if (LdapIdentityStore.flowSwitch)
      {
        break;
      }
    }
    return values;
  }

  private SearchResult searchFirst(String[] attributes, int scope, String filter, LdapContext context)
      throws Exception
  {
    Args.checkForNull(context);
    SearchControls controls = new SearchControls();
    controls.setReturningAttributes(attributes);
    controls.setSearchScope(scope);
    NamingEnumeration<SearchResult> searchResults = context.search("", filter, controls);
    return (searchResults.hasMore()) ? searchResults.next() : null;
  }

  private Role toRole(SearchResult result, String roleDomainName) throws Exception
  {
    String entryKey = domainKeyOf(result.getNameInNamespace());
    String recordDomain = null;
    if (entryKey != null)
    {
      recordDomain = ncNameToNetBios.get(entryKey);
      // Avoid returning different domains
      if (roleDomainName != null && !roleDomainName.equalsIgnoreCase(recordDomain))
      {
        return null;
      }
    }

    Attributes attributes = result.getAttributes();

    String rolename = null;
    String description = null;

    Attribute attr = attributes.get(rolenameAttr);
    if (attr != null)
    {
      rolename = (String) attr.get(0);
      if (recordDomain != null)
      {
        rolename = recordDomain + "\\" + rolename;
      }
    }

    attr = attributes.get(STRINGS[40]);
    if (attr != null)
    {
      description = (String) attr.get(0);
    }

    if (rolename == null)
    {
      return null;
    }
    Role role = new Role(rolename);
    role.setDescription(description);
    return role;
  }

  private User toUser(SearchResult result, String userDomainName) throws Exception
  {
    String entryKey = domainKeyOf(result.getNameInNamespace());
    String recordDomain = null;
    if (entryKey != null)
    {
      recordDomain = ncNameToNetBios.get(entryKey);
      if (userDomainName != null && !userDomainName.equalsIgnoreCase(recordDomain))
      {
        return null;
      }
    }
    Attributes attributes = result.getAttributes();
    String username = null;
    String email = null;
    String description = null;
    String fullname = null;

    Attribute attr = attributes.get(usernameAttr);
    if (attr != null)
    {
      username = (String) attr.get(0);
      if (recordDomain != null)
      {
        username = recordDomain + "\\" + username;
      }
    }

    attr = attributes.get(userEmailAttr);
    if (attr != null)
    {
      email = (String) attr.get(0);
    }

    attr = attributes.get(STRINGS[40]);
    if (attr != null)
    {
      description = (String) attr.get(0);
    }

    else
    {
      description = result.getNameInNamespace();
    }

    attr = attributes.get(userFullnameAttr);
    if (attr != null)
    {
      fullname = (String) attr.get(0);
    }

    if (username == null)
    {
      return null;
    }
    User user = new User(username);
    user.setDescription(description);
    user.setEmail(email);
    user.setFullname(fullname);
    return user;
  }

  private Role findRoleEntry(String roleDn, String rolenamePattern, boolean cacheConn) throws Exception
  {

    LdapContext context = openContextCached(rolesServerUrl + roleDn, bindUser, bindPassword, REFERRAL_FOLLOW, cacheConn);
    if (context == null)
    {
      return null;
    }

    SearchControls controls = new SearchControls();
    controls.setCountLimit(1);
    controls.setSearchScope(SearchControls.OBJECT_SCOPE);
    controls.setReturningAttributes(roleAttributes);

    String filter = STRINGS[2] + roleFilter;

    if (rolenamePattern != null && !rolenamePattern.equals(""))
    {
      rolenamePattern = escapeFilterValue(stripDomain(rolenamePattern), true);
      filter += "(" + rolenameAttr + "=" + rolenamePattern + STRINGS[27];
    }
    filter += ")";

    NamingEnumeration<SearchResult> results = context.search("", filter, controls);
    return results.hasMoreElements() ? toRole(results.next(), null) : null;

  }

  private SearchResult findUserEntry(String searchAttr, String username, boolean cacheConn) throws Exception
  {
    LdapContext context = null;
    try

    {
      String prefix = domainPrefix(username);
      String baseUsername = stripDomain(username);
      if (prefix != null && netBiosToNcName.containsKey(prefix))
      {
        context = openContextFor(usersServerUrl, netBiosToNcName.get(prefix), STRINGS[1] + userFilter,
            REFERRAL_FOLLOW, cacheConn);
      }

      else
      {
        context = openContextFor(usersUrl, usersBaseDn, userFilter, REFERRAL_FOLLOW, cacheConn);
      }

      String queryFilter = String.format(STRINGS[3], searchAttr, escapeFilterValue(baseUsername, false), userFilter);
      SearchResult queryResult = searchFirst(userAttributes, userSearchScope, queryFilter, context);
      if (queryResult != null)
      {
        return queryResult;
      }
      return null;
    }

    catch (Exception e)
    {
      throw new AGSSecurityException(e);
    }
  }

  private User findUserByFilter(String userDn, String usernamePattern, boolean cacheConn) throws Exception
  {
    LdapContext context = openContextCached(usersServerUrl + userDn, bindUser, bindPassword, REFERRAL_FOLLOW, cacheConn);
    if (context == null)
    {
      return null;
    }

    SearchControls controls = new SearchControls();
    controls.setCountLimit(1);
    controls.setSearchScope(SearchControls.OBJECT_SCOPE);
    controls.setReturningAttributes(userAttributes);

    String filter = STRINGS[2] + userFilter;

    if (usernamePattern != null && !usernamePattern.equals(""))
    {
      usernamePattern = escapeFilterValue(stripDomain(usernamePattern), true);
      filter += "(" + usernameAttr + "=" + usernamePattern + STRINGS[27];
    }
    filter += ")";

    try

    {
      NamingEnumeration<SearchResult> results = context.search("", filter, controls);
      return results.hasMoreElements() ? toUser(results.next(), null) : null;
    }

    catch (Exception e)
    {
      return null;
    }
  }

  private long countResults(LdapContext context, String filter, int scope, String[] attributes)
      throws Exception
  {
    Args.checkForNull(context);
    int pageSize = 1000;
    byte[] cookie = null;
    long count = 0;
    context.setRequestControls(null);
    PagedResultsControl prc = new PagedResultsControl(pageSize, Control.CRITICAL);
    context.setRequestControls(new Control[] { prc });
    SearchControls controls = new SearchControls();
    controls.setSearchScope(scope);
    controls.setReturningAttributes(attributes);
    do

    {
      NamingEnumeration<SearchResult> results = context.search("", filter, controls);
      while (results != null && results.hasMoreElements())
      {
        results.next();
        count++;
        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }
      Control[] contextControls = context.getResponseControls();
      if (contextControls != null)
      {
        for (Control control : contextControls)
        {
          if (control instanceof PagedResultsResponseControl)
          {
            PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
            cookie = prrc.getCookie();
          }
          if (LdapIdentityStore.flowSwitch)
          {
            break;
          }
        }
      }
      context.setRequestControls(new Control[]

      { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
    } while (cookie != null && cookie.length != 0);
    return count;
  }

  private String serverPrefix(String url)
  {
    Args.checkForNull(url);
    int startIndex = 0;
    int firstSlash = url.indexOf('/', startIndex);
    if (firstSlash == -1)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
    }
    int secondSlash = url.indexOf('/', firstSlash + 1);
    if (secondSlash == -1)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
    }
    int prefixIndex = url.indexOf('/', secondSlash + 1);
    if (prefixIndex == -1)
    {
      throw new IllegalArgumentException(AgsadminLogCode.INVALID_LDAP_URL.message());
    }
    return url.substring(0, prefixIndex + 1);
  }

  private LdapContext openContextFor(String urlRoot, String baseDn, String filter, String referral,
      boolean cacheConn) throws Exception
  {
    String serverUrl = urlRoot + baseDn + filter;
    return openContextCached(serverUrl, bindUser, bindPassword, referral, cacheConn);
  }

  public static String convertToLdapsURL(String ldapURL)
  {
    String urlOrig = ldapURL;
    String url = StringUtil.normalize(ldapURL, StringUtil.NormalizationType.LOWER);
    if (url.startsWith(STRINGS[21]))
    {
      return urlOrig;
    }
    if (url.startsWith(STRINGS[25]))
    {
      int serverStartIndex = urlOrig.indexOf(STRINGS[24]) + 3;
      int serverEndIndex = urlOrig.indexOf("/", serverStartIndex);
      String urlTail = urlOrig.substring(4);
      String serverNameAndPort = urlOrig.substring(serverStartIndex, serverEndIndex);
      if (!serverNameAndPort.contains(":"))
      {
        return STRINGS[21] + urlTail;
      }
      String[] splitServerNameAndPort = serverNameAndPort.split(":");
      String serverName = splitServerNameAndPort[0];
      String port = splitServerNameAndPort[1];
      if (port.endsWith(STRINGS[23]))
      {
        port = port.substring(0, port.lastIndexOf(STRINGS[23])) + STRINGS[22];
      }

      else
      {
        if (port.endsWith(STRINGS[20]))
        {
          port = port.substring(0, port.lastIndexOf(STRINGS[20])) + STRINGS[26];
        }

        else
        {
          return null;
        }
      }
      String serverNameAndPortNew = serverName + ":" + port;
      return STRINGS[21] + urlTail.replaceFirst(serverNameAndPort, serverNameAndPortNew);
    }

    else
    {
      throw new RuntimeException(STRINGS[19]);
    }
  }

  private class PurgeListener implements ExpiringMap.MapElementPurgeListener<LdapContext>

  {

    @Override
    public void onPurge(LdapContext element)
    {
      try

      {
        element.close();
      }

      catch (Exception e)
      {
      }
    }

  }

  private LdapContext openContextCached(String url, String bindDn, String password, String referral, boolean cacheConn)
      throws Exception
  {
    return openContextInternal(url, bindDn, password, referral, true, cacheConn);
  }

  private LdapContext openContextInternal(String url, String bindDn, String password, String referral,
      boolean canUseLdaps, boolean cacheConn) throws Exception
  {
    Args.checkForNull(url);
    String serverUrl = url.replaceAll(" ", STRINGS[11]);
    // cached per server url, bind credentials and referral mode
    String connectionKey = StringUtil.normalize(serverUrl + bindDn + password + referral,
        StringUtil.NormalizationType.LOWER);

    if (contextCache.containsKey(connectionKey) && cacheConn)
    {
      return contextCache.get(connectionKey);
    }

    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(STRINGS[52], STRINGS[55]);
    env.put(STRINGS[60], serverUrl);
    if (referral == null)
    {
      referral = REFERRAL_FOLLOW;
    }
    env.put(STRINGS[53], referral);

    if (bindDn != null && password != null)
    {
      env.put(STRINGS[56], bindDn);
      env.put(STRINGS[58], password);
    }

    env.put(STRINGS[54], STRINGS[59]);

    if (canUseLdaps && useLdaps)

    {

      Hashtable<String, String> ldapsEnv = new Hashtable<String, String>(env);
      boolean sslVerificationEnabled = !"false".equalsIgnoreCase(AdminProperties.get(STRINGS[51]));

      if (!sslVerificationEnabled)
      {
        ldapsEnv.put(STRINGS[57], AcceptAllSSLSocketFactory.class.getCanonicalName());
      }

      try

      {
        String ldapsUrl = convertToLdapsURL(serverUrl);
        if (ldapsUrl != null)
        {
          ldapsEnv.put(STRINGS[60], ldapsUrl);
          LdapContext context = new InitialLdapContext(ldapsEnv, null);
          contextCache.put(connectionKey, context);
          return context;
        }
      }

      catch (Exception e)
      {
        logger.log(Level.WARNING, AgsadminLogCode.LDAPS_CONN_FAILED_REVERTING);
        useLdaps = false;
      }
    }

    LdapContext context = new InitialLdapContext(env, null);
    contextCache.put(connectionKey, context);
    return context;
  }

  private String stripDomain(String name)
  {
    if (name == null)
    {
      return name;
    }
    int firstBackSlash = name.indexOf('\\');
    name = firstBackSlash != -1 ? name.substring(firstBackSlash + 1) : name;
    return name;
  }

  // escapes a value for use inside an LDAP search filter (RFC 4515)
  private static String escapeFilterValue(String value, boolean keepWildcards)
  {
    if (value == null)
    {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '\\':
          sb.append("\\5c");
          break;
        case '*':
          sb.append(keepWildcards ? "*" : "\\2a");
          break;
        case '(':
          sb.append("\\28");
          break;
        case ')':
          sb.append("\\29");
          break;
        case '\u0000':
          sb.append("\\00");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  private void parseRoleSearchSettings(String url) throws Exception
  {
    roleSearchScope = SearchControls.SUBTREE_SCOPE;
    roleFilter = STRINGS[16];

    int index = url.indexOf('?');
    if (index == -1)
    {
      return;
    }
    String[] elem = url.substring(index).split(STRINGS[63]);
    if (elem.length >= 3)
    {
      if (elem[2].equalsIgnoreCase(STRINGS[64]))
      {
        roleSearchScope = SearchControls.OBJECT_SCOPE;
      }
      else if (elem[2].equalsIgnoreCase(STRINGS[62]))
      {
        roleSearchScope = SearchControls.ONELEVEL_SCOPE;
      }
      else if (elem[2].equalsIgnoreCase(STRINGS[61]))
      {
        roleSearchScope = SearchControls.SUBTREE_SCOPE;
      }
    }
    if (elem.length >= 4 && !elem[3].equals(""))
    {
      roleFilter = elem[3];
    }
  }

  private void parseUserSearchSettings(String url) throws Exception
  {
    userSearchScope = SearchControls.SUBTREE_SCOPE;
    userFilter = STRINGS[16];

    int index = url.indexOf('?');
    if (index == -1)
    {
      return;
    }
    String[] elem = url.substring(index).split(STRINGS[63]);
    if (elem.length >= 3)
    {
      if (elem[2].equalsIgnoreCase(STRINGS[64]))
      {
        userSearchScope = SearchControls.OBJECT_SCOPE;
      }
      else if (elem[2].equalsIgnoreCase(STRINGS[62]))
      {
        userSearchScope = SearchControls.ONELEVEL_SCOPE;
      }
      else if (elem[2].equalsIgnoreCase(STRINGS[61]))
      {
        userSearchScope = SearchControls.SUBTREE_SCOPE;
      }
    }
    if (elem.length >= 4 && !elem[3].equals(""))
    {
      userFilter = elem[3];
    }
  }

  private void loadDomains() throws Exception
  {

    String partitionDn = findConfigNamingContext(!USE_CACHE_CONN);
    String stat = STRINGS[13] + partitionDn;
    logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    if (partitionDn == null)
    {
      return;
    }

    String baseUrl = "";
    if (usersUrl != null)
    {
      baseUrl += usersUrl;
    }

    else
    {
      baseUrl += rolesUrl;
    }

    if (!baseUrl.endsWith("/"))
    {
      baseUrl += "/";
    }

    String partitionsUrl = baseUrl + STRINGS[18] + partitionDn;
    LdapContext partitions = null;
    try

    {
      partitions = openContextCached(partitionsUrl, bindUser, bindPassword, REFERRAL_FOLLOW, !USE_CACHE_CONN);
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
      List<String> partitionDns = new ArrayList<String>();
      NamingEnumeration<SearchResult> results = partitions.search("", STRINGS[16], controls);
      while (results.hasMoreElements())
      {
        SearchResult sr = results.next();
        partitionDns.add(sr.getNameInNamespace());
        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }
      for (String dn : partitionDns)
      {
        LdapContext partition = openContextCached(baseUrl + dn, bindUser, bindPassword, REFERRAL_FOLLOW,
            !USE_CACHE_CONN);
        try

        {
          SearchResult partitionResult = searchFirst(new String[]

          { DOMAIN_SUFFIX_ATTR, NET_BIOS_NAME_ATTR, DNS_ROOT_ATTR }, SearchControls.SUBTREE_SCOPE, STRINGS[16],
              partition);

          if (partitionResult != null)
          {
            Attributes partitionAttributes = partitionResult.getAttributes();
            String ncName = (String) partitionAttributes.get(DOMAIN_SUFFIX_ATTR).get();
            String netBiosName = (String) partitionAttributes.get(NET_BIOS_NAME_ATTR).get();
            String dnsRoot = (String) partitionAttributes.get(DNS_ROOT_ATTR).get();
            String netBiosKey = StringUtil.normalize(netBiosName, StringUtil.NormalizationType.UPPER);
            netBiosToNcName.put(netBiosKey, ncName);
            netBiosToDnsRoot.put(netBiosKey, dnsRoot);
            ncNameToNetBios.put(StringUtil.normalize(ncName, StringUtil.NormalizationType.UPPER), netBiosName);
          }
        }

        catch (Exception e)
        {
        }

        if (LdapIdentityStore.flowSwitch)
        {
          break;
        }
      }
    }

    catch (Exception e)
    {
      e.printStackTrace();
    }

    finally
    {
      stat = STRINGS[14] + netBiosToNcName;
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));

      stat = STRINGS[17] + ncNameToNetBios;
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));

      stat = STRINGS[15] + netBiosToDnsRoot;
      logger.log(Level.FINE, AgsadminLogCode.ACTIVE_DIRECTORY_DETAILS_STATISTICS.params(stat));
    }

  }

  private String findConfigNamingContext(boolean cacheConn) throws Exception
  {

    String dn = null;
    String baseUrl = "";
    if (usersUrl != null)
    {
      baseUrl += usersUrl;
    }

    else
    {
      baseUrl += rolesUrl;
    }

    LdapContext rootContext = openContextCached(baseUrl, bindUser, bindPassword, REFERRAL_FOLLOW, cacheConn);
    SearchResult sr = searchFirst(new String[]{CONFIG_NAMING_CTX_ATTR}, SearchControls.OBJECT_SCOPE,
        STRINGS[16], rootContext);
    if (sr != null)
    {
      dn = (String) sr.getAttributes().get(CONFIG_NAMING_CTX_ATTR).get();
    }
    return dn;
  }

  private static final String[] STRINGS;

  static

  {
    String[] s = new String[84];

    s[0] = fromXorChars(toXorChars(""));
    s[1] = fromXorChars(toXorChars(""));
    s[2] = fromXorChars(toXorChars(""));
    s[3] = fromXorChars(toXorChars(""));
    s[4] = fromXorChars(toXorChars(""));
    s[5] = fromXorChars(toXorChars(""));
    s[6] = fromXorChars(toXorChars(""));
    s[7] = fromXorChars(toXorChars(""));
    s[8] = fromXorChars(toXorChars(""));
    s[9] = fromXorChars(toXorChars(""));
    s[10] = fromXorChars(toXorChars(""));
    s[11] = fromXorChars(toXorChars(""));
    s[12] = fromXorChars(toXorChars(""));
    s[13] = fromXorChars(toXorChars(""));
    s[14] = fromXorChars(toXorChars(""));
    s[15] = fromXorChars(toXorChars(""));
    s[16] = fromXorChars(toXorChars(""));
    s[17] = fromXorChars(toXorChars(""));
    s[18] = fromXorChars(toXorChars(""));
    s[19] = fromXorChars(toXorChars(""));
    s[20] = fromXorChars(toXorChars(""));
    s[21] = fromXorChars(toXorChars(""));
    s[22] = fromXorChars(toXorChars(""));
    s[23] = fromXorChars(toXorChars(""));
    s[24] = fromXorChars(toXorChars(""));
    s[25] = fromXorChars(toXorChars(""));
    s[26] = fromXorChars(toXorChars(""));
    s[27] = fromXorChars(toXorChars(""));
    s[28] = fromXorChars(toXorChars(""));
    s[29] = fromXorChars(toXorChars(""));
    s[30] = fromXorChars(toXorChars(""));
    s[31] = fromXorChars(toXorChars(""));
    s[32] = fromXorChars(toXorChars(""));
    s[33] = fromXorChars(toXorChars(""));
    s[34] = fromXorChars(toXorChars(""));
    s[35] = fromXorChars(toXorChars(""));
    s[36] = fromXorChars(toXorChars(""));
    s[37] = fromXorChars(toXorChars(""));
    s[38] = fromXorChars(toXorChars(""));
    s[39] = fromXorChars(toXorChars(""));
    s[40] = fromXorChars(toXorChars(""));
    s[41] = fromXorChars(toXorChars(""));
    s[42] = fromXorChars(toXorChars(""));
    s[43] = fromXorChars(toXorChars(""));
    s[44] = fromXorChars(toXorChars(""));
    s[45] = fromXorChars(toXorChars(""));
    s[46] = fromXorChars(toXorChars(""));
    s[47] = fromXorChars(toXorChars(""));
    s[48] = fromXorChars(toXorChars(""));
    s[49] = fromXorChars(toXorChars(""));
    s[50] = fromXorChars(toXorChars(""));
    s[51] = fromXorChars(toXorChars(""));
    s[52] = fromXorChars(toXorChars(""));
    s[53] = fromXorChars(toXorChars(""));
    s[54] = fromXorChars(toXorChars(""));
    s[55] = fromXorChars(toXorChars(""));
    s[56] = fromXorChars(toXorChars(""));
    s[57] = fromXorChars(toXorChars(""));
    s[58] = fromXorChars(toXorChars(""));
    s[59] = fromXorChars(toXorChars(""));
    s[60] = fromXorChars(toXorChars(""));
    s[61] = fromXorChars(toXorChars(""));
    s[62] = fromXorChars(toXorChars(""));
    s[63] = fromXorChars(toXorChars(""));
    s[64] = fromXorChars(toXorChars(""));
    s[65] = fromXorChars(toXorChars(""));
    s[66] = fromXorChars(toXorChars(""));
    s[67] = fromXorChars(toXorChars(""));
    s[68] = fromXorChars(toXorChars(""));
    s[69] = fromXorChars(toXorChars(""));
    s[70] = fromXorChars(toXorChars(""));
    s[71] = fromXorChars(toXorChars(""));
    s[72] = fromXorChars(toXorChars(""));
    s[73] = fromXorChars(toXorChars(""));
    s[74] = fromXorChars(toXorChars(""));
    s[75] = fromXorChars(toXorChars(""));
    s[76] = fromXorChars(toXorChars(""));
    s[77] = fromXorChars(toXorChars(""));
    s[78] = fromXorChars(toXorChars(""));
    s[79] = fromXorChars(toXorChars(""));
    s[80] = fromXorChars(toXorChars(""));
    s[81] = fromXorChars(toXorChars(""));
    s[82] = fromXorChars(toXorChars(""));
    s[83] = fromXorChars(toXorChars(""));

    STRINGS = s;

    userFullnameAttr = STRINGS[79];

    userEmailAttr = fromXorChars(toXorChars(""));

  }

  // one-character strings get their first character flipped before the main XOR pass
  private static char[] toXorChars(String msg)
  {
    char[] msgChars = msg.toCharArray();

    if (msgChars.length >= 2)
    {
      return msgChars;
    }

    msgChars[0] ^= 0x30;

    return msgChars;
  }

  private static String fromXorChars(char[] encryptedMsg)
  {

    char[] encryptedMsgChars = encryptedMsg;
    for (int i = 0; i < encryptedMsgChars.length; i++)
    {

      switch (i % 5)
      {
        case 0:
          encryptedMsgChars[i] ^= 'x';
          break;
        case 1:
          encryptedMsgChars[i] ^= 'w';
          break;
        case 2:
          encryptedMsgChars[i] ^= 'R';
          break;
        case 3:
          encryptedMsgChars[i] ^= 'z';
          break;
        default:
          encryptedMsgChars[i] ^= '0';
      }
    }

    return new String(encryptedMsgChars).intern();
  }

}
