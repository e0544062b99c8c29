/*
 * Base for the admin REST resources. It picks the answer format from the request's f parameter and
 * turns the object a resource shows into JSON. It then sends that JSON as is, or inside a minimal
 * HTML page with escaped breadcrumb links. Error answers take their status from the exception
 * type. Jersey injects the servlet request and the HttpContext, and BaseContext reads that context
 * each time the format is needed.
 */
package com.esri.arcgis.portal.admin.rest;

import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.HttpException;
import com.esri.commons.web.rest.JspObject;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.server.impl.model.method.dispatch.FormDispatchProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The base of the administration resources: the request's context, and the answer
 * as JSON (f=json) or as a plain HTML page showing the breadcrumbs and the object.
 */
public abstract class AdminBaseResource {

    @Context
    protected HttpServletRequest httpServletRequest;

    @Context
    private HttpContext httpContext;

    /**
     * There is one per resource instance; getFormat reads the injected HttpContext on each call,
     * so it works only while a request is being handled.
     */
    protected final BaseContext baseContext = new BaseContext();

    /** The request's format and the object it shows. */
    public class BaseContext {

        private final JspObject jspObject = new JspObject();

        public JspObject getJspObject() {
            return jspObject;
        }

        public Format getFormat() {
            String f = httpContext.getUriInfo().getQueryParameters().getFirst("f");
            // When f is not in the query string and the body is form-encoded, f is read from the
            // form.
            if (f == null && MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(httpContext.getRequest().getMediaType())) {
                Form form = (Form) httpContext.getProperties().get(FormDispatchProvider.FORM_PROPERTY);
                // A form Jersey has already parsed is reused from its property, since the body may
                // already be consumed; otherwise the form parameters are read from the request.
                f = (form != null ? form : httpContext.getRequest().getFormParameters()).getFirst("f");
            }
            // "json" and "pjson" in any case give JSON; anything else, including no f at all,
            // gives HTML.
            return "json".equalsIgnoreCase(f) || "pjson".equalsIgnoreCase(f) ? Format.JSON : Format.HTML;
        }
    }

    public void buildResourceBreadcrumbs() {
    }

    protected String sanitize(String value) {
        return RequestUtil.xssSanitize(value);
    }

    /** Fails unless the value holds letters and digits only. */
    protected void assertAlphaNumericStrings(String value, String fieldName) throws HttpException {
        if (value == null || !value.matches("[A-Za-z0-9]+")) {
            throw new HttpException("'" + fieldName + "' must hold letters and digits only.");
        }
    }

    protected ResponseBuilder buildResponse(EntityTag tag, URI view, JspObject jspObject) throws URISyntaxException {
        ResponseBuilder builder = answer(Response.ok(), toJSON(jspObject.getObject()), jspObject);
        return tag == null ? builder : builder.tag(tag);
    }

    protected ResponseBuilder buildErrorResponse(JspObject jspObject) throws URISyntaxException {
        Object object = jspObject.getObject();
        // The status follows the object: ResourceNotFoundException gives 404, HttpException gives
        // its own code, and anything else 500. For example, an IllegalStateException becomes a 500
        // error object.
        int code = object instanceof ResourceNotFoundException ? 404
                : object instanceof HttpException ? ((HttpException) object).getErrorCode() : 500;
        String message = object instanceof Throwable ? ((Throwable) object).getMessage() : String.valueOf(object);
        return answer(Response.status(code), AdminMacros.createJSONErrorObject(message, code, null), jspObject);
    }

    private ResponseBuilder answer(ResponseBuilder builder, Object json, JspObject jspObject) {
        // JSON answers are the compact toString of the object, with no breadcrumbs.
        if (baseContext.getFormat() == Format.JSON) {
            return builder.type(MediaType.APPLICATION_JSON_TYPE).entity(json.toString());
        }
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><p>");
        for (Map.Entry<String, String> crumb : jspObject.getBreadcrumbs().entrySet()) {
            // Each breadcrumb's key is the link target and its value the title; an empty or null
            // title falls back to the key.
            String title = crumb.getValue() == null || crumb.getValue().isEmpty() ? crumb.getKey() : crumb.getValue();
            page.append("<a href=\"").append(StringEscapeUtils.escapeHtml(crumb.getKey())).append("\">")
                    .append(StringEscapeUtils.escapeHtml(title)).append("</a> &gt; ");
        }
        // Only org.json.JSONObject instances are indented by two spaces; anything else uses its
        // toString.
        String text = json instanceof org.json.JSONObject ? ((org.json.JSONObject) json).toString(2) : json.toString();
        // Both the text and the breadcrumbs are HTML-escaped, so a "<" in a value shows as text
        // and is not read as markup.
        page.append("</p><pre>").append(StringEscapeUtils.escapeHtml(text)).append("</pre></body></html>");
        return builder.type(MediaType.TEXT_HTML_TYPE).entity(page.toString());
    }

    /** The object as JSON: its own toJSON() where it has one. */
    private static Object toJSON(Object object) {
        if (object == null || object instanceof org.json.JSONObject) {
            // A null object means the operation had nothing to show and answers
            // {"status":"success"}.
            return object == null ? AdminMacros.createOperationSuccessObject() : object;
        }
        if (object instanceof Throwable) {
            return AdminMacros.createJSONErrorObject(((Throwable) object).getMessage(), 500, null);
        }
        try {
            // Calls a public no-argument toJSON found by reflection, such as WebAdaptor's. If
            // there is none, or it throws, which comes as InvocationTargetException, the answer
            // falls back to String.valueOf.
            return object.getClass().getMethod("toJSON").invoke(object);
        } catch (ReflectiveOperationException e) {
            return String.valueOf(object);
        }
    }
}
