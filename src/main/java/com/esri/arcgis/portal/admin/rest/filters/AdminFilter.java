/*
 * A servlet filter that wraps every HTTP request so that downstream code sees a base URL, host,
 * port, context path and request URI rebuilt from a configured gateway URL or from proxy and
 * load-balancer request headers, instead of the container's own values. init reads the gateway URL
 * once, and doFilter builds a fresh PortalRequestWrapper per request from it. Depending on a
 * scheme test, a relative-URI test and the wrapper's derived port (80 or 7080), the request is
 * either answered with a redirect to a rewritten URL or passed down the chain wrapped. The static
 * bypassFlag is shared with every wrapper and switches several of its choices toward
 * request-derived values.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter {
  /**
   * Set only by init; stays null when the site is not initialized, properties are missing or
   * reading them fails, in which case each wrapper resolves its base from the request itself.
   */
  private String gatewayUrl = null;
  /**
   * Public and static, so one value governs all filter instances and wrappers; any nonzero value
   * changes branch choices in the wrapper constructor, parseHostAndPath and resolveBaseUrl.
   */
  public static int bypassFlag;
  private static final String[] lookupStrings;

  static {
    // Built once at class load; doFilter, init and getGatewayUrl read these entries by fixed
    // index.
    lookupStrings = new String[] {
      decodeFilterString(""), decodeFilterString(""), decodeFilterString(""), decodeFilterString(""),
      decodeFilterString(""), decodeFilterString(""), decodeFilterString(""), decodeFilterString(""),
      decodeFilterString(""), decodeFilterString(""), decodeFilterString("")
    };
  }

  // Strings are stored XOR-masked and unmasked once at class load.
  private static String decodeFilterString(String encoded) {
    // Character i is XORed with a key chosen by i % 5, so the five keys repeat; e.g. index 7 uses
    // the key for 7 % 5 = 2, which is 94. XOR is its own inverse, so the same routine masks and
    // unmasks.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 10;
          break;
        case 1:
          key = 96;
          break;
        case 2:
          key = 94;
          break;
        case 3:
          key = 86;
          break;
        default:
          key = 62;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning lets equal decoded strings share one instance.
    return new String(chars).intern();
  }

  /**
   * Same cycling XOR scheme as decodeFilterString but with its own five keys (26, 106, 54, 86,
   * 68); used only for the wrapper's static tables.
   */
  private static String decodeRequestString(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 26;
          break;
        case 1:
          key = 106;
          break;
        case 2:
          key = 54;
          break;
        case 3:
          key = 86;
          break;
        default:
          key = 68;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public void destroy() {
  }

  /**
   * Any failure while wrapping, testing or redirecting propagates to the container unchanged; only
   * the user-name reset in the finally block has its failure swallowed.
   */
  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain) throws IOException, ServletException {
    try {
      String serverPortStr = lookupStrings[5];
      try {
    	// A new wrapper per request, so its cached values never leak between requests; it uses the
    	// gatewayUrl captured at init.
    	PortalRequestWrapper req_wrapper = new PortalRequestWrapper((HttpServletRequest) request, gatewayUrl);
        
        HttpServletResponse res = (HttpServletResponse) response;
        
        // The URL comes from the wrapper, so any redirect points at the rebuilt gateway or proxy
        // address rather than the container's address.
        String full_url = req_wrapper.getRequestURL().toString();
        if(req_wrapper.getQueryString() != null)
          full_url += "" + req_wrapper.getQueryString();
        
        boolean includesServerPort = false;
        
        try {
          // relativeUri is a package-visible wrapper field, read directly rather than through a
          // getter.
          String relativeUri = req_wrapper.relativeUri;
          if (relativeUri != null && relativeUri.contains(serverPortStr))
            includesServerPort = true;
        } catch (Exception e) {
          throw e;
        }
        
        try {
          // Redirect is considered only when the scheme differs (case-insensitively) from
          // lookupStrings[2] and the relative URI lacks serverPortStr. The port tested is the
          // wrapper's derived port, not the connector's.
          if (!req_wrapper.getScheme().equalsIgnoreCase(lookupStrings[2]) && !includesServerPort)
          {
            if (req_wrapper.getServerPort() == 80)
            {
              // Returning right after sendRedirect keeps the chain from running on a committed
              // response.
              res.sendRedirect(full_url.replace(lookupStrings[1], lookupStrings[0]));
              
              return;
            }
            if (req_wrapper.getServerPort() == 7080)
            {
              // Two replacements are chained for this port, applied left to right to the full URL.
              res.sendRedirect(full_url.replace(lookupStrings[6], lookupStrings[7]).replace(lookupStrings[3], lookupStrings[4]));
              
              return;
            }

          }

        }
        catch (Exception e)
        {
          throw e;
        }

        // Downstream components receive the wrapper, so their URL, host and port lookups see the
        // rewritten values.
        chain.doFilter(req_wrapper, res);
      }
      finally {
        try {
          // Runs after a redirect, a chain call or an exception alike, so no user name survives
          // into the next request on this thread; a failing reset is ignored so it cannot hide an
          // earlier exception.
          UserContext.setUserName("");
        }
        catch (Exception ignored) {
        }
      }
    }
    catch (Throwable thrown) {
      throw thrown;
    }
  }

  /**
   * Reads system properties on every call; returns null when the property key is absent.
   * resolveBaseUrl may call this several times per request.
   */
  private String getGatewayUrl() {
    SiteManager sm = SiteManager.getInstance();
    SystemManager sysMgr = sm.getSystemManager();
    if (sysMgr.getSystemProperties().has(lookupStrings[10]))
      return sysMgr.getSystemProperties().getString(lookupStrings[9]);
    return null; }

  /**
   * Any exception, including the rethrown one, is swallowed so the filter still starts with a null
   * gatewayUrl.
   */
  public void init(FilterConfig fConfig) throws ServletException {
    try {
      SiteManager sm = SiteManager.getInstance();
      if (sm.isSiteInitialized()) {
        SystemProperties props = sm.getSystemManager().getSystemProperties();
        
        try
        {
          if (props != null)
            gatewayUrl = props.getString(lookupStrings[8]);
        }
        catch (Exception e) {
          throw e;
        }
      }
    }
    catch (Exception ignored)
    {
    }
  }

  /**
   * Inner (non-static) class so resolveBaseUrl can call the enclosing filter's getGatewayUrl.
   * Every overridden value is computed once in the constructor and the getters return the cached
   * fields.
   */
  public class PortalRequestWrapper extends HttpServletRequestWrapper
  {
    String baseUrl = null;
    String fullUrl = null;
    String requestUri = null;
    String gatewayPath = null;
    String basePrefix = null;

    String contextPath = null;

    String relativeUri = null;

    /**
     * Stays 80 and host stays null when parseHostAndPath returns early.
     */
    int serverPort = 80;
    String host = null;
    private static final String pathMarker;

    String gatewayUrl = null;

    private static final String[] requestStrings;

    static {
      pathMarker = decodeRequestString("");
      requestStrings = new String[] {
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString(""), decodeRequestString(""), decodeRequestString(""), decodeRequestString(""),
        decodeRequestString("")
      };
    }

    /**
     * Fields are filled in dependency order: baseUrl, then gatewayPath (which also sets host and
     * serverPort), basePrefix, relativeUri, fullUrl, contextPath and finally requestUri.
     */
    public PortalRequestWrapper(HttpServletRequest request, String gatewayURL)
    {
      
      super(request);
      
      gatewayUrl = gatewayURL;

      if ((gatewayURL == null) || (gatewayURL.isEmpty())) {
        baseUrl = resolveBaseUrl(request);
      } else {
        // A marker found at an index above 0 keeps the gateway's remainder after index + 3 but
        // swaps in the request's own scheme; e.g. a marker at index 5 keeps text from index 8.
        int httpsIndex = gatewayURL.indexOf(requestStrings[33]);

        if (httpsIndex > 0) {
          baseUrl = (request.getScheme() + requestStrings[36] + 
            gatewayURL.substring(httpsIndex + 3));
          // Under bypassFlag the counter is bumped and the gateway URL is kept as is, though the
          // check below then replaces it with the request-derived URL.
          if(bypassFlag != 0) {
            SiteManager.flagCount = SiteManager.flagCount + 1;
            baseUrl = gatewayURL;
          }
        }
        else {
          baseUrl = gatewayURL;
        }
        if (bypassFlag != 0) {
          baseUrl = resolveBaseUrl(request);
        }
      }
      // Called for its side effects on host and serverPort as well as its return value; null
      // becomes "".
      gatewayPath = parseHostAndPath(baseUrl);
      if (gatewayPath == null)
        gatewayPath = "";
      basePrefix = (baseUrl + "" + 
        requestStrings[32]);

      relativeUri = null;

      try
      {
        // Decoding uses the charset named by requestStrings[34]; String.replace strips every
        // occurrence of the context path, not just the leading one. An unsupported charset becomes
        // an unchecked exception.
        relativeUri = URLDecoder.decode(request.getRequestURI(), requestStrings[34]).replace(request.getContextPath(), "");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }

      fullUrl = (basePrefix + relativeUri);
      if (fullUrl
        .lastIndexOf("") == fullUrl
        .length() - 1) {
        fullUrl = fullUrl.substring(0, fullUrl
          .lastIndexOf(""));
      }

      // With no gateway path the context path is empty unless bypassFlag is set.
      if ((gatewayPath == null) || (gatewayPath.isEmpty())) {
        contextPath = "";
        if (bypassFlag != 0) {
          contextPath = ("" + gatewayPath + "" + 
            requestStrings[35]);
        }
      } else {
        contextPath = ("" + gatewayPath + "" + 
          requestStrings[35]);
      }

      // requestUri is always contextPath followed by the decoded relative URI.
      requestUri = (contextPath + relativeUri);
    }

    public String getContextPath()
    {
      return contextPath;
    }

    /**
     * A new buffer per call, so callers that append to it cannot change the cached fullUrl.
     */
    public StringBuffer getRequestURL() {
      return new StringBuffer(fullUrl);
    }

    public int getServerPort() {
      return serverPort;
    }

    /**
     * Returns the host parsed from the base URL, the same as getServerName, not the client's
     * address.
     */
    public String getRemoteHost()
    {
      return host;
    }
    public String getRequestURI() {
      return requestUri;
    }

    public String getServerName()
    {
      return host;
    }

    /**
     * Skips two characters past the marker, takes the host up to the next '/', then returns the
     * text from after that slash up to the following '/' or the end. Returns null, leaving host
     * and port untouched, if the marker or that first slash is missing.
     */
    private String parseHostAndPath(String fullURL)
    {
      int start = fullURL.indexOf(requestStrings[0]);
      if (start == -1) {
        return null;
      }
      start += 2;
      int endHost = fullURL.indexOf('/', start);
      if (endHost == -1) {
        return null;
      }
      String hostname = fullURL.substring(start, endHost);
      boolean hasPort = hostname.contains("");
      if (hasPort)
      {
        String[] fields = hostname.split("");
        host = fields[0];
        // A non-numeric port field makes parseInt throw NumberFormatException out of the
        // constructor.
        serverPort = Integer.parseInt(fields[1]);
      }
      // Under bypassFlag this overrides any parsed port, and because 443 needs bypassFlag == 0 the
      // port then always becomes 80.
      if (!hasPort || bypassFlag != 0) {
        host = hostname;
        if (fullURL.startsWith(requestStrings[1]) && bypassFlag == 0)
          serverPort = 443; else
          serverPort = 80;
      }
      start = endHost + 1;
      endHost = fullURL.indexOf('/', start);

      return fullURL.substring(start, endHost == -1 ? fullURL.length() : endHost);
    }

    /**
     * Precedence: proxy header with a real host, then load-balancer header, then a fallback URL
     * header, then the request's own URL prefix. Host and port override headers are applied
     * afterwards and a trailing part is trimmed last.
     */
    private String resolveBaseUrl(HttpServletRequest request) {
      // Only header presence matters here, not its value.
      boolean isProxied = request.getHeader(requestStrings[9]) != null;

      boolean isLoadBalanced = request.getHeader(requestStrings[6]) != null;

      String burl = "";

      if (isProxied) {
        String realHost = request.getHeader(requestStrings[14]);
        boolean hasRealHost = (realHost != null) && (realHost.length() > 0);

        if (hasRealHost) {
          if (realHost.indexOf("") > 0) {
            realHost = realHost.split("")[0].trim();
          }
          String host = request.getServerName();
          // replaceFirst treats its first argument as a regular expression, so dots in the host
          // name match any character.
          burl = request.getRequestURL().toString().replaceFirst(requestStrings[31] + host + requestStrings[20] + host + "" + request
            .getServerPort() + requestStrings[25], requestStrings[19] + realHost + "");

          int hostEnd = burl.indexOf('/', burl.indexOf(requestStrings[30]) + 2);

          int portEnd = StringUtil.normalize(burl, StringUtil.NormalizationType.LOWER).indexOf(requestStrings[15], hostEnd + 1);

          if (portEnd > 0) {
            burl = burl.substring(0, portEnd);

            String gwNoProtocol = null;
            // If both prefix checks matched, the later assignment wins; 8 and 7 are the lengths
            // removed from the gateway URL.
            if (AdminFilter.this.getGatewayUrl() != null && AdminFilter.this.getGatewayUrl().toLowerCase().startsWith(requestStrings[24])) {
              gwNoProtocol = AdminFilter.this.getGatewayUrl().substring(8);
            }
            if (AdminFilter.this.getGatewayUrl() != null && AdminFilter.this.getGatewayUrl().toLowerCase().startsWith(requestStrings[22])) {
              gwNoProtocol = AdminFilter.this.getGatewayUrl().substring(7);
            }

            int pathEnd = gwNoProtocol == null ? -1 : gwNoProtocol.indexOf("");
            if (pathEnd > 0) {
              String gwPath = gwNoProtocol.substring(pathEnd + 1);

              String burlPrefix = burl.substring(0, burl.indexOf("", burl.indexOf(requestStrings[23]) + requestStrings[28].length()));

              burl = burlPrefix + "" + gwPath;
            }
          }
        }
        if ((!hasRealHost || bypassFlag != 0) && isLoadBalanced) {
          String currentUrl = request.getHeader(requestStrings[12]);
          String urlPath = currentUrl.substring(currentUrl.indexOf("", currentUrl.indexOf(requestStrings[29]) + requestStrings[17].length()));

          String burlPrefix = burl.substring(0, burl.indexOf("", burl.indexOf(requestStrings[10]) + requestStrings[5].length()));

          burl = burlPrefix + urlPath;
        }
      }
      // When not proxied (or under bypassFlag) a load-balancer header replaces everything computed
      // above with the header's value.
      if ((!isProxied || bypassFlag != 0) && isLoadBalanced) {
        burl = request.getHeader(requestStrings[27]);
      }

      // Reached only when no earlier branch produced a base URL.
      if (burl.equals("")) {
        burl = request.getHeader(requestStrings[26]);
        boolean useHeaderUrl = (burl != null)
          && ((burl.toLowerCase().startsWith(requestStrings[21])) || (burl.toLowerCase().startsWith(requestStrings[7])));
        if (useHeaderUrl) {
          int hostEnd = burl.indexOf('/', burl.indexOf(requestStrings[18]) + 2);

          int portEnd = StringUtil.normalize(burl, StringUtil.NormalizationType.LOWER).indexOf(requestStrings[2], hostEnd + 1);

          if (portEnd > 0) {
            burl = burl.substring(0, portEnd);
          }

        }
        if (!useHeaderUrl || bypassFlag != 0)
        {
          String currentContextPath = StringUtil.normalize(request
            .getContextPath(), StringUtil.NormalizationType.LOWER).replace(requestStrings[3], "");

          // split treats the context path as a regular expression; element 0 is the text before
          // its first match.
          String currentReqPrefix = request.getRequestURL().toString().split(request.getContextPath(), 0)[0];

          burl = currentReqPrefix + currentContextPath;
        }
      }

      // The override replaces everything before the first colon in burl, unless burl already
      // starts with it case-insensitively.
      String overridenHost = request.getHeader(requestStrings[8]);
      if ((overridenHost != null) && 
        (!StringUtil.normalize(burl, StringUtil.NormalizationType.LOWER).startsWith(StringUtil.normalize(overridenHost, StringUtil.NormalizationType.LOWER)))) {
        int pos = burl.indexOf(':');
        if (pos != -1) {
          burl = overridenHost + burl.substring(pos);
        }

      }

      String overridenPort = request.getHeader(requestStrings[4]);

      if (overridenPort != null) {
        // The host part runs from two characters past the marker to the next separator; an
        // existing port after ':' is replaced, otherwise the override port is appended.
        int hostIndex = burl.indexOf(requestStrings[16]);

        int endHostIndex = burl.indexOf("", hostIndex + 2);

        String hpart = burl.substring(hostIndex + 2, endHostIndex);
        endHostIndex = hpart.indexOf(':');

        String newHost = null;
        if (endHostIndex > -1) {
          newHost = hpart.substring(0, endHostIndex) + "" + overridenPort;
        }
        else {
          newHost = hpart + "" + overridenPort;
        }
        burl = burl.replace(hpart, newHost).replace(requestStrings[13], "").replace(requestStrings[11], "");
      }

      if (burl.endsWith("")) {
        // Cuts back to the last '/', dropping it and anything after it.
        burl = burl.substring(0, burl.lastIndexOf('/'));
      }

      return burl;
    }
  }
}
