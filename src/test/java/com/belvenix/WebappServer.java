/*
 * Starts one embedded Jetty that serves the webapp directory (relative to the working directory)
 * and sends plain HTTP requests to it. start creates the server on its first call and returns the
 * cached base URL on every later call. request calls start itself, so callers never need to start
 * the server first. Each response is read fully into a Response that holds the status, the
 * headers, the raw bytes and the body decoded as UTF-8.
 */
package com.belvenix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs src/main/webapp in an embedded Jetty on a free loopback port, once per test JVM, and sends it
 * real HTTP requests.
 */
public class WebappServer {

    /**
     * Static and shared by every test in the JVM; nothing here stops it, so it runs until the JVM
     * exits.
     */
    private static Server server;
    private static String baseUrl;

    /**
     * Synchronized so that two callers cannot both see a null server and start two servers.
     */
    public static synchronized String start() throws Exception {
        if (server != null) return baseUrl;
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets the system pick any free port; the real port is read back from the connector
        // once the server has started.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Looks classes up in the parent loader first, so the test classpath's classes win over
        // copies inside the webapp.
        webapp.setParentLoaderPriority(true);
        // Regex for the container jars and class directories Jetty scans: jars with "jstl" in
        // their file name, and anything under a classes directory.
        webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jstl.*\\.jar$|.*/classes/.*");
        // JSP support without annotation scanning (whose ASM cannot read Java 17 classes)
        webapp.setAttribute("org.eclipse.jetty.containerInitializers", java.util.Collections.singletonList(
                new org.eclipse.jetty.plus.annotation.ContainerInitializer(new org.eclipse.jetty.apache.jsp.JettyJasperInitializer(), null)));
        // This bean runs the initializer list set just above when the context starts.
        webapp.addBean(new org.eclipse.jetty.annotations.ServletContainerInitializersStarter(webapp), true);
        server.setHandler(webapp);
        server.start();
        // getLocalPort gives the chosen port only after server.start, which is why the URL is
        // built here.
        baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
        return baseUrl;
    }

    public static class Response {
        public int status;
        public String body;
        public byte[] bytes;
        public Map<String, List<String>> headers;

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // Names are compared ignoring case. The null check skips the status line, which
                // HttpURLConnection stores under a null key. Only the first value is returned.
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) return e.getValue().get(0);
            }
            // Also returned when no header of that name was sent.
            return null;
        }
    }

    public static Response get(String pathAndQuery) throws Exception {
        return request("GET", pathAndQuery, null, null, null);
    }

    public static Response post(String path, String contentType, String body) throws Exception {
        return request("POST", path, contentType, body, null);
    }

    /** Sends one request; cookie is sent as the Cookie header when not null. Redirects are not followed. */
    public static Response request(String method, String pathAndQuery, String contentType, String body, String cookie) throws Exception {
        // pathAndQuery is appended to the base URL as it is, so it must begin with "/".
        HttpURLConnection con = (HttpURLConnection) new URL(start() + pathAndQuery).openConnection();
        con.setRequestMethod(method);
        // Redirects are not followed, so tests can check a 302 and its Location themselves.
        con.setInstanceFollowRedirects(false);
        if (cookie != null) con.setRequestProperty("Cookie", cookie);
        if (body != null) {
            con.setDoOutput(true);
            if (contentType != null) con.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Response r = new Response();
        r.status = con.getResponseCode();
        r.headers = con.getHeaderFields();
        // getInputStream throws on 4xx and 5xx, so those are read from the error stream, which can
        // be null when there is no body.
        InputStream in = r.status >= 400 ? con.getErrorStream() : con.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(buf);
            in.close();
        }
        r.bytes = buf.toByteArray();
        // Decoded as UTF-8 whatever charset the response declares.
        r.body = new String(r.bytes, StandardCharsets.UTF_8);
        return r;
    }
}
