package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

/** Checks the credentials a request carries. */
public interface IAuthenticator {

    /** True when the request carries credentials this authenticator reads. */
    public boolean containsCredentials(RequestContext context) throws Exception;

    /** The user the credentials identify, or null when they are wrong. */
    public Object authenticate(RequestContext context) throws Exception;

    /** The username of a user returned by authenticate. */
    public String getUsername(RequestContext context, Object user) throws Exception;
}
