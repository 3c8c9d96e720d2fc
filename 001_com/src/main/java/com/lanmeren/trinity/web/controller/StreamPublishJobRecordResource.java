package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.streamjob.StreamPublishJobRecordAPI;
import com.lanmeren.trinity.streamjob.db.model.PublishJobRecordDTO;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "StreamPublishJobRecord")
@RestController
@RequestMapping(path = "/streampublishjobrecord-resource", produces={"application/json","application/xml"})
public class StreamPublishJobRecordResource {
	
	@Autowired
	private StreamPublishJobRecordAPI publishJobRecordAPI;
	
	/**
	  *  Sets an empty list of fields disallowed for HTTP request parameter binding.
	  **/		
	@InitBinder
	public void disAllowedFields(WebDataBinder binder) {
			binder.setDisallowedFields(new String[] {});
	} 

/***** 	SELECT SERVICE	 *****/
	
	/** 
	* get the publish job record by job uid and broker uid.
	* 
	* @param jobuid the uid of a streaming job
	* @param brokeruid the uid of a broker destination
	* @return 	        the object of {@link PublishJobRecordDTO}
	*/
	
	@GetMapping(path = "/visit-publishjobrecord-by-uid/{jobuid}/{brokeruid}")
	public ResponseEntity<?> visitPublishJobRecordByUid(@PathVariable("jobuid") String jobuid,
														@PathVariable("brokeruid") String brokeruid) {
		
		return ResponseEntity.ok(publishJobRecordAPI.getPublishJobRecord(jobuid, brokeruid));
	}
	
	/**
	 *  get all published job records.
	 * 
	 * @return a list of {@link PublishJobRecordDTO}
	 */
	
	@GetMapping(path = "/visit-all-publishjobrecords")
	public ResponseEntity<?> visitAllPublishJobRecords() {
		
		return ResponseEntity.ok(publishJobRecordAPI.getAllPublishJobRecords());
	}
	
	/**
	 * get all published job records of a streaming job
	 * 
	 * @param  jobuid the uid of a streaming job
	 * @return        a list of {@link PublishJobRecordDTO}
	 */
	
	@GetMapping(path = "/visit-publishjobrecords-by-streamjob/{jobuid}")
	public ResponseEntity<?> visitPublishJobRecordsByStreamjob(@PathVariable("jobuid") String jobuid) {
		
		return ResponseEntity.ok(publishJobRecordAPI.getPublishJobRecordsByJob(jobuid));
	}
	
	/**
	 * get all published job records with a broker destination
	 * 
	 * @param  brokeruid the uid of a broker destination
	 * @return           a list of {@link PublishJobRecordDTO}
	 */
	
	@GetMapping(path = "/visit-publishjobrecords-by-broker/{brokeruid}")
	public ResponseEntity<?> visitPublishJobRecordsByBroker(@PathVariable("brokeruid") String brokeruid) {
		
		return ResponseEntity.ok(publishJobRecordAPI.getPublishJobRecordsByBroker(brokeruid));
	}
	
/***** 	INSERT SERVICE	 *****/	
	
	/** 
	* Publish the streaming job to the broker.
	* 
	* @param  dto the record info of published job
	*/
	
	@Auditing(
			action = Action.Add,
			level = Level.HIGH,
			parameterUid = "${p1.jobuid}&${p1.brokeruid}",
			parameterDescription = "#{getStreamJobName('${p1.jobuid}')}:#{getStreamBrokerName('${p1.brokeruid}')}"
		)
	@PostMapping(path = "/insert-publishjobrecord")
	public ResponseEntity<?> insertPublishJobRecord(@RequestBody PublishJobRecordDTO dto) {
		
		return ResponseEntity.ok(publishJobRecordAPI.insertPublishJobRecord(dto));
	}
	
/***** 	UPDATE SERVICE	 *****/
	
	/**
	 * edit the record of publishing job
	 * 
	 * @param  dto the record info of published job
	 * @return     the number of updated rows
	 */	
	@Auditing(
			action = Action.Edit,
			level = Level.HIGH,
			parameterUid = "${p1.jobuid}&${p1.brokeruid}",
			parameterDescription = "#{getStreamJobName('${p1.jobuid}')}:#{getStreamBrokerName('${p1.brokeruid}')}"
	)
	@PostMapping(path = "/edit-publishjobrecord")
	public ResponseEntity<?> editPublishJobRecord(@RequestBody PublishJobRecordDTO dto) {
		
		return ResponseEntity.ok(publishJobRecordAPI.editPublishJobRecord(dto));
	}
	
	/***** 	DELETE SERVICE	 *****/	
	
	/** 
	* remove the record of published job with the targets of a job and broker.
	* 
	* @param  jobuid 	 the uid of a streaming job
	* @param  brokeruid  the uid of a broker destination
	* @return         the number of deleted rows
	*/
	
	@Auditing(
            action = Action.Delete,
            level = Level.HIGH,
            parameterUid = "${p1}&${p2}",
            parameterDescription = "Remove Record [#{getStreamJobName('${p1}')}:#{getStreamBrokerName('${p2}')}]",
            quickEvaluate = true
    )
	@GetMapping(path = "/remove-publishjobrecord-by-uid/{jobuid}/{brokeruid}")
	public ResponseEntity<?> removePublishJobRecordByUid(@PathVariable("jobuid") String jobuid,
														 @PathVariable("brokeruid") String brokeruid) {
		
		return ResponseEntity.ok(publishJobRecordAPI.removePublishJobRecord(jobuid, brokeruid));
	}
	
	/** 
	* remove all of the records of published job by its job uid.
	* 
	* @param  jobuid the uid of a stream job
	* @return        the number of deleted rows
	*/
	
	@Auditing(
            action = Action.Delete,
            level = Level.HIGH,
            parameterUid = "${p1}",
            parameterDescription = "Remove Record [#{getStreamJobName('${p1}')}]",
            quickEvaluate = true
    )
	@GetMapping(path = "/remove-publishjobrecord-by-streamjob/{jobuid}")
	public ResponseEntity<?> removePublishJobRecordByStreamjob(@PathVariable("jobuid") String jobuid) {
		
		return ResponseEntity.ok(publishJobRecordAPI.removePublishJobRecordByJob(jobuid));
	}
	
	/** 
	* remove the records of publish job by its broker uid
	* 
	* @param  brokeruid the uid of a broker destination
	* @return           the number of deleted rows
	*/
	
	@Auditing(
            action = Action.Delete,
            level = Level.HIGH,
            parameterUid = "${p1}",
            parameterDescription = "Remove Record [#{getStreamBrokerName('${p1}')}]",
            quickEvaluate = true
    )
	@GetMapping(path = "/remove-publishjobrecord-by-broker/{brokeruid}")
	public ResponseEntity<?> removePublishJobRecordByBroker(@PathVariable("brokeruid") String brokeruid) {
		
		return ResponseEntity.ok(publishJobRecordAPI.removePublishJobRecordByBroker(brokeruid));
	}
	
}
