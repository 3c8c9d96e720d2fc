/*
 * Turns the uids stored by audited operations into readable names and paths for audit records.
 * Each method loads one entity through its injected API and returns one field of it, or joins
 * several. Job, flow, DAG and job category descriptions join the business entity name, the job
 * category name and the object name with "::", for example "Finance::Daily::LoadOrders". Mutex,
 * pluginlet and metadata descriptions use "." between parts, and "/" stands for an entry with no
 * category. Job, flow and DAG lookups first read the category uid from the loaded object, then
 * fetch the category and its business entity by that uid. The class keeps no state besides the
 * injected APIs, and exceptions from the lookups pass through to the caller.
 */
package com.lanmeren.trinity.web.auditing;

import com.lanmeren.trinity.lib.api.BusEntityAPI;
import com.lanmeren.trinity.lib.api.ConnectionAPI;
import com.lanmeren.trinity.lib.api.DomainAPI;
import com.lanmeren.trinity.lib.api.ExcludeFrequencyAPI;
import com.lanmeren.trinity.lib.api.FileSourceAPI;
import com.lanmeren.trinity.lib.api.FrequencyAPI;
import com.lanmeren.trinity.lib.api.HouseKeepingRuleAPI;
import com.lanmeren.trinity.lib.api.JCSAgentAPI;
import com.lanmeren.trinity.lib.api.JobAPI;
import com.lanmeren.trinity.lib.api.JobCategoryAPI;
import com.lanmeren.trinity.lib.api.JobDAGAPI;
import com.lanmeren.trinity.lib.api.JobFlowAPI;
import com.lanmeren.trinity.lib.api.JobGroupAPI;
import com.lanmeren.trinity.lib.api.MetadataDatabaseAPI;
import com.lanmeren.trinity.lib.api.MetadataTableAPI;
import com.lanmeren.trinity.lib.api.MutexAPI;
import com.lanmeren.trinity.lib.api.MutexCategoryAPI;
import com.lanmeren.trinity.lib.api.PluginletAPI;
import com.lanmeren.trinity.lib.api.PluginletCategoryAPI;
import com.lanmeren.trinity.lib.api.RoleAPI;
import com.lanmeren.trinity.lib.api.TrinityUserAPI;
import com.lanmeren.trinity.lib.api.UserGroupAPI;
import com.lanmeren.trinity.lib.api.WorkingCalendarAPI;
import com.lanmeren.trinity.lib.api.jobstep.JobStepAPI;
import com.lanmeren.trinity.lib.api.streamjob.FileGatewayUserAPI;
import com.lanmeren.trinity.lib.api.streamjob.StreamBrokerAPI;
import com.lanmeren.trinity.lib.api.streamjob.StreamClusterAPI;
import com.lanmeren.trinity.lib.api.streamjob.StreamJobCategoryAPI;
import com.lanmeren.trinity.lib.api.streamjob.StreamNotificationAPI;
import com.lanmeren.trinity.lib.api.streamjob.StreamStreamJobAPI;
import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayAPI;
import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayAuthAPI;
import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayCategoryAPI;
import com.lanmeren.trinity.web.model.streamjob.StreamClusterDTO;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.BusEntityDTO;
import com.lanmeren.trinity.web.model.JobCategoryDTO;
import com.lanmeren.trinity.web.model.JobDAGDTO;
import com.lanmeren.trinity.web.model.JobDTO;
import com.lanmeren.trinity.web.model.JobFlowDTO;
import com.lanmeren.trinity.web.model.JobGroupDTO;
import com.lanmeren.trinity.web.model.JobStepDTOEx;
import com.lanmeren.trinity.web.model.MetadataDatabaseDTO;
import com.lanmeren.trinity.web.model.MetadataTableDTO;
import com.lanmeren.trinity.web.model.MutexDTO;
import com.lanmeren.trinity.web.model.PluginletCategoryDTO;
import com.lanmeren.trinity.web.model.PluginletDTO;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditingHelper {
	@Autowired
	private BusEntityAPI busEntityAPI;
	@Autowired
	private ConnectionAPI connectionAPI;
	@Autowired
	private FileSourceAPI fileSourceAPI;
	@Autowired
	private FrequencyAPI frequencyAPI;
	@Autowired
	private DomainAPI domainAPI;
	@Autowired
	private ExcludeFrequencyAPI excludeFrequencyAPI;
	@Autowired
	private JCSAgentAPI jcsAgentAPI;
	@Autowired
	private JobAPI jobAPI;
	@Autowired
	private JobCategoryAPI jobCategoryAPI;
	@Autowired
	private JobGroupAPI jobGroupAPI;
	@Autowired
	private JobDAGAPI jobDAGAPI;
	@Autowired
	private JobFlowAPI jobFlowAPI;
	@Autowired
	private JobStepAPI jobStepAPI;
	@Autowired
	private RoleAPI roleAPI;
	@Autowired
	private TrinityUserAPI trinityUserAPI;
	@Autowired
	private UserGroupAPI userGroupAPI;
	@Autowired
	private WorkingCalendarAPI workingCalendarAPI;
	@Autowired
	private HouseKeepingRuleAPI houseKeepingRuleAPI;
	@Autowired
	private PluginletAPI pluginletAPI;
	@Autowired
	private PluginletCategoryAPI pluginletCategoryAPI;
	@Autowired
	private MetadataTableAPI metadataTableAPI;
	@Autowired
	private MetadataDatabaseAPI metadataDatabaseAPI;
	@Autowired
	private MutexAPI mutexAPI;
	@Autowired
	private MutexCategoryAPI mutexCategoryAPI;
	@Autowired
	private StreamClusterAPI clusterAPI;
	@Autowired
	private StreamBrokerAPI streamBrokerAPI;
	@Autowired
	private StreamStreamJobAPI streamStreamJobAPI;
	@Autowired
	private StreamJobCategoryAPI streamJobCategoryAPI;
	@Autowired
	private StreamNotificationAPI streamNotificationAPI;
	@Autowired
	private FileGatewayUserAPI fileGatewayUserAPI;
	@Autowired
	private ApiGatewayAPI apiGatewayAPI;
	@Autowired
	private ApiGatewayCategoryAPI apiGatewayCategoryAPI;
	@Autowired
	private ApiGatewayAuthAPI apiGatewayAuthAPI;

	public String getBusEntityName(String entityUid) throws SQLException {
		return busEntityAPI.getEntityByEntityUid(entityUid).busentityname;
	}

	/**
	 * A null or blank uid, or the literal text "null", yields "/" for the root category without a
	 * lookup. The check trims first, so " null " also counts. Any other value is passed to the API
	 * untrimmed.
	 */
	public String getConnectionCategoryName(String connCateUid) throws SQLException {
		if (null == connCateUid || connCateUid.trim().isEmpty() || connCateUid.trim().equals("null")) {
			return "/";
		} else {
			return connectionAPI.getCategoryByCategoryUid(connCateUid).conncategoryname;
		}
	}

	public String getConnectionName(String connUid) throws SQLException {
		return connectionAPI.getConnectionByConnectionUid(connUid).connectionname;
	}

	/**
	 * Uses the same root-category rule as connection categories: null, blank or "null" after
	 * trimming gives "/".
	 */
	public String getFilesourceCategoryName(String fsCateUid) throws SQLException {
		if (null == fsCateUid || fsCateUid.trim().isEmpty() || fsCateUid.trim().equals("null")) {
			return "/";
		} else {
			return fileSourceAPI.getCategoryByCategoryUid(fsCateUid).fscategoryname;
		}
	}

	public String getFilesourceName(String fsUid) throws SQLException {
		return fileSourceAPI.getFileSourceByFileSourceUid(fsUid).filesourcename;
	}

	/**
	 * Uses the same root-category rule: null, blank or "null" after trimming gives "/", and
	 * anything else is looked up untrimmed.
	 */
	public String getFrequencyCategoryName(String freqCateUid) throws SQLException {
		if (null == freqCateUid || freqCateUid.trim().isEmpty() || freqCateUid.trim().equals("null")) {
			return "/";
		} else {
			return frequencyAPI.getCategoryByCategoryUid(freqCateUid).freqcategoryname;
		}
	}

	public String getFrequencyName(String freqUid) throws SQLException {
		return frequencyAPI.getFrequencyByFrequencyUid(freqUid).frequencyname;
	}

	public String getDomainName(String domainUid) throws SQLException {
		return domainAPI.getDomainByDomainUid(domainUid).name;
	}

	public String getExcludeFrequencyName(String exFreUid) throws SQLException {
		return excludeFrequencyAPI.getExcludeFrequencyByExcludeFrequencyUid(exFreUid).excludefrequencyname;
	}

	public String getJCSAgentName(String agentUid) throws SQLException {
		return jcsAgentAPI.getAgentByAgentUid(agentUid).agentname;
	}

	/**
	 * Virtual agents are read through the same agent API as real agents, but by their own call,
	 * and the method returns virtualagentname.
	 */
	public String getJCSVirtualAgentName(String vAgentUid) throws SQLException {
		return jcsAgentAPI.getVirtualAgentByVirtualAgentUid(vAgentUid).virtualagentname;
	}

	/**
	 * "J", "X" and "Y" resolve as jobs, "F" as a job flow and "D" as a job DAG. Any
	 * other type throws, and a null taskType throws NullPointerException from the switch.
	 */
	public String getJobAndFlowDescByTaskType(String jobAndFlowUid, String taskType) throws SQLException {
		String jobAndFlowDesc = null;
		switch (taskType) {
			case "J":
			case "X":
			case "Y":
				jobAndFlowDesc = getJobDesc(jobAndFlowUid);
				break;
			case "F":
				jobAndFlowDesc = getJobFlowDesc(jobAndFlowUid);
				break;
			case "D":
				jobAndFlowDesc = getJobDAGDesc(jobAndFlowUid);
				break;
			default:
				throw new JCSRuntimeException("Unsupported task type : " + taskType);
		}
		return jobAndFlowDesc;
	}

	/**
	 * Both lookups use the category uid, so the entity is the one that owns this category, giving
	 * for example "Finance::Daily".
	 */
	public String getJobCategoryDesc(String categoryUid) throws SQLException {
		JobCategoryDTO category = jobCategoryAPI.getCategoryByCategoryUid(categoryUid);
		BusEntityDTO entity = busEntityAPI.getEntityByCategoryUid(categoryUid);
		return entity.busentityname + "::" + category.categoryname;
	}

	/**
	 * A job group stores its own business entity uid, so the entity is loaded by that uid rather
	 * than through a category. The result is "Entity::GroupName".
	 */
	public String getJobGroupDesc(String jobGroupUid) throws SQLException {
		JobGroupDTO jobGroup = jobGroupAPI.getJobGroupByUid(jobGroupUid);
		BusEntityDTO entity = busEntityAPI.getEntityByEntityUid(jobGroup.getBusentityuid());
		return entity.busentityname + "::" + jobGroup.getJobgroupname();
	}

	/**
	 * Loads the DAG first because its category uid drives both later lookups. The result is
	 * "Entity::Category::DagName".
	 */
	public String getJobDAGDesc(String jobDAGUid) throws SQLException {
		JobDAGDTO dag = jobDAGAPI.getJobDAGByDAGUid(jobDAGUid);
		JobCategoryDTO category = jobCategoryAPI.getCategoryByCategoryUid(dag.getCategoryuid());
		BusEntityDTO entity = busEntityAPI.getEntityByCategoryUid(dag.getCategoryuid());
		return entity.busentityname + "::" + category.categoryname + "::" + dag.getDagname();
	}

	public String getJobDAGName(String jobDAGUid) throws SQLException {
		return jobDAGAPI.getJobDAGByDAGUid(jobDAGUid).getDagname();
	}

	/**
	 * Unlike the other description methods, this returns only the cluster name, with no entity or
	 * category prefix.
	 */
	public String getStreamClusterDesc(String clusterUid) throws SQLException {
		StreamClusterDTO cluster = clusterAPI.getClusterByUid(clusterUid);
		return cluster.getClustername();
	}

	public String getStreamBrokerName(String brokeruid) throws SQLException {
		return streamBrokerAPI.getBrokerByUid(brokeruid).getBrokername();
	}

	public String getStreamJobName(String jobuid) throws SQLException {
		return streamStreamJobAPI.getStreamJobByUid(jobuid).getJobname();
	}

	public String getStreamJobCategoryName(String categoryuid) throws SQLException {
		return streamJobCategoryAPI.getJobCategoryByUid(categoryuid).getCategoryname();
	}

	public String getStreamNotificationName(String notificationuid) throws SQLException {
		return streamNotificationAPI.getNotificationByUid(notificationuid).getNotificationname();
	}

	public String getFileGatewayUserAccount(String useruid) throws SQLException {
		return fileGatewayUserAPI.getFtpUser(useruid).getUseraccount();
	}

	/**
	 * The three API gateway lookups use a plain get call and declare no SQLException, unlike the
	 * other methods here.
	 */
	public String getApiGatewayApiName(String apiuid) {
		return apiGatewayAPI.get(apiuid).getApiname();
	}

	public String getApiGatewayCategoryName(String categoryuid) {
		return apiGatewayCategoryAPI.get(categoryuid).getCategoryname();
	}

	public String getApiGatewayAuthName(String authuid) {
		return apiGatewayAuthAPI.get(authuid).getAuthname();
	}

	/**
	 * getJobAndFlowDescByTaskType uses this format for the types "J", "X" and "Y", and
	 * getJobStepDesc uses it as the prefix for a step.
	 */
	public String getJobDesc(String jobUid) throws SQLException{
		JobDTO job = jobAPI.getJobByJobUid(jobUid);
		JobCategoryDTO category = jobCategoryAPI.getCategoryByCategoryUid(job.categoryuid);
		BusEntityDTO entity = busEntityAPI.getEntityByCategoryUid(job.categoryuid);
		return entity.busentityname + "::" + category.categoryname + "::" + job.jobName;
	}

	/**
	 * Tries the same uid as a job, then as a job flow, then as a job DAG. Each later attempt runs
	 * only if the earlier one threw JCSRuntimeException. The first success is returned in the same
	 * three-part format as getJobDesc. Any other exception, such as SQLException, propagates at
	 * once without trying the next kind.
	 */
	public String getJobExecutionDesc(String jobUid) throws SQLException {
		try {
			JobDTO job = jobAPI.getJobByJobUid(jobUid);
			JobCategoryDTO category = jobCategoryAPI.getCategoryByCategoryUid(job.categoryuid);
			BusEntityDTO entity = busEntityAPI.getEntityByCategoryUid(job.categoryuid);
			return entity.busentityname + "::" + category.categoryname + "::" + job.jobName;
		} catch (JCSRuntimeException e1) {
			try {
				JobFlowDTO flow = jobFlowAPI.getFlowByFlowUid(jobUid);
				JobCategoryDTO category = jobCategoryAPI.getCategoryByCategoryUid(flow.getCategoryuid());
				BusEntityDTO entity = busEntityAPI.getEntityByCategoryUid(flow.getCategoryuid());
				return entity.busentityname + "::" + category.categoryname + "::" + flow.getFlowname();
			} catch (JCSRuntimeException e2) {
				try {
					JobDAGDTO jobdag = jobDAGAPI.getJobDAGByDAGUid(jobUid);
					JobCategoryDTO category = jobCategoryAPI.getCategoryByCategoryUid(jobdag.getCategoryuid());
					BusEntityDTO entity = busEntityAPI.getEntityByCategoryUid(jobdag.getCategoryuid());
					return entity.busentityname + "::" + category.categoryname + "::" + jobdag.getDagname();
				} catch (JCSRuntimeException e3) {
					// When all three lookups throw JCSRuntimeException, their exceptions are
					// dropped and one generic exception replaces them.
					throw new JCSRuntimeException("Job/JobFlow/JobDAG does not exist!");
				}
			}
		}
	}

	public String getJobFlowDesc(String jobFlowUid) throws SQLException{
		JobFlowDTO flow = jobFlowAPI.getFlowByFlowUid(jobFlowUid);
		JobCategoryDTO category = jobCategoryAPI.getCategoryByCategoryUid(flow.getCategoryuid());
		BusEntityDTO entity = busEntityAPI.getEntityByCategoryUid(flow.getCategoryuid());
		return entity.busentityname + "::" + category.categoryname + "::" + flow.getFlowname();
	}

	public String getJobFlowName (String jobFlowUid) throws SQLException {
		return jobFlowAPI.getFlowByFlowUid(jobFlowUid).getFlowname();
	}

	public String getJobName(String jobUid) throws SQLException{
		return jobAPI.getJobByJobUid(jobUid).jobName;
	}

	/**
	 * Works in the reverse direction from getJobName: a job name is resolved to its uid only
	 * within the given category.
	 */
	public String getJobUid(String categoryUid, String jobName) throws SQLException{
		return jobAPI.getJobByJobName(categoryUid, jobName).jobuid;
	}

	/**
	 * The job is loaded through the step's job uid, and the step name is appended after a ".", for
	 * example "Finance::Daily::LoadOrders.Extract".
	 */
	public String getJobStepDesc(String jobStepUid) throws SQLException{
		JobStepDTOEx step = jobStepAPI.getJobStepByStepUid(jobStepUid);
		return getJobDesc(step.getJobuid()).concat("." + step.getStepname());
	}

	public String getRoleName(String roleUid) throws SQLException{
		return roleAPI.getRoleByRoleUid(roleUid).rolename;
	}

	public String getTrinityUserName (String userUid) throws SQLException {
		return trinityUserAPI.getTrinityUserByUserUid(userUid).username;
	}

	public String getUserGroupName (String groupUid) throws SQLException {
		return userGroupAPI.getUserGroupByGroupUid(groupUid).groupname;
	}

	public String getWorkingCalendarName(String calendarUid) throws SQLException {
		return workingCalendarAPI.getWorkingCalendarByWorkingCalendarUid(calendarUid).wcalendarname;
	}

	public String getHouseKeepingRuleName(String hkrUid) throws SQLException {
		return houseKeepingRuleAPI.getHouseKeepingRuleByUid(hkrUid).name;
	}

	/**
	 * A category uid of "Mutex", after trimming, marks a mutex with no category and gives "/.Name"
	 * without a category lookup. Otherwise the result is "Category.Name", and the stored category
	 * uid is passed to the lookup untrimmed.
	 */
	public String getMutexDesc(String mutexUid) throws SQLException {
		MutexDTO mutex = mutexAPI.getMutexByUid(mutexUid);
		if ("Mutex".equals(mutex.getMutexcategoryuid().trim())) {
			return "/." + mutex.getMutexname();
		}
		return mutexCategoryAPI.getMutexCategoryByUid(mutex.getMutexcategoryuid()).getMutexcategoryname() + "." + mutex.getMutexname();
	}

	/**
	 * The same "Mutex" value stands for the root and returns "/". A null uid throws
	 * NullPointerException at trim.
	 */
	public String getMutexCategoryName(String mutexCategoryUid) throws SQLException {
		if ("Mutex".equals(mutexCategoryUid.trim())) {
			return "/";
		}
		return mutexCategoryAPI.getMutexCategoryByUid(mutexCategoryUid).getMutexcategoryname();
	}

	public String getPluginletName(String PluginUid) throws SQLException {
		return pluginletAPI.getPluginletByPluginletUid(PluginUid).getPluginletname();
	}

	/**
	 * A category uid of "Pluginlet" marks an uncategorised pluginlet and gives "/.Name". Otherwise
	 * the category is fetched with getPluginletCategoryByPluginletUid, using the pluginlet's own
	 * uid rather than the category uid read above.
	 */
	public String getPluginletDesc(String pluginletUid) throws SQLException {
		PluginletDTO pluginlet = pluginletAPI.getPluginletByPluginletUid(pluginletUid);
		if ("Pluginlet".equals(pluginlet.getPluginletcategoryuid().trim())) {
			return "/." + pluginlet.getPluginletname();
		}
		PluginletCategoryDTO pluginletCategory = pluginletCategoryAPI
				.getPluginletCategoryByPluginletUid(pluginletUid);
		return pluginletCategory.getPluginletcategoryname() + "." + pluginlet.getPluginletname();
	}

	/**
	 * The database name is prefixed only when the table has a non-blank database uid. For example,
	 * a table in database "sales" gives "sales.orders", and a table with no database gives just
	 * "orders".
	 */
	public String getMetaTableDESC(String metaTableUid) throws SQLException {
		StringBuilder builder = new StringBuilder();
		MetadataTableDTO metaTable = metadataTableAPI.getTableByTableUid(metaTableUid);
		if (StringUtils.isNotBlank(metaTable.metadatabaseuid)) {
			MetadataDatabaseDTO metaDatabase = metadataDatabaseAPI
					.getDatabaseByDBUid(metaTable.metadatabaseuid);
			builder.append(metaDatabase.metadatabasename).append('.');
		}
		builder.append(metaTable.metatablename);
		return builder.toString();
	}

	/**
	 * The "Pluginlet" value returns "/" for the root. Any other uid is looked up as a category
	 * uid, and null throws at trim.
	 */
	public String getPluginletCategoryName(String pluginletCategoryUid) throws SQLException {
		if ("Pluginlet".equals(pluginletCategoryUid.trim())) {
			return "/";
		}
		return pluginletCategoryAPI.getPluginletCategoryByPluginletCategoryUid(pluginletCategoryUid).getPluginletcategoryname();
	}

}
