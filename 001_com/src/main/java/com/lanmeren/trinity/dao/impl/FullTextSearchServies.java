/*
 * Searches a Lucene 3.6 index of task step logs kept in a directory named in the config table. The
 * constructor opens the reader first, then a searcher on it, then the analyzer and a query parser
 * whose default field is logcontent. If no index exists yet, the reader and searcher stay null and
 * every search returns an empty map. taskLogSearch builds its query through getQuery, takes the
 * top 1000 hits and groups their tasksteploguid values by stepuid.
 */
package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IFullTextSearchServies;
import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.db.dis.impl.DBDisConfig;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class FullTextSearchServies implements IFullTextSearchServies {
	
	private static final org.apache.lucene.util.Version VER = Version.LUCENE_36;
	//定义索引的字段
	public static final String FIELD_TASKSTEPLOGUID = "tasksteploguid";
	public static final String FIELD_TASKUID = "taskuid";
	public static final String FIELD_FLOWUID = "flowuid";
	public static final String FIELD_FLOWNAME = "flowname";
	public static final String FIELD_JOBUID = "jobuid";
	public static final String FIELD_JOBNAME = "jobname";
	public static final String FIELD_STEPUID = "stepuid";
	public static final String FIELD_STEPNAME = "stepname";
	public static final String FIELD_RUNNINGCOUNT = "runningcount";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_STARTTIME = "starttime";
	public static final String FIELD_ENDTIME = "endtime";
	public static final String FIELD_LOGCONTENT = "logcontent";
	
	/**
	 * Parses the optional date bounds given to getQuery, for example "2012-09-28 155600", with no
	 * separators in the time part.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HHmmss");
	
	private IndexReader reader;
	private IndexSearcher searcher;
	
	private Analyzer analyzer;
	
	private QueryParser qParser;
	
	public FullTextSearchServies(){
		// The reader must be opened before initSearcher, which does nothing while the reader is
		// null.
		initReader();
		initSearcher();
		analyzer = new StandardAnalyzer(VER);
		qParser = new QueryParser(Version.LUCENE_36, FIELD_LOGCONTENT, analyzer);
	}
	
	//Open the index directory with the reader
	private void initReader() {
		try {
			File file = new File(getFilePath());
			// The directory is created if absent so FSDirectory.open succeeds. An empty directory
			// then makes IndexReader.open throw IndexNotFoundException, which is swallowed,
			// leaving the reader null.
			if(!file.exists()){file.mkdirs();}
			Directory dir = FSDirectory.open(file);
			reader = IndexReader.open(dir);
		} catch (IndexNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//Creating the searcher on the reader 
	private void initSearcher() {
		if(reader != null){
			try {
				searcher = new IndexSearcher(reader);
			} catch (Exception e) {
			}
		}
	}
	
	//Read the index file path from the config table
	private String getFilePath() {
		Connection conn = null;
		try {
			conn = ConnectionUtil.getConnection();
			IDBDisConfig disConfig = new DBDisConfig();
			Map<String, Object> record = new HashMap<String, Object>();
			disConfig.getRecordsByPK(conn, "fulltextsearch", "filePath", record);
			String path = (String) record.get("Value");
			if(path != null && !path.isEmpty()){
				// Absolute when the path starts with a slash or backslash, or has a drive colon as
				// its second character, as in "C:\idx". Other paths are taken relative to the
				// com.lanmeren.dis.server.home property.
				if(path.startsWith("\\") || path.startsWith("/") || (path.length() > 1 && path.substring(1, 2).equals(":"))){
					return path;
				}else{
					return System.getProperty("com.lanmeren.dis.server.home") + File.separator + path;
				}
			}else{
				return "FullTextSearchIndex";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(conn != null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return "FullTextSearchIndex";
	}
	
	//Query methods
	@Override
	public Map<String, List<String>> taskLogSearch(String text, String startDate, String endDate) {
		Map<String, List<String>> ret = new LinkedHashMap<String, List<String>>();
		// With no index opened, the result is an empty map rather than an error.
		if(searcher == null) return ret;
		
		try {
			// Hits come back in score order, capped at 1000.
			TopDocs td = searcher.search(getQuery(text, startDate, endDate), 1000);
			for(ScoreDoc sd:td.scoreDocs){
				Document doc = searcher.doc(sd.doc);
				String taskUid = doc.get(FIELD_TASKSTEPLOGUID);
				String stepUid = doc.get(FIELD_STEPUID);
				
				// Keys are stepuid values kept in the order each step first appears among the
				// hits; each list holds tasksteploguid values in hit order.
				List<String> taskLogUidList = ret.get(stepUid);
				if(taskLogUidList == null){
					taskLogUidList = new ArrayList<String>();
					ret.put(stepUid, taskLogUidList);
				}
				taskLogUidList.add(taskUid);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	//Query condition
	private Query getQuery(String text, String startDate, String endDate){
		BooleanQuery query = new BooleanQuery();
		try {
			query.add(qParser.parse(text),BooleanClause.Occur.MUST);
		} catch (ParseException e) {
			try {
				query.add(qParser.parse(QueryParser.escape(text)),BooleanClause.Occur.MUST);
			} catch (ParseException e1) {
			}
		}
		/* Default time range: from the epoch to now */
		Long startLong = (long) 0;
		Long endLong = (new Date()).getTime();
		
		if(startDate != null && !startDate.isEmpty()){
			try {
				startLong = sdf.parse(startDate).getTime();
			} catch (java.text.ParseException e) {
			}
		}
		
		if(endDate != null && !endDate.isEmpty()){
			try {
				endLong = sdf.parse(endDate).getTime();
			} catch (java.text.ParseException e) {
			}
		}
		
		if((startDate != null && !startDate.isEmpty()) || (endDate != null && !endDate.isEmpty())){
			NumericRangeQuery<Long> dateQuery = NumericRangeQuery.newLongRange(FIELD_ENDTIME, startLong, endLong, true, true);
			query.add(dateQuery, BooleanClause.Occur.MUST);
		}		
		return query;
	}
	
	/**
	 * Runs one search with fixed text and dates and prints the grouped result.
	 */
	public static void main(String[] args) {
		FullTextSearchServies s = new FullTextSearchServies();
		System.out.println(s.taskLogSearch("echo", "2012-09-28 155600", "2012-10-28 155700"));
	}
}
