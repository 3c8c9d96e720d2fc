/*
 * Declares the operations a broker client offers on top of RequestConsumer's HTTP helpers:
 * connection tests, environment, performance and log queries, job lifecycle control, job and API
 * publishing, and crawler capture lookups. Most calls take a parameter map and return the reply as
 * a String. The interface itself fixes no map keys. A broker is supplied through either setBroker
 * overload, as a string or as a BrokerDTO.
 */
package com.lanmeren.trinity.streamjob.lib;

import com.lanmeren.trinity.streamjob.db.model.BrokerDTO;
import com.lanmeren.trinity.streamjob.db.model.PublishJobDTO;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

public interface StreamBrokerConsumer extends RequestConsumer{

    String testConnection() throws Exception;

    /**
     * Variant taking the broker IP, port and a timeout as arguments.
     */
    String testConnection(String brokerIp, String brokerPort, Integer timeout) throws Exception;

    /**
     * Variant that also takes credentials and a TLS flag.
     */
    String testConnectionWithInfo(String brokerIp, String brokerPort, String username, String password, boolean enableTLS) throws Exception;

    String getEnvironment() throws Exception;

    String killJob(Map<String, Object> params) throws Exception;

    /**
     * Deprecated, so new code should not call it.
     */
    @Deprecated
    String killAll() throws Exception;

    String getLog() throws Exception;

    String loadAllXml() throws Exception;

    String getPerformance() throws Exception;

    String getAll() throws Exception;

    String getByJob(Map<String, Object> params) throws Exception;

    String getAllApi() throws IOException;

    String getByApi(Map<String, Object> params) throws IOException;

    /**
     * This getLog overload takes a parameter map, unlike the no-argument getLog above.
     */
    String getLog(Map<String, Object> params) throws Exception;

    String getLogByName(Map<String, Object> params) throws Exception;

    String getLogList(Map<String, Object> params) throws Exception;

    String getLogfromES(Map<String, Object> params) throws Exception ;

    String getLogByTaskuuid(Map<String, Object> params) throws Exception;

    String searchLogByKeyword(Map<String, Object> params) throws Exception;

    String getLogBySequence(Map<String, Object> params) throws Exception;

    String getLogListByJobuid(Map<String, Object> params) throws Exception;

    String getStatistic(Map<String, Object> params) throws Exception;

    String getPublishStatistic(Map<String, Object> params) throws Exception;

    String elapsed(Map<String, Object> params) throws Exception;

    /**
     * Lifecycle commands come in single, All and AllActive forms for start, stop, register and
     * unRegister; suspend and resume have only single and All forms.
     */
    String start(Map<String, Object> params) throws Exception;

    String startAll(Map<String, Object> params) throws Exception;

    String startAllActive(Map<String, Object> params) throws Exception;

    String stop(Map<String, Object> params) throws Exception;

    String stopAll(Map<String, Object> params) throws Exception;

    String stopAllActive(Map<String, Object> params) throws Exception;

    String register(Map<String, Object> params) throws Exception;

    String registerAll(Map<String, Object> params) throws Exception;

    String registerAllActive(Map<String, Object> params) throws Exception;

    String unRegister(Map<String, Object> params) throws Exception;

    String unRegisterAll(Map<String, Object> params) throws Exception;

    String unRegisterAllActive(Map<String, Object> params) throws Exception;

    String suspend(Map<String, Object> params) throws Exception;

    String suspendAll(Map<String, Object> params) throws Exception;

    String resume(Map<String, Object> params) throws Exception;

    String resumeAll(Map<String, Object> params) throws Exception;

    /**
     * The job calls return a boolean, while publishApi and unpublishApi return void and declare
     * IOException and SQLException.
     */
    boolean publish(PublishJobDTO job) throws Exception;

    boolean unpublish(String jobUid, String brokerUid) throws Exception;

    void publishApi(String apiUid, String brokerUid) throws IOException, SQLException;

    void unpublishApi(String apiUid, String brokerUid) throws IOException, SQLException;

    /**
     * Unlike most calls here, this returns a boolean.
     */
    boolean checkELKEnable() throws Exception;

    String getTimewheelTaskByJob(Map<String, Object> params) throws Exception;

    String listCrawlerCapture(Map<String, Object> params) throws Exception;

    String getCrawlerCaptureContent(Map<String, Object> params) throws Exception;

    String htmlExtract(Map<String, Object> params) throws Exception;

    /**
     * Two ways to set the broker: a string form that may throw, and a BrokerDTO form that declares
     * no checked exception.
     */
    void setBroker(String brokerInfo) throws Exception;

    void setBroker(BrokerDTO broker);
}
