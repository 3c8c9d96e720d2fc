/*
 * Contract for sending one HTTP notification described by a map of request settings.
 */
package com.lanmeren.trinity.http;

import java.util.Map;

public interface IHttpNotifyManagement {
	/**
	 * 根据Http请求类型 选择具体发送请求类(get/post)
	 */
	Map<String, String> sendHttpNotify(Map dataMap);
}
