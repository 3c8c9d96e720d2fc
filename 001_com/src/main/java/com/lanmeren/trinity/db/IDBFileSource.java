/*
 * Declares the access contract for the FileSource table: listing all sources or those in or
 * outside a category, reading one source by uid or name, mapping uids to names, deleting, and
 * updating the XML data column. The reads return void and hand results back through collections
 * the caller supplies.
 */
package com.lanmeren.trinity.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public interface IDBFileSource {
    public static final String TABLE_NAME = "FileSource";
    /**
     * Holds only the first three columns, which also open ALL_COLUMN_NAMES in the same order.
     */
    public static final String[] COLUMN_NAMES = new String[]{"FileSourceUID", "FileSourceName", "Description"};
    /**
     * Lists all 24 columns, from the uid, name and description through the directory, file
     * matching, count, timeout and duplicate settings to XMLData.
     */
    public static final String[] ALL_COLUMN_NAMES = new String[]{"FileSourceUID", "FileSourceName", "Description", "FileTrigger", "ReceiveDir", "TargetDir", "CompleteDir", "CorruptDir", "DuplicateDir", "ErrorDir", "FileName", "Pattern", "StartPosition", "EndPosition", "FileType", "MinFile", "MaxFile", "Timeout", "CheckDuplicate", "FilterDuplicate", "Checkrow", "ByPassZero", "FtpGet", "XMLData"};

    public void getRecords(Connection dbCon, Vector<Map<String, Object>> vtData) throws SQLException;

    public void getRecord(Connection dbCon, String _uid, Map<String, Object> _map) throws SQLException;

    public void getRecordByName(Connection dbCon, String _name, Map<String, Object> _map) throws SQLException;

    public void getRecordAllColumn(Connection dbCon, String _uid, Map<String, Object> _map) throws SQLException;

    /**
     * Unlike the other reads here, the vector comes before the category uid in the argument list.
     */
    public void getRecordsByCategory(Connection dbCon, Vector<Map<String, Object>> vtData, String _CategoryUid) throws SQLException;

    public void getRecordsWithoutCategory(Connection dbCon, Vector<Map<String, Object>> vtData) throws SQLException;

    public void getNameByUids(Connection dbCon, List<String> vtUids, Map<String, String> mapNames) throws SQLException;

    public int delete(Connection dbCon, String _uid) throws SQLException;
    
    public int updateXMLData(Connection dbCon, String _uid, String _xmlData) throws SQLException;
}
