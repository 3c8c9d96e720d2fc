/*
 * Entry point for HTTP notifications: it picks the GET or POST sender from httpMethod, runs it and
 * flattens the outcome into a result map. result stays "1" unless the sender returns a non-empty
 * map, which sets "0" with httpCode and, for status 200, httpMes. Failures are caught and add
 * errMes instead of being thrown.
 */
package com.lanmeren.jcs.server.notification.http;

import com.lanmeren.jcs.server.log.JCSLog;

import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;

public class HttpNotifyManagemen {
	/**
	 * 使用HTTP协议发送消息
	 * @param httpMessageMap
	 */
	public Map execute(Map httpMessageMap){
		Map rtnMap =new HashMap();
		rtnMap.put("result", "1");
		try {
			// An httpMethod other than get or post, in any case, gives no sender, so result stays
			// "1" with no errMes. A missing httpMethod throws NullPointerException, caught below.
			HttpNotify httpNotifyImple = this.createNotifyImple(httpMessageMap.get("httpMethod").toString());
			if (httpNotifyImple != null) {
				Map rtMap = httpNotifyImple.send(httpMessageMap);
				if (null != rtMap && rtMap.size()!=0) {
					String responseCode = ((String)rtMap.get("responseCode")).toString();
					JCSLog.logHttp(this.getClass(), "http response code "+responseCode,null);
					rtnMap.put("httpCode", responseCode);
					if("200".equals(responseCode)){
						rtnMap.put("httpMes", ((String)rtMap.get("responseString")).toString());
						JCSLog.logHttp(this.getClass(), "http response sucess message :"+((String)rtMap.get("responseString")).toString(),null);
					}
					// "0" means a response came back, not that it was 200; httpCode tells which.
					rtnMap.put("result", "0");
				}
				
			}
		} catch (HttpHostConnectException err) {
			JCSLog.logHttp(this.getClass(), "Http Host Connect Error,please check url :" + err.getMessage(),null);					    
			rtnMap.put("errMes", "Http Host Connect Error,please check url :" + err.getMessage());
			
		} catch (SocketTimeoutException err) {
			JCSLog.logHttp(this.getClass(), "Response Timeout :" + err.getMessage(),null);					    
			rtnMap.put("errMes", "Response Timeout :" + err.getMessage());
		} catch (Exception err) {
			JCSLog.logHttp(this.getClass(), "",err);					    
			rtnMap.put("errMes", " Http other error " + err.getMessage());
		}
		return rtnMap;
	}
	
	/**
	 * 根据httpMethod确定使用get或post发送消息
	 * @param httpMethod
	 */
	private HttpNotify createNotifyImple(String httpMethod){
		HttpNotify httpNotifyImple=null;
		if("get".equalsIgnoreCase(httpMethod)){
			httpNotifyImple = new HttpNotifyGetImpl();
		}else if("post".equalsIgnoreCase(httpMethod)){
			httpNotifyImple = new HttpNotifyPostImpl();
		}
		return httpNotifyImple;
	}
	
	
}
