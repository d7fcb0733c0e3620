/*
 * Publishes a servlet that answers DGLux XML requests about data points. Each POST body holds
 * Method elements, each naming a call and a slash-separated path. Each call is answered in turn
 * against the user's point hierarchy and streamed back as one XML document. The per-user
 * hierarchies sit in a static cache, which a hierarchy listener empties whenever the stored
 * hierarchy is saved or cleared. History requests either stream raw values or pass them through a
 * quantizer that emits one row per time bucket. IOExceptions raised inside row callbacks are
 * tunnelled out in an unchecked wrapper and unwrapped again.
 */
package com.serotonin.dglux;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.util.DateUtils;
import com.serotonin.m2m2.view.quantize2.AbstractDataQuantizer;
import com.serotonin.m2m2.view.quantize2.AnalogStatisticsQuantizer;
import com.serotonin.m2m2.view.quantize2.StatisticsGeneratorQuantizerCallback;
import com.serotonin.m2m2.view.quantize2.TimePeriodBucketCalculator;
import com.serotonin.m2m2.view.quantize2.ValueChangeCounterQuantizer;
import com.serotonin.m2m2.view.stats.AnalogStatistics;
import com.serotonin.m2m2.view.stats.ValueChangeCounter;
import com.serotonin.m2m2.vo.DataPointExtendedNameComparator;
import com.serotonin.m2m2.vo.DataPointSummary;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.hierarchy.PointFolder;
import com.serotonin.m2m2.vo.hierarchy.PointHierarchy;
import com.serotonin.m2m2.vo.hierarchy.PointHierarchyEventDispatcher;
import com.serotonin.m2m2.vo.hierarchy.PointHierarchyListener;
import com.serotonin.m2m2.vo.pair.LongPair;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.controller.ControllerUtils;
import com.serotonin.util.XmlStreamUtils;
import com.serotonin.util.XmlUtilsTS;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Module hook that binds the DGLux data servlet to its URI.
 */
public class DataServletDefinition extends ServletDefinition {
    @Override
    public HttpServlet getServlet() {
        // A new servlet object is built on each call, but the hierarchy cache is static, so every
        // instance reads and clears the same map.
        return new DataServlet();
    }

    @Override
    public String getUriPattern() {
        // Path the DGLux client posts its XML requests to.
        return "/dglux/data";
    }

    /**
     * Servlet that handles POST only; every DGLux call arrives in the request body, not in the
     * URL.
     */
    public static class DataServlet extends BaseServlet {
        private static final long serialVersionUID = 1L;
        private static final Log LOG = LogFactory.getLog(DataServlet.class);

        // Point hierarchy cache
        static final Map<User, PointHierarchy> userPointHierarchies = new ConcurrentHashMap<>();

        // DGLux type names by data type id
        private static final String[] dataTypeNames = new String[5];
        static {
            // Only these four type ids get a name, which is used as an action's parameter and
            // return type. Any other index of the five slots reads null. Image points never reach
            // this lookup, because addPointNode returns before it.
            dataTypeNames[DataTypes.BINARY] = "boolean";
            dataTypeNames[DataTypes.MULTISTATE] = "string";
            dataTypeNames[DataTypes.NUMERIC] = "number";
            dataTypeNames[DataTypes.ALPHANUMERIC] = "string";
        }

        // Data stuff
        private DataPointDao dataPointDao;
        private PointValueDao pointValueDao;

        @Override
        public void init() throws ServletException {
            // The DAOs are created here rather than at field initialisation, so the servlet must
            // be initialised before the first request uses them.
            dataPointDao = new DataPointDao();
            pointValueDao = Common.databaseProxy.newPointValueDao();

            // A single listener empties the whole cache on any save or clear, so every user's tree
            // is rebuilt lazily on that user's next request.
            PointHierarchyEventDispatcher.addListener(new PointHierarchyListener() {
                @Override
                public void pointHierarchyCleared() {
                    userPointHierarchies.clear();
                }

                @Override
                public void pointHierarchySaved(PointFolder root) {
                    userPointHierarchies.clear();
                }
            });
        }

        /**
         * Only SAXException is caught and logged; IOException and runtime exceptions, such as a
         * permission failure from a set action, leave this method unhandled.
         */
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                IOException {
            try {
                processDgluxRequest(request, response);
            }
            catch (SAXException e) {
                LOG.error("", e);
            }
        }

        // DGLux
        private void processDgluxRequest(HttpServletRequest request, ServletResponse response) throws SAXException,
                IOException {
            // Get the user to check permissions.
            User user = Common.getUser(request);

            // If no user is found, just return.
            if (user == null)
                return;

            // The request locale drives every translated status string and the name of the
            // synthetic root folder.
            Translations translations = Translations.getTranslations(ControllerUtils.getLocale(request));

            // Parse the request
            Element root = XmlUtilsTS.parse(request.getReader()).getDocumentElement();

            dumpDoc(root.getOwnerDocument(), "Request");

            // Only direct children named Method are handled, in document order, and each produces
            // exactly one MethodResponse element.
            List<Element> methods = XmlUtilsTS.getChildElements(root, "Method");

            XmlStreamUtils dgLuxResponse = new XmlStreamUtils(response.getWriter());
            dgLuxResponse.startElement("DGLuxResponse");

            // The response root is already open, so an exception thrown by any call leaves the XML
            // unclosed.
            for (Element method : methods) {
                String methodName = method.getAttribute("name");
                String methodPath = XmlUtilsTS.getChildElementText(method, "path");
                dgLuxResponse.startElement("MethodResponse");
                dgLuxResponse.writeAttribute("name", methodName);
                // A GetNodeList on "/" forces the hierarchy to be rebuilt, so browsing from the
                // top picks up permission and point changes. Every other call reuses the cached
                // tree.
                if ("GetNodeList".equals(methodName))
                    getNodeList(user, dgLuxResponse,
                            getPointFolder(getUserPointHierarchy(translations, user, "/".equals(methodPath)),
                                    methodPath), methodPath);
                else if ("GetNode".equals(methodName))
                    getNode(user, dgLuxResponse, getUserPointHierarchy(translations, user), methodPath);
                else if ("GetValue".equals(methodName))
                    getValue(translations, dgLuxResponse, getUserPointHierarchy(translations, user), methodPath);
                else if ("GetValueHistory".equals(methodName))
                    getValueHistory(dgLuxResponse, getUserPointHierarchy(translations, user), methodPath,
                            XmlUtilsTS.getChildElementText(method, "timeRange"),
                            XmlUtilsTS.getChildElementText(method, "interval"),
                            XmlUtilsTS.getChildElementText(method, "rollup"));
                else if ("Invoke".equals(methodName))
                    invoke(translations, user, dgLuxResponse, getUserPointHierarchy(translations, user), methodPath,
                            XmlUtilsTS.getChildElementText(method, "action"),
                            XmlUtilsTS.getChildElementText(method, "parameter"));
                else
                    dgLuxResponse.writeText("ERROR NO METHOD FOUND");
                // Closed after every branch, so the wrapper stays balanced even when a handler
                // writes nothing, for example for a path that does not resolve.
                dgLuxResponse.endElement("MethodResponse");
            }

            dgLuxResponse.endElement("DGLuxResponse");
        }

        // Point hierarchy
        /** This should be the only way point hierarchies are obtained since this can cache them. */
        protected PointHierarchy getUserPointHierarchy(Translations translations, User user) {
            // Default lookup that returns the cached tree when one exists and builds it only on a
            // miss.
            return getUserPointHierarchy(translations, user, false);
        }

        /**
         * The cache key is the User object, so a hit depends on User's equals and hashCode. A
         * rebuild builds a new tree and replaces the entry; it does not change the old tree.
         */
        private PointHierarchy getUserPointHierarchy(Translations translations, User user, boolean refresh) {
            PointHierarchy ph = userPointHierarchies.get(user);
            if (ph == null || refresh) {
                // Starts from a folder-only copy of the stored hierarchy, so only points that pass
                // the read check below are added.
                ph = dataPointDao.getPointHierarchy(true).copyFoldersOnly();

                // Retrieve only the permitted data points.
                List<DataPointVO> points = dataPointDao.getDataPoints(DataPointExtendedNameComparator.instance, false);
                // Points are added in the comparator's order, and any point the user cannot read
                // is left out of this user's tree entirely.
                for (DataPointVO point : points) {
                    if (Permissions.hasDataPointReadPermission(user, point))
                        ph.addDataPoint(point.getPointFolderId(), new DataPointSummary(point));
                }

                // Runs only after the filtered points are placed, so it works on the user's
                // contents rather than the full set.
                ph.parseEmptyFolders();

                // Insert a fake root.
                PointFolder newRoot = new PointFolder(0, translations.translate("pointHierarchy.root"));
                newRoot.addSubfolder(ph.getRoot());
                ph = new PointHierarchy(newRoot);

                // Two concurrent misses may both build a tree; the later put simply replaces the
                // earlier entry.
                userPointHierarchies.put(user, ph);
            }

            return ph;
        }

        /**
         * Returns null when the path names a point or nothing at all; getNodeList then writes no
         * nodes.
         */
        private PointFolder getPointFolder(PointHierarchy ph, String path) {
            Object o = getNodeAtPath(ph, path);
            if (o instanceof PointFolder)
                return (PointFolder) o;
            return null;
        }

        // DGLux method implementations
        private void getNodeList(User user, XmlStreamUtils dgLuxResponse, PointFolder pf, String path)
                throws IOException {
            if (pf == null)
                return;

            // Trims one trailing slash so child paths do not get a double slash. For example,
            // "/Root/" becomes "/Root", and its child then becomes "/Root/Sub". Path "/" becomes
            // "", so the children of the synthetic root come out as "/Root".
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);

            // Subfolders are written before points, each in the order the folder holds them.
            for (PointFolder subfolder : pf.getSubfolders()) {
                addFolderNode(dgLuxResponse, subfolder, path + "/" + subfolder.getName());
            }

            for (DataPointSummary point : pf.getPoints()) {
                addPointNode(user, dgLuxResponse, point, path + "/" + point.getName());
            }
        }

        private void addFolderNode(XmlStreamUtils dgLuxResponse, PointFolder pf, String path) throws IOException {
            dgLuxResponse.startElement("node");
            dgLuxResponse.writeTextElement("path", path);
            dgLuxResponse.writeTextElement("name", pf.getName());
            dgLuxResponse.writeTextElement("hasChildren", Boolean.toString(!pf.isEmpty()));
            dgLuxResponse.writeTextElement("icon", "packs/icons/f/folder.png");
            dgLuxResponse.endElement("node");
        }

        private void addPointNode(User user, XmlStreamUtils dgLuxResponse, DataPointSummary point, String path)
                throws IOException {
            // Reloads the full point from the DAO for its locator and renderer. A point deleted
            // since the tree was cached is silently left out of the listing.
            DataPointVO vo = dataPointDao.getDataPoint(point.getId(), false);
            if (vo == null)
                // Skip it!
                return;
            // Image points are left out of listings, and this return also keeps them away from the
            // dataTypeNames lookup below.
            if (vo.getPointLocator().getDataTypeId() == DataTypes.IMAGE)
                // Skip in this case too.
                return;

            dgLuxResponse.startElement("node");
            dgLuxResponse.writeTextElement("path", path);
            dgLuxResponse.writeTextElement("name", point.getName());
            dgLuxResponse.writeTextElement("hasValue", "true");
            dgLuxResponse.writeTextElement("hasHistory", "true");
            dgLuxResponse.writeTextElement("icon", "packs/icons/b/brightness.png");

            addUnit(dgLuxResponse, vo);

            dgLuxResponse.startElement("actions");

            // The set action is advertised only when the point is settable and the user may set
            // it. invokeSet checks both conditions again before writing.
            if (vo.getPointLocator().isSettable() && Permissions.hasDataPointSetPermission(user, vo)) {
                // Point can be set.
                dgLuxResponse.startElement("action");
                String dataTypeStr = dataTypeNames[vo.getPointLocator().getDataTypeId()];
                dgLuxResponse.writeTextElement("name", "set");
                dgLuxResponse.writeTextElement("parameterType", dataTypeStr);
                dgLuxResponse.writeTextElement("returnType", dataTypeStr);
                dgLuxResponse.endElement("action");
            }

            // Refresh is always available.
            dgLuxResponse.startElement("action");
            dgLuxResponse.writeTextElement("name", "refresh");
            dgLuxResponse.writeTextElement("parameterType", "null");
            dgLuxResponse.endElement("action");

            dgLuxResponse.endElement("actions");

            dgLuxResponse.endElement("node");
        }

        private void getNode(User user, XmlStreamUtils dgLuxResponse, PointHierarchy ph, String path)
                throws IOException {
            // Writes nothing when the path resolves to no node, so the MethodResponse for it is
            // empty.
            Object node = getNodeAtPath(ph, path);
            if (node instanceof PointFolder)
                addFolderNode(dgLuxResponse, (PointFolder) node, path);
            else if (node instanceof DataPointSummary)
                addPointNode(user, dgLuxResponse, (DataPointSummary) node, path);
        }

        /**
         * Strips one leading slash except on "/" itself. "/".split("/") yields an empty array,
         * which maps to the synthetic root. For example, "/Root/Sub/Temp" becomes "Root/Sub/Temp",
         * which splits into ["Root","Sub","Temp"]. A trailing slash adds no segment, because split
         * drops trailing empty strings.
         */
        private Object getNodeAtPath(PointHierarchy ph, String path) {
            if (!path.equals("/") && path.startsWith("/"))
                path = path.substring(1);
            String[] names = path.split("/");
            if (names.length == 0)
                return ph.getRoot();
            return _getNodeAtPath(ph.getRoot(), names, 0);
        }

        /**
         * Every segment but the last is resolved as a subfolder, and a missing folder yields null
         * through the guard at the top. For ["Root","Sub","Temp"], it descends synthetic root,
         * then Root, then Sub, and looks up "Temp" there. The last segment is tried as a point
         * first, so a point shadows a subfolder with the same name.
         */
        private Object _getNodeAtPath(PointFolder pf, String[] path, int index) {
            if (pf == null)
                return null;
            if (index < path.length - 1)
                return _getNodeAtPath(pf.getSubfolder(path[index]), path, index + 1);
            Object o = pf.getPointByName(path[index]);
            if (o == null)
                o = pf.getSubfolder(path[index]);
            return o;
        }

        /**
         * Writes one status, plus the value fields when the point is running and has a value.
         */
        private void getValue(Translations translations, XmlStreamUtils dgLuxResponse, PointHierarchy ph, String path)
                throws IOException {
            Object node = getNodeAtPath(ph, path);

            if (node != null && node instanceof DataPointSummary) {
                // A point missing from the runtime manager is split into two cases. If it no
                // longer exists in the database it is reported invalid; if it exists but is not
                // running it gets a warning status.
                DataPointRT rt = Common.runtimeManager.getDataPoint(((DataPointSummary) node).getId());
                if (rt == null) {
                    DataPointVO vo = dataPointDao.getDataPoint(((DataPointSummary) node).getId(), false);
                    if (vo == null) {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Returning invalid for path '" + path + "' because the VO was not found where node="
                                    + node);
                        dgLuxResponse.writeTextElement("status", translations.translate("common.pointInvalid.short"));
                        return;
                    }
                    dgLuxResponse.writeTextElement("status", translations.translate("common.pointWarning.short"));
                    return;
                }

                DataPointVO vo = rt.getVO();

                // The raw "value" and the "formatted" text come from the same renderer with
                // different hint arguments. Unit and timestamp are written only when a current
                // value exists.
                PointValueTime pvt = rt.getPointValue();
                if (pvt != null) {
                    dgLuxResponse.writeTextElement("value", vo.getTextRenderer().getText(pvt, 1));
                    addUnit(dgLuxResponse, vo);
                    dgLuxResponse.writeTextElement("formatted", vo.getTextRenderer().getText(pvt, 2));

                    // Check if the data point has been marked unreliable.
                    Object unreliable = rt.getAttribute("UNRELIABLE");
                    if (unreliable instanceof Boolean && (Boolean) unreliable)
                        dgLuxResponse.writeTextElement("status", translations.translate("common.valueUnreliable"));
                    else
                        dgLuxResponse.writeTextElement("status", "ok");

                    // Printed as a full ISO 8601 timestamp with milliseconds and offset, the same
                    // format used for history rows.
                    dgLuxResponse.writeTextElement("lastUpdate", ISODateTimeFormat.dateTime().print(pvt.getTime()));
                }
                else
                    dgLuxResponse.writeTextElement("status", translations.translate("common.noData"));
                return;
            }

            if (LOG.isDebugEnabled())
                LOG.debug("Returning invalid for path '" + path + "' where node=" + node);

            dgLuxResponse.writeTextElement("status", translations.translate("common.pointInvalid.short"));
        }

        /**
         * Alphanumeric points always report "string" as their unit; every other type takes the
         * renderer's meta text.
         */
        private void addUnit(XmlStreamUtils dgLuxResponse, DataPointVO vo) throws IOException {
            String unit;
            if (vo.getPointLocator().getDataTypeId() == DataTypes.ALPHANUMERIC)
                unit = "string";
            else
                unit = vo.getTextRenderer().getMetaText();

            dgLuxResponse.writeTextElement("unit", unit);
        }

        /**
         * Writes the two-column header before the path is resolved, so an unknown path still
         * returns the columns with no table.
         */
        private void getValueHistory(XmlStreamUtils dgLuxResponse, PointHierarchy ph, String path, String timeRange,
                String interval, String rollup) throws IOException {
            dgLuxResponse.startElement("columns");
            dgLuxResponse.writeTextElement("column", "timestamp");
            dgLuxResponse.writeTextElement("column", "value");
            dgLuxResponse.endElement("columns");

            Object node = getNodeAtPath(ph, path);

            if (node != null && node instanceof DataPointSummary) {
                DataPointRT rt = Common.runtimeManager.getDataPoint(((DataPointSummary) node).getId());
                DataPointVO vo;
                // A point that is not running is loaded from the DAO; a point that is running uses
                // its runtime VO. The history itself always comes from stored values.
                if (rt == null)
                    vo = dataPointDao.getDataPoint(((DataPointSummary) node).getId());
                else
                    vo = rt.getVO();

                if (vo == null)
                    return;

                long start, end;
                // A blank range or "all" becomes the sentinel -1 for both ends. The rollup branch
                // below replaces that sentinel with the point's stored start and end times.
                if (StringUtils.isBlank(timeRange) || "all".equals(timeRange)) {
                    start = -1;
                    end = -1;
                }
                else {
                    // The range has the form "<start>..<end>", split on the literal two dots, and
                    // each side is parsed as an ISO date-time in milliseconds.
                    String[] parts = timeRange.split("\\.\\.");
                    start = ISODateTimeFormat.dateTime().parseMillis(parts[0]);
                    end = ISODateTimeFormat.dateTime().parseMillis(parts[1]);
                }

                // "default" is treated like a missing interval, which sends the request to the raw
                // export branch.
                if ("default".equals(interval))
                    interval = null;

                dgLuxResponse.startElement("t");

                // Without both a rollup and an interval there are no buckets, so every stored
                // value in the range becomes one row.
                if (StringUtils.isBlank(rollup) || StringUtils.isBlank(interval)) {
                    // Just export everything.
                    try {
                        // row cannot throw a checked exception, so a write failure is wrapped in
                        // TableException and unwrapped below as the original IOException.
                        pointValueDao.getPointValuesBetween(vo.getId(), start, end,
                                new MappedRowCallback<PointValueTime>() {
                                    @Override
                                    public void row(PointValueTime pvt, int row) {
                                        try {
                                            dgLuxResponse.startElement("r");
                                            dgLuxResponse.writeTextElement("c", ISODateTimeFormat.dateTime().print(
                                                    pvt.getTime()));
                                            dgLuxResponse
                                                    .writeTextElement("c", vo.getTextRenderer().getText(pvt, 1));
                                            dgLuxResponse.endElement("r");
                                        }
                                        catch (IOException e) {
                                            throw new TableException(e);
                                        }
                                    }
                                });
                    }
                    catch (TableException e) {
                        throw (IOException) e.getCause();
                    }
                }
                else {
                    // Parse the interval.
                    int periods = 1;
                    int periodType;
                    if ("year".equals(interval))
                        periodType = Common.TimePeriods.YEARS;
                    else if ("month".equals(interval))
                        periodType = Common.TimePeriods.MONTHS;
                    else if ("week".equals(interval))
                        periodType = Common.TimePeriods.WEEKS;
                    else if ("day".equals(interval))
                        periodType = Common.TimePeriods.DAYS;
                    else if ("hour".equals(interval))
                        periodType = Common.TimePeriods.HOURS;
                    else if ("minute".equals(interval))
                        periodType = Common.TimePeriods.MINUTES;
                    else {
                        periodType = Common.TimePeriods.SECONDS;
                        periods = Integer.parseInt(interval);
                    }

                    // With no explicit range, the bounds become the times of the first and last
                    // stored values of this point.
                    if (start == -1) {
                        // Find out when the data starts and ends.
                        LongPair lp = pointValueDao.getStartAndEndTime(Collections.singletonList(vo.getId()));
                        start = lp.getL1();
                        end = lp.getL2();
                    }

                    DateTime startTime = new DateTime(start);
                    // Only the bucket start is truncated. Values are still queried from the
                    // original start below, and the end time is used untruncated.
                    startTime = DateUtils.truncateDateTime(startTime, periodType, periods);
                    DateTime endTime = new DateTime(end);

                    // The values in effect at the start and at the end seed the quantizer and
                    // close it off. They are fetched at the untruncated bounds.
                    PointValueTime startPvt = pointValueDao.getPointValueAt(vo.getId(), start);
                    DataValue startValue = PointValueTime.getValue(startPvt);

                    PointValueTime endPvt = pointValueDao.getPointValueAt(vo.getId(), end);
                    DataValue endValue = PointValueTime.getValue(endPvt);

                    TimePeriodBucketCalculator bc = new TimePeriodBucketCalculator(startTime, endTime, periodType,
                            periods);
                    final AbstractDataQuantizer quantizer;

                    // Numeric points accept all seven rollups, and an unknown one falls back to
                    // avg with an error log. Other types accept first, last or count, and an
                    // unknown one falls back to first with an info log.
                    if (vo.getPointLocator().getDataTypeId() == DataTypes.NUMERIC) {
                        if (!ArrayUtils.contains(NUMERIC_ROLLUPS, rollup)) {
                            LOG.error("Invalid numeric rollup type: " + rollup);
                            rollup = "avg"; // Default to average.
                        }

                        // Copied into a final local so the anonymous callback can capture the
                        // rollup after it may have been reassigned.
                        final String finalRollup = rollup;
                        quantizer = new AnalogStatisticsQuantizer(bc, startValue,
                                new StatisticsGeneratorQuantizerCallback<AnalogStatistics>() {
                                    @Override
                                    public void quantizedStatistics(AnalogStatistics statisticsGenerator, boolean done) {
                                        try {
                                            // A bucket produces a row if it has samples or if the
                                            // quantizer is not yet done. The closing call with an
                                            // empty bucket therefore writes nothing.
                                            if (statisticsGenerator.getCount() > 0 || !done) {
                                                Double d = null;
                                                String s = null;
                                                Long t = null;
                                                // min, max, first and last carry the time of the
                                                // sample they picked. avg, sum and count have no own
                                                // time and fall back to the bucket end below.
                                                if ("avg".equals(finalRollup))
                                                    d = statisticsGenerator.getAverage();
                                                else if ("min".equals(finalRollup)) {
                                                    d = statisticsGenerator.getMinimumValue();
                                                    t = statisticsGenerator.getMinimumTime();
                                                }
                                                else if ("max".equals(finalRollup)) {
                                                    d = statisticsGenerator.getMaximumValue();
                                                    t = statisticsGenerator.getMaximumTime();
                                                }
                                                else if ("sum".equals(finalRollup))
                                                    d = statisticsGenerator.getSum();
                                                else if ("first".equals(finalRollup)) {
                                                    d = statisticsGenerator.getFirstValue();
                                                    t = statisticsGenerator.getFirstTime();
                                                }
                                                else if ("last".equals(finalRollup)) {
                                                    d = statisticsGenerator.getLastValue();
                                                    t = statisticsGenerator.getLastTime();
                                                }
                                                else if ("count".equals(finalRollup))
                                                    s = Integer.toString(statisticsGenerator.getCount());

                                                // Rows without a sample time are stamped one
                                                // millisecond before the period end, so the
                                                // timestamp stays inside its bucket. For example, a
                                                // bucket ending at 12:00:00.000 is stamped
                                                // 11:59:59.999.
                                                dgLuxResponse.startElement("r");
                                                if (t == null)
                                                    t = statisticsGenerator.getPeriodEndTime() - 1;
                                                dgLuxResponse.writeTextElement("c", ISODateTimeFormat.dateTime().print(
                                                        t));
                                                // A numeric result is rendered through the point's
                                                // text renderer, while count is written as a plain
                                                // integer. If both are null, the row holds only the
                                                // timestamp column.
                                                if (d != null)
                                                    s = vo.getTextRenderer().getText(d.doubleValue(), 1);
                                                if (s != null)
                                                    dgLuxResponse.writeTextElement("c", s);
                                                dgLuxResponse.endElement("r");
                                            }
                                        }
                                        catch (IOException e) {
                                            throw new TableException(e);
                                        }
                                    }
                                });
                    }
                    else {
                        if (!ArrayUtils.contains(NONNUMERIC_ROLLUPS, rollup)) {
                            LOG.info("Invalid non-numeric rollup type: " + rollup);
                            rollup = "first"; // Default to first.
                        }

                        final String finalRollup = rollup;
                        quantizer = new ValueChangeCounterQuantizer(bc, startValue,
                                new StatisticsGeneratorQuantizerCallback<ValueChangeCounter>() {
                                    @Override
                                    public void quantizedStatistics(ValueChangeCounter statisticsGenerator, boolean done) {
                                        try {
                                            // Same emission rule as the numeric callback: an empty
                                            // bucket is skipped only on the final call.
                                            if (statisticsGenerator.getCount() > 0 || !done) {
                                                DataValue d = null;
                                                String s = null;
                                                Long t = null;
                                                // The non-numeric rollups carry their own time for
                                                // first and last; count falls back to the bucket
                                                // end.
                                                if ("first".equals(finalRollup)) {
                                                    d = statisticsGenerator.getFirstValue();
                                                    t = statisticsGenerator.getFirstTime();
                                                }
                                                else if ("last".equals(finalRollup)) {
                                                    d = statisticsGenerator.getLastValue();
                                                    t = statisticsGenerator.getLastTime();
                                                }
                                                else if ("count".equals(finalRollup))
                                                    s = Integer.toString(statisticsGenerator.getCount());

                                                dgLuxResponse.startElement("r");
                                                if (t == null)
                                                    t = statisticsGenerator.getPeriodEndTime() - 1;
                                                dgLuxResponse.writeTextElement("c", ISODateTimeFormat.dateTime().print(
                                                        t));
                                                // The DataValue is rendered with the point's
                                                // renderer. If no value was chosen, the row gets no
                                                // value column.
                                                if (d != null)
                                                    s = vo.getTextRenderer().getText(d, 1);
                                                if (s != null)
                                                    dgLuxResponse.writeTextElement("c", s);
                                                dgLuxResponse.endElement("r");
                                            }
                                        }
                                        catch (IOException e) {
                                            throw new TableException(e);
                                        }
                                    }
                                });
                    }

                    // Every stored value in the range is fed to the quantizer, and then
                    // done(endValue) closes the last bucket. done must follow the full feed,
                    // because it triggers the final callback.
                    try {
                        pointValueDao.getPointValuesBetween(vo.getId(), start, end,
                                new MappedRowCallback<PointValueTime>() {
                                    @Override
                                    public void row(PointValueTime pvt, int row) {
                                        quantizer.data(pvt);
                                    }
                                });
                        quantizer.done(endValue);
                    }
                    catch (TableException e) {
                        throw (IOException) e.getCause();
                    }
                }

                // Closes the table opened before either branch, so raw and rolled-up output share
                // the same "t" wrapper.
                dgLuxResponse.endElement("t");
            }
        }

        /**
         * Accepted rollup names by type. A requested rollup outside the list for the point's type
         * is replaced by that type's default.
         */
        static String[] NUMERIC_ROLLUPS = { "avg", "min", "max", "sum", "first", "last", "count" };
        static String[] NONNUMERIC_ROLLUPS = { "first", "last", "count" };

        /** Carries an IOException out of a row callback. */
        static class TableException extends RuntimeException {
            private static final long serialVersionUID = 1L;

            /**
             * Both catch sites cast the cause to IOException, so only an IOException may be
             * wrapped here.
             */
            public TableException(Throwable cause) {
                super(cause);
            }
        }

        /**
         * An action needs a point that still exists and is currently running; otherwise a
         * translated result explains which check failed.
         */
        private void invoke(Translations translations, User user, XmlStreamUtils dgLuxResponse, PointHierarchy ph,
                String path, String action, String parameter) throws IOException {
            Object node = getNodeAtPath(ph, path);

            if (node != null && node instanceof DataPointSummary) {
                DataPointVO vo = dataPointDao.getDataPoint(((DataPointSummary) node).getId());
                if (vo == null) {
                    dgLuxResponse.writeTextElement("result", translations.translate("common.pointInvalid"));
                    return;
                }

                DataPointRT rt = Common.runtimeManager.getDataPoint(vo.getId());
                if (rt == null) {
                    dgLuxResponse.writeTextElement("result", translations.translate("common.pointWarning"));
                    return;
                }

                // Only "set" and "refresh" are recognised here; any other action returns the
                // unknown-action message.
                if ("set".equals(action))
                    invokeSet(translations, user, dgLuxResponse, vo, parameter);
                else if ("refresh".equals(action))
                    invokeRefresh(dgLuxResponse, vo, rt);
                else
                    dgLuxResponse.writeTextElement("result", translations.translate("dglux.unknownAction"));

                return;
            }

            // Paths that resolve to a folder or to nothing end up here as well.
            dgLuxResponse.writeTextElement("result", translations.translate("common.pointInvalid"));
        }

        /**
         * Performs the set requested for a point and writes its outcome as the result.
         */
        private void invokeSet(Translations translations, User user, XmlStreamUtils dgLuxResponse, DataPointVO vo,
                String parameter) throws IOException {
            // A point that is not settable gets a readable result, but a missing set permission
            // throws instead. That exception is not caught by doPost, so the response is left
            // unfinished.
            if (!vo.getPointLocator().isSettable()) {
                dgLuxResponse.writeTextElement("result", translations.translate("event.setPoint.targetNotSettable"));
                return;
            }

            if (!Permissions.hasDataPointSetPermission(user, vo))
                throw new PermissionException("No authority to set point value", user);

            // The parameter text is parsed into a value of the point's own data type through its
            // renderer. The result echoes the parsed value, not a value read back from the
            // runtime.
            DataValue value = vo.getTextRenderer().parseText(parameter, vo.getPointLocator().getDataTypeId());
            Common.runtimeManager.setDataPointValue(vo.getId(), value, user);

            dgLuxResponse.writeTextElement("result", value.getStringValue());
        }

        /**
         * Reads the runtime's current value rather than forcing a new read, and renders it with
         * the same hint as getValue's raw value.
         */
        private void invokeRefresh(XmlStreamUtils dgLuxResponse, DataPointVO vo, DataPointRT rt) throws IOException {
            String result = null;

            PointValueTime pvt = rt.getPointValue();
            if (pvt != null)
                result = vo.getTextRenderer().getText(pvt, 1);

            // When the point has no value yet, null is passed as the result text.
            dgLuxResponse.writeTextElement("result", result);
        }
    }
}
