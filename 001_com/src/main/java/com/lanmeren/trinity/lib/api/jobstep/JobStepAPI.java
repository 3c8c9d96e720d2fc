/*
 * A Spring service that validates, creates, edits, deletes, reorders, copies and moves job steps,
 * converting database row maps to JobStepDTOEx objects and back. Reads go through
 * getJobStepByStepUid or getJobStepsByJobUid and then convertToDto. Writes pass stepCheck and then
 * convertToRecord, which rebuilds the XMLData column from the step's typed xmldata. Sequence
 * numbers are kept contiguous from 1: chageStepSequence and removeJobStep reload the job's steps,
 * reorder them, and rewrite every number in one transaction through updateStepSequence. Edit,
 * create, copy and move run a check-out inspection on the job before writing, and each database
 * call opens its own connection from ConnectionUtil.
 */
package com.lanmeren.trinity.lib.api.jobstep;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmeren.trinity.lib.api.JobAPI;
import com.lanmeren.trinity.lib.api.JobCheckOutStatusAPI;
import com.lanmeren.trinity.lib.api.JobStepDMAPI;
import com.lanmeren.trinity.lib.api.TrinityUserAPI;
import com.lanmeren.trinity.lib.db.IDBJobStep;
import com.lanmeren.trinity.lib.db.config.DBMetaDataHandler;
import com.lanmeren.trinity.lib.util.AsciiXmlUtilEnum;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.JobCheckOutStatusDTO;
import com.lanmeren.trinity.web.model.JobStepDTOEx;
import com.lanmeren.trinity.web.model.TrinityUserDTO;
import com.lanmeren.trinity.web.model.xmldata.XMLData;
import com.lanmeren.trinity.web.model.xmldata.impl.JobStepXMLData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
public class JobStepAPI {
	@Autowired private IDBJobStep dbJobStep;
	@Autowired private ObjectMapper mapper; // JSON
	@Autowired private JobAPI jobAPI;
	@Autowired private JobStepDMAPI jobStepDMAPI;
	@Autowired private JobCheckOutStatusAPI jobCheckOutStatusAPI;
	@Autowired private AuthenticationProvider authenticationProvider;
	@Autowired private DBMetaDataHandler dbMetaDataHandler;
	@Autowired private TrinityUserAPI trinityUserAPI;
	
	/**
	 * Serializes xmldata for step types that have no hand-built XML layout in convertToRecord,
	 * using the same Jackson XML configuration as the HTTP XML converter.
	 */
	private XmlMapper xmlMapper;
	
	/**
	 * The cast relies on the converter's mapper being an XmlMapper, which is how this converter
	 * builds its mapper.
	 */
	public JobStepAPI(MappingJackson2XmlHttpMessageConverter xmlConverter) {
		this.xmlMapper = (XmlMapper) xmlConverter.getObjectMapper();
	}
	
	/**
	 * Moves a step to the 1-based position stepSeq within its job and renumbers all of that job's
	 * steps contiguously. For example, with steps [a,b,c,d] at 1..4, moving d to 2 removes d and
	 * inserts it at index 1, giving [a,d,b,c] renumbered 1..4. It returns stepUid in every path,
	 * including when nothing changes.
	 */
	public String chageStepSequence(String stepUid, int stepSeq) throws SQLException{
		if (!com.lanmeren.trinity.lib.util.StrUtil.checkUUID(stepUid)) {
			throw new JCSRuntimeException("Invalid value of stepuid : " + stepUid);
		}
		
		if(stepSeq < 1) {
			throw new JCSRuntimeException("Invalid value of stepseq : " + stepSeq);
		}
		
		JobStepDTOEx step = getJobStepByStepUid(stepUid);
		// The call does nothing if the step is missing, has no sequence, or already sits at the
		// requested position.
		if(step == null || step.getStepseq() == null || step.getStepseq() == stepSeq) {
			return stepUid;
		}
		
		LinkedList<JobStepDTOEx> steps = new LinkedList<>(getJobStepsByJobUid(step.getJobuid()));
		steps.sort(Comparator.comparingInt(JobStepDTOEx::getStepseq)); // ASC order by stepseq
		// The instance is taken from the freshly loaded list so that remove finds it in that same
		// list. get() throws if the step is not among its job's steps.
		step = steps.stream().filter(s -> stepUid.equals(s.getStepuid())).findAny().get();
		// Any position at or past the list size puts the step last. With 4 steps, stepSeq 4 and
		// stepSeq 9 both make it step 4.
		if(stepSeq >= steps.size()) {
			steps.remove(step);
			steps.addLast(step);
		}else {
			steps.remove(step);
			steps.add(stepSeq-1, step);
		}
		
		for(int i = 0; i < steps.size(); i++) {
			steps.get(i).setStepseq(i+1);
		}
		
		updateStepSequence(steps);
		
		return stepUid;
	}
	
	/**
	 * Writes the given order to the database as StepSeq 1..n, keyed by StepUID, inside a single
	 * transaction. Either every row is updated or, on an SQL or runtime failure, none is, and the
	 * exception is rethrown.
	 */
	private void updateStepSequence(LinkedList<JobStepDTOEx> stepQueue) throws SQLException{
		for(int i = 0; i < stepQueue.size(); i++) {
			stepQueue.get(i).setStepseq(i+1); // renumber steps from 1 in queue order
		}
		List<Map<String,Object>> records = stepQueue.stream()
								.map(s -> {
									Map<String,Object> m = new HashMap<>();
									m.put("StepSeq", s.getStepseq());
									m.put("StepUID", s.getStepuid());
									return m;
								}).collect(Collectors.toList());
		
		try (Connection connection = ConnectionUtil.getConnection()) {
			// The original auto-commit mode is saved so that the finally block can restore it,
			// returning the connection in the state it had.
			boolean autoCommit = connection.getAutoCommit();
			try {
				connection.setAutoCommit(false);
				for (Map<String, Object> reocrd : records) {
					dbJobStep.updateSeq(connection, reocrd);
				}
				connection.commit();
			} catch (SQLException | RuntimeException e) {
				connection.rollback();
				throw e;
			} finally {
				connection.setAutoCommit(autoCommit);
			}
		}
		
	}
	
	/**
	 * Deletes a step and closes the gap it leaves. For example, deleting step 2 of [1,2,3] leaves
	 * [1,3], which is renumbered to [1,2]. A step that is missing or has no jobuid counts as
	 * already removed.
	 */
	public String removeJobStep(String stepUid) throws SQLException {
		if (!com.lanmeren.trinity.lib.util.StrUtil.checkUUID(stepUid)) {
			throw new JCSRuntimeException("Invalid value of stepuid : " + stepUid);
		}
		JobStepDTOEx step = getJobStepByStepUid(stepUid);
		if(step == null || step.getJobuid() == null) { // job step not exist
			return stepUid;
		}
		// Data-management steps (code B, matched ignoring case) have their DM data removed before
		// the step row itself is deleted.
		if(StepType.DATA_MANAGEMENT.getType().equalsIgnoreCase(step.getSteptype())) {
			jobStepDMAPI.deleteJobStepDM(stepUid);
		}
		
		try (Connection connection = ConnectionUtil.getConnection()) {
			dbJobStep.delete(connection, stepUid);
		}
		
		// The job's steps are reloaded after the delete, so the removed step is no longer in this
		// list.
		LinkedList<JobStepDTOEx> steps = new LinkedList<>(getJobStepsByJobUid(step.getJobuid()));
		steps.sort(Comparator.comparingInt(JobStepDTOEx::getStepseq)); // ASC order by stepseq
		updateStepSequence(steps);
		return stepUid;
	}
	
	/**
	 * The path's stepUid overwrites whatever stepuid the body carries. stepCheck then normalizes
	 * the DTO in place, so the returned object holds the trimmed and uppercased values that were
	 * stored.
	 */
	public JobStepDTOEx editJobStep(String stepUid, JobStepDTOEx stepDto) throws SQLException {
		if (!com.lanmeren.trinity.lib.util.StrUtil.checkUUID(stepUid)) {
			throw new JCSRuntimeException("Invalid value of stepuid : " + stepUid);
		}
		jobAPI.inspectCheckOutStatus(stepDto.getJobuid());
		
		stepDto.setStepuid(stepUid);
		
		stepCheck(stepDto);
		
		try (Connection connection = ConnectionUtil.getConnection()) {
			dbJobStep.update(connection, convertToRecord(stepDto));
		} 
		
		return stepDto;
	}
	
	/**
	 * Creates a step with a generated UUID when none is given and appends it at the end of its
	 * job. For example, if the highest existing sequence is 3, the new step gets 4.
	 */
	public JobStepDTOEx createJobStep(JobStepDTOEx stepDto) throws SQLException {
		if(StringUtils.isBlank(stepDto.getStepuid())) {
			stepDto.setStepuid(UUID.randomUUID().toString()); 
		}
		
		jobAPI.inspectCheckOutStatus(stepDto.getJobuid());
		
		// stepCheck rejects a null or zero sequence, so a placeholder of 1 lets validation run
		// before the real value is known.
		stepDto.setStepseq(1); // default value for checking; the real stepseq is calculated before insert
		stepCheck(stepDto);
		
		try (Connection connection = ConnectionUtil.getConnection()) {
			int maxSeq = dbJobStep.getMaxStepSeq(connection, stepDto.getJobuid());
			stepDto.setStepseq(maxSeq+1);
			
			dbJobStep.insert(connection, convertToRecord(stepDto));
		}
		
		return stepDto;
	}
	
	/**
	 * Loads one step row into a map and converts it. Callers treat a null result, or a result with
	 * a null jobuid, as "no such step".
	 */
	public JobStepDTOEx getJobStepByStepUid(String stepUid) throws SQLException {
		try (Connection connection = ConnectionUtil.getConnection()) {
			Map<String,Object> record = new HashMap<>();
			dbJobStep.getRecord(connection, stepUid, record);
			return convertToDto(record);
		} 
	}
	
	/**
	 * Builds a four-part "busentity::category::job::step" name for each stepuid, for example
	 * SALES::DAILY::LOAD::STEP1. A column that is absent shows up as the text null because of
	 * string concatenation.
	 */
	public Map<String, String> getFullStepNameByStepUids(Set<String> stepUids) throws SQLException{
		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String,Object>> records = new Vector<>();
			dbJobStep.getJobCateBusentityByStepUids(connection, stepUids, records);
			
			Map<String, String> fullNames = new HashMap<>();
			for(Map<String, Object> record : records) {
				String fullName = record.get("busentityname") + "::" + record.get("categoryname") + "::" + record.get("jobname") + "::" + record.get("stepname");
				fullNames.put((String)record.get("stepuid") , fullName);
			}
			
			return fullNames;
		}
	}

	/**
	 * An empty set, or any entry that is not a valid UUID, is rejected before a connection is
	 * opened.
	 */
	public List<JobStepDTOEx> getJobStepsByJobUids(Set<String> jobUids) throws SQLException {
		if (jobUids.isEmpty() || jobUids.stream().anyMatch(jobUid -> !com.lanmeren.trinity.lib.util.StrUtil.checkUUID(jobUid))) {
			throw new JCSRuntimeException("Contain invalid value of jobuid : " + jobUids);
		}
		try (Connection connection = ConnectionUtil.getConnection()) {
			// A parallel stream collected with toList keeps the order of the records.
			return dbJobStep.getRecordsByJobUids(connection, jobUids).parallelStream().map(this::convertToDto)
					.collect(Collectors.toList());
		} 
	}
	
	/**
	 * Returns the steps in the order the database supplies them. Callers that need sequence order
	 * sort by stepseq themselves.
	 */
	public List<JobStepDTOEx> getJobStepsByJobUid(String jobUid) throws SQLException {
		if (!com.lanmeren.trinity.lib.util.StrUtil.checkUUID(jobUid)) {
			throw new JCSRuntimeException("Invalid value of jobuid : " + jobUid);
		}
		try (Connection connection = ConnectionUtil.getConnection()) {
			Vector<Map<String,Object>> records = new Vector<>();
			dbJobStep.getRecords(connection, jobUid, records);
			return records.parallelStream().map(this::convertToDto).collect(Collectors.toList());
		}
	}
	
	/**
	 * Validates the step and normalizes it in place, throwing JCSRuntimeException at the first
	 * invalid field. The rules are: uuids must be valid, stepseq must be at least 1, steptype must
	 * be one of the StepType codes, stepname must be non-blank and no longer than the column size,
	 * activate must be "0" or "1", and successrule must be "1" or "2".
	 */
	private void stepCheck(JobStepDTOEx step) {
		// check stepuid, jobuid, stepseq, steptype, stepname, dscp, activate, successrule, successvalue1, successvalue2
		if(!com.lanmeren.trinity.lib.util.StrUtil.checkUUID(step.getStepuid())) {
			throw new JCSRuntimeException("Invalid value of stepuid : " + step.getStepuid());
		}
		
		if(!com.lanmeren.trinity.lib.util.StrUtil.checkUUID(step.getJobuid())) {
			throw new JCSRuntimeException("Invalid value of jobuid : " + step.getJobuid());
		}
		
		if(step.getStepseq() == null || step.getStepseq() < 1) {
			throw new JCSRuntimeException("Invalid value of stepseq : " + step.getStepseq());
		}
		
		// SQL Script - D; SQL Report - H; 
		if(step.getSteptype() == null || !StepType.getAllTypes().contains(step.getSteptype().trim())) {
			throw new JCSRuntimeException("Invalid value of steptype : " + step.getSteptype());
		}
		step.setSteptype(step.getSteptype().trim());
		
		if(StringUtils.isBlank(step.getStepname())) {
			throw new JCSRuntimeException("Invalid value of stepname : " + step.getStepname());
		}
		// The maximum name length is read from the database metadata rather than fixed in code. It
		// is checked against the name before uppercasing.
		int stepnameMaxSize = dbMetaDataHandler.getStepNameMaxSize();
		if(step.getStepname().length() > stepnameMaxSize) {
			throw new JCSRuntimeException("JobStep Name size can't be more than " + stepnameMaxSize + " words");
		}
		
		step.setStepname(step.getStepname().toUpperCase()); 
		
		if(StringUtils.isBlank(step.getDescription())) {
			step.setDescription(""); // store a blank description as ""
		}
		
		// Null, or any value other than "0" or "1" after trimming, is rejected. A valid value is
		// stored trimmed.
		if(step.getActivate() == null || !("0".equals(step.getActivate().trim()) || "1".equals(step.getActivate().trim()))) {
			throw new JCSRuntimeException("Invalid value of activate : " + step.getActivate());
		}
		step.setActivate(step.getActivate().trim());
		
		if(step.getSuccessrule() == null || !("1".equals(step.getSuccessrule().trim()) || "2".equals(step.getSuccessrule().trim()))) {
			throw new JCSRuntimeException("Invalid value of successrule : " + step.getSuccessrule());
		}
		step.setSuccessrule(step.getSuccessrule().trim());
		
		if(step.getSuccessvalue1()  == null) { // default missing success values to 0
			step.setSuccessvalue1(0);
		}
		
		if(step.getSuccessvalue2() == null) {
			step.setSuccessvalue2(0);
		}
	}
	
	/**
	 * Maps a database row onto JobStepDTOEx. For types A, D and H, escaped control characters in
	 * XMLData are converted first, and the converted text is written back into the caller's map.
	 * Key lookups here are case-sensitive on StepType and XMLData.
	 */
	private JobStepDTOEx convertToDto(Map<String,Object> record) {
		String stepType = (String) record.get("StepType");
		String xmlData = (String) record.get("XMLData");
		
		if(StepType.EXTERNAL_COMMAND.getType().equals(stepType) || 
				StepType.SQL_SCRIPT.getType().equals(stepType) ||
				StepType.SQL_REPORT.getType().equals(stepType)) {
			xmlData = AsciiXmlUtilEnum.replaceCtrChart(xmlData); // control characters are stored escaped, e.g. &#xD;, &amp;#xD;
			record.put("XMLData", xmlData);
		}
		
		return mapper.convertValue(record, JobStepDTOEx.class);
	}
	
	/**
	 * Turns a DTO into a column map. XMLData is rebuilt per type: A and D use props only, H uses
	 * props plus mail, and the rest use xmlMapper. Keys are then renamed to the spelling in
	 * IDBJobStep.COLUMN_NAMES, matched ignoring case, and keys with no match are kept unchanged.
	 */
	private Map<String,Object> convertToRecord(JobStepDTOEx stepDto) {
		try {
			MapType mapType = mapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);
			Map<String, Object> record = mapper.convertValue(stepDto, mapType);
			
			String xmlData = "";
			
			// For SQL Script, External Command, use stepDto.XMLData.prop
			if(stepDto.getSteptype().equals(StepType.EXTERNAL_COMMAND.getType()) ||
				stepDto.getSteptype().equals(StepType.SQL_SCRIPT.getType())) {
				List<XMLData.Property> props = stepDto.getXmldata().getProp();
				xmlData = parsePropsToXML(props);
				
			//For SQL Report, parse stepDto.XMLData include prop and Mail
			} else if(stepDto.getSteptype().equals(StepType.SQL_REPORT.getType())) {
				List<XMLData.Property> props = stepDto.getXmldata().getProp();
				List<JobStepXMLData.Mail> mails = stepDto.getXmldata().getMail();
				xmlData = parsePropsAndMailToXML(props, mails);
			} else { // other types: serialize stepDto.getXmldata() to xml
				xmlData = xmlMapper.writeValueAsString(stepDto.getXmldata());
			}
			
			List<String> cols = Arrays.asList(IDBJobStep.COLUMN_NAMES); // map keys back to the case of the column names
			// The XML is copied into an effectively final local so that the lambda can use it.
			String xml = xmlData;
			// The map is collected with HashMap::put instead of Collectors.toMap because toMap
			// throws on null values, and DTO fields converted by Jackson can be null. If two keys
			// collide, the later one wins.
			return record.entrySet().stream()
							.map(entry -> {
								if("xmldata".equalsIgnoreCase(entry.getKey())) { // it's parsed to xmldata from JobStepDTO
									entry.setValue(xml);
								}
								String key = cols.stream()
										.filter(col -> col.equalsIgnoreCase(entry.getKey()))
										.findAny()
										.orElse(null);
								if (key != null) {
									return new AbstractMap.SimpleEntry<>(key, entry.getValue());
								}
								return entry;
							}).collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()),
									HashMap::putAll);
		} catch (JsonProcessingException e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	/**
	 * Duplicates a step. When newJobUid is null or empty, the copy goes into the step's own job
	 * and that job's check-out is inspected; otherwise the target job is inspected. It returns
	 * whatever count dbJobStep reports.
	 */
	public int copyJobStep( String stepUid, String stepName, String stepDesc, String newJobUid) throws SQLException {
		if(StringUtils.isBlank(stepName)) {
			throw new JCSRuntimeException("Invalid value of stepname : " + stepName);
		}
		inspectJobCheckoutStatus((newJobUid == null || newJobUid.isEmpty()) ? getJobStepByStepUid(stepUid).getJobuid() : newJobUid);
		
		try (Connection connection = ConnectionUtil.getConnection()) {
			if(newJobUid == null || newJobUid.isEmpty()) {
				return dbJobStep.duplicateSingleStep(connection,  stepUid,  stepName, stepDesc); // duplicate within the same job
			}else {
				return dbJobStep.duplicateSingleStep(connection,  stepUid,  stepName, stepDesc, newJobUid); // duplicate to a new job
			}
		}
	}
	
	/**
	 * Only the target job's check-out status is inspected before the move.
	 */
	public int moveJobStep( String stepUid, String stepName, String stepDesc, String newJobUid) throws SQLException {
		if(StringUtils.isBlank(stepName)) {
			throw new JCSRuntimeException("Invalid value of stepname : " + stepName);
		}
		inspectJobCheckoutStatus(newJobUid);
		
		try (Connection connection = ConnectionUtil.getConnection()) {
			return dbJobStep.moveStep(connection, stepUid, stepName, stepDesc, newJobUid);
		}
	}
	
	/**
	 * An empty list is refused before any connection is opened. Otherwise the row maps go to
	 * dbJobStep unchanged.
	 */
	public int batchUpdateActivate(List<Map<String, Object>> rows) throws SQLException {
		if(rows.size() == 0) {
			throw new JCSRuntimeException("Update list can't be empty.");
		}
		try (Connection con = ConnectionUtil.getConnection()) {
			return dbJobStep.batchUpdateActivate(con, rows);
		}
	}
	
	/**
	 * Single-letter codes stored in the StepType column. getAllTypes gives the set that stepCheck
	 * accepts.
	 */
	public enum StepType{
		EXTERNAL_COMMAND("A"), DATA_MANAGEMENT("B"), TERADATE_SCRIPT("C"), SQL_SCRIPT("D"), BIGDATA("E"), FTP("F"),
		MAIL("G"), RECOVERY_DM("R"), SQL_REPORT("H"), REST_CLIENT("I");
		private final String type;
		StepType(String type) {
			this.type = type;
		}	
		public String getType() { return type; }
		
		public static Set<String> getAllTypes(){
			return Arrays.stream(StepType.values())
					.map(StepType::getType)
					.collect(Collectors.toSet());
		}
	}
	
	/**
	 * The check passes only when both the current user's uid and the request IP match the
	 * check-out record. Otherwise an AccessDeniedException is thrown: a null jobuid on the record
	 * means the job is checked in, and any other case names the user and IP holding the check-out.
	 */
	private void inspectJobCheckoutStatus(String jobUid) throws SQLException {
		JobCheckOutStatusDTO checkOut = jobCheckOutStatusAPI.getCheckOutStatus(jobUid);
		
		if( authenticationProvider.getUser().getUseruid().equals(checkOut.getCheckoutuseruid()) && 
				authenticationProvider.getFromIp().equals(checkOut.getFromip())) {
			return;
		}
		
		if(checkOut.getJobuid() == null) {
			throw new AccessDeniedException("Job status is check-in!");
		} else {
			TrinityUserDTO checkOutUser = trinityUserAPI.getTrinityUserByUserUid(checkOut.getCheckoutuseruid());
			throw new AccessDeniedException("The job has been checkout by the " + checkOutUser.username + " at " + checkOut.getFromip() + "!");
		}
	}
	
	/**
	 * Produces <xmldata><prop name=".." value=".."/>...</xmldata>, adding usectrchar="true" and
	 * escaping the value with outputXMLText's flag set when usectrchar is true.
	 */
	private String parsePropsToXML(List<XMLData.Property> props) {
		StringBuffer sb = new StringBuffer();
		sb.append("<xmldata>");
		for (int i = 0; i < props.size(); i++){
			XMLData.Property p = props.get(i);
			sb.append("<prop ");
			if(Boolean.valueOf(p.getUsectrchar())){
				sb.append("usectrchar=\"true\" ");
			}
			sb.append("name=\"" + xmlAttr(p.getName()) + "\" ");
			if(Boolean.valueOf(p.getUsectrchar())){
				sb.append("value=\"" + StrUtil.outputXMLText(p.getValue(),true) + "\"");
			}else{
				sb.append("value=\"" + StrUtil.outputXMLText(p.getValue()) + "\"");
			}
			sb.append("/>");
		}
		sb.append("</xmldata>");
		return sb.toString();
	}
	
	/**
	 * Writes the same prop elements as parsePropsToXML, followed by one <mail type value mail/>
	 * element per entry. A null mail list yields props only.
	 */
	private String parsePropsAndMailToXML(List<XMLData.Property> props, List<JobStepXMLData.Mail> mails) {
		StringBuffer sb = new StringBuffer();
		sb.append("<xmldata>");
		for (int i = 0; i < props.size(); i++) {
			XMLData.Property p = props.get(i);
			sb.append("<prop ");
			if (Boolean.valueOf(p.getUsectrchar())) {
				sb.append("usectrchar=\"true\" ");
			}
			sb.append("name=\"" + xmlAttr(p.getName()) + "\" ");
			if (Boolean.valueOf(p.getUsectrchar())) {
				sb.append("value=\"" + StrUtil.outputXMLText(p.getValue(), true) + "\"");
			} else {
				sb.append("value=\"" + StrUtil.outputXMLText(p.getValue()) + "\"");
			}
			sb.append("/>");
		}

		if (mails != null) {
			for (int i = 0; i < mails.size(); i++) {
				JobStepXMLData.Mail p = mails.get(i);
				sb.append("<mail ");
				sb.append("type=\"" + xmlAttr(p.getType()) + "\" ");
				sb.append("value=\"" + xmlAttr(p.getValue()) + "\" ");
				sb.append("mail=\"" + xmlAttr(p.getMail()) + "\" ");
				sb.append("/>");
			}
		}
		sb.append("</xmldata>");
		return sb.toString();
	}
	
	/**
	 * String.valueOf turns null into the text null before it is escaped, so a missing attribute is
	 * written as "null" rather than failing.
	 */
	private static String xmlAttr(Object value) {
		return StrUtil.outputXMLText(String.valueOf(value));
	}
}
