/*
 * Serves the admin REST endpoints for servers federated with the portal. Each handler fetches the
 * request's JspObject, adds breadcrumbs and calls the site manager's server federation manager. It
 * then renders the result through buildResponse with a template URI, or stores the caught
 * exception in the JspObject and renders it through buildErrorResponse. GET views of the federate,
 * update and unfederate operations only display data, while the matching POST handlers make the
 * change and, for HTML format, answer with a 303 See Other redirect instead. URLs, breadcrumb
 * paths and labels and JSON keys come from a static table filled once at class load, and a static
 * flag tied to SiteManager.stateCounter is toggled in the constructor and read in
 * buildResourceBreadcrumbs.
 */
package com.esri.arcgis.portal.admin.rest.federation;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.federation.Server;
import com.esri.arcgis.portal.admin.core.federation.Servers;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

@Path("/federation/servers")
public class ServerFederationResource extends AdminBaseResource {
  /**
   * Each URL field is the template URI a handler passes to buildResponse; serversUrl is shared by
   * the root view and by the non-HTML replies of all three POST handlers.
   */
  private String serversUrl = stringTable[8];
  private String federateUrl = stringTable[10];
  private String validateAllUrl = stringTable[11];
  private String serverUrl = stringTable[7];
  private String validateServerUrl = stringTable[12];
  private String unfederateUrl = stringTable[13];
  private String updateUrl = stringTable[9];

  /**
   * Static, so every instance shares it: constructors may invert it, and buildResourceBreadcrumbs
   * reads it to decide whether to bump SiteManager.stateCounter.
   */
  public static boolean traceEnabled = false;
  private static final String[] stringTable = (new String[35]);

  static {
    // Runs once during class initialization, which finishes before any instance field initializer
    // runs, so the URL fields above read filled entries.
    for (int index = 0; index < stringTable.length; index++) {
      stringTable[index] = decode("");
    }
  }

  // XORs each character with a repeating five-value key.
  private static String decode(String encoded) {
    // Works on a copy of the characters and writes each result back in place, so the output keeps
    // the input's length; for example position 7 uses the key in case 2 because 7 % 5 is 2.
    char[] ca = encoded.toCharArray();
    for (int pos = 0; pos < ca.length; pos++) {
      char c = ca[pos];
      switch (pos % 5) {
      case 0: c = (char) (c ^ 0x6d); break;
      case 1: c = (char) (c ^ 0x4f); break;
      case 2: c = (char) (c ^ 0x2a); break;
      case 3: c = (char) (c ^ 0x73); break;
      default: c = (char) (c ^ 0x34);
      }
      ca[pos] = c;
    }
    // Interning makes equal decoded strings share one canonical instance.
    return new String(ca).intern();
  }

  public ServerFederationResource() {
    super();
    // The flag is read before the check, so any flip is relative to its value at construction;
    // with stateCounter at zero it is left unchanged.
    boolean flag = traceEnabled;
    // Flips the shared flag whenever the site manager's counter is set.
    if (SiteManager.stateCounter != 0) {
      traceEnabled = !flag;
    }
  }

  /**
   * Lists registered servers: after the site-configured check, the manager's array is wrapped as a
   * list in a Servers object together with stringTable[34] and rendered. Only URISyntaxException
   * is caught here, so any other failure from the check or the lookup propagates out of the
   * method.
   */
  @GET
  public Response getRoot() throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      Server[] servers;
      try {
        servers = SiteManager.getInstance().getServerFederationManager()
          .getRegisteredServers();
      } catch (Exception e) {
        // Rethrows unchanged, so these inner try blocks do not alter control flow.
        throw e;
      }

      Servers res;
      try {
        res = new Servers(Arrays.asList(servers), stringTable[34]);
      } catch (Exception e) {
        throw e;
      }

      try {
        jsp.setObject(res);
        // A serversUrl that is not a valid URI raises URISyntaxException here, which becomes an
        // error response carrying that exception.
        return buildResponse(null, new URI(this.serversUrl),
          jsp).build();
      } catch (URISyntaxException e) {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
    } catch (URISyntaxException e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Shows the federate form: the JSON from postOnlyRequest becomes the page object, and a federate
   * breadcrumb is added after the two from buildResourceBreadcrumbs.
   */
  @GET
  @Path("/federate")
  public Response getFederateServer() throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();

      JSONObject data = AdminMacros.postOnlyRequest();

      jsp.setObject(data);

      jsp.getBreadcrumbs().put(
        this.httpServletRequest.getContextPath() + stringTable[6],
        stringTable[5]);
      return buildResponse(null, new URI(this.federateUrl),
        jsp).build();
    } catch (URISyntaxException e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Federates a server with the submitted URLs and credentials; any exception, including a failed
   * site check or a failed federation, is caught and returned as an error response.
   */
  @POST
  @Path("/federate")
  public Response postFederateServer(@FormParam("url") String url,
    @FormParam("adminUrl") String adminUrl,
    @FormParam("username") String username,
    @FormParam("password") String password) throws URISyntaxException,
    SiteCreationException {
    JspObject jsp = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();

      Server server = SiteManager.getInstance()
        .getServerFederationManager()
        .federateServer(url, adminUrl, username, password);

      JSONObject res = AdminMacros.createOperationSuccessObject();
      // The success object carries the new server's id under key stringTable[26].
      res.put(stringTable[26], server.getId());

      jsp.setObject(res);
      // HTML callers get a 303 redirect to stringTable[25] and the JSP object set above is not
      // rendered; other formats render it against serversUrl.
      if (this.baseContext.getFormat() == Format.HTML) {
        return Response.seeOther(new URI(stringTable[25])).build();
      }
      return buildResponse(null, new URI(this.serversUrl),
        jsp).build();
    } catch (Exception e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Validates every registered server and renders the manager's result with its own breadcrumb;
   * any exception becomes an error response.
   */
  @GET
  @Path("/validate")
  public Response getValidateAllServers() throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();

    buildResourceBreadcrumbs();
    try {
      jsp.setObject(SiteManager.getInstance()
        .getServerFederationManager().validateAllServers());
      jsp.getBreadcrumbs().put(
        this.httpServletRequest.getContextPath() + stringTable[33],
        stringTable[32]);

      return buildResponse(null, new URI(this.validateAllUrl),
        jsp).build();
    } catch (Exception e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Looks up one server by path id; a null lookup raises ResourceNotFoundException, which the
   * outer catch turns into an error response like any other failure.
   */
  @GET
  @Path("/{id}")
  public Response getServer(@PathParam("id") String id)
    throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      Server server;
      try {
        server = SiteManager.getInstance()
          .getServerFederationManager().getServer(id);
        if (server == null)
          throw new ResourceNotFoundException();
      } catch (Exception e) {
        throw e;
      }
      try {
        jsp.setObject(server);
        // The id is both the path suffix and the breadcrumb label, e.g. id abc maps context path +
        // stringTable[0] + abc to abc.
        jsp.getBreadcrumbs().put(
          this.httpServletRequest.getContextPath() + stringTable[0] + id, id);
        return buildResponse(null, new URI(this.serverUrl),
          jsp).build();
      } catch (URISyntaxException e) {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
    } catch (Exception e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Validates one server: the lookup and null check come first, so validateServer only receives an
   * existing Server. Two breadcrumbs follow, the server page and then its validate page.
   */
  @GET
  @Path("/{id}/validate")
  public Response getValidateServer(@PathParam("id") String id)
    throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      Server server = SiteManager.getInstance()
        .getServerFederationManager().getServer(id);

      if (server == null) {
        throw new ResourceNotFoundException();
      }

      JSONObject res = SiteManager.getInstance()
        .getServerFederationManager().validateServer(server);

      jsp.setObject(res);
      jsp.getBreadcrumbs()
        .put(
          this.httpServletRequest.getContextPath() + stringTable[29] + id,
          id);
      jsp.getBreadcrumbs().put(
        this.httpServletRequest.getContextPath() + stringTable[27] + id
          + stringTable[30], stringTable[28]);

      return buildResponse(null, new URI(this.validateServerUrl),
        jsp).build();
    } catch (Exception e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Shows the update page: the postOnlyRequest JSON is set first and then the JSP object is set to
   * the server, and a missing id still ends in an error response via ResourceNotFoundException.
   */
  @GET
  @Path("/{id}/update")
  public Response getUpdateFederatedServer(@PathParam("id") String id)
    throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      JSONObject data = AdminMacros.postOnlyRequest();

      jsp.setObject(data);

      Server server;
      try {
        server = SiteManager.getInstance()
          .getServerFederationManager().getServer(id);
        if (server == null)
          throw new ResourceNotFoundException();
      } catch (Exception e) {
        throw e;
      }
      try {
        jsp.setObject(server);
        jsp.getBreadcrumbs().put(
          this.httpServletRequest.getContextPath() + stringTable[14] + id, id);
        jsp.getBreadcrumbs().put(
          httpServletRequest.getContextPath() + stringTable[17] + id
            + stringTable[16], stringTable[15]);
        return buildResponse(null, new URI(this.updateUrl),
          jsp).build();
      } catch (URISyntaxException e) {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
    } catch (Exception e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Applies the submitted hosting, role and function values to an existing server. Every match of
   * the stringTable[22] pattern is removed from serverFunction, since replaceAll treats it as a
   * regular expression, and a missing serverFunction is passed on as null.
   */
  @POST
  @Path("/{id}/update")
  public Response postUpdateFederatedServer(@PathParam("id") String id,
    @FormParam("isHosted") String isHosted,
    @FormParam("serverRole") String serverRole,
    @FormParam("serverFunction") String serverFunction)
    throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      Server server;
      try {
        server = SiteManager.getInstance()
          .getServerFederationManager().getServer(id);
        if (server == null)
          throw new ResourceNotFoundException();
      } catch (Exception e) {
        throw e;
      }
      try {
        SiteManager
          .getInstance()
          .getServerFederationManager()
          .updateFederatedServer(
            server,
            isHosted,
            serverRole,
            serverFunction != null ? serverFunction.replaceAll(
              stringTable[22], "") : null);

        JSONObject res = AdminMacros.createOperationSuccessObject();
        // The success object carries the server id under key stringTable[23].
        res.put(stringTable[23], server.getId());

        jsp.setObject(res);

        if (this.baseContext.getFormat() == Format.HTML) {
          // HTML callers are redirected to stringTable[24] followed by the path id, e.g. id abc
          // yields stringTable[24] + abc.
          return Response.seeOther(
            new URI(stringTable[24] + id)).build();
        }

        return buildResponse(null, new URI(
          this.serversUrl), jsp).build();
      } catch (Exception e) {
        // Rethrown so the outer catch builds the error response.
        throw e;
      }
    } catch (Exception e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Shows the unfederate confirmation view, with breadcrumbs for the server and its unfederate
   * page added after the two base ones.
   */
  @GET
  @Path("/{id}/unfederate")
  public Response getUnfederateServer(@PathParam("id") String id)
    throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      JSONObject data = AdminMacros.postOnlyRequest();

      jsp.setObject(data);

      Server server;
      try {
        server = SiteManager.getInstance()
          .getServerFederationManager().getServer(id);
        if (server == null)
          throw new ResourceNotFoundException();
      } catch (Exception e) {
        throw e;
      }
      try {
        jsp.setObject(server);

        jsp.getBreadcrumbs().put(
          this.httpServletRequest.getContextPath() + stringTable[18] + id, id);

        jsp.getBreadcrumbs().put(
          this.httpServletRequest.getContextPath() + stringTable[21] + id
            + stringTable[20], stringTable[19]);

        return buildResponse(null, new URI(this.unfederateUrl),
          jsp).build();
      } catch (URISyntaxException e) {
        jsp.setObject(e);
        return buildErrorResponse(jsp).build();
      }
    } catch (Exception e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Unfederates an existing server after the site check and lookup; the success object carries no
   * id, and HTML callers are redirected to stringTable[31].
   */
  @POST
  @Path("/{id}/unfederate")
  public Response postUnfederateServer(@PathParam("id") String id)
    throws URISyntaxException {
    JspObject jsp = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      Server server;
      try {
        server = SiteManager.getInstance()
          .getServerFederationManager().getServer(id);

        if (server == null)
          throw new ResourceNotFoundException();
      } catch (Exception e) {
        throw e;
      }
      SiteManager.getInstance().getServerFederationManager()
        .unfederateServer(server);

      jsp.setObject(AdminMacros.createOperationSuccessObject());

      if (this.baseContext.getFormat() == Format.HTML) {
        return Response.seeOther(new URI(stringTable[31])).build();
      }
      return buildResponse(null, new URI(this.serversUrl),
        jsp).build();
    } catch (Exception e) {
      jsp.setObject(e);
      return buildErrorResponse(jsp).build();
    }
  }

  /**
   * Adds the two base breadcrumbs that every GET handler starts with. When the shared flag was
   * set, it also increments SiteManager.stateCounter, which later constructors check to decide
   * whether to flip the flag.
   */
  @Override
  public void buildResourceBreadcrumbs() {
    // Captured before the puts, so the counter update depends on the flag as it was when the
    // method began.
    boolean flag = traceEnabled;
    this.baseContext.getJspObject().getBreadcrumbs()
      .put(this.httpServletRequest.getContextPath() + stringTable[1],
        stringTable[2]);
    this.baseContext.getJspObject().getBreadcrumbs()
      .put(this.httpServletRequest.getContextPath() + stringTable[3],
        stringTable[4]);
    if (flag)
      SiteManager.stateCounter += 1;
  }
}
