/*
 * Drives the /dglux/db endpoint through a test host as different users and compares the XML
 * replies text for text. query URL-encodes the SQL, and table builds the expected DGResponse
 * layout: a cols list, then one r element per row holding c cells. Most checks are therefore exact
 * string matches. The tests cover the database list and its access rules, SQL against the host
 * database, how column types are written, queries over running points with an optional transpose
 * prefix, and a SQL data source.
 */
package com.serotonin.dglux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** GET /dglux/db: the list, host SQL, running-point queries and SQL data sources. */
public class DbTest {
    private static final String POINTS = " FROM com.tallaren.realtime.RealTimeDataPointValue";

    private static String query(String user, String db, String query) throws Exception {
        // URL-encoding keeps spaces, quotes and = in the SQL intact inside the query string.
        return TestHost.as(user).get("/dglux/db?db=" + db + "&query=" + URLEncoder.encode(query, StandardCharsets.UTF_8))
                .body();
    }

    /**
     * Cells come from splitting on commas, so an expected cell cannot hold a comma; e.g.
     * table("A,B", "1,2") gives
     * <DGResponse><cols><col>A</col><col>B</col></cols><r><c>1</c><c>2</c></r></DGResponse>.
     */
    private static String table(String cols, String... rows) {
        StringBuilder xml = new StringBuilder("<DGResponse><cols>");
        for (String col : cols.split(","))
            xml.append("<col>").append(col).append("</col>");
        xml.append("</cols>");
        for (String row : rows)
            xml.append("<r><c>").append(row.replace(",", "</c><c>")).append("</c></r>");
        return xml.append("</DGResponse>").toString();
    }

    @Test
    public void listDatabases() throws Exception {
        assertEquals("<database><db>ma</db><db>realtime</db><db>Meters</db></database>",
                TestHost.as("bob").get("/dglux/db?op=list").body());
        // A client with no login gets 401, and an op other than list gets 400.
        assertEquals(401, new TestHost().get("/dglux/db?op=list").statusCode());
        assertEquals(400, TestHost.as("bob").get("/dglux/db?op=drop").statusCode());
    }

    @Test
    public void hostSql() throws Exception {
        assertEquals(table("DATAPOINTID,DATAVALUE,TEXTVALUE", "4,null,hello"),
                query("admin", "ma", "select dataPointId, dataValue, textValue from pointValues where dataPointId = 4"));
        // Errors come back as a one-column table named error whose cell starts with the database's
        // message; only that prefix is checked.
        assertTrue(query("admin", "ma", "select * from nowhere")
                .startsWith(table("error").replace("</DGResponse>", "<r><c>Table \"NOWHERE\" not found")));
        assertEquals(400, TestHost.as("admin").get("/dglux/db?db=ma&query=").statusCode());
    }

    @Test
    public void columnTypes() throws Exception {
        // Shows how each column type is written: BLOB cells as Serialized(...), including a null
        // BLOB, and CLOB and DOUBLE cells as plain text.
        assertEquals(table("DATA,N,T,D", "Serialized(hello),Serialized(null),long text,1.5"), query("admin", "ma",
                "select data, CAST(NULL AS BLOB) n, CAST('long text' AS CLOB) t, CAST(1.5 AS DOUBLE) d from blobs"));
    }

    @Test
    public void runningPoints() throws Exception {
        String all = query("bob", "realtime", "SELECT *" + POINTS);
        assertTrue(all, all.startsWith(table("deviceName,pointName,pointValue,unit,renderedValue,timestamp,pointType,"
                + "status,path,xid").replace("</DGResponse>", "<r><c>Dev</c><c>Orphan</c>")));
        assertTrue(all.contains("<r><c>Dev</c><c>Temp</c><c>50.0</c><c>C</c><c>50 C</c><c>2026-01-02T01:00:00.000Z</c>"
                + "<c>Numeric</c><c>ok</c><c>/Root/Building/Floor</c><c>DP_TEMP</c></r>"));
        // Counts the rows by their <r> tags; splitting yields one more piece than there are tags.
        assertEquals(7, all.split("<r>").length - 1);
        // Neither the Secret point nor DP_OFF appears in bob's rows.
        assertFalse(all.contains("Secret") || all.contains("DP_OFF"));
        assertEquals(table("pointName,unit", "Setpoint,C", "Temp,C"),
                query("bob", "realtime", "SELECT pointName, unit" + POINTS + " WHERE unit = 'C'"));
        assertTrue(query("bob", "realtime", "SELEC bad").startsWith(table("error").replace("</DGResponse>", "<r><c>")));
    }

    @Test
    public void transpose() throws Exception {
        // transpose turns each source row into a column named by its first cell, and each source
        // column into a row; two points selected by pointName and xid give columns Setpoint,Temp
        // with a row of names, then a row of xids.
        assertEquals(table("Setpoint,Temp", "Setpoint,Temp", "DP_SETPOINT,DP_TEMP"),
                query("bob", "realtime", "transpose SELECT pointName, xid" + POINTS + " WHERE unit = 'C'"));
        String all = query("bob", "realtime", "transpose SELECT *" + POINTS + " WHERE xid = 'DP_TEMP'");
        assertTrue(all, all.startsWith(table("Temp", "Dev", "Temp", "50.0", "C", "50 C")
                .replace("</DGResponse>", "")));
    }

    @Test
    public void sqlDataSource() throws Exception {
        assertEquals(table("NAME,READING", "m1,5", "m2,7"), query("bob", "Meters", "select * from meters order by name"));
        // An unknown database name gives an empty DGResponse rather than an error table.
        assertEquals("<DGResponse></DGResponse>", query("bob", "Nowhere", "select 1"));
    }
}
