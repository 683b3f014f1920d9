/*
 * Keeps a session's login state as HTTP session attributes under "isc.auth." keys, through static
 * getters and setters that all go through the private get, getInt and set helpers. Reads and
 * removals never create a session. Without one, getters return null (0 for the counter and the
 * security level), and setting null does nothing. Only storing a non-null value creates the
 * session. The session found is cached on the RequestContext, so later calls in the same request
 * reuse it.
 */
package com.belvenix.auth;

import javax.servlet.http.HttpSession;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.servlet.RequestContext;

/**
 * The login state of a session: user, username, realm, authenticator, failed login counter,
 * achieved security level, the target to return to after login and the iframe callback of an
 * upload that was sent to login. All of it lives in the HTTP session.
 */
public class Authentication extends Base {

    /** Authentication is on unless config sets authentication.enabled: false. */
    public static boolean enabled = config.getBoolean("authentication.enabled", true);

    /**
     * All keys share this prefix, so clearAuthInfo can remove them by name without touching other
     * session attributes.
     */
    private static final String PREFIX = "isc.auth.";
    private static final String USER = PREFIX + "user";
    private static final String USERNAME = PREFIX + "username";
    private static final String REALM = PREFIX + "realm";
    private static final String AUTHENTICATOR = PREFIX + "authenticator";
    private static final String LOGIN_COUNTER = PREFIX + "loginCounter";
    private static final String SECURITY_LEVEL = PREFIX + "achievedSecurityLevel";
    private static final String INITIAL_TARGET = PREFIX + "initialTarget";
    private static final String JS_CALLBACK = PREFIX + "initialTargetJsCallback";

    /** "simpleConfig" gives a ConfigAuthenticator; any other name is an IAuthenticator class name. */
    public static IAuthenticator getAuthenticator(String name) throws Exception {
        // The name is checked before any reflection, so "simpleConfig" never goes through class
        // loading.
        if ("simpleConfig".equals(name)) return new ConfigAuthenticator();
        // Reflection.instantiateClass needs a no-argument constructor; a class that does not
        // implement IAuthenticator fails here with a ClassCastException.
        return (IAuthenticator)Reflection.instantiateClass(name);
    }

    public static Object getUser(RequestContext context) { return get(context, USER); }
    public static void setUser(RequestContext context, Object user) { set(context, USER, user); }

    public static String getUsername(RequestContext context) { return (String)get(context, USERNAME); }
    public static void setUsername(RequestContext context, String username) { set(context, USERNAME, username); }

    public static void setRealm(RequestContext context, String realm) { set(context, REALM, realm); }

    public static void setAuthenticator(RequestContext context, IAuthenticator authenticator) { set(context, AUTHENTICATOR, authenticator); }

    /**
     * Both int values are stored as Integer attributes and read back through getInt, which gives 0
     * when the attribute is absent.
     */
    public static int getLoginCounter(RequestContext context) { return getInt(context, LOGIN_COUNTER); }
    public static void setLoginCounter(RequestContext context, int count) { set(context, LOGIN_COUNTER, Integer.valueOf(count)); }

    public static int getAchievedSecurityLevel(RequestContext context) { return getInt(context, SECURITY_LEVEL); }
    public static void setAchievedSecurityLevel(RequestContext context, int level) { set(context, SECURITY_LEVEL, Integer.valueOf(level)); }

    public static String getInitialTarget(RequestContext context) { return (String)get(context, INITIAL_TARGET); }
    public static void setInitialTarget(RequestContext context, String target) { set(context, INITIAL_TARGET, target); }

    public static String getInitialTargetJsCallback(RequestContext context) { return (String)get(context, JS_CALLBACK); }
    public static void setInitialTargetJsCallback(RequestContext context, String jsCallback) { set(context, JS_CALLBACK, jsCallback); }
    /**
     * Passing null makes set remove the attribute, and it does so without creating a session when
     * none exists.
     */
    public static void clearInitialTargetJsCallback(RequestContext context) { set(context, JS_CALLBACK, null); }

    /** Logs the session out. The failed login counter stays, so logging out does not lift the limit. */
    public static void clearAuthInfo(RequestContext context) {
        // With create false, a request without a session has nothing to clear, and none is created
        // just to log out.
        HttpSession session = session(context, false);
        if (session == null) return;
        session.removeAttribute(USER);
        session.removeAttribute(USERNAME);
        session.removeAttribute(REALM);
        session.removeAttribute(AUTHENTICATOR);
        session.removeAttribute(SECURITY_LEVEL);
        session.removeAttribute(INITIAL_TARGET);
        session.removeAttribute(JS_CALLBACK);
    }

    private static HttpSession session(RequestContext context, boolean create) {
        // A lookup with create false that finds no session leaves context.session null, so a later
        // set with create true can still create one.
        if (context.session == null) context.session = context.request.getSession(create);
        return context.session;
    }

    private static Object get(RequestContext context, String name) {
        HttpSession session = session(context, false);
        return session == null ? null : session.getAttribute(name);
    }

    private static int getInt(RequestContext context, String name) {
        Integer value = (Integer)get(context, name);
        // An absent attribute counts as 0, so a fresh session starts with a login counter of 0 and
        // a security level of 0.
        return value == null ? 0 : value.intValue();
    }

    private static void set(RequestContext context, String name, Object value) {
        if (value == null) {
            HttpSession session = session(context, false);
            if (session != null) session.removeAttribute(name);
        } else {
            // This is the only place a session is created, so only a real value starts one.
            session(context, true).setAttribute(name, value);
        }
    }
}
