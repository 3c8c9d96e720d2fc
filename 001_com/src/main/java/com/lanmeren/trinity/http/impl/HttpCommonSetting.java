/*
 * Builds the Apache HttpClient RequestConfig used by both the GET and POST senders, adding a proxy
 * only when a non-empty proxy map is given.
 */
package com.lanmeren.trinity.http.impl;

import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;

public class HttpCommonSetting {
	/**
	 * 设置代理/超时时间
	 */
	public RequestConfig setRequestConfig(Map<String,String> proxyMap,int timeOut) throws Exception{
		RequestConfig config = null;
		if(proxyMap != null && proxyMap.size() != 0){
			String host =proxyMap.get("host").toString();
			// The proxy port comes from the "post" entry and must parse as an int; "host" must
			// also be present, or toString throws NullPointerException.
			int port =Integer.parseInt(proxyMap.get("post").toString());
			HttpHost proxy = new HttpHost(host , port ); 
			config = RequestConfig.custom().setProxy(proxy).setSocketTimeout(timeOut).build();
		}else{
			config = RequestConfig.custom().setSocketTimeout(timeOut).build();
		}
		return config;
	}
}
