/*
 * Serves admin-only read access to auditing records: a filtered, sorted and paged listing returned
 * as JSON or XML, the same listing rendered as CSV, and the list of modules. Both listing handlers
 * turn size and page into an offset and pass every filter through parseQueries. That builds a
 * single map keyed by IDBAuditing column names plus control keys, which AuditingAPI.queryEntities
 * consumes. The CSV handler then flattens the returned DTOs with parseCSV. The two listing
 * handlers share one path, and the requested media type decides which one runs.
 */
package com.lanmeren.trinity.web.controller.ui.operationlog;

import com.lanmeren.trinity.lib.api.AuditingAPI;
import com.lanmeren.trinity.lib.db.IDBAuditing;
import com.lanmeren.trinity.web.model.AuditingDTO;

import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured({"ROLE_ADMIN"})
@RestController
@RequestMapping(path = "/auditing-resource", produces = { MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE })
public class AuditingResource {

    // Injected by Spring after the no-argument constructor runs, so it is not usable inside the
    // constructor.
    @Autowired
    private AuditingAPI auditingAPI;

    public AuditingResource() {
    }

    // Every filter is optional, and a missing one still goes into the query map as null, so
    // queryEntities decides how absent filters behave.
    @GetMapping(path = "visit-all-auditings")
    public ResponseEntity<?> visitAllAuditings(
            @RequestParam(required = false) String auditingid,
            @RequestParam(required = false) String module,
            @RequestParam(required = false) String userid,
            @RequestParam(required = false) String action,
            @RequestParam(required = false) String targettype,
            @RequestParam(required = false) String parameteruid,
            @RequestParam(required = false) String parameterdescription,
            @RequestParam(required = false) String level,
            @RequestParam(required = false) String ip,
            @RequestParam(required = false) List<String> orderby,
            @RequestParam(required = false) String ordertype,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
            @RequestParam(required = false) Integer size,
            @RequestParam(required = false) Integer page) throws SQLException {
        // The offset stays null unless both size and page are sent, and pages count from 1: size
        // 20 and page 3 give offset 20 * (3 - 1) = 40.
        Integer offset = null;
        if (size != null && page != null) {
            offset = size * (page - 1);
        }
        Map<String, Object> queries = this.parseQueries(auditingid,
                module,
                userid,
                action,
                targettype,
                parameteruid,
                parameterdescription,
                level,
                ip,
                orderby,
                ordertype,
                from,
                to,
                size,
                offset
        );
        List<AuditingDTO> auditingDTOs = this.auditingAPI.queryEntities(queries);
        return ResponseEntity.ok(auditingDTOs);
    }

    // Shares its path with visitAllAuditings, and Spring routes here when the client accepts
    // text/csv, because this method-level produces replaces the class-level JSON/XML list.
    @GetMapping(path = "visit-all-auditings", produces = "text/csv")
    public ResponseEntity<?> visitAllAuditingsCSV(
            @RequestParam(required = false) String auditingid,
            @RequestParam(required = false) String module,
            @RequestParam(required = false) String userid,
            @RequestParam(required = false) String action,
            @RequestParam(required = false) String targettype,
            @RequestParam(required = false) String parameteruid,
            @RequestParam(required = false) String parameterdescription,
            @RequestParam(required = false) String level,
            @RequestParam(required = false) String ip,
            @RequestParam(required = false) List<String> orderby,
            @RequestParam(required = false) String ordertype,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date from,
            @RequestParam(required = false) @DateTimeFormat(pattern = "yyyy-MM-dd") Date to,
            @RequestParam(required = false) Integer size,
            @RequestParam(required = false) Integer page) throws SQLException {
        Integer offset = null;
        if (size != null && page != null) {
            offset = size * (page - 1);
        }
        Map<String, Object> queries = this.parseQueries(auditingid,
                module,
                userid,
                action,
                targettype,
                parameteruid,
                parameterdescription,
                level,
                ip,
                orderby,
                ordertype,
                from,
                to,
                size,
                offset
        );
        List<AuditingDTO> auditingDTOs = this.auditingAPI.queryEntities(queries);
        // The body is the plain CSV string built by parseCSV, not the DTO list.
        return ResponseEntity.ok(this.parseCSV(auditingDTOs));
    }

    // Takes no filters and returns whatever queryAllModule yields.
    @GetMapping(path = "visit-all-module")
    public ResponseEntity<?> visitAllModule() throws SQLException {
        return ResponseEntity.ok(this.auditingAPI.queryAllModule());
    }

    // Builds the query map by position. COLUMN_NAMES[0..8] must line up with the nine filter
    // parameters in this order, so reordering that array would silently bind filters to the wrong
    // columns.
    private Map<String, Object> parseQueries(
            String auditingid,
            String module,
            String userid,
            String action,
            String targettype,
            String parameteruid,
            String parameterdescription,
            String level,
            String ip,
            List<String> orderby,
            String ordertype,
            Date from,
            Date to,
            Integer size,
            Integer offset) {
        // Drop order-by entries that are not known column names
        Set<String> columns = Arrays.stream(IDBAuditing.COLUMN_NAMES).collect(Collectors.toSet());
        // Filters the request-bound list in place through the iterator, so orderby=[module, bogus]
        // becomes [module]. A list left empty after filtering is still passed on as an empty list.
        if (orderby != null) {
            Iterator<String> orderIt = orderby.iterator();
            while (orderIt.hasNext()) {
                if (!columns.contains(orderIt.next())) {
                    orderIt.remove();
                }
            }
        }
        Map<String, Object> queries = new HashMap<>();
        queries.put(IDBAuditing.COLUMN_NAMES[0], auditingid);
        queries.put(IDBAuditing.COLUMN_NAMES[1], module);
        queries.put(IDBAuditing.COLUMN_NAMES[2], userid);
        queries.put(IDBAuditing.COLUMN_NAMES[3], action);
        queries.put(IDBAuditing.COLUMN_NAMES[4], targettype);
        queries.put(IDBAuditing.COLUMN_NAMES[5], parameteruid);
        queries.put(IDBAuditing.COLUMN_NAMES[6], parameterdescription);
        queries.put(IDBAuditing.COLUMN_NAMES[7], level);
        queries.put(IDBAuditing.COLUMN_NAMES[8], ip);
        // Control keys sit in the same map as the column filters. Their names must therefore not
        // collide with any entry of COLUMN_NAMES.
        queries.put("orderby", orderby);
        queries.put("ordertype", ordertype);
        queries.put("from", from);
        queries.put("to", to);
        // The page size travels under the key limit, paired with the offset computed by the
        // caller.
        queries.put("limit", size);
        queries.put("offset", offset);
        // The tenth column name is handed over under datetimecolumnname, next to the from and to
        // dates.
        queries.put("datetimecolumnname", IDBAuditing.COLUMN_NAMES[9]);
        return queries;
    }

    // Writes a header from every column name, then one row per DTO with each value wrapped in
    // double quotes. Values are concatenated directly, so a null field appears as the text null.
    private String parseCSV(List<AuditingDTO> dtos) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < IDBAuditing.COLUMN_NAMES.length; i++) {
            builder.append(IDBAuditing.COLUMN_NAMES[i] + ",");
        }
        // Drops the trailing comma left by the header loop.
        builder.setLength(builder.length() - 1);
        builder.append("\n");
        // DateTimeFormatter.format needs a java.time temporal that has both date and time fields,
        // so dto.timestamp must be such a type for this pattern to work.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        for (AuditingDTO dto : dtos) {
            builder.append("\"" + dto.auditingid + "\",");
            builder.append("\"" + dto.module + "\",");
            builder.append("\"" + dto.userid + "\",");
            builder.append("\"" + dto.action + "\",");
            builder.append("\"" + dto.targettype + "\",");
            builder.append("\"" + dto.parameteruid + "\",");
            builder.append("\"" + dto.parameterdescription + "\",");
            builder.append("\"" + dto.level + "\",");
            builder.append("\"" + dto.ip + "\",");
            builder.append("\"" + format.format(dto.timestamp) + "\"");
            builder.append("\n");
        }
        // Removes the final newline. With no DTOs this strips the header's own newline, leaving
        // only the header line, for example "a,b\n" becomes "a,b".
        builder.setLength(builder.length() - 1);
        return builder.toString();
    }

}
