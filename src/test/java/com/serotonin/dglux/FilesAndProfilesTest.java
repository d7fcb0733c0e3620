/*
 * Tests the file operations at /dglux/file and the profile methods at /dglux/user against the real
 * folders set by Lifecycle, and checks results on disk as well as in the replies. A profile call
 * can batch several Method elements in one POST and gets one MethodResponse for each, in the same
 * order. The class setup must run first: it stores admin as a super user with a password, and the
 * profile and access checks rely on that. Later steps in a test depend on files and folders that
 * earlier steps of the same test created.
 */
package com.serotonin.dglux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** Files over /dglux/file and user profiles over POST /dglux/user. admin is made a super user. */
public class FilesAndProfilesTest {
    @BeforeClass
    public static void makeAdminSuperUser() throws Exception {
        // Runs once before any test in the class, through admin's own session.
        profiles("admin", "<Method name=\"PutUser\"><user><login>admin</login><superUser>true</superUser>"
                + "<password>pw</password></user></Method>");
    }

    private static String profiles(String user, String methods) throws Exception {
        return TestHost.as(user).request("/dglux/user", methods);
    }

    /**
     * Builds a Method element whose user body is a bare login, the form GetUser and RemoveUser
     * take.
     */
    private static String user(String name, String login) {
        return "<Method name=\"" + name + "\"><user>" + login + "</user></Method>";
    }

    private static Path profile(String user) {
        return Paths.get(Lifecycle.userDBPath, user + ".xml");
    }

    private static Path file(String path) {
        return Paths.get(Lifecycle.webPath, path);
    }

    private static String files(TestHost client, String query, String body) throws Exception {
        return client.post("/dglux/file?" + query, body).body();
    }

    @Test
    public void profiles() throws Exception {
        // The stored password is the DGUser.md5 form of pw, not the plain text.
        assertTrue(Files.readString(profile("admin")).contains("<password>" + DGUser.md5("pw") + "</password>"));
        // Three GetUser calls in one request: admin's full profile, bob's bare login, and an empty
        // response for a login that has no profile.
        String admin = profiles("admin", user("GetUser", "admin") + user("GetUser", "bob") + user("GetUser", "nobody"));
        assertTrue(admin, admin.matches("<DGLuxResponse><MethodResponse name=\"GetUser\"><user>\\s*<login>admin</login>"
                + "\\s*<superUser>true</superUser>\\s*</user></MethodResponse><MethodResponse name=\"GetUser\"><user>"
                + "<login>bob</login></user></MethodResponse><MethodResponse name=\"GetUser\"/></DGLuxResponse>"));

        // bob may write his own profile but not create one for carl; the second PutUser leaves no
        // file.
        profiles("bob", "<Method name=\"PutUser\"><user><login>bob</login><theme>dark</theme></user></Method>"
                + "<Method name=\"PutUser\"><user><login>carl</login></user></Method>");
        assertTrue(Files.exists(profile("bob")));
        assertFalse(Files.exists(profile("carl")));
        // For a user who is not a super user, reading another profile, listing and removing all
        // answer empty, and admin's file stays in place.
        assertEquals("<DGLuxResponse><MethodResponse name=\"GetUser\"/><MethodResponse name=\"ListUsers\"/>"
                + "<MethodResponse name=\"RemoveUser\"/></DGLuxResponse>",
                profiles("bob", user("GetUser", "admin") + "<Method name=\"ListUsers\"/>" + user("RemoveUser", "admin")));
        assertTrue(Files.exists(profile("admin")));

        assertTrue(profiles("admin", "<Method name=\"ListUsers\"/>").matches(".*<user>admin</user>.*<user>bob</user>.*"));
        assertTrue(profiles("bob", user("GetUser", "bob")).contains("<theme>dark</theme>"));
        profiles("admin", user("RemoveUser", "bob"));
        assertFalse(Files.exists(profile("bob")));
    }

    @Test
    public void userNamesStayInTheProfileFolder() throws Exception {
        // Places a profile-shaped file one level above the profile folder, so lookups by
        // ../outside can be checked against it.
        Files.writeString(Paths.get(Lifecycle.userDBPath, "../outside.xml"), "<user><login>x</login></user>");
        // Logins containing .. get empty responses to both GetUser and PutUser, and no file is
        // written or removed outside the folder.
        assertEquals("<DGLuxResponse><MethodResponse name=\"GetUser\"/><MethodResponse name=\"PutUser\"/></DGLuxResponse>",
                profiles("admin", user("GetUser", "../outside")
                        + "<Method name=\"PutUser\"><user><login>../evil</login></user></Method>"));
        assertFalse(Files.exists(Paths.get(Lifecycle.userDBPath, "../evil.xml")));
        profiles("admin", user("RemoveUser", "../outside"));
        assertTrue(Files.exists(Paths.get(Lifecycle.userDBPath, "../outside.xml")));
    }

    @Test
    public void files() throws Exception {
        TestHost bob = TestHost.as("bob");
        files(bob, "op=upload&path=usr/bob/a.txt", "hello");
        // Copying a file onto itself leaves its content unchanged.
        files(bob, "op=copy&path=usr/bob/a.txt&dest=usr/bob/a.txt", "");
        assertEquals("hello", Files.readString(file("usr/bob/a.txt")));
        files(bob, "op=mkdir&path=usr/bob/sub", "");
        files(bob, "op=copy&path=usr/bob/a.txt&dest=usr/bob/sub/b.txt", "");
        // rename takes only a new name inside the same folder; move takes a full destination and
        // removes the source.
        files(bob, "op=rename&path=usr/bob/sub/b.txt&name=c.txt", "");
        files(bob, "op=move&path=usr/bob/sub/c.txt&dest=public/c.txt", "");
        assertEquals("hello", Files.readString(file("public/c.txt")));
        assertFalse(Files.exists(file("usr/bob/sub/b.txt")) || Files.exists(file("usr/bob/sub/c.txt")));

        String list = files(bob, "op=list&path=usr/bob/", "");
        // The listing is HTML whose base points at /dglux/, so folder links are relative file.jsp
        // list links, while file links under usr/ are absolute addresses under /dgluxusr/.
        assertTrue(list, list.startsWith("<html><head><base href='" + TestHost.base + "/dglux/'/></head><ul>"));
        assertTrue(list.contains("<a href='file.jsp?op=list&path=usr/bob/sub'>sub/</a>"));
        assertTrue(list.contains("<img src='packs/icons/d/document-text.png' /><a href='" + TestHost.base
                + "/dgluxusr/bob/a.txt'>a.txt</a>"));
        // filters is a comma list of extensions, and a.txt is listed only when .txt is among them.
        assertFalse(files(bob, "op=list&path=usr/bob&filters=.dgml,.nav", "").contains("a.txt"));
        assertTrue(files(bob, "op=list&path=usr/bob&filters=.dgml,.txt", "").contains("a.txt"));
        // %20 and %26 decode to a space and an ampersand, and the listing escapes & and ' in both
        // the link and its text.
        files(bob, "op=upload&path=usr/bob/Tom%20%26%20Jerry's.txt", "names are escaped");
        assertTrue(files(bob, "op=list&path=usr/bob", "").contains("<a href='" + TestHost.base
                + "/dgluxusr/bob/Tom &amp; Jerry&#39;s.txt'>Tom &amp; Jerry&#39;s.txt</a>"));

        // delete also works on a folder.
        files(bob, "op=delete&path=usr/bob/sub", "");
        assertFalse(Files.exists(file("usr/bob/sub")));
    }

    @Test
    public void whoMayTouchWhichPath() throws Exception {
        TestHost bob = TestHost.as("bob"), admin = TestHost.as("admin");
        files(admin, "op=upload&path=usr/admin/mine.txt", "admin's");
        // Each of these uploads must be refused: another user's folder, core, a .. step into core,
        // JSP pages in upper case or as .jspx, and a .php file.
        files(bob, "op=upload&path=usr/admin/x.txt", "no");
        files(bob, "op=upload&path=core/x.txt", "no");
        files(bob, "op=upload&path=public/../core/x.txt", "no");
        files(bob, "op=upload&path=public/x.jsp", "no");
        files(bob, "op=upload&path=public/Page.JSP", "no");
        files(bob, "op=upload&path=public/page.jspx", "no");
        files(bob, "op=upload&path=usr/bob/x.php", "no");
        // bob may neither copy out of admin's folder nor delete inside it.
        files(bob, "op=copy&path=usr/admin/mine.txt&dest=usr/bob/copy.txt", "");
        files(bob, "op=delete&path=usr/admin/mine.txt", "");
        for (String path : new String[] { "usr/admin/x.txt", "core/x.txt", "public/x.jsp", "public/Page.JSP",
                "public/page.jspx", "usr/bob/x.php", "usr/bob/copy.txt" })
            assertFalse(path, Files.exists(file(path)));
        assertTrue(Files.exists(file("usr/admin/mine.txt")));
        // Listing a folder bob may not read gives an empty body, even when the path reaches it
        // through ..
        assertEquals("", files(bob, "op=list&path=usr/admin", ""));
        assertEquals("", files(bob, "op=list&path=usr/bob/../admin", ""));
        assertTrue(files(admin, "op=list&path=usr/admin", "").contains("mine.txt"));

        // Any user may write to public, and the super user may write to core.
        files(bob, "op=upload&path=public/shared.txt", "shared");
        files(admin, "op=upload&path=core/admin.txt", "core");
        assertTrue(Files.exists(file("public/shared.txt")) && Files.exists(file("core/admin.txt")));
    }
}
