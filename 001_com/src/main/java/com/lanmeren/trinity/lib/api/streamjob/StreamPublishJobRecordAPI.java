/*
 * Gives connection-managed access to publish job records, addressed by job uid and broker uid:
 * each method opens a connection from the inherited getConnection, calls the
 * StreamPublishJobRecordService method of the same name, and returns its result as is.
 * Try-with-resources closes the connection on every exit, and all exceptions surface as
 * JCSRuntimeException. None of the methods declare a throws clause, which works because that
 * exception is unchecked.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.PublishJobRecordDTO;
import com.lanmeren.trinity.streamjob.service.StreamPublishJobRecordService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamPublishJobRecordAPI extends AbstractAPI<PublishJobRecordDTO> {
	
	/**
	 * Private, injected by Spring through the field rather than a constructor.
	 */
	@Autowired
	private StreamPublishJobRecordService publishJobRecordService;

	public PublishJobRecordDTO getPublishJobRecord(String jobuid, String brokeruid){
		try(Connection con = getConnection()) {
			return publishJobRecordService.getPublishJobRecord(con, jobuid, brokeruid);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}
	
	public List<PublishJobRecordDTO> getAllPublishJobRecords(){
		try(Connection con = getConnection()) {
			return publishJobRecordService.getAllPublishJobRecords(con);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}
	
	public List<PublishJobRecordDTO> getPublishJobRecordsByJob(String jobuid){
		try(Connection con = getConnection()) {
			return publishJobRecordService.getPublishJobRecordsByJob(con, jobuid);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}
	
	public List<PublishJobRecordDTO> getPublishJobRecordsByBroker(String brokeruid){
		try(Connection con = getConnection()) {
			return publishJobRecordService.getPublishJobRecordsByBroker(con, brokeruid);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}
	
	public String insertPublishJobRecord(@Valid PublishJobRecordDTO publishJobRecord){
		try(Connection con = getConnection()) {
			return publishJobRecordService.insertPublishJobRecord(con, publishJobRecord);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}
	
	public int editPublishJobRecord(@Valid PublishJobRecordDTO publishJobRecord){
		try(Connection con = getConnection()) {
			return publishJobRecordService.editPublishJobRecord(con, publishJobRecord);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}
	
	/**
	 * Removes by the full uid pair; removePublishJobRecordByJob and removePublishJobRecordByBroker
	 * below take one uid each, and all three return the service's int unchanged.
	 */
	public int removePublishJobRecord(String jobuid, String brokeruid){
		try(Connection con = getConnection()) {
			return publishJobRecordService.removePublishJobRecord(con, jobuid, brokeruid);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}
	
	public int removePublishJobRecordByJob(String jobuid){
		try(Connection con = getConnection()) {
			return publishJobRecordService.removePublishJobRecordByJob(con, jobuid);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}
	
	/**
	 * Last delete variant, keyed by broker uid alone, with the same connection and exception
	 * handling as the rest.
	 */
	public int removePublishJobRecordByBroker(String brokeruid){
		try(Connection con = getConnection()) {
			return publishJobRecordService.removePublishJobRecordByBroker(con, brokeruid);
		} catch (RuntimeException re) {
        	throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
        	throw new JCSRuntimeException(e);
        }
	}

}
