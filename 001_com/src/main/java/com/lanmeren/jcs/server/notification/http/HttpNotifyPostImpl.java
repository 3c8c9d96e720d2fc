/*
 * Sends one HTTP POST described by a message map and reports the status and, for 200, the body. It
 * reads the same keys as the GET sender plus httpBody and sets proxy, timeout, cookies, headers
 * and then the request entity. It executes through a new SSLClient and closes that client on every
 * path. A charset from a Content-Type header replaces encode for both encoding the body and
 * decoding the response.
 */
package com.lanmeren.jcs.server.notification.http;

import com.lanmeren.jcs.server.log.JCSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpNotifyPostImpl  implements HttpNotify {

	@Override
	public Map send(Map httpMessageMap) throws Exception {
		// httpPost请求
		CloseableHttpResponse response;
		CloseableHttpClient httpClient = null;
		try {
			// Created inside try, so the null check in finally also covers a constructor failure.
			httpClient = new SSLClient();

			HttpCommonSetting httpSetting = new HttpCommonSetting();
			Map rtnMap = new HashMap();
			
			Map httpProxy = (Map) httpMessageMap.get("proxy");
			Map httpCookie = (Map) httpMessageMap.get("cookie");
			Map httpHead = (Map) httpMessageMap.get("head");
			Map httpBody = (Map) httpMessageMap.get("body");
			Map httpPostBody = (Map) httpMessageMap.get("httpBody");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = httpMessageMap.get("url").toString();
			String httpCharset = httpMessageMap.get("encode").toString();
			int timeOut = Integer.parseInt(httpMessageMap.get("timeOut").toString());

			HttpPost post = new HttpPost(url);
			
			RequestConfig defaultRequestConfig = httpSetting.buildRequestConfig(httpProxy,timeOut);
			if (defaultRequestConfig != null)
				post.setConfig(defaultRequestConfig);

			this.addCookies(post,httpCookie);
			// Headers come before the body so that a Content-Type charset is known when the entity
			// is encoded.
			String reqCharset = this.addHeaders(post,httpHead);
			
			if(StringUtils.isNotBlank(reqCharset)){
				httpCharset = reqCharset;
			}
			// The httpBody map's own "httpBody" entry holds the raw body text.
			this.setBody(post,httpPostBody,httpCharset);
			
			// Form pairs from body, when present, replace the raw entity set just above, since
			// setEntity keeps only the last entity. Example: with body {a: "1"} and an httpBody
			// text both given, a=1 is sent as form data.
			this.addFormParams(params, httpBody);
			if (CollectionUtils.isNotEmpty(params)) {
				post.setEntity(new UrlEncodedFormEntity(params, httpCharset));
			}
			
			JCSLog.logHttp(this.getClass(), "httpget send ["+url+"]",null);
			response = httpClient.execute(post);
			int httpCode = response.getStatusLine().getStatusCode();			
			JCSLog.logHttp(this.getClass(), "httpget response code ["+httpCode+"]",null);

			// http result Code!=200
			if (httpCode!=200) {
				// Any non-200 status, including other 2xx codes, returns only the code; the body
				// is decoded only for 200.
				rtnMap.put("responseCode", ""+httpCode);
			}else{
				rtnMap.put("responseCode", "200");
				rtnMap.put("responseString", EntityUtils.toString(response.getEntity(), httpCharset.trim()));
			}
			return rtnMap;
			
		} finally {
			if (httpClient != null)
				httpClient.close();
		}
	}

    /*设置from请求参数*/
	private void addFormParams(List<NameValuePair> params,
			Map requestQueryParameters) {

		// Each entry becomes one form pair in the map's iteration order. The form entity
		// URL-encodes names and values with the request charset.
		if (MapUtils.isNotEmpty(requestQueryParameters)) {
			Iterator iterator = requestQueryParameters.entrySet().iterator();

			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				params.add(new BasicNameValuePair((String) entry.getKey(),
						(String) entry.getValue()));
			}
		}
	}
	
	
	private void addCookies(HttpPost post,Map cookies){
		if(MapUtils.isNotEmpty(cookies)){
            Iterator iterator = cookies.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry entry = (Map.Entry) iterator.next();
                // Each cookie becomes its own Cookie header.
                post.addHeader("Cookie", (String)entry.getKey()+"="+(String)entry.getValue());
            }
		}
	}
	
	private String addHeaders(HttpPost post,Map heads){
		String charset ="";
		if(MapUtils.isNotEmpty(heads)){
            Iterator iterator = heads.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry entry = (Map.Entry) iterator.next();
                // With several Content-Type headers that mention charset, the last one seen wins;
                // every header is still added.
                if("Content-Type".equalsIgnoreCase((String)entry.getKey()) && 
                		StringUtils.containsIgnoreCase((CharSequence)entry.getValue(), "charset")){
                	charset = extractCharset((String)entry.getValue());
                }
                post.addHeader((String)entry.getKey(), (String)entry.getValue());
            }
		}
		return charset;
	}
	
	private void setBody(HttpPost post,Map request,String charset){
		if(MapUtils.isNotEmpty(request)){
			String httpBody  = ((String)request.get("httpBody")).toString();
			StringEntity requestEntity= new StringEntity(httpBody, charset);
			post.setEntity(requestEntity);
			
		}
	}
	
	/**
	 * Same parsing as the GET sender: "text/html; charset=UTF-8; q=1" yields "UTF-8", and a
	 * missing = after charset throws ArrayIndexOutOfBoundsException.
	 */
	private String extractCharset(String contentType){
		String charset;
		int charIndex = StringUtils.indexOfIgnoreCase(contentType, "charset");
		String charstr = contentType.substring(charIndex, contentType.length());
		String[] charsets = charstr.split("=");
		int splitIndex = charsets[1].indexOf(";");
		if(splitIndex>-1){
			charset = charsets[1].substring(0,splitIndex);
		}else{
			charset = charsets[1];
		}
		
		return charset;
	}

}
