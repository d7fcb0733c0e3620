/*
 * Tests the host-facing pages: the launcher entry on the home page, the login form and its
 * redirects, logout, the session XML and the viewer page. Several tests change shared module
 * settings in Lifecycle.props, so the constructor snapshots them and restoreSettings puts them
 * back after each test. Without that step, one test's redirect or public-user setting would leak
 * into the next.
 */
package com.serotonin.dglux;

import static com.serotonin.dglux.TestHost.location;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.serotonin.m2m2.ICoreLicense;
import com.serotonin.provider.Providers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** The launcher, log in, log out, session and viewer. */
public class HostJobsTest {
    private final Properties settings;

    public HostJobsTest() throws Exception {
        // A TestHost is built before Lifecycle.props is read, and the clone needs props to be set
        // already.
        new TestHost();
        // clone gives a shallow copy; the keys and values are immutable strings, so restoring from
        // the copy is enough.
        settings = (Properties) Lifecycle.props.clone();
    }

    @After
    public void restoreSettings() {
        // Clearing first also drops keys a test added, not only the ones it changed.
        Lifecycle.props.clear();
        Lifecycle.props.putAll(settings);
    }

    @Test
    public void launcherEntry() throws Exception {
        TestHost admin = TestHost.as("admin");
        // A logged-in user's home page gets a Dashboards link to /dglux.htm that opens in a new
        // window.
        assertTrue(admin.get("/").body().contains("<li><a href=\"/dglux.htm\" target=\"_blank\">"
                + "<img src=\"/modules/dglux/web/dglux_app_icon.png\" alt=\"\"/>Dashboards</a></li>"));
        // The link is left out when the Referer header shows the page was opened from the viewer,
        // and it is also left out for anonymous visitors.
        assertFalse(admin.get("/", "Referer", TestHost.base + "/dglux/view").body().contains("dglux.htm"));
        assertFalse(new TestHost().get("/").body().contains("dglux.htm"));
        // /dglux.htm redirects to the viewer.
        assertEquals(TestHost.base + "/dglux/view", location(admin.get("/dglux.htm")));
        assertEquals(200, admin.get("/modules/dglux/web/dglux_app_icon.png").statusCode());
    }

    @Test
    public void logIn() throws Exception {
        TestHost client = new TestHost();
        assertTrue(client.get("/dglux/login.htm").body().contains("<form method=\"post\" action=\"/dglux/login.htm\">"));
        assertTrue(client.login("admin", "wrong").body().contains("Invalid user name or password"));
        // An empty user name gets its own message rather than the invalid-credentials one.
        assertTrue(client.login("", "").body().contains("User name is required"));
        assertEquals(TestHost.base + "/dglux/view", location(client.login("admin", "admin")));
        assertTrue(client.get("/dglux/session").body().contains("<login>admin</login>"));

        // With loginRedirect set to default, login goes to the host's own start page, which
        // differs by user here: carl lands on /home.htm and admin on /.
        Lifecycle.props.setProperty("loginRedirect", "default");
        assertEquals(TestHost.base + "/home.htm", location(new TestHost().login("carl", "carl")));
        assertEquals(TestHost.base + "/", location(new TestHost().login("admin", "admin")));
        // Any other loginRedirect value is taken as a path under the base address.
        Lifecycle.props.setProperty("loginRedirect", "/elsewhere");
        assertEquals(TestHost.base + "/elsewhere", location(new TestHost().login("admin", "admin")));
    }

    @Test
    public void logOut() throws Exception {
        TestHost client = TestHost.as("admin");
        assertEquals(TestHost.base + "/dglux/login.htm", location(client.get("/dglux/logout")));
        assertFalse(client.get("/dglux/session").body().contains("<user>"));
        // loginPage set to mango sends logout to the host's login page instead of the module's.
        Lifecycle.props.setProperty("loginPage", "mango");
        assertEquals(TestHost.base + "/login.htm", location(TestHost.as("admin").get("/dglux/logout")));
    }

    @Test
    public void sessionInfo() throws Exception {
        String guid = Providers.get(ICoreLicense.class).getGuid();
        // Without a login the session holds only dist and productId, and productId comes from the
        // host licence until productID is set.
        assertTrue(new TestHost().get("/dglux/session").body()
                .matches("<DGLuxSession><dist>\\w+</dist><productId>" + guid + "</productId></DGLuxSession>"));
        Lifecycle.props.setProperty("productID", "P-1");
        Lifecycle.props.setProperty("dist", "D");
        String session = TestHost.as("bob").get("/dglux/session").body();
        // A logged-in session adds the user's login and a session id.
        assertTrue(session, session.matches("<DGLuxSession><dist>D</dist><productId>P-1</productId>"
                + "<user><login>bob</login></user><session>\\w[^<]*</session></DGLuxSession>"));
    }

    @Test
    public void viewer() throws Exception {
        TestHost admin = TestHost.as("admin");
        assertTrue(admin.get("/dglux/view").body().contains("<param name=\"flashVars\" value=\"\"/>"));
        // Query parameters pass into the viewer's flashVars re-encoded, with + for a space, and
        // with & escaped as &amp; for HTML.
        assertTrue(admin.get("/dglux/view?dgml=a.dgml&x=a%20%26b").body()
                .contains("value=\"dgml=a.dgml&amp;x=a+%26b\""));

        // A public navigation file lists the pages an anonymous visitor may open, nested nodes
        // included.
        Files.writeString(Paths.get(Lifecycle.webPath, "dgml/public.nav"),
                "<nav><node ord=\"file:!pub.dgml\"><node ord=\"file:!deep.dgml\"/></node></nav>");
        // Without a publicUser.username setting, even a listed page is refused.
        assertTrue(new TestHost().get("/dglux/view?dgml=pub.dgml").body().contains("No access"));
        Lifecycle.props.setProperty("publicUser.username", "guest");
        TestHost visitor = new TestHost();
        // Once the setting is made, pages outside the public navigation stay refused, a nested
        // listed page opens, and the session shows the guest login.
        assertTrue(visitor.get("/dglux/view?dgml=secret.dgml").body().contains("No access"));
        assertTrue(visitor.get("/dglux/view?dgml=deep.dgml").body().contains("value=\"dgml=deep.dgml\""));
        assertTrue(visitor.get("/dglux/session").body().contains("<login>guest</login>"));
    }
}
