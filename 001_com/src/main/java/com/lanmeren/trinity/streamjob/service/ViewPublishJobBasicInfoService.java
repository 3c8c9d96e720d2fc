/*
 * Runs read-only queries against the StreamJob.View_publishjobbasicinfo view and maps each row map
 * from StreamDBUtil.executeSELECT to a DTO with the inherited convertToDTO. Each filtered lookup
 * checks its id with StrUtil.checkUUID and then binds it as a parameter, so only the constant view
 * name is concatenated into the SQL. Results keep the row order the database returns.
 */
package com.lanmeren.trinity.streamjob.service;

import com.lanmeren.trinity.web.model.streamjob.ViewPublishJobBasicInfoDTO;
import com.lanmeren.trinity.streamjob.util.StrUtil;
import com.lanmeren.trinity.streamjob.util.StreamDBUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

public class ViewPublishJobBasicInfoService extends AbstractService<ViewPublishJobBasicInfoDTO> {

    private final static String TABLE_NAME = "StreamJob.View_publishjobbasicinfo";

    public ViewPublishJobBasicInfoService() {
    }

    /**
     * Uses the executeSELECT overload without arguments, which runs a plain Statement, because
     * there is nothing to bind.
     */
    public List<ViewPublishJobBasicInfoDTO> getAll(Connection con) throws Exception {
        String sql = "SELECT * FROM " + TABLE_NAME;
        return StreamDBUtil.executeSELECT(con, sql)
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }
    
    public List<ViewPublishJobBasicInfoDTO> getByJobUid(Connection con, String jobUid) throws SQLException {

        // checkUUID also accepts values that start with "$" or one of its named prefixes, so such
        // ids reach the query unchanged.
        if(!StrUtil.checkUUID(jobUid)){
            throw new RuntimeException("Invalid value of jobuid : " + jobUid);
        }

        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE JobUid = ? ;";

        return StreamDBUtil.executeSELECT(con, sql, jobUid)
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    public List<ViewPublishJobBasicInfoDTO> getByBrokerUid(Connection con, String brokerUid) throws SQLException {

        // Same pattern as getByJobUid but filtering on BrokerUid; an invalid id throws before the
        // connection is used.
        if(!StrUtil.checkUUID(brokerUid)){
            throw new RuntimeException("Invalid value of brokeruid : " + brokerUid);
        }

        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE BrokerUid = ? ;";

        return StreamDBUtil.executeSELECT(con, sql, brokerUid)
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    public List<ViewPublishJobBasicInfoDTO> getByCategoryUid(Connection con, String categoryuid) throws Exception {

        // Same pattern again, filtering on CategoryUid.
        if(!StrUtil.checkUUID(categoryuid)){
            throw new RuntimeException("Invalid value of categoryuid : " + categoryuid);
        }

        String sql = "SELECT * FROM " + TABLE_NAME + " WHERE CategoryUid = ? ;";

        return StreamDBUtil.executeSELECT(con, sql, categoryuid)
                .stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }
}
