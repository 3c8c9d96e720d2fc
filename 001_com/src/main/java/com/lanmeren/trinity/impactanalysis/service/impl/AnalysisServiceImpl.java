/*
 * Builds and stores relation records (Metarelation) and their column mappings for data migration
 * job steps. Each analysis entry point loads job steps and parses each step's XML into a map of
 * plugins keyed by uid. It hands that map to the private saveMetarelation, which creates the
 * relations and resolves reader sources and writer targets to stored tables or entities through
 * getMatchTable. saveMetarelation then deletes the step's old relations and saves the new ones.
 * The remaining public methods pass straight through to the relation DAO.
 */
package com.lanmeren.trinity.impactanalysis.service.impl;

import com.lanmeren.trinity.impactanalysis.dao.JobStepDMDAO;
import com.lanmeren.trinity.impactanalysis.dao.JobStepDMDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.MetadatabaseDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetaentityDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetaentityDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.MetarelationDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetarelationDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.MetatableDAO;
import com.lanmeren.trinity.impactanalysis.dao.MetatableDAOImpl;
import com.lanmeren.trinity.impactanalysis.dao.ReferencecodeDAO;
import com.lanmeren.trinity.impactanalysis.service.AnalysisService;
import com.lanmeren.trinity.impactanalysis.service.DMPluginType;
import com.lanmeren.trinity.impactanalysis.util.DMParser;
import com.lanmeren.trinity.impactanalysis.util.MetaRelationUtil;
import com.lanmeren.trinity.impactanalysis.vo.DMPlugin;
import com.lanmeren.trinity.impactanalysis.vo.JobStepDM;
import com.lanmeren.trinity.impactanalysis.vo.Metaattribute;
import com.lanmeren.trinity.impactanalysis.vo.Metaentity;
import com.lanmeren.trinity.impactanalysis.vo.Metarelation;
import com.lanmeren.trinity.impactanalysis.vo.Metarelationmapping;
import com.lanmeren.trinity.impactanalysis.vo.Metatable;
import com.lanmeren.trinity.impactanalysis.vo.Metatablelayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalysisServiceImpl implements AnalysisService {

	/**
	 * Reads and writes relations and mappings, and removes a step's old relations before new ones
	 * are saved.
	 */
	private MetarelationDAO metaDao = new MetarelationDAOImpl();

	private JobStepDMDAO jobDao = new JobStepDMDAOImpl();

	private MetatableDAO tableDao = new MetatableDAOImpl();

	/**
	 * Supplies candidate entities and attributes, which getMatchTable checks after tables.
	 */
	private MetaentityDAO metaentityDAO = new MetaentityDAOImpl();

	public void setMetarelationDAO(MetarelationDAO metaDao) {
	}

	public void setJobStepDAO(JobStepDMDAO jobDao) {
	}

	public void setMetatableDAO(MetatableDAO tableDao) {
	}

	public void setMetadatabaseDAO(MetadatabaseDAO dbDao) {
	}

	public void setReferencecodeDAO(ReferencecodeDAO referencecodeDAO) {
	}

	public void setMetaentityDAO(MetaentityDAO metaentityDAO) {
	}

	@Override
	public List<Metarelation> getSourceTable(String connectionUid, String tableName) {
		return metaDao.queryMetarelationBySourceName(connectionUid, tableName);
	}

	@Override
	public List<Metarelation> getTargetTable(String connectionUid, String tableName) {
		return metaDao.queryMetarelationByTargetName(connectionUid, tableName);
	}

	/**
	 * find the stored table or entity whose columns best match the given columns
	 * 
	 * @param tableName table name, optionally schema qualified
	 * @param colList   column names
	 * @return { tableUid, status } where status is "N" for a full match, "W" for a
	 *         partial match and "E" for no match
	 */
	@Override
	public String[] getMatchTable(String tableName, List<String> colList) {
		// Default result of no uid and status E, returned unchanged for an empty name.
		String[] uid = new String[] { "", "E" };
		String qryTableName = tableName;
		if (tableName.length() == 0) {
			return uid;
		}
		// A qualified name loses its double quotes and keeps only what follows the first dot, so
		// "SCH"."ORDERS" becomes ORDERS; names without a dot are queried as given, quotes
		// included.
		if (tableName.indexOf(".") != -1) {
			qryTableName = tableName.replaceAll("\"", "");
			int beginIdx = qryTableName.indexOf(".") + 1;
			int endIdx = qryTableName.length();

			qryTableName = qryTableName.substring(beginIdx, endIdx);
		}
		// count scores one candidate, while matchCount keeps the best score over all tables and
		// entities and is never reset.
		int count = 0;
		int matchCount = 0;

		List<Metatable> tableList = tableDao.queryMetatableByTableName(qryTableName);
		for (Metatable metaTable : tableList) {
			List<Metatablelayout> colList2 = tableDao.queryMetatablelayoutByUid(metaTable.getMetatableuid());
			count = 0;
			for (String dmColName : colList) {
				for (Metatablelayout layout : colList2) {
					// Names compare case-insensitively; the score counts incoming and stored
					// column pairs with equal names.
					if (dmColName.equalsIgnoreCase(layout.getPk().getLayoutname())) {
						count++;
					}
					// Only a strictly higher score takes over, so on a tie the candidate seen
					// first wins.
					if (count > matchCount) {
						uid[0] = metaTable.getMetatableuid();
						matchCount = count;
					}
				}
			}
		}

		// Entities must beat the best table score found above to win.
		List<Metaentity> metaentityList = metaentityDAO.queryMetaentityByTableName(qryTableName);
		for (Metaentity metaTable : metaentityList) {
			List<Metaattribute> colList2 = metaentityDAO.queryMetaattribuateByUid(metaTable.getEntityuuid());
			count = 0;
			for (String dmColName : colList) {
				for (Metaattribute layout : colList2) {
					if (dmColName.equalsIgnoreCase(layout.getAttributename())) {
						count++;
					}
					if (count > matchCount) {
						uid[0] = metaTable.getEntityuuid();
						matchCount = count;
					}
				}
			}
		}

		// With 5 incoming columns, a best score of 5 gives N, 3 gives W and 0 gives E with an
		// empty uid; an empty column list always ends as E.
		if (matchCount == 0) {
			uid[1] = "E";
		} else if (matchCount == colList.size()) {
			uid[1] = "N";
		} else {
			uid[1] = "W";
		}

		return uid;
	}

	/**
	 * Takes the text after the last dot of srcName, removes every "Plugin", bumps it until unique
	 * and records it in srcList; null, empty or dotless input returns an empty string and records
	 * nothing.
	 */
	private String getName(List<String> srcList, String srcName) {
		String name = "";
		if (srcName == null) {
			return name;
		}
		if (srcName.length() == 0) {
			return name;
		}
		if (srcName.indexOf(".") == -1) {
			return name;
		}

		int beginIdx = srcName.lastIndexOf(".") + 1;
		int endIdx = srcName.length();

		name = srcName.substring(beginIdx, endIdx);
		name = name.replaceAll("Plugin", "");
		// bump the trailing digit until the name is unique
		while (srcList.contains(name)) {
			// Relies on a trailing digit, which the callers' Input1 and Output1 suffixes supply:
			// x.CsvReaderPluginInput1 gives CsvReaderInput1, or CsvReaderInput2 if that is already
			// listed.
			int count = Integer.valueOf(name.substring(name.length() - 1));
			String noCountName = name.substring(0, name.length() - 1);

			name = noCountName + (count + 1);
		}
		srcList.add(name);
		return name;
	}

	/**
	 * noMappingNameList lives for one call, so placeholder names are unique only within one plugin
	 * map.
	 */
	private void saveMetarelation(Map<String, DMPlugin> pluginMap) {

		List<Metarelation> metaList = MetaRelationUtil.createMetarelationList(pluginMap);
		String status = "";
		String jobStepUid = "";
		String shortStepUid = "";
		List<String> noMappingNameList = new ArrayList<>();
		for (Metarelation m : metaList) {
			String targetType = m.getTargettype();
			String srcType = m.getSourcetype();
			status = "";
			jobStepUid = m.getJobstepuid();
			// Needs a step uid at least 8 characters long; the short form ties placeholder uids to
			// their step.
			shortStepUid = jobStepUid.substring(0, 8);

			// For a reader target the source is the table read, matched on the reader's input
			// columns; with no match it gets the generated name, a hyphen and the short step uid.
			if (DMPluginType.READER.equals(targetType)) {
				DMPlugin plugin = pluginMap.get(m.getTargetuid());
				String table = m.getSourcename();
				String[] matchTable = getMatchTable(table, plugin.getInputColumnNames());
				status = matchTable[1];
				if ("E".equals(matchTable[1])) {
					m.setSourceuid(getName(noMappingNameList, m.getTargetname() + "Input1") + "-" + shortStepUid);
				} else {
					m.setSourceuid(matchTable[0]);
				}
			}
			// For a writer source the target is the table written, matched the same way on the
			// writer's input columns.
			if (DMPluginType.WRITER.equals(srcType)) {
				DMPlugin plugin = pluginMap.get(m.getSourceuid());
				String table = m.getTargetname();
				String[] matchTable = getMatchTable(table, plugin.getInputColumnNames());
				status = matchTable[1];
				if ("E".equals(matchTable[1])) {
					m.setTargetuid(getName(noMappingNameList, m.getSourcename() + "Output1") + "-" + shortStepUid);
				} else {
					m.setTargetuid(matchTable[0]);
				}
			}
			// Relations with neither a reader target nor a writer source get an empty status.
			m.setStatus(status);
		}
		List<Metarelationmapping> mappingList = MetaRelationUtil.createMetarelationmappingList(pluginMap);

		// delete old Metarelations
		List<Metarelation> currentMetas = metaDao.queryMetarelationByStepUid(jobStepUid);
		// Uses the step uid of the last relation in the loop; its old relations and mappings are
		// deleted before saving so that a rerun replaces the step's stored relations.
		if (currentMetas.size() > 0) {
			List<String> metaUidList = new ArrayList<>();
			for (Metarelation m : currentMetas) {
				metaUidList.add(m.getMetarelationuid());
			}
			metaDao.deleteMetarelation(metaUidList);
			metaDao.deleteMetarelationmapping(metaUidList);
		}
		metaDao.saveMetarelation(metaList);

		metaDao.saveMetarelationmapping(mappingList);
	}

	/**
	 * Reparses every job step but re-analyses only those with a plugin whose TABLE_NAME property
	 * equals tableName exactly; one matching plugin is enough.
	 */
	public void analysisDmTableImpact(String tableName) {
		List<JobStepDM> list = jobDao.queryAll();
		for (JobStepDM jobSetp : list) {

			String jobStepId = jobSetp.getStepuid();
			Map<String, DMPlugin> pluginMap = DMParser.createPlugin(jobStepId, jobSetp.getXmldata());

			boolean isMatch = false;
			Set<String> keySet = pluginMap.keySet();
			for (String key : keySet) {
				DMPlugin plugin = pluginMap.get(key);
				String pluginTable = plugin.getProperty("TABLE_NAME");
				if (tableName.equals(pluginTable)) {
					isMatch = true;
					break;
				}
			}
			if (isMatch) {
				saveMetarelation(pluginMap);
			}
		}
	}

	/**
	 * Each step found is parsed and its relations replaced on their own.
	 */
	public void analysisDmJobStepImpact(String stepName) {
		List<JobStepDM> list = jobDao.queryByJobStepName(stepName);
		for (JobStepDM jobSetp : list) {
			String jobStepId = jobSetp.getStepuid();
			Map<String, DMPlugin> pluginMap = DMParser.createPlugin(jobStepId, jobSetp.getXmldata());
			saveMetarelation(pluginMap);
		}
	}

	public void analysisDmJobImpact(String jobName) {
		List<JobStepDM> list = jobDao.queryByJobName(jobName);
		for (JobStepDM jobSetp : list) {
			String jobStepId = jobSetp.getStepuid();
			Map<String, DMPlugin> pluginMap = DMParser.createPlugin(jobStepId, jobSetp.getXmldata());
			saveMetarelation(pluginMap);
		}
	}

	@Override
	public List<Metarelation> getMetarelationByStep(String stepUid) {
		return metaDao.queryMetarelationByStepUid(stepUid);
	}

	@Override
	public List<Metarelationmapping> getMetarelationmappingByUid(List<String> uidList) {
		return metaDao.queryMetarelationmapping(uidList);
	}

	/**
	 * Analysis Data Migration impact for dm plugin
	 */
	@Override
	public void analysisDmImpact() {
		// Re-analyses every job step in turn, replacing each one's relations.
		List<JobStepDM> list = jobDao.queryAll();
		for (JobStepDM jobSetp : list) {
			String jobStepId = jobSetp.getStepuid();
			Map<String, DMPlugin> pluginMap = DMParser.createPlugin(jobStepId, jobSetp.getXmldata());
			saveMetarelation(pluginMap);
		}
	}

	/**
	 * Analysis Data Migration impact for dm plugin by dm job step uid
	 * 
	 * @param uid
	 */
	@Override
	public void analysisImpactDmJobStepUid(String uid) {
		// A null uid returns before any query is run.
		if (uid == null) {
			return;
		}
		List<JobStepDM> list = jobDao.queryByJobStepUid(uid);
		for (JobStepDM jobSetp : list) {
			String jobStepId = jobSetp.getStepuid();
			Map<String, DMPlugin> pluginMap = DMParser.createPlugin(jobStepId, jobSetp.getXmldata());
			saveMetarelation(pluginMap);
		}
	}

	@Override
	public void deleteMetarelationByStepUid(String jobStepUid) {
		metaDao.deleteMetarelationByStepUid(jobStepUid);
	}

	@Override
	public void deleteMetarelationByStepUidList(List<String> stepUidList) {
		metaDao.deleteMetarelationByStepUidList(stepUidList);
	}

	@Override
	public void saveMetarelation(List<Metarelation> metarelationList) {
		metaDao.saveMetarelation(metarelationList);
	}

	@Override
	public void saveMetarelationmapping(List<Metarelationmapping> metarelationmappingList) {
		metaDao.saveMetarelationmapping(metarelationmappingList);

	}

}
