/*
 * Maintains a Lucene 3.6 index of task step logs. oneMinuteBuild takes pending UIDs from the DAO,
 * indexes each log and removes the pending entry only after a successful write. clearData drops
 * documents whose end time is older than keepTime months. clearNotExistData drops documents whose
 * task UID is no longer in the database. filePath must be set before any index access. Each
 * operation opens and closes its own reader or writer, and a separate flag document holds a date
 * and time marker.
 */
package com.lanmeren.dis.service;

import com.lanmeren.dis.dao.FullTextSearchDAO;
import com.lanmeren.dis.vo.TaskLogVO;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.SimpleFSDirectory;
import org.apache.lucene.util.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneService {
	private static final Logger log = LoggerFactory.getLogger(LuceneService.class);
	
	
	/**
	 * Used for both the analyzer and the writer config, so documents are indexed and parsed with
	 * the same rules.
	 */
	private static final Version VER = Version.LUCENE_36;
	public static final String FIELD_TASKSTEPLOGUID = "tasksteploguid";
	public static final String FIELD_TASKUID = "taskuid";
	public static final String FIELD_FLOWUID = "flowuid";
	public static final String FIELD_FLOWNAME = "flowname";
	public static final String FIELD_JOBUID = "jobuid";
	public static final String FIELD_JOBNAME = "jobname";
	public static final String FIELD_STEPUID = "stepuid";
	public static final String FIELD_STEPNAME  = "stepname";
	public static final String FIELD_RUNNINGCOUNT = "runningcount";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_STARTTIME = "starttime";
	public static final String FIELD_ENDTIME = "endtime";
	public static final String FIELD_LOGCONTENT = "logcontent";
	private static final String FIELD_FLG = "flg";
	private static final String FIELD_FLG_DATE = "date";
	private static final String FIELD_FLG_TIME = "time";
	
	/**
	 * Static, so it is shared by every instance in the JVM. It tells a build run to skip while an
	 * earlier run is still in progress.
	 */
	private static boolean SKIP_BUILD_JOB_FLAG = false;
	
	private String filePath;
	/**
	 * Measured in months. It defaults to 6 unless setKeepTime replaces it.
	 */
	private Integer keepTime = 6;
	
	private Analyzer analyzer;
	private FullTextSearchDAO dao;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * This format and the next one build the date and time strings of the flag document.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
	
	public LuceneService() {
		analyzer = new StandardAnalyzer(VER); 	
		dao = new FullTextSearchDAO();
	}
	
	
	/**
	 * Write TaskStepLog to index file
	 * @param writer
	 * @param vo
	 */
	public boolean writeDocument(IndexWriter writer, TaskLogVO vo) {
		// Returns false instead of throwing, so oneMinuteBuild keeps the pending entry and retries
		// it on a later run.
		try {
			writer.addDocument(createDocument(vo));
			return true;
		} catch (Exception e) {
			log.warn("Create index File Fail. [TaskStepLog Uid : (" + vo.getTaskStepLogUid() + ") " + e.getMessage() + "]");
			return false;
		}
	}
	
	
	/**
	 * return index file writer.
	 * @return
	 */
	public IndexWriter getWriter() throws LockObtainFailedException {
		// A lock failure is rethrown so the caller can tell that another writer holds the index.
		// Any other IOException is logged and gives null, so every caller must check for null.
		try {
			File f = new File(filePath);
			if (! f.exists()) {
				f.mkdirs();
			}
			FSDirectory dir = FSDirectory.open(f);
			IndexWriterConfig iwc = new IndexWriterConfig(VER, analyzer);
			return new IndexWriter(dir, iwc);
		} catch (LockObtainFailedException e) {
			throw e;
		} catch (IOException e) {
			log.warn("Please check file path. \"" + filePath + "\"");
			return null;
		}
	}
	
	/**
	 * return index file reader.
	 * @return
	 */
	private IndexReader getReader() {
		try {
			File f = new File(filePath);
			if (! f.exists()) {
				f.mkdirs();
			}
			// Any failure gives null, including a folder that has no index yet. IndexReader.open
			// throws in that case.
			return IndexReader.open(SimpleFSDirectory.open(f));
		} catch (Exception e) {
			return null;
		}
	}
	
	
	/**
	 * get document based on TaskLogVO
	 * @param taskLog
	 * @return
	 */
	private Document createDocument(TaskLogVO taskLog) {
		// UIDs, running count and type are indexed as single exact terms, which lets
		// clearNotExistData delete by Term. Names and log content go through StandardAnalyzer for
		// word search. Log content is searchable but not stored, so searcher.doc never returns it.
		// Only flowUid is given "" for null; the other string fields are passed unchanged.
		Document doc = new Document();
		doc.add(new Field(FIELD_TASKSTEPLOGUID, taskLog.getTaskStepLogUid(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_TASKUID, taskLog.getTaskUid(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_FLOWUID, (taskLog.getFlowUid() == null ? "" : taskLog.getFlowUid()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_FLOWNAME, taskLog.getFlowName(), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field(FIELD_JOBUID, taskLog.getJobUid(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_JOBNAME, taskLog.getJobName(), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field(FIELD_STEPUID, taskLog.getStepUid(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_STEPNAME, taskLog.getStepName(), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field(FIELD_RUNNINGCOUNT, String.valueOf(taskLog.getRunningCount()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(FIELD_TYPE, taskLog.getType(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		// The start and end times are indexed numerically so NumericRangeQuery can match them, as
		// clearData does with the end time.
		doc.add(new NumericField(FIELD_STARTTIME, Field.Store.YES, true).setLongValue(taskLog.getStartTime()));
		doc.add(new NumericField(FIELD_ENDTIME, Field.Store.YES, true).setLongValue(taskLog.getEndTime()));
		doc.add(new Field(FIELD_LOGCONTENT, taskLog.getLogContent(), Field.Store.NO, Field.Index.ANALYZED));
		return doc;
	}
	
	
	/**
	 * find Flag Document
	 * @return
	 */
	private Document getFlagDocument() {
		IndexReader reader = getReader();
		if (reader == null) {
			return null;
		}
		try {
			IndexSearcher searcher = new IndexSearcher(reader);
			// The marker term "flg" appears only in the flag document, so at most one hit is
			// requested.
			TopDocs td = searcher.search(new TermQuery(new Term(FIELD_FLG, "flg")), 1);
			if (td.scoreDocs.length == 0) {
				return null;
			}
			ScoreDoc sd = td.scoreDocs[0];	
			Document document = searcher.doc(sd.doc);	
			return document;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * Write Flag : Date(yyyyMMdd) and Time(HHmmss) into index file.
	 * @param writer
	 * @param endTime
	 */
	public void writeFlgDate(IndexWriter writer, Long endTime) {
		// The date comes from endTime, but the time comes from endTime plus one second. An endTime
		// of 23:59:59.500 on day D therefore gives D's date with time "000000".
		Document doc = getFlagDocument();
		String sDate = dateFormat.format(new Date(endTime));
		String sTime = timeFormat.format(new Date(endTime + 1000));
		Document flagDoc = new Document();
		flagDoc.add(new Field(FIELD_FLG, "flg", Field.Store.YES, Field.Index.NOT_ANALYZED));
		flagDoc.add(new Field(FIELD_FLG_DATE, sDate, Field.Store.YES, Field.Index.NOT_ANALYZED));
		flagDoc.add(new Field(FIELD_FLG_TIME, sTime, Field.Store.YES, Field.Index.NOT_ANALYZED));
		try {
			if (doc != null) {
				// The old flag is deleted and committed before the new one is added, so a
				// committed index never holds two flags. The added document is committed only when
				// the caller commits or closes the writer.
				writer.deleteDocuments(new TermQuery(new Term(FIELD_FLG,"flg")));
				writer.commit();
			}
			writer.addDocument(flagDoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Remove index data
	 */
	public void clearData() {
		IndexWriter writer = null;
		try {
			// A lock failure is only printed. The writer then stays null and the method returns
			// without deleting anything.
			writer = getWriter();	
		} catch (LockObtainFailedException e1) {
			e1.printStackTrace();
		}
		if (writer == null) {
			return;
		}
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// With keepTime 6, running on 15 August gives a cutoff of 15 February at the same clock
		// time. Documents with an end time from 0 through that cutoff, both bounds included, are
		// removed.
		c.add(Calendar.MONTH, 0 - keepTime);
		NumericRangeQuery<Long> query = NumericRangeQuery.newLongRange(FIELD_ENDTIME, 0L, c.getTimeInMillis(), true, true);
		try {
			writer.deleteDocuments(query);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the writer commits the deletions, so they take effect only here.
				writer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Remove not exist taskUid 
	 */
	public void clearNotExistData() {
		// Collects the task UID of every live document, closes the reader, then reads the
		// database's UID set. Any indexed UID missing from that set is deleted by exact term. Any
		// exception stops the whole pass and is only printed.
		try {
			IndexReader reader = getReader();
			if (reader == null) {
				return;
			}
			Set<String> indexTaskUid = new HashSet<String>();
			try {
				for (int i=0;i < reader.maxDoc(); i++) {
					if (!reader.isDeleted(i)) {
						indexTaskUid.add(reader.document(i).get(FIELD_TASKUID));
					}
				}
			} finally {
				reader.close();
			}
			dao.initConnection();
			Set<String> dbTaskUid;
			try {
				dbTaskUid = dao.getAllTaskUid();
			} finally {
				dao.closeConnection();
			}
			List<String> deleteUidList = new ArrayList<String>();
			for (String uid : indexTaskUid) {
				if (!dbTaskUid.contains(uid)) {
					deleteUidList.add(uid);
				}
			}
			IndexWriter writer = getWriter();
			if (writer == null) {
				return;
			}
			try {
				for (String uid : deleteUidList) {
					writer.deleteDocuments(new Term(FIELD_TASKUID, uid));
				}
			} finally {
				writer.close();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One minute job run this method
	 */
	public void oneMinuteBuild() {
		// The flag is set before any work. An empty list returns at once, but the finally block
		// still resets the flag and closes the DAO connection.
		if (!SKIP_BUILD_JOB_FLAG) {
			SKIP_BUILD_JOB_FLAG = true;
			
			dao.initConnection();
			dao.initNameMap();
			
			List<String> list = dao.getTriggerTableUid();
			
			IndexWriter writer = null;
			try {
				if (list.size() != 0) {
					writer = getWriter();
				} else {
					return;
				}
				// If no writer can be opened, no entry is processed and every pending UID stays
				// for the next run. A lock failure from getWriter is caught and logged below.
				if (writer != null) {
					for (String taskStepLogUid : list) {
						// get one step log
						TaskLogVO vo = dao.getVOByTaskUid(taskStepLogUid);
						// A pending UID with no matching log is removed without indexing, so it
						// does not come back on each run.
						if (vo == null) {
							// delete based on uid
							dao.deleteLog(taskStepLogUid);
							continue;
						}
						// write index
						if (writeDocument(writer, vo)) {
							// success, delete based on uid
							dao.deleteLog(taskStepLogUid);
						}
					}	
	
				}
			} catch (Exception e) {
				log.error("Index build failed.", e);
			} finally {
				// Reset even when an exception was caught above, so later runs are not skipped
				// for good.
				SKIP_BUILD_JOB_FLAG = false;
				try {
					if (dao != null) {
						dao.closeConnection();
					}
					if (writer != null) {
						writer.close();	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			log.info("Last job still running, skip this time.");
		}
	}
	
	public void allData() {
		IndexReader reader = getReader();
		if (reader == null) {
			return;
		}
		IndexSearcher searcher = new IndexSearcher(reader);
		try {
			
			// Diagnostic output: it prints how many of the first 1000 documents there are, then
			// prints every hit of a wildcard search on log content.
			TopDocs td = searcher.search(new MatchAllDocsQuery(), 1000);
			System.out.println("Size ---- : " + td.scoreDocs.length);
			
			td = searcher.search(new WildcardQuery(new Term(FIELD_LOGCONTENT, "*PluginTransformerDefault*")), 1000);
			System.out.println("Size ---- : " + td.scoreDocs.length);
			
			for (ScoreDoc sd : td.scoreDocs) {
				System.out.println(searcher.doc(sd.doc));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void listTerm(String field) {
		IndexReader reader = getReader();
		if (reader == null) {
			return;
		}
		TermEnum te;
		try {
			// Positions the enumeration at the first term of the field. The loop ends when the
			// enumeration runs out or reaches another field.
			te = reader.terms(new Term(field));
			do {
				Term t = te.term();
				if (t == null || !t.field().equals(field)) {
					break;
				}
				System.out.println(t.text());
			} while(te.next());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * SET index file folder
	 * @param filePath
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * SET keep time
	 * @param keepTime
	 */
	public void setKeepTime(Integer keepTime) {
		this.keepTime = keepTime;
	}
	
	public void testQueryParser() {
		
		QueryParser qp = new QueryParser(Version.LUCENE_36, FIELD_LOGCONTENT, analyzer);
		Query query = null;
		try {
			// With the parser's default operator, this matches log content containing "reader" and
			// excludes any document containing "plugin".
			query = qp.parse("reader -plugin");
			IndexReader reader = getReader();
			if (reader == null) {
				return;
			}
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				TopDocs td = searcher.search(query, 1000);
				System.out.println("Size ---- : " + td.scoreDocs.length);
				for (ScoreDoc sd : td.scoreDocs) {
					System.out.println(searcher.doc(sd.doc));
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs one build by hand against a fixed Windows index folder, with keepTime left at its
	 * default.
	 */
	public static void main(String[] args) throws Exception {
		
		LuceneService ls = new LuceneService();
        ls.setFilePath("C:\\Trinity1004\\DISServer\\FullTextSearchIndex");
		ls.oneMinuteBuild();

	}

}
