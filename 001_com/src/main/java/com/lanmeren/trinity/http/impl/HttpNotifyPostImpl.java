/*
 * Sends one HTTP POST built from a settings map and returns the status and, on 200, the body, in
 * the same shape as the GET sender. sendNotify reads the map, applies the timeout and proxy from
 * HttpCommonSetting, then adds cookies and headers. It then sets the entity: first a raw string
 * body from httpBody, which a form-encoded body replaces when the body map has entries. A new
 * client is created and closed on each call.
 */
package com.lanmeren.trinity.http.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 发送http请求 post
 */
public class HttpNotifyPostImpl implements HttpNotify {
	private static final Logger log = LoggerFactory
			.getLogger(HttpNotifyPostImpl.class);

	@SuppressWarnings({ "rawtypes" })
	@Override
	public Map sendNotify(Map<String, Object> data) throws Exception {
		HttpCommonSetting httpCommonSetting = new HttpCommonSetting();
		Map result = new HashMap();// 用户返回结果
		RequestConfig config = null;// 超时 代理
		CloseableHttpClient httpClient = new SSLClient();
		// ---- 获取参数 ----//
		Map<String, String> proxyMap = (Map<String, String>) data.get("proxy");
		Map<String, String> cookieMap = (Map<String, String>) data.get("cookie");
		Map<String, String> headMap = (Map<String, String>) data.get("head");
		Map<String, String> bodyMap = (Map<String, String>) data.get("body");
		// httpBody is a map of its own whose "httpBody" entry holds the raw payload text, while
		// body holds form fields.
		Map<String, String> httpBodyMap = (Map<String, String>) data.get("httpBody");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String url = data.get("url").toString();
		String encode = data.get("encode").toString();
		// url, encode and timeOut must be present; a missing one throws NullPointerException
		// before the request is built.
		int timeOut = Integer.parseInt(data.get("timeOut").toString());
		// ---- 获取参数 ----//
		// ---- 声明请求 url/超时 ----//
		HttpPost postRequest = new HttpPost(url);
		config = httpCommonSetting.setRequestConfig(proxyMap, timeOut);
		
		if(config != null)
			postRequest.setConfig(config);
		// ---- 设置 请求Cookie ----//
		this.setCookie(postRequest,cookieMap);
		// ---- 设置 请求Head ----//
		this.setHead(postRequest, headMap);
		// ---- 设置 HttpBody ----//
		this.setHttpBody(postRequest, httpBodyMap,encode);
		// ---- 设置 请求参数----//
		this.setPostParams(params, bodyMap);
		

		if( params != null && params.size() != 0)
			postRequest.setEntity(new UrlEncodedFormEntity(params, encode));		
		
		log.info("httpget send [" + url + "]");
		// ---- httpClient 执行 ----//
		try (CloseableHttpResponse postResponse = httpClient.execute(postRequest)) {
			// ---- 获得响应的状态码 ----//
			int responseCode = postResponse.getStatusLine().getStatusCode();
			log.info("httpget response code [" + responseCode + "]");
			// ---- 如果响应的状态码为200，获得请求的字符串 ----//
			if (responseCode != 200) {
				result.put("responseCode", responseCode + "");
			} else {
				result.put("responseCode", "200");
				String responseString = EntityUtils.toString(postResponse.getEntity());
				result.put("responseString", responseString);
			}
		} finally {
			// Closed even when execute throws.
			httpClient.close();
		}
		return result;
	}
	
	/**
	 * Copies each body entry into a name-value pair in map iteration order and adds nothing for a
	 * null or empty map.
	 */
	private void setPostParams(List<NameValuePair> params , Map<String, String> bodyMap){
		if(bodyMap != null && bodyMap.size() != 0){
			Iterator<Entry<String, String>> bodyMapIt = bodyMap.entrySet()
					.iterator();
			while (bodyMapIt.hasNext()) {
				Entry<String, String> comprent = bodyMapIt.next();
				params.add(new BasicNameValuePair(comprent.getKey(), comprent.getValue()));
			}
		}
	}
	
	/**
	 * @param postRequest
	 * @param cookieMap
	 * 将Cookie放入头文件中
	 */
	private void setCookie(HttpPost postRequest,Map<String, String> cookieMap){
		if (cookieMap != null && cookieMap.size() != 0) {
			Iterator<Entry<String, String>> cookieMapIt = cookieMap.entrySet()
					.iterator();
			while (cookieMapIt.hasNext()) {
				Entry<String, String> comprent = cookieMapIt.next();
				// One Cookie header is appended per entry; values are not merged into a single
				// header.
				postRequest.addHeader("Cookie",comprent.getKey() + "=" + comprent.getValue());
			}
		}
	}
	
	/**
	 * @param postRequest
	 * @param headMap
	 * 将Head放入头文件中
	 */
	private void setHead(HttpPost postRequest,Map<String, String> headMap){
		if (headMap != null && headMap.size() != 0) {
			Iterator<Entry<String, String>> headMapIt = headMap.entrySet()
					.iterator();
			while (headMapIt.hasNext()) {
				Entry<String, String> comprent = headMapIt.next();
				// These are appended after the cookies, so a Cookie key here adds a further Cookie
				// header.
				postRequest.addHeader(comprent.getKey(), comprent.getValue());
			}
		}
	}
	
	
	/**
	 * @param postRequest
	 * @param httpBodyMap
	 * @param encode
	 * 将http body 放入Entity
	 */
	private void setHttpBody(HttpPost postRequest,Map<String, String> httpBodyMap,String encode){
		if (httpBodyMap != null && httpBodyMap.size() != 0) {
			// Only the "httpBody" entry is read, so a non-empty map lacking it throws
			// NullPointerException; the text is encoded with the encode charset.
			String httpBody = httpBodyMap.get("httpBody").toString();
			StringEntity entity = new StringEntity(httpBody, encode);
			postRequest.setEntity(entity);
		}
	}
	private String  getEncode(String str){
		String temp = "";
		int sit1 = str.indexOf("charset");
		String tempStr = str.substring(sit1 , str.length());
		String [] charset = tempStr.split("=");
		if(charset[1].indexOf(";")>-1){
			int sit2 = charset[1].indexOf(";");
			temp =  charset[1].substring(0, sit2);
		}else{
			temp = charset[1];
		}
        return temp;
	}
}
