/*
 * Creates, reads, edits and removes meta database records whose XMLData holds connection
 * properties, including a password prop and an authprop key/value string. Reads go through
 * convertToDTO, which blanks the passwords before they leave this class. Writes must run checkDTO
 * before convertToRecord. checkDTO validates the record, upper-cases the name, rejects duplicate
 * names and turns the client's secret into plain text, either by decoding a new value or by
 * decrypting the stored one. convertToRecord then encrypts that plain secret. Removal deletes
 * every dependent table, lookup, notification and access-right row in one transaction on one
 * connection.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBMetaDatabase;
import com.lanmeren.trinity.lib.db.IDBMetaLookupTable;
import com.lanmeren.trinity.lib.db.IDBMetaTable;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayout;
import com.lanmeren.trinity.lib.db.IDBMetaTableLayoutHistory;
import com.lanmeren.trinity.lib.db.IDBMetaTableTxdate;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.Crypto;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.XMLPathUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.MetaDatabaseDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;

@Service
public class MetaDatabaseAPI {
    private static final String SECRET_X_PATH = "//prop[@name='password']";
    private static final String SECRET_CLEAR_X_PATH = "//prop[@name='isPasswordClear']";
    private static final String AUTHPROP_X_PATH = "//prop[@name='authprop']";
    private static final String HADOOP_NAME_X_PATH = "//prop[@name='hadoopName']";

    @Autowired
    private IDBMetaDatabase dbMetaDatabase;

    @Autowired
    private IDBMetaTable dbMetaTable;

    @Autowired
    private IDBMetaTableLayout dbMetaTableLayout;

    @Autowired
    private IDBMetaTableLayoutHistory dbMetaTableLayoutHistory;

    @Autowired
    private IDBMetaTableTxdate dbMetaTableTxdate;

    @Autowired
    private IDBMetaLookupTable dbMetaLookupTable;

    @Autowired
    private MetaDatabaseNotifyAPI metaDatabaseNotifyAPI;

    @Autowired
    private IDBAccessRight dbAccessRight;

    // region public methods

    public List<MetaDatabaseDTO> getAllMetaDatabase() throws SQLException {
        List<MetaDatabaseDTO> dtoList = new ArrayList<>();

        Connection conn = null;
        try {
            // get db connection
            conn = ConnectionUtil.getConnection();

            // get meta database list
            Vector<Map<String, Object>> records = new Vector<Map<String, Object>>();
            // The DAO fills the vector with one column map per meta database.
            this.dbMetaDatabase.getRecords(conn, records);

            // convert to dto object
            for (Map<String, Object> record : records) {
                // Every record passes through convertToDTO, so the list never carries a password
                // value.
                dtoList.add(convertToDTO(record));
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    // A failure while closing is wrapped, so it surfaces as a runtime exception
                    // instead of the declared SQLException.
                    throw new JCSRuntimeException(e);
                }
            }
        }

        return dtoList;
    }

    public MetaDatabaseDTO getMetaDatabaseByUID(String metaDatabaseUID) throws SQLException {
        if (null == metaDatabaseUID || metaDatabaseUID.isEmpty()) {
            throw new JCSRuntimeException("MetaDatabase UID can not be emprty!");
        }
        try (Connection conn = ConnectionUtil.getConnection()) {
            // get meta database record
            Map<String, Object> record = new HashMap<>();
            this.dbMetaDatabase.getRecord(conn, metaDatabaseUID, record);

            // An unknown UID leaves the map empty, and that is what is reported as a missing
            // database.
            if (record != null && record.size() > 0)
                return convertToDTO(record);
            else
                throw new JCSRuntimeException("MetaDatabase does not exist!");


        }

    }

    public String createMetaDatabase(MetaDatabaseDTO dto) throws SQLException {
        // check whether uid is valid, if not, create an new one.
        String oldUID = dto.getMetadatabaseuid();
        try {
            // Round-tripping through UUID normalises a valid UID to its canonical lower-case form.
            // A null, empty or malformed value such as "abc" makes UUID throw, and a random UID
            // replaces it on the DTO.
            oldUID = UUID.fromString(oldUID).toString();
        } catch (Exception e) {
            oldUID = UUID.randomUUID().toString();
            dto.setMetadatabaseuid(oldUID);
        }

        // check dto before insert
        checkDTO(dto, true);

        try (Connection conn = ConnectionUtil.getConnection()) {
            this.dbMetaDatabase.insert(conn, convertToRecord(dto));
        }

        return dto.getMetadatabaseuid();
    }

    public String editMetaDatabase(MetaDatabaseDTO dto) throws SQLException {
        // The UID is required here because checkDTO uses it to skip the record itself in the
        // duplicate-name check and to load its stored secret.
        if (null == dto.getMetadatabaseuid() || dto.getMetadatabaseuid().trim().length() == 0) {
            throw new JCSRuntimeException("MetaDatabase UID can not be empty!");
        }

        // check dto before update
        checkDTO(dto, false);

        try (Connection conn = ConnectionUtil.getConnection()) {
            this.dbMetaDatabase.update(conn, dto.getMetadatabaseuid(), convertToRecord(dto));
        }

        return dto.getMetadatabaseuid();
    }

    public String removeMetaDatabase(String metaDatabaseUID) throws SQLException {
        if (null == metaDatabaseUID || metaDatabaseUID.trim().length() == 0)
            throw new JCSRuntimeException("MetaDatabase UID can not be empty!");

        try (Connection conn = ConnectionUtil.getConnection()) {

            // Auto-commit is saved so that the finally block can restore the caller-visible mode
            // after this transaction.
            boolean auto = conn.getAutoCommit();

            try {
                conn.setAutoCommit(false);

                // get all table under db.
                Vector<Map<String, Object>> metaTableRecords = new Vector<>();
                this.dbMetaTable.getRecordsByDB(conn, metaDatabaseUID, metaTableRecords);

                // delete table and all related table
                for (Map<String, Object> metaTable : metaTableRecords) {
                    // Dependent rows are deleted before the table row, and every table before the
                    // database row, so each delete finds its parent still present.
                    String metaTableUID = (String) metaTable.get("MetaTableUID");

                    // delete table txdate records
                    this.dbMetaTableTxdate.delete(conn, metaTableUID);
                    // delete all history records
                    this.dbMetaTableLayoutHistory.deleteByTableUid(conn, metaTableUID);
                    // delete layout
                    this.dbMetaTableLayout.deleteByTableUid(conn, metaTableUID);
                    // delete table
                    this.dbMetaTable.delete(conn, metaTableUID);

                }

                // delete lookup table mapping
                this.dbMetaLookupTable.deleteByDBUid(conn, metaDatabaseUID);

                // delete db
                this.dbMetaDatabase.delete(conn, metaDatabaseUID);

                // delete db notify
                this.metaDatabaseNotifyAPI.deleteMetaDatabaseNotifyByMetadatabaseUID(conn, metaDatabaseUID);

                dbAccessRight.deleteByObjectWithRet(conn,metaDatabaseUID);

                conn.commit();
            } catch (Exception e) {
                // Any failure rolls back the whole cascade, so no database is left partly removed;
                // only the exception's message is kept.
                conn.rollback();
                throw new JCSRuntimeException(e.getMessage());
            } finally {
                conn.setAutoCommit(auto);
            }

        }
        return "Remove MetaDatabase success.";
    }

    // endregion

    // region private methods

    private void checkDTO(MetaDatabaseDTO dto, boolean isAdd) {

        // Name and type must be non-blank; a null description is stored as an empty string.
        if (null == dto.getMetadatabasename() || dto.getMetadatabasename().trim().length() == 0)
            throw new JCSRuntimeException("MetaDatabase name can not be empty!");

        // set NAME to upper case
        dto.setMetadatabasename(dto.getMetadatabasename().toUpperCase());

        if (null == dto.getDatabasetype() || dto.getDatabasetype().trim().length() == 0)
            throw new JCSRuntimeException("MetaDatabase type can not be empty!");

        if (null == dto.getDescription())
            dto.setDescription("");

        try {

            List<MetaDatabaseDTO> allMetaDatabase = getAllMetaDatabase();

            // check duplicate name
            for (int i = 0; i < allMetaDatabase.size(); i++) {
                // On add, every existing database counts as a clash. On edit, the record with the
                // same UID is skipped, so saving a database under its own name is allowed.
                if (isAdd || !dto.getMetadatabaseuid().equals(allMetaDatabase.get(i).getMetadatabaseuid())) {
                    if (dto.getMetadatabasename().equals(allMetaDatabase.get(i).getMetadatabasename())) {
                        throw new JCSRuntimeException("MetaDatabase name already exists!");
                    }
                }
            }

            // parse xml to document
            String xmlData = dto.getXmldata();
            if (xmlData != null && xmlData.length() > 0) {
                Document document = XMLPathUtil.parseXMLToDocument(xmlData);

                //check secret
                String secret = XMLPathUtil.getValueByXPath(document, SECRET_X_PATH + "/@value");
                // An empty password attribute means the client did not send a new secret.
                if (secret == null || secret.length() == 0) {
                    // secret is not set
                    String isSecretClear = XMLPathUtil.getValueByXPath(document, SECRET_CLEAR_X_PATH + "/@value");
                    // The clear flag is honoured only for types that do not start with "Hadoop";
                    // for those types an empty secret is always replaced by the stored one on
                    // edit.
                    boolean clearFlag = "true".equals(isSecretClear) && !dto.getDatabasetype().startsWith("Hadoop");
                    if (isAdd || clearFlag) {
                        // no secret exist, do not save any secret
                    } else {
                        // use old secret
                        String oldSecret = getMetaDBProp(dto.getMetadatabaseuid(), SECRET_X_PATH);
                        //decrypt the stored secret, it is encrypted again when saved
                        XMLPathUtil.updateAttributeByXPath(document, SECRET_X_PATH, Crypto.getDecryptString(oldSecret));
                    }
                } else {
                    // A new secret arrives base64-encoded, and the plain value is written back so
                    // that convertToRecord can encrypt it.
                    String decode = StrUtil.decodeBase64(secret);
                    XMLPathUtil.updateAttributeByXPath(document, SECRET_X_PATH, decode);//set as orig value and encrypt at last
                }
                //check authprop
                String authProp = XMLPathUtil.getValueByXPath(document, AUTHPROP_X_PATH + "/@value");
                // The authprop password is handled only for Hadoop types. It is encrypted here
                // because formatXML never encrypts authprop.
                if (authProp != null && authProp.length() > 0 && dto.getDatabasetype().startsWith("Hadoop")) {
                    Map<String, String> props = parseAuthProp(authProp);
                    if (props.containsKey("password")) {
                        if (props.get("password").length() > 0) {
                            //set new password
                            String newPassword = StrUtil.decodeBase64(props.get("password"));
                            props.put("password", Crypto.getEncryptString(newPassword));
                        } else if (!isAdd) {
                            //use the original password
                            String originAuthProp = getMetaDBProp(dto.getMetadatabaseuid(), AUTHPROP_X_PATH);
                            Map<String, String> originProps = originAuthProp != null ? parseAuthProp(originAuthProp) : new HashMap<String, String>();
                            if (originProps.containsKey("password")) {
                                // The stored authprop password is copied as it is, since it was
                                // encrypted when first saved.
                                props.put("password", originProps.get("password"));//already encrypted
                            }
                        }
                        //reset authprop attribute
                        XMLPathUtil.updateAttributeByXPath(document, AUTHPROP_X_PATH, parseAuthProp(props));
                    }
                }

                // remove password clear flag
                XMLPathUtil.removeElementByXPathWithName(document, SECRET_CLEAR_X_PATH);
                // set back to dto
                dto.setXmldata(XMLPathUtil.parseDocumentToXML(document));
            }

        } catch (SQLException e) {
            // SQL failures from the duplicate lookup or the stored-secret reads are rethrown
            // unchecked with their message only.
            throw new JCSRuntimeException(e.getMessage());
        }

    }

    private MetaDatabaseDTO convertToDTO(Map<String, Object> record) throws SQLException {
        MetaDatabaseDTO dto = new MetaDatabaseDTO();

        dto.setMetadatabaseuid((String) record.get("MetaDatabaseUID"));
        dto.setMetadatabasename((String) record.get("MetaDatabaseName"));
        dto.setDescription((String) record.get("Description"));
        dto.setDatabasetype((String) record.get("DatabaseType"));
        // Reading with encrypt false blanks both the password attribute and any authprop password.
        dto.setXmldata(formatXML((String) record.get("XMLData"), false)); // remove password
        dto.setLastupdatetime((Timestamp) record.get("LastUpdateTime"));

        return dto;
    }

    private Map<String, Object> convertToRecord(MetaDatabaseDTO dto) throws SQLException {
        Map<String, Object> record = new HashMap<>();

        record.put("MetaDatabaseUID", dto.getMetadatabaseuid());
        record.put("MetaDatabaseName", dto.getMetadatabasename());
        record.put("Description", dto.getDescription());
        record.put("DatabaseType", dto.getDatabasetype());
        // Expects the plain secret that checkDTO left in the XML; encrypting it here is the only
        // point at which the password prop is encrypted.
        String xmlData = formatXML(dto.getXmldata(), true);   // encrypt the password
        record.put("XMLData", xmlData);

        return record;
    }

    private String formatXML(String xml, boolean encrypt) {

        // parse xml to document
        if (xml != null && xml.length() > 0) {
            Document document = XMLPathUtil.parseXMLToDocument(xml);
            //check secret
            String secret = XMLPathUtil.getValueByXPath(document, SECRET_X_PATH + "/@value");
            // A record counts as Hadoop when it has any hadoopName prop, whatever that prop's
            // value is.
            boolean isHadoop = XMLPathUtil.getValueByXPath(document, HADOOP_NAME_X_PATH + "/@value") != null ? true : false;

            // For Hadoop records an empty secret is left untouched, while for other records any
            // present secret, even an empty one, is encrypted or blanked. A missing password prop
            // is never added.
            if (secret != null && (!isHadoop || secret.length() > 0)) {
                //encrypt the secret before save to xml
                if (encrypt) {
                    XMLPathUtil.updateAttributeByXPath(document, SECRET_X_PATH, Crypto.getEncryptString(secret));
                } else {
                    //hide the secret
                    XMLPathUtil.updateAttributeByXPath(document, SECRET_X_PATH, "");
                }
            }
            //check authprop
            String authProp = XMLPathUtil.getValueByXPath(document, AUTHPROP_X_PATH + "/@value");
            // Authprop passwords are only ever blanked here on read; on write they are expected to
            // be encrypted already by checkDTO.
            if (!encrypt && authProp != null && authProp.length() > 0) {
                Map<String, String> props = parseAuthProp(authProp);
                if (props.containsKey("password")) {
                    props.put("password", "");
                    //reset authprop attribute
                    XMLPathUtil.updateAttributeByXPath(document, AUTHPROP_X_PATH, parseAuthProp(props));
                }
            }
            return XMLPathUtil.parseDocumentToXML(document);
        }
        // A null or empty input comes back as an empty string, so stored XMLData is never null
        // after convertToRecord.
        return "";
    }

    /**
     * Reads the database's stored XML over a separate connection and returns the value attribute
     * at the path, still encrypted as stored.
     */
    private String getMetaDBProp(String metadatabaseuid, String path) throws SQLException {
        try (Connection conn = ConnectionUtil.getConnection()) {
            Map<String, Object> record = new HashMap<>();
            this.dbMetaDatabase.getRecord(conn, metadatabaseuid, record);

            // parse xml to document
            String xmlData = (String) record.get("XMLData");
            Document document = XMLPathUtil.parseXMLToDocument(xmlData);
            return XMLPathUtil.getValueByXPath(document, path + "/@value");
        }
    }

    /**
     * Parses "key,value;" pairs, splitting each only at its first comma, so
     * "user,u1;password,a,b;" gives user=u1 and password="a,b". Empty or comma-less pieces are
     * skipped. Keys and values are trimmed, and the LinkedHashMap keeps the first position of a
     * repeated key while taking its last value.
     */
    private Map<String, String> parseAuthProp(String authProp) {
        Map<String, String> map = new LinkedHashMap<>();
        String[] pairs = authProp.split(";");

        for (String pair : pairs) {
            if(pair.isEmpty()){
                continue;
            }
            String[] props = pair.split(",", 2);
            if (props.length != 2) {
                continue;
            }
            map.put(props[0].trim(), props[1].trim());
        }
        return map;
    }

    /**
     * Inverse of the parser above, ending every pair with ";". For example, {user=u1, password=}
     * becomes "user,u1;password,;", which parses back to the same map because the empty value
     * still yields two parts.
     */
    private String parseAuthProp(Map<String, String> authProp) {
        StringBuilder propBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : authProp.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            propBuilder.append(key);
            propBuilder.append(",");
            propBuilder.append(val);
            propBuilder.append(";");
        }

        return propBuilder.toString();
    }



    // endregion
}
