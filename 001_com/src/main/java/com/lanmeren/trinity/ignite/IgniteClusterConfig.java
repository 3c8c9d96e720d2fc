/*
 * Starts one Ignite cluster node when the activate property equals "1" and then prepares one cache
 * per dictionary table. igniteCluster builds the node configuration from static member addresses
 * and the local host and port, starts the node, and keeps it in a field. initIgnite, created only
 * after igniteCluster, uses that field to register a local put/remove listener and then, for each
 * table, either creates a cache and fills it from the database or writes an existing cluster cache
 * back to the database. A scheduled task periodically drains the database sync queue through
 * IgniteUtil.
 */
package com.lanmeren.trinity.ignite;

import com.lanmeren.trinity.ignite.listener.CacheEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.cache.configuration.FactoryBuilder;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.IgniteEvents;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheAtomicityMode;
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
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * The literal '1' is compared with the resolved property ignoring case, so only "1" enables this
 * configuration; any other value, including "true", leaves out all its beans.
 */
@ConditionalOnExpression("'1'.equalsIgnoreCase('${trinity.webservice.ignite.cluster.activate}')")
@Configuration
public class IgniteClusterConfig {

	private Logger log;
	@Value("${trinity.webservice.ignite.cluster.activate}")
	private String activate;
	@Value("${trinity.webservice.ignite.cluster.host}")
	private String host;
	@Value("${trinity.webservice.ignite.cluster.port}")
	private Integer port;
	@Value("${trinity.webservice.ignite.cluster.name}")
	private String name;
	@Value("${trinity.webservice.ignite.cluster.members}")
	private String members;

	/**
	 * Set by igniteCluster and read by registerEvents and loadCache; it stays null until
	 * igniteCluster has run, which is why initIgnite depends on that bean.
	 */
	private Ignite ignite;

	public IgniteClusterConfig() {
		this.log = LoggerFactory.getLogger(IgniteClusterConfig.class);
	}

	@Bean
	public Ignite igniteCluster() {
		// getOrStart returns the already running node with the same instance name in this JVM, or
		// starts a new one from the configuration.
		Ignite ignite = Ignition.getOrStart(igniteClusterConfig());
		this.ignite = ignite;
		return ignite;
	}

	/**
	 * The Boolean bean exists only to run listener registration and cache loading during context
	 * startup, after the node bean exists.
	 */
	@Bean
	@DependsOn("igniteCluster")
	public Boolean initIgnite() {
		// 注册事件
		registerEvents();
		// 初始化数据表到缓存
		initCache();
		return Boolean.TRUE;
	}

	private IgniteConfiguration igniteClusterConfig() {
		// 静态配置的集群成员地址
		TcpDiscoveryVmIpFinder ipFinder = new TcpDiscoveryVmIpFinder();
		List<String> addresses = getMembers();
		// getMembers returns null for a blank property, so a missing member list stops startup
		// here.
		if (addresses == null || addresses.size() == 0) {
			throw new IllegalArgumentException("Trinity Cluster members should be properly specified!");
		}
		ipFinder.setAddresses(addresses);
		// 集群数据探测规则
		TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
		discoverySpi.setIpFinder(ipFinder);
		discoverySpi.setLocalAddress(host);
		discoverySpi.setLocalPort(port);
		// 集群数据通信规则
		TcpCommunicationSpi commSpi = new TcpCommunicationSpi();
		commSpi.setMessageQueueLimit(1024);
		// 集群配置
		IgniteConfiguration igniteCfg = new IgniteConfiguration();
		igniteCfg.setDiscoverySpi(discoverySpi);
		igniteCfg.setCommunicationSpi(commSpi);
		igniteCfg.setIgniteInstanceName(name);
		// Work files go under the process working directory, e.g. <user.dir>/ignite/cluster.
		igniteCfg.setWorkDirectory(
				System.getProperty("user.dir") + File.separator + "ignite" + File.separator + "cluster");
		// 关闭客户端连接器
		igniteCfg.setClientConnectorConfiguration(null);
		// SLF4J日志
		igniteCfg.setGridLogger(new Slf4jLogger());
		// Checkpoint
		igniteCfg.setCheckpointSpi(new CacheCheckpointSpi());
		// 关闭Metric记录
		igniteCfg.setMetricsLogFrequency(0);
		// 注册要监听的事件
		igniteCfg.setIncludeEventTypes(EventType.EVT_CACHE_OBJECT_PUT, EventType.EVT_CACHE_OBJECT_REMOVED);
		return igniteCfg;
	}

	/**
	 * 注册缓存事件监听
	 */
	private void registerEvents() {
		// Local listeners see only events raised on this node, and only event types enabled
		// through setIncludeEventTypes in the node configuration are recorded.
		IgniteEvents events = ignite.events();
		events.localListen(new CacheEventListener(), EventType.EVT_CACHE_OBJECT_PUT, EventType.EVT_CACHE_OBJECT_REMOVED);
	}

	/**
	 * 初始化数据表到缓存
	 */
	private void initCache() {
		// Only the dictionary keys, the table names, are used here; the primary-key values are
		// read later when each adapter is built.
		TablePrimaryKeyDictionary.TABLE_KEY.forEach((k, v) -> loadCache(k));
	}

	private void loadCache(String name) {
		// 从CacheStoreAdapter缓存中对应的CacheStore对象
		TrinityCacheStoreAdapter adapter = IgniteUtil.getCacheStoreAdapter(name);
		// 从当前缓存实例Ignite中获取同名的Cache实例
		IgniteCache<String, Map<String, Object>> cache = ignite.cache(name);
		// 如果不存在，手工加载数据库记录到缓存并自动创建缓存Cache实例
		if (cache == null) {
			// No node has created this cache yet, so this node creates it and loads it from the
			// database. switchSyncTrigger(true) is called before loading. The backup count is the
			// member count minus one, e.g. three members give two backups, so every node holds a
			// copy of each partition.
			log.debug("Load " + name + " From Database.");
			// 数据库直接加载到缓存时，不触发数据库同步更新事件
			adapter.switchSyncTrigger(true);
			// 加载并创建缓存
			CacheConfiguration cacheConfig = new CacheConfiguration(name);
			// 分区模式
			cacheConfig.setCacheMode(CacheMode.PARTITIONED);
			// 使用事务模式
			cacheConfig.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
			// 建立备份
			cacheConfig.setBackups(getMembers().size() - 1);
			// With SYNC rebalancing, cache operations wait until partitions have been moved to a
			// joining node.
			cacheConfig.setRebalanceMode(CacheRebalanceMode.SYNC);
			// 对应缓存
			cacheConfig.setCacheStoreFactory(new FactoryBuilder.SingletonFactory(adapter));
			// 由此当前缓存实例创建CacheConfiguration实例，并从外部加载数据到缓存中
			cache = ignite.createCache(cacheConfig);
			// 开启从数据库加载数据到缓存
			cache.loadCache(null);
		} else { // 如果存在
			// Another node already created and filled the cache, so this node pushes the cache
			// contents into its database instead of reloading.
			log.debug("Load " + name + " From Cache.");
			// 从缓存加载数据到数据库Table
			adapter.fetchCacheToDatabase(cache);
		}
	}

	/**
	 * 定时扫描同步队列，同步缓存和数据库的数据
	 */
	@Scheduled(fixedRateString = "${trinity.webservice.ignite.cluster.interval}")
	private void executeScheduleTask() {
		// Runs at a fixed rate given by the interval property, in milliseconds.
		IgniteUtil.scanSyncQueue();
	}

	private List<String> getMembers() {
		// The trimmed value is written back into the field; an empty or null property yields null
		// rather than an empty list.
		if (members == null || (members = members.trim()).length() <= 0) {
			return null;
		} else {
			// Splits on commas or semicolons, e.g. "h1:47500, h2:47500;h3" gives three trimmed
			// entries; empty pieces between two separators stay as empty strings.
			String[] members = this.members.split("[,;]");
			List<String> result = new ArrayList<>();
			for (String member : members) {
				result.add(member.trim());
			}
			return result;
		}
	}
}
