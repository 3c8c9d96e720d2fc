/*
 * Exposes read and delete operations on file receive log records. Each method opens its own
 * connection from the inherited getConnection, hands it to FileReceiveLogService with the caller's
 * arguments, and returns the service result unchanged. The connection lives for one call only and
 * is closed by try-with-resources before any catch clause runs, so calls share nothing but the
 * injected service. Every failure leaves as JCSRuntimeException: a runtime exception is rebuilt
 * from its message alone, while an SQLException from opening, using or closing the connection is
 * wrapped whole.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.FileReceiveLogDTO;
import com.lanmeren.trinity.streamjob.service.FileReceiveLogService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileGatewayReceiveLogAPI extends AbstractAPI<FileReceiveLogDTO> {
    /**
     * Set by Spring field injection; every method below dereferences it, so an instance built
     * outside the container throws NullPointerException on its first call.
     */
    @Autowired
    FileReceiveLogService fileReceiveLogService;

    public FileReceiveLogDTO get(Integer logid){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.getLog(con,logid);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    public List<FileReceiveLogDTO> getAll() {
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.getAll(con);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    public List<FileReceiveLogDTO> getByFileName(String fileName){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.getByFileName(con,fileName);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    public List<FileReceiveLogDTO> getByPath(String receivePath){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.getByPath(con,receivePath);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    /**
     * No parsing or validation happens here; start and end reach the service exactly as the caller
     * wrote them.
     */
    public List<FileReceiveLogDTO> getByTime(String start,String end){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.getByTime(con,start,end);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    /**
     * Applies no defaults or checks to any of the four filters, so null or empty values are
     * forwarded as they are.
     */
    public List<FileReceiveLogDTO> getByConditions(String fileName, String receivePath, String start, String end) {
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.getByConditions(con,fileName,receivePath,start,end);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    /**
     * Each removal returns the service's int result unchanged, on the same one-connection-per-call
     * pattern as the reads.
     */
    public int remove(Integer logid){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.remove(con,logid);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    public int removeByFileName(String fileName){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.removeByFileName(con,fileName);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    public int removeByPath(String receivePath){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.removeByPath(con,receivePath);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    public int removeByTime(String start,String end){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.removeByTime(con,start,end);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }

    /**
     * Arguments are forwarded in the same order as getByConditions, each one unchanged.
     */
    public int removeByConditions(String fileName,String receivePath,String start,String end){
        try(Connection con=this.getConnection()){
            return fileReceiveLogService.removeByConditions(con,fileName,receivePath,start,end);
        }catch (RuntimeException re){
            throw new JCSRuntimeException(re.getMessage());
        }catch (SQLException e){
            throw  new JCSRuntimeException(e);
        }
    }


}
