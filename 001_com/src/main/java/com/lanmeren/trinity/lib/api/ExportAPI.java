/*
 * Exports scheduler definitions from the database as serialized text and imports uploaded files
 * back, delegating the actual serialization, comparison and import to the shared
 * IExportAndImportUtil helper. Most per-kind export methods check the current user's rights, pass
 * a UID list to the helper and unwrap its result map, throwing the helper's "log" text when
 * "result" is false. Each exportAll... sibling first reads every record of its table on a
 * caller-supplied connection to build that list. Job, flow, DAG and stream exports return maps
 * from numbered file names to content, and import sorts uploads by those names. Import runs in two
 * calls: doImportFileCheck compares each file with the database and renders the differences as
 * text, then importFile applies the files, grades each one and appends dependency and stream
 * findings.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBBusEntity;
import com.lanmeren.trinity.db.IDBBusEntityCategory;
import com.lanmeren.trinity.db.IDBConnection;
import com.lanmeren.trinity.db.IDBDomain;
import com.lanmeren.trinity.db.IDBExcludeFrequency;
import com.lanmeren.trinity.db.IDBFileSource;
import com.lanmeren.trinity.db.IDBFreqExclude;
import com.lanmeren.trinity.db.IDBFrequency;
import com.lanmeren.trinity.db.IDBJCSAgent;
import com.lanmeren.trinity.db.IDBJCSVirtualAgent;
import com.lanmeren.trinity.db.IDBJobDAGExclude;
import com.lanmeren.trinity.db.IDBJobExclude;
import com.lanmeren.trinity.db.IDBJobFlowExclude;
import com.lanmeren.trinity.db.IDBMetaDatabase;
import com.lanmeren.trinity.db.IDBMutex;
import com.lanmeren.trinity.db.IDBRole;
import com.lanmeren.trinity.db.IDBUser;
import com.lanmeren.trinity.db.IDBUserGroup;
import com.lanmeren.trinity.db.IDBWorkingCalendar;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.uiap.IExportAndImportUtil;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.model.ExportAgentDTO;
import com.lanmeren.trinity.web.model.ExportAllDTO;
import com.lanmeren.trinity.web.model.ExportDTO;
import com.lanmeren.trinity.web.model.ExportExcludeFrequencyDTO;
import com.lanmeren.trinity.web.model.ExportFrequencyDTO;
import com.lanmeren.trinity.web.model.ExportPermissionDTO;
import com.lanmeren.trinity.web.model.ImportCheckDTO;
import com.lanmeren.trinity.web.model.ImportCheckResultDTO;
import com.lanmeren.trinity.web.model.ImportFileDTO;
import com.lanmeren.trinity.web.model.ImportResultDTO;

import jakarta.validation.Valid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Spring service bean, so one instance serves all callers. Its only mutable instance state is the
 * date formatter sdf2, which is why that formatter synchronizes its format method.
 */
@Service
public class ExportAPI {

   /**
    * Two-digit prefixes put in front of exported file names. importFile sorts uploads by plain
    * string order of the file name, so "09-Load.xdl" sorts before "10-...", "11-..." and "12-..."
    * files: jobs come ahead of link jobs, flows and DAGs before the dependency and stream sort
    * runs.
    */
   public static final String SEQ_JOB = "09-";
   public static final String SEQ_LINKJOB = "10-";
   public static final String SEQ_FLOW = "11-";
   public static final String SEQ_DAG = "12-";
   public static final String SEQ_APIKEY = "13-";
   public static final String SEQ_APITOKEN = "14-";
   /**
    * Stream jobs (15-) and stream APIs (16-) sort after every job, flow and DAG file.
    * SQE_STREAMAPI is the prefix used by exportStreamApi.
    */
   public static final String SEQ_STREAMJOB = "15-";
   public static final String SQE_STREAMAPI = "16-";
   
   /**
    * Formats the "Import Datetime" line that importFile puts at the top of each import log.
    * SimpleDateFormat keeps a mutable internal calendar, and this bean is shared between requests,
    * so this override makes the three-argument format synchronized. The inherited format(Date)
    * delegates to this method, so every sdf2.format call is serialized on the formatter.
    */
   private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
      private static final long serialVersionUID = 1L;

      @Override
      public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
         return super.format(date, toAppendTo, pos);
      }
   };
   
   /**
    * Performs the serialization, comparison and import work. Its export and import calls return a
    * map in which "result" is a Boolean, "data" holds the produced text on success and "log" holds
    * the message on failure. The callers here cast and unbox "result" directly, so a map without
    * that key would end in a NullPointerException rather than a readable error.
    */
   @Autowired
   private IExportAndImportUtil exportAndImportUtil;
   
   @Autowired
   private IDBJCSAgent dbJCSAgent;
   
   @Autowired
   private IDBJCSVirtualAgent dbJCSVirtualAgent;
   
   @Autowired
   private IDBBusEntity dbBusEntity;
   
   @Autowired
   private IDBBusEntityCategory dbBusEntityCategory;
   
   @Autowired
   private IDBUser dbUser;
   
   @Autowired
   private IDBRole dbRole;
   
   @Autowired
   private IDBMetaDatabase dbMetaDb;
   
   @Autowired
   private IDBFileSource dbFilesource;
   
   @Autowired
   private IDBDomain dbDomain;
   
   @Autowired
   private IDBExcludeFrequency dbExcludeFrequency;
   
   @Autowired
   private IDBJobExclude dbJobExclude;
   
   @Autowired
   private IDBJobFlowExclude dbJobFlowExclude;
   
   @Autowired
   private IDBFreqExclude dbFreqExclude;
   
   @Autowired
   private IDBJobDAGExclude dbJobDAGExclude;
   
   @Autowired
   private IDBConnection dbConnection;
   
   @Autowired
   private IDBFrequency dbFrequency;
   
   @Autowired
   private IDBWorkingCalendar dbWorkingCalendar;
   
   @Autowired
   private IDBMutex dbMutex;
   
   @Autowired
   private IDBUserGroup dbUserGroup;
   
   /**
    * Supplies the current user for every rights check in this class.
    */
   @Autowired
   private AuthenticationProvider auth;
   
   /**
    * Answers the rights questions: checkRightBasic for function-level rights, plus the pluginlet,
    * mutex and admin checks used by the selective exporters.
    */
   @Autowired
   private AccessRightUtil accessRightUtil;
   
   /**
    * Read only by importFile, where the first character of option1 sets the isExclude flag that is
    * passed to each job, flow, DAG and stream import.
    */
   @Autowired
   private FunctionSettingAPI functionSettingAPI;
   
   /**
    * Holds no state, so one shared instance can order every import list by file name.
    */
   private MyComparatorByFileName sortFileName = new MyComparatorByFileName();
   
   /**
    * Builds a whole-system export by calling fourteen exportAll helpers in turn on a single
    * connection. Try-with-resources closes that connection on exit, including when a helper
    * throws. Each helper still applies the rights check of its single-item counterpart. Missing a
    * right such as function-domain modify therefore fails the whole call with
    * AccessDeniedException. Connections and mutexes are passed with isExportAll true, so entries
    * the user may not export are simply left out.
    */
   public ExportAllDTO exportAll() throws Exception {
      ExportAllDTO retDTO = new ExportAllDTO();
      
      try (Connection conn = ConnectionUtil.getConnection();) {
         retDTO.setAgent(exportAllAgent(conn));
         retDTO.setAlias(exportAllAlias(conn));
         retDTO.setBusentityvar(exportAllBusEntityVar(conn));
         retDTO.setCategoryvar(exportAllCategoryVar(conn));
         retDTO.setConnection(exportAllConnection(conn));
         retDTO.setDomain(exportAllDomain(conn));
         retDTO.setExcludefrequency(exportAllExcludeFrequency(conn));
         retDTO.setFilesource(exportAllFilesource(conn));
         retDTO.setFrequency(exportAllFrequency(conn));
         retDTO.setMutex(exportAllMutex(conn));
         retDTO.setPermission(exportAllPermission(conn));
         retDTO.setRole(exportAllRole(conn));
         retDTO.setUser(exportAllUser(conn));
         retDTO.setUsergroup(exportAllUserGroup(conn));
      }
      
      return retDTO;
   }

   /**
    * Requires modify right on function-jcsagent. Null agent or virtual agent lists are replaced
    * with empty lists, so the helper always receives two non-null lists; with both empty the call
    * still reaches the helper.
    */
   public String exportAgent(ExportAgentDTO agentDto) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-jcsagent", user, AccessRightUtil.RIGHT_MODIFY)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultData = "";
      List<String> agentList = agentDto.getAgentuid();
      if (agentList == null) {
         agentList = new ArrayList<String>();
      }
      List<String> vagentList = agentDto.getVirtualagentuid();
      if (vagentList == null) {
         vagentList = new ArrayList<String>();
      }
      Map<String, Object> resultMap = exportAndImportUtil.exportAgent(agentList, vagentList);
      // The "result" flag is cast and unboxed. On success the "data" text is returned. On failure
      // the helper's "log" text becomes the exception message. Every exporter below follows this
      // same pattern.
      if ((Boolean) resultMap.get("result")) {
         resultData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultData;
   }
   
   /**
    * Reads every physical agent by its AgentUID column and every virtual agent by VirtualAgentUID,
    * then delegates to exportAgent, so the function-jcsagent check applies here as well.
    */
   private String exportAllAgent(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbJCSAgent.getRecords(conn, records);
      List<String> agentUidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("AgentUID");
         agentUidList.add(uid);
      }
      
      // An empty Vector is started for the virtual agent rows, so the loop below reads only rows
      // returned by dbJCSVirtualAgent.
      records = new Vector<Map<String, Object>>();
      dbJCSVirtualAgent.getRecords(conn, records);
      List<String> vAgentUidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("VirtualAgentUID");
         vAgentUidList.add(uid);
      }
      
      ExportAgentDTO agentDto = new ExportAgentDTO();
      agentDto.setAgentuid(agentUidList);
      agentDto.setVirtualagentuid(vAgentUidList);
      return exportAgent(agentDto);
   }
   
   /**
    * Requires modify right on function-aliasref before the helper serializes the aliases of the
    * given owners.
    */
   public String exportAlias(List<String> uidList) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-aliasref", user, AccessRightUtil.RIGHT_MODIFY)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultXmlData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportAlias(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * The pseudo-UID "global" always goes first, followed by every business entity UID. With three
    * entities the list is [global, e1, e2, e3].
    */
   public String exportAllAlias(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbBusEntity.getRecords(conn, records);
      List<String> uidList = new ArrayList<String>();
      uidList.add("global");
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("BusEntityUID");
         uidList.add(uid);
      }
      return exportAlias(uidList);
   }
   
   /**
    * Requires modify right on function-entityvar. An empty UID list is still passed through to the
    * helper.
    */
   public String exportBusEntityVar(List<String> uidList) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-entityvar", user, AccessRightUtil.RIGHT_MODIFY)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultXmlData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportBusEntityVariable(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Collects every BusEntityUID and delegates. Unlike the alias export, no "global" entry is
    * added here.
    */
   public String exportAllBusEntityVar(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbBusEntity.getRecords(conn, records);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("BusEntityUID");
         uidList.add(uid);
      }
      return exportBusEntityVar(uidList);
   }
   
   /**
    * Category variables are guarded by the same function-entityvar modify right as business entity
    * variables.
    */
   public String exportCatVar(List<String> uidList) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-entityvar", user, AccessRightUtil.RIGHT_MODIFY)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultXmlData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportCategoryVariable(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * UIDs come from the CategoryUID column of the category table.
    */
   public String exportAllCategoryVar(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbBusEntityCategory.getRecords(conn, records);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String cUid = (String) record.get("CategoryUID");
         uidList.add(cUid);
      }
      return exportCatVar(uidList);
   }
   
   /**
    * Requires modify right on function-domain before the helper serializes the listed domains.
    */
   public String exportDomain(List<String> uidList) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-domain", user, AccessRightUtil.RIGHT_MODIFY)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportDomain(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultData;
   }
   
   public String exportAllDomain(Connection conn) throws Exception {
      Vector<Map<String, Object>> domainRecords = new Vector<Map<String, Object>>();
      dbDomain.getRecords(conn, domainRecords);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> domainRecord : domainRecords) {
         String uid = (String) domainRecord.get("DomainUID");
         uidList.add(uid);
      }
      return exportDomain(uidList);
   }
   
   /**
    * Null user or role lists become empty lists before both are handed to the helper. The helper's
    * failure log is rethrown as the exception message.
    */
   public String exportPermission(ExportPermissionDTO dto) throws Exception {
      String resultXmlData = "";
      List<String> userUidList = dto.getUseruid();
      if (userUidList == null) {
         userUidList = new ArrayList<String>();
      }
      List<String> roleUidList = dto.getRoleuid();
      if (roleUidList == null) {
         roleUidList = new ArrayList<String>();
      }
      Map<String, Object> resultMap = exportAndImportUtil.exportPermission(userUidList, roleUidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Users whose UserType is "R" are skipped. Every other user is kept, including users with a
    * null type, because "R".equals(null) is false. Every role is included.
    */
   public String exportAllPermission(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbUser.getRecords(conn, records);
      List<String> userUidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String type = (String) record.get("UserType");
         String uid = (String) record.get("UserUID");
         if ("R".equals(type)) {
            continue;
         }
         
         userUidList.add(uid);
      }
      records = new Vector<Map<String, Object>>();
      dbRole.getRecords(conn, records);
      List<String> roleUidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("RoleUID");
         roleUidList.add(uid);
      }
      
      ExportPermissionDTO dto = new ExportPermissionDTO();
      dto.setUseruid(userUidList);
      dto.setRoleuid(roleUidList);
      return exportPermission(dto);
   }
   
   /**
    * A single checkRightBasic call asks about function-metadata with both RIGHT_MODIFY and
    * RIGHT_RUN; failing it throws AccessDeniedException.
    */
   public String exportMetaDB(List<String> uidList) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-metadata", user, AccessRightUtil.RIGHT_MODIFY, AccessRightUtil.RIGHT_RUN)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultXmlData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportMetaDB(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Collects the MetaDatabaseUID of every meta database record and delegates to exportMetaDB.
    */
   public String exportAllMetaDB(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbMetaDb.getRecords(conn, records);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("MetaDatabaseUID");
         uidList.add(uid);
      }
      return exportMetaDB(uidList);
   }
   
   /**
    * Checks RIGHT_EXPORT separately for each pluginlet. When isExportAll is false, the first
    * denied UID throws before anything is exported. When it is true, denied UIDs are dropped. For
    * [p1, p2, p3] with p2 denied, the first case throws and the second exports [p1, p3].
    */
   public String exportPluginlet(List<String> uidList, boolean isExportAll) throws Exception {
      User user = auth.getUser();
      String resultXmlData = "";
      List<String> exportUidList = new ArrayList<String>();
      for (String uid : uidList) {
         if (!accessRightUtil.checkPluginletRight(uid, user, AccessRightUtil.RIGHT_EXPORT)) {
            if (!isExportAll) {
               throw new AccessDeniedException("Permission deny!");
            } else {
               continue;
            }
         }
         
         exportUidList.add(uid);
      }
      
      Map<String, Object> resultMap = exportAndImportUtil.exportPluginlet(exportUidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Requires modify right on function-filesource before the helper serializes the listed file
    * sources.
    */
   public String exportFilesource(List<String> uidList) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-filesource", user, AccessRightUtil.RIGHT_MODIFY)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultXmlData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportFileSource(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * UIDs come from the FileSourceUID column.
    */
   public String exportAllFilesource(Connection conn) throws Exception {
      Vector<Map<String, Object>> fsVector = new Vector<Map<String, Object>>();
      dbFilesource.getRecords(conn, fsVector);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> fsRecord : fsVector) {
         String uid = (String) fsRecord.get("FileSourceUID");
         uidList.add(uid);
      }
      return exportFilesource(uidList);
   }
   
   /**
    * Requires modify right on function-frequency, then reshapes each DTO into an entry keyed by
    * its exclude-frequency UID. Each entry holds four lists under "Job", "Flow", "Freq" and "DAG",
    * and the helper receives the whole map.
    */
   public String exportExcludeFrequency(List<ExportExcludeFrequencyDTO> excFreqDtoList) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-frequency", user, AccessRightUtil.RIGHT_MODIFY)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultXmlData = "";
      Map<String, Map<String, List<String>>> excFreqMap = new HashMap<String, Map<String, List<String>>>();
      for (ExportExcludeFrequencyDTO dto : excFreqDtoList) {
         String exFreqUid = dto.getExcludefrequencyuid();
         List<String> jobList = dto.getJobuid();
         // A null list becomes an empty list, so each of the four keys always maps to a non-null
         // list. This also holds for the "global" DTO built by exportAllExcludeFrequency, which
         // sets no lists.
         if (jobList == null) {
            jobList = new ArrayList<String>();
         }
         List<String> flowList = dto.getFlowuid();
         if (flowList == null) {
            flowList = new ArrayList<String>();
         }
         List<String> freqList = dto.getFrequencyuid();
         if (freqList == null) {
            freqList = new ArrayList<String>();
         }
         List<String> jobdagList = dto.getJobdaguid();
         if (jobdagList == null) {
            jobdagList = new ArrayList<String>();
         }
         Map<String, List<String>> map = new HashMap<String, List<String>>();
         map.put("Job", jobList);
         map.put("Flow", flowList);
         map.put("Freq", freqList);
         map.put("DAG", jobdagList);
         // The map is keyed by UID, so if two DTOs share an exclude-frequency UID, the later one
         // replaces the earlier one.
         excFreqMap.put(exFreqUid, map);
      }
      
      Map<String, Object> resultMap = exportAndImportUtil.exportExcludeFrequency(excFreqMap);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Reads the exclude-frequency table and the four link tables, which tie jobs, flows,
    * frequencies and job DAGs to an exclude frequency. The link rows are grouped by
    * ExcludeFrequencyUID so each exclude frequency can pick up its own lists.
    */
   public String exportAllExcludeFrequency(Connection conn) throws Exception {
      Vector<Map<String, Object>> excFreqRecords = new Vector<Map<String, Object>>();
      dbExcludeFrequency.getRecords(conn, excFreqRecords);
      
      Vector<Map<String, Object>> jobExcRecords = new Vector<Map<String, Object>>();
      dbJobExclude.getRecords(conn, jobExcRecords);
      
      Vector<Map<String, Object>> flowExcRecords = new Vector<Map<String, Object>>();
      dbJobFlowExclude.getRecords(conn, flowExcRecords);
      
      Vector<Map<String, Object>> freqExcRecords = new Vector<Map<String, Object>>();
      dbFreqExclude.getRecords(conn, freqExcRecords);
      
      Vector<Map<String, Object>> jobDAGExcRecords = new Vector<Map<String, Object>>();
      dbJobDAGExclude.getRecords(conn, jobDAGExcRecords);
      
      // Each map goes from an exclude-frequency UID to the linked UIDs read from the named column.
      Map<String, List<String>> jobMap = parseRecord(jobExcRecords, "JobUID");
      Map<String, List<String>> flowMap = parseRecord(flowExcRecords, "JobFlowUID");
      Map<String, List<String>> freqMap = parseRecord(freqExcRecords, "FrequencyUID");
      Map<String, List<String>> jobDAGMap = parseRecord(jobDAGExcRecords, "JobDAGUID");
      
      List<ExportExcludeFrequencyDTO> efList = new ArrayList<ExportExcludeFrequencyDTO>();
      // The "global" entry is always listed first and gets no link lists here.
      // exportExcludeFrequency later fills in empty lists for it.
      ExportExcludeFrequencyDTO globalDto = new ExportExcludeFrequencyDTO();
      globalDto.setExcludefrequencyuid("global");
      efList.add(globalDto);
      
      for (Map<String, Object> record : excFreqRecords) {
         String uid = (String) record.get("ExcludeFrequencyUID");
         ExportExcludeFrequencyDTO dto = new ExportExcludeFrequencyDTO();
         dto.setExcludefrequencyuid(uid);
         // An exclude frequency with no rows in a link table gets null from the map, and its DTO
         // list stays unset.
         List<String> jobList = jobMap.get(uid);
         if (jobList != null) {
            dto.setJobuid(jobList);
         }
         List<String> flowList = flowMap.get(uid);
         if (flowList != null) {
            dto.setFlowuid(flowList);
         }
         List<String> fqList = freqMap.get(uid);
         if (fqList != null) {
            dto.setFrequencyuid(fqList);
         }
         List<String> jobDAGList = jobDAGMap.get(uid);
         if (jobDAGList != null) {
            dto.setJobdaguid(jobDAGList);
         }
         
         efList.add(dto);
      }
      
      return exportExcludeFrequency(efList);
   }

   /**
    * Groups link rows by their ExcludeFrequencyUID, creating each list the first time a UID is
    * seen. Rows (ef1, j1), (ef2, j2), (ef1, j3) give {ef1=[j1, j3], ef2=[j2]}. Duplicate rows are
    * kept as duplicate entries, and an empty input yields an empty map.
    */
   private Map<String, List<String>> parseRecord(Vector<Map<String, Object>> records, String uidKey) throws Exception {
      Map<String, List<String>> retMap = new HashMap<String, List<String>>();
      for (Map<String, Object> record : records) {
         String efUid = (String) record.get("ExcludeFrequencyUID");
         String uid = (String) record.get(uidKey);
         List<String> uidlist = retMap.get(efUid);
         if (uidlist == null) {
            uidlist = new ArrayList<String>();
            retMap.put(efUid, uidlist);
         }
            
         uidlist.add(uid);
      }
      return retMap;
   }
   
   /**
    * Selective export of connections. Each UID needs modify right both on function-connection and
    * on the UID itself. With isExportAll false, a denied UID throws. With isExportAll true, denied
    * UIDs are left out and the rest are exported.
    */
   public String exportConnection(List<String> uidList, boolean isExportAll) throws Exception {
      User user = auth.getUser();
      String resultXmlData = "";
      List<String> exportUidList = new ArrayList<String>();
      for (String uid : uidList) {
         // Both checks go through checkRightBasic. The first is the same for every UID, but it is
         // still evaluated inside the loop.
         if (!accessRightUtil.checkRightBasic("function-connection", user, AccessRightUtil.RIGHT_MODIFY) ||
             !accessRightUtil.checkRightBasic(uid, user, AccessRightUtil.RIGHT_MODIFY)) {
            if (!isExportAll) {
               throw new AccessDeniedException("Permission deny!");
            }
         } else {
            exportUidList.add(uid);
         }
      }
      
      Map<String, Object> resultMap = exportAndImportUtil.exportConnection(exportUidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Passes isExportAll true, so a full export quietly omits the connections this user may not
    * modify.
    */
   public String exportAllConnection(Connection conn) throws Exception {
      Vector<Map<String, Object>> connRecords = new Vector<Map<String, Object>>();
      dbConnection.getRecords(conn, connRecords);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> connRecord : connRecords) {
         String uid = (String) connRecord.get("ConnectionUID");
         uidList.add(uid);
      }
      return exportConnection(uidList, true);
   }
   
   /**
    * Requires modify right on function-frequency. Frequencies and working calendars are exported
    * together, with null lists replaced by empty ones.
    */
   public String exportFrequency(ExportFrequencyDTO dto) throws Exception {
      User user = auth.getUser();
      if (!accessRightUtil.checkRightBasic("function-frequency", user, AccessRightUtil.RIGHT_MODIFY)) {
         throw new AccessDeniedException("Permission deny!");
      }
      
      String resultXmlData = "";
      List<String> freqUidList = dto.getFrequencyuid();
      if (freqUidList == null) {
         freqUidList = new ArrayList<String>();
      }
      List<String> wcUidList = dto.getWorkingcalendaruid();
      if (wcUidList == null) {
         wcUidList = new ArrayList<String>();
      }
      Map<String, Object> resultMap = exportAndImportUtil.exportFrequency(freqUidList, wcUidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Combines every FrequencyUID with every working calendar's WCalendarUID. The second read uses
    * a fresh Vector.
    */
   public String exportAllFrequency(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbFrequency.getRecords(conn, records);
      List<String> freqUidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("FrequencyUID");
         freqUidList.add(uid);
      }
      records = new Vector<Map<String, Object>>();
      dbWorkingCalendar.getRecords(conn, records);
      List<String> wcUidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("WCalendarUID");
         wcUidList.add(uid);
      }
      ExportFrequencyDTO dto = new ExportFrequencyDTO();
      dto.setFrequencyuid(freqUidList);
      dto.setWorkingcalendaruid(wcUidList);
      return exportFrequency(dto);
   }
   
   /**
    * A mutex is exported only when the user is an admin and also holds modify right on that mutex.
    * Otherwise isExportAll decides between throwing and skipping, as in exportConnection.
    */
   public String exportMutex(List<String> uidList, boolean isExportAll) throws Exception {
      User user = auth.getUser();
      String resultXmlData = "";
      List<String> exportUidList = new ArrayList<String>();
      for (String uid : uidList) {
         if (!accessRightUtil.isAdminUser(user) || 
             !accessRightUtil.checkMutexRight(uid, user, AccessRightUtil.RIGHT_MODIFY)) {
            if (!isExportAll) {
               throw new AccessDeniedException("Permission deny!");
            }
         } else {
            exportUidList.add(uid);
         }
      }
      Map<String, Object> resultMap = exportAndImportUtil.exportMutex(exportUidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Passes isExportAll true, so for a non-admin user every mutex is skipped and the helper
    * receives an empty list.
    */
   public String exportAllMutex(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbMutex.getRecords(conn, records);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("MutexUID");
         uidList.add(uid);
      }
      return exportMutex(uidList, true);
   }
   
   /**
    * Passes the UID list straight to the helper and unwraps its result map.
    */
   public String exportUser(List<String> uidList) throws Exception {
      String resultXmlData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportUser(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * Uses the same UserType "R" filter as exportAllPermission, so the user export and the
    * permission export cover the same set of users.
    */
   public String exportAllUser(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbUser.getRecords(conn, records);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String type = (String) record.get("UserType");
         String uid = (String) record.get("UserUID");
         if ("R".equals(type)) {
            continue;
         }
         uidList.add(uid);
      }
      return exportUser(uidList);
   }
   
   /**
    * Passes the UID list straight to the helper and unwraps its result map.
    */
   public String exportUserGroup(List<String> uidList) throws Exception {
      String resultXmlData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportUserGroup(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   /**
    * UIDs come from the GroupUID column of the user group table.
    */
   public String exportAllUserGroup(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbUserGroup.getRecords(conn, records);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("GroupUID");
         uidList.add(uid);
      }
      return exportUserGroup(uidList);
   }
   
   /**
    * Passes the UID list straight to the helper and unwraps its result map.
    */
   public String exportRole(List<String> uidList) throws Exception {
      String resultXmlData = "";
      Map<String, Object> resultMap = exportAndImportUtil.exportRole(uidList);
      if ((Boolean) resultMap.get("result")) {
         resultXmlData = (String) resultMap.get("data");
      } else {
         throw new Exception((String) resultMap.get("log"));
      }
      return resultXmlData;
   }
   
   public String exportAllRole(Connection conn) throws Exception {
      Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
      dbRole.getRecords(conn, records);
      List<String> uidList = new ArrayList<String>();
      for (Map<String, Object> record : records) {
         String uid = (String) record.get("RoleUID");
         uidList.add(uid);
      }
      return exportRole(uidList);
   }
   
   /**
    * Exports jobs, link jobs, flows and DAGs into one map from file name to serialized content.
    * Each main object is stored under its type prefix, and its related objects are added by
    * processOtherType. Because every file goes through putInMap, a dependency shared by several
    * requested items appears only once.
    */
   public Map<String, String> export(@Valid List<ExportDTO> dtoList) throws Exception {
      Map<String, String> retMap = new HashMap<String, String>();
      for (ExportDTO dto : dtoList) {
         String dtoType = dto.getType();
         if ("Job".equals(dtoType) || "LinkJob".equals(dtoType)) {
            // Link jobs use the same exportJob call as jobs; only the file prefix differs. Only
            // this branch passes the exportRelationJobs flag.
            Map<String, Object> exportResultMap = exportAndImportUtil.exportJob(dto.getUid(), 
                                                                                dto.getRelationsJobDependency(), dto.getDepJobUidSet(),
                                                                                dto.getRelationsJobStream(), dto.getStreamJobUidSet(),
                                                                                dto.getIsLastVersion(), dto.getExportRelationJobs());
            String mainJobName = (String) exportResultMap.get("MainName");
            String mainJobdata = (String) exportResultMap.get("data");
            // A job named "Load" is stored as "09-Load.xdl"; a link job with the same name is
            // stored as "10-Load.xdl".
            String exportType = "Job".equals(dtoType) ? SEQ_JOB : SEQ_LINKJOB;
            putInMap(retMap, exportType + mainJobName + ".xdl", mainJobdata);
            processOtherType(exportResultMap, retMap);
            
         } else if ("Flow".equals(dtoType)) {
            Map<String, Object> exportResultMap = exportAndImportUtil.exportFlow(dto.getUid(), 
                  dto.getRelationsJobDependency(), dto.getDepJobUidSet(),
                  dto.getRelationsJobStream(), dto.getStreamJobUidSet(),
                  dto.getIsLastVersion());
            String mainJobName = (String) exportResultMap.get("MainName");
            String mainJobdata = (String) exportResultMap.get("data");
            putInMap(retMap, SEQ_FLOW + mainJobName + ".xdl", mainJobdata);
            processOtherType(exportResultMap, retMap);
            
         } else if ("JobDAG".equals(dtoType)) {
            Map<String, Object> exportResultMap = exportAndImportUtil.exportJobDAG(dto.getUid(), 
                  dto.getRelationsJobDependency(), dto.getDepJobUidSet(),
                  dto.getRelationsJobStream(), dto.getStreamJobUidSet(),
                  dto.getIsLastVersion());
            String mainJobName = (String) exportResultMap.get("MainName");
            String mainJobdata = (String) exportResultMap.get("data");
            putInMap(retMap, SEQ_DAG + mainJobName + ".xdl", mainJobdata);
            processOtherType(exportResultMap, retMap);
            
         } else {
            // DTOs of any other type are skipped without an error, so the returned map may hold
            // fewer main files than the DTOs passed in.
            continue;
         }
      }
      return retMap;
   }
   
   /**
    * Each stream job becomes one "15-<name>.xdl" entry. No related objects are collected, and the
    * helper's result map is not checked for a "result" flag.
    */
   public Map<String, String> exportStreamJob(@Valid List<ExportDTO> dtoList) throws Exception {
      Map<String, String> retMap = new HashMap<String, String>();
      for (ExportDTO dto : dtoList) {
         Map<String, Object> exportResultMap = exportAndImportUtil.exportStreamJob(dto.getUid(), dto.getIsLastVersion());
         String mainJobName = (String) exportResultMap.get("MainName");
         String mainJobdata = (String) exportResultMap.get("data");
         putInMap(retMap, SEQ_STREAMJOB + mainJobName + ".xdl", mainJobdata);
      }
      return retMap;
   }

   /**
    * Each stream API becomes one "16-<name>.xdl" entry, filled from the helper's "MainName" and
    * "data" values.
    */
   public Map<String, String> exportStreamApi(@Valid List<ExportDTO> dtoList) throws Exception {
      Map<String, String> retMap = new HashMap<String, String>();
      for (ExportDTO dto : dtoList) {
         Map<String, Object> exportResultMap = exportAndImportUtil.exportStreamApi(dto.getUid());
         String mainJobName = (String) exportResultMap.get("MainName");
         String mainJobdata = (String) exportResultMap.get("data");
         putInMap(retMap, SQE_STREAMAPI + mainJobName + ".xdl", mainJobdata);
      }
      return retMap;
   }
   
   /**
    * Copies up to four optional maps of related objects into the result, each keyed by object
    * name. "relationJobs" use the job prefix, "relationFlows" the flow prefix, "relationDAGs" the
    * DAG prefix and "linkJobs" the link-job prefix. An absent key is skipped.
    */
   @SuppressWarnings("unchecked")
   private void processOtherType(Map<String, Object> exportResultMap, Map<String, String> retMap) {
      Object jobMap = exportResultMap.get("relationJobs");
      if (jobMap != null) {
         Map<String, String> relationJobMap = (Map<String, String>) jobMap;
         
         for (Map.Entry<String, String> entry : relationJobMap.entrySet()) {
            String fName = entry.getKey();
            String data = entry.getValue();
            putInMap(retMap, SEQ_JOB + fName + ".xdl", data);
         }
      }
      
      Object flowMap = exportResultMap.get("relationFlows");
      if (flowMap != null) {
         Map<String, String> relationFlowMap = (Map<String, String>) flowMap;
         
         for (Map.Entry<String, String> entry : relationFlowMap.entrySet()) {
            String fName = entry.getKey();
            String data = entry.getValue();
            putInMap(retMap, SEQ_FLOW + fName + ".xdl", data);
         }
      }
      
      Object dagMap = exportResultMap.get("relationDAGs");
      if (dagMap != null) {
         Map<String, String> relationDAGMap = (Map<String, String>) dagMap;
         
         for (Map.Entry<String, String> entry : relationDAGMap.entrySet()) {
            String fName = entry.getKey();
            String data = entry.getValue();
            putInMap(retMap, SEQ_DAG + fName + ".xdl", data);
         }
      }
      
      Object linkJobs = exportResultMap.get("linkJobs");
      if (linkJobs != null) {
         Map<String, String> linkJobMap = (Map<String, String>) linkJobs;
         for (Map.Entry<String, String> entry : linkJobMap.entrySet()) {
            String fName = entry.getKey();
            String data = entry.getValue();
            putInMap(retMap, SEQ_LINKJOB + fName + ".xdl", data);
         }
      }
   }
   
   /**
    * Adds a file, or replaces an existing entry only when the new content is strictly longer. With
    * 120 characters stored, 150 new characters replace it, while another 120 characters keep the
    * first copy. This makes repeated exports of a shared object settle on the longest version.
    */
   private void putInMap(Map<String, String> retMap, String fileName, String data) {
      String xmldata = retMap.get(fileName);
      if (xmldata != null) {
         if (data.length() > xmldata.length()) {
            retMap.put(fileName, data);
         }
      } else {
         retMap.put(fileName, data);
      }
   }
   
   /**
    * Dry-run comparison of uploaded files against the database, producing one result row per
    * recognised file. The Type value returned by the helper selects which name, UID and check keys
    * are read. For job, flow, DAG, stream job and stream API files, a failed check yields "Diff"
    * with readable column differences. A passed check yields "OK", and an unchecked file leaves
    * the diff type empty.
    */
   public List<ImportCheckResultDTO> doImportFileCheck(@Valid List<ImportCheckDTO> dtoList) {
      List<ImportCheckResultDTO> retList = new ArrayList<ImportCheckResultDTO>();
      for (ImportCheckDTO dto : dtoList) {
         // Empty business entity, category and name strings are sent to the helper as null. These
         // getters must return non-null strings, since isEmpty is called on each one.
         String impEntityName = dto.getBusentityname().isEmpty() ? null : dto.getBusentityname();
         String impCategoryName = dto.getCategoryname().isEmpty() ? null : dto.getCategoryname();
         String impName = dto.getName().isEmpty() ? null : dto.getName();
         Map<String, Object> resultMap = exportAndImportUtil.onlyCheckMainJobForJFDesigner(
            impEntityName, impCategoryName, impName, dto.getXmldata(), "name", dto.getIsuseoriginaluuid());
         String type = (String) resultMap.get("Type");
         
         if ("Job".equals(type)) {
            String busEntityName = (String) resultMap.get("BusinessEntityName");
            String categoryName = (String) resultMap.get("CategoryName");
            String jobName = (String) resultMap.get("JobName");
            String JobUID = (String) resultMap.get("JobUID");
            String exportDate = (String) resultMap.get("ExportDate");
            String mode = (String) resultMap.get("Mode");
            String checkType = "";
            String diffString = "";
            Map<String, Object> detailMap = null;
            // "Check" is unboxed without a null test, so the helper must always supply it. When it
            // is false, the row keeps an empty diff type, empty diff text and a null detail map.
            if ((Boolean) resultMap.get("Check")) {
               boolean bJobCheckResult = (Boolean) resultMap.get("JobCheck_Result");
               boolean bStepCheckResult = (Boolean) resultMap.get("StepCheck_Result");
               // A job counts as unchanged only when both the job-level check and the step-level
               // check pass. Either failure marks the whole file "Diff".
               if (bJobCheckResult && bStepCheckResult) {
                  checkType = "OK";
               } else {
                  checkType = "Diff";
                  diffString = parseDiffColumn(resultMap, type);
                  // The detail map is a copy of the helper's result with the identity fields
                  // removed, so it carries only the check flags and records. The helper's own map
                  // is not modified.
                  detailMap = new HashMap<String, Object>(resultMap);
                  detailMap.remove("ExportDate");
                  detailMap.remove("JobUID");
                  detailMap.remove("isMainJob");
                  detailMap.remove("Mode");
                  detailMap.remove("JobName");
                  detailMap.remove("Type");
                  detailMap.remove("CategoryName");
                  detailMap.remove("BusinessEntityName");
               }
            }
            ImportCheckResultDTO resDto = new ImportCheckResultDTO();
            resDto.setMode(mode);
            resDto.setBusentityname(busEntityName);
            resDto.setCategoryname(categoryName);
            resDto.setName(jobName);
            resDto.setUid(JobUID);
            resDto.setExportdate(exportDate);
            resDto.setDifftype(checkType);
            resDto.setDiffdata(diffString);
            resDto.setDiffdetail(detailMap);
            resDto.setFiletype("Job");
            // The original file name and XML content are copied unchanged into the result row.
            resDto.setFilename(dto.getFilename());
            resDto.setXmldata(dto.getXmldata());
            
            retList.add(resDto);
         } else if ("Flow".equals(type)) {
            String busEntityName = (String) resultMap.get("BusinessEntityName");
            String categoryName = (String) resultMap.get("CategoryName");
            String flowName = (String) resultMap.get("FlowName");
            String flowUID = (String) resultMap.get("FlowUID");
            String exportDate = (String) resultMap.get("ExportDate");
            String mode = (String) resultMap.get("Mode");
            String checkType = "";
            String diffString = "";
            Map<String, Object> detailMap = null;
            if ((Boolean) resultMap.get("Check")) {
               boolean bFlowCheckResult = (Boolean) resultMap.get("FlowCheck_Result");
               if (bFlowCheckResult) {
                  checkType = "OK";
               } else {
                  checkType = "Diff";
                  diffString = parseDiffColumn(resultMap, type);
                  detailMap = new HashMap<String, Object>(resultMap);
                  detailMap.remove("ExportDate");
                  detailMap.remove("FlowUID");
                  detailMap.remove("isMainJob");
                  detailMap.remove("Mode");
                  detailMap.remove("FlowName");
                  detailMap.remove("Type");
                  detailMap.remove("CategoryName");
                  detailMap.remove("BusinessEntityName");
               }
            }
            ImportCheckResultDTO resDto = new ImportCheckResultDTO();
            resDto.setMode(mode);
            resDto.setBusentityname(busEntityName);
            resDto.setCategoryname(categoryName);
            resDto.setName(flowName);
            resDto.setUid(flowUID);
            resDto.setExportdate(exportDate);
            resDto.setDifftype(checkType);
            resDto.setDiffdata(diffString);
            resDto.setDiffdetail(detailMap);
            // Flow and DAG rows carry the resource option "mapmode:name"; job rows leave it unset.
            resDto.setResourceoption("mapmode:name");
            resDto.setFiletype("Flow");
            resDto.setFilename(dto.getFilename());
            resDto.setXmldata(dto.getXmldata());
            
            retList.add(resDto);
         } else if ("DAG".equalsIgnoreCase(type)) {
            String busEntityName = (String) resultMap.get("BusinessEntityName");
            String categoryName = (String) resultMap.get("CategoryName");
            String dagName = (String) resultMap.get("DAGName");
            String dagUID = (String) resultMap.get("DAGUID");
            String exportDate = (String) resultMap.get("ExportDate");
            String mode = (String) resultMap.get("Mode");
            String checkType = "";
            String diffString = "";
            Map<String, Object> detailMap = null;
            if ((Boolean) resultMap.get("Check")) {
               boolean bDAGCheckResult = (Boolean) resultMap.get("DAGCheck_Result");
               if (bDAGCheckResult) {
                  checkType = "OK";
               } else {
                  checkType = "Diff";
                  diffString = parseDiffColumn(resultMap, type);
                  detailMap = new HashMap<String, Object>(resultMap);
                  detailMap.remove("ExportDate");
                  detailMap.remove("DAGUID");
                  detailMap.remove("isMainJob");
                  detailMap.remove("Mode");
                  detailMap.remove("DAGName");
                  detailMap.remove("Type");
                  detailMap.remove("CategoryName");
                  detailMap.remove("BusinessEntityName");
               }
            }
            ImportCheckResultDTO resDto = new ImportCheckResultDTO();
            resDto.setMode(mode);
            resDto.setBusentityname(busEntityName);
            resDto.setCategoryname(categoryName);
            resDto.setName(dagName);
            resDto.setUid(dagUID);
            resDto.setExportdate(exportDate);
            resDto.setDifftype(checkType);
            resDto.setDiffdata(diffString);
            resDto.setDiffdetail(detailMap);
            resDto.setResourceoption("mapmode:name");
            resDto.setFiletype("DAG");
            resDto.setFilename(dto.getFilename());
            resDto.setXmldata(dto.getXmldata());
            
            retList.add(resDto);
         } else if ("StreamJob".equalsIgnoreCase(type)) { // Support Stream Job
            // Stream jobs have no business entity, so their rows use an empty business entity name
            // and an empty resource option.
            String categoryName = (String) resultMap.get("CategoryName");
            String jobName = (String) resultMap.get("StreamJobName");
            String jobUID = (String) resultMap.get("StreamJobUID");
            String exportDate = (String) resultMap.get("ExportDate");
            String mode = (String) resultMap.get("Mode");
            String checkType = "";
            String diffString = "";
            Map<String, Object> detailMap = null;
            if ((Boolean) resultMap.get("Check")) {
               boolean bStreamJobCheckResult = (Boolean) resultMap.get("StreamJobCheck_Result");
               if (bStreamJobCheckResult) {
                  checkType = "OK";
               } else {
                  checkType = "Diff";
                  diffString = parseDiffColumn(resultMap, type);
                  detailMap = new HashMap<String, Object>(resultMap);
                  detailMap.remove("ExportDate");
                  detailMap.remove("StreamJobUID");
                  detailMap.remove("Mode");
                  detailMap.remove("StreamJobName");
                  detailMap.remove("Type");
                  detailMap.remove("CategoryName");
               }
            }
            ImportCheckResultDTO resDto = new ImportCheckResultDTO();
            resDto.setMode(mode);
            resDto.setBusentityname("");
            resDto.setCategoryname(categoryName);
            resDto.setName(jobName);
            resDto.setUid(jobUID);
            resDto.setExportdate(exportDate);
            resDto.setDifftype(checkType);
            resDto.setDiffdata(diffString);
            resDto.setDiffdetail(detailMap);
            resDto.setResourceoption("");
            resDto.setFiletype("StreamJob");
            resDto.setFilename(dto.getFilename());
            resDto.setXmldata(dto.getXmldata());
            
            retList.add(resDto);
         } else if ("StreamApi".equals(type)) {
            // Stream APIs are handled like stream jobs, but with their own name, UID and
            // check-result keys.
            String categoryName = (String) resultMap.get("CategoryName");
            String apiName = (String) resultMap.get("StreamApiName");
            String apiUID = (String) resultMap.get("StreamApiUID");
            String exportDate = (String) resultMap.get("ExportDate");
            String mode = (String) resultMap.get("Mode");
            String checkType = "";
            String diffString = "";
            Map<String, Object> detailMap = null;
            if ((Boolean) resultMap.get("Check")) {
               boolean bStreamApiCheckResult = (Boolean) resultMap.get("StreamApiCheck_Result");
               if (bStreamApiCheckResult) {
                  checkType = "OK";
               } else {
                  checkType = "Diff";
                  diffString = parseDiffColumn(resultMap, type);
                  detailMap = new HashMap<String, Object>(resultMap);
                  detailMap.remove("ExportDate");
                  detailMap.remove("StreamApiUID");
                  detailMap.remove("Mode");
                  detailMap.remove("StreamApiName");
                  detailMap.remove("Type");
                  detailMap.remove("CategoryName");
               }
            }
            ImportCheckResultDTO resDto = new ImportCheckResultDTO();
            resDto.setMode(mode);
            resDto.setBusentityname("");
            resDto.setCategoryname(categoryName);
            resDto.setName(apiName);
            resDto.setUid(apiUID);
            resDto.setExportdate(exportDate);
            resDto.setDifftype(checkType);
            resDto.setDiffdata(diffString);
            resDto.setDiffdetail(detailMap);
            resDto.setResourceoption("");
            resDto.setFiletype("StreamApi");
            resDto.setFilename(dto.getFilename());
            resDto.setXmldata(dto.getXmldata());
            
            retList.add(resDto);
         } else if ("Resource".equals(type)) {
            // Resource files are not compared. Only the export date is read, and the file type
            // "Res." is the same string importFile dispatches on.
            String exportDate = (String) resultMap.get("ExportDate");
            ImportCheckResultDTO resDto = new ImportCheckResultDTO();
            resDto.setMode("");
            resDto.setBusentityname("");
            resDto.setCategoryname("");
            resDto.setName("Resource");
            resDto.setUid("");
            resDto.setExportdate(exportDate);
            resDto.setDifftype("");
            resDto.setFiletype("Res.");
            resDto.setFilename(dto.getFilename());
            resDto.setXmldata(dto.getXmldata());
            
            retList.add(resDto);
         }
      }
      // Files whose type matches none of the branches get no row, so the list can be shorter than
      // the input.
      return retList;
   }
   
   @SuppressWarnings("unchecked")
   private String parseDiffColumn(Map<String, Object> data, String type) {
      StringBuffer sb = new StringBuffer();
      boolean hasData = false;
      String[] columns;
      Map<String, Object> dbRecord;
      Map<String, Object> fileRecord;
      sb.append("\t** Different Columns **\n");
      if ("Job".equals(type)) {
         Boolean jobCheckResult = (Boolean) data.get("JobCheck_Result");
         Boolean stepCheckResult = (Boolean) data.get("StepCheck_Result");
         if (jobCheckResult != null) {
            if (!jobCheckResult) {
               Boolean jobTableCheck = (Boolean) data.get("JobCheck_Job");
               Boolean jobExecutionTableCheck = (Boolean) data.get("JobCheck_JobExecution");
               Boolean jobNoteTableCheck = (Boolean) data.get("JobCheck_JobNote");
               
               // The per-table flags are unboxed directly, so once JobCheck_Result is false all
               // three table flags must be present.
               if (!jobTableCheck) {
                  sb.append("\tJob Table {\n");
                  columns = (String[]) data.get("JobCheck_Job_Column");
                  dbRecord = (Map<String, Object>) data.get("JobCheck_Job_DB");
                  fileRecord = (Map<String, Object>) data.get("JobCheck_Job_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData = true;
               }
               if (!jobExecutionTableCheck) {
                  sb.append("\tJob Execution Table {\n");
                  columns = (String[]) data.get("JobCheck_JobExecution_Column");
                  dbRecord = (Map<String, Object>) data.get("JobCheck_JobExecution_DB");
                  fileRecord = (Map<String, Object>) data.get("JobCheck_JobExecution_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData= true;
               }
               if (!jobNoteTableCheck) {
                  sb.append("\tJob Note Table {\n");
                  columns = (String[]) data.get("JobCheck_JobNote_Column");
                  dbRecord = (Map<String, Object>) data.get("JobCheck_JobNote_DB");
                  fileRecord = (Map<String, Object>) data.get("JobCheck_JobNote_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData = true;
               }
            }
         }
         if (stepCheckResult != null) {
            if (!stepCheckResult) {
               List<Map<String, Object>> stepList = (List<Map<String, Object>>) data.get("StepCheck_ListData");
               // The step list must be present once StepCheck_Result is false. Steps whose
               // CheckType is "SNE" or "TNE" are skipped entirely, before their own result flag is
               // read.
               for (Map<String, Object> step : stepList) {
                  String stepName = (String) step.get("StepName");
                  String checkType = (String) step.get("CheckType");
                  if (checkType != null && (checkType.equals("SNE") || checkType.equals("TNE"))) {
                     continue;
                  }
                  boolean inStepCheckResult = (Boolean) step.get("StepCheck_Result");
                  if (!inStepCheckResult) {
                     sb.append("\tStep Name : " + stepName + "\n");
                     
                     boolean stepCheckJobStep = (Boolean) step.get("StepCheck_JobStep");
                     if (!stepCheckJobStep) {
                        sb.append("\tStep Table {\n");
                        columns = (String[]) step.get("StepCheck_JobStep_Column");
                        dbRecord = (Map<String, Object>) step.get("StepCheck_JobStep_DB");
                        fileRecord = (Map<String, Object>) step.get("StepCheck_JobStep_File");
                        parse(sb, columns, dbRecord, fileRecord);
                        sb.append("\t}\n");
                        hasData = true;
                     }
                  }
                  
                  // The StepDM flag is checked whether or not the step's own check passed. A
                  // difference is reported only as a fixed line, without any column detail.
                  Object obj = step.get("StepCheck_JobStepDM");
                  if (obj != null) {
                     boolean stepCheckJobStepDM = (Boolean) obj;
                     if (!stepCheckJobStepDM) {
                        sb.append("\tStepDM Table {\n");
                        sb.append("\t    XMLData value is different.\n");
                        sb.append("\t}\n");
                        hasData = true;
                     }
                  }
               }
            }
         }
      } else if ("Flow".equals(type)) {
         // The flow branch checks three tables: the flow table, its execution table and its flow
         // map table, using the same layout as the job branch.
         Boolean flowCheckResult = (Boolean) data.get("FlowCheck_Result");
         if (flowCheckResult != null) {
            if (!flowCheckResult) {
               Boolean flowTableCheck = (Boolean) data.get("FlowCheck_Flow");
               Boolean flowExecutionTableCheck = (Boolean) data.get("FlowCheck_JobExecution");
               Boolean flowMapTableCheck = (Boolean) data.get("FlowCheck_FlowMap");
               
               if (!flowTableCheck) {
                  sb.append("\tFlow Table {\n");
                  columns = (String[]) data.get("FlowCheck_Flow_Column");
                  dbRecord = (Map<String, Object>) data.get("FlowCheck_Flow_DB");
                  fileRecord = (Map<String, Object>) data.get("FlowCheck_Flow_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData = true;
               }
               if (!flowExecutionTableCheck) {
                  sb.append("\tFlow Execution Table {\n");
                  columns = (String[]) data.get("FlowCheck_JobExecution_Column");
                  dbRecord = (Map<String, Object>) data.get("FlowCheck_JobExecution_DB");
                  fileRecord = (Map<String, Object>) data.get("FlowCheck_JobExecution_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData= true;
               }
               if (!flowMapTableCheck) {
                  sb.append("\tFlow Map Table {\n");
                  columns = (String[]) data.get("FlowCheck_FlowMap_Column");
                  dbRecord = (Map<String, Object>) data.get("FlowCheck_FlowMap_DB");
                  fileRecord = (Map<String, Object>) data.get("FlowCheck_FlowMap_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData = true;
               }
            }
         }
      } else if ("DAG".equalsIgnoreCase(type)) {
         // Same three-table pattern as the flow branch, under the DAGCheck_ keys.
         Boolean dagCheckResult = (Boolean) data.get("DAGCheck_Result");
         if (dagCheckResult != null) {
            if (!dagCheckResult) {
               Boolean dagTableCheck = (Boolean) data.get("DAGCheck_DAG");
               Boolean dagExecutionTableCheck = (Boolean) data.get("DAGCheck_JobExecution");
               Boolean dagMapTableCheck = (Boolean) data.get("DAGCheck_DAGMap");
               
               if (!dagTableCheck) {
                  sb.append("\tDAG Table {\n");
                  columns = (String[]) data.get("DAGCheck_DAG_Column");
                  dbRecord = (Map<String, Object>) data.get("DAGCheck_DAG_DB");
                  fileRecord = (Map<String, Object>) data.get("DAGCheck_DAG_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData = true;
               }
               if (!dagExecutionTableCheck) {
                  sb.append("\tDAG Execution Table {\n");
                  columns = (String[]) data.get("DAGCheck_JobExecution_Column");
                  dbRecord = (Map<String, Object>) data.get("DAGCheck_JobExecution_DB");
                  fileRecord = (Map<String, Object>) data.get("DAGCheck_JobExecution_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData= true;
               }
               if (!dagMapTableCheck) {
                  sb.append("\tDAG Map Table {\n");
                  columns = (String[]) data.get("DAGCheck_DAGMap_Column");
                  dbRecord = (Map<String, Object>) data.get("DAGCheck_DAGMap_DB");
                  fileRecord = (Map<String, Object>) data.get("DAGCheck_DAGMap_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData = true;
               }
            }
         }
      } else if ("StreamJob".equalsIgnoreCase(type)) {
         // Stream jobs have a single table flag to inspect once the overall result is false.
         Boolean streamJobCheckResult = (Boolean) data.get("StreamJobCheck_Result");
         if (streamJobCheckResult != null) {
            if (!streamJobCheckResult) {
               Boolean dagTableCheck = (Boolean) data.get("StreamJobCheck_StreamJob");
               
               if (!dagTableCheck) {
                  sb.append("\tStreamJob Table {\n");
                  columns = (String[]) data.get("StreamJobCheck_StreamJob_Column");
                  dbRecord = (Map<String, Object>) data.get("StreamJobCheck_StreamJob_DB");
                  fileRecord = (Map<String, Object>) data.get("StreamJobCheck_StreamJob_File");
                  parse(sb, columns, dbRecord, fileRecord);
                  sb.append("\t}\n");
                  hasData = true;
               }
            }
         }
      } else if ("StreamApi".equalsIgnoreCase(type)) {
         // Stream APIs have no per-table flag. A false overall result always produces one block
         // from the StreamApiCheck_StreamApi keys.
         Boolean streamApiCheckResult = (Boolean) data.get("StreamApiCheck_Result");
         if (streamApiCheckResult != null) {
            if (!streamApiCheckResult) {
               sb.append("\tStreamJob Table {\n");
               columns = (String[]) data.get("StreamApiCheck_StreamApi_Column");
               dbRecord = (Map<String, Object>) data.get("StreamApiCheck_StreamApi_DB");
               fileRecord = (Map<String, Object>) data.get("StreamApiCheck_StreamApi_File");
               parse(sb, columns, dbRecord, fileRecord);
               sb.append("\t}\n");
               hasData = true;
            }
         }
      }
      if (!hasData) {
         return "";
      } else {
         return sb.toString();
      }
   }
   
   /**
    * Compares the two records column by column in the order of the columns array. Values are
    * stringified and trimmed, and a column whose database and file values are both empty or
    * missing is skipped. For a column "Cmd" with a database value of "run a" and a file value of
    * "run b", three lines are written: the name, "Old : [run a]" and "New : [run b]".
    */
   private void parse(StringBuffer sb, String[] columns, Map<String, Object> dbRecord, Map<String, Object> fileRecord) {
      for (String columnName : columns) {
         String dbValue = "";
         String fileValue = "";
         Object dbObj = dbRecord.get(columnName);
         if (dbObj != null) {
            // String concatenation calls toString, so numbers and dates are compared by their text
            // form; a value of 5 in one record and "5" in the other count as equal.
            dbValue = ("" + dbObj).trim();
         }
         Object fileObj = fileRecord.get(columnName);
         if (fileObj != null) {
            fileValue = ("" + fileObj).trim();
         }
         if (dbValue.isEmpty() && fileValue.isEmpty()) {
            continue;
         }
         if (!dbValue.equals(fileValue)) {
            sb.append("\t    " + columnName + " : \n");
            sb.append("\t        Old : [" + sortValue(dbValue) + "]\n");
            sb.append("\t        New : [" + sortValue(fileValue) + "]\n");
         }
      }
   }
   
   /**
    * Re-indents multi-line values so that continuation lines sit under the bracket in the diff
    * text. "a\nb" becomes "a\n\t               b", and a single-line value passes through
    * unchanged. Reading from a StringReader does not raise IOException in practice.
    */
   private String sortValue(String value) {
      StringBuffer sb = new StringBuffer();
      BufferedReader br = new BufferedReader(new StringReader(value));
      String temp = "";
      try {
         boolean isFirst = true;
         while ((temp = br.readLine()) != null) {
            if (isFirst) {
               sb.append(temp);
               isFirst = false;
            } else {
               sb.append("\n\t               " + temp);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      return sb.toString().trim();
   }
   
   /**
    * Applies uploaded files one by one and returns a graded result per file. Files are ordered
    * first by name and then by the helper's dependency and stream sort. Job, flow, DAG and stream
    * files are graded from the leading marker of the import text, and resource files from counted
    * lines. When any file asked to overwrite dependencies or streams, a final pass adds the
    * helper's findings to the results.
    */
   public List<ImportResultDTO> importFile(List<ImportFileDTO> dtoList) throws Exception {
      List<ImportResultDTO> retList = new ArrayList<ImportResultDTO>();
      Map<String, ImportResultDTO> checkMap = new HashMap<String, ImportResultDTO>();
      
      // The setting's option1 must be non-null; only the character '1' turns the exclude flag on.
      Boolean isExclude = '1' == functionSettingAPI.getSetting().getOption1().charValue();
      
      // Static state in the helper is cleared first, so that state left from an earlier import
      // does not reach this one. It must happen before the sort and the import calls, which run on
      // that state.
      exportAndImportUtil.clearStaticVariable();
      // Sorts the caller's list in place by file name, which uses the numbered export prefixes.
      dtoList.sort(sortFileName);
      // The helper returns the list to iterate, and the loop below uses it in place of the sorted
      // input.
      dtoList = exportAndImportUtil.sortJobByDependencyAndStream(dtoList);
      
      Boolean isOverwriteDep = false;
      for (ImportFileDTO dto : dtoList) {
         // Stays true once any file asks to overwrite dependencies or streams. The Boolean getters
         // are unboxed, so null values would throw.
         isOverwriteDep = isOverwriteDep || dto.getIsoverwritedependency() || dto.getIsoverwritestream();
         String type = dto.getFiletype();
         if ("Job".equals(type)) {
            Map<String, Object> resultMap = exportAndImportUtil.importJob(dto, isExclude);
            if ((Boolean) resultMap.get("result")) {
               ImportResultDTO rDto = new ImportResultDTO();
               String result = (String) resultMap.get("importInfo");
               // A leading "+" means the main object was imported. A "\t-" anywhere after it turns
               // the result into a warning with one success and one error; with no "\t-" it is a
               // success. Without the leading "+" the file is an error.
               if (result.startsWith("+")) {
                  if (result.indexOf("\t-") != -1) {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(1);
                     rDto.setResulttype("W");
                  } else {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(0);
                     rDto.setResulttype("S");
                  }
               } else {
                  rDto.setSuccesscount(0);
                  rDto.setErrorcount(1);
                  rDto.setResulttype("E");
               }
               // Drops the leading marker, then removes the "+" or "-" after each tab while
               // keeping the tab. "+Job A\n\t+step ok\n\t-step bad" becomes "Job A\n\tstep
               // ok\n\tstep bad" and is graded W.
               result = result.substring(1, result.length());
               result = result.replaceAll("\\t\\+", "\t");
               result = result.replaceAll("\\t\\-", "\t");
               
               // The log starts with the import time. sdf2 is synchronized, so parallel imports
               // can format it safely.
               result = "Import Datetime : " + sdf2.format(new Date()) + "\n" + result;
               
               rDto.setFilename(dto.getFilename());
               rDto.setLog(result);
               retList.add(rDto);
               // checkMap holds the same DTO objects as retList, keyed by file name, so the
               // dependency pass can amend them. If two files share a name, only the later one is
               // updated by that pass.
               checkMap.put(dto.getFilename(), rDto);
            } else {
               // A failed import stops the whole call with the helper's log, and the results
               // gathered so far are not returned.
               throw new Exception((String) resultMap.get("log"));
            }
         } else if ("Flow".equals(type)) {
            Map<String, Object> resultMap = exportAndImportUtil.importFlow(dto, isExclude);
            if ((Boolean) resultMap.get("result")) {
               ImportResultDTO rDto = new ImportResultDTO();
               String result = (String) resultMap.get("importInfo");
               if (result.startsWith("+")) {
                  if (result.indexOf("\t-") != -1) {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(1);
                     rDto.setResulttype("W");
                  } else {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(0);
                     rDto.setResulttype("S");
                  }
               } else {
                  rDto.setSuccesscount(0);
                  rDto.setErrorcount(1);
                  rDto.setResulttype("E");
               }
               result = result.substring(1, result.length());
               result = result.replaceAll("\\t\\+", "\t");
               result = result.replaceAll("\\t\\-", "\t");
               
               result = "Import Datetime : " + sdf2.format(new Date()) + "\n" + result;
               
               rDto.setFilename(dto.getFilename());
               rDto.setLog(result);
               retList.add(rDto);
               checkMap.put(dto.getFilename(), rDto);
            } else {
               throw new Exception((String) resultMap.get("log"));
            }
         } else if ("DAG".equals(type)) {
            Map<String, Object> resultMap = exportAndImportUtil.importJobDAG(dto, isExclude);
            if ((Boolean) resultMap.get("result")) {
               ImportResultDTO rDto = new ImportResultDTO();
               String result = (String) resultMap.get("importInfo");
               if (result.startsWith("+")) {
                  if (result.indexOf("\t-") != -1) {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(1);
                     rDto.setResulttype("W");
                  } else {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(0);
                     rDto.setResulttype("S");
                  }
               } else {
                  rDto.setSuccesscount(0);
                  rDto.setErrorcount(1);
                  rDto.setResulttype("E");
               }
               result = result.substring(1, result.length());
               result = result.replaceAll("\\t\\+", "\t");
               result = result.replaceAll("\\t\\-", "\t");
               
               result = "Import Datetime : " + sdf2.format(new Date()) + "\n" + result;
               
               rDto.setFilename(dto.getFilename());
               rDto.setLog(result);
               retList.add(rDto);
               checkMap.put(dto.getFilename(), rDto);
            } else {
               throw new Exception((String) resultMap.get("log"));
            }
         } else if ("StreamJob".equals(type)) {
            Map<String, Object> resultMap = exportAndImportUtil.importStreamJob(dto, isExclude);
            if ((Boolean) resultMap.get("result")) {
               ImportResultDTO rDto = new ImportResultDTO();
               String result = (String) resultMap.get("importInfo");
               if (result.startsWith("+")) {
                  if (result.indexOf("\t-") != -1) {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(1);
                     rDto.setResulttype("W");
                  } else {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(0);
                     rDto.setResulttype("S");
                  }
               } else {
                  rDto.setSuccesscount(0);
                  rDto.setErrorcount(1);
                  rDto.setResulttype("E");
               }
               result = result.substring(1, result.length());
               result = result.replaceAll("\\t\\+", "\t");
               result = result.replaceAll("\\t\\-", "\t");
               
               result = "Import Datetime : " + sdf2.format(new Date()) + "\n" + result;
               
               rDto.setFilename(dto.getFilename());
               rDto.setLog(result);
               retList.add(rDto);
               checkMap.put(dto.getFilename(), rDto);
            } else {
               throw new Exception((String) resultMap.get("log"));
            }
         } else if ("StreamApi".equals(type)) {
            Map<String, Object> resultMap = exportAndImportUtil.importStreamApi(dto, isExclude);
            if ((Boolean) resultMap.get("result")) {
               ImportResultDTO rDto = new ImportResultDTO();
               String result = (String) resultMap.get("importInfo");
               if (result.startsWith("+")) {
                  if (result.indexOf("\t-") != -1) {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(1);
                     rDto.setResulttype("W");
                  } else {
                     rDto.setSuccesscount(1);
                     rDto.setErrorcount(0);
                     rDto.setResulttype("S");
                  }
               } else {
                  rDto.setSuccesscount(0);
                  rDto.setErrorcount(1);
                  rDto.setResulttype("E");
               }
               result = result.substring(1, result.length());
               result = result.replaceAll("\\t\\+", "\t");
               result = result.replaceAll("\\t\\-", "\t");
               
               result = "Import Datetime : " + sdf2.format(new Date()) + "\n" + result;
               
               rDto.setFilename(dto.getFilename());
               rDto.setLog(result);
               retList.add(rDto);
               checkMap.put(dto.getFilename(), rDto);
            } else {
               throw new Exception((String) resultMap.get("log"));
            }
         } else if ("Res.".equals(type)) {
            // Resource files take no exclude flag, and their import text has no leading marker, so
            // it is not trimmed. The counts and grade come from getResourceLogStatus.
            Map<String, Object> resultMap = exportAndImportUtil.importResource(dto);
            if ((Boolean) resultMap.get("result")) {
               ImportResultDTO rDto = new ImportResultDTO();
               String result = (String) resultMap.get("importInfo");
               getResourceLogStatus(rDto, result);
               result = result.replaceAll("\\t\\+", "\t");
               result = result.replaceAll("\\t\\-", "\t");
               
               result = "Import Datetime : " + sdf2.format(new Date()) + "\n" + result;
               
               rDto.setFilename(dto.getFilename());
               rDto.setLog(result);
               retList.add(rDto);
               checkMap.put(dto.getFilename(), rDto);
            } else {
               throw new Exception((String) resultMap.get("log"));
            }
         }
      }
      // Runs only when some file asked to overwrite dependencies or streams. The helper returns
      // log lines keyed by file name, and any file that has lines becomes a warning. Files already
      // graded E are left unchanged.
      if (isOverwriteDep) {
         Map<String, List<String>> result = exportAndImportUtil.checkDependencyAndStream();
         for (Map.Entry<String, ImportResultDTO> entry : checkMap.entrySet()) {
            String fileName = entry.getKey();
            ImportResultDTO rDto = entry.getValue();
            
            if ("E".equals(rDto.getResulttype())) {
               continue;
            }
            // Zero successes and zero errors happen only for resource files with no marked lines,
            // since the other types always count one. The "empty" note is added only inside this
            // pass.
            if (rDto.getSuccesscount() == 0 && rDto.getErrorcount() == 0) {
               String log = rDto.getLog();
               log += "\tThis resource is empty.\n";
               rDto.setLog(log);
            }
            // Lines are appended as given; they are expected to carry their own tabs and line
            // breaks.
            List<String> depStrLog = result.get(fileName);
            if (depStrLog != null) {
               rDto.setResulttype("W");
               String log = rDto.getLog();
               for (String dsl : depStrLog) {
                  log += dsl;
               }
               rDto.setLog(log);
            }
         }
      }
      return retList;
   }

   /**
    * Counts lines beginning with "\t+" as successes and "\t-" as errors, then grades the result.
    * Two successes and no errors give S; two and one give W; zero and three give E. Zero and zero
    * also give S, which the dependency pass may later flag as empty.
    */
   private void getResourceLogStatus(ImportResultDTO rDto, String result) {
      Integer successCount = 0;
      Integer errorCount = 0;
      BufferedReader br = new BufferedReader(new StringReader(result));
      
      String line = "";
      try {
         while ((line = br.readLine()) != null) {
            if (line.startsWith("\t+")) {
               successCount++;
            }
            if (line.startsWith("\t-")) {
               errorCount++;
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      rDto.setSuccesscount(successCount);
      rDto.setErrorcount(errorCount);
      if (successCount != 0 && errorCount == 0) { rDto.setResulttype("S"); } else
      if (successCount == 0 && errorCount != 0) { rDto.setResulttype("E"); } else
      if (successCount != 0 && errorCount != 0) { rDto.setResulttype("W"); } else
      if (successCount == 0 && errorCount == 0) { rDto.setResulttype("S"); }
   }
   
   /**
    * Orders import files by the natural String order of their names. Since "0" through "9" sort
    * before letters, the numbered prefixes decide the order of the different file kinds.
    */
   class MyComparatorByFileName implements Comparator<ImportFileDTO> {
      
      @Override
      public int compare(ImportFileDTO d1, ImportFileDTO d2) {
         return d1.getFilename().compareTo(d2.getFilename());
      }
   }

}
