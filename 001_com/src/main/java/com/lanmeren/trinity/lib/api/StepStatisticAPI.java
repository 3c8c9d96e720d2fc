/*
 * Stores per-step timing statistics, a minimum, maximum and average time plus a count, keyed by a
 * step uid. createOrEdit looks the uid up and then delegates to createStepStatistic or
 * editStepStatistic. Each of these validates the DTO with stepStatisticCheck and opens its own
 * connection. DTOs and column maps are converted with the injected Jackson ObjectMapper, and
 * convertToRecord renames map keys to the spelling used in IDBStepStatistic.COLUMN_NAMES before
 * writing.
 */
package com.lanmeren.trinity.lib.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.lanmeren.trinity.lib.db.IDBStepStatistic;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.StepStatisticDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StepStatisticAPI {

	@Autowired
	private IDBStepStatistic dbStepStatistic;
	@Autowired
	private ObjectMapper mapper;
	
	/**
	 * The uid is validated before connecting, and it is returned whether or not a row was actually
	 * deleted.
	 */
	public String removeStepStatistic(String stepUid) throws SQLException{
		if (!StrUtil.checkUUID(stepUid)) {
			throw new JCSRuntimeException("Invalid value of stepuid : " + stepUid);
		}
		try(Connection connection = ConnectionUtil.getConnection();){
			dbStepStatistic.delete(connection, stepUid);
		}			
		return stepUid;
	}
	
	/**
	 * create if the PK does not exist, otherwise edit 
	 * @param stepUid
	 * @param stepStatisticDto
	 * @return
	 * @throws SQLException
	 */
	public StepStatisticDTO createOrEdit(String stepUid, StepStatisticDTO stepStatisticDto) 
			throws SQLException{

		try (Connection con = ConnectionUtil.getConnection();) {
			Map<String,Object> checkRecord = new HashMap<>();
			// The lookup connection stays open while the chosen delegate opens and closes a second
			// one.
			dbStepStatistic.getRecord(con, stepUid, checkRecord);
			
			if (checkRecord.size() == 0) {
				// Setting the uid first keeps createStepStatistic from generating a random one, so
				// the row is created under the uid that was looked up.
				stepStatisticDto.setStepuid(stepUid);
				return createStepStatistic(stepStatisticDto);
			} else {
				return editStepStatistic(stepUid, stepStatisticDto);
			}
		} 
	}

	/**
	 * Edit the mintime, maxtime, avgtime and count related to stepUid
	 * @param stepUid
	 * @param stepStatisticDto
	 * @return returns edited StepStatisticDTO
	 * @throws SQLException
	 */
	public StepStatisticDTO editStepStatistic(String stepUid, StepStatisticDTO stepStatisticDto) 
			throws SQLException{

		// The uid argument overrides any uid carried in the DTO, and the DTO is returned as given
		// without reading back the stored row.
		stepStatisticDto.setStepuid(stepUid);
		stepStatisticCheck(stepStatisticDto);
		
		try(Connection connection = ConnectionUtil.getConnection();){
			dbStepStatistic.update(connection, convertToRecord(stepStatisticDto));			
			return stepStatisticDto;
		}
	}

	/**
	 * Create new StepStatistic
	 * @param stepStatisticDto
	 * @return returns newly created StepStatisticDTO object
	 * @throws SQLException
	 */
	public StepStatisticDTO createStepStatistic(StepStatisticDTO stepStatisticDto) 
			throws SQLException{
		// Defaults: a blank uid gets a new random UUID, missing times become 300 and a missing
		// count becomes 0, so a DTO with only a uid passes stepStatisticCheck.
		if(StringUtils.isBlank(stepStatisticDto.getStepuid())) {
			stepStatisticDto.setStepuid(UUID.randomUUID().toString());
		}
		if(stepStatisticDto.getMintime() == null) {
			stepStatisticDto.setMintime(300L);
		}
		if(stepStatisticDto.getMaxtime() == null) {
			stepStatisticDto.setMaxtime(300L);
		}
		if(stepStatisticDto.getAvgtime() == null) {
			stepStatisticDto.setAvgtime(300L);
		}
		if(stepStatisticDto.getCount() == null) {
			stepStatisticDto.setCount(0L);
		}

		stepStatisticCheck(stepStatisticDto);
		
		try(Connection connection = ConnectionUtil.getConnection();){
			dbStepStatistic.insertEx(connection, convertToRecord(stepStatisticDto));
			return stepStatisticDto;
		} 
	}
	
	private void stepStatisticCheck(StepStatisticDTO stepStatisticDto) {

		if (!StrUtil.checkUUID(stepStatisticDto.getStepuid())) {
			throw new JCSRuntimeException("Invalid value of stepuid : " + stepStatisticDto.getStepuid());
		}
	
		Long min = stepStatisticDto.getMintime();
		Long max = stepStatisticDto.getMaxtime();
		Long avg = stepStatisticDto.getAvgtime();
		Long count = stepStatisticDto.getCount();
		
		// A missing field surfaces as a JCSRuntimeException wrapping the NullPointerException, not
		// as a raw NullPointerException.
		try {
			Objects.requireNonNull(min);
			Objects.requireNonNull(max);
			Objects.requireNonNull(avg);
			Objects.requireNonNull(count);
		} catch (NullPointerException e) {
			throw new JCSRuntimeException(e); 
		}
		
		// Each time must lie in 0 to 1728000 inclusive, so -1 and 1728001 are rejected; count is
		// only required to be non-null.
		if (min < 0 || min > 1728000L) {
			throw new JCSRuntimeException("Invalid value of mintime : " + min);
		}
		if (max < 0 || max > 1728000L) {
			throw new JCSRuntimeException("Invalid value of maxtime : " + max);
		}
		if (avg < 0 || avg > 1728000L) {
			throw new JCSRuntimeException("Invalid value of avgtime : " + avg);
		}
	}

	public StepStatisticDTO getStepStatisticByStepUid(String stepUid) 
			throws SQLException{
		if (!StrUtil.checkUUID(stepUid)) {
			throw new JCSRuntimeException("Invalid value of stepuid : " + stepUid);
		}
		try(Connection connection = ConnectionUtil.getConnection();){
	
			Map<String,Object> record = new HashMap<>();
			dbStepStatistic.getRecord(connection, stepUid, record);
			
			// No row means null is returned rather than an exception, unlike the uid check above.
			if (record.isEmpty()) {
				return null;
			}
			return convertToDto(record);
		} 
	}
	
	private StepStatisticDTO convertToDto(Map<String, Object> record) {
		return mapper.convertValue(record, StepStatisticDTO.class);
	}
	
	private Map<String, Object> convertToRecord(StepStatisticDTO stepStatisticDto) {
		// Jackson first turns the DTO into a plain map keyed by its property names.
		MapType mapType = mapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class);
		Map<String, Object> record = mapper.convertValue(stepStatisticDto, mapType);
		List<String> cols = Arrays.asList(IDBStepStatistic.COLUMN_NAMES);

		// Rename keys to the matching column name, ignoring case
        return
        		record.entrySet().stream()
                .map(e -> {
                	// Keys are matched to column names ignoring case, so a property key that
                	// differs from a column only in case takes the column's spelling; a key with
                	// no matching column is kept unchanged.
                	String key = cols.stream()
                					.filter(col -> col.equalsIgnoreCase(e.getKey()))
                					.findAny().orElse(null);
                	
                	return key != null ? 
                				new AbstractMap.SimpleEntry<>(key, e.getValue())
                				: e;
                })
                .collect(HashMap::new, (m,e)->m.put(e.getKey(), e.getValue()), HashMap::putAll);
	}

}
