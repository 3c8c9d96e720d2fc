/*
 * Reports which configured cluster nodes are alive by asking each node for its topology over HTTP
 * and collecting the consistentId values it lists. Every entry in the comma-separated list is
 * polled in turn. Each entry then becomes a ClusterNodeDTO, marked active only when some reachable
 * node reported that exact entry as a consistentId. A node that cannot be reached, times out or
 * returns unreadable JSON adds nothing, and the loop moves on.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanmeren.trinity.web.model.ClusterNodeDTO;

import io.jsonwebtoken.lang.Arrays;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class JCSServerClusterAPI {

        /**
         * For example, given "a:1,b:2" where a answers with consistentIds "a:1" and "b:2", both
         * DTOs come back active. If neither answers, both come back inactive, in list order.
         */
        public List<ClusterNodeDTO> querAllNodes(String registerClusters) {
                // Entries are kept exactly as written, so a space after a comma stays in the entry
                // and must match a consistentId literally.
                List<String> registerNodes = new ArrayList<String>(Arrays.asList(registerClusters.split(",")));
                List<String> aliveClusters = new ArrayList<>();
                List<ClusterNodeDTO> collectNodesStatus = new ArrayList<ClusterNodeDTO>();
                JsonNode root = null;
                BufferedReader in = null;
                HttpURLConnection conn = null;
                // This same topology query is sent to every node.
                String cmd = "ignite?cmd=top&attr=false&mtr=false&caches=false";
                for (String address : registerNodes) {
                        // Only the host part is used, and each request goes to port 9099 whatever
                        // port the entry carries.
                        String ip = address.split(":")[0];
                        StringBuilder responseBuilder = null;
                        String targetUrl = "http://" + ip + ":9099/" + cmd;
                        try {
                                conn = (HttpURLConnection) new URI(targetUrl).toURL().openConnection();
                                // These five-second connect and read timeouts bound how long one
                                // silent node can delay the whole poll.
                                conn.setConnectTimeout(5000);
                                conn.setReadTimeout(5000);
                                conn.setRequestMethod("GET");
                                in = new BufferedReader(
                                            new InputStreamReader(conn.getInputStream()));
                                String line;
                                responseBuilder = new StringBuilder();
                                while ((line = in.readLine()) !=  null) {
                                        responseBuilder.append(line);
                                }
                                ObjectMapper mapper = new ObjectMapper();
                                root = mapper.readTree(responseBuilder.toString());
                                JsonNode nodeList = root.path("response");
                                // Iterating a missing "response" path yields no elements, so a
                                // reply without it marks nothing alive.
                                for (JsonNode node : nodeList)
                                {
                                        String addressIPPort = node.path("consistentId").asText();
                                        
                                        aliveClusters.add(addressIPPort);
                                        
                                }
                        } catch (IOException  e) {
                                
                        } catch (URISyntaxException e) {
                        } catch (NullPointerException  e) {
                                
                        } finally {
                                // The reader is closed after each node, and close failures are
                                // printed and ignored.
                                if (in != null) {
                                        try {
                                            in.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                        }
                }
                for (String node: registerNodes)
                {
                        ClusterNodeDTO clusternode = new ClusterNodeDTO();
                        clusternode.setIPandPort(node);
                        // contains only asks whether the entry was reported at least once, so a
                        // node listed by several peers is counted the same as one listed once.
                        if (aliveClusters.contains(node)) {
                                
                                clusternode.setActive(true);
                        }
                        collectNodesStatus.add(clusternode);
                }
                return collectNodesStatus;
        } 
}
