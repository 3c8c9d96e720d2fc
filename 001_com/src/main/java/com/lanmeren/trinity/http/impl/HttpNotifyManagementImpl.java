/*
 * Picks a GET or POST sender from the httpMethod entry, runs it and folds its answer into a string
 * map. The result key becomes "0" once the sender returns a non-empty map, whatever the HTTP
 * status. It stays "1" when an exception occurs, which adds errMes, and for an unknown method,
 * which adds nothing else.
 */
package com.lanmeren.trinity.http.impl;

import com.lanmeren.trinity.http.IHttpNotifyManagement;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("all")
public class HttpNotifyManagementImpl implements IHttpNotifyManagement {
	private static final Logger log = LoggerFactory.getLogger(HttpNotifyManagementImpl.class);

	public Map<String,String> sendHttpNotify(Map dataMap) {
		Map<String,String> result = new HashMap<String,String>();
		Map<String,String> httpresult = null;
		result.put("result", "1");
		// 获取http请求方式， 调相应实例
		try {
			String httpType = dataMap.get("httpMethod").toString();
			HttpNotify httpClient = getHttpClinet(httpType);
			// 发送请求&获得回执
			if (httpClient != null) {
				httpresult = httpClient.sendNotify(dataMap);
				if (httpresult != null && httpresult.size() != 0) {
					// 处理结果
					// a.验证是否成功且记录响应码
					String httpCode = httpresult.get("responseCode").toString();
					log.info("http response code "+httpCode);
					result.put("httpCode", httpCode);
					// httpMes is added only for 200, the only case in which the senders store
					// responseString.
					if ("200".equals(httpCode)) {
						// b.返回信息
						result.put("httpMes", httpresult.get("responseString").toString());
						log.info("http response sucess message :"+httpresult.get("responseString").toString());
					}
					result.put("result", "0");
				}
			}
		} catch (HttpHostConnectException hostErr) {
			log.error("Http Host Connect Error,please check url :"+hostErr.getMessage());
			result.put("errMes", "Http Host Connect Error,please check url :"+hostErr.getMessage());
		}catch (SocketTimeoutException timeOutErr) {
			log.error("Response Timeout :"+timeOutErr.getMessage());
			result.put("errMes", "Response Timeout :"+timeOutErr.getMessage());
		} catch (Exception e) {
			log.error(" Http other error ",e);
			result.put("errMes", " Http other error "+e.getMessage());
		}
		return result;
	}

	/**
	 * 获取请求方式
	 */
	private HttpNotify getHttpClinet(String httpType) {
		HttpNotify httpClient = null;
		// Matching ignores case, so "GET" or "Post" work, and each call creates a new sender.
		if ("get".equalsIgnoreCase(httpType)) {
			httpClient = new HttpNotifyGetImpl();
		} else if ("post".equalsIgnoreCase(httpType)) {
			httpClient = new HttpNotifyPostImpl();
		}
		return httpClient;
	}
}
