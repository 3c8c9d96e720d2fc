package com.lanmeren.trinity.lib.util.wizard.model;

public class ReaderPropertyModel {
    public String sourceDBName = "";// Related DB NAME
    public String s_filePath = "";// File Path
    public String s_fileName = "";// if not setting value(set "" or null), filename=tablename;else filename=s_fileName
    public String s_filePrefix = "";//p_PrefixFileName
    public String s_fileSuffix = "";//p_SuffixFileName
    public String s_fileEncoding = "";//p_encoding
    public String s_fileDelimiter = "";//p_delimiter

    /**
     * True when s_fileName is null, empty or only whitespace; the table name is then used as the
     * file name.
     */
    public boolean isFileNameEqTable(){return  s_fileName==null || s_fileName.trim().equals("");}
}
