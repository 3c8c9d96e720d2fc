/*
 * Read-only lookups of publish-job basic info, for all jobs or by job, broker or category UID,
 * each opening its own connection and delegating to ViewPublishJobBasicInfoService.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.web.model.streamjob.ViewPublishJobBasicInfoDTO;
import com.lanmeren.trinity.streamjob.service.ViewPublishJobBasicInfoService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViewPublishJobBasicInfoAPI extends AbstractAPI<ViewPublishJobBasicInfoDTO> {

	@Autowired
	private ViewPublishJobBasicInfoService infoService;
	
	public List<ViewPublishJobBasicInfoDTO> getAll() throws SQLException {
		try (Connection con = getConnection()) {
			return infoService.getAll(con);
		} catch (RuntimeException re) {
			// Runtime failures become JCSRuntimeException with only their message; any checked
			// exception is wrapped in a new SQLException with the original as cause, even when it
			// is already an SQLException.
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	public List<ViewPublishJobBasicInfoDTO> getByJobUid(String jobUid) throws SQLException{
		try (Connection con = getConnection()) {
			return infoService.getByJobUid(con, jobUid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	public List<ViewPublishJobBasicInfoDTO> getByBrokerUid(String brokerUid) throws SQLException{
		try (Connection con = getConnection()) {
			return infoService.getByBrokerUid(con, brokerUid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
	
	public List<ViewPublishJobBasicInfoDTO> getByCategoryUid(String categoryUid) throws SQLException{
		try (Connection con = getConnection()) {
			return infoService.getByCategoryUid(con, categoryUid);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
}
