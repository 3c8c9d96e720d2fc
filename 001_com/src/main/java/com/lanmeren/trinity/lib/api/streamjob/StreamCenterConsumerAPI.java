/*
 * Exposes the stream center's status and ELK performance queries as service methods that each
 * borrow a StreamCenterConsumer from StreamCenterConsumerPool, hand it a fresh database
 * connection, call setCenterInfo, and then delegate one query to it. Several methods first build a
 * request map from database lookups through the job, status and broker services, keyed by
 * "brokeruid", "jobuids", "brokeruids", "interval", "startDate" and "endDate". Every method gives
 * the consumer back in a finally block. Runtime failures are rethrown as JCSRuntimeException
 * carrying only the message, while checked ones are wrapped whole.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.lib.StreamCenterConsumer;
import com.lanmeren.trinity.streamjob.lib.StreamCenterConsumerPool;
import com.lanmeren.trinity.streamjob.service.StreamBrokerService;
import com.lanmeren.trinity.streamjob.service.StreamJobStatusService;
import com.lanmeren.trinity.streamjob.service.StreamStreamJobService;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamCenterConsumerAPI extends AbstractAPI<Object> {
    
    /**
     * Used only by getJobCurrentELKPerformancesByBroker, to learn which jobs are activated.
     */
    @Autowired
    private StreamStreamJobService jobService;
    
    /**
     * Used only by getAllBrokerCurrentELKPerformances, to list brokers and their activate flag.
     */
    @Autowired
    private StreamBrokerService brokerService;
    
    /**
     * Supplies the per-broker job status rows that both current-performance job methods filter on.
     */
    @Autowired
    private StreamJobStatusService statusService;
    
    /**
     * Returns true when the consumer's test call gives anything non-null, and false on an
     * IOException; any other failure is rethrown rather than reported as false. The IOException
     * catch must stay ahead of the generic Exception catch, or it would be unreachable and the
     * class would not compile.
     */
    public boolean testConnection(){
		// Declared outside the try so the finally block can reach it; it stays null if
		// getConnection or getConsumer fails, and that null is what returnConsumer then receives.
		StreamCenterConsumer consumer = null;
		// Try-with-resources closes this connection before the catch and finally blocks run, so
		// the consumer still refers to a closed connection by the time it goes back to the pool.
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			// Every method in this class calls setConnection and then setCenterInfo in this order;
			// keep the same order when adding methods, since setCenterInfo runs only after the
			// connection is set.
			consumer.setCenterInfo();
			return consumer.testConnection() != null;
		} catch (IOException ie) {
			return false;
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    public String getCenterEnvironment(){
		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
			return consumer.getCenterEnvironment();
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    public String getAllPerformance(){
		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
			return consumer.getAllPerformance();
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    public String getCurrentPerformance(String brokeruid){
        // The brokeruid check runs before any connection or consumer is taken, and its
        // JCSRuntimeException is thrown outside the try, so it reaches the caller without being
        // rewrapped.
        if (!StrUtil.checkUUID(brokeruid)) {
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		}

		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
			return consumer.getCurrentPerformance(brokeruid);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    /**
     * startTime and endTime are passed to the consumer unchecked; only brokeruid is validated
     * here.
     */
    public String getPerformanceByTime(String brokeruid, String startTime, String endTime){
        if (!StrUtil.checkUUID(brokeruid)) {
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		}

		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
			return consumer.getPerformanceByTime(brokeruid, startTime, endTime);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    public String getJobCurrentELKPerformancesByBroker(String brokeruid){
        if (!StrUtil.checkUUID(brokeruid)) {
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		}

		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
            // Collects the uids of activated jobs into a set so each status row can be tested in
            // constant time.
            Set<String> activeUids = jobService.getJobActivated(con).stream().map(j -> j.getJobuid()).collect(Collectors.toSet());
            // Keeps only jobs on this broker whose status is "R" and whose uid is activated, in
            // the order the status service returns them. Example: rows A=R, B=S, C=R with
            // activated {A, B} give jobuids [A]; if nothing matches, an empty list is still sent.
            List<String> jobList = statusService.getJobStatusByBroker(con, brokeruid).stream()
                                    .filter(j -> "R".equals(j.getStatus()))
                                    .map(j -> j.getJobuid())
                                    .filter(u -> activeUids.contains(u))
                                    .collect(Collectors.toList());
            Map<String, Object> data = new HashMap<>();
            data.put("brokeruid", brokeruid);
            data.put("jobuids", jobList);
			// Both broker-scoped current-performance methods end in this same consumer call and
			// differ only in how the job list is formed.
			return consumer.getJobCurrentELKPerformancesByBrokerWithJobList(data);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    public String getJobCurrentELKPerformancesByBrokerWithJobList(String brokeruid, List<String> jobuids){
        if (!StrUtil.checkUUID(brokeruid)) {
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		}

		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
            // The caller's jobuids take the place of the activated-job lookup. Duplicates collapse
            // in the set, and a null list throws NullPointerException, which the runtime catch
            // turns into a JCSRuntimeException.
            Set<String> activeuids = new HashSet<>(jobuids);
            // Result order follows the status rows, not the caller's list, and uids that are not
            // running on this broker are dropped. Example: jobuids [C, A, X] with running rows A
            // and C gives [A, C].
            List<String> jobList = statusService.getJobStatusByBroker(con, brokeruid).stream()
                                    .filter(j -> "R".equals(j.getStatus()))
                                    .map(j -> j.getJobuid())
                                    .filter(jobuid -> activeuids.contains(jobuid))
                                    .collect(Collectors.toList());
            Map<String, Object> data = new HashMap<>();
            data.put("brokeruid", brokeruid);
            data.put("jobuids", jobList);
			return consumer.getJobCurrentELKPerformancesByBrokerWithJobList(data);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    public String getAllBrokerCurrentELKPerformances(){
		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
            // Only brokers whose activate value equals the string "1" are sent; any other value,
            // null included, leaves the broker out.
            List<String> brokeruids = brokerService.getAllBroker(con).stream()
                                    .filter(b -> "1".equals(b.getActivate()))
                                    .map(b -> b.getBrokeruid())
                                    .collect(Collectors.toList());
            Map<String, Object> data = new HashMap<>();
            data.put("brokeruids", brokeruids);
			// This is the same consumer call as in getBrokerCurrentELKPerformancesWithBrokerList,
			// so the two methods differ only in where the broker list comes from.
			return consumer.getBrokerCurrentELKPerformancesWithBrokerList(data);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    /**
     * Passes the caller's broker list through as is, with no uid check and no activation filter,
     * unlike getAllBrokerCurrentELKPerformances.
     */
    public String getBrokerCurrentELKPerformancesWithBrokerList(List<String> brokeruids){
		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
            Map<String, Object> data = new HashMap<>();
            data.put("brokeruids", brokeruids);
			return consumer.getBrokerCurrentELKPerformancesWithBrokerList(data);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    public String getJobHistoryELKPerformancesByBroker(String brokeruid, String interval, String startDate, String endDate){
        if (!StrUtil.checkUUID(brokeruid)) {
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		}

		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
            // interval, startDate and endDate go into the map unchecked, as the strings the caller
            // gave.
            Map<String, Object> data = new HashMap<>();
            data.put("brokeruid", brokeruid);
            data.put("interval", interval);
            data.put("startDate", startDate);
            data.put("endDate", endDate);
			return consumer.getJobHistoryELKPerformancesByBroker(data);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }

    /**
     * Unlike the current-performance variant, jobuids here is not intersected with running or
     * activated jobs.
     */
    public String getJobHistoryELKPerformancesByBrokerWithJobList(List<String> jobuids, String brokeruid, String interval, String startDate, String endDate){
        if (!StrUtil.checkUUID(brokeruid)) {
			throw new JCSRuntimeException("Invalid brokeruid: " + brokeruid);
		}

		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
            Map<String, Object> data = new HashMap<>();
            // The list is put into the map unchanged, including any duplicates or a null value.
            data.put("jobuids", jobuids);
            data.put("brokeruid", brokeruid);
            data.put("interval", interval);
            data.put("startDate", startDate);
            data.put("endDate", endDate);
			return consumer.getJobHistoryELKPerformancesByBrokerWithJobList(data);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    /**
     * Takes no broker uid, so no check runs before the consumer is borrowed, and the three range
     * values pass through unchecked.
     */
    public String getAllBrokerHistoryELKPerformances(String interval, String startDate, String endDate){
		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
            Map<String, Object> data = new HashMap<>();
            data.put("interval", interval);
            data.put("startDate", startDate);
            data.put("endDate", endDate);
			return consumer.getAllBrokerHistoryELKPerformances(data);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
    /**
     * The broker uids here are neither validated nor filtered by activation before reaching the
     * consumer.
     */
    public String getBrokerHistoryELKPerformancesWithBrokerList(List<String> brokeruids, String interval, String startDate, String endDate){
		StreamCenterConsumer consumer = null;
		try (Connection con = getConnection()) {
			consumer = StreamCenterConsumerPool.getConsumer();
			consumer.setConnection(con);
			consumer.setCenterInfo();
            Map<String, Object> data = new HashMap<>();
            data.put("brokeruids", brokeruids);
            data.put("interval", interval);
            data.put("startDate", startDate);
            data.put("endDate", endDate);
			return consumer.getBrokerHistoryELKPerformancesWithBrokerList(data);
        } catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
			throw new JCSRuntimeException(e);
		} finally {
			StreamCenterConsumerPool.returnConsumer(consumer);
		}
    }
    
}
