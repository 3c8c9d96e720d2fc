/*
 * Manages FTP user records through FtpUserService, opening one connection per call and closing it
 * when the call ends. The three lookups blank the password field of every returned DTO before
 * handing it back, while insert, edit, remove and the account-based lookups pass service results
 * through untouched. Any failure, checked or not, ends as JCSRuntimeException, rebuilt from its
 * message for runtime exceptions and wrapped whole otherwise.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.FtpUserDTO;
import com.lanmeren.trinity.streamjob.service.FtpUserService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileGatewayUserAPI extends AbstractAPI<FtpUserDTO> {

    @Autowired
    FtpUserService userService;

    public FtpUserDTO getFtpUser(String useruid){
        try(Connection con=this.getConnection()) {
            FtpUserDTO dto=userService.getFtpUser(con,useruid);
            // Overwrites the password on the returned object in place, so the caller gets an empty
            // string instead of the value the service loaded.
            dto.setUserpassword("");
            return dto;
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (Exception e){
            throw  new JCSRuntimeException(e);
        }
    }

    public FtpUserDTO getFtpUserByUserInfo(String useraccount){
        try(Connection con=this.getConnection()) {
            FtpUserDTO dto=userService.getFtpUserByUserInfo(con,useraccount);
            dto.setUserpassword("");
            return dto;
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (Exception e){
            throw  new JCSRuntimeException(e);
        }
    }

    public List<FtpUserDTO> getAllFtpUsers(){
        try(Connection con=this.getConnection()) {
            List<FtpUserDTO> dtoList=userService.getAllFtpUsers(con);
            // Clears the password on each element in place; an empty list passes through with
            // nothing to change.
            dtoList.forEach(dto->dto.setUserpassword(""));
            return dtoList;
        }catch (RuntimeException re){
            throw  new JCSRuntimeException(re.getMessage());
        }catch (Exception e){
            throw  new JCSRuntimeException(e);
        }
    }

    /**
     * The DTO's password is not touched on this path, so it reaches the service exactly as the
     * caller set it; the String result is returned directly.
     */
    public String insertFtpUser(FtpUserDTO userDTO){
        try(Connection con=this.getConnection()) {
            return userService.insertFtpUser(con,userDTO);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (Exception e){
            throw  new JCSRuntimeException(e);
        }
    }

    /**
     * Editing likewise forwards the DTO with its password as supplied.
     */
    public int editFtpUser(FtpUserDTO userDTO){
        try(Connection con=this.getConnection()) {
            return userService.editFtpUser(con,userDTO);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (Exception e){
            throw  new JCSRuntimeException(e);
        }
    }

    public int removeFtpUser(String useruid){
        try(Connection con=this.getConnection()) {
            return userService.removeFtpUser(con,useruid);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (Exception e){
            throw  new JCSRuntimeException(e);
        }
    }

    public String getUidByUserAccount(String useraccount){
        try(Connection con=this.getConnection()) {
            return userService.getUidByUserAccount(con,useraccount);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (Exception e){
            throw  new JCSRuntimeException(e);
        }
    }

    /**
     * Existence is checked by account, while getFtpUser and removeFtpUser take a useruid;
     * getUidByUserAccount maps an account to that uid.
     */
    public boolean isUserExist(String useraccount){
        try(Connection con=this.getConnection()) {
            return userService.isUserExist(con,useraccount);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (Exception e){
            throw  new JCSRuntimeException(e);
        }
    }

}
