/*
 * Manages the IP access entries of FTP users, addressed by a user uid together with an access IP.
 * Each method opens a connection, forwards it with the arguments to FtpUserIpService and returns
 * the service result unchanged, with the connection closed before any catch clause runs. Runtime
 * exceptions are rebuilt as JCSRuntimeException from their message; any other exception is wrapped
 * whole.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.FtpUserIpDTO;
import com.lanmeren.trinity.streamjob.service.FtpUserIpService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileGatewayUserIpAPI extends AbstractAPI<FtpUserIpDTO> {

	/**
	 * Package-private and field-injected, so other classes in this package can read or replace it
	 * directly.
	 */
	@Autowired
	FtpUserIpService ipService;
	
	
	/**
	 * The IP string is passed as given; no format check or normalisation happens before the
	 * service sees it.
	 */
	public boolean isFtpUserIpExist(String useruid,String accessip){
		try(Connection con=this.getConnection()) {
			return ipService.isFtpUserIpExist(con, useruid, accessip);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
	}
	
	public List<FtpUserIpDTO> getFtpUserIpByUser(String useruid){
		try(Connection con=this.getConnection()) {
			return ipService.getFtpUserIpByUser(con,useruid);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
	}
	
	public List<FtpUserIpDTO> getFtpUserIpByIp(String accessip) {
		try(Connection con=this.getConnection()) {
			return ipService.getFtpUserIpByIp(con,accessip);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	public int createFtpUserIp(FtpUserIpDTO ftpUserIP) {
		try(Connection con=this.getConnection()) {
			return ipService.createFtpUserIp(con,ftpUserIP);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	/**
	 * Sends the whole list in a single service call on one connection; an empty list is not
	 * short-circuited here.
	 */
	public int batchCreateFtpUserIp(List<FtpUserIpDTO> ftpUserIPs) {
		try(Connection con=this.getConnection()) {
			return ipService.batchCreateFtpUserIp(con,ftpUserIPs);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	public int deleteFtpUserIp(String useruid,String accessip) {
		try(Connection con=this.getConnection()) {
			return ipService.deleteFtpUserIp(con,useruid, accessip);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	/**
	 * Takes the same list type as batchCreateFtpUserIp, so a creation list can be reused for
	 * removal.
	 */
	public int batchDeleteFtpUserIp(List<FtpUserIpDTO> ftpUserIPs) {
		try(Connection con=this.getConnection()) {
			return ipService.batchDeleteFtpUserIp(con, ftpUserIPs);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	/**
	 * deleteByUser and deleteByIp filter on one key only, the user uid or the access IP.
	 */
	public int deleteByUser(String useruid) {
		try(Connection con=this.getConnection()) {
			return ipService.deleteByUser(con,useruid);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	public int deleteByIp(String accessip) {
		try(Connection con=this.getConnection()) {
			return ipService.deleteByIp(con,accessip);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
}
