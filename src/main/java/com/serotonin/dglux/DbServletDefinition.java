/*
 * Serves /dglux/db, which answers logged-in users with query results written as streamed XML. An
 * empty op runs the query parameter against a source chosen by db: the application database
 * through a JDBC callback, the per-user real-time point cache, or SQL data sources when the sqlds
 * module is present. op=list writes the available database names. Every result uses the same
 * shape: a cols element with col labels, then one r element per row with c cells, and errors are
 * reported in that same shape.
 */
package com.serotonin.dglux;

import com.tallaren.realtime.RealTimeDataCache;
import com.serotonin.db.spring.ConnectionCallbackVoid;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ModuleRegistry;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.util.SerializationHelper;
import com.serotonin.util.XmlStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class DbServletDefinition extends ServletDefinition {

	@Override
	public HttpServlet getServlet() {
		return new DbServlet();
	}

	@Override
	public String getUriPattern() {
		return "/dglux/db";
	}

	/**
	 * Runs one SQL string on a borrowed connection and streams the result set into the caller's
	 * XML writer. The caller has already opened the surrounding DGResponse element.
	 */
	static class ConnectionCallback implements ConnectionCallbackVoid {
		private final XmlStreamUtils xml;
		private final String query;

		public ConnectionCallback(XmlStreamUtils xml, String query) {
			this.xml = xml;
			this.query = query;
		}

		@Override
		public void doInConnection(Connection conn) throws SQLException {
			try {
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(query);
				ResultSetMetaData meta = rs.getMetaData();
				// JDBC metadata and result columns are 1-based, so each loop index i maps to
				// column i + 1.
				int columns = meta.getColumnCount();

				xml.startElement("cols");
				for (int i = 0; i < columns; i++)
					xml.writeTextElement("col", meta.getColumnLabel(i + 1));
				xml.endElement("cols");

				String s;
				while (rs.next()) {
					xml.startElement("r");

					for (int i = 0; i < columns; i++) {
						int type = meta.getColumnType(i + 1);
						// CLOBs are read as strings. Binary columns are deserialized and shown as
						// Serialized(object), and a SQL NULL shows as Serialized(null). All other
						// types go through string concatenation, so null becomes "null".
						if (type == Types.CLOB)
							s = rs.getString(i + 1);
						else if (type == Types.BLOB || type == Types.LONGVARBINARY || type == Types.VARBINARY) {
							InputStream in = rs.getBinaryStream(i + 1);
							Object o;
							if (in == null)
								o = null;
							else
								o = SerializationHelper.readObjectInContext(in);
							s = "Serialized(" + o + ")";
						}
						else
							s = "" + rs.getObject(i + 1);
						xml.writeTextElement("c", s);
					}

					xml.endElement("r");
				}
			}
			catch (IOException e) {
				// IOException from XML writing or deserialization is wrapped because
				// doInConnection may only throw SQLException. The handler's catch block turns it
				// into an error row.
				throw new RuntimeException(e);
			}
		}
	}

	public class DbServlet extends BaseServlet {
	    private static final long serialVersionUID = 1L;

	    @Override
	    public void init() throws ServletException {
	        // Builds the shared real-time cache and registers its hierarchy listeners when this
	        // servlet starts.
	        RealTimeDataCache.instance.init();
	    }

	    @Override
	    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
	            IOException {
	        User user = Common.getUser(request);
	        if (user == null) {
	            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No user in session");
	            return;
	        }

	        String op = request.getParameter("op");
	        // Any op other than blank or "list" is rejected with 400.
	        if (StringUtils.isBlank(op))
	            // DB query request
	            handleQueryRequest(request, response);
	        else if ("list".equals(op))
	            // DB list request
	            handleDbListRequest(response);
	        else
	            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid op parameters");
	    }

	    private void handleQueryRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
	        // The user is fetched again here because the real-time branch needs it to select that
	        // user's points.
	        User user = Common.getUser(request);
	        if (user == null) {
	            return;
	        }

	        String db = request.getParameter("db");
	        String query = request.getParameter("query");
	        if (StringUtils.isBlank(query)) {
	            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid query parameter");
	            return;
	        }

	        // The DGResponse root is opened before dispatch, so the error rows from the catch
	        // block and any partial results end up inside it.
	        XmlStreamUtils xml = new XmlStreamUtils(response.getWriter());
	        xml.startElement("DGResponse");
	        try {
	            // An unknown db with no sqlds module matches no branch and yields an empty
	            // <DGResponse/>.
	            if ("ma".equals(db))
	                // M2M data source.
	                Common.databaseProxy.doInConnection(new ConnectionCallback(xml, query));
	            else if ("realtime".equals(db))
	            	RealTimeDataCache.instance.query(xml, db, query, user);
	            else if (ModuleRegistry.hasModule("sqlds")) {
	                SQLDataSourceUtils u = new SQLDataSourceUtils();
	                u.query(xml, db, query);
	            }
	        }
	        catch (Exception e) {
	            // The exception message is written as a one-column table labelled "error", so
	            // clients parse failures the same way as results. Rows already streamed before the
	            // failure stay in the output.
	            xml.startElement("cols");
	            xml.writeTextElement("col", "error");
	            xml.endElement("cols");
	            xml.startElement("r");
	            xml.writeTextElement("c", e.getMessage());
	            xml.endElement("r");
	        }
	        xml.endElement("DGResponse");
	    }

	    private void handleDbListRequest(HttpServletResponse response) throws IOException {
	        XmlStreamUtils xml = new XmlStreamUtils(response.getWriter());
	        xml.startElement("database");
	        // "ma" and "realtime" are always listed. Names of SQL data sources are appended only
	        // when that module is loaded.
	        xml.writeTextElement("db", "ma");
	        xml.writeTextElement("db", "realtime");

	        if (ModuleRegistry.hasModule("sqlds")) {
	            SQLDataSourceUtils u = new SQLDataSourceUtils();
	            u.addSqlDataSources(xml);
	        }
	        xml.endElement("database");
	    }
	}
}
