/*
 * Exposes license checks and license counts as a Spring service: each method opens a connection
 * through the inherited getConnection, passes it with any argument to the injected
 * StreamLicenseCheckService, and returns that result unchanged. Try-with-resources closes the
 * connection whether the call returns or throws, and any exception leaves as a
 * JCSRuntimeException. The class keeps no state of its own besides the injected service, so the
 * methods may be called in any order.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.service.StreamLicenseCheckService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamLicenseCheckAPI extends AbstractAPI<Object> {
	
	/**
	 * Filled by Spring field injection, so it is null in an instance built with new outside the
	 * container.
	 */
	@Autowired
	StreamLicenseCheckService licenseCheckService;
	
	public boolean validateStreamLicense() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return licenseCheckService.validateStreamLicense(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public boolean validateClusterLicense() throws JCSRuntimeException{
		try (Connection con = getConnection()) {
			return licenseCheckService.validateClusterLicense(con);
		}catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e) {
			throw new JCSRuntimeException(e);
		}
	}
	
	public int getJobLicenseCount() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return licenseCheckService.getJobLicenseCount(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public int getBrokerLicenseCount() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return licenseCheckService.getBrokerLicenseCount(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public boolean isJobCountCapped() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return licenseCheckService.isJobCountCapped(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
	
	public boolean isBrokerCountCapped() throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return licenseCheckService.isBrokerCountCapped(con);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	/**
	 * The count is forwarded untouched; no range check is made here, so zero or a negative value
	 * reaches the service as given.
	 */
	public boolean isJobCountCappedWithCount(int count) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return licenseCheckService.isJobCountCappedWithCount(con, count);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}

	public boolean isBrokerCountCappedWithCount(int count) throws JCSRuntimeException {
		try (Connection con = getConnection()) {
			return licenseCheckService.isBrokerCountCappedWithCount(con, count);
		} catch (RuntimeException re) {
			throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e ) {
        	throw new JCSRuntimeException(e);
		}
	}
}
