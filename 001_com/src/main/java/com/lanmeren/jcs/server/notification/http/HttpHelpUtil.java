/*
 * Turns proxy settings into an Apache HttpClient request configuration that carries only the
 * proxy, with the host under "host" and the port text under "post".
 */
package com.lanmeren.jcs.server.notification.http;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;

public class HttpHelpUtil{

    /**
     * 初始化请求配置
     * @param proxyMap
     */
    public RequestConfig buildProxyConfig(Map proxyMap){
        RequestConfig httpConfig=null;
        if(MapUtils.isNotEmpty(proxyMap)){
            String host=((String)proxyMap.get("host")).toString();
            int port=Integer.parseInt(((String)proxyMap.get("post")).toString());
            HttpHost httpHost = new HttpHost(host, port);
            httpConfig = RequestConfig.custom().setProxy(httpHost).build();
        }
        // Null when the map is null or empty, so callers check for null before setting it on a
        // request.
        return httpConfig;
    }
}
