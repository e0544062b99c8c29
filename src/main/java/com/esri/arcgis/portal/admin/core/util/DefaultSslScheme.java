package com.esri.arcgis.portal.admin.core.util;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/** The socket factory HttpClient registers for secure URLs, built on a given SSL context. */
@SuppressWarnings("deprecation")
public class DefaultSslScheme extends SSLSocketFactory {

    public DefaultSslScheme(SSLContext context) {
        super(context);
    }
}
