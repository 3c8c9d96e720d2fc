/*
 * Builds the Apache HttpClient request configuration used by the GET and POST senders: a socket
 * timeout in milliseconds, plus a proxy when proxy settings are given.
 */
package com.lanmeren.jcs.server.notification.http;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;

public class HttpCommonSetting {

    /**
     * 初始化请求配置
     * @param proxyMap 代理信息
     * @param timeOut 超时时间
     */
	public RequestConfig buildRequestConfig(Map proxyMap, int timeOut) {
		
		RequestConfig defaultRequestConfig = null;
		if(MapUtils.isNotEmpty(proxyMap)){
			String host=((String)proxyMap.get("host")).toString();
			// The port is read as text under the key "post"; "8080" gives port 8080, and a
			// non-numeric value throws NumberFormatException.
			int port=Integer.parseInt(((String)proxyMap.get("post")).toString());
			HttpHost httpHost = new HttpHost(host, port);
			defaultRequestConfig = RequestConfig.custom().setProxy(httpHost)
					.setSocketTimeout(timeOut)
					.build();
		}else{
			defaultRequestConfig = RequestConfig.custom()
					.setSocketTimeout(timeOut)
					.build();
		}
				
		return defaultRequestConfig;
		
	}
}
