package com.lanmeren.jcs.server.notification.http;

import java.util.Map;

/**
 * HttpNotifyManagemen reads "responseCode" from the returned map, and "responseString" when the
 * code is "200".
 */
public abstract interface HttpNotify {
	
	/**
	 * 发送消息的方法
	 * @param httpMessageMap 消息的集合
	 * @return  发送的结果
	 */
	public abstract Map send(Map httpMessageMap) throws Exception;

}
