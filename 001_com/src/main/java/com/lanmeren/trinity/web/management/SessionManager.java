/*
 * Keeps WSSessionDTO records through AbstractManager, with the same one-time bulk load of the
 * in-memory store as the other managers. Session updates can go into in-memory temp data. That
 * data is merged into the external DB on a fixed-delay schedule, when needRunSchedule allows it,
 * and again when the bean is destroyed. init also reads the expiry in seconds from ConfigManager,
 * and isSessionExpired uses it. A session lookup by user, IP, client, application and user agent
 * returns the most recently accessed match.
 */
package com.lanmeren.trinity.web.management;

import com.lanmeren.trinity.web.management.db.DBService;
import com.lanmeren.trinity.web.management.db.ExternalDBService;
import com.lanmeren.trinity.web.management.db.InMemoryDBService;
import com.lanmeren.trinity.web.management.db.impl.InMemoryDBServiceNoopImpl;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class SessionManager extends AbstractManager<WSSessionDTO> {

    /**
     * In seconds, and set in init. Zero or a negative value means sessions never expire.
     */
    private long sessionExpireTime;

    @Autowired
    private ExternalDBService<WSSessionDTO> externalDBService;

    @Autowired
    private InMemoryDBService<WSSessionDTO> inMemoryDBService;

    @Autowired
    private ConfigManager configManager;

    private Logger log = LoggerFactory.getLogger(SessionManager.class);

    @PostConstruct
    private void init() throws SQLException {
        if (inMemoryDBService.needInit(DBService.SESSION_REF.getClass().getName())) {
            log.info("Start loading wssession data into in-memory DB");
            List<WSSessionDTO> sessions = externalDBService.getAll();
            // Only the success message depends on batchInsert; the init flag below is set either
            // way.
            if (inMemoryDBService.batchInsert(sessions)) {
                log.info("Wssession data successfully loaded");
            }

            inMemoryDBService.setInitedFlag(DBService.SESSION_REF.getClass().getName());
        } else {
            log.debug("session no need init.");
        }

        sessionExpireTime = Long.valueOf(configManager.getSessionExpireTime());
        log.debug("Set session expire time : {} in seconds (if less than or equal to 0, means session will never expire).", sessionExpireTime);
    }

    @PreDestroy
    private void destroy() {
        log.info("Do merge all temp data to external DB.");
        mergeAllSessionTempData();
    }

    /**
     * The delay in milliseconds is the configured rate in seconds times 1000. For example, a rate
     * of 30 gives 30000 ms before the first run and between the end of one run and the start of
     * the next.
     */
    @Scheduled(fixedDelayString = "#{@configManager.dataSynchronizeRate * 1000l}",
               initialDelayString = "#{@configManager.dataSynchronizeRate * 1000l}")
    private void scheduledMergeTempData() {
        // needRunSchedule decides whether this node runs the merge in this cycle, so the merge can
        // be skipped on some nodes.
        if (getInMemoryDBService().needRunSchedule()) {
            log.debug("Run merge all session temp data!");
            mergeAllSessionTempData();
        } else {
            log.debug("No need to run merge all session temp data!");
        }
    }

    @Override
    protected ExternalDBService<WSSessionDTO> getExternalDBService() {
        return externalDBService;
    }

    @Override
    protected InMemoryDBService<WSSessionDTO> getInMemoryDBService() {
        return inMemoryDBService;
    }

    @Override
    protected String getDTOName() {
        return "session";
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * When the temp-data update returns null, the session is written through the normal update
     * path instead. The warning is skipped for the no-op in-memory service.
     */
    public WSSessionDTO updateSessionAsTempData(WSSessionDTO wsSessionDTO) {
        if (updateAsTempData(wsSessionDTO) == null) {
            if (!(getInMemoryDBService() instanceof InMemoryDBServiceNoopImpl)) {
                log.warn("UpdateSessionAsTempData failed, try updating to external-DB, session : " + wsSessionDTO);
            }
            return updateSession(wsSessionDTO);
        }

        return wsSessionDTO;
    }

    private void mergeAllSessionTempData() {
        mergeAllTempData();
    }

    /**
     * For example, with an expiry of 1800 s and a last access 1900 s ago, 1900 is not below 1800,
     * so the session is expired. Exactly 1800 s also counts as expired, because milliseconds are
     * truncated by the integer division.
     */
    public boolean isSessionExpired(WSSessionDTO session) {
        if (sessionExpireTime <= 0) {
            return false;
        }

        long diffSeconds = (System.currentTimeMillis() - session.getLastAccess().getTime()) / 1000;
        if (diffSeconds < Long.valueOf(sessionExpireTime)) {
            return false;
        }
        return true;
    }

    /**
     * userId is bound as a query parameter, while the other four values are placed inside quoted
     * literals after escapeSqlLiteral. Rows come back newest first by lastaccess, and only the
     * first is returned, or null when nothing matches.
     */
    public WSSessionDTO getSessionByUFCAU(String userId, String fromIp, String clientUid, String application,
            String userAgent) {
        WSSessionDTO result = null;
        String whereClause = "WHERE userid= ? AND fromip='" + escapeSqlLiteral(fromIp) + "' AND clientuid='"
                + escapeSqlLiteral(clientUid) + "' AND " + "application='" + escapeSqlLiteral(application)
                + "' AND useragent='" + escapeSqlLiteral(userAgent) + "' ORDER BY lastaccess DESC";
        List<WSSessionDTO> results = getByWhereClause(whereClause, userId);
        if (results != null && results.size() > 0) {
            result = results.get(0);
        }

        return result;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal; null stays null.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public WSSessionDTO getSessionByUid(String sessionUid) {
        return getByPrimaryKey(sessionUid);
    }

    public WSSessionDTO insertSession(WSSessionDTO wsSessionDTO) {
        // Always assigns a new random uid, replacing any uid the caller set, before the insert.
        wsSessionDTO.setSessionUid(UUID.randomUUID().toString());
        return insert(wsSessionDTO);
    }

    public WSSessionDTO updateSession(WSSessionDTO wsSessionDTO) {
        return update(wsSessionDTO);
    }

    public boolean deleteSession(String sessionUid) {
        return deleteByPrimaryKey(sessionUid);
    }

}
