/*
 * Sends one HTTP GET described by a message map and reports the status and, for 200, the body.
 * send reads proxy, cookie, head, body, url, encode and timeOut from the map and turns body into
 * the query string. It adds cookies and headers, executes through a new SSLClient and closes that
 * client afterwards. A charset in a Content-Type header replaces encode when the response is
 * decoded.
 */
package com.lanmeren.jcs.server.notification.http;

import com.lanmeren.jcs.server.log.JCSLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpNotifyGetImpl  implements HttpNotify {

	@Override
	public Map send(Map httpMessageMap) throws Exception {
		 // httpGet请求
		CloseableHttpClient httpClient = null;
		httpClient = new SSLClient();
		CloseableHttpResponse response;
		try {
			
			HttpCommonSetting httpSetting = new HttpCommonSetting();
			Map rtnMap = new HashMap();
			
			int timeOut =0;
			Map httpProxy = (Map) httpMessageMap.get("proxy");
			Map httpCookie = (Map) httpMessageMap.get("cookie");
			Map httpHead = (Map) httpMessageMap.get("head");
			Map httpBody = (Map) httpMessageMap.get("body");
			String url = httpMessageMap.get("url").toString();
			String httpCharset = httpMessageMap.get("encode").toString();
			// timeOut must be an integer string; it becomes the socket timeout in milliseconds.
			timeOut = Integer.parseInt(httpMessageMap.get("timeOut").toString());
			RequestConfig defaultRequestConfig = httpSetting.buildRequestConfig(httpProxy,timeOut);
			
			String queryStr = this.buildQueryString(httpBody,httpCharset);
			if(StringUtils.isNotBlank(queryStr)){
				url = url + "?" + queryStr;
			}
			HttpGet httpGet = new HttpGet(url);
			
			if (defaultRequestConfig != null)
				httpGet.setConfig(defaultRequestConfig);
			addCookies(httpGet,httpCookie);
			// Headers are added after cookies. The returned charset, if any, overrides encode only
			// for decoding the response, since this request carries no body.
			String reqCharset = addHeaders(httpGet,httpHead);
			if(StringUtils.isNotBlank(reqCharset)){
				httpCharset = reqCharset;
			}
			
			JCSLog.logHttp(this.getClass(), "httpget send ["+url+"]",null);
			response = httpClient.execute(httpGet);
			int httpCode = response.getStatusLine().getStatusCode();			
			JCSLog.logHttp(this.getClass(), "httpget response code ["+httpCode+"]",null);

			// http result Code!=200
			if (httpCode!=200) {
				// Any non-200 status, including other 2xx codes, returns only the code; the body
				// is read and decoded only for 200.
				rtnMap.put("responseCode", ""+httpCode);
			}else{
				rtnMap.put("responseCode", "200");
				rtnMap.put("responseString", EntityUtils.toString(response.getEntity(), httpCharset.trim()));
			}
			return rtnMap;
			
		} finally {
			httpClient.close();
		}
	}
	
    /*把请求体的hashMap转成字符串*/
	private String buildQueryString(Map requestQueryParameters,String charset) throws UnsupportedEncodingException {
		// Builds key=value pairs joined by &, in the map's iteration order. Only values are
		// URL-encoded; keys go in as they are. Example with UTF-8: {q: "a b"} gives q=a+b.
		String queryStr = "";
		if (MapUtils.isNotEmpty(requestQueryParameters)) {
   	        Iterator iterator = requestQueryParameters.entrySet().iterator();
   	     
            while (iterator.hasNext()) {
        	    Map.Entry entry = (Map.Entry) iterator.next();
            	queryStr +=(String)entry.getKey()+"="+URLEncoder.encode((String)entry.getValue(), charset)+"&";
             }
             // Drops the trailing & left by the loop, which always appended one after each pair.
             queryStr = queryStr.substring(0, queryStr.length()-1);
        }
       return queryStr;
	}
	
	

	private void addCookies(HttpGet get,Map cookies){
		if(MapUtils.isNotEmpty(cookies)){
            Iterator iterator = cookies.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry entry = (Map.Entry) iterator.next();
                // Each cookie becomes its own Cookie header rather than one header joined with
                // semicolons.
                get.addHeader("Cookie", (String)entry.getKey()+"="+(String)entry.getValue());
            }
		}
	}
	
	private String addHeaders(HttpGet get,Map heads){
		 String charset ="";
		if(MapUtils.isNotEmpty(heads)){
            Iterator iterator = heads.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry entry = (Map.Entry) iterator.next();
                // Only a Content-Type header that mentions charset sets the result, and with
                // several such headers the last one seen wins. Every header is still added.
                if("Content-Type".equalsIgnoreCase((String)entry.getKey()) && 
                		StringUtils.containsIgnoreCase((CharSequence)entry.getValue(), "charset")){
                	charset = extractCharset((String)entry.getValue());
                }
                get.addHeader((String)entry.getKey(), (String)entry.getValue());
            }
		}
		return charset;
	}
	
	/**
	 * Takes the text after the first = following "charset", up to the next ;. Example: "text/html;
	 * charset=UTF-8; q=1" gives charstr "charset=UTF-8; q=1", parts "charset", "UTF-8; q", "1",
	 * and the result "UTF-8". With no = after charset, charsets[1] throws
	 * ArrayIndexOutOfBoundsException.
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
