package com.lanmeren.trinity.dao.impl;

import com.lanmeren.trinity.common.util.ConnectionUtil;
import com.lanmeren.trinity.dao.IHelpDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * User Help Data
 * 
 */
public class HelpDAOImpl implements IHelpDAO {

	/**
	 * Searches jobs and their steps. Each non-empty term adds a LIKE condition, and a term
	 * starting with "$" is matched against the stored alias rather than the resolved name. Every
	 * argument must be non-null, because isEmpty is called on each one before the try block, so a
	 * null throws NullPointerException to the caller. Each map holds one result row, and all its
	 * values are non-null.
	 */
	@Override
	public List<Map<String, String>> searchJob(String domain, String busEntity,
			String category, String job, String agent, String connection, String frequency, String filesource, String text) {

		// If the query fails, this list is returned empty or with only the rows read so far, so
		// the caller cannot tell a failure from no match.
		List<Map<String, String>> retList = new ArrayList<Map<String, String>>();

		// store each terms if they are not empty
		List<String> parameterList = new LinkedList<String>();
		// Each flag adds one condition below. Conditions are appended in the same order as values
		// go into parameterList, so binding by position lines up. Adding a term means keeping both
		// orders in step.
		boolean cdDomain = false;
		boolean cdEntity = false;
		boolean cdCategory = false;
		boolean cdJob = false;
		boolean cdAgent = false;
		boolean cdConnection = false;
		boolean cdFrequency = false;
		boolean cdFilesource = false;
		boolean cdText = false;
		boolean cdAliasDomain = false;
		boolean cdAliasAgent = false;
		boolean cdAliasConnection = false;
		boolean cdAliasFrequency = false;
		boolean cdAliasFilesource = false;

		// A term without "%" is wrapped for a contains match, e.g. "sales" becomes "%sales%". A
		// term that already holds "%" is used as typed, so the user controls the wildcards.
		if (!domain.isEmpty() && domain.indexOf("$") != 0) {
			cdDomain = true;
			if (domain.indexOf("%") == -1) {
				domain = "%" + domain + "%";
			}
			parameterList.add(domain);
		} else if (domain.indexOf("$") == 0) {
			// Alias terms are always wrapped, even when they already contain "%". The domain and
			// alias domain branches exclude each other, so this term fills only one placeholder.
			cdAliasDomain = true;
			domain = "%" + domain + "%";
			parameterList.add(domain);
		}

		if (!busEntity.isEmpty()) {
			cdEntity = true;
			if (busEntity.indexOf("%") == -1) {
				busEntity = "%" + busEntity + "%";
			}
			parameterList.add(busEntity);
		}

		if (!category.isEmpty()) {
			cdCategory = true;
			if (category.indexOf("%") == -1) {
				category = "%" + category + "%";
			}
			parameterList.add(category);

		}

		if (!job.isEmpty()) {
			cdJob = true;
			if (job.indexOf("%") == -1) {
				job = "%" + job + "%";
			}
			parameterList.add(job);
		}

		if (!agent.isEmpty() && agent.indexOf("$") != 0) {
			cdAgent = true;

			if (agent.indexOf("%") == -1) {
				agent = "%" + agent + "%";
			}
			parameterList.add(agent);

		} else if (agent.indexOf("$") == 0) {
			cdAliasAgent = true;

			agent = "%" + agent + "%";
			parameterList.add(agent);
		}

		if (!connection.isEmpty() && connection.indexOf("$") != 0) {
			cdConnection = true;

			if (connection.indexOf("%") == -1) {
				connection = "%" + connection + "%";
			}
			parameterList.add(connection);
		} else if (connection.indexOf("$") == 0) {
			// An alias connection adds no SQL parameter. Rows are filtered after the query by a
			// substring match on Alias_Connection instead.
			cdAliasConnection = true;
		}

		if (!frequency.isEmpty() && frequency.indexOf("$") != 0) {
			cdFrequency = true;

			if (frequency.indexOf("%") == -1) {
				frequency = "%" + frequency + "%";
			}
			parameterList.add(frequency);
		} else if (frequency.indexOf("$") == 0) {
			cdAliasFrequency = true;

			frequency = "%" + frequency + "%";
			parameterList.add(frequency);
		}

		if (!filesource.isEmpty() && filesource.indexOf("$") != 0) {
			cdFilesource = true;

			if (filesource.indexOf("%") == -1) {
				filesource = "%" + filesource + "%";
			}
			parameterList.add(filesource);
		} else if (filesource.indexOf("$") == 0) {
			cdAliasFilesource = true;

			filesource = "%" + filesource + "%";
			parameterList.add(filesource);
		}

		if (!text.isEmpty() ) {
			cdText = true;

			if (text.indexOf("%") == -1) {
				text = "%" + text + "%";
			}
			// Added four times to fill the four placeholders of the free-text condition.
			parameterList.add(text);
			parameterList.add(text);
			parameterList.add(text);
			parameterList.add(text);
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {

			conn = ConnectionUtil.getConnection();
			StringBuffer sql = new StringBuffer();

			// Outer columns are read by position below (Alias_Connection is 20, Alias_Filesource
			// is 22), so reordering this list means renumbering every getString call.
			sql.append("SELECT Business_Entity, Business_Uid, Category, Category_Uid, Job, Job_Uid, Job_status, Description, ");
			sql.append("JCS_Agent, Domain, Frequency, Step, Step_Uid, Step_status, Use_Connection_Type, Use_Connection, Alias_Domain, Alias_Agent, Alias_Frequency, Alias_Connection, Filesource, Alias_Filesource ");
			// The join is wrapped in a derived table so the WHERE clause can refer to the column
			// aliases.
			sql.append("FROM ( ");
			sql.append("	SELECT distinct d.busentityname as Business_Entity, d.busentityuid as Business_Uid, ");
			sql.append("	b.categoryname as Category, c.categoryuid as Category_Uid, ");
			sql.append("	a.jobname as Job, a.jobuid as Job_Uid, a.description as Description, ");
			// Each coalesce prefers the object linked directly by uid, then an alias defined under
			// the job's business entity, then a global alias.
			sql.append("	coalesce(o.agentname, kb.agentname, kd.agentname) as JCS_Agent, a.agentuid as Alias_Agent, ");
			sql.append("	coalesce(z.filesourcename, zb.filesourcename, zd.filesourcename) as Filesource, a.filesourceuid as Alias_Filesource, ");
			sql.append("	coalesce(e.name, eb.name, ed.name) as Domain, a.domainuid as Alias_Domain, ");
			sql.append("	coalesce(f.frequencyname, fb.frequencyname, fd.frequencyname) as Frequency, a.frequencyuid as Alias_Frequency, ");
			sql.append("	a.activate as Job_status, g.stepname as Step, g.stepuid as Step_Uid, ");
			sql.append("	g.activate as Step_status, coalesce(j.connectionname, l.connectionname, n.connectionname) as Use_Connection, i.connectionuid as Alias_Connection, ");
			sql.append("	case coalesce(j.connectiontype, l.connectiontype, n.connectiontype) ");
			sql.append("		when 'J' then 'JDBC' ");
			sql.append("		when 'M' then 'Mail Server' ");
			sql.append("		when 'F' then 'FTP Server' ");
			sql.append("		when 'D' then 'Database' ");
			sql.append("		when 'S' then 'Sap' ");
			sql.append("		when 'N' then 'Notes' ");
			sql.append("		when 'H' then 'Hadoop' ");
			sql.append("		else coalesce(j.connectiontype, l.connectiontype, n.connectiontype) ");
			// Step_XML and Step_DM_XML are used only by the free-text condition and are not in the
			// outer column list.
			sql.append("	end as Use_Connection_Type, g.xmldata as Step_XML, h.xmldata as Step_DM_XML ");
			sql.append("	FROM job a ");
			sql.append("	LEFT JOIN jobcategory b ON a.categoryuid = b.categoryuid ");
			sql.append("	LEFT JOIN busentitycategory c ON b.categoryuid = c.categoryuid ");
			sql.append("	LEFT JOIN busentity d ON c.busentityuid = d.busentityuid ");
			sql.append("	LEFT JOIN domain e ON a.domainuid = e.domainuid ");
			
			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("	) as ea ");
			sql.append("	ON a.domainuid = ea.aliasname AND d.busentityuid = ea.parentuid ");
			sql.append("	LEFT JOIN domain eb ON ea.objectuid = eb.domainuid ");

			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias WHERE parentuid = 'global' ");
			sql.append("	) ec");
			sql.append("	ON a.domainuid = ec.aliasname ");
			sql.append("	LEFT JOIN domain ed ON ec.objectuid = ed.domainuid");
			
			sql.append("    LEFT JOIN filesource z ON a.filesourceuid = z.filesourceuid                           ");
            sql.append("    LEFT JOIN (                                                                           ");
            sql.append("   	SELECT parentuid, aliasname, objectuid FROM objectalias                              ");
            sql.append("    ) as za                                                                               ");
            sql.append("    ON a.filesourceuid = za.aliasname AND d.busentityuid = za.parentuid                   ");
            sql.append("    LEFT JOIN filesource zb ON za.objectuid = zb.filesourceuid                            ");
            sql.append("    LEFT JOIN (                                                                           ");
            sql.append("   	SELECT parentuid, aliasname, objectuid FROM objectalias WHERE parentuid = 'global'   ");
            sql.append("    ) zc                                                                                  ");
            sql.append("    ON a.filesourceuid = zc.aliasname                                                     ");
            sql.append("    LEFT JOIN filesource zd ON zc.objectuid = zd.filesourceuid                            ");
            
			sql.append("	LEFT JOIN frequency f ON a.frequencyuid = f.frequencyuid ");
			
			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("	) fa ");
			sql.append("	ON a.frequencyuid = fa.aliasname AND d.busentityuid = fa.parentuid ");
			sql.append("	LEFT JOIN frequency fb ON fa.objectuid = fb.frequencyuid ");

			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias WHERE parentuid = 'global' ");
			sql.append("	) fc ");
			sql.append("	ON a.frequencyuid = fc.aliasname ");
			sql.append("	LEFT JOIN frequency fd ON fc.objectuid = fd.frequencyuid ");

			sql.append("	LEFT JOIN jobstep g ON a.jobuid = g.jobuid ");
			sql.append("	LEFT JOIN jobstepdm h ON g.stepuid = h.stepuid ");
			// Collects step and connection uid pairs from three XML layouts. UNION drops duplicate
			// pairs, so a step that names one connection in two places joins only once.
			sql.append("	LEFT JOIN ( ");
			
			// connection uids referenced by data-mapping steps
			sql.append("		SELECT distinct stepuid, unnest(xpath('/dm/wrapper/plugin/connectionuid/text()', jsd.xmldata::xml))::text as connectionuid ");
            // Character references &#x00 to &#x1F are replaced by a space before the ::xml cast,
            // because XML 1.0 rejects most control characters and one bad row would fail the whole
            // query. Empty xmldata is excluded because the cast would fail on it.
            sql.append("        FROM (select regexp_replace(jobstepdm.xmldata, '[&][#][xX][01][0-9a-fA-F][;]',' ','g') xmldata, stepuid from jobstepdm) as jsd WHERE xmldata != '' ");
			
			// connection uids referenced in step properties
			sql.append("		UNION ");
			sql.append("		SELECT stepuid, value as connectionuid ");
			sql.append("		FROM ( ");
			sql.append("			SELECT distinct stepuid, ");
			sql.append("			unnest(xpath('/xmldata/prop/@name', js.xmldata::xml))::text as prop, ");
			sql.append("			unnest(xpath('/xmldata/prop/@value', js.xmldata::xml))::text as value ");
			sql.append("			FROM (select regexp_replace(jobstep.xmldata, '[&][#][xX][01][0-9a-fA-F][;]',' ','g') xmldata, stepuid from jobstep) as js WHERE xmldata != '' ");
			sql.append("		) ta ");
			// Only these step properties hold connection uids; all other property values are
			// dropped.
			sql.append("		WHERE ta.prop IN('mailServer', 'sourceconnectionuid', 'targetconnectionuid') AND ta.value !='' ");
			
			// connection uids referenced by big-data steps
			sql.append("		UNION ");
			sql.append("		SELECT distinct stepuid, unnest(xpath('/bigdata-step/bigdata-operation/connectionuid/text()', jsd.xmldata::xml))::text as connectionuid ");
			sql.append("		FROM (select regexp_replace(jobstepdm.xmldata, '[&][#][xX][01][0-9a-fA-F][;]',' ','g') xmldata, stepuid from jobstepdm) as jsd WHERE xmldata != '' ");
			
			sql.append("	) i ");
			sql.append("	ON g.stepuid = i.stepuid ");
			sql.append("	LEFT JOIN connection j ON i.connectionuid = j.connectionuid ");

			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("	) k ");
			sql.append("	ON i.connectionuid = k.aliasname ");
			sql.append("	AND d.busentityuid = k.parentuid ");
			sql.append("	LEFT JOIN connection l ON k.objectuid = l.connectionuid ");

			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("		WHERE parentuid = 'global' ");
			sql.append("	) m ");
			sql.append("	ON i.connectionuid = m.aliasname ");
			sql.append("	LEFT JOIN connection n ON m.objectuid = n.connectionuid ");
			
			sql.append("	LEFT JOIN jcsagent o ON a.agentuid = o.agentuid ");
			
			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias ");
			sql.append("	) ka ");
			sql.append("	ON a.agentuid = ka.aliasname AND d.busentityuid = ka.parentuid ");
			sql.append("	LEFT JOIN jcsagent kb ON ka.objectuid = kb.agentuid ");

			sql.append("	LEFT JOIN ( ");
			sql.append("		SELECT parentuid, aliasname, objectuid FROM objectalias WHERE parentuid = 'global' ");
			sql.append("	) kc ");
			sql.append("	ON a.agentuid = kc.aliasname ");
			sql.append("	LEFT JOIN jcsagent kd ON kc.objectuid = kd.agentuid ");
			
			sql.append(") ta ");
			
			if(parameterList.size() != 0) {
				// The always-true start lets every condition begin with AND. With no parameters,
				// as when only an alias connection was given, no WHERE clause is added and every
				// row is returned.
				sql.append("WHERE 1 = 1 ");
				
				if(cdDomain) {
					sql.append("AND ta.Domain like ? ");
				}
				
				if(cdAliasDomain) {
					sql.append("AND ta.Alias_Domain like ? ");
				}
				
				if(cdEntity) {
					sql.append("AND ta.Business_Entity like ? ");
				}
				
				if(cdCategory) {
					sql.append("AND ta.Category like ? ");
				}
				
				if(cdJob) {
					sql.append("AND ta.Job like ? ");
				}
				
				if(cdAgent) {
					sql.append("AND ta.JCS_Agent like ? ");
				}
				
				if(cdAliasAgent) {
					sql.append("AND ta.Alias_Agent like ? ");
				}
				
				if(cdConnection) {
					sql.append("AND ta.Use_connection like ? ");
				}
				
				if(cdFrequency) {
					sql.append("AND ta.Frequency like ? ");
				}
				
				if(cdAliasFrequency) {
					sql.append("AND ta.Alias_Frequency like ? ");
				}
				
				if(cdFilesource) {
					sql.append("AND ta.Filesource like ? ");
				}
				if(cdAliasFilesource) {
					sql.append("AND ta.Alias_Filesource like ? ");
				}
				
				// Free text also matches the job name, whether or not a job term was given.
				if(cdText) {
					sql.append("AND (ta.Step_XML like ? OR ta.Step_DM_XML like ? OR ta.Step like ? OR ta.Job like ? )");
				}
			}

			ps = conn.prepareStatement(sql.toString());

			for (int i = 0; i < parameterList.size(); i++) {
				ps.setString(i+1, parameterList.get(i));
			}

			rs = ps.executeQuery();

			while (rs.next()) {
				Map<String, String> record = new HashMap<String, String>();
				
				// For one Job has a different related alias connection from global and domain scope

				String rsAliasConnection = rs.getString(20) == null ? "" : rs.getString(20).trim();

				// The raw term is used without wildcards, e.g. "$DB" keeps rows whose alias is
				// "$DB" or "$DB01". Rows with no alias connection are dropped whenever this filter
				// is on.
				if (cdAliasConnection && rsAliasConnection.indexOf(connection) < 0) {
					continue;
				}
				// The uid column holds either an alias name or a plain uid. Only values starting
				// with "$" are reported as aliases; all others become "".
				if(rsAliasConnection.indexOf("$") != 0){
					rsAliasConnection = "";
				}

				String rsBusinessEntity = rs.getString(1) == null ? "" : rs.getString(1);
				String rsBusinessEntityUid = rs.getString(2) == null ? "" : rs.getString(2);
				String rsCategory = rs.getString(3) == null ? "" : rs.getString(3);
				String rsCategoryUid = rs.getString(4) == null ? "" : rs.getString(4);
				String rsJob = rs.getString(5) == null ? "" : rs.getString(5);
				String rsJobUid = rs.getString(6) == null ? "" : rs.getString(6);
				String rsJobStatus = rs.getString(7) == null ? "" : rs.getString(7);
				String rsDescription = rs.getString(8) == null ? "" : rs.getString(8);

				String rsAgent = rs.getString(9) == null ? "" : rs.getString(9);
				String rsDomain = rs.getString(10) == null ? "" : rs.getString(10);
				String rsFrequency = rs.getString(11) == null ? "" : rs.getString(11);
				String reStep = rs.getString(12) == null ? "" : rs.getString(12);
				String rsStepUid = rs.getString(13) == null ? "" : rs.getString(13);
				String rsStepStatus = rs.getString(14) == null ? "" : rs.getString(14);
				String rsConnectionType = rs.getString(15) == null ? "" : rs.getString(15);
				String rsConnectionName = rs.getString(16) == null ? "" : rs.getString(16);
				
				String rsAliasDomain = rs.getString(17) == null ? "" : rs.getString(17).trim();
				if(rsAliasDomain.indexOf("$") != 0){
					rsAliasDomain = "";
				}
				
				String rsAliasAgent = rs.getString(18) == null ? "" : rs.getString(18).trim();
				if(rsAliasAgent.indexOf("$") != 0){
					rsAliasAgent = "";
				}
				
				String rsAliasFrequency = rs.getString(19) == null ? "" : rs.getString(19).trim();
				if(rsAliasFrequency.indexOf("$") != 0){
					rsAliasFrequency = "";
				}
				
				String rsFilesource = rs.getString(21) == null ? "" : rs.getString(21).trim();
				String rsAliasFilesource = rs.getString(22) == null ? "" : rs.getString(22).trim();
				if(rsAliasFilesource.indexOf("$") != 0){
					rsAliasFilesource = "";
				}
			

				record.put("BusinessEntity", rsBusinessEntity);
				record.put("BusinessEntityUid", rsBusinessEntityUid);
				record.put("Category", rsCategory);
				record.put("CategoryUid", rsCategoryUid);
				record.put("Job", rsJob);
				record.put("JobUid", rsJobUid);
				record.put("JobStatus", rsJobStatus);
				record.put("Description", rsDescription);
				record.put("Agent", rsAgent);
				record.put("Domain", rsDomain);
				record.put("Frequency", rsFrequency);
				record.put("Step", reStep);
				record.put("StepUid", rsStepUid);
				record.put("StepStatus", rsStepStatus);
				record.put("ConnectionType", rsConnectionType);
				record.put("ConnectionName", rsConnectionName);
				record.put("AliasDomain", rsAliasDomain);
				record.put("AliasAgent", rsAliasAgent);
				record.put("AliasConnection", rsAliasConnection);
				record.put("AliasFrequency", rsAliasFrequency);
				record.put("Filesource", rsFilesource);
				record.put("AliasFilesource", rsAliasFilesource);
				
				retList.add(record);

			}
		} catch (Exception e) {
			// Any failure, including a bad statement, is only logged here, and the method then
			// returns the rows gathered so far.
			e.printStackTrace();
			createDbUnnestFunction();
		} finally {
			// Closed in reverse order of opening, and errors on close are ignored.
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
			}
		}
		return retList;
	}

}
