/*
 * Reports cluster nodes to ROLE_ADMIN callers. The handler builds the path to cfg/jcsserver.conf
 * under the configured JCSServer directory, reads one discovery-member property from that file,
 * and hands the resulting string to JCSServerClusterAPI.querAllNodes, returning its answer with
 * status 200.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.JCSServerClusterAPI;
import com.lanmeren.trinity.lib.util.FortifyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured({ "ROLE_ADMIN" })
@RestController
@RequestMapping(path = "/cluster-nodes-resource")
public class ClusterInfoResource {
	
	// Defaults to the empty string when trinity.jcsserver.path is unset, in which case the built
	// path begins with the separator, such as /cfg/jcsserver.conf on Unix.
	@Value("${trinity.jcsserver.path:}")
	private String jcsserverPath;
	

	private static final Logger log = LoggerFactory.getLogger(ClusterInfoResource.class);
	
	@Autowired
	private JCSServerClusterAPI jcsserverClusterapi;
	
	@GetMapping(path = "/get-cluster-info")
	public ResponseEntity<?> nodes() throws IOException {
		
		// With jcsserverPath set to /opt/jcs and separator /, this yields
		// /opt/jcs/cfg/jcsserver.conf.
		String contextPath = this.jcsserverPath+System.getProperty("file.separator")+"cfg"+System.getProperty("file.separator")+"jcsserver.conf";
		log.info("loading JCSServer configuration from path :"+contextPath);
		String registerClusters = getProperty(contextPath);
		
		return ResponseEntity.ok(jcsserverClusterapi.querAllNodes(registerClusters));
	}
	
	// Returns the empty string when the file does not exist or fails to load, so querAllNodes
	// receives "" in those cases rather than an exception.
	private static String getProperty(String path) throws IOException {
		Path cfgPath = Paths.get(path);
		new FortifyUtil();
		Properties props = new Properties();
		if(Files.notExists(cfgPath)) {
			return "";
		}else{
			FileInputStream fis = null;
			try {
			    fis = new FileInputStream(new File(FortifyUtil.getOriginPath(path)));
				props.load(fis);
			} catch (IOException ex) {
				ex.printStackTrace();
				return "";
			} finally {
				// A failure while closing is swallowed, so it cannot replace the value already
				// being returned.
				try {
					if(fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					
				}
			}
		}
		// If the file lacks this key, props.getProperty yields null, and that null is what gets
		// passed to getOriginArg.
		String returnKey=FortifyUtil.getOriginArg(props.getProperty("JCS_SERVER_CLUSTER_DISCOVERY_MEMBER"));
		return returnKey;
	}

}
