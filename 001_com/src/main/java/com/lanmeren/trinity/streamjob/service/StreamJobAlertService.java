/*
 * Manages job alert rows, each identified by an integer logid and filterable by job, broker, alert
 * type, dismiss flag and time interval. Most methods follow one sequence: check uid formats with
 * StrUtil.checkUUID, check non-blank time strings with DateUtil.isFormatValid, and for single
 * reads and single writes confirm that the job and broker rows exist through their DAOs. Only then
 * does the method delegate to the alert DAO. Batch methods and delete-by-uid methods skip the
 * existence lookups. Conversions use the inherited helpers with IDBStreamJobAlert.COLUMN_NAMES.
 * Validation failures are thrown as RuntimeException, and only database errors surface as
 * SQLException.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamJobAlert;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.model.StreamJobAlertDTO;
import com.lanmeren.trinity.streamjob.service.model.OrderInfo;
import com.lanmeren.trinity.streamjob.util.DateUtil;
import com.lanmeren.trinity.streamjob.util.StrUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class StreamJobAlertService extends AbstractService<StreamJobAlertDTO> {
    private IDBStreamStreamJob streamStreamJob;
    private IDBStreamBroker streamBroker;
    private IDBStreamJobAlert streamJobAlert;

    public StreamJobAlertService (IDBStreamStreamJob streamStreamJob, IDBStreamBroker streamBroker, IDBStreamJobAlert streamJobAlert) {
        this.streamStreamJob = streamStreamJob;
        this.streamBroker = streamBroker;
        this.streamJobAlert = streamJobAlert;
    }

    public StreamJobAlertDTO getAlert (Connection con, Integer logid) throws SQLException {
        Map<String, Object> record = streamJobAlert.getRecord(con, logid);
        // The DAO reports a missing logid with an empty map, which becomes an exception naming the
        // logid. The logid itself is not null-checked here.
        if (record.size() < 1) {
            throw new RuntimeException("Logid doesn't exist: " + logid);
        }
        return this.convertToDTO(record);
    }

    public List<StreamJobAlertDTO> getAllAlerts (Connection con) throws SQLException {
        return this.convertToDTOs(streamJobAlert.getAllRecords(con));
    }

    public List<StreamJobAlertDTO> getAlertsByJob (Connection con, String jobuid) throws SQLException {
        // The format check precedes the existence query, so a malformed uid and an unknown job
        // produce different messages.
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid: " + jobuid);
        }

        if (streamStreamJob.getRecord(con, jobuid).size() < 1) {
            throw new RuntimeException("Job doesn't exist.");
        }

        return this.convertToDTOs(streamJobAlert.getRecordsByJob(con, jobuid));
    }
    public List<StreamJobAlertDTO> getAlertsByBroker (Connection con, String brokeruid) throws SQLException {
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
        }

        if (streamBroker.getRecord(con, brokeruid).size() < 1) {
            throw new RuntimeException("Broker doesn't exist.");
        }

        return this.convertToDTOs(streamJobAlert.getRecordsByBroker(con, brokeruid));
    }
    public List<StreamJobAlertDTO> getAlertsByJobAndBroker (Connection con, String jobuid, String brokeruid) throws SQLException {
        // Both uid formats are validated before either existence query. A bad broker uid is
        // therefore reported even when the job does not exist.
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid: " + jobuid);
        }
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
        }

        if (streamStreamJob.getRecord(con, jobuid).size() < 1) {
            throw new RuntimeException("Job doesn't exist.");
        }
        if (streamBroker.getRecord(con, brokeruid).size() < 1) {
            throw new RuntimeException("Broker doesn't exist.");
        }

        return this.convertToDTOs(streamJobAlert.getRecordsByJobAndBroker(con, jobuid, brokeruid));
    }
    public List<StreamJobAlertDTO> getAlertsByType (Connection con, String alerttype) throws SQLException {
        // The alert type is passed to the DAO unvalidated.
        return this.convertToDTOs(streamJobAlert.getRecordsByType(con, alerttype));
    }

    public Integer getCountByConditions (Connection con, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end) throws SQLException {
        // A blank start or end leaves that side of the interval open, and only non-blank bounds
        // must pass the format check. The job, broker, type and dismiss filters are forwarded
        // unvalidated.
        if (!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: " + start);
        }
        if (!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: " + end);
        }

        return streamJobAlert.getCountByConditions(con, jobuid, brokeruid, alerttype, dismiss, start, end);
    }

    public List<StreamJobAlertDTO> getAlertsByConditions (Connection con, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end) throws SQLException {
        // This applies the same validation as getCountByConditions, so a count and its matching
        // listing accept the same inputs.
        if (!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: " + start);
        }
        if (!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: " + end);
        }

        return this.convertToDTOs(streamJobAlert.getRecordsByConditions(con, jobuid, brokeruid, alerttype, dismiss, start, end));
    }

    public List<StreamJobAlertDTO> getAlertsByConditionsPaging
            (Connection con, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end, List<OrderInfo> orderList, Integer limit, Integer offset) throws SQLException {
        if (!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: " + start);
        }
        if (!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: " + end);
        }

        // The allowed sort keys are the alert columns plus jobname, brokername and categorypath.
        // Each requested key is lowercased before the lookup, so "JobName" is kept as "jobname"
        // while an unknown key such as "foo" is dropped instead of reaching the DAO.
        Set<String> columns = Arrays.stream(IDBStreamJobAlert.COLUMN_NAMES).collect(Collectors.toSet());
        columns.add("jobname");columns.add("brokername");columns.add("categorypath");
        // Entries are removed through the iterator, which edits the caller's list in place.
        // orderList must therefore be non-null and mutable, since an immutable list throws
        // UnsupportedOperationException on remove.
        Iterator<OrderInfo> orderIt = orderList.iterator();
        while (orderIt.hasNext()) {
            if (!columns.contains(orderIt.next().getOrderBy().toLowerCase())) {
                orderIt.remove();
            }
        }
        // limit and offset are passed through without range checks.
        return this.convertToDTOs(streamJobAlert.getRecordsByConditionsPaging(con, jobuid, brokeruid, alerttype, dismiss, start, end, orderList, limit, offset));
    }

    public int createAlert (Connection con, StreamJobAlertDTO dto) throws SQLException {
        // Both uid formats are checked first, then both rows must exist, so an alert can never be
        // inserted for an unknown job or broker through this path. The DAO's insert result is
        // returned as is.
        if (!StrUtil.checkUUID(dto.getJobuid())) {
            throw new RuntimeException("JobUid is invalid: " + dto.getJobuid());
        }
        if (!StrUtil.checkUUID(dto.getBrokeruid())) {
            throw new RuntimeException("BrokerUid is invalid: " + dto.getBrokeruid());
        }

        if (streamStreamJob.getRecord(con, dto.getJobuid()).size() < 1) {
            throw new RuntimeException("Job doesn't exist.");
        }
        if (streamBroker.getRecord(con, dto.getBrokeruid()).size() < 1) {
            throw new RuntimeException("Broker doesn't exist.");
        }

        return streamJobAlert.insert(con, this.convertToRecord(dto, IDBStreamJobAlert.COLUMN_NAMES));
    }
    public int batchCreate (Connection con, List<StreamJobAlertDTO> dtos) throws SQLException {
        // The batch path does no per-item uid or existence checks. Every DTO is mapped with the
        // same column list and handed to the DAO in one call.
        return streamJobAlert.batchInsert(con, this.convertToRecords(dtos, IDBStreamJobAlert.COLUMN_NAMES));
    }

    public int updateAlert (Connection con, StreamJobAlertDTO dto) throws SQLException {
        // This uses the same guards as createAlert, so an update cannot repoint an alert to an
        // unknown job or broker.
        if (!StrUtil.checkUUID(dto.getJobuid())) {
            throw new RuntimeException("JobUid is invalid: " + dto.getJobuid());
        }
        if (!StrUtil.checkUUID(dto.getBrokeruid())) {
            throw new RuntimeException("BrokerUid is invalid: " + dto.getBrokeruid());
        }

        if (streamStreamJob.getRecord(con, dto.getJobuid()).size() < 1) {
            throw new RuntimeException("Job doesn't exist.");
        }
        if (streamBroker.getRecord(con, dto.getBrokeruid()).size() < 1) {
            throw new RuntimeException("Broker doesn't exist.");
        }
        return streamJobAlert.update(con, this.convertToRecord(dto, IDBStreamJobAlert.COLUMN_NAMES));
    }
    public int batchUpdate (Connection con, List<StreamJobAlertDTO> dtos) throws SQLException {
        return streamJobAlert.batchUpdate(con, this.convertToRecords(dtos, IDBStreamJobAlert.COLUMN_NAMES));
    }

    /**
     * The logid goes to the DAO unchecked, and the DAO's count is returned.
     */
    public int removeAlert (Connection con, Integer logid) throws SQLException {
        return streamJobAlert.delete(con, logid);
    }
    public int removeAlertByJob (Connection con, String jobuid) throws SQLException {
        // Only the format is checked, with no existence lookup, so alerts remain removable even
        // after the job row is gone.
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid: " + jobuid);
        }
        return streamJobAlert.deleteByJob(con, jobuid);
    }
    public int removeAlertByBroker (Connection con, String brokeruid) throws SQLException {
        // Only the format is checked, so alerts of a broker whose row no longer exists can still
        // be removed.
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
        }
        return streamJobAlert.deleteByBroker(con, brokeruid);
    }
    public int removeAlertByJobAndBroker (Connection con, String jobuid, String brokeruid) throws SQLException {
        // Both formats must pass, but neither row has to exist.
        if (!StrUtil.checkUUID(jobuid)) {
            throw new RuntimeException("JobUid is invalid: " + jobuid);
        }
        if (!StrUtil.checkUUID(brokeruid)) {
            throw new RuntimeException("BrokerUid is invalid: " + brokeruid);
        }
        return streamJobAlert.deleteByJobAndBroker(con, jobuid, brokeruid);
    }
    public int removeAlertByTime (Connection con, String start, String end) throws SQLException {
        // At least one bound is required; for example, a blank start together with a null end is
        // rejected before any date parsing.
        if (StrUtil.isBlank(start) && StrUtil.isBlank(end)) {
            throw new RuntimeException("There should be at least one interval condition.");
        }
        if (!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: " + start);
        }
        if (!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: " + end);
        }
        return streamJobAlert.deleteByTime(con, start, end);
    }

    public int removeAlertByConditions (Connection con, String jobuid, String brokeruid, String alerttype, String dismiss, String start, String end) throws SQLException {
        // Unlike removeAlertByTime, this method requires no condition at all. When every argument
        // is blank, validation passes and the call goes straight to the DAO.
        if (!StrUtil.isBlank(start) && !DateUtil.isFormatValid(start)) {
            throw new RuntimeException("Interval start time is invalid: " + start);
        }
        if (!StrUtil.isBlank(end) && !DateUtil.isFormatValid(end)) {
            throw new RuntimeException("Interval end time is invalid: " + end);
        }
        return streamJobAlert.deleteByConditions(con, jobuid, brokeruid, alerttype, dismiss, start, end);
    }
}
