/*
 * Serves the admin REST endpoints under /system/webadaptors that list, register, edit and
 * unregister Web Adaptors, and that read or replace the shared Web Adaptor configuration, all
 * through the SystemManager obtained from the SiteManager singleton. Each handler fills the
 * request's JspObject with a result or an exception and passes it to buildResponse or
 * buildErrorResponse, while HTML form posts answer with a 303 redirect instead. The POST twins of
 * the root and single-adaptor reads simply delegate to their GET handlers. Path strings,
 * breadcrumb keys and response field names come from a static string table built once at class
 * load. The static breadcrumbsToggle flag, flipped by buildResourceBreadcrumbs, is shared by every
 * request and decides what two HTML form pages carry.
 */
package com.esri.arcgis.portal.admin.rest.system;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource {

    /**
     * Instance fields can read the static table because the static initialiser has completed
     * before any instance is created; each holds the view URI later handed to buildResponse for
     * one endpoint.
     */
    private String rootUri = decodedStrings[23];
    private String registerUri = decodedStrings[20];
    private String webAdaptorUri = decodedStrings[24];
    private String editUri = decodedStrings[21];
    private String unregisterUri = decodedStrings[22];
    private String configUri = decodedStrings[25];
    private String updateConfigUri = decodedStrings[26];

    /**
     * Static, so one value is shared across all instances and concurrent requests;
     * buildResourceBreadcrumbs may flip it on each call, and getUpdateConfig and getEditWebAdaptor
     * read it to choose between the fetched object and a post-only notice.
     */
    public static boolean breadcrumbsToggle;
    private static final String[] decodedStrings;

    static {
        // The table has 41 slots, and every index read elsewhere in the class falls between 0 and
        // 40.
        String[] strings = new String[41];
        // Each entry is XOR-decoded with a five-character repeating key
        for (int index = 0; index < strings.length; index++) {
            String decodeString = "";
            char[] charArray = decodeString.toCharArray();
            int n = charArray.length;
            for (int i = 0; n > i; i++) {
                charArray[i] = (char) (charArray[i] ^ ((i % 5 == 0) ? 58 : (i % 5 == 1) ? 28 : (i % 5 == 2) ? 70 : (i % 5 == 3) ? 5 : 115));
            }
            decodeString = new String(charArray);
            // Interning makes equal entries share one String instance.
            decodeString = decodeString.intern();
            strings[index] = decodeString;
        }
        // The array is published once here, and no code in this class writes its elements
        // afterwards.
        decodedStrings = strings;
    }

    /**
     * Requires a configured site, then wraps every registered adaptor plus one table string in a
     * WebAdaptorInfos for rendering. Only URISyntaxException is turned into an error response
     * here; unchecked failures from SiteManager propagate out of the method.
     */
    @GET
    public Response getRoot() throws URISyntaxException {
        JspObject jspObj = baseContext.getJspObject();
        // Breadcrumbs are built before the try so the error page also gets them.
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptor[] webAdaptors = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
            WebAdaptorInfos wai = new WebAdaptorInfos(Arrays.asList(webAdaptors), decodedStrings[7]);
            jspObj.setObject(wai);
            URI uri = new URI(rootUri);
            return buildResponse(null, uri, jspObj).build();
        } catch (URISyntaxException use) {
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    /**
     * A POST to the root returns exactly what the GET returns.
     */
    @POST
    public Response getRootForm() throws URISyntaxException {
        return getRoot();
    }

    @Path("/register")
    @GET
    public Response getRegisterWebAdaptor() throws URISyntaxException {
        // The GET on /register performs no registration; it only returns a post-only notice with
        // one extra breadcrumb beyond the base ones, and the POST below does the work.
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            jspObj.setObject(AdminMacros.postOnlyRequest());

            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[30] + decodedStrings[31], decodedStrings[29]);
            // The same constant entity tag is sent on every call, so the tag never reflects the
            // content.
            EntityTag etag = new EntityTag("");
            URI uri = new URI(registerUri);
            return buildResponse(etag, uri, jspObj).build();
        } catch (URISyntaxException use) {
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    @Path("/register")
    @POST
    public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL,
            @FormParam("machineName") String machineName,
            @FormParam("machineIP") String machineIP,
            @FormParam("description") String description,
            @FormParam("httpPort") int httpPort,
            @FormParam("httpsPort") int httpsPort) throws URISyntaxException, SiteCreationException {
        // No breadcrumbs are built for this POST. Missing httpPort or httpsPort form values arrive
        // as 0, the JAX-RS default for primitive parameters.
        JspObject jspObj = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // Inputs are sanitized before the WebAdaptor is built, so only sanitized values reach
            // registerWebAdaptor.
            webAdaptorURL = sanitize(webAdaptorURL);
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            WebAdaptor wa = new WebAdaptor(webAdaptorURL, machineName, machineIP);
            wa.setHttpPort(httpPort);
            wa.setHttpsPort(httpsPort);
            wa.setDescription(description);
            SiteManager.getInstance().getSystemManager().registerWebAdaptor(wa, true);

            JSONObject createOperationSuccessObj = AdminMacros.createOperationSuccessObject();
            jspObj.setObject(createOperationSuccessObj);

            // HTML clients are redirected with 303 to a fixed location, and the response built
            // there does not include the success object placed on jspObj.
            if (baseContext.getFormat() == Format.HTML) {

                URI uri = new URI(decodedStrings[11]);
                return Response.seeOther(uri).build();
            } else {
                // When the request URL uses the expected protocol, the shared key and the
                // registered Web Adaptor are returned to the registration client.
                // Any failure on that path falls back to the plain success response.
                StringBuffer sb = httpServletRequest.getRequestURL();
                // A null or empty request URL skips the extended reply and falls through to the
                // plain success response below.
                if (sb != null && sb.length() > 0) {
                    try {
                        String url = sb.toString();
                        URL registrationClientURL = new URL(url);
                        String scheme = registrationClientURL.getProtocol();
                        // The scheme is compared case-insensitively; any other protocol gets the
                        // plain success response, without the shared key.
                        if (scheme.equalsIgnoreCase(decodedStrings[12])) {
                            WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();

                            // This exception is swallowed by the inner catch, so a missing config
                            // still yields the plain success response rather than an error.
                            if (webAdaptorConfig == null) {
                                throw new ResourceNotFoundException();
                            }
                            JSONObject createOperationSuccessObject = AdminMacros.createOperationSuccessObject();
                            createOperationSuccessObject.put(decodedStrings[8], webAdaptorConfig.getSharedKey());
                            // The new web adaptor id lets the client address later edit and unregister requests
                            createOperationSuccessObject.put(decodedStrings[9], wa.getId());
                            // The JSON representation of the registered Web Adaptor
                            createOperationSuccessObject.put(decodedStrings[10], wa.toJSON());
                            jspObj.setObject(createOperationSuccessObject);

                            URI createdUri = new URI(rootUri);
                            return buildResponse(null, createdUri, jspObj).build();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Reached when the URL is empty, the scheme differs, or anything in the inner
                // block threw; the response then carries only the generic success object set
                // earlier.
                URI createdUri = new URI(rootUri);
                return buildResponse(null, createdUri, jspObj).build();
            }
        } catch (Exception use) {
            // Any failure, including an error from registerWebAdaptor or a URISyntaxException from
            // the fallback URI, becomes an error response.
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    @Path("/config")
    @GET
    public Response getWebAdaptorConfig() throws URISyntaxException {
        // Returns the stored Web Adaptor configuration after a site check. A null config is raised
        // as ResourceNotFoundException and then rendered through the generic catch like any other
        // failure.
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();

            if (webAdaptorConfig == null) {
                throw new ResourceNotFoundException();
            }

            jspObj.setObject(webAdaptorConfig);
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[27], decodedStrings[28]);
            URI createdUri = new URI(configUri);
            return buildResponse(null, createdUri, jspObj).build();
        } catch (Exception use) {
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    @Path("/{id}")
    @GET
    public Response webAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException {
        // Looks up one adaptor by its path id; a null result is raised as not found.
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorId);

            if (webAdaptor == null) {
                throw new ResourceNotFoundException();
            }

            jspObj.setObject(webAdaptor);
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[40] + webAdaptorId, webAdaptorId);

            URI createdUri = new URI(webAdaptorUri);
            return buildResponse(null, createdUri, jspObj).build();
        } catch (Exception use) {

            if (baseContext.getFormat() == Format.JSON) { // JSON clients get a regular response carrying the error object
                // Every exception type is reported with status code 404 in the error object, not
                // only a missing adaptor, and getMessage may supply whatever text the exception
                // holds.
                jspObj.setObject(AdminMacros.createJSONErrorObject(use.getMessage(), HttpServletResponse.SC_NOT_FOUND, null));
                URI createdUri = new URI(webAdaptorUri);
                return buildResponse(null, createdUri, jspObj).build();
            }
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    @Path("/{id}")
    @POST
    public Response getWebAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException {
        // The POST form of the single-adaptor URL returns the same result as the GET.
        return webAdaptor(webAdaptorId);
    }

    // Fetch for Update
    @Path("/config/update")
    @GET
    public Response getUpdateConfig() throws URISyntaxException {
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            // Unlike register and edit, this handler performs no site check. In HTML the config is
            // fetched without a null check. When the toggle is set, the post-only notice is set
            // after the config, and non-HTML clients only ever get the notice.
            if (baseContext.getFormat() == Format.HTML) {
                WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                jspObj.setObject(webAdaptorConfig);
                if (breadcrumbsToggle) {
                    jspObj.setObject(AdminMacros.postOnlyRequest());
                }
            } else {
                jspObj.setObject(AdminMacros.postOnlyRequest());
            }
            // Two entries are added after the base breadcrumbs, one for the config page and one
            // for the update form.
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[0], decodedStrings[2]);
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[3] + decodedStrings[1], decodedStrings[4]);
            URI updateConfigURI = new URI(updateConfigUri);
            return buildResponse(null, updateConfigURI, jspObj).build();
        } catch (Exception e) {
            jspObj.setObject(e);
            return buildErrorResponse(jspObj).build();
        }
    }

    // Update Web Adaptor Config
    @Path("/config/update")
    @POST
    public Response updateConfig(@FormParam("webAdaptorsConfig") String webAdaptorsConfig) throws URISyntaxException {
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            // The raw form text is sanitized before it is parsed, so fromJSONString sees the
            // sanitized text; parse errors and update errors both land in the error response.
            webAdaptorsConfig = sanitize(webAdaptorsConfig);
            WebAdaptorConfig webAdaptorConfig = WebAdaptorConfig.fromJSONString(webAdaptorsConfig);
            SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(webAdaptorConfig);

            jspObj.setObject(AdminMacros.createOperationSuccessObject());

            if (baseContext.getFormat() == Format.HTML) {
                // HTML clients get a 303 redirect; other formats get the success object rendered
                // against the config view.
                URI uri = new URI(decodedStrings[17]);
                return Response.seeOther(uri).build();
            } else {
                URI createdUri = new URI(configUri);
                return buildResponse(null, createdUri, jspObj).build();
            }
        } catch (Exception use) {
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    // Fetch web adaptor to EDIT
    @Path("/{id}/edit")
    @GET
    public Response getEditWebAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException {
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            // Only the HTML branch looks up the adaptor, so for other formats an unknown id still
            // returns the post-only form response rather than not found.
            if (baseContext.getFormat() == Format.HTML) {

                WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorId);
                if (webAdaptor == null) {
                    throw new ResourceNotFoundException();
                }
                jspObj.setObject(webAdaptor);
                // The first entry links to the adaptor page; the second links to its edit form,
                // keyed by the id.
                jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[33] + webAdaptorId, webAdaptorId);
                jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[32] + webAdaptorId + "" + decodedStrings[35], decodedStrings[34]);
                if (breadcrumbsToggle) {
                    jspObj.setObject(AdminMacros.postOnlyRequest());
                }
            } else {
                jspObj.setObject(AdminMacros.postOnlyRequest());
            }
            EntityTag etag = new EntityTag("");
            URI uri = new URI(editUri);
            return buildResponse(etag, uri, jspObj).build();

        } catch (Exception e) {
            jspObj.setObject(e);
            return buildErrorResponse(jspObj).build();
        }
    }

    // Edit web adaptor
    @Path("/{id}/edit")
    @POST
    public Response editWebAdaptor(@PathParam("id") String webAdaptorId,
            @FormParam("machineName") String machineName,
            @FormParam("machineIP") String machineIP,
            @FormParam("description") String description,
            @FormParam("URL") String url,
            @FormParam("httpPort") int httpPort,
            @FormParam("httpsPort") int httpsPort) throws URISyntaxException {

        JspObject jspObj = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            url = sanitize(url);
            // The adaptor is built only from the path id and the submitted values; nothing is read
            // from the stored adaptor first. As with registration, omitted ports arrive as 0.
            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorId, machineName, machineIP, description, url, httpPort, httpsPort);

            SiteManager.getInstance().getSystemManager().editWebAdaptor(webAdaptor, true);
            JSONObject createOperationSuccessObj = AdminMacros.createOperationSuccessObject();
            // An extra numeric entry is added to the success object for every format, although the
            // HTML branch redirects without rendering it.
            createOperationSuccessObj.put(decodedStrings[19], 15);
            jspObj.setObject(createOperationSuccessObj);

            if (baseContext.getFormat() == Format.HTML) {
                URI uri = new URI(decodedStrings[18]);
                return Response.seeOther(uri).build();
            } else {
                URI createdUri = new URI(rootUri);
                return buildResponse(null, createdUri, jspObj).build();
            }
        } catch (Exception use) {
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    // Fetch to unregister
    @Path("/{id}/unregister")
    @GET
    public Response getUnregisterWebAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException {
        JspObject jspObj = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try {
            // The post-only notice is set first and is replaced by the adaptor when the lookup
            // succeeds; an unknown id raises not found, so the error response replaces both. No
            // site check is made here.
            jspObj.setObject(AdminMacros.postOnlyRequest());
            WebAdaptor webAdaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorId);
            if (webAdaptor == null) {
                throw new ResourceNotFoundException();
            }
            jspObj.setObject(webAdaptor);

            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[14] + webAdaptorId, webAdaptorId);
            jspObj.getBreadcrumbs().put(httpServletRequest.getContextPath() + decodedStrings[16] + webAdaptorId + "" + decodedStrings[13], decodedStrings[15]);

            EntityTag etag = new EntityTag("");
            URI uri = new URI(unregisterUri);
            return buildResponse(etag, uri, jspObj).build();

        } catch (Exception use) {
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    // Unregister a webadaptor
    @Path("/{id}/unregister")
    @POST
    public Response unregisterWebAdaptor(@PathParam("id") String webAdaptorId) throws URISyntaxException {
        JspObject jspObj = baseContext.getJspObject();
        try {
            SiteManager.getInstance().assertSiteConfigured();
            // No existence check happens in this class, so the outcome for an unknown id depends
            // on unregisterWebAdaptor, and any exception it throws becomes an error response.
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(webAdaptorId);

            JSONObject createOperationSuccessObj = AdminMacros.createOperationSuccessObject();
            // As in edit, the success object gets one extra numeric entry.
            createOperationSuccessObj.put(decodedStrings[6], 10);
            jspObj.setObject(createOperationSuccessObj);

            if (baseContext.getFormat() == Format.HTML) {
                URI uri = new URI(decodedStrings[5]);
                return Response.seeOther(uri).build();
            } else {
                URI createdUri = new URI(rootUri);
                return buildResponse(null, createdUri, jspObj).build();
            }
        } catch (Exception use) {
            jspObj.setObject(use);
            return buildErrorResponse(jspObj).build();
        }
    }

    @Override
    public void buildResourceBreadcrumbs() {
        // The flag is read once on entry, so the final assignment sets it to the negation of this
        // snapshot even if another request changed it in the meantime.
        boolean toggle = breadcrumbsToggle;
        try {
            String breadcrumb = decodedStrings[39];
            String breadcrumbTitle = decodedStrings[38];

            // Add breadcrumbs
            baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + breadcrumb, breadcrumbTitle);

            breadcrumb = decodedStrings[36];
            breadcrumbTitle = decodedStrings[37];
            baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + breadcrumb, breadcrumbTitle);
            // When SiteManager.flowFlag is 0 the method returns with both base entries added and
            // the toggle left unchanged.
            if (SiteManager.flowFlag == 0) {
                return;
            }
        } catch (final ResourceNotFoundException r) {
            throw r;
        }
        // Reached only when flowFlag is non-zero, so each such call inverts the shared flag for
        // all later requests.
        breadcrumbsToggle = !toggle;
    }
}
