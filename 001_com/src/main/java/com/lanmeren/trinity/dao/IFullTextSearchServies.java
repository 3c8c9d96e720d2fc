package com.lanmeren.trinity.dao;

import java.util.List;
import java.util.Map;

/**
 * Dates are passed as Strings, and the method declares no checked exception.
 */
public interface IFullTextSearchServies {
	/**
	 * Search task logs by key word
	 * 
	 * @param keyWord key word
	 * @param startDate start date
	 * @param endDate end date
	 * @return task uid lists
	 */
	public Map<String, List<String>> taskLogSearch(String keyWord, String startDate, String endDate);
}
