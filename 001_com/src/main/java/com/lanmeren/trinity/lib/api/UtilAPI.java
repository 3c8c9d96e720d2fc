/*
 * Groups three kinds of helper. The first translates column layouts from one database type to
 * another. The second test-runs transformation rules through a UIAPSession service. The third
 * posts a SQL text over HTTP or HTTPS to a servlet whose host and port come from a config table.
 * getWriterMetadataColumnsInfo normalises both database type names, derives a layout type for each
 * column, and maps the DB type only when source and target differ. testRule and testStreamJobRule
 * share one pattern: wrap the names in column objects, call ITransRule, and convert any failure.
 * getMetadataBySQL relies on getDisConfigValue, which opens a new connection on every call.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.dm.core.DMMetaColumn;
import com.lanmeren.dm.core.DMTransformerException;
import com.lanmeren.tcprpc.InstanceType;
import com.lanmeren.trinity.dao.ITransRule;
import com.lanmeren.trinity.db.dis.IDBDisConfig;
import com.lanmeren.trinity.lib.api.jobstep.DMJobStepAPI;
import com.lanmeren.trinity.lib.metaman.IMetaData;
import com.lanmeren.trinity.lib.metaman.meta.db.IJDBCMetadata;
import com.lanmeren.trinity.lib.metaman.meta.db.JDBCTypeEnum;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.DMJobStepUtil;
import com.lanmeren.trinity.lib.util.IDBTypeMapping;
import com.lanmeren.trinity.lib.util.LayoutUtil;

import com.lanmeren.trinity.streamjob.core.StreamMetaColumn;
import com.lanmeren.trinity.uiap.UIAPSession;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetadataTableLayoutDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UtilAPI {
    /**
     * Read only by getDisConfigValue.
     */
    @Autowired
    private IDBDisConfig dbDisConfig;

    /**
     * Returns a new list whose columns carry only name, layout type, DB type and max length. Scale
     * and the fixed-length flag feed the type mapping but are not copied.
     */
    public List<MetadataTableLayoutDTO> getWriterMetadataColumnsInfo(String sourceDBtype, String targetDBtype, List<MetadataTableLayoutDTO> cols) throws SQLException {
        List<MetadataTableLayoutDTO> new_cols = new ArrayList<MetadataTableLayoutDTO>();
        // An empty name, or one whose lower-case form is not in DMJobStepAPI.DBType, becomes
        // "generic". A name that passes keeps its original casing, because only the check
        // lower-cases it.
        if (null == sourceDBtype || sourceDBtype.trim().equals("")) {
            sourceDBtype = "generic";
        }
        if (!DMJobStepAPI.DBType.contains(sourceDBtype.toLowerCase())) {
            sourceDBtype = "generic";
        }

        if (null == targetDBtype || targetDBtype.trim().equals("")) {
            targetDBtype = "generic";
        }
        if (!DMJobStepAPI.DBType.contains(targetDBtype.toLowerCase())) {
            targetDBtype = "generic";
        }

        if (null != cols && cols.size() > 0) {
            // The metadata is built for the source type and is consulted only for columns that
            // have no layout type.
            IJDBCMetadata jdbcMeta = JDBCTypeEnum.getJdbcMetadataInstance(sourceDBtype, "");
            IMetaData metaData = jdbcMeta;
            DMJobStepUtil dmStepUtil = new DMJobStepUtil();
            for (MetadataTableLayoutDTO col : cols) {
                String colName = col.layoutname;
                // A null or blank column name becomes "".
                if (null == colName || colName.trim().isEmpty()) {
                    colName = "";
                }
                String dbType = col.dbtype;
                if (null == dbType) {
                    dbType = "";
                }

                String layoutType = col.layouttype;
                // With no layout type given, one is derived from the DB type with any size suffix
                // removed; for example "varchar(20)" is looked up as "varchar".
                if (layoutType == null) {
                    String typename = dbType;
                    int pos = typename.indexOf("(");
                    if (pos != -1) {
                        typename = typename.substring(0, pos);
                    }
                    layoutType = metaData.getColumnTypeInUI(typename);
                } else {
                    // A supplied layout type is trimmed and converted by LayoutUtil. Both branches
                    // then pass through getColTypeName below, so the returned layouttype is always
                    // in that form.
                    layoutType = LayoutUtil.convertLayoutTypeToNum(layoutType.trim());
                }

                layoutType = dmStepUtil.getColTypeName(layoutType);
                Integer maxLength = col.maxlength;
                // Null length and scale default to 0 so that they can be passed to getDBType.
                if (null == maxLength) {
                    maxLength = 0;
                }
                Integer scale = col.scale;
                if (null == scale) {
                    scale = 0;
                }

                String fixedlength = col.fixedlength;
                if (null == fixedlength) {
                    fixedlength = "false";
                }
                // Only "1" (after trimming) means fixed length; for example "1" gives "true",
                // while "true" or null give "false".
                if (fixedlength.trim().equals("1")) {
                    fixedlength = "true";
                } else {
                    fixedlength = "false";
                }

                // When source and target match, ignoring case, the original DB type is kept
                // unchanged, including any size suffix.
                if (!targetDBtype.equalsIgnoreCase(sourceDBtype)) {
                    // The mapping is fetched for each column, with the target type passed first
                    // and the source type second.
                    IDBTypeMapping dbimp = dmStepUtil.getDBimp(targetDBtype, sourceDBtype);
                    dbType = dbimp.getDBType(layoutType, maxLength, scale, fixedlength, dbType);
                }

                MetadataTableLayoutDTO new_col = new MetadataTableLayoutDTO();
                new_col.layoutname = colName;
                new_col.layouttype = layoutType;
                new_col.dbtype = dbType;
                new_col.maxlength = maxLength;

                new_cols.add(new_col);
            }
        } else {
            // A null or empty input is returned as the same object, not as a new list.
            return cols;
        }

        return new_cols;
    }

    /**
     * Each name becomes a DMMetaColumn with only columnName set. IO and SQL errors are wrapped in
     * JCSRuntimeException. Any other error is rethrown as DMTransformerException with the message
     * of its cause, or its own message when it has no cause.
     */
    public void testRule(String rule, List<String> columnList) throws DMTransformerException {
        List<DMMetaColumn> list = new ArrayList<>();
        for(String name : columnList) {
            DMMetaColumn mc = new DMMetaColumn();
            mc.columnName = name;
            list.add(mc);
        }

        try (UIAPSession session = UIAPSession.createSession()) {
            ITransRule transRule = session.getService(ITransRule.class, InstanceType.ThreadLocal);
            transRule.testRule(rule, list);
        } catch (IOException e) {
            throw new JCSRuntimeException(e);
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        } catch (Exception e) {
            // IOException and SQLException are caught first, so they become JCSRuntimeException
            // rather than falling into this general branch.
            throw new DMTransformerException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    /**
     * Mirrors testRule but builds StreamMetaColumn objects and calls testStreamJobRule. Only
     * columnName is set, and errors map the same way: IO and SQL errors become
     * JCSRuntimeException, and any other error becomes DMTransformerException with its cause's
     * message when there is one.
     */
    public void testStreamJobRule(String rule, List<String> columnList) throws DMTransformerException {
        List<StreamMetaColumn> list = new ArrayList<>();
        for(String name : columnList) {
            StreamMetaColumn mc = new StreamMetaColumn();
            mc.columnName = name;
            list.add(mc);
        }

        try (UIAPSession session = UIAPSession.createSession()) {
            ITransRule transRule = session.getService(ITransRule.class, InstanceType.ThreadLocal);
            transRule.testStreamJobRule(rule, list);
        } catch (IOException e) {
            throw new JCSRuntimeException(e);
        } catch (SQLException e) {
            throw new JCSRuntimeException(e);
        } catch (Exception e) {
            throw new DMTransformerException(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
        }
    }

    /**
     * Returns the response body with its lines joined without separators. Any failure in the try
     * block, including a null protocol or a failed config lookup, is rethrown as SQLException.
     */
    public String getMetadataBySQL(String connectionuid, String sql, String protocol) throws SQLException {
        StringBuilder sb = new StringBuilder();
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try {
            boolean isHttps = protocol.equals("https");
            String host = getDisConfigValue("server", "serverIP");

            // The port key depends on the protocol; when no value is stored, 8080 is used for both
            // HTTP and HTTPS.
            String httpPort = getDisConfigValue("server", isHttps ? "serverHttpsPort" : "serverHttpPort");
            httpPort = httpPort == null ? "8080" : httpPort;

            // Names and values are URL-encoded as UTF-8; for example the SQL "a b" is sent as
            // "a+b".
            String data = URLEncoder.encode("connUid", "UTF-8") + "=" + URLEncoder.encode(connectionuid, "UTF-8");
            data += "&" + URLEncoder.encode("sql", "UTF-8") + "=" + URLEncoder.encode(sql, "UTF-8");

            String urlLoc = protocol + "://" + host + ":" + httpPort + "/JFDServiceServlet";
            URL url = new URL(urlLoc);
            URLConnection conn = url.openConnection();
            // Enabling output makes an HTTP connection send a POST carrying the form body written
            // below.
            conn.setDoOutput(true);

            wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            // The response is decoded as UTF-8 and read line by line until end of stream.
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line = "";
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }

            wr.close();
            rd.close();
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            // The finally block closes the streams when an exception skipped the closes above.
            // Close errors are only printed, so they do not replace the result or the
            // SQLException.
            if (wr != null) {
                try {
                    wr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Reads the single row for this module and config name into the map and returns its "Value"
     * entry, or null when there is none. Each call uses a new connection.
     */
    private String getDisConfigValue(String module, String configName) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new HashMap<String, Object>();
            dbDisConfig.getRecordsByPK(connection, module, configName, record);

            return (String)record.get("Value");
        }
    }
}
