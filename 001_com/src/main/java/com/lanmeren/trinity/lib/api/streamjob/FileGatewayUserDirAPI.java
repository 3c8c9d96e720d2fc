/*
 * Manages the directory access entries of FTP users, addressed by a user uid together with an
 * access directory. Each method opens its own connection, passes it with the arguments to
 * FtpUserDirService and returns the result unchanged; the connection is closed before any
 * exception handler runs. Exceptions of any kind come back as JCSRuntimeException, built from the
 * message alone for runtime ones and wrapping the exception itself for checked ones.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.FtpUserDirDTO;
import com.lanmeren.trinity.streamjob.service.FtpUserDirService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileGatewayUserDirAPI extends AbstractAPI<FtpUserDirDTO> {
	/**
	 * Private and without a setter, so only Spring injection assigns it.
	 */
	@Autowired
	private FtpUserDirService dirService;
	
	
	/**
	 * Neither argument is normalised here, so the service sees the exact strings the caller
	 * passed.
	 */
	public boolean isFtpUserDirExist(String useruid,String accessdir){
		try(Connection con=this.getConnection()) {
			return dirService.isFtpUserDirExist(con,useruid, accessdir);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
	}
	
	public List<FtpUserDirDTO> getFtpUserDirByUser(String useruid) {
		try(Connection con=this.getConnection()) {
			return dirService.getFtpUserDirByUser(con,useruid);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	public List<FtpUserDirDTO> getFtpUserDirByDir(String accessdir) {
		try(Connection con=this.getConnection()) {
			return dirService.getFtpUserDirByDir(con,accessdir);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	public int createFtpUserDir(FtpUserDirDTO ftpUserDir) {
		try(Connection con=this.getConnection()) {
			return dirService.createFtpUserDir(con,ftpUserDir);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	/**
	 * The whole list goes to the service in one call on a single connection; an empty list is not
	 * short-circuited here.
	 */
	public int batchCreateFtpUserDir(List<FtpUserDirDTO> ftpUserDirs) {
		try(Connection con=this.getConnection()) {
			return dirService.batchCreateFtpUserDir(con,ftpUserDirs);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	public int deleteFtpUserDir(String useruid,String accessdir) {
		try(Connection con=this.getConnection()) {
			return dirService.deleteFtpUserDir(con, useruid, accessdir);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	/**
	 * Takes the same list type as batchCreateFtpUserDir, so a list used for batch creation can be
	 * passed straight to batch removal.
	 */
	public int batchDeleteFtpUserDir(List<FtpUserDirDTO> ftpUserDirs) {
		try(Connection con=this.getConnection()) {
			return dirService.batchDeleteFtpUserDir(con, ftpUserDirs);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	/**
	 * deleteByUser and deleteByDir filter on one key only, the user side or the directory side
	 * respectively.
	 */
	public int deleteByUser(String useruid) {
		try(Connection con=this.getConnection()) {
			return dirService.deleteByUser(con,useruid);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
	public int deleteByDir(String accessdir) {
		try(Connection con=this.getConnection()) {
			return dirService.deleteByDir(con,accessdir);
		}catch (RuntimeException re){
			throw new JCSRuntimeException(re.getMessage());
		}catch (Exception e){
			throw  new JCSRuntimeException(e);
		}
    }
	
}
