/*
 * Checks the sample webapp's login filter through the shared WebappServer, following redirects by
 * hand. send adds the form content type only when there is a body and keeps the JSESSIONID cookie,
 * so a test's requests share one session in the order they are sent.
 */
package com.belvenix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.belvenix.WebappServer;

/** The sample webapp's login filter (WEB-INF/web.xml: admin/secret, maxTries 3, WEB-INF/auth.rules). */
public class AuthenticationFilterWebappTest {

    static final String LOGIN = "/isomorphic/login/iscAuth/login.html";
    static final String LIMIT = "/isomorphic/login/iscAuth/maxLoginAttemptsExceeded.html";
    static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Fresh per test instance, so each test starts without a session unless it logs in.
     */
    String session;

    WebappServer.Response send(String method, String path, String body) throws Exception {
        WebappServer.Response r = WebappServer.request(method, path, body == null ? null : FORM, body, session);
        List<String> cookies = r.headers.get("Set-Cookie");
        if (cookies != null) {
            for (String c : cookies) if (c.startsWith("JSESSIONID=")) session = c.substring(0, c.indexOf(';'));
        }
        return r;
    }

    static void assertRedirect(String path, WebappServer.Response r) {
        assertEquals(302, r.status);
        // Only the end of Location is checked, since it may be an absolute URL; the Location value
        // doubles as the failure message.
        assertTrue(r.header("Location"), r.header("Location").endsWith(path));
    }

    @Test
    public void anonymousIsSentToLoginPageWhichIsServed() throws Exception {
        assertRedirect(LOGIN, send("GET", "/secure/index.html", null));
        WebappServer.Response login = send("GET", LOGIN, null);
        assertEquals(200, login.status);
        assertTrue(login.body.contains("name=\"password\""));
    }

    @Test
    public void loginReturnsToFirstAskedPageAndServesIt() throws Exception {
        // This first request records the page wanted, query included, so the login POST below
        // redirects back to it.
        send("GET", "/secure/index.html?a=1", null);
        assertRedirect("/secure/index.html?a=1", send("POST", LOGIN, "username=admin&password=secret"));
        WebappServer.Response page = send("GET", "/secure/index.html", null);
        assertEquals(200, page.status);
        assertTrue(page.body.contains("Secure page"));
    }

    @Test
    public void wrongPasswordsUpToMaxTriesLeadToLimitPage() throws Exception {
        // With maxTries 3, the first two wrong passwords just serve the login page again (200).
        assertEquals(200, send("POST", LOGIN, "username=admin&password=x").status);
        assertEquals(200, send("POST", LOGIN, "username=admin&password=y").status);
        // The third failure reaches the limit; after that even the right password and protected
        // pages redirect to the limit page, while the limit page itself is served.
        assertRedirect(LIMIT, send("POST", LOGIN, "username=admin&password=z"));
        assertRedirect(LIMIT, send("POST", LOGIN, "username=admin&password=secret"));
        assertRedirect(LIMIT, send("GET", "/secure/index.html", null));
        assertEquals(200, send("GET", LIMIT, null).status);
    }

    @Test
    public void logoutClearsTheLogin() throws Exception {
        assertRedirect("/secure/index.html", send("POST", LOGIN, "username=admin&password=secret"));
        assertEquals(200, send("GET", "/secure/index.html", null).status);
        assertEquals(200, send("GET", "/isomorphic/login/iscAuth/logout.html", null).status);
        assertRedirect(LOGIN, send("GET", "/secure/index.html", null));
    }

    @Test
    public void rulesBlockOrOpenPathsAndForeignTargetsAreIgnored() throws Exception {
        // A blocking rule answers 404 here rather than redirecting to login.
        assertEquals(404, send("GET", "/secure/index.html.bak", null).status);
        WebappServer.Response help = send("GET", "/secure/help.html", null);
        assertEquals(200, help.status);
        assertTrue(help.body.contains("public"));
        // the success marker stays private whatever the rules say
        assertRedirect(LOGIN, send("GET", "/isomorphic/login/loginSuccessMarker.html", null));

        // Dropping the cookie starts a new session; the initialTarget pointing to another host is
        // ignored, and login goes to the default page.
        session = null;
        send("GET", LOGIN + "?initialTarget=http://elsewhere.example/steal", null);
        assertRedirect("/secure/index.html", send("POST", LOGIN, "username=admin&password=secret"));
    }
}
