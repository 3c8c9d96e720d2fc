/*
 * Answers license questions by passing the raw checks and limits to ILicenseUtil and comparing
 * those limits with row counts from the job and broker tables. A limit of -1 counts as unlimited,
 * so each capped check then returns false without querying any counts. Jobs are counted over all
 * records, brokers only over activated ones.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.IDBStreamBroker;
import com.lanmeren.trinity.streamjob.db.IDBStreamStreamJob;
import com.lanmeren.trinity.streamjob.db.ILicenseUtil;

import java.sql.Connection;

public class StreamLicenseCheckService {

    private ILicenseUtil licenseUtil;
    private IDBStreamStreamJob dbStreamJob;
    private IDBStreamBroker dbStreamBroker;

    public StreamLicenseCheckService(ILicenseUtil licenseUtil, IDBStreamStreamJob dbStreamJob, IDBStreamBroker dbStreamBroker) {
        this.licenseUtil = licenseUtil;
        this.dbStreamJob = dbStreamJob;
        this.dbStreamBroker = dbStreamBroker;
    }

    public boolean validateStreamLicense(Connection con) throws Exception {
        return licenseUtil.validateStreamLicense(con);
    }

    public boolean validateClusterLicense(Connection con) throws Exception {
        return licenseUtil.validateClusterLicense(con);
    }

    public int getJobLicenseCount(Connection con) throws Exception {
        return licenseUtil.getJobLicenseCount(con);
    }

    public int getBrokerLicenseCount(Connection con) throws Exception {
        return licenseUtil.getBrokerLicenseCount(con);
    }

    /**
     * This asks whether the limit is already reached. With a limit of 10, 10 stored jobs return
     * true and 9 return false.
     */
    public boolean isJobCountCapped(Connection con) throws Exception {
        int licenseCount = licenseUtil.getJobLicenseCount(con);
        if(licenseCount == -1) return false;
        int dbCount = dbStreamJob.getRecordsCount(con);
        return dbCount >= licenseCount;
    }

    public boolean isBrokerCountCapped(Connection con) throws Exception {
        int licenseCount = licenseUtil.getBrokerLicenseCount(con);
        if(licenseCount == -1) return false;
        int dbCount = dbStreamBroker.getActivatedRecordsCount(con);
        return dbCount >= licenseCount;
    }

    /**
     * This asks whether adding count more would go past the limit, so landing exactly on it is
     * allowed. With a limit of 10 and 8 stored, a count of 2 gives 10 > 10, which is false, while
     * a count of 3 gives true.
     */
    public boolean isJobCountCappedWithCount(Connection con, int count) throws Exception {
        int licenseCount = licenseUtil.getJobLicenseCount(con);
        if(licenseCount == -1) return false;
        int dbCount = dbStreamJob.getRecordsCount(con);
        return dbCount + count > licenseCount;
    }

    /**
     * Broker version of the check above, counting only activated brokers against the broker limit.
     */
    public boolean isBrokerCountCappedWithCount(Connection con, int count) throws Exception {
        int licenseCount = licenseUtil.getBrokerLicenseCount(con);
        if(licenseCount == -1) return false;
        int dbCount = dbStreamBroker.getActivatedRecordsCount(con);
        return dbCount + count > licenseCount;
    }
}
