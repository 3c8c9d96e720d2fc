/*
 * Reads transform-rule help entries through the injected IDBTransformRuleHelp, either for one
 * language code or unfiltered, and converts the rows with the inherited convertToDTOs. Each method
 * uses its own connection, closed by try-with-resources. Only SQLException is wrapped in
 * JCSRuntimeException, so other runtime exceptions pass through unchanged.
 */
package com.lanmeren.trinity.lib.api.help;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.db.IDBTransformRuleHelp;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.help.TransformRuleHelpDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransformRuleHelpAPI extends AbstractAPI<TransformRuleHelpDTO> {

    @Autowired
    private IDBTransformRuleHelp dbTransformRuleHelp;

    public List<TransformRuleHelpDTO> getByLangcode(String langcode)
    {
        // A SQLException from the query or from closing the connection reaches the handler below.
        try (Connection con = getConnection()) {
            return convertToDTOs(
                dbTransformRuleHelp.getByLangcode(con, langcode)
            );
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<TransformRuleHelpDTO> getAll()
    {
        try (Connection con = getConnection()) {
            return convertToDTOs(
                dbTransformRuleHelp.getAll(con)
            );
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
