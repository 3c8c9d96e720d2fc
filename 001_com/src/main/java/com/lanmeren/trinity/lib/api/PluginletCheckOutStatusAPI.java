/*
 * Tracks which pluginlet is checked out, by whom and from which IP, as one status record per
 * pluginlet uid. Creating or removing a checkout requires the modify right on the pluginlet,
 * checked through AccessRightUtil for the user from the authentication provider.
 * createCheckOutStatus calls getCheckOutStatus first and refuses a second checkout of the same
 * pluginlet.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.db.IDBPluginletCheckOutStatus;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.PluginletCheckOutStatusDTO;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class PluginletCheckOutStatusAPI extends AbstractAPI<PluginletCheckOutStatusDTO> {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern gives
     * a four-digit year, month and day, then 24-hour time to the second, in the JVM default time
     * zone.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    @Autowired
    private IDBPluginletCheckOutStatus dbPluginletCheckOutStatus;
    @Autowired
    private AccessRightUtil accessRightUtil;
    @Autowired
    private AuthenticationProvider authenticationProvider;

    public String removeCheckOutStatus(@NotNull @Uuid String pluginletUid) throws SQLException {
        if (!accessRightUtil.checkPluginletRight(pluginletUid, authenticationProvider.getUser(), AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied.");
        }

        try (Connection connection = getConnection()) {
            // The delete result is not inspected, and the given uid is returned as is.
            dbPluginletCheckOutStatus.delete(connection, pluginletUid);
            return pluginletUid;
        }
    }

    public PluginletCheckOutStatusDTO createCheckOutStatus(@NotNull @Uuid String pluginletUid, @Size(max = 255) String comment) throws SQLException {
        User user = authenticationProvider.getUser();
        if (!accessRightUtil.checkPluginletRight(pluginletUid, user, AccessRightUtil.RIGHT_MODIFY)) {
            throw new AccessDeniedException("Permission denied.");
        }

        // A non-null pluginlet uid in the looked-up DTO counts as an existing checkout. The lookup
        // opens its own connection, separate from the insert below.
        if (this.getCheckOutStatus(pluginletUid).getPluginletuid() != null) throw new JCSRuntimeException("PluginletCheckOutStatus already exist!");

        PluginletCheckOutStatusDTO pluginletCheckOutStatusDTO = new PluginletCheckOutStatusDTO();
        pluginletCheckOutStatusDTO.setPluginletuid(pluginletUid);
        // The record holds the current user's uid, the request IP from the authentication
        // provider, the caller's comment and the formatted current time. The comment is limited to
        // 255 characters but is not required to be non-null.
        pluginletCheckOutStatusDTO.setCheckoutuseruid(user.getUseruid());
        pluginletCheckOutStatusDTO.setFromip(authenticationProvider.getFromIp());
        pluginletCheckOutStatusDTO.setComment(comment);
        pluginletCheckOutStatusDTO.setCheckouttime(dateFormat.get().format(new Date()));
        try (Connection connection = getConnection()) {
            dbPluginletCheckOutStatus.insert(connection, convertToRecord(pluginletCheckOutStatusDTO, IDBPluginletCheckOutStatus.COLUMN_NAMES));
            return pluginletCheckOutStatusDTO;
        }
    }

    public PluginletCheckOutStatusDTO getCheckOutStatus(@NotNull @Uuid String pluginletUid) throws SQLException {
        try (Connection connection = getConnection()) {
            Map<String, Object> record = new HashMap<>();
            dbPluginletCheckOutStatus.getRecord(connection, pluginletUid, record);
            // There is no emptiness check here: whatever convertToDTO makes of an empty map is
            // returned. createCheckOutStatus reads its pluginlet uid to decide whether a checkout
            // exists.
            return convertToDTO(record);
        }
    }
}
