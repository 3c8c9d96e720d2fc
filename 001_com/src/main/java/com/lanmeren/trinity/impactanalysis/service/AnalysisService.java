package com.lanmeren.trinity.impactanalysis.service;

import com.lanmeren.trinity.impactanalysis.vo.Metarelation;
import com.lanmeren.trinity.impactanalysis.vo.Metarelationmapping;

import java.util.List;

public interface AnalysisService {

	/**
	 * AnalysisServiceImpl passes the second argument on as a table name, not a uid.
	 */
	public List<Metarelation> getSourceTable(String connectionUid, String tableUid);

	public List<Metarelation> getTargetTable(String connectionUid, String tableUid);
	
	/**
	 * Returns the relations stored for one job step.
	 */
	public List<Metarelation> getMetarelationByStep(String stepUid);
	
	
	/**
	 * Fetches the column mappings of the given relation uids.
	 */
	public List<Metarelationmapping> getMetarelationmappingByUid(List<String> uidList);

	/**
	 * find the stored table or entity whose columns best match the given columns
	 * @param dmColumn table name
	 * @param dbColumnList column names
	 * @return { tableUid, status }
	 */
	public String[] getMatchTable(String dmColumn, List<String> dbColumnList);


	/**
	 * Analysis Data Migration impact for dm plugin
	 */
	public void analysisDmImpact();

	public void analysisDmJobImpact(String jobName);

	public void analysisDmJobStepImpact(String stepName);

	/**
	 * Analysis Impact about DM table
	 * @param tableName
	 */
	public void analysisDmTableImpact(String tableName);
	
	/**
	 * Analysis Data Migration impact for dm plugin by dm job step uid
	 * @param uid
	 */
	public void analysisImpactDmJobStepUid(String uid);
	
	/**
	 * delete existed Metarelation
	 * @param jobStepUid
	 */
	public void deleteMetarelationByStepUid(String jobStepUid);
	
	/**
	 * delete existed Metarelation
	 * @param jobStepUidList
	 */
	public void deleteMetarelationByStepUidList(List<String> jobStepUidList);
	
	/**
	 * Stores the given relations as they are, with no table matching and no removal of earlier
	 * rows.
	 */
	public void saveMetarelation(List<Metarelation> metarelationList);
	
	public void saveMetarelationmapping(List<Metarelationmapping> metarelationmappingList);
}
