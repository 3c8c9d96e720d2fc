/*
 * Lists every stream job transform rule: a connection from the inherited getConnection is handed
 * to the injected rule service and closed after the list returns.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobTransformRuleDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobTransformRuleService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobTransformRuleAPI extends AbstractAPI<StreamJobTransformRuleDTO> {

	@Autowired
	private StreamJobTransformRuleService ruleService;
	
	public List<StreamJobTransformRuleDTO> getAllTransformRules(){
		try (Connection con = getConnection()) {
			return ruleService.getAllTransformRules(con);
		} catch (RuntimeException re) {
			// Only the message is passed on, so a caller sees JCSRuntimeException rather than the
			// original runtime exception type.
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new JCSRuntimeException(e);
		}		
	}
	
	

}
