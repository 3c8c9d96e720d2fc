/*
 * Common contract for senders that turn a settings map into one HTTP request and return its
 * outcome as a map.
 */
package com.lanmeren.trinity.http.impl;

import java.util.Map;

/**
 * 创建HTTP接口
 */
public interface HttpNotify {

	Map sendNotify(Map<String, Object> data) throws Exception;

}
