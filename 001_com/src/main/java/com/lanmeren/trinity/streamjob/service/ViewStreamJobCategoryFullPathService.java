/*
 * Looks up category full-path rows in the StreamJob.View_CategoryFullPath view by uid, by path
 * text or by a set of uids, and converts each row with the inherited convertToDTO. The single
 * lookups return one matching row or null. The set lookup builds an IN list with one bound
 * placeholder per uid.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.streamjob.db.model.ViewStreamJobFullPathDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ViewStreamJobCategoryFullPathService extends AbstractService<ViewStreamJobFullPathDTO> {

    private final static String TABLE_NAME = "StreamJob.View_CategoryFullPath";

    public ViewStreamJobCategoryFullPathService() {
    }

    public List<ViewStreamJobFullPathDTO> getAll(Connection con) throws Exception {
        String sql = "SELECT * FROM " + TABLE_NAME;
        return StreamDBUtil.executeSELECT(con, sql)
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * Returns the one row that findAny picks from the matches, or null when the uid matches
     * nothing; the uid must pass checkUUID first.
     */
    public ViewStreamJobFullPathDTO getByCategoryUid(Connection con, String categoryUid) throws Exception {

        if(!StrUtil.checkUUID(categoryUid)){
            throw new RuntimeException("Invalid value of categoryuid : " + categoryUid);
        }

        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE CategoryUID = ? ;";

        return StreamDBUtil.executeSELECT(con, sql, categoryUid)
                .stream()
                .map(this::convertToDTO)
                .findAny().orElse(null);
    }

    public ViewStreamJobFullPathDTO getByFullPath(Connection con,String fullPath) throws Exception {

        // Unlike the uid lookups, fullPath is not validated; it is only bound as a parameter, and
        // null comes back when no row has that CategoryPath.
        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE CategoryPath = ? ;";

        return StreamDBUtil.executeSELECT(con, sql, fullPath)
                .stream()
                .map(this::convertToDTO)
                .findAny().orElse(null);
    }

    public List<ViewStreamJobFullPathDTO> getByCategoryUids(Connection con,Set<String> categoryUids) throws Exception {

        // The early return is needed because with no uids the trim below would cut the opening
        // parenthesis and leave "IN );".
        if (categoryUids.isEmpty()) {
            return new ArrayList<>();
        }

        StringBuilder builder = new StringBuilder();

        builder.append("SELECT * FROM ").append(TABLE_NAME);
        builder.append(" WHERE CategoryUID IN (");

        // Three uids give "IN (?,?,?," here and "IN (?,?,?);" after the trim. Every placeholder is
        // the same, so the order toArray yields does not matter.
        categoryUids.forEach(categoryUid -> builder.append("?,"));
        builder.setLength(builder.length() - 1);
        builder.append(");");

        return StreamDBUtil.executeSELECT(con, builder.toString(), categoryUids.toArray())
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }
}
