/*
 * Exposes local-machine administration operations as JAX-RS endpoints under /local. They cover web
 * adaptor registration, directory, database account, identity store, security, token, indexer,
 * license manager, system property, certificate and log settings, plus HA, restore and indexer
 * controls. Most POST handlers run the same sequence: take the request's JspObject from
 * baseContext, require a configured site through the SiteManager singleton, sanitize the input,
 * apply it through a manager's ...Local method, then either redirect (HTML format) or render a
 * success object. Any exception is put on the JspObject and rendered by buildErrorResponse, and
 * many handlers also schedule a server stop through TomcatController after the change is applied.
 * URIs, JSON keys and messages are read by index from lookupStrings, which the static initializer
 * fills once; the static toggled flag and SiteManager.flowCounter are shared by
 * buildResourceBreadcrumbs, startIndexer and the certificate handler.
 */
package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Every handler path is relative to /local; baseContext, httpServletRequest, buildResponse and
 * buildErrorResponse are not declared here and so come from AdminBaseResource.
 */
@Path("/local")
public class LocalResource 
  extends AdminBaseResource
{
  public LocalResource()
  {
  	super();
  }


  /* ============= Resources ================ */

  @POST
  @Path("/registerWebAdaptor")
  public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL,
                                     @FormParam("machineName") String machineName,
                                     @FormParam("machineIP") String machineIP,
                                     @FormParam("description") String description,
                                     @FormParam("httpPort") int httpPort, 
                                     @FormParam("httpsPort") int httpsPort)
  throws URISyntaxException, SiteCreationException
  {
    // Fetched before the try so the outer catch can attach the exception to this same object and
    // render it as the error response.
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      // If assertSiteConfigured throws, control goes straight to the outer catch, so nothing is
      // sanitized or registered on an unconfigured site.
      sm.assertSiteConfigured();
      // sanitize
      webAdaptorURL = sanitize(webAdaptorURL);
      machineName   = sanitize(machineName);
      machineIP     = sanitize(machineIP);
      description   = sanitize(description);
      // The URL, machine name and IP go into the constructor and the rest is set afterwards; a
      // port missing from the form arrives as 0, because JAX-RS gives an absent primitive
      // parameter its default value.
      WebAdaptor webAdaptor = new WebAdaptor(webAdaptorURL, machineName, machineIP);
      webAdaptor.setHttpPort(httpPort);
      webAdaptor.setHttpsPort(httpsPort);
      webAdaptor.setDescription(description);
      // Registration happens before any response work, so a failure in the response branches below
      // never undoes it.
      sm.getSystemManager().registerWebAdaptorLocal(webAdaptor, true);
      // Set before the format branch so the plain non-HTML response below already carries a
      // success body even if the richer block is skipped or fails.
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
      if (baseContext.getFormat() == Format.HTML)
      {
        // HTML clients get a 303 See Other redirect; the success object on the JspObject is not
        // rendered for them.
        return Response.seeOther(new URI(lookupStrings[19])).build();
      }
      else
      {
        // getRequestURL rebuilds the URL the client called, so its scheme shows which protocol
        // this request came over; a null or empty result skips straight to the plain response.
        StringBuffer requestURI = httpServletRequest.getRequestURL();
        if((requestURI != null) && (requestURI.length() > 0))
        {
          try
          {
            URL u = new URL(requestURI.toString());
            // Only a request whose protocol matches lookupStrings[20] (case-insensitive) gets the
            // extended body with the shared key, adaptor id and adaptor JSON.
            if(u.getProtocol().equalsIgnoreCase(lookupStrings[20]))
            { 
              WebAdaptorConfig webAdaptorConfig = sm.getSystemManager().getWebAdaptorConfig();
              // A missing config throws inside the inner try, so the inner catch swallows it and
              // the caller gets the plain success response rather than an error.
              if(webAdaptorConfig == null)
              {
                throw new ResourceNotFoundException();
              }
              // A fresh success object replaces the one set earlier, so this body carries the
              // status plus the three extra entries.
              JSONObject json = AdminMacros.createOperationSuccessObject();
              json.put(lookupStrings[21], webAdaptorConfig.getSharedKey());
              json.put(lookupStrings[24], webAdaptor.getId());
              json.put(lookupStrings[22], webAdaptor.toJSON());
              jspObject.setObject(json);
              // The adaptor id here is read after registerWebAdaptorLocal has run, so it reflects
              // whatever that call assigned to the object.
              return buildResponse(null, new URI(lookupStrings[25]), jspObject).build();
            }
          }
          catch(Exception e)
          {
            // any failure here falls back to the plain response below
          }
        }
        // Reached when the URL is empty, the protocol differs, or anything in the extended block
        // threw; the JspObject still holds the plain success object.
        return buildResponse(null, new URI(lookupStrings[23]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      // Any failure before the response branches, including the site check, sanitizing or
      // registration, ends up here.
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }


  /**
   * Replaces a web adaptor's settings with the values in this form; only id is passed through
   * unsanitized together with the sanitized fields, and ports left out of the form arrive as 0.
   */
  @POST
  @Path("/editWebAdaptor")
  public Response editWebAdaptor(@FormParam("id") String id, 
                                 @FormParam("machineName") String machineName,
                                 @FormParam("machineIP") String machineIP,
                                 @FormParam("description") String description,
                                 @FormParam("URL") String url,
                                 @FormParam("httpPort") int httpPort, 
                                 @FormParam("httpsPort") int httpsPort, 
                                 @FormParam("clearCache") boolean clearCache)
  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      // The site check runs before the WebAdaptor is built, so an unconfigured site fails without
      // constructing anything.
      SiteManager.getInstance().assertSiteConfigured();
      // sanitize
      machineName   = sanitize(machineName);
      machineIP     = sanitize(machineIP);
      description   = sanitize(description);
      url           = sanitize(url);
      WebAdaptor webAdaptor = new WebAdaptor(id, machineName, machineIP, description, url, httpPort, httpsPort);
      SiteManager sm = SiteManager.getInstance();
      // clearCache is passed straight through; when the form omits it JAX-RS supplies false.
      sm.getSystemManager().editWebAdaptorLocal(webAdaptor, clearCache);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      // This handler stores 15 under lookupStrings[5], whereas the other handlers store 10 under
      // their own key; the number is passed on to the view unchanged.
      json.put(lookupStrings[5], 15);
      jspObject.setObject(json);
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[7])).build();
      }
      else
      {
        return buildResponse(null, new URI(lookupStrings[6]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Removes the web adaptor with the given id through the system manager; the id goes in without
   * sanitizing and is the only input.
   */
  @POST
  @Path("/unregisterWebAdaptor")
  public Response unregisterWebAdaptor(@FormParam("id") String id )
  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    { 
      SiteManager sm = SiteManager.getInstance();
      sm.assertSiteConfigured();
      // Runs only after the site check passes; a failure here leaves the JspObject holding the
      // exception instead of a success object.
      sm.getSystemManager().unregisterWebAdaptorLocal(id);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[55], 10);
      jspObject.setObject(json);
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[57])).build();
      }
      else
      {
        return buildResponse(null, new URI(lookupStrings[56]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Parses a ServerDirectory from the posted JSON, applies it locally and, for any type other than
   * INDEX, schedules a server stop.
   */
  @POST
  @Path("/editDirectory")
  public Response editDirectory(@FormParam("serverDirectory") String serverDirectoryJson)
  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      ServerDirectory serverDirectory = null;
      // The null check comes before the site check, so a missing form field is reported as
      // ResourceNotFoundException whatever state the site is in.
      if(serverDirectoryJson == null)
      {
        throw new ResourceNotFoundException();
      }
      SiteManager.getInstance().assertSiteConfigured();
      // Malformed JSON throws here, before editDirectoryLocal, so nothing is changed on a parse
      // failure.
      serverDirectory = ServerDirectory.fromJSONString(serverDirectoryJson);
      SiteManager sm = SiteManager.getInstance();
      sm.getSystemManager().editDirectoryLocal(serverDirectory);
      // INDEX directory edits skip the stop; every other type, for example DB, schedules
      // TomcatController to stop the server with a 10 * 1000 argument.
      if(!serverDirectory.getDirectoryType().equals(ServerDirectoryType.INDEX)) 
      {
        TomcatController tc = new TomcatController();
        tc.stopServerAynchronously(10 * 1000);
      }
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[33], 10);
      jspObject.setObject(json);
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[34])).build();
      }
      else
      {
        return buildResponse(null, new URI(lookupStrings[32]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Updates the database admin credentials and then schedules a server stop; both values must pass
   * the alphanumeric check before the site is even consulted.
   */
  @POST
  @Path("/updateDataBaseAdminAccount")
  public Response updateAdminAccount(@FormParam("username") String username,
                                     @FormParam("password") String password)
  throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      // The second argument is a lookup string handed to the validator along with the value; a
      // non-alphanumeric username fails here, before the password is checked.
      assertAlphaNumericStrings(username, lookupStrings[37]);
      assertAlphaNumericStrings(password, lookupStrings[38]);
      SiteManager sm = SiteManager.getInstance();
      sm.assertSiteConfigured();
      // Only the username is sanitized; the password is passed on exactly as validated.
      username = sanitize(username);
      sm.getSystemManager().updateDBAdminAccountLocal(username, password);
      // The stop is scheduled only after updateDBAdminAccountLocal returns, so a failed update
      // never triggers it.
      TomcatController tc = new TomcatController();
      tc.stopServerAynchronously(10 * 1000);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[41], 10);
      jspObject.setObject(json);
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[40])).build();
      }
      else
      {
        return buildResponse(null, new URI(lookupStrings[39]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Builds user and group identity store configs from JSON, falling back to a BUILTIN config for
   * each one left empty, and applies both together.
   */
  @POST
  @Path("/updateIdentityStore")
  public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig,
                                      @FormParam("groupStoreConfig") String groupStoreConfig)
  throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      sm.assertSiteConfigured();
      userStoreConfig = sanitize(userStoreConfig);
      groupStoreConfig = sanitize(groupStoreConfig);
      
      IdentityStoreConfig userConfig  = null;
      IdentityStoreConfig groupConfig = null;
      
      // Both fields are handled the same way: a null or zero-length value, for example an omitted
      // groupStoreConfig, yields new IdentityStoreConfig(BUILTIN, null, null) instead of parsing.
      if(userStoreConfig != null && userStoreConfig.length() > 0)
      {
        userConfig = IdentityStoreConfig.fromJSONString(userStoreConfig);
      }
      else
      {
        userConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
      }
      if(groupStoreConfig != null && groupStoreConfig.length() > 0)
      {
        groupConfig = IdentityStoreConfig.fromJSONString(groupStoreConfig);
      }
      else
      {
        groupConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
      }
      // The two configs are applied in one call, so a parse error in either field stops both from
      // being applied.
      sm.getSiteSecurityManager().updateIdentityStore(userConfig, groupConfig);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[9], 10);
      // The success JSON is only placed on the JspObject in the non-HTML branch; HTML callers are
      // redirected and never see it.
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[10])).build();
      }
      else
      {
        jspObject.setObject(json);
        return buildResponse(null, new URI(lookupStrings[8]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Applies posted security properties to the current security configuration, or to a new empty
   * one if none exists, and saves it through the site security manager.
   */
  @POST
  @Path("/updateSecurityConfig")
  public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfigJson)
  throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      SiteManager sm = SiteManager.getInstance();      
      sm.assertSiteConfigured();
      securityConfigJson = sanitize(securityConfigJson);
      // Starting from the stored config means the posted properties are applied to existing state
      // rather than to a fresh object, except when nothing is stored yet.
      SecurityConfig securityConfig = sm.getSiteSecurityManager().getSecurityConfig();
      if(securityConfig == null)
      {
        securityConfig = new SecurityConfig(null, null);
      }
      // Malformed JSON throws from the JSONObject constructor before updateSecurityConfig, leaving
      // the stored config unchanged.
      securityConfig.setProperties(new JSONObject(securityConfigJson));
      sm.getSiteSecurityManager().updateSecurityConfig(securityConfig);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[11], 10);
      jspObject.setObject(json);
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[13])).build();
      }
      else
      {
        return buildResponse(null, new URI(lookupStrings[12]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }

  
  /**
   * Builds a TokenConfig straight from the posted string, saves it and schedules a server stop.
   */
  @POST
  @Path("/updateTokenConfig")
  public Response updateTokenConfig(@FormParam("tokenConfig") String tokenConfig)
  throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      sm.assertSiteConfigured();
      tokenConfig = sanitize(tokenConfig);
      // Parsing happens inside the TokenConfig constructor, so bad input fails here before
      // anything is saved or a stop is scheduled.
      TokenConfig tokenconfig = new TokenConfig(tokenConfig);
      sm.getSiteSecurityManager().updateTokenConfiguration(tokenconfig);
      TomcatController tc = new TomcatController();
      tc.stopServerAynchronously(10 * 1000);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[16], 10);
      jspObject.setObject(json);
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[14])).build();
      }
      else
      {
        return buildResponse(null, new URI(lookupStrings[15]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Builds an IndexerInfo from the posted string, saves it locally and schedules a server stop.
   */
  @POST
  @Path("/updateIndexConfig")
  public Response updateIndexerConfig(@FormParam("indexerConfig") String indexerConfig)
  throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      sm.assertSiteConfigured();
      indexerConfig = sanitize(indexerConfig);
      IndexerInfo indexerInfo = new IndexerInfo(indexerConfig);
      // The stop below depends on this call returning normally; an exception skips it and yields
      // the error response.
      sm.getSystemManager().updateIndexerInfoLocal(indexerInfo);
      TomcatController tc = new TomcatController();
      tc.stopServerAynchronously(10 * 1000);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[26], 10);
      jspObject.setObject(json);
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[27])).build();
      }
      else
      {
        return buildResponse(null, new URI(lookupStrings[28]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Parses LicenseManagerInfo from JSON, saves it and schedules a server stop; breadcrumbs are set
   * before the try, so even the error response carries them.
   */
  @POST
  @Path("/updateLicenseManager")
  public Response updateLicenseManager(@FormParam("licenseManagerInfo") String licenseManagerInfo)
        throws URISyntaxException
  {
    buildResourceBreadcrumbs();
    JspObject jspObject = baseContext.getJspObject();
    // Adds a second breadcrumb after the standard one, keyed by the context path followed by
    // lookupStrings[44] and lookupStrings[46].
    jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + lookupStrings[44] + lookupStrings[46], 
                                    lookupStrings[43]);

    try
    {
      SiteManager sm = SiteManager.getInstance();
      sm.assertSiteConfigured();
      licenseManagerInfo = sanitize(licenseManagerInfo);
      LicenseManagerInfo info = LicenseManagerInfo.fromJSONString(licenseManagerInfo);
      sm.getSystemManager().updateLicenseManagerLocal(info);
      TomcatController tc = new TomcatController();
      tc.stopServerAynchronously(10 * 1000);
      
      // Unlike most handlers, the success object here has no extra numeric entry.
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
      if (baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(lookupStrings[42])).build();
      else
        return buildResponse(null, new URI(lookupStrings[45]), jspObject).build();
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Builds SystemProperties from the posted string, saves them and schedules a server stop.
   */
  @POST
  @Path("/updateSystemProperties")
  public Response updateSystemProperties(@FormParam("properties") String properties)
  throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      sm.assertSiteConfigured();
      properties = sanitize(properties);
      SystemProperties systemProperties = new SystemProperties(properties);
      sm.getSystemManager().updateSystemPropertiesLocal(systemProperties);
      TomcatController tc = new TomcatController();
      tc.stopServerAynchronously(10 * 1000);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[1], 10);
      jspObject.setObject(json);
      if (baseContext.getFormat() == Format.HTML)
      {
        // This breadcrumb is added only on the HTML path, just before the redirect, so non-HTML
        // responses do not include it.
        jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + lookupStrings[3],
                                       lookupStrings[2]);
        return Response.seeOther(new URI(lookupStrings[0])).build();
      }
      else
      {
        return buildResponse(null, new URI(lookupStrings[4]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Checks that the requested key alias exists in the certificate list, then passes alias,
   * protocols and cipher suites to the SSL manager and schedules a server stop.
   */
  @POST
  @Path("/updateWebServerCertificateConfig")
  public Response updateWebServerCertificateConfigPost(@FormParam("keyAlias") String keyAlias,
                                                       @FormParam("sslProtocols") String sslProtocols,
                                                       @FormParam("cipherSuites") String cipherSuites)
    throws URISyntaxException, SiteCreationException
  {
    // The shared static flag is read once at entry, so the loop below uses a single value even if
    // another request changes toggled meanwhile.
    boolean wasToggled = toggled;
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      sm.assertSiteConfigured();
      
      // A null or empty alias fails with the message from lookupStrings[50] before the certificate
      // list is fetched.
      if(keyAlias == null || keyAlias.isEmpty())
      {
        throw new Exception(lookupStrings[50]);
      }
      // found is set only by a case-insensitive alias match; if it is never set, the request fails
      // with the lookupStrings[47] message.
      List<String> aliases = sm.getSSLManager().listCertificates();
      boolean found = false;
      for(String alias : aliases)
      {
        if(keyAlias.equalsIgnoreCase(alias))
        {
          found = true;
          if (!wasToggled)
            break;
        }
        if (wasToggled)
          break;
      }
      if(!found)
      {
        throw new Exception(lookupStrings[47]);
      }
      // sslProtocols and cipherSuites are put in unchecked and unsanitized, so either may be null
      // in the map.
      Map<String,String> postData = new HashMap<String,String>();
      postData.put(lookupStrings[51], keyAlias);
      postData.put(lookupStrings[48], sslProtocols);
      postData.put(lookupStrings[53], cipherSuites);
      sm.getSSLManager().updateWebServerCertificateConfigLocal(postData);
      TomcatController tc = new TomcatController();
      tc.stopServerAynchronously(10 * 1000);
      JSONObject json = AdminMacros.createOperationSuccessObject();
      json.put(lookupStrings[52], 10);
      // As in updateIdentityStore, the success JSON reaches the JspObject only on the non-HTML
      // path.
      if (baseContext.getFormat() == Format.HTML)
      {
        return Response.seeOther(new URI(lookupStrings[54])).build();
      }
      else
      {
        jspObject.setObject(json);
        return buildResponse(null, new URI(lookupStrings[49]), jspObject).build();
      }
    }
    catch (URISyntaxException e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
   
  }
  
  
  /**
   * Builds a LogConfig from the directory, level and maximum age and applies it locally; HTML
   * callers are redirected, others get a success object.
   */
  @POST
  @Path("/logEdit")
  public Response postLogSettingsEdit(@FormParam("logDir") String logDir,
                                      @FormParam("logLevel") String logLevel,
                                      @FormParam("maxLogFileAge") String maxLogFileAge)
  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      
      logDir = sanitize(logDir);
      LogConfig logConfig = new LogConfig();
      logConfig.setLogDir(logDir);
      // logLevel is not sanitized; Level.parse gets the raw form value, and a value it rejects
      // ends in the error response.
      logConfig.setLogLevel(Level.parse(logLevel));
      // maxLogFileAge is validated through getValidInteger with lookupStrings[29] and 90 as its
      // other arguments, the same helper that receives 1000 for pageSize in the query handler.
      logConfig.setMaxLogFileAge(AdminMacros.getValidInteger(maxLogFileAge, lookupStrings[29], 90));
      SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(logConfig);
      if (baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(lookupStrings[31])).build();
      else
      {
        jspObject.setObject(AdminMacros.createOperationSuccessObject());
        return buildResponse(null, new URI(lookupStrings[30]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Removes all local logs through the log manager once the site check passes; it takes no input.
   */
  @POST
  @Path("/logClean")
  public Response postLogsClean()
  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      SiteManager.getInstance().getLogManager().cleanAllLogsLocal();
      if (baseContext.getFormat() == Format.HTML)
        return Response.seeOther(new URI(lookupStrings[36])).build();
      else
      {
        jspObject.setObject(AdminMacros.createOperationSuccessObject());
        return buildResponse(null, new URI(lookupStrings[35]), jspObject).build();
      }
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  @GET
  @Path("/logQuery")
  public Response getLogsQueryResults(@DefaultValue("") @QueryParam("startTime") String startTimeStr,
                                      @DefaultValue("") @QueryParam("endTime") String endTimeStr,
                                      @DefaultValue("WARNING") @QueryParam("level") String level,
                                      @DefaultValue("1000") @QueryParam("pageSize") String pageSizeStr,
                                      @DefaultValue("{}") @QueryParam("filter") String filter)
  throws URISyntaxException, SiteCreationException
  {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager.getInstance().assertSiteConfigured();
      
      /* Sanitize */
      startTimeStr = sanitize(startTimeStr);
      endTimeStr = sanitize(endTimeStr);
      filter = sanitize(filter);
      /* Validate system parameters */
      Long starttime = LogResource.getValidatedTime(startTimeStr, lookupStrings[65]);
      Long endtime = LogResource.getValidatedTime(endTimeStr, lookupStrings[67]);
      Integer pageSize = AdminMacros.getValidInteger(pageSizeStr, lookupStrings[61], 1000);
      /* This may throw exception as well but with the right exception message. */
      LogQueryFilter logFilter = null;
      try
      {
      	// The filter is re-encoded by turning it into bytes with the charset named by
      	// lookupStrings[62] and back into a String with the one named by lookupStrings[66].
      	String decodedFilter = new String(filter.getBytes(lookupStrings[62]), lookupStrings[66]);
        logFilter = new LogQueryFilter(decodedFilter, LogQueryType.PORTAL);
        /* Use this logFilter below to make sure what is returned here is valid. */
      }
      catch(Exception e)
      {
        // Any failure, from an unsupported charset name to a filter LogQueryFilter rejects, is
        // replaced by one exception whose message wraps the sanitized filter.
        throw new Exception(lookupStrings[58] + filter + lookupStrings[59]);
      }
      // The level string is parsed only here, after the filter, so a bad level is reported by
      // Level.parse rather than by the filter message.
      LogQueryRequest request = new LogQueryRequest(starttime, endtime, Level.parse(level), logFilter, pageSize, false);
      jspObject.setObject(SiteManager.getInstance().getLogManager().queryLocal(request));
      // The extra breadcrumb is added only after the query succeeds, so error responses carry only
      // the standard breadcrumb.
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + lookupStrings[63],
                                     lookupStrings[64]);
      return buildResponse(null, new URI(lookupStrings[60]), jspObject).build();
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Resumes the HA plugin through SiteManager; unlike the POST handlers, no site check is made,
   * and the null check on the instance is the only guard.
   */
  @GET
  @Path("/resumeHAPlugin")
  public Response startHAPlugin()
  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      if(sm != null)
      {
        sm.resumeHAPluginLocal();
      }
      // Success leaves the JspObject without an object, and both URI arguments to buildResponse
      // are null.
      return buildResponse(null, null, jspObject).build();
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Pauses the HA plugin with the same guards and response shape as startHAPlugin.
   */
  @GET
  @Path("/stopHAPlugin")
  public Response stopHAPlugin()
  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      if(sm != null)
      {
        sm.pauseHAPluginLocal();
      }
      return buildResponse(null, null, jspObject).build();
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
  }
  
  
  /**
   * Resets this machine when the site is initialized and configured, then schedules a server stop
   * with a 20 * 1000 argument.
   */
  @GET
  @Path("/deleteHA")
  public Response deleteHASite()
  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      if (sm.isSiteInitialized() && sm.isSiteConfigured())
      {
        // Uses the path of the first DB server directory; if getServerDirectories returns an empty
        // array, the index throws and the handler returns the error response.
        sm.resetMachine(ConfigStoreFactory.getConfigStoreConnection(),
                        sm.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
      }
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch(Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
    // Reached only after the try completes, since the catch returns early, so a failed reset never
    // schedules the stop; an unconfigured site still does.
    TomcatController tc = new TomcatController();
    tc.stopServerAynchronously(20 * 1000);
    return buildResponse(null, null, jspObject).build();
  }
  
  
  /**
   * Restores a standalone portal when the site is initialized and configured; in every case that
   * doesn't throw, it then schedules a server stop.
   */
  @GET
  @Path("/restore")
  public Response restore()
    throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      if (sm.isSiteInitialized())
      {
        if (sm.isSiteConfigured())
          sm.restoreToStandAlonePortal();
      }
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch (Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
    TomcatController tc = new TomcatController();
    tc.stopServerAynchronously(20 * 1000);
    return buildResponse(null, null, jspObject).build();
  }
  
  
  /**
   * Calls rollbackHA on a configured site, then schedules the same stop as restore; a failure
   * returns the error response without stopping.
   */
  @GET
  @Path("/rollbackHA")
  public Response rollbackHA()
    throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      if (sm.isSiteInitialized())
      {
        if (sm.isSiteConfigured())
          sm.rollbackHA();
      }
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch (Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
    TomcatController tc = new TomcatController();
    tc.stopServerAynchronously(20 * 1000);
    return buildResponse(null, null, jspObject).build();
  }
  
  
  /**
   * Schedules a server stop with no site check; the success object is set only if scheduling does
   * not throw.
   */
  @GET
  @Path("/restart")
  public Response restartWebApps()
    throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      TomcatController tc = new TomcatController();
      tc.stopServerAynchronously(20 * 1000);
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch (Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
    return buildResponse(null, null, jspObject).build();
  }
  
  
  /**
   * Stops the indexer only when the site is both initialized and configured; otherwise it still
   * reports success without doing anything.
   */
  @GET
  @Path("/stopIndexer")
  public Response stopIndexer()
	  throws URISyntaxException
  {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      if (sm.isSiteInitialized())
      {
        if (sm.isSiteConfigured())
          sm.stopIndexer();
      }
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch (Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
    return buildResponse(null, null, jspObject).build();
  }
  
  
  /**
   * Starts the indexer under the same guard as stopIndexer, then may flip the shared toggled flag
   * after the response is built.
   */
  @GET
  @Path("/startIndexer")
  public Response startIndexer()
	  throws URISyntaxException
  {
    boolean wasToggled = toggled;
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try
    {
      SiteManager sm = SiteManager.getInstance();
      if (sm.isSiteInitialized())
      {
        if (sm.isSiteConfigured())
        {
          sm.startIndexer();
        }
      }
      jspObject.setObject(AdminMacros.createOperationSuccessObject());
    }
    catch (Exception e)
    {
      jspObject.setObject(e);
      return buildErrorResponse(jspObject).build();
    }
    Response response = buildResponse(null, null, jspObject).build();
    // With flowCounter at 0 the flag is left alone; otherwise it becomes the opposite of its value
    // at entry, so with toggled false at entry and flowCounter 2 it ends true.
    if (SiteManager.flowCounter == 0)
      return response;
    else
      toggled = !wasToggled;
    
    return response;
  }


  /* ======== Utility routines ============ */
  
  @Override
  public void buildResourceBreadcrumbs() 
  {
    // Adds the standard breadcrumb, keyed by the context path plus lookupStrings[18]; when toggled
    // is set at entry, it also increments the static SiteManager.flowCounter, which startIndexer
    // reads.
    boolean wasToggled = toggled;
    baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + lookupStrings[18], lookupStrings[17]);
    if (wasToggled)
      SiteManager.flowCounter++;
  }
  
  
  /**
   * Public and static, so every instance and request shares one value; startIndexer writes it and
   * the certificate handler reads it.
   */
  public static boolean toggled = false;
  
  
  /**
   * Filled once by the static initializer; the handlers read it only by fixed index.
   */
  private static final String[] lookupStrings;
   
  
  private static final String textConstantE;
  private static final String textConstantH;
  private static final String textConstantI;
  private static final String textConstantG;
  private static final String textConstantK;
  private static final String textConstantL;
  private static final String textConstantC;
  private static final String textConstantD;
  private static final String textConstantJ;
  private static final String textConstantF;
  private static final String textConstantA;
  
  
  // Strings are kept XOR-encoded and decoded once when the class is loaded.
  static 
  {
    textConstantD = decode("");
    textConstantG = decode("");
    textConstantC = decode("");
    textConstantK = decode("");
    textConstantE = decode("");
    textConstantA = decode("");
    textConstantL = decode("");
    textConstantF = decode("");
    textConstantI = decode("");
    textConstantJ = decode("");
    textConstantH = decode("");
    // The table holds 68 entries, and its positions are the indexes the handlers use, up to 67 in
    // getLogsQueryResults.
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
    };
    // Decoding into a separate array keeps each entry at its original index, and lookupStrings is
    // assigned only after every entry is decoded.
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      decoded[index] = decode(encoded[index]);
    }
    lookupStrings = decoded;
  }
  
  
  /**
   * XORs each character with one of five keys chosen by its position, so the keys repeat every
   * five characters; since XOR undoes itself, the same routine also encodes.
   */
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      // The position modulo 5 picks the key: index 7 gives 7 % 5 = 2 and so key 110, and index 10
      // starts the cycle again with key 78.
      switch (index % 5)
      {
      case 0: 
        key = 78;
        break;
      case 1: 
        key = 34;
        break;
      case 2: 
        key = 110;
        break;
      case 3: 
        key = 66;
        break;
      default: 
        key = 35;
        break;
      }
      // XOR with a key below 128 changes only the low seven bits, so the cast back to char loses
      // nothing.
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning makes equal decoded strings share one instance in the JVM string pool.
    return new String(chars).intern();
  }
}
