/*
 * Declares a single read that returns transform rule records as a Vector of maps.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;
import java.util.Vector;

public interface ITransformDAO 
{
	public Vector<Map<String, Object>> getDBTransformRuleRecords() throws Exception;
}
