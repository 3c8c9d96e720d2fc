/*
 * Sends one HTTP GET built from a settings map and returns the status and, on 200, the body.
 * sendNotify reads the map and takes the timeout and proxy from HttpCommonSetting. It appends the
 * encoded body entries to the URL as a query string, adds cookie and header entries, then executes
 * on a new client and closes it. Nothing is kept between calls.
 */
package com.lanmeren.trinity.http.impl;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpNotifyGetImpl implements HttpNotify {
	private static final Logger log = LoggerFactory
			.getLogger(HttpNotifyGetImpl.class);

	@SuppressWarnings({ "rawtypes" })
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
		// The url, encode and timeOut entries are required: a missing one throws
		// NullPointerException, and a non-numeric timeOut throws NumberFormatException, both
		// before any request is made.
		String url = data.get("url").toString();
		String encode = data.get("encode").toString();
		int timeOut = Integer.parseInt(data.get("timeOut").toString());
		// ---- 获取参数 ----//
		// ---- 设置超时/设置代理 ----//
		config = httpCommonSetting.setRequestConfig(proxyMap, timeOut);
		// ---- b.将参数信息 body放入url中----//
		String urlParms = this.setUrl(bodyMap, encode);
		// ---- b.将参数信息 body放入url中 ----//
		// ---- 设置请求参数 ----//
		if (urlParms.trim().length() != 0)//
			url += "?" + urlParms;
		// ---- 声明请求 url/超时 ----//
		HttpGet getRequest = new HttpGet(url);
		if (config != null)
			getRequest.setConfig(config);
		// ---- 设置 请求Cookie ----//
		this.setCookie(getRequest, cookieMap);
		// ---- 设置 请求Head ----//
		this.setHead(getRequest, headMap);

		log.info("httpget send [" + url + "]");
		// ---- httpClient 执行 ----//
		try (CloseableHttpResponse getResponse = httpClient.execute(getRequest)) {
			// ---- 获得响应的状态码 ----//
			int responseCode = getResponse.getStatusLine().getStatusCode();
			log.info("httpget response code [" + responseCode + "]");
			// ---- 如果响应的状态码为200，获得请求的字符串 ----//
			if (responseCode != 200) {
				result.put("responseCode", responseCode + "");
			} else {
				result.put("responseCode", "200");
				// The body is decoded with the charset EntityUtils takes from the response, not
				// with the request's encode value.
				String responseString = EntityUtils.toString(getResponse.getEntity());
				result.put("responseString", responseString);
			}
		} finally {
			// The client is closed even when execute throws; the response itself is already closed
			// by try-with-resources.
			httpClient.close();
		}
		return result;
	}
	/**
	 * @param bodyData
	 * @param encode
	 * @return url
	 * @throws Exception
	 * 将参数信息拼装并放入url中
	 */
	private String setUrl(Map<String,String> bodyData,String encode) throws Exception{
		String url = "";
		if(bodyData != null && bodyData.size() != 0){
			Iterator<Entry<String, String>> bodyMapIt = bodyData.entrySet().iterator();
			while (bodyMapIt.hasNext()) {
				Entry<String, String> comprent = bodyMapIt.next();
				// Values are URL-encoded with the caller's charset but keys are not, and a null
				// value makes URLEncoder.encode throw NullPointerException.
				url += comprent.getKey() + "=" +  URLEncoder.encode(comprent.getValue(), encode) + "&";
			}	
			// Cuts the trailing "&": with {q: "a b"} and UTF-8 the loop builds "q=a+b&" and this
			// returns "q=a+b". Pair order follows the map's iteration order.
			return url.substring(0, url.length()-1);
		}
		return url;
	}
	/**
	 * @param getRequest
	 * @param cookieMap
	 * 将Cookie放入头文件中
	 */
	private void setCookie(HttpGet getRequest ,Map<String,String> cookieMap){
		if(cookieMap != null && cookieMap.size() != 0){
			Iterator<Entry<String, String>> cookieMapIt = cookieMap.entrySet().iterator();
			while (cookieMapIt.hasNext()) {
				Entry<String, String> comprent = cookieMapIt.next();
				// Each entry becomes its own Cookie header because addHeader appends rather than
				// replaces, so {a:1, b:2} gives two headers, a=1 and b=2.
				getRequest.addHeader("Cookie", comprent.getKey()+"="+comprent.getValue());
			}
		}
	}
	/**
	 * @param getRequest
	 * @param headMap
	 * 将Head放入头文件中
	 */
	private void setHead(HttpGet getRequest ,Map<String,String> headMap){
		if(headMap != null && headMap.size() != 0){
			Iterator<Entry<String, String>> headMapIt = headMap.entrySet().iterator();
			while (headMapIt.hasNext()) {
				Entry<String, String> comprent = headMapIt.next();
				// setHead runs after setCookie and appends, so a Cookie key here adds another
				// Cookie header instead of replacing the earlier ones.
				getRequest.addHeader(comprent.getKey(), comprent.getValue());
			}
		}
	}
	
	
}
