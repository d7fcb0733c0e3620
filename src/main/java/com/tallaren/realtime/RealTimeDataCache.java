/*
 * Answers "realtime" database queries by running JoSQL over a list of live data point values built
 * from the point hierarchy that the requesting user sees. The per-user map is emptied by hierarchy
 * listeners registered in init whenever the hierarchy is cleared or saved. query picks the list,
 * strips an optional leading "transpose", parses and runs the query, and works out the column
 * names. writeResultsAsXml then emits the same cols/r/c XML shape as the SQL path, either row by
 * row or with rows and columns swapped.
 */
package com.tallaren.realtime;

import com.serotonin.dglux.DataServletDefinition;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.vo.DataPointSummary;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.hierarchy.PointFolder;
import com.serotonin.m2m2.vo.hierarchy.PointHierarchy;
import com.serotonin.m2m2.vo.hierarchy.PointHierarchyEventDispatcher;
import com.serotonin.m2m2.vo.hierarchy.PointHierarchyListener;
import com.serotonin.util.XmlStreamUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

import org.josql.Query;
import org.josql.QueryExecutionException;
import org.josql.QueryParseException;
import org.josql.QueryResults;
import org.josql.expressions.Accessor;
import org.josql.expressions.SelectItemExpression;

public class RealTimeDataCache extends DataServletDefinition.DataServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keyed by User, so lookups depend on User's equality. A ConcurrentHashMap lets the listeners
	 * clear it while request threads read it.
	 */
	private final Map<User, List<RealTimeDataPointValue>> userRealTimeData = new ConcurrentHashMap<User, List<RealTimeDataPointValue>>();
	
	/**
	 * Single shared instance used by the db servlet for both init and query.
	 */
	public static final RealTimeDataCache instance = new RealTimeDataCache();
	
	@Override
	public void init() throws ServletException {
		super.init();
		//Add a listener to the Point Hierarchy so if it is cleared or saved then we dump this cache
		PointHierarchyEventDispatcher.addListener(new PointHierarchyListener() {
			
			@Override
			public void pointHierarchyCleared() {
				userRealTimeData.clear();
			}
			
			@Override
			public void pointHierarchySaved(PointFolder root) {
				userRealTimeData.clear();
			}
		});
	}
	
	public void query(XmlStreamUtils xml, String db, String query, User user) throws IOException, QueryParseException, QueryExecutionException{
		// When the map has no entry for the user, a fresh list is built by walking the user's
		// hierarchy from its root.
		List<RealTimeDataPointValue> cache = userRealTimeData.get(user);
		if(cache == null){
			PointHierarchy ph = getUserPointHierarchy(Common.getTranslations(), user);
			PointFolder root = ph.getRoot();
			cache = new ArrayList<RealTimeDataPointValue>();
			recursivelyFillCache(ph, root, cache);
		}
		
		boolean selectAll = false;
		boolean transpose = false;
		if(query.startsWith("transpose")){
			// "transpose select * from ..." becomes " select * from ...". indexOf is 0 here and 9
			// is the length of "transpose", so the rest of the text is kept and only the prefix is
			// cut.
			query = query.substring(query.indexOf("transpose") + 9);
			transpose = true;
		}
		Query q = new Query();
		q.parse(query);
		QueryResults r = q.execute(cache);
		List<String> columns = new ArrayList<String>();
		// With no explicit select items, as in SELECT *, the results are the cached objects
		// themselves, and the fixed header names stand in for columns.
		if(q.getColumns().size() == 0){
			selectAll = true;
			for(String col : RealTimeDataPointValue.headers){
				columns.add(col);
			}
		}else{
			for(Object col : q.getColumns()){
				if(col instanceof SelectItemExpression){
					// Only select items whose expression is an Accessor contribute a name, for
					// example "pointName" from "select pointName from ...".
					Accessor acc = (Accessor)((SelectItemExpression)col).getExpression();
					columns.add(acc.getAccessor());
				}
			}
		}
		writeResultsAsXml(xml, columns, r, selectAll, transpose);
	}
	
	/**
	 * Depth-first walk: a folder's own points come before those of its subfolders, so output order
	 * follows the hierarchy. Points with no running runtime instance are skipped.
	 */
	private void recursivelyFillCache(PointHierarchy hierarchy, PointFolder folder, List<RealTimeDataPointValue> cache){
		for(DataPointSummary summary : folder.getPoints()){
			DataPointRT runningPoint = Common.runtimeManager.getDataPoint(summary.getId());
			if(runningPoint != null){
				cache.add(new RealTimeDataPointValue(runningPoint, hierarchy.getPath(summary.getId())));
			}
		}
		for(PointFolder subFolder : folder.getSubfolders()){
			recursivelyFillCache(hierarchy, subFolder, cache);
		}
	}
	
	private void writeResultsAsXml(XmlStreamUtils xml, List<String> columns, QueryResults r, boolean selectAll, boolean transpose) throws IOException{
		List<List<String>> data = new ArrayList<List<String>>();
		// Transposed output: each output row is one query column and each output column is one
		// result row.
		if(transpose){
			List<String> columnNames = new ArrayList<String>();
			// Allocates one list per column name. The select-all branch writes indices 0 to 9, so
			// it relies on headers having at least ten entries.
			for(int i=0; i<columns.size(); i++){
				data.add(new ArrayList<String>());
			}
			if(selectAll){
				for(Object row : r.getResults()){
					RealTimeDataPointValue value = (RealTimeDataPointValue)row;
					data.get(0).add(convertToString(value.getDeviceName()));
					data.get(1).add(convertToString(value.getPointName()));
					data.get(2).add(convertToString(value.getPointValue()));
					data.get(3).add(convertToString(value.getUnit()));
					data.get(4).add(convertToString(value.getRenderedValue()));
					data.get(5).add(convertToString(value.getTimestamp()));
					data.get(6).add(convertToString(value.getPointType()));
					data.get(7).add(convertToString(value.getStatus()));
					data.get(8).add(convertToString(value.getPath()));
					data.get(9).add(convertToString(value.getXid()));
					// In the select-all case, each transposed column is titled with its point
					// name.
					columnNames.add(value.getPointName());
				}
			}else{
				for(Object row : r.getResults()){
					List<?> cols = (List<?>)row;
					int i=0;
					for(Object col : cols){
						// The position of a value in the result row picks the output row, so the
						// count of values per row must not exceed the count of named columns.
						data.get(i).add(convertToString(col));
						i++;
					}
					if(cols.size() > 0){
						// Each transposed column is titled with the first selected value, so for
						// "select pointName, unit" the titles are point names. An empty row is
						// titled "Unknown".
						columnNames.add(convertToString(cols.get(0)));
					}else{
						columnNames.add("Unknown");
					}
				}
			}
			xml.startElement("cols");
			for(String columnName : columnNames){
				xml.writeTextElement("col", columnName);
			}
			xml.endElement("cols");
			for(List<String> row : data){
				xml.startElement("r");
				for(String col : row){
					xml.writeTextElement("c", col);
				}
				xml.endElement("r");
			}
		}else{
			// Normal orientation: one r element per result, with cells in the same order as the
			// header names written below.
			if(selectAll){
				for(Object row : r.getResults()){
					RealTimeDataPointValue value = (RealTimeDataPointValue)row;
					List<String> cols = new ArrayList<String>();
					cols.add(convertToString(value.getDeviceName()));
					cols.add(convertToString(value.getPointName()));
					cols.add(convertToString(value.getPointValue()));
					cols.add(convertToString(value.getUnit()));
					cols.add(convertToString(value.getRenderedValue()));
					cols.add(convertToString(value.getTimestamp()));
					cols.add(convertToString(value.getPointType()));
					cols.add(convertToString(value.getStatus()));
					cols.add(convertToString(value.getPath()));
					cols.add(convertToString(value.getXid()));
					data.add(cols);
				}
			}else{
				for(Object row : r.getResults()){
					List<?> cols = (List<?>)row;
					List<String> colVals = new ArrayList<String>();
					for(Object col : cols){
						colVals.add(convertToString(col));
					}
					data.add(colVals);
				}
			}
			xml.startElement("cols");
			// An empty list of names means every select item was skipped, so the fixed headers are
			// written instead.
			if(columns.size() == 0){
				selectAll = true;
				for(String col : RealTimeDataPointValue.headers){
					xml.writeTextElement("col", col);
				}
			}else{
				for(String col : columns){
					xml.writeTextElement("col", col);
				}
			}
			xml.endElement("cols");
			for(List<String> row : data){
				xml.startElement("r");
				for(String col : row){
					xml.writeTextElement("c", col);
				}
				xml.endElement("r");
			}
		}
	}
	
	private String convertToString(Object col){
		return col.toString();
	}
}
