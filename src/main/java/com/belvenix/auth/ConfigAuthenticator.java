package com.belvenix.auth;

import java.io.Serializable;

import com.belvenix.servlet.RequestContext;

/**
 * The "simpleConfig" authenticator: one username and password, as configured (e.g. by the
 * AuthenticationFilter's init params), checked against the username and password request parameters.
 */
public class ConfigAuthenticator implements IAuthenticator, Serializable {

    public String username;
    public String password;

    public boolean containsCredentials(RequestContext context) {
        // Either parameter alone counts. A request with only a password still goes on to
        // authenticate, which then returns null.
        return context.request.getParameter("username") != null || context.request.getParameter("password") != null;
    }

    /** Returns the username (the user object) when both values equal the configured ones. */
    public Object authenticate(RequestContext context) {
        String user = context.request.getParameter("username");
        String pass = context.request.getParameter("password");
        // Nothing authenticates while either configured value is unset.
        if (username == null || password == null || user == null || pass == null) return null;
        // The request's username is the user object. getUsername turns it back into a string with
        // toString.
        if (username.equals(user) && password.equals(pass)) return user;
        return null;
    }

    public String getUsername(RequestContext context, Object user) {
        return user == null ? null : user.toString();
    }
}
