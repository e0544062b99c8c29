/*
 * Opens an InitialLdapContext from a stored environment table when called, so
 * getLdapContextWithTimeout can run the connection and bound its wait.
 */
package com.esri.arcgis.discovery.admin.security.util;

import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * An LdapContext Callable for getting an ldapcontext within a timeout
 */
final class LdapContextCallable implements Callable<LdapContext> {

    final Hashtable innerEnv;

    LdapContextCallable(Hashtable env) {
        this.innerEnv = env;
    }

    @Override
    public LdapContext call() throws Exception {
        // No request controls are sent.
        return new InitialLdapContext(innerEnv, null);
    }
}
