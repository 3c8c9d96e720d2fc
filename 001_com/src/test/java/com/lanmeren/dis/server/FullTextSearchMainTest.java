/*
 * Writes a tasksteplog row with a random uid and a gzip-compressed output log holding a word
 * unique to this run, then starts the fulltextsearch module from its jar. While that uid is still
 * in fulltextsearchqueue it waits, for up to 150 seconds, which leaves room for more than one run
 * of the one-minute schedule. It then opens the FullTextSearchIndex folder of the home with Lucene
 * 3.6 and expects exactly one hit for the word, carrying that uid. Last it stops the module with
 * -stop and waits for the process to end.
 */
package com.lanmeren.dis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

import com.lanmeren.dis.DisHome;
import com.lanmeren.trinity.TestDatabase;

/**
 * FullTextSearchMain indexes the step output logs that the repository queues, on its one-minute
 * Quartz schedule, into the index that the search service reads.
 */
class FullTextSearchMainTest {

	@Test
	void indexesQueuedStepLogsForSearch() throws Exception {
		DisHome home = new DisHome();
		String uid = UUID.randomUUID().toString();
		// Eight characters of the uid make the word unique, so it can match only this run's log in
		// an index that may already hold others.
		String word = "zebra" + uid.substring(0, 8);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		// Closing the gzip stream, here through try-with-resources, writes its trailer before
		// toByteArray is called; without the close the stored bytes would be incomplete.
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(("step output mentions " + word + "\n").getBytes("UTF-8"));
		}
		try (Connection c = TestDatabase.connect()) {
			PreparedStatement ps = c.prepareStatement("INSERT INTO tasksteplog (tasksteploguid, taskuid, runningcount, jobuid,"
					+ " stepuid, stepseq, startdate, starttime, enddate, endtime) VALUES (?, ?, 1, ?, ?, 1, 20240102, 101500, 20240102, 101600)");
			ps.setString(1, uid);
			ps.setString(2, UUID.randomUUID().toString());
			ps.setString(3, UUID.randomUUID().toString());
			ps.setString(4, UUID.randomUUID().toString());
			ps.executeUpdate();
			ps = c.prepareStatement("INSERT INTO taskstepoutputlog (tasksteploguid, logcontent) VALUES (?, ?)");
			ps.setString(1, uid);
			ps.setBytes(2, gz.toByteArray());
			ps.executeUpdate();
		}
		Process server = home.start("lib/service/fulltextsearch.jar", "-start");
		try {
			long end = System.currentTimeMillis() + 150000;
			// The loop ends once the uid is no longer queued or the time is up; the assert after
			// it tells the two apart.
			while (queued(uid) && System.currentTimeMillis() < end) {
				Thread.sleep(1000);
			}
			assertTrue(!queued(uid), "the log was not indexed");
			try (IndexReader reader = IndexReader.open(FSDirectory.open(home.dir.resolve("FullTextSearchIndex").toFile()))) {
				QueryParser qp = new QueryParser(Version.LUCENE_36, "logcontent", new StandardAnalyzer(Version.LUCENE_36));
				TopDocs td = new IndexSearcher(reader).search(qp.parse(word), 10);
				// One hit proves the word was indexed once, and the stored tasksteploguid field
				// ties that hit back to the row inserted above.
				assertEquals(1, td.totalHits);
				assertEquals(uid, reader.document(td.scoreDocs[0].doc).get("tasksteploguid"));
			}
			home.run("lib/service/fulltextsearch.jar", "-stop");
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		} finally {
			server.destroyForcibly();
		}
	}

	/**
	 * True while a queue row for the uid exists; each call opens its own connection, once a second
	 * during the wait.
	 */
	static boolean queued(String uid) throws Exception {
		try (Connection c = TestDatabase.connect();
				PreparedStatement ps = c.prepareStatement("SELECT 1 FROM fulltextsearchqueue WHERE tasksteploguid = ?")) {
			ps.setString(1, uid);
			ResultSet rs = ps.executeQuery();
			return rs.next();
		}
	}
}
