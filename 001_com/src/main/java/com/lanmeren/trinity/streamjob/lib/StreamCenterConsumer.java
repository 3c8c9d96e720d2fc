/*
 * Declares a client for the center service on top of RequestConsumer: a connection test,
 * environment and performance queries, and ELK performance reports. Center details are supplied
 * through one of three setCenterInfo overloads.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.lanmeren.trinity.streamjob.db.model.StreamSystemInfoDTO;

import java.util.Map;

public interface StreamCenterConsumer extends RequestConsumer{

    String testConnection() throws Exception;

    String getCenterEnvironment() throws Exception;

    String getAllPerformance() throws Exception;

    String getCurrentPerformance(String brokerId) throws Exception;

    /**
     * Time bounds are passed as strings; the interface fixes no format.
     */
    String getPerformanceByTime(String startTime, String endTime, String brokerId) throws Exception;

    /**
     * ELK performance queries come in current and history forms, each per broker, per broker with
     * a job list, for all brokers, or for a broker list.
     */
    String getJobCurrentELKPerformancesByBroker(Map<String, Object> params) throws Exception;

    String getJobCurrentELKPerformancesByBrokerWithJobList(Map<String, Object> params) throws Exception;

    String getAllBrokerCurrentELKPerformances(Map<String, Object> params) throws Exception;

    String getBrokerCurrentELKPerformancesWithBrokerList(Map<String, Object> params) throws Exception;

    String getJobHistoryELKPerformancesByBroker(Map<String, Object> params) throws Exception;

    String getJobHistoryELKPerformancesByBrokerWithJobList(Map<String, Object> params) throws Exception;

    String getAllBrokerHistoryELKPerformances(Map<String, Object> params) throws Exception;

    String getBrokerHistoryELKPerformancesWithBrokerList(Map<String, Object> params) throws Exception;

    void  setCenterInfo() throws Exception;

    void setCenterInfo(String centerUid) throws Exception;

    void setCenterInfo(StreamSystemInfoDTO centerInfo) throws Exception;

}
