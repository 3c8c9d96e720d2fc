/*
 * Service for system alerts: it validates arguments, then opens one connection per call in
 * try-with-resources and delegates to IDBSystemAlert. Records are converted to DTOs on the way
 * out, and an alert DTO is converted to a record on the way in.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.lib.db.IDBSystemAlert;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.SystemAlertDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemAlertAPI extends AbstractAPI<SystemAlertDTO>{

    @Autowired
    private IDBSystemAlert dbSystemAlert;

    /**
     * Rejects a non-UUID alert uid before any database work. It then builds a partial DTO carrying
     * the dismiss flag '1', the current time, the user's uid and the caller's IP, turns it into a
     * record over COLUMN_NAMES, and returns the same uid it was given.
     */
    public String dismissSystemAlert(String alertUid, String comment, User user, String fromIp) throws SQLException {

        if (!StrUtil.checkUUID(alertUid))
            throw new JCSRuntimeException("Invalid value of alertuid : " + alertUid);

        SystemAlertDTO alert = new SystemAlertDTO();
        alert.setAlertuid(alertUid);
        alert.setComment(comment);
        alert.setDismissuser(user.getUseruid());
        alert.setDismissip(fromIp);
        alert.setDismisstime(new Timestamp(System.currentTimeMillis()));
        alert.setDismiss('1');

        try(Connection connection = getConnection()){
            dbSystemAlert.update(connection, this.convertToRecord(alert, IDBSystemAlert.COLUMN_NAMES));
            return alertUid;
        }
    }

    public List<SystemAlertDTO> getSystemAlertsByDismiss(Character dismiss) throws SQLException {

        // Character.isSpaceChar tests Unicode space separators, so ' ' is rejected while a tab is
        // not.
        if (dismiss == null || Character.isSpaceChar(dismiss))
            throw new JCSRuntimeException("Invalid value of dismiss : " + dismiss);

        try(Connection connection = getConnection()){
            return dbSystemAlert.getRecordsByDismiss(connection, dismiss).stream()
                    .map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }

    public List<SystemAlertDTO> getAllSystemAlerts() throws SQLException {
        try(Connection connection = getConnection()){
            // getRecords fills this vector in place rather than returning a list.
            Vector<Map<String, Object>> records = new Vector<>();
            dbSystemAlert.getRecords(connection, records);
            return records.stream()
                    .map(this::convertToDTO)
                    .collect(Collectors.toList());
        }
    }

    public void clearAllSystemAlerts() throws SQLException {
        try(Connection connection = getConnection()){
            dbSystemAlert.clearRecord(connection);
        }
    }

    /**
     * Reflective conversion yields Dismiss as a Character; it is replaced by its String form, so
     * '1' becomes "1".
     */
    @Override
    protected Map<String, Object> convertToRecord(SystemAlertDTO dto, String[] columnNames){
        Map<String, Object> m = super.convertToRecordReflect(dto, columnNames);
        m.put("Dismiss", String.valueOf(m.get("Dismiss")));
        return m;
    }
}
