/*
 * Reads, inserts and deletes file receive log rows through the injected IDBFileReceiveLog,
 * converting rows to FileReceiveLogDTO objects and back with the inherited converters. Lookups and
 * deletions can select by log id, file name, receive path, a time interval or a mix of these. The
 * time-based and combined methods check each non-blank interval bound with DateUtil.isFormatValid
 * before querying, and a blank bound is passed on as an open end. Single-field methods reject only
 * a null argument with a RuntimeException.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBFileReceiveLog;
import com.lanmeren.trinity.streamjob.db.model.FileReceiveLogDTO;
import com.lanmeren.trinity.streamjob.util.DateUtil;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class FileReceiveLogService extends AbstractService<FileReceiveLogDTO> {

    private IDBFileReceiveLog fileReceiveLog;

    public FileReceiveLogService(IDBFileReceiveLog fileReceiveLog) {
        this.fileReceiveLog = fileReceiveLog;
    }

    /**
     * There is no existence check here; whatever row getRecord returns is converted as it is.
     */
    public FileReceiveLogDTO getLog(Connection con, Integer logid) throws SQLException {
        return convertToDTO(fileReceiveLog.getRecord(con, logid));
    }

    public List<FileReceiveLogDTO> getAll(Connection con) throws SQLException {
        return convertToDTOs(fileReceiveLog.getAllRecords(con));
    }

    public List<FileReceiveLogDTO> getByFileName(Connection con, String filename) throws SQLException {
        // Only null is rejected, so an empty string still reaches the query despite the message.
        if (filename == null) {
            throw new RuntimeException("File name can't be empty.");
        }

        // a '%' in the name means a pattern match
        if (filename.contains("%")) {
            // For example, "report%" takes this pattern lookup, while "report.csv" falls through
            // to the exact-name lookup below.
            return convertToDTOs(fileReceiveLog.getRecordsLikeFileName(con, filename));
        }

        return convertToDTOs(fileReceiveLog.getRecordsByFileName(con, filename));
    }

    public List<FileReceiveLogDTO> getByPath(Connection con, String receivepath) throws SQLException {
        if (receivepath == null) {
            throw new RuntimeException("Receive path can't be empty.");
        }

        return convertToDTOs(fileReceiveLog.getRecordsByPath(con, receivepath));
    }

    /**
     * Unlike getByConditions, from and to are not format-checked and go to the query unchanged.
     */
    public List<FileReceiveLogDTO> getByTime(Connection con, String from, String to) throws SQLException {
        return convertToDTOs(fileReceiveLog.getRecordsByTime(con, from, to));
    }

    public List<FileReceiveLogDTO> getByConditions(Connection con, String filename, 
                                                   String receivepath, String start, String end) throws SQLException{

        // A blank bound skips the check, so the interval may be open at either end or both;
        // filename and receivepath are passed on unchecked and may be null.
        if (!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: " + start);
        }

        if (!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: " + end);
        }

        return convertToDTOs(fileReceiveLog.getRecordsByConditions(con, filename, receivepath, start, end));
    }

    public int create(Connection con, FileReceiveLogDTO dto) throws SQLException {
        // The record is built from the columns listed in COLUMNS_NAME, and the insert's return
        // value is passed back to the caller.
        return fileReceiveLog.insert(con, convertToRecord(dto, IDBFileReceiveLog.COLUMNS_NAME));
    }

    public int remove(Connection con, Integer logid) throws SQLException {
        if (logid == null) {
            throw new RuntimeException("Logid can't be empty.");
        }

        return fileReceiveLog.delete(con, logid);
    }

    public int removeByFileName(Connection con, String filename) throws SQLException {
        if (filename == null) {
            throw new RuntimeException("File name can't be empty.");
        }

        return fileReceiveLog.deleteByFileName(con, filename);
    }

    public int removeByPath(Connection con, String receivepath) throws SQLException {
        if (receivepath == null) {
            throw new RuntimeException("Receive path can't be empty.");
        }

        return fileReceiveLog.deleteByPath(con, receivepath);
    }

    public int removeByTime(Connection con, String start, String end) throws SQLException {
        // At least one bound is required, so this method never issues a time delete with no
        // interval at all.
        if (StrUtil.isBlank(start) && StrUtil.isBlank(end)) {
            throw new RuntimeException("There should be at least one interval condition.");
        }

        if (!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: " + start);
        }

        if (!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: " + end);
        }

        return fileReceiveLog.deleteByTime(con, start, end);
    }

    public int removeByConditions(Connection con, String filename, 
                                        String receivepath, String start, String end) throws SQLException {

        // Unlike removeByTime, no condition is required here, so what a call with every argument
        // blank deletes is decided by deleteByConditions.
        if (!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: " + start);
        }

        if (!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: " + end);
        }

        return fileReceiveLog.deleteByConditions(con, filename, receivepath, start, end);
    }
    
}
