/*
 * Builds, starts and returns the application's single Ignite node as a Spring bean, and the class
 * is registered only when the ignite mode property is not 'none'. ignite() takes a standalone or
 * cluster configuration and adds the shared communication, checkpoint, work-directory and event
 * settings. It then sets JVM system properties and starts the node. Once the node is stored in the
 * field, initCache creates the init-flag cache and four DTO caches, named after the DBService
 * reference classes. The managers later use these cache names for their needInit and setInitedFlag
 * checks.
 */
package com.lanmeren.trinity.web.management;

import com.lanmeren.trinity.web.management.db.DBService;
import com.lanmeren.trinity.web.management.model.impl.WSClientDTO;
import com.lanmeren.trinity.web.management.model.impl.WSConfigDTO;
import com.lanmeren.trinity.web.management.model.impl.WSInstanceDTO;
import com.lanmeren.trinity.web.management.model.impl.WSSessionDTO;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.cache.expiry.Duration;
import javax.cache.expiry.ModifiedExpiryPolicy;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteException;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheRebalanceMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.EventType;
import org.apache.ignite.logger.slf4j.Slf4jLogger;
import org.apache.ignite.spi.checkpoint.cache.CacheCheckpointSpi;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Compared case-insensitively, so 'NONE' or 'None' also leave the whole class, and with it the
 * Ignite bean, out of the context.
 */
@ConditionalOnExpression("!'none'.equalsIgnoreCase('${trinity.webservice.ignite.mode}')")
@Configuration
public class IgniteConfig {

    @Value("${trinity.webservice.http.uuid}")
    private String uuid;

    @Value("${trinity.webservice.ignite.mode}")
    private String mode;

    /**
     * The #{null} default makes an unset property arrive as null rather than failing property
     * resolution; the same applies to the fields below.
     */
    @Value("${trinity.webservice.ignite.host:#{null}}")
    private String host;

    @Value("${trinity.webservice.ignite.port:#{null}}")
    private Integer port;

    @Value("${trinity.webservice.ignite.group:#{null}}")
    private String group;

    /**
     * A comma- or semicolon-separated list of discovery addresses, parsed by getClusterMembers and
     * used only in cluster mode.
     */
    @Value("${trinity.webservice.ignite.members:#{null}}")
    private String memberString;

    @Value("${trinity.webservice.ignite.rebalance.pool.size:#{null}}")
    private Integer rebalanceThreadPoolSize;

    /**
     * The name of the cache that holds the per-cache "already loaded" flags, which initCache
     * creates without an expiry policy.
     */
    public static final String MAP_INIT_FLAG = "initFlag";

    private Logger log = LoggerFactory.getLogger(IgniteConfig.class);

    /**
     * Assigned in ignite() before initCache runs, because initCache creates every cache through
     * this field.
     */
    private Ignite ignite;

    @Bean
    public Ignite ignite() {
        IgniteConfiguration igniteCfg = null;
        // 'none' never reaches this point because of the class condition, so the else branch only
        // catches unrecognised values such as a typo.
        if (mode.equalsIgnoreCase("standalone")) {
            log.info("Starting as Standalone mode...");
            igniteCfg = standaloneConfig();
        } else if (mode.equalsIgnoreCase("cluster")) {
            log.info("Starting as Cluster mode...");
            igniteCfg = clusterConfig();
        } else {
            throw new IllegalArgumentException(
                    "trinity.webservice.ignite.mode should be properly set ! Only support 'standalone' or 'cluster' or 'none' !");
        }
        igniteCfg.setGridLogger(new Slf4jLogger());

        TcpCommunicationSpi commSpi = new TcpCommunicationSpi();
        // Caps the communication SPI's message queue at 1024 messages instead of leaving it to
        // Ignite's default.
        commSpi.setMessageQueueLimit(1024);
        igniteCfg.setCommunicationSpi(commSpi);

        igniteCfg.setCheckpointSpi(new CacheCheckpointSpi());
        // A frequency of 0 turns off Ignite's periodic metrics printout.
        igniteCfg.setMetricsLogFrequency(0);
        // Resolved against the process working directory, and the last segment is the literal text
        // "group", not the group property. For example, starting in /opt/app gives
        // /opt/app/ignite/group.
        igniteCfg.setWorkDirectory(
                System.getProperty("user.dir") + File.separator + "ignite" + File.separator + "group");
        // Only cache expiry and removal events are recorded, so only these two event types can be
        // listened for on this node.
        igniteCfg.setIncludeEventTypes(EventType.EVT_CACHE_OBJECT_EXPIRED, EventType.EVT_CACHE_OBJECT_REMOVED);

        // Set before Ignition.getOrStart so they are in place when the node starts.
        // IGNITE_NO_SHUTDOWN_HOOK keeps Ignite from registering its own JVM shutdown hook.
        setSystemProperties();

        Ignite ignite = null;
        try {
            // getOrStart returns a node already running in this JVM under the configured instance
            // name, or otherwise starts a new one.
            ignite = Ignition.getOrStart(igniteCfg);
            this.ignite = ignite;
            initCache();
        } catch (IgniteException e) {
            log.error(e.getMessage());
            // Any start or cache-creation failure ends the JVM with status -1, so the method never
            // returns null to Spring.
            System.exit(-1);
        }

        return ignite;
    }

    /**
     * Only writes a log line; the node is not stopped here.
     */
    @PreDestroy
    private void shutdown() throws InterruptedException {
        log.info("Shutdown ignite...");
    }

    private void setSystemProperties() {
        System.setProperty("java.net.preferIPv4Stack", "true");
        System.setProperty("IGNITE_NO_SHUTDOWN_HOOK", "true");
    }

    private IgniteConfiguration standaloneConfig() {
        // Shared mode with no addresses registered, and discovery is bound to loopback, so the
        // node looks for peers only on this host.
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder(true);

        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
        discoverySpi.setIpFinder(ipFinder);
        discoverySpi.setLocalAddress("127.0.0.1");

        IgniteConfiguration igniteCfg = new IgniteConfiguration();
        igniteCfg.setDiscoverySpi(discoverySpi);
        // A fresh random name on each call means getOrStart always starts a new node in standalone
        // mode.
        igniteCfg.setIgniteInstanceName(UUID.randomUUID().toString());

        return igniteCfg;
    }

    private IgniteConfiguration clusterConfig() {
        TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();

        // For example, members "nodeA:47500;nodeB:47500" with host nodeC and port 47500 gives
        // three finder addresses, including this node's own.
        List<String> addresses = getClusterMembers();
        if (addresses == null || addresses.size() == 0) {
            throw new IllegalArgumentException("trinity.webservice.ignite.members should be properly specified!");
        }
        addresses.add(host + ":" + port);

        ipFinder.setAddresses(addresses);

        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
        discoverySpi.setIpFinder(ipFinder);
        discoverySpi.setLocalAddress(host);
        discoverySpi.setLocalPort(port);
        // A range of 0 means discovery binds exactly the configured port and does not try the
        // ports after it.
        discoverySpi.setLocalPortRange(0);

        IgniteConfiguration igniteCfg = new IgniteConfiguration();
        igniteCfg.setRebalanceThreadPoolSize(rebalanceThreadPoolSize);
        igniteCfg.setDiscoverySpi(discoverySpi);
        // The group becomes the instance name, so a second getOrStart in the same JVM with the
        // same group reuses the running node.
        igniteCfg.setIgniteInstanceName(group);
        // Uses the HTTP instance uuid as the consistent id, so the node keeps the same identity
        // across restarts while that property is unchanged.
        igniteCfg.setConsistentId(uuid);

        return igniteCfg;
    }

    /**
     * Every cache is partitioned with one backup copy and rebalances asynchronously.
     * getOrCreateCache reuses a cache that already exists in the cluster, so nodes joining later
     * share the same caches.
     */
    private void initCache() {
        CacheConfiguration<String, Boolean> initFlagCacheCfg = new CacheConfiguration<>();
        initFlagCacheCfg.setName(MAP_INIT_FLAG);
        initFlagCacheCfg.setCacheMode(CacheMode.PARTITIONED);
        initFlagCacheCfg.setBackups(1);
        initFlagCacheCfg.setRebalanceMode(CacheRebalanceMode.ASYNC);
        ignite.getOrCreateCache(initFlagCacheCfg);

        CacheConfiguration<String, WSInstanceDTO> instanceCacheCfg = new CacheConfiguration<String, WSInstanceDTO>();
        instanceCacheCfg.setName(DBService.INSTANCE_REF.getClass().getName());
        instanceCacheCfg.setCacheMode(CacheMode.PARTITIONED);
        instanceCacheCfg.setBackups(1);
        instanceCacheCfg.setRebalanceMode(CacheRebalanceMode.ASYNC);
        // Registering the key and DTO types enables Ignite SQL queries over these values.
        instanceCacheCfg.setIndexedTypes(String.class, WSInstanceDTO.class);
        // With a modified-based expiry, an entry lives twenty minutes after it is created or last
        // updated, and reads do not extend that time.
        instanceCacheCfg.setExpiryPolicyFactory(ModifiedExpiryPolicy.factoryOf(Duration.TWENTY_MINUTES));
        ignite.getOrCreateCache(instanceCacheCfg);

        CacheConfiguration<String, WSSessionDTO> sessionCacheCfg = new CacheConfiguration<String, WSSessionDTO>();
        sessionCacheCfg.setName(DBService.SESSION_REF.getClass().getName());
        sessionCacheCfg.setCacheMode(CacheMode.PARTITIONED);
        sessionCacheCfg.setBackups(1);
        sessionCacheCfg.setRebalanceMode(CacheRebalanceMode.ASYNC);
        sessionCacheCfg.setIndexedTypes(String.class, WSSessionDTO.class);
        sessionCacheCfg.setExpiryPolicyFactory(ModifiedExpiryPolicy.factoryOf(Duration.TWENTY_MINUTES));
        ignite.getOrCreateCache(sessionCacheCfg);

        CacheConfiguration<String, WSClientDTO> clientCacheCfg = new CacheConfiguration<String, WSClientDTO>();
        clientCacheCfg.setName(DBService.CLIENT_REF.getClass().getName());
        clientCacheCfg.setCacheMode(CacheMode.PARTITIONED);
        clientCacheCfg.setBackups(1);
        clientCacheCfg.setRebalanceMode(CacheRebalanceMode.ASYNC);
        clientCacheCfg.setIndexedTypes(String.class, WSClientDTO.class);
        clientCacheCfg.setExpiryPolicyFactory(ModifiedExpiryPolicy.factoryOf(Duration.TWENTY_MINUTES));
        ignite.getOrCreateCache(clientCacheCfg);

        CacheConfiguration<String, WSConfigDTO> configCacheCfg = new CacheConfiguration<String, WSConfigDTO>();
        configCacheCfg.setName(DBService.CONFIG_REF.getClass().getName());
        configCacheCfg.setCacheMode(CacheMode.PARTITIONED);
        configCacheCfg.setBackups(1);
        configCacheCfg.setRebalanceMode(CacheRebalanceMode.ASYNC);
        configCacheCfg.setIndexedTypes(String.class, WSConfigDTO.class);
        configCacheCfg.setExpiryPolicyFactory(ModifiedExpiryPolicy.factoryOf(Duration.TWENTY_MINUTES));
        ignite.getOrCreateCache(configCacheCfg);
    }

    private List<String> getClusterMembers() {
        // The trimmed value is written back into the field. A null or all-whitespace value returns
        // null, which clusterConfig rejects.
        if (memberString == null || (memberString = memberString.trim()).length() <= 0) {
            return null;
        }

        // Empty entries between separators are kept as empty strings, while trailing ones are
        // dropped by split. For example, "a:1,,b:2;" gives ["a:1", "", "b:2"].
        String[] members = memberString.split("[,;]");
        List<String> result = new ArrayList<>();
        for (String member : members) {
            result.add(member.trim());
        }
        return result;
    }

}
