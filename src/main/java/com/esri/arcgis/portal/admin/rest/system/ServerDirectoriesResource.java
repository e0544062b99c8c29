/*
 * Serves the admin REST endpoints under /system/directories that list, show, register and edit
 * server directories through the system manager of the SiteManager singleton. Each handler takes
 * the request's JspObject from baseContext and fills it with a result object and breadcrumbs. It
 * then passes it with a view URI to buildResponse, or with the caught exception to
 * buildErrorResponse. View URIs, breadcrumb paths, labels and redirect targets all come from
 * STRINGS, which is decoded once when the class loads. Registering a directory also asks a
 * TomcatController to stop the server asynchronously once the directory is saved.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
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
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {
  /**
   * Set once in the constructor from STRINGS; these are the view URIs given to buildResponse for
   * the list, the register form, a single directory and the edit form.
   */
  private String defaultUri, registerUri, directoryUri, editUri;
  /**
   * Filled by the static initializer before any instance exists, so the constructor and handlers
   * can index into it freely.
   */
  private static final String[] STRINGS;

  // Encoded string table, decoded once at class load
  static {
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    // Each entry is decoded on its own and stored at the same index, so an index into STRINGS
    // matches the position in the encoded array.
    for (int i = 0; i < encoded.length; i++) {
      STRINGS[i] = decode(encoded[i]);
    }
  }

  /**
   * XORs each character with a key chosen by its position modulo 5, so the key pattern repeats
   * every five characters; for example, positions 0, 5 and 10 all use the case 0 key. XOR with the
   * same key undoes itself, so running decode twice gives back the input. The result is interned,
   * so equal decoded strings share one instance, and empty input returns an empty string.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 46;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 26;
          break;
        case 3:
          key = 57;
          break;
        // Handles positions whose remainder modulo 5 is 4.
        default:
          key = 46;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  
  public ServerDirectoriesResource() {
    super();
    defaultUri = STRINGS[17];
    registerUri = STRINGS[20];
    directoryUri = STRINGS[18];
    editUri = STRINGS[19];
  }
  
  @GET
  public Response getRoot() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      // Only URISyntaxException is caught in this method, so anything thrown by the site check or
      // the directory lookup leaves the method instead of becoming an error response.
      SiteManager.getInstance().assertSiteConfigured();
      ServerDirectory[] sDir = SiteManager.getInstance().getSystemManager().getAllServerDirectories();
      // The array is wrapped as a fixed-size list view, together with STRINGS[9].
      jspObject.setObject(new ServerDirectoryInfos(Arrays.asList(sDir), STRINGS[9]));
      URI uri = new URI(defaultUri);
      return this.buildResponse(null, uri, jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
      return this.buildErrorResponse(jspObject).build();
    }
  }
  
  @GET
  @Path("/register")
  public Response getRegisterDirectory() throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // The GET only renders the form, so the result object says the operation itself needs a
      // POST.
      jspObject.setObject(AdminMacros.postOnlyRequest());
      // Adds a third crumb after the two from buildResourceBreadcrumbs; its key is the context
      // path followed by two table strings.
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[10]+STRINGS[11], STRINGS[12]);
      URI uri = new URI(registerUri);
      return this.buildResponse(new EntityTag(""), uri, jspObject).build();
    } catch (URISyntaxException e) {
      jspObject.setObject(e);
      return this.buildErrorResponse(jspObject).build();
    }
  }
  
  @POST
  @Path("/register")
  public Response registerDirectory(
      @FormParam("name") String directoryName,
      @FormParam("physicalPath") String directoryPath,
      @FormParam("directoryType") String directoryType,
      @FormParam("description") String directoryDesc
      ) throws URISyntaxException, SiteCreationException {
    JspObject jspObject = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // Every form field is passed through sanitize before use, and the type is sanitized before
      // valueOf, so the sanitized value must exactly match an enum constant name.
      directoryName = sanitize(directoryName);
      directoryPath = sanitize(directoryPath);
      directoryType = sanitize(directoryType);
      directoryDesc = sanitize(directoryDesc);
      // register the directory
      ServerDirectory newDirectory = new ServerDirectory(directoryName, directoryPath, ServerDirectoryType.valueOf(directoryType));
      newDirectory.setDescription(directoryDesc);
      SiteManager.getInstance().getSystemManager().registerServerDirectory(newDirectory);
      TomcatController tomcatController = new TomcatController();
      // The stop is requested only after registerServerDirectory returns, so a failed registration
      // never stops the server.
      tomcatController.stopServerAynchronously(10000L);
      JSONObject jsonObj = AdminMacros.createOperationSuccessObject();
      jsonObj.put(STRINGS[13], 10);
      jspObject.setObject(jsonObj);
      // HTML clients get a 303 See Other redirect to STRINGS[14], which carries no JSON body;
      // other formats get the success object rendered with the default view.
      if (baseContext.getFormat() == Format.HTML) {
        return Response.seeOther(new URI(STRINGS[14])).build();
      }
      URI uri = new URI(defaultUri);
      return this.buildResponse(null, uri, jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return this.buildErrorResponse(jspObject).build();
    }
  }
  
  @GET
  @Path("/{name}")
  public Response getDirectory(
      @PathParam("name") String directoryName
      ) throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // The name comes straight from the URL path, and a null lookup result becomes
      // ResourceNotFoundException, which the outer catch passes to buildErrorResponse.
      ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(directoryName);
      try {
        if (serverDirectory == null) {
          throw new ResourceNotFoundException();
        }
      } catch (Exception e) {
        throw e;
      }
      jspObject.setObject(serverDirectory);
      // Both the crumb key and its label end with the requested directory name.
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[0]+directoryName, directoryName);
      URI uri = new URI(directoryUri);
      return this.buildResponse(null, uri, jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return this.buildErrorResponse(jspObject).build();
    }
  }
  
  @GET
  @Path("/{name}/edit")
  public Response getEditDirectory(
      @PathParam("name") String directoryName
      ) throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    buildResourceBreadcrumbs();
    try {
      // This value is replaced by the directory once the lookup succeeds, so it stays in place
      // only if the lookup fails.
      jspObject.setObject(AdminMacros.postOnlyRequest());
      ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(directoryName);
      try {
        if (serverDirectory == null) {
          throw new ResourceNotFoundException();
        }
      } catch (Exception e) {
        throw e;
      }
      jspObject.setObject(serverDirectory);
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[1]+directoryName, directoryName);
      // Together with the previous crumb, this gives the edit form a trail from the directory page
      // to its edit page.
      jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+STRINGS[4]+directoryName+""+STRINGS[2], STRINGS[3]);
      URI uri = new URI(editUri);
      return this.buildResponse(new EntityTag(""), uri, jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return this.buildErrorResponse(jspObject).build();
    }
  }
  
  @POST
  @Path("/{name}/edit")
  public Response editDirectory(
      @PathParam("name") String directoryName,
      @FormParam("physicalPath") String directoryPath,
      @FormParam("description") String directoryDesc
      ) throws URISyntaxException {
    JspObject jspObject = baseContext.getJspObject();
    try {
      SiteManager.getInstance().assertSiteConfigured();
      // Only the form fields are sanitized; the directory name taken from the path is used as
      // given.
      directoryPath = sanitize(directoryPath);
      directoryDesc = sanitize(directoryDesc);
      ServerDirectory serverDirectory = SiteManager.getInstance().getSystemManager().getServerDirectory(directoryName);
      try {
        if (serverDirectory == null) {
          throw new ResourceNotFoundException();
        }
        // The path is always replaced, even with an empty or null value, while a null or empty
        // description leaves the existing one in place.
        serverDirectory.setDirectoryPath(directoryPath);
        if (directoryDesc != null&& !directoryDesc.isEmpty())
          serverDirectory.setDescription(directoryDesc);
      } catch (Exception e) {
        throw e;
      }
      // The fetched object is changed in place first and saved only after both setters have run
      // without error.
      SiteManager.getInstance().getSystemManager().editDirectory(serverDirectory);
      JSONObject jsonObj = AdminMacros.createOperationSuccessObject();
      jsonObj.put(STRINGS[15], 10);
      jspObject.setObject(jsonObj);
      // Follows the same HTML redirect rule as registration, with STRINGS[16] as the target.
      if (baseContext.getFormat() == Format.HTML) {
        return Response.seeOther(new URI(STRINGS[16])).build();
      }
      URI uri = new URI(defaultUri);
      return this.buildResponse(null, uri, jspObject).build();
    } catch (Exception e) {
      jspObject.setObject(e);
      return this.buildErrorResponse(jspObject).build();
    }
  }
  
  @Override
  public void buildResourceBreadcrumbs() {
    JspObject jspObject = baseContext.getJspObject();
    StringBuilder tmpURL = new StringBuilder();
    tmpURL.append(httpServletRequest.getContextPath() + STRINGS[5]);
    jspObject.getBreadcrumbs().put(tmpURL.toString(), STRINGS[7]);
    // A fresh builder is used so the second key does not include the first suffix.
    tmpURL = new StringBuilder();
    tmpURL.append(httpServletRequest.getContextPath() + STRINGS[8]);
    jspObject.getBreadcrumbs().put(tmpURL.toString(), STRINGS[6]);
  }
}
