/*
 * Guards web requests behind a login: each request is passed on, served, redirected to a login
 * page or refused, based on credentials, stored login state and URI regex rules. Settings come in
 * through the String setters, and init builds the authenticator, realm, logger and a leading rule.
 * doFilter then handles any credentials in the request, serves the favicon, max-attempts, logout
 * and login pages directly, and matches the canonical path against the rules. Private paths need a
 * stored user and a high enough security level. Login state is read and written through
 * Authentication with a per-request RequestContext, while rules, defaultRule and the URI cache
 * come from URIRegexFilter.
 */
package com.belvenix.auth;

import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.servlet.URIRegexFilter;
import com.belvenix.util.DataTools;
import com.belvenix.util.RegexRule;
import com.belvenix.xml.XML;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The rule list, default rule, URI cache and servlet context all come from URIRegexFilter; this
 * class adds the login logic on top of that rule matching.
 */
public class AuthenticationFilter extends URIRegexFilter {

    // set to a page that asks for a username and password.  This is the page we'll redirect to if login invalid, etc.
    public String loginPage = "/isomorphic/login/iscAuth/login.html";
    /**
     * Compared as is against the canonical request path, and passed through
     * ServletTools.adjustForContextPath only when building a redirect.
     */
    public void setLoginPage(String value) { loginPage = value; }

    /**
     * A request for this page clears the stored auth info, then goes down the chain so the page
     * itself is served.
     */
    public String logoutPage = "/isomorphic/login/iscAuth/logout.html";
    public void setLogoutPage(String value) { logoutPage = value; }

    /**
     * Served without any auth check and with no-cache headers; maxLoginsExceeded falls back to
     * loginPage when this is null.
     */
    public String maxLoginAttemptsExceededPage = "/isomorphic/login/iscAuth/maxLoginAttemptsExceeded.html";
    public void setMaxLoginAttemptsExceededPage(String value) { maxLoginAttemptsExceededPage = value; }

    /**
     * Target after a successful login when no initial target was saved; it is adjusted for the
     * context path before use.
     */
    public String defaultLoginRedirect = "/";
    public void setDefaultLoginRedirect(String value) { defaultLoginRedirect = value; }

    /**
     * Name of the query parameter that carries the post-login target; only local targets are kept.
     */
    public String initialTargetParam = "initialTarget";
    public void setInitialTargetParam(String value) { initialTargetParam = value; }

    /**
     * A negative value allows unlimited attempts and a positive one caps failures. With 0,
     * credentials are never passed to authenticate.
     */
    public int maxTries = -1;
    public String realm;
    /**
     * Parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException.
     */
    public void setMaxTries(String value) { maxTries = Integer.valueOf(value).intValue(); }
    public void setRealm(String value) { realm = value; }

    /**
     * Level a private resource needs. A successful login through this filter raises the achieved
     * level to this value if it was lower.
     */
    public int securityLevel = 0;
    /**
     * Used only in init to set up the simple config authenticator.
     */
    public String username;
    public String password;
    public void setSecurityLevel(String value) { securityLevel = Integer.valueOf(value).intValue(); }
    public void setUsername(String value) { username = value; }
    public void setPassword(String value) { password = value; }

    /**
     * Registered on every request's context through Authentication.setAuthenticator before any
     * credentials check.
     */
    protected IAuthenticator authenticator = null;
    /**
     * Replaced in init by a logger whose context names the filter, realm and security level.
     */
    protected Logger log = new Logger(AuthenticationFilter.class.getName());

    /**
     * Resolves the authenticator by name through Authentication.getAuthenticator; any exception
     * reaches the caller.
     */
    public void setAuthenticator(String value) throws Exception {
        authenticator = Authentication.getAuthenticator(value);
    }

    /**
     * Read once when the object is built; when false, init only logs a warning and doFilter passes
     * every request straight on.
     */
    protected boolean enabled = Authentication.enabled;
    protected String filterName;

    public AuthenticationFilter() {
    }

    /**
     * The base init runs first, and the rule list that this method later prepends to belongs to
     * the base class.
     */
    public void init(FilterConfig filterConfig) throws ServletException {

        super.init(filterConfig);
        // simple config - convenient for just protecting a directory with a username/password
        if (username != null && password != null) {

            // The simpleConfig authenticator is chosen only when both credentials are set and no
            // authenticator init parameter is given.
            Map initParams = ServletTools.servletOrFilterParametersToMap(filterConfig);
            String configuredAuth = (String)initParams.get("authenticator");

            if (configuredAuth == null) {
                try {
                    // A failure is rethrown as ServletException, so the filter does not come up
                    // half configured.
                    setAuthenticator("simpleConfig");
                } catch (Exception e) {
                    log.error("can't auto-initialize simpleConfig authenticator - check your configuration", e);
                    throw new ServletException(e.toString());
                }
            }
        }

        // typical case for simpleConfig: if username or password set as filter config, configure
        // that authenticator
        if (authenticator instanceof ConfigAuthenticator) {
            // Copies the configured credentials into any ConfigAuthenticator, whether simpleConfig
            // built it or it was named explicitly.
            if (username != null) ((ConfigAuthenticator)authenticator).username = username;
            if (password != null) ((ConfigAuthenticator)authenticator).password = password;
        }

        // Falls back to the filter name; this must happen before the logger below is built,
        // because the logger embeds the realm.
        if (realm == null) {
            realm = filterConfig.getFilterName();
        }

        log = new Logger(this.getClass().getName(), filterConfig.getFilterName() + " (realm: " + realm + ", securityLevel: " + securityLevel + ")");

        try {
            if (!enabled) {
                log.warn("AuthenticationFilter present in web.xml, but authentication globally disabled in config via authentication.enabled: false.  Not initializing, will allow all requests without any checks.");
            } else {
                // In the event that we're given no regex rules, we'll provide one that
                // treats all intercepted resources as private (match X --> private)
                setDefaultAction("match");

                // When rules are configured, put a rule first that always treats the
                // login success marker page as a private resource
                if (rules == null) {
                    log.info("No rules file defined, treating all intercepted resources as private");
                } else {
                    try {
                        // Inserted at index 0 so it is checked before every configured rule; the
                        // regex sits between the # delimiters.
                        rules.add(0, new RegexRule("match:#^/isomorphic/login/loginSuccessMarker.html#","authFilter default"));
                    } catch (Exception e) {
                        // this should never happen, it's a known-good regex
                        log.error("Error initializing known good regex rule", e);
                    }
                }
            }
        } catch (Exception e) {
            // Any setup failure is rethrown as ServletException with only the message kept.
            log.error("Failed to initialize AuthenticationFilter.", e);
            throw new ServletException(e.getMessage());
        }
    }

    /**
     * Order matters here: credential handling runs first, so a login POST to any path is processed
     * before the special pages and rule checks. Most of those branches return early, and only
     * allowed requests reach the final chain call.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {

        // These casts assume the container delivers HTTP requests and responses.
        HttpServletRequest request = (HttpServletRequest)req;
        HttpServletResponse response = (HttpServletResponse)res;

        // Stays null on the disabled pass-through, which tells the finally block to skip response
        // completion.
        RequestContext context = null;
        boolean pushedLogContext = false;
        boolean failed = false;

        try {

            if (!enabled) {
                chain.doFilter(request, response);
                return;
            }
            // Tells later code in the request that this filter is active.
            request.setAttribute("_isc_authenticationEnabled", new Boolean(true));

            // okay, our environment is set up, set up instance data
            context = RequestContext.instance(servletContext, request, response);
            // The true argument creates a session when none exists, so login state always has
            // somewhere to live.
            context.session = request.getSession(true);

            // Registered first, so the Authentication getters and setters below resolve against
            // this filter's authenticator and realm.
            Authentication.setAuthenticator(context, authenticator);
            Authentication.setRealm(context, realm);

            RegexRule matchedRule = null;
            // don't use request.getRequestURI(), canonicalize any path like /foo/../bar --> /bar
            String comparePath = ServletTools.getCanonicalRequestURI(request);

            // save some state
            String initialTarget = context.request.getQueryParameter(initialTargetParam);
            if (initialTarget != null && !isLocalTarget(initialTarget, request)) {
                log.warn("Ignoring " + initialTargetParam + " that does not point to this server");
                initialTarget = null;
            }
            // A target is stored only when it arrives on the login page; on other paths the
            // parameter is not saved.
            if (comparePath.equals(loginPage) && initialTarget != null) {
                Authentication.setInitialTarget(context, initialTarget);
            }
            // Falls back to the target saved earlier, such as the private URI that caused a login
            // redirect.
            if (initialTarget == null) {
                initialTarget = Authentication.getInitialTarget(context);
            }

            Object user = null;

            /// see if there's an attempt to authenticate
            if (authenticator.containsCredentials(context)) {
                // With maxTries 3, attempts are made at counts 0, 1 and 2; the third failure
                // raises the count to 3 and triggers the check below.
                int loginCounter = Authentication.getLoginCounter(context);
                if ((maxTries > 0 && loginCounter < maxTries) || maxTries < 0) {
                    // authenticate returns non-null if successful authentication event
                    user = authenticator.authenticate(context);
                    if (user != null) {
                        log.info("Authentication attempt succeeded");

                        // The username is stored even when the user object itself cannot be.
                        String username = authenticator.getUsername(context, user);
                        Authentication.setUsername(context, username);

                        if (user instanceof Serializable) {
                            Authentication.setUser(context, user);
                        } else {
                            log.debug("User object is not serializeable, will not be available in session.  Object is of type: " + user.getClass().getName());
                        }
                        // A success resets the failure count, so the limit applies only to
                        // consecutive failures.
                        Authentication.setLoginCounter(context, 0);
                        // The achieved level is only ever raised here, so a lower-level filter
                        // never downgrades a user.
                        if (securityLevel > Authentication.getAchievedSecurityLevel(context)) {
                            Authentication.setAchievedSecurityLevel(context, securityLevel);
                        }
                        // Clears the saved target and the loginRedirect cookie, so the next login
                        // starts without a stale destination.
                        Authentication.setInitialTarget(context, null);
                        ServletTools.clearCookie("loginRedirect", context, loginPage, null);
                        // Only a login posted to the login page itself is redirected; credentials
                        // sent to another path fall through, and that request is then checked as
                        // an authenticated one.
                        if (comparePath.equals(loginPage)) {
                            if (initialTarget == null)
                                initialTarget = ServletTools.adjustForContextPath(defaultLoginRedirect, request);
                            // simple redirect to initial target for a legitimate auth event
                            log.debug("Sending to initial target: " + initialTarget);
                            response.sendRedirect(initialTarget);
                            return;
                        }
                    } else {
                        // The counter moves only when a limit is set, so with maxTries -1 the
                        // logged try number stays at its stored value.
                        if (maxTries > 0) {
                            loginCounter++;
                            Authentication.setLoginCounter(context, loginCounter);
                        }
                        log.info("Authentication failed, try # " + loginCounter);
                    }
                }

                // note that on maxTries=0 a user can attempt to login, but regardless, never get
                // through...
                if (maxTries > 0 && loginCounter >= maxTries) {
                    // Reached right after the failure that hits the limit and on any later
                    // credential attempt, and the redirect happens before the special pages below
                    // are checked.
                    log.debug("Attempt to authenticate, but maxTries (" + maxTries + ") has been reached");
                    maxLoginsExceeded(context, comparePath);
                    return;
                }
            }

            // Always passed through, even when the rules would mark it private.
            if (comparePath.equals("/favicon.ico")) {
                chain.doFilter(request, response);
                return;
            }

            if (comparePath.equals(maxLoginAttemptsExceededPage)) {
                context.setNoCacheHeaders();
                chain.doFilter(request, response);
                return;
            }

            // Auth info is cleared before the chain runs, so the logout page renders for a user
            // who is already logged out.
            if (comparePath.equals(logoutPage)) {
                log.debug("Logging out (uid: " + Authentication.getUsername(context) + ")");
                Authentication.clearAuthInfo(context);
                context.setNoCacheHeaders();
                chain.doFilter(request, response);
                return;
            }

            // The login page bypasses the rules entirely, so it stays reachable even when a rule
            // would block it.
            if (comparePath.equals(loginPage)) {
                // login page requested.  Remember where the user should be sent after login
                String loginRedirect = Authentication.getInitialTarget(context);
                if (loginRedirect == null)
                    loginRedirect = ServletTools.adjustForContextPath(defaultLoginRedirect, request);
                // first set allows client to override
                String currentRedirect = ServletTools.getCookieValue("loginRedirect", context.request);
                // The cookie is written only when absent, so a value already set by the client
                // wins.
                if (currentRedirect == null) {
                    ServletTools.setCookie(context, "loginRedirect", loginRedirect, loginPage);
                }
                // A callback saved during a multipart upload makes the login page be wrapped in
                // the iframe prefix and postfix.
                if (Authentication.getInitialTargetJsCallback(context) != null)
                    RPCManager.writeIframePrefix(response.getWriter(), null, context, Authentication.getInitialTargetJsCallback(context));
                chain.doFilter(request, response);
                // The callback is cleared after the postfix is written, so the wrapping happens
                // only once.
                if (Authentication.getInitialTargetJsCallback(context) != null) {
                    RPCManager.writeIframePostfix(response.getWriter());
                    Authentication.clearInitialTargetJsCallback(context);
                }
                return;
            }

            boolean match = false;
            if (rules == null) {
                matchedRule = defaultRule;
            } else {
                matchedRule = null;

                // The cache also holds defaultRule for paths that matched nothing, so a repeated
                // unmatched path skips the scan.
                if (useURICache) {
                    matchedRule = (RegexRule)uriCache.get(comparePath);
                }

                if (matchedRule == null) {
                    // The first matching rule wins, so rule order decides the result, which is why
                    // the success marker rule was put at index 0.
                    for (Iterator i = rules.iterator(); i.hasNext();) {
                        RegexRule rule = (RegexRule)i.next();
                        match = false;
                        try {
                            match = rule.match(comparePath);
                        } catch (Exception e) {
                            // A rule that throws while matching is treated as not matching, and
                            // the scan goes on to the next rule.
                            log.warn("Syntax error in rule: " + rule.toString() + " - ignoring rule");
                            // the rule is invalid due to a syntax error, so ignore it
                            match = false;
                        }
                        if (match) {
                            matchedRule = rule;
                            break;
                        }
                    }

                    // if we did not have a match, then apply the default rule 
                    if (matchedRule == null) {
                        matchedRule = defaultRule;
                    }

                    // add the matched rule to the cache if necessary, this will be the default rule for no match
                    if (useURICache) {
                        uriCache.put(comparePath, matchedRule);
                    }

                }
            }

            // we have a match | no-match
            if (matchedRule.getAction().equals("block")) {
                // A blocked resource gets 404 rather than 403, so the response does not show that
                // it exists.
                context.response.sendError(HttpServletResponse.SC_NOT_FOUND);
                log.warn("DENIED to access blocked resource: " + comparePath + " (matched by rule: " + matchedRule.toString() + ")");
                return;
            }

            // Only the match action marks a resource private; any other action, apart from block,
            // is treated as public below.
            if (matchedRule.getAction().equals("match")) {
                // this is a private resource
                int achievedSecurityLevel = Authentication.getAchievedSecurityLevel(context);
                // Redirects when no user is stored or the level is short, for example when the
                // resource needs level 2 and the user has 1.
                if (Authentication.getUser(context) == null || achievedSecurityLevel < securityLevel) {
                    context.setNoCacheHeaders();

                    int loginCounter = Authentication.getLoginCounter(context);
                    // The limit is checked here as well, so a locked-out user is sent to the
                    // max-attempts page instead of the login page.
                    if (maxTries > 0 && loginCounter >= maxTries) {
                        maxLoginsExceeded(context, comparePath);
                        return;
                    }

                    // remember the requested URI (with its query string) to return to after login
                    Authentication.setInitialTarget(context, getInitialTarget(context));

                    // If this is a multipart upload, also see if there's a jsCallback property and save it too.
                    // This will allow us to later generate an appropriate wrapping page to do the callback to the
                    // parent window
                    if (context.request.isMultipart()) {
                        // The _transaction string parameter is parsed as XML into a record, and
                        // its jscallback value is saved for the login page wrapping.
                        Map reqProps = context.request.getStringParams();

                        String transaction = (String)reqProps.get("_transaction");

                        if (transaction != null) {
                            // record represents our transaction
                            Map record = (Map)XML.toDSRecords(new StringReader(transaction));
                            String jsCallback = (String)record.get("jscallback");
                            Authentication.setInitialTargetJsCallback(context, jsCallback);
                        }
                    }

                    // The redirect is sent before logging and returning, and the chain is never
                    // called for this request.
                    response.sendRedirect(ServletTools.adjustForContextPath(loginPage, request));
                    String why = "not authenticated for realm: " + realm;
                    // The message names the reason for the redirect: no authenticated user, or a
                    // security level too low.
                    if (achievedSecurityLevel < securityLevel)
                        why = "resource requires securityLevel: " + securityLevel + ", user has achieved securityLevel: " + achievedSecurityLevel;
                    log.debug("REDIRECTING user to login page: " + loginPage + " for access to private resource: " + comparePath + " (" + why + ")");
                    return;
                }
                log.debug("ALLOWED authenticated access (uid: " + Authentication.getUsername(context) + ") to private resource: " + comparePath);
            } else {
                log.debug("ALLOWED access to public resource: " + comparePath + " (matched by rule: " + matchedRule.toString() + ")");
            }

            // The request attribute makes sure the log context is pushed only once per request,
            // even if the filter runs more than once for it.
            String uid = Authentication.getUsername(context);
            if (uid != null && request.getAttribute("isc_auth_uid") == null) {
                Logger.pushContext("uid: " + uid);
                pushedLogContext = true;
                request.setAttribute("isc_auth_uid", uid);
            }

            // normal request processing
            chain.doFilter(request, response);

        } catch (ServletException se) {

            // Servlet and IO exceptions are rethrown unchanged and skip the generic wrapping
            // below.
            throw se;

        } catch (IOException ioe) {

            throw ioe;

        } catch (Exception e) {

            // any other exception fails the request: it goes to the container as a ServletException,
            // with the response left uncommitted so the container can answer with an error status
            log.error("Caught exception in doFilter() - for URI: " + request.getRequestURI() + "\n" + DataTools.getStackTrace(e));
            // Set so that the finally block leaves a failed response uncompleted.
            failed = true;
            throw new ServletException(e);

        } finally {

            // Pops only what this call pushed, so the log context stack stays balanced.
            if (pushedLogContext) {
                Logger.popContext();
            }

            // The context is null when authentication is disabled, so the early pass-through skips
            // completion, as does a failed request.
            if (context != null && !failed) {
                // Errors from completing and flushing the response are swallowed, so they cannot
                // replace the request's own outcome.
                try {
                    context.completeResponse();
                } catch (Exception ignored) {
                }
                try {
                    response.flushBuffer();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A target counts as local when it has neither scheme nor authority, or when it uses http or
     * https with a host equal to the request's server name; an unparseable target counts as not
     * local.
     */
    private static boolean isLocalTarget(String target, HttpServletRequest request) {
        try {
            URI uri = new URI(target);
            String scheme = uri.getScheme();
            if (scheme == null) return uri.getRawAuthority() == null;
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && request.getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Rebuilds the requested path with its query string, for example /app/x with a=1 becomes
     * /app/x?a=1, and an empty query gives just /app/x.
     */
    private String getInitialTarget (RequestContext context) {
        String query = context.request.getQueryString();
        String initialTarget;
        if (query == null || query.length() == 0) {
            initialTarget = context.requestPath;
        } else {
            initialTarget = context.requestPath;
            // Adds the separator only when the query does not already start with one, so the
            // result never has a doubled ?.
            if (!query.startsWith("?")) initialTarget += "?";
            initialTarget += query;
        }
        return initialTarget;
    }

    /**
     * Puts the limit in a request attribute and redirects to the max-attempts page, adjusted for
     * the context path.
     */
    private void maxLoginsExceeded(RequestContext context, String comparePath) throws Exception {
        context.request.setAttribute("isc.TOO_MANY_LOGIN_ATTEMPTS", new Integer(maxTries));
        String maxTriesURL = maxLoginAttemptsExceededPage;
        if (maxTriesURL == null) {
            log.warn("maxTries is set, but maxLoginAttemptsExceededPage is not defined, defaulting to loginPage");
            maxTriesURL =loginPage;
        }
        log.debug("REDIRECTING user to: " + maxTriesURL + " for access to private resource: " + comparePath + " (user exceeded maximum login attempts limit of " + maxTries + ")");
        context.response.sendRedirect(ServletTools.adjustForContextPath(maxTriesURL, context.request));
    }

}
