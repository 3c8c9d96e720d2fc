/*
 * Reads help-document entries from the database through the injected IDBResDocHelp, filtered by
 * module and language code, by language code alone, or not at all. Each public method opens its
 * own connection, passes it to the DB layer, hands the result to the inherited convertToDTOs, and
 * closes the connection on exit. A SQLException is rethrown as the unchecked JCSRuntimeException,
 * while other runtime exceptions pass through unchanged.
 */
package com.lanmeren.trinity.lib.api.help;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.db.IDBResDocHelp;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.help.ResDocHelpDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ResDocHelpAPI extends AbstractAPI<ResDocHelpDTO> {

    @Autowired
    private IDBResDocHelp dbResDocHelp;

    public List<ResDocHelpDTO> getByModuleAndLangcode(String module, String langcode)
    {
        // try-with-resources closes the connection whether the query returns or throws, and a
        // SQLException raised while closing is caught by the same handler below.
        try (Connection con = getConnection()) {
            return convertToDTOs(
                dbResDocHelp.get(con, module, langcode)
            );
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<ResDocHelpDTO> getByLangcode(String langcode)
    {
        try (Connection con = getConnection()) {
            return convertToDTOs(
                dbResDocHelp.getByLangcode(con, langcode)
            );
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<ResDocHelpDTO> getAll()
    {
        try (Connection con = getConnection()) {
            return convertToDTOs(
                dbResDocHelp.getAll(con)
            );
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        }
    }
}
