/*
 * Exposes stream-job transform-rule help lookups by delegating to
 * StreamJobTransformRuleHelpService, which returns DTOs directly, so no conversion step is applied
 * here. Each method opens a connection for one service call and closes it afterwards. Runtime
 * failures are rethrown as a JCSRuntimeException built from the message text only, while checked
 * exceptions are wrapped whole.
 */
package com.lanmeren.trinity.lib.api.help;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.streamjob.db.model.StreamJobTransformRuleHelpDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobTransformRuleHelpService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import java.sql.Connection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobTransformRuleHelpAPI extends AbstractAPI<StreamJobTransformRuleHelpDTO> {

    @Autowired
    private StreamJobTransformRuleHelpService sdmtrRuleHelpService;

    public List<StreamJobTransformRuleHelpDTO> getAll(){
        // The connection is opened for this single service call and is closed by
        // try-with-resources whether the call returns or throws.
        try(Connection con = getConnection()){
            return sdmtrRuleHelpService.getAll(con);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<StreamJobTransformRuleHelpDTO> getByType(String sdmtrType){
        try(Connection con = getConnection()){
            return sdmtrRuleHelpService.getByType(con,sdmtrType);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Takes a set of types, so each type name reaches the service at most once.
     */
    public List<StreamJobTransformRuleHelpDTO> getByTypes(Set<String> sdmtrTypes){
        try(Connection con = getConnection()){
            return sdmtrRuleHelpService.getByTypes(con,sdmtrTypes);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<StreamJobTransformRuleHelpDTO> getByTypeAndLangcode(String sdmtrType, String langcode){
        try(Connection con = getConnection()){
            return sdmtrRuleHelpService.getByTypeAndLangcode(con,sdmtrType,langcode);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Combines the set filter of getByTypes with a single language code.
     */
    public List<StreamJobTransformRuleHelpDTO> getTypesAndLangcode(Set<String> sdmtrTypes, String langcode){
        try(Connection con = getConnection()){
            return sdmtrRuleHelpService.getTypesAndLangcode(con,sdmtrTypes,langcode);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }
}
