/*
 * Builds the published description of one API by combining the API record with its active
 * authorization entries, as an object or as JSON. The constructor wires three services to shared
 * DB singletons, and every lookup runs on the single stored JDBC connection. parse delegates to
 * parseToObject and only adds JSON serialization.
 */
package com.lanmeren.trinity.streamjob.lib.impl;

import com.lanmeren.trinity.streamjob.db.impl.DBApi;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAction;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAuth;
import com.lanmeren.trinity.streamjob.db.impl.DBApiAuthRelation;
import com.lanmeren.trinity.streamjob.db.impl.DBPublishApi;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthRelationDTO;
import com.lanmeren.trinity.streamjob.lib.StreamApiInfoParser;
import com.lanmeren.trinity.streamjob.lib.model.ApiAuthInfo;
import com.lanmeren.trinity.streamjob.lib.model.PublishApiInfo;
import com.lanmeren.trinity.streamjob.service.ApiAuthRelationService;
import com.lanmeren.trinity.streamjob.service.ApiAuthService;
import com.lanmeren.trinity.streamjob.service.ApiService;
import com.lanmeren.trinity.streamjob.util.JsonUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StreamApiInfoParserImpl implements StreamApiInfoParser {

    private Connection con;
    private ApiService apiService;
    private ApiAuthService apiAuthService;

    private ApiAuthRelationService apiAuthRelationService;


    /**
     * The connection is stored through setConnection, so a null or already closed argument leaves
     * the field null and later lookups receive null.
     */
    public StreamApiInfoParserImpl(Connection con) {
        setConnection(con);
        apiService = new ApiService(DBApi.getInstance(),DBPublishApi.getInstance(),DBApiAction.getInstance());
        apiAuthService =  new ApiAuthService(DBApiAuth.getInstance(),DBApiAuthRelation.getInstance());
        apiAuthRelationService =  new ApiAuthRelationService(DBApi.getInstance(),DBApiAuth.getInstance(),DBApiAuthRelation.getInstance());
    }

    @Override
    public void setConnection(Connection con) {
        try {
            if(null != con && !con.isClosed()){
                this.con = con;
            }
        }catch (SQLException e){

        }
    }

    @Override
    public String parse(String apiuid) throws IOException,SQLException {
        return JsonUtil.toJson(parseToObject(apiuid));
    }

    @Override
    public PublishApiInfo parseToObject(String apiuid) throws IOException,SQLException {
        // Only relations whose activate flag is exactly "1" are kept. A relation whose auth lookup
        // throws SQLException makes the parse fail with that exception.
        List<ApiAuthInfo> authInfoList = new ArrayList<>();
        // Relations are read first and each active one triggers its own auth lookup, so n active
        // relations cost n extra queries before the API itself is fetched.
        for (ApiAuthRelationDTO relation : apiAuthRelationService.getByApi(con, apiuid)) {
            if ("1".equals(relation.getActivate())) {
                authInfoList.add(new ApiAuthInfo(apiAuthService.get(con, relation.getAuthuid()), relation));
            }
        }
        // The API row is fetched last. An API with no active relations still yields a
        // PublishApiInfo, with an empty auth array rather than null.
        return new PublishApiInfo(apiService.get(con, apiuid), authInfoList.toArray(new ApiAuthInfo[0]));
    }


}
