/*
 * Exposes the export and import operations of ExportAPI as POST endpoints under /export-resource,
 * with one endpoint for each kind of object. Each handler binds its input, which is a list of uids
 * from a named request parameter, one DTO, or a list of DTOs from the body. It passes that input
 * unchanged to one ExportAPI method and returns the result as a 200 response, rendered as JSON or
 * XML according to the Accept header. The class holds no state besides the injected ExportAPI, so
 * calls need no fixed order. import-check and import are separate requests, and nothing in this
 * class makes the check run before the import.
 */
package com.lanmeren.trinity.web.controller;

import com.lanmeren.trinity.lib.api.ExportAPI;
import com.lanmeren.trinity.web.auditing.annotation.Auditing;
import com.lanmeren.trinity.web.auditing.annotation.AuditingType;
import com.lanmeren.trinity.web.auditing.enums.Action;
import com.lanmeren.trinity.web.auditing.enums.Level;
import com.lanmeren.trinity.web.model.ExportAgentDTO;
import com.lanmeren.trinity.web.model.ExportDTO;
import com.lanmeren.trinity.web.model.ExportExcludeFrequencyDTO;
import com.lanmeren.trinity.web.model.ExportFrequencyDTO;
import com.lanmeren.trinity.web.model.ExportPermissionDTO;
import com.lanmeren.trinity.web.model.ImportCheckDTO;
import com.lanmeren.trinity.web.model.ImportFileDTO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Secured("ROLE_USER")
@AuditingType(targetType = "Export")
@RestController
@RequestMapping(path = "/export-resource", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.APPLICATION_XML_VALUE})
public class ExportResource {

    // This is the class's only collaborator; every handler delegates to it and adds no logic of
    // its own.
    @Autowired
    private ExportAPI exportAPI;

    // The whole agent selection arrives as one ExportAgentDTO in the request body, not as a uid
    // list.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Agent")
    @PostMapping(path = "/export-agent")
    public ResponseEntity<?> exportAgent(@RequestBody ExportAgentDTO agentDto) throws Exception {
        return ResponseEntity.ok(exportAPI.exportAgent(agentDto));
    }

    // Spring fills the list from repeated or comma-separated aliasuid values, so aliasuid=a1,a2
    // and aliasuid=a1&aliasuid=a2 both give [a1, a2]. The parameter is required, so a request
    // without it fails with 400 before ExportAPI is called.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Alias")
    @PostMapping(path = "/export-alias")
    public ResponseEntity<?> exportAlias(@RequestParam(name = "aliasuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportAlias(uidList));
    }

    // Same binding as the alias export, but the parameter is named entityuid; each endpoint has
    // its own parameter name, and a client must use that exact name.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "BusEntity Variable")
    @PostMapping(path = "/export-busentity-variable")
    public ResponseEntity<?> exportBusEntityVar(@RequestParam(name = "entityuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportBusEntityVar(uidList));
    }

    // Clients send categoryuid values; they are forwarded to exportCatVar.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Category Variable")
    @PostMapping(path = "/export-category-variable")
    public ResponseEntity<?> exportCategoryVar(@RequestParam(name = "categoryuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportCatVar(uidList));
    }

    // The second argument is fixed to false here, as it is for the mutex and pluginlet exports; a
    // client cannot set it through this endpoint.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Connection")
    @PostMapping(path = "/export-connection")
    public ResponseEntity<?> exportConnection(@RequestParam(name = "connectionuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportConnection(uidList, false));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Domain")
    @PostMapping(path = "/export-domain")
    public ResponseEntity<?> exportDomain(@RequestParam(name = "domainuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportDomain(uidList));
    }

    // Takes a list of DTOs from the body, whereas the frequency export below takes a single
    // ExportFrequencyDTO.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Exclude Frequency")
    @PostMapping(path = "/export-exclude-frequency")
    public ResponseEntity<?> exportExcludeFrequency(@RequestBody List<ExportExcludeFrequencyDTO> excFreqDtoList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportExcludeFrequency(excFreqDtoList));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "File Source")
    @PostMapping(path = "/export-filesource")
    public ResponseEntity<?> exportFilesource(@RequestParam(name = "filesourceuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportFilesource(uidList));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Frequency")
    @PostMapping(path = "/export-frequency")
    public ResponseEntity<?> exportFrequency(@RequestBody ExportFrequencyDTO dto) throws Exception {
        return ResponseEntity.ok(exportAPI.exportFrequency(dto));
    }

    // Clients send metadatabaseuid values; they are forwarded to exportMetaDB.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Metadatabase")
    @PostMapping(path = "/export-meta-database")
    public ResponseEntity<?> exportMetaDatabase(@RequestParam(name = "metadatabaseuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportMetaDB(uidList));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Mutex")
    @PostMapping(path = "/export-mutex")
    public ResponseEntity<?> exportMutex(@RequestParam(name = "mutexuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportMutex(uidList, false));
    }

    // Needs ROLE_ADMIN; permission, role, user, user group and export-all are the admin-only
    // exports here.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Permission")
    @Secured("ROLE_ADMIN")
    @PostMapping(path = "/export-permission")
    public ResponseEntity<?> exportPermission(@RequestBody ExportPermissionDTO dto) throws Exception {
        return ResponseEntity.ok(exportAPI.exportPermission(dto));
    }

    // Also passes a fixed false as the second argument.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Pluginlet")
    @PostMapping(path = "/export-pluginlet")
    public ResponseEntity<?> exportPluginlet(@RequestParam(name = "pluginletuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportPluginlet(uidList, false));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Role")
    @Secured("ROLE_ADMIN")
    @PostMapping(path = "/export-role")
    public ResponseEntity<?> exportRole(@RequestParam(name = "roleuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportRole(uidList));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "User")
    @Secured("ROLE_ADMIN")
    @PostMapping(path = "/export-user")
    public ResponseEntity<?> exportUser(@RequestParam(name = "useruid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportUser(uidList));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "UserGroup")
    @Secured("ROLE_ADMIN")
    @PostMapping(path = "/export-user-group")
    public ResponseEntity<?> exportUserGroup(@RequestParam(name = "usergroupuid") List<String> uidList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportUserGroup(uidList));
    }

    // Takes no input at all; what gets exported is decided entirely by ExportAPI.exportAll.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "All")
    @Secured("ROLE_ADMIN")
    @PostMapping(path = "/export-all")
    public ResponseEntity<?> exportAll() throws Exception {
        return ResponseEntity.ok(exportAPI.exportAll());
    }

    // Jobs, flows and DAGs share this one endpoint and one API method. Stream jobs and stream APIs
    // use the same ExportDTO list type but go to their own methods.
    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "Job/Flow/DAG")
    @PostMapping(path = "/export-job-flow-dag")
    public ResponseEntity<?> export(@RequestBody List<ExportDTO> dtoList) throws Exception {
        return ResponseEntity.ok(exportAPI.export(dtoList));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "StreamJob")
    @PostMapping(path = "/export-streamjob")
    public ResponseEntity<?> exportStreamJob(@RequestBody List<ExportDTO> dtoList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportStreamJob(dtoList));
    }

    @Auditing(action = Action.Export, level = Level.HIGH, parameterDescription = "StreamApi")
    @PostMapping(path = "/export-streamapi")
    public ResponseEntity<?> exportStreamApi(@RequestBody List<ExportDTO> dtoList) throws Exception {
        return ResponseEntity.ok(exportAPI.exportStreamApi(dtoList));
    }

    // This is the only endpoint here without @Auditing; it is still covered by the class-level
    // ROLE_USER rule.
    @PostMapping(path = "/import-check")
    public ResponseEntity<?> importCheck(@RequestBody List<ImportCheckDTO> dtoList) throws Exception {
        return ResponseEntity.ok(exportAPI.doImportFileCheck(dtoList));
    }

    // Tagged with Action.Import and no parameterDescription, unlike the export endpoints, which
    // each name their object kind.
    @Auditing(action = Action.Import, level = Level.HIGH)
    @PostMapping(path = "/import")
    public ResponseEntity<?> importFile(@RequestBody List<ImportFileDTO> dtoList) throws Exception {
        return ResponseEntity.ok(exportAPI.importFile(dtoList));
    }
}
