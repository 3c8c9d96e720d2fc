/*
 * Gives read access to public.objectalias. One alias record is found by parent uid and alias name
 * together, or a list holds every alias of one alias type.
 */
package com.lanmeren.trinity.streamjob.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface IDBObjectAlias {
    public static final String TABLE_NAME = "public.objectalias";

    public static final String[] COLUMNS_NAMES = new String[]{
            "parentuid", "aliasname", "aliastype", "objectuid", "description", "lastupdatetime"
    };

    public Map<String,Object> getRecord(Connection con, String parentUid,
                                                        String aliasName) throws SQLException;

    public List<Map<String, Object>> getRecordsByType(Connection con, String aliasType) throws SQLException;

}
