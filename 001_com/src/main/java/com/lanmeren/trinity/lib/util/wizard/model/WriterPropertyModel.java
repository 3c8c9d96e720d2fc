package com.lanmeren.trinity.lib.util.wizard.model;

/**
 * Plain holder for writer options. Every String field starts as "" rather than null, and only
 * drop-and-create and vartext start as true.
 */
public class WriterPropertyModel {
    public String t_conDBType = "";
    public String targetDBName = "";
    public String t_prefixTBName = "";
    public String t_suffixTBName = "";

    //Other common options
    public boolean t_dropAndCreate = true;//Common Check : Drop and Create Table
    public boolean t_delete = false;//Common Check : If not selected t_dropAndCreate , Then check in delete table rows.
    //extra params
    public boolean t_checkNetezza = false;//column_caseinsensitive
    public String t_checkPoint = "";//checkPoint
    public boolean t_checkQuoteName = false;//column_quote

    public String t_dateFormat = ""; //DateFormat
    public String t_dateTimeFormat = "";//datetimeformat
    public String t_characterSet = "";//characterSet

    //In file,these params are necessary
    public String t_filePath = "";//file path
    public String t_fileName = "";//file name
    public String t_filePrefix = "";
    public String t_fileSuffix = "";
    public String t_fileEncoding = "";//Encoding

    public String t_fileDelimiter = "";//Delimiter
    public boolean t_fileQuote = false;//quote
    public boolean t_fileTitle = false;//column
    public String t_dbEncoding = "";//dbEncoding

    public String t_dbProgram = "";//program
    public String t_dbSessions = "";//Sessions
    public boolean t_multiset = false;//multiset 

    public boolean t_nostop = false;//no stop writer
    public boolean t_vartext = true;//vartext writer
    public boolean t_uniquePrimaryIndex = false;

    // GPFDIST options
    public String t_gpfdist_ip = "";
    public String t_gpfdist_path = "";
    /**
     * The port is kept as text, like the other GPFDIST settings.
     */
    public String t_gpfdist_port = "";
    public boolean t_run_gpfdist = false;

    /**
     * True when t_fileName is null, empty or only whitespace, so callers can treat all three cases
     * alike.
     */
    public boolean isFileNameEqTable(){return t_fileName==null || t_fileName.trim().equals("");}
}
