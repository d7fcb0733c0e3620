/*
 * Drives the module over HTTP for tests. The first client built starts the host once for the whole
 * JVM and stores its base URL in a shared static field. Each client has its own cookie store, so
 * the session that login opens carries into later get, post and request calls on that same client.
 * Redirects are never followed, so a test reads the target itself through location. The static
 * method helper builds the XML that request wraps and posts.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.Main;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.eclipse.jetty.server.ServerConnector;

/** A client of the host, which is started once with the module on a free port, in-memory, with test-data.sql. */
public class TestHost {
    /**
     * Set once, under the class lock, by the first constructor, and reused by every later client,
     * so the host starts at most once per JVM.
     */
    static String base;
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    public TestHost() throws Exception {
        synchronized (TestHost.class) {
            if (base == null) {
                // Port 0 makes the host bind any free port, and the bound port is read back from
                // the first connector below.
                System.setProperty("ma.port", "0");
                // A fresh temporary home, so the module's web files that the host copies in land
                // in an empty folder on each run.
                System.setProperty("ma.home", Files.createTempDirectory("ma-home").toString());
                System.setProperty("ma.db.script", "src/test/resources/test-data.sql");
                // The connector's local port is only the real bound port after start, which
                // Main.start has already done when it returns.
                base = "http://127.0.0.1:" + ((ServerConnector) Main.start().getConnectors()[0]).getLocalPort();
            }
        }
    }

    /** A client logged in as the user, whose password is the user name. */
    static TestHost as(String user) throws Exception {
        TestHost client = new TestHost();
        client.login(user, user);
        return client;
    }

    HttpResponse<String> login(String username, String password) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + "/dglux/login.htm"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&password=" + password)));
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        // Headers come as name/value pairs in turn, as in get(p, "Accept", "text/xml"). With none,
        // headers() is not called at all.
        return send(headers.length == 0 ? request : request.headers(headers));
    }

    HttpResponse<String> post(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The response to a DGLuxRequest of the methods, sent to the servlet at the path. */
    String request(String path, String... methods) throws Exception {
        // For example, request("/x", method("get", "/a", "")) posts <DGLuxRequest><Method
        // name="get"><path>/a</path></Method></DGLuxRequest> and returns the response body.
        return post(path, "<DGLuxRequest>" + String.join("", methods) + "</DGLuxRequest>").body();
    }

    static String method(String name, String path, String more) {
        // more is raw XML placed after the path element, and name and path are inserted as given.
        return "<Method name=\"" + name + "\"><path>" + path + "</path>" + more + "</Method>";
    }

    static String location(HttpResponse<String> response) {
        // Null when the response has no Location header, as for a non-redirect.
        return response.headers().firstValue("Location").orElse(null);
    }
}
