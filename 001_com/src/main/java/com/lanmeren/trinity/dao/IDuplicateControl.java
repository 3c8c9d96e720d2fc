/*
 * Declares category creation from a source category, and job duplication whose flags select
 * copying dependency rules, steps and frequencies.
 */
package com.lanmeren.trinity.dao;

import java.util.Map;

public interface IDuplicateControl {

	public boolean createNewCategory(String businessUid, String sourceCategoryUid,String sourceCategoryName, String categoryUid) throws Exception;

	public boolean duplicateJobs(String promptList, String categoryUid,String jobUids, boolean copyDepRule, boolean copyStep, boolean copyFreq, Map<String, Object> map) throws Exception;
}
