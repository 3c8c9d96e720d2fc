/*
 * Keeps WSInstanceDTO records through the generic AbstractManager, which pairs an external DB
 * service with an in-memory one. At startup, init fills the in-memory store from the external DB
 * if its init flag is not yet set. It then inserts or updates two records for this process, one
 * under the HTTP uuid and one under the HTTPS uuid, and marks both online. After that it upserts
 * each registered web service and tells the DIS server to reset its proxy URL. At shutdown both
 * records are marked offline. The public methods are thin wrappers over the inherited primary-key
 * and list operations.
 */
package com.lanmeren.trinity.web.management;

import com.lanmeren.trinity.WebServiceApiApplication;
import com.lanmeren.trinity.lib.api.DISConfigAPI;
import com.lanmeren.trinity.lib.api.WSServiceAPI;
import com.lanmeren.trinity.lib.util.RequestUtil;
import com.lanmeren.trinity.web.management.db.DBService;
import com.lanmeren.trinity.web.management.db.ExternalDBService;
import com.lanmeren.trinity.web.management.db.InMemoryDBService;
import com.lanmeren.trinity.web.management.model.impl.WSInstanceDTO;
import com.lanmeren.trinity.web.model.DisConfigDTO;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class InstanceManager extends AbstractManager<WSInstanceDTO> {

    @Autowired
    private ExternalDBService<WSInstanceDTO> externalDBService;

    @Autowired
    private InMemoryDBService<WSInstanceDTO> inMemoryDBService;

    @Autowired
    private DISConfigAPI disConfigAPI;

    @Autowired
    private WSServiceAPI wsServiceAPI;

    @Value("${trinity.webservice.http.uuid}")
    private String instanceUid_http;

    @Value("${trinity.webservice.https.uuid}")
    private String instanceUid_https;

    @Value("${trinity.webservice.ignite.mode}")
    private String instanceMode;

    /**
     * Defaults to an empty string when unset, so the stored cluster group is never null from this
     * property.
     */
    @Value("${trinity.webservice.ignite.group:#{''}}")
    private String group;

    private Logger log = LoggerFactory.getLogger(InstanceManager.class);

    @PostConstruct
    private void init() throws SQLException, IOException {
        // The flag is keyed by the instance cache name, so the bulk load runs only while that flag
        // is unset in the in-memory store.
        if (inMemoryDBService.needInit(DBService.INSTANCE_REF.getClass().getName())) {
            log.info("Start loading wsinstance data into in-memory DB");
            List<WSInstanceDTO> instances = externalDBService.getAll();
            // The return value of batchInsert is not checked, so the flag below is set whatever
            // the insert reports. An exception from getAll skips the flag, and the load runs again
            // on the next start.
            inMemoryDBService.batchInsert(instances);
            log.info("Wsinstance data successfully loaded");

            inMemoryDBService.setInitedFlag(DBService.INSTANCE_REF.getClass().getName());
        } else {
            log.debug("instance no need init.");
        }

        // update current instance info
        log.info("Start updating this instance's information.");
        // Looks up the record through getByPrimaryKey, using the HTTP uuid as the key.
        WSInstanceDTO self = getInstanceByUid(instanceUid_http);
        if (self == null) {
            log.info("There is no record in DB, insert a new record.");
            self = new WSInstanceDTO();

            self.setInstanceUid(instanceUid_http);
            self.setInstanceUrl(WebServiceApiApplication.getHttpUrl());
            self.setLastUpdateTime(new Date());
            // since is set only when the record is first created; the update branch keeps the
            // stored value.
            self.setSince(new Date());
            self.setMode(instanceMode);
            self.setClusterGroup(group);
            self.setStatus("online");

            // A null result counts as failure. The SQLException thrown from a @PostConstruct
            // method makes Spring fail to create this bean, which stops context startup.
            if (insertInstance(self) == null) {
                throw new SQLException("Insert this instance's information failed!");
            }
            log.info("Insert this instance's information done!");
        } else {
            self.setLastUpdateTime(new Date());
            self.setInstanceUrl(WebServiceApiApplication.getHttpUrl());
            self.setMode(instanceMode);
            self.setClusterGroup(group);
            self.setStatus("online");

            if (updateInstance(self) == null) {
                throw new SQLException("Update this instance's information failed!");
            }
            log.info("Update this instance's information done!");
        }

        // Same insert-or-update as above, for the record keyed by the HTTPS uuid and carrying the
        // HTTPS URL.
        WSInstanceDTO self_Https = getInstanceByUid(instanceUid_https);
        if (self_Https == null) {
            log.info("There is no record in DB, insert a new record.");
            self_Https = new WSInstanceDTO();

            self_Https.setInstanceUid(instanceUid_https);
            self_Https.setInstanceUrl(WebServiceApiApplication.getHttpsUrl());
            self_Https.setLastUpdateTime(new Date());
            self_Https.setSince(new Date());
            self_Https.setMode(instanceMode);
            self_Https.setClusterGroup(group);
            self_Https.setStatus("online");

            if (insertInstance(self_Https) == null) {
                throw new SQLException("Insert this instance's information failed!");
            }
            log.info("Insert this instance's information done!");
        } else {
            self_Https.setLastUpdateTime(new Date());
            self_Https.setInstanceUrl(WebServiceApiApplication.getHttpsUrl());
            self_Https.setMode(instanceMode);
            self_Https.setClusterGroup(group);
            self_Https.setStatus("online");

            if (updateInstance(self_Https) == null) {
                throw new SQLException("Update this instance's information failed!");
            }
            log.info("Update this instance's information done!");
        }

        // update ws services
        WebServiceApiApplication.gerServiceList().stream().forEach(service -> {
            try {
                wsServiceAPI.upsert(service);
            } catch (SQLException e) {
                e.printStackTrace();
                log.error("Insert or update Web Service error: " + e.getMessage());
            }
        });

        // Runs last, after both instance records are written. Its failures are only logged and do
        // not affect startup.
        noticeDISServerResetURL();
    }

    @PreDestroy
    private void shutdown() throws SQLException {
        // update current instance info
        log.info("Update this instance's status to offline");
        WSInstanceDTO self = getInstanceByUid(instanceUid_http);
        if (self != null) {
            self.setStatus("offline");
            self.setLastUpdateTime(new Date());
            if (updateInstance(self) != null) {
                log.info("Update this instance's status to offline done!");

                WSInstanceDTO self_https = getInstanceByUid(instanceUid_https);
                if (self_https != null) {
                    self_https.setStatus("offline");
                    self_https.setLastUpdateTime(new Date());
                    if (updateInstance(self_https) != null) {
                        log.info("Update this instance's status to offline done!");
                    } else {
                        throw new SQLException("Update this instance's status to offline failed!");
                    }
                } else {
                    throw new SQLException("Can not find this instance's information in DB!");
                }
            } else {
                throw new SQLException("Update this instance's status to offline failed!");
            }
        } else {
            throw new SQLException("Can not find this instance's information in DB!");
        }
    }

    @Override
    protected ExternalDBService<WSInstanceDTO> getExternalDBService() {
        return externalDBService;
    }

    @Override
    protected InMemoryDBService<WSInstanceDTO> getInMemoryDBService() {
        return inMemoryDBService;
    }

    @Override
    protected String getDTOName() {
        return "instance";
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    /**
     * Returns one URL per stored record, including offline ones and both the HTTP and HTTPS record
     * of each process.
     */
    public List<String> getAllInstanceUrls() {
        List<String> urls = new ArrayList<>();
        List<WSInstanceDTO> instances = getAllInstances();
        for (WSInstanceDTO instance : instances) {
            urls.add(instance.getInstanceUrl());
        }

        return urls;
    }
    
    @Async
    public void notifyInstances(String insertOrUpdateOrDelete, Object entity) {
    }

    public WSInstanceDTO getInstanceByUid(String instanceUid) {
        return getByPrimaryKey(instanceUid);
    }

    public List<WSInstanceDTO> getAllInstances() {
        return getAll();
    }

    public WSInstanceDTO insertInstance(WSInstanceDTO wsInstanceDTO) {
        return insert(wsInstanceDTO);
    }

    public WSInstanceDTO updateInstance(WSInstanceDTO wsInstanceDTO) {
        return update(wsInstanceDTO);
    }

    public boolean deleteInstance(String instanceUid) {
        return deleteByPrimaryKey(instanceUid);
    }

    /**
     * With async processing enabled, this runs on Spring's executor, so the caller gets no result.
     * A null update is only logged.
     */
    @Async
    public void asyncUpdateInstance(WSInstanceDTO wsInstanceDTO) {
        if (updateInstance(wsInstanceDTO) == null) {
            log.warn("asyncUpdateInstance failed, instance : " + wsInstanceDTO);
        }
    }

    private void noticeDISServerResetURL() {
        try {
            List<DisConfigDTO> disConfigs = disConfigAPI.getDisConfigByModule("server");

            String ip = "";
            String httpPort = "";
            String httpsPort = "";
            for (int i = 0; i < disConfigs.size(); i++) {
                switch (disConfigs.get(i).getConfigname()) {
                    case "serverIP":
                        ip = disConfigs.get(i).getValue();
                        break;
                    case "serverHttpPort":
                        httpPort = disConfigs.get(i).getValue();
                        break;
                    case "serverHttpsPort":
                        httpsPort = disConfigs.get(i).getValue();
                        break;
                    default:
                        break;
                }
            }

            // The inner catch lets a failed HTTP call still be followed by the HTTPS call. In both
            // calls the response body is ignored.
            try {
                RequestUtil.REST_TEMPLATE.exchange(
                    RequestEntity.get(URI.create("http://" + ip + ":" + httpPort + "/RESET_PROXY_URL"))
                        .accept(MediaType.TEXT_HTML).header("Referer", "WebServiceAPI").build(),
                    String.class);
            } catch (Exception e) {
                log.warn(e.getMessage());
            }

            // Failures here, and in reading the configs, reach the outer catch and are only logged
            // as warnings.
            RequestUtil.REST_TEMPLATE.exchange(
                RequestEntity.get(URI.create("https://" + ip + ":" + httpsPort + "/RESET_PROXY_URL"))
                    .accept(MediaType.TEXT_HTML).header("Referer", "WebServiceAPI").build(),
                String.class);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }
}
