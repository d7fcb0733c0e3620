/*
 * Tests the data methods at /dglux/data that browse the point tree, read current values and invoke
 * point actions, comparing the XML each one returns. node, point and folder build the exact node
 * XML the server writes, so any change to element order or icons must be mirrored here. Several
 * Method elements can go in one request, and their answers come back in the same order inside one
 * DGLuxResponse. bob and admin see different points and different set actions, which the tests
 * compare.
 */
package com.serotonin.dglux;

import static com.serotonin.dglux.TestHost.method;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.serotonin.m2m2.Common;

import org.junit.Test;

/** POST /dglux/data: browse, current values and point actions. */
public class PointsTest {
    private static final String FLOOR = "/Root/Building/Floor";

    private static String node(String path, String more) {
        // The name is the last path segment, e.g. /Root/Building/Floor gives Floor.
        return "<node><path>" + path + "</path><name>" + path.substring(path.lastIndexOf('/') + 1) + "</name>" + more
                + "</node>";
    }

    private static String point(String path, String unit, String setType) {
        // A null setType means the point gets no set action, while refresh is offered on every
        // point.
        String set = setType == null ? "" : "<action><name>set</name><parameterType>" + setType
                + "</parameterType><returnType>" + setType + "</returnType></action>";
        return node(path, "<hasValue>true</hasValue><hasHistory>true</hasHistory><icon>packs/icons/b/brightness.png</icon>"
                + "<unit>" + unit + "</unit><actions>" + set
                + "<action><name>refresh</name><parameterType>null</parameterType></action></actions>");
    }

    private static String folder(String path) {
        return node(path, "<hasChildren>true</hasChildren><icon>packs/icons/f/folder.png</icon>");
    }

    private static String response(String name, String content) {
        return "<MethodResponse name=\"" + name + "\">" + content + "</MethodResponse>";
    }

    private static String get(TestHost client, String name, String path, String more) throws Exception {
        return client.request("/dglux/data", method(name, path, more));
    }

    @Test
    public void browse() throws Exception {
        TestHost bob = TestHost.as("bob");
        // Each list puts folders before points, each group in name order. A missing path gives an
        // empty GetNode, and an unknown method gets the text ERROR NO METHOD FOUND.
        assertEquals("<DGLuxResponse>" + response("GetNodeList", folder("/Root"))
                + response("GetNodeList", folder("/Root/Building") + point("/Root/Orphan", "", null))
                + response("GetNodeList", folder(FLOOR) + point("/Root/Building/Label", "string", null)
                        + point("/Root/Building/Mode", "", null) + point("/Root/Building/Off", "", null))
                + response("GetNode", point(FLOOR + "/Setpoint", "C", "number"))
                + response("GetNode", folder("/Root/Building")) + response("GetNode", "")
                + response("Nonsense", "ERROR NO METHOD FOUND") + "</DGLuxResponse>",
                bob.request("/dglux/data", method("GetNodeList", "/", ""), method("GetNodeList", "/Root", ""),
                        method("GetNodeList", "/Root/Building", ""), method("GetNode", FLOOR + "/Setpoint", ""),
                        method("GetNode", "/Root/Building", ""), method("GetNode", "/Root/Nowhere", ""),
                        method("Nonsense", "/", "")));

        String admin = get(TestHost.as("admin"), "GetNodeList", "/Root", "");
        // admin also sees /Root/Office, while /Root/Empty is left out even for admin.
        assertTrue(admin.contains(folder("/Root/Office")));
        assertFalse(admin.contains("/Root/Empty"));
        // An anonymous client gets an empty body.
        assertEquals("", get(new TestHost(), "GetNodeList", "/", ""));
    }

    @Test
    public void whatUsersMayReadAndSet() throws Exception {
        String bob = get(TestHost.as("bob"), "GetNodeList", FLOOR, "");
        // bob sees Switch and Temp without a set action but may set Setpoint; admin gets set
        // actions on Switch and Temp as well.
        assertEquals(response("GetNodeList", point(FLOOR + "/Setpoint", "C", "number")
                + point(FLOOR + "/Switch", "", null) + point(FLOOR + "/Temp", "C", null)),
                bob.replaceAll("</?DGLuxResponse>", ""));
        String admin = get(TestHost.as("admin"), "GetNodeList", FLOOR, "");
        assertTrue(admin.contains(point(FLOOR + "/Switch", "", "boolean")));
        assertTrue(admin.contains(point(FLOOR + "/Temp", "C", "number")));
        // Camera stays hidden even from admin.
        assertFalse(admin.contains("Camera"));
    }

    @Test
    public void pathsResolve() throws Exception {
        TestHost admin = TestHost.as("admin");
        String building = get(admin, "GetNodeList", "/Root/Building", "");
        // A trailing slash is ignored, and a path without the leading slash also resolves, with
        // the returned paths also lacking it.
        assertEquals(building, get(admin, "GetNodeList", "/Root/Building/", ""));
        assertEquals(building.replace("/Root", "Root"), get(admin, "GetNodeList", "Root/Building", ""));
        assertTrue(get(admin, "GetNode", "/Root/Building/Mode", "").contains("<path>/Root/Building/Mode</path>"));
        // A path through a missing folder, or one that names a point instead of a folder, lists
        // nothing.
        assertEquals("<DGLuxResponse>" + response("GetNodeList", "") + "</DGLuxResponse>",
                get(admin, "GetNodeList", "/Root/Nowhere/Floor", ""));
        assertEquals("<DGLuxResponse>" + response("GetNodeList", "") + "</DGLuxResponse>",
                get(admin, "GetNodeList", "/Root/Building/Mode", ""));
    }

    @Test
    public void currentValue() throws Exception {
        TestHost admin = TestHost.as("admin");
        // GetValue gives the raw value, unit, rendered text, status and ISO time of the latest
        // value.
        assertTrue(get(admin, "GetValue", FLOOR + "/Temp", "").contains("<value>50</value><unit>C</unit>"
                + "<formatted>50 C</formatted><status>ok</status><lastUpdate>2026-01-02T01:00:00.000Z</lastUpdate>"));
        assertTrue(get(admin, "GetValue", "/Root/Building/Label", "").contains("<value>hello</value><unit>string</unit>"));
        // Marks running point 2 unreliable, and the next check reads that point as Switch.
        Common.runtimeManager.getDataPoint(2).setAttribute("UNRELIABLE", true);
        assertTrue(get(admin, "GetValue", FLOOR + "/Switch", "").contains("<status>Value is unreliable</status>"));
        // A path with no running point reports No data; a disabled point reports disabled, and a
        // folder reports invalid.
        assertTrue(get(admin, "GetValue", "/Root/Office/Nothing", "").contains(response("GetValue", "<status>No data</status>")));
        assertTrue(get(admin, "GetValue", "/Root/Building/Off", "").contains("<status>disabled</status>"));
        assertTrue(get(admin, "GetValue", "/Root/Building", "").contains("<status>invalid</status>"));
    }

    @Test
    public void pointActions() throws Exception {
        TestHost bob = TestHost.as("bob");
        String setpoint = FLOOR + "/Setpoint";
        // set on the numeric point answers with the new value, which then shows in GetValue and is
        // stored in pointValues under point id 10.
        assertTrue(get(bob, "Invoke", setpoint, "<action>set</action><parameter>21.5</parameter>")
                .contains("<result>21.5</result>"));
        assertTrue(get(bob, "GetValue", setpoint, "").contains("<value>21.5</value><unit>C</unit><formatted>21.5 C</formatted>"));
        assertTrue(TestHost.as("admin").get("/dglux/db?db=ma&query=select+dataValue+from+pointValues+where+dataPointId=10")
                .body().contains("<r><c>21.5</c></r>"));
        // Failures come back as the result text: not settable, unknown action, point disabled or
        // point invalid.
        assertTrue(get(bob, "Invoke", "/Root/Building/Mode", "<action>set</action><parameter>1</parameter>")
                .contains("<result>Target point is not settable</result>"));
        // refresh answers with the point's current value, here 2.
        assertTrue(get(bob, "Invoke", "/Root/Building/Mode", "<action>refresh</action>").contains("<result>2</result>"));
        assertTrue(get(bob, "Invoke", "/Root/Building/Mode", "<action>poke</action>")
                .contains("<result>Unknown action</result>"));
        assertTrue(get(bob, "Invoke", "/Root/Building/Off", "<action>refresh</action>")
                .contains("<result>Point is disabled</result>"));
        assertTrue(get(bob, "Invoke", "/Root/Building", "<action>refresh</action>")
                .contains("<result>Point is invalid</result>"));
    }
}
