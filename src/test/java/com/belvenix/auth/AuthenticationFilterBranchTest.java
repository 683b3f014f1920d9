/*
 * Runs a separate Jetty with context /app and one catch-all servlet that answers "OK " plus the
 * request URI. In front of it sit five AuthenticationFilter instances, each mapped to its own path
 * prefix and differing in one init parameter. Tests go through send, which keeps the JSESSIONID
 * cookie between calls on the same test instance, so the order of requests inside a test matters.
 * send reduces each response to one short string, so a single assertEquals checks both the status
 * and the redirect path or body.
 */
package com.belvenix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** AuthenticationFilter set up in other ways than the sample webapp, in its own embedded Jetty. */
public class AuthenticationFilterBranchTest {

    static Server server;
    static String base;
    /**
     * Per test instance; holds "JSESSIONID=value" from the last response that set that cookie.
     */
    String session;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // No port is set, so the connector binds a free port, which is read back after start.
        server.addConnector(connector);
        // SESSIONS gives the context a session handler, which the session cookie used in send
        // comes from.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/app");
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.getWriter().write("OK " + req.getRequestURI());
            }
        }), "/*");
        filter(context, new AuthenticationFilter(), "/low/*", "securityLevel", "0");
        filter(context, new AuthenticationFilter(), "/high/*", "securityLevel", "2");
        // maxTries 0: the test below expects even correct credentials to be sent to the login
        // page.
        filter(context, new AuthenticationFilter(), "/zero/*", "maxTries", "0");
        // Newline-separated rules: a block rule with a broken regex, a line that fits no rule
        // form, and one valid public rule; invalidRulesAreSkipped expects only the public rule to
        // take effect.
        filter(context, new AuthenticationFilter(), "/r/*", "rules", "block:#([#\nnonsense\npublic:#^/r/open#");
        boolean enabled = Authentication.enabled;
        // The flag is false only while this one filter is constructed and is restored before the
        // server starts; disabledByConfigLetsEverythingThrough expects this instance alone to let
        // everything through.
        Authentication.enabled = false;
        AuthenticationFilter disabled = new AuthenticationFilter();
        Authentication.enabled = enabled;
        filter(context, disabled, "/off/*", "securityLevel", "0");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/app";
    }

    static void filter(ServletContextHandler context, AuthenticationFilter filter, String path, String param, String value) {
        FilterHolder holder = new FilterHolder(filter);
        // The path doubles as the filter name, which keeps every holder's name distinct.
        holder.setName(path);
        holder.setInitParameter("username", "u");
        holder.setInitParameter("password", "p");
        // All filters share the credentials u / p; only this last parameter differs.
        holder.setInitParameter(param, value);
        context.addFilter(holder, path, EnumSet.of(DispatcherType.REQUEST));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Returns "status location-or-body". */
    String send(String path, String contentType, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection)new URL(base + path).openConnection();
        con.setInstanceFollowRedirects(false);
        if (session != null) con.setRequestProperty("Cookie", session);
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        List<String> cookies = con.getHeaderFields().get("Set-Cookie");
        if (cookies != null) {
            // Keeps the name=value part before the first ';' and drops the cookie attributes.
            for (String c : cookies) if (c.startsWith("JSESSIONID=")) session = c.substring(0, c.indexOf(';'));
        }
        // Only the path of Location is kept, so the host and random port don't enter the
        // assertions.
        if (status == 302) return "302 " + new URL(con.getHeaderField("Location")).getPath();
        // Error bodies are not read; only the status is returned.
        if (status >= 400) return String.valueOf(status);
        return status + " " + new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Result expected whenever a filter turns a request away to its login page.
     */
    static final String TO_LOGIN = "302 /app/isomorphic/login/iscAuth/login.html";

    @Test
    public void higherSecurityLevelNeedsItsOwnLogin() throws Exception {
        assertEquals("200 OK /app/low/x", send("/low/x?username=u&password=p", null, null));
        // No credentials here: the session from the previous login lets the request through.
        assertEquals("200 OK /app/low/y", send("/low/y", null, null));
        // The same session that passes level 0 is still sent to log in for level 2.
        assertEquals(TO_LOGIN, send("/high/x", null, null));
        assertEquals("200 OK /app/high/x", send("/high/x?username=u&password=p", null, null));
        assertEquals("200 OK /app/high/y", send("/high/y", null, null));
    }

    @Test
    public void maxTriesZeroNeverChecksCredentials() throws Exception {
        assertEquals(TO_LOGIN, send("/zero/x?username=u&password=p", null, null));
        assertEquals(TO_LOGIN, send("/zero/x", null, null));
    }

    @Test
    public void invalidRulesAreSkipped() throws Exception {
        // The valid public rule still opens /r/open despite the bad lines before it.
        assertEquals("200 OK /app/r/open", send("/r/open", null, null));
        assertEquals(TO_LOGIN, send("/r/other", null, null));
    }

    @Test
    public void disabledByConfigLetsEverythingThrough() throws Exception {
        assertEquals("200 OK /app/off/x", send("/off/x", null, null));
    }

    @Test
    public void credentialsAreReadFromMultipartBody() throws Exception {
        // Multipart body with boundary b1 carrying the two form fields; the next request shows
        // that this login stuck to the session.
        String body = "--b1\r\nContent-Disposition: form-data; name=\"username\"\r\n\r\nu\r\n"
            + "--b1\r\nContent-Disposition: form-data; name=\"password\"\r\n\r\np\r\n--b1--\r\n";
        assertTrue(send("/low/x", "multipart/form-data; boundary=b1", body).startsWith("200"));
        assertEquals("200 OK /app/low/y", send("/low/y", null, null));
    }
}
