/*
 * Manages access-right rows, each pairing a people uid (a role or a user) with an object uid, and
 * answers permission checks for them. Create, edit and delete first validate their input and
 * require the current user to hold the grant right on the target object, through checkGrantRight,
 * which picks a check by object type. They then change the database and make the
 * AccessRightFactory reload access rights over the same connection, so later checks see the
 * change. The check methods mostly delegate to AccessRightUtil, and the batch forms return a map
 * keyed by uid or a list in the order of the requested right types.
 */
package com.lanmeren.trinity.lib.api;

import com.lanmeren.trinity.SpringContextUtil;
import com.lanmeren.trinity.lib.api.streamjob.apigateway.ApiGatewayAuthAPI;
import com.lanmeren.trinity.lib.db.IDBAccessRight;
import com.lanmeren.trinity.lib.db.IDBRole;
import com.lanmeren.trinity.lib.db.IDBUser;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.PermissionReportExcel;
import com.lanmeren.trinity.security.AccessRightFactory;
import com.lanmeren.trinity.security.util.AccessRightUtil;
import com.lanmeren.trinity.streamjob.db.model.ApiAuthDTO;
import com.lanmeren.trinity.web.auditing.provider.AuthenticationProvider;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;
import com.lanmeren.trinity.web.model.AccessRightDTOEx;
import com.lanmeren.trinity.web.model.ViewBusEntityCategoryDTO;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * The connection helper and the record/DTO conversion helpers used below come from AbstractAPI,
 * since this class does not declare them.
 */
@Service
public class AccessRightAPI extends AbstractAPI<AccessRightDTOEx> {

    /**
     * The job, flow and DAG services are used only by checkJobAndFlowsRight, to find the category
     * that each job, flow or DAG belongs to.
     */
    @Autowired
    private JobAPI jobAPI;
    @Autowired
    private JobFlowAPI jobFlowAPI;
    @Autowired
    private JobDAGAPI jobDAGAPI;
    /**
     * Maps a category uid to the business entity above it, which is the parent level in the
     * category-based checks.
     */
    @Autowired
    private ViewBusEntityCategoryAPI viewBusEntityCategoryAPI;
    @Autowired
    private IDBAccessRight dbAccessRight;
    @Autowired
    private IDBRole dbRole;
    @Autowired
    private IDBUser dbUser;
    @Autowired
    private AccessRightUtil accessRightUtil;
    /**
     * Jakarta Bean Validation, applied to each DTO in validateAccessRight.
     */
    @Autowired
    private Validator validator;
    /**
     * Supplies the current user for the grant checks and for getAccessRightByUser.
     */
    @Autowired
    private AuthenticationProvider authenticationProvider;
    /**
     * Only getAccessRightByUser uses this injected factory; the write methods fetch the factory
     * bean from the Spring context instead.
     */
    @Autowired
    private AccessRightFactory accessRightFactory;
    /**
     * Used by getAuthType to read an API auth record's type.
     */
    @Autowired
    private ApiGatewayAuthAPI apiGatewayAuthAPI;
    /**
     * Supplies the option4 flag read by checkJobAndFlowRightWithOpt4.
     */
    @Autowired
    private FunctionSettingAPI functionSettingAPI;

    /**
     * Removes every row that pairs one of the given people uids with objectUid. The caller's set
     * is changed in place, because the "default" entries are stripped from it.
     */
    public void deleteAccessRights(Set<String> peopleUids, String objectUid, String objectType) throws SQLException {
        // A null, empty or whitespace-only element fails here. An empty set passes this check,
        // because isAnyBlank returns false with no arguments, and it fails later as an empty list.
        if (StringUtils.isAnyBlank(peopleUids.toArray(new String[0]))) {
            throw new JCSRuntimeException("Contain invalid value of peopleuid : " + peopleUids);
        }
        // The grant check runs before the set is changed or the database is touched.
        if (!checkGrantRight(objectUid, objectType))
            throw new JCSRuntimeException("Permission deny!");

        // The comparison trims each uid, so "default" and " default " are both dropped. For
        // {"default", "r1"} only r1 is deleted; for {"default"} the set becomes empty and the next
        // check throws.
        peopleUids.removeIf(peopleUid -> peopleUid.trim().equals("default"));
        if (peopleUids.size() == 0) {
            throw new JCSRuntimeException("Empty people uid list.");
        }
        // No explicit transaction is opened here; the delete runs in whatever auto-commit mode the
        // connection already has.
        try (Connection connection = getConnection()) {
            dbAccessRight.deleteByPeopleUIDsWithObjectUID(connection, peopleUids, objectUid);

            // The reload runs over the same connection right after the delete, so permission
            // checks stop seeing the removed rows.
            AccessRightFactory arf = SpringContextUtil.getContext().getBean(AccessRightFactory.class);
            arf.forceReloadDBAccessRight(connection);
        }
    }

    /**
     * Rejects "default" with its own message. Without this check, deleteAccessRights would strip
     * it and fail with the less helpful "Empty people uid list."
     */
    public void deleteAccessRight(String peopleUid, String objectUid, String objectType) throws SQLException {
        if (peopleUid.trim().equals("default")) {
            throw new JCSRuntimeException("Can not delete category default permission.");
        }
        // A mutable set is needed because deleteAccessRights removes entries from it.
        Set<String> peopleUids = new HashSet<>();
        peopleUids.add(peopleUid);
        deleteAccessRights(peopleUids, objectUid, objectType);
    }

    /**
     * The object uid is taken from the DTO itself, so the same-object rule in validateAccessRights
     * holds by construction. The single element of the returned list is returned.
     */
    public AccessRightDTOEx editAccessRight(AccessRightDTOEx accessRight, String objectType) throws SQLException {
        return editAccessRights(Arrays.asList(accessRight), accessRight.getObjectuid(), objectType).iterator().next();
    }

    /**
     * Updates existing rows for one object. Every DTO must name objectUid (ignoring case) and a
     * distinct people uid. All pairs are checked for existence before any write, so one missing
     * pair fails the call with nothing changed. The input list is returned as given.
     */
    public List<AccessRightDTOEx> editAccessRights(List<AccessRightDTOEx> accessRights, String objectUid, String objectType) throws SQLException {
        validateAccessRights(accessRights, objectUid, objectType);
        if (!checkGrantRight(objectUid, objectType))
            throw new JCSRuntimeException("Permission deny!");
        try (Connection connection = getConnection()) {
            for (AccessRightDTOEx accessRight : accessRights) {
                if (!dbAccessRight.isPKsExisting(connection, accessRight.getPeopleuid(), accessRight.getObjectuid())) {
                    throw new JCSRuntimeException(
                        "Record does not exist! peopleuid : " + accessRight.getPeopleuid() + ", objectuid : " + accessRight.getObjectuid());
                }
            }

            // The original auto-commit mode is kept so that the finally block can hand the
            // connection back in the mode it arrived in.
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);

                // The count from batchUpdate must match the list size. For example, 3 DTOs with 2
                // rows updated throws, and the catch below rolls all three back.
                if (accessRights.size() != dbAccessRight.batchUpdate(connection, accessRights.stream().map(dto -> convertToRecord(dto, IDBAccessRight.COLUMN_NAMES)).collect(
                    Collectors.toList())))
                    throw new JCSRuntimeException("Update failed!");

                // The commit comes before the reload, so the reload reads the rows that were just
                // committed.
                connection.commit();
                AccessRightFactory arf = SpringContextUtil.getContext().getBean(AccessRightFactory.class);
                arf.forceReloadDBAccessRight(connection);
            } catch (Exception e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
        return accessRights;
    }

    /**
     * Inserts new rows for one object. Each people uid must already exist as a role uid or a user
     * uid, and its pair with the object must not exist yet. All of this is checked before the
     * first insert.
     */
    public List<AccessRightDTOEx> createAccessRights(List<AccessRightDTOEx> accessRights, String objectUid, String objectType) throws SQLException {
        validateAccessRights(accessRights, objectUid, objectType);
        if (!checkGrantRight(objectUid, objectType))
            throw new JCSRuntimeException("Permission deny!");
        try (Connection connection = getConnection()) {
            for (AccessRightDTOEx accessRight : accessRights) {
                // A uid found in either the role table or the user table is accepted.
                if (!(dbRole.isUidExisting(connection, accessRight.getPeopleuid()) || dbUser.isUidExisting(connection, accessRight.getPeopleuid()))) {
                    throw new JCSRuntimeException("Unknown role/user uid : " + accessRight.getPeopleuid());
                }
                if (dbAccessRight.isPKsExisting(connection, accessRight.getPeopleuid(), accessRight.getObjectuid())) {
                    throw new JCSRuntimeException(
                        "Record already exist! peopleuid : " + accessRight.getPeopleuid() + ", objectuid : " + accessRight.getObjectuid());
                }
            }
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);

                // As in editAccessRights, a mismatch between the insert count and the list size
                // rolls back the whole batch.
                if (accessRights.size() != dbAccessRight.batchInsert(connection, accessRights.stream().map(dto -> convertToRecord(dto, IDBAccessRight.COLUMN_NAMES)).collect(
                    Collectors.toList())))
                    throw new JCSRuntimeException("Create failed!");

                connection.commit();
                AccessRightFactory arf = SpringContextUtil.getContext().getBean(AccessRightFactory.class);
                arf.forceReloadDBAccessRight(connection);
            } catch (Exception e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
        return accessRights;
    }

    /**
     * Single-row form of createAccessRights, using the DTO's own object uid as the target.
     */
    public AccessRightDTOEx createAccessRight(AccessRightDTOEx accessRight, String objectType) throws SQLException {
        return createAccessRights(Arrays.asList(accessRight), accessRight.getObjectuid(), objectType).iterator().next();
    }

    /**
     * Replaces all rows of objectUID with dtoList, deleting first and then inserting in one
     * transaction, and returns the insert count. It takes its connection from ConnectionUtil
     * rather than the inherited getConnection.
     */
    public int batchUpdateByObjectUID(String objectUID, List<AccessRightDTOEx> dtoList) throws SQLException {
        try (Connection connection = ConnectionUtil.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);
                dbAccessRight.deleteByObjectWithRet(connection, objectUID);
                int ret = dbAccessRight.batchInsert(connection, dtoList.stream().map(dto -> convertToRecord(dto, IDBAccessRight.COLUMN_NAMES)).collect(Collectors.toList()));
                AccessRightFactory arf = SpringContextUtil.getContext().getBean(AccessRightFactory.class);
                arf.forceReloadDBAccessRight(connection);
                return ret;
            } catch (Exception e) {
                connection.rollback();
                throw new JCSRuntimeException(e.getMessage());
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        }
    }

    /**
     * Decides whether the current user holds RIGHT_GRANT on the object. Types starting with
     * "STREAM" (compared in upper case) use the category-aware check and never reach the switch.
     * Job, flow and DAG types map to the task codes "J", "F" and "D". Any other type falls back to
     * a plain uid check. Most branches turn AccessDeniedException into false.
     */
    private boolean checkGrantRight(String objectUid, String objectType) throws SQLException {
        User user = authenticationProvider.getUser();
        // grant right
        int rightType = AccessRightUtil.RIGHT_GRANT;
        if (objectType.toUpperCase().startsWith("STREAM")) {
            try {
                return accessRightUtil.checkRightWithCategory(objectUid, objectType, user, rightType);
            } catch (AccessDeniedException ade) {
                return false;
            }
        }
        switch (objectType.toUpperCase()) {
            case "JOB":
                return checkJobAndFlowRight(objectUid, "J", user, rightType);
            case "JOBFLOW":
                return checkJobAndFlowRight(objectUid, "F", user, rightType);
            case "JOBDAG":
                return checkJobAndFlowRight(objectUid, "D", user, rightType);
            case "JOBCATEGORY":
                return checkJobCategoryRight(objectUid, user, rightType);
            case "MUTEX":
                return checkMutexRight(objectUid, user, rightType);
            case "MUTEXCATEGORY":
                return checkMutexCategoryRight(objectUid, user, rightType);
            case "PLUGINLET":
                return checkPluginletRight(objectUid, user, rightType);
            default:
                return checkRight(objectUid, user, rightType);
        }
    }

    /**
     * Stops at the first failure. objectUid must be non-blank, each DTO must pass bean validation
     * and name the same object ignoring case, and people uids must not repeat. The repeat check is
     * case-sensitive through the HashSet, so "R1" and "r1" are both accepted.
     */
    private void validateAccessRights(List<AccessRightDTOEx> accessRights, String objectUid, String objectType) {
        if (StringUtils.isBlank(objectUid)) {
            throw new JCSRuntimeException("Invalid value of objectuid : " + objectUid);
        }
        Set<String> peopleUids = new HashSet<>();
        accessRights.forEach(accessRight -> {
            validateAccessRight(accessRight);
            if (!accessRight.getObjectuid().equalsIgnoreCase(objectUid))
                throw new JCSRuntimeException("This api only support creating/editing access-rights which has the same objectuid!");

            if (peopleUids.contains(accessRight.getPeopleuid()))
                throw new JCSRuntimeException("Duplicate peopeluid : " + accessRight.getPeopleuid());
            peopleUids.add(accessRight.getPeopleuid());
        });
    }

    /**
     * Only one violation is reported, the first one the set's iterator yields. The message uses
     * the form "Invalid value of <property path> , message : <constraint message>."
     */
    private void validateAccessRight(AccessRightDTOEx accessRight) {
        Set<ConstraintViolation<AccessRightDTOEx>> vs = validator.validate(accessRight);
        if (!vs.isEmpty()) {
            ConstraintViolation<AccessRightDTOEx> v = vs.iterator().next();
            throw new JCSRuntimeException(
                String.format("Invalid value of %1$s , message : %2$s.", v.getPropertyPath().toString(), v.getMessage()));
        }
    }

    /**
     * A blank people uid is rejected. The DAO fills the vector with row maps, which are then
     * converted to DTOs.
     */
    public List<AccessRightDTOEx> getAccessRightsByPeopleUid(String peopleUid) throws SQLException {
        if (StringUtils.isBlank(peopleUid)) {
            throw new JCSRuntimeException("Invalid value of peopleuid : " + peopleUid);
        }
        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbAccessRight.getRecordsByPeople(connection, peopleUid, records);
            return convertToDTOs(records);
        }
    }

    /**
     * Same guard as the people-uid lookup, written with trim instead of isBlank.
     */
    public List<AccessRightDTOEx> getAccessRightsByObjectUid(String objectUid) throws SQLException {
        if (objectUid == null || objectUid.trim().isEmpty()) {
            throw new JCSRuntimeException("Invalid value of objectuid : " + objectUid);
        }
        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbAccessRight.getRecordsByObject(connection, objectUid, records);
            return convertToDTOs(records);
        }
    }

    /**
     * Checks two levels: first the category uid itself, then the business entity that contains the
     * category. A category with no business-entity row is decided by the first check alone. How
     * several right types combine is decided by checkRightBasic.
     */
    public boolean checkJobCategoryRight(String categoryUid, User user, int... rightTypes) throws SQLException {
        // check the directly category path
        if (accessRightUtil.checkRightBasic(categoryUid, user, rightTypes)) {
            return true;
        }
        // check the parent categories
        ViewBusEntityCategoryDTO viewBusEntity = viewBusEntityCategoryAPI.getByCategoryUid(categoryUid);
        if (viewBusEntity != null && accessRightUtil.checkRightBasic(viewBusEntity.getBusentityuid(), user, rightTypes)) {
            return true;
        }
        return false;
    }

    /**
     * The uid is checked first. If that fails, task type "B" falls back to the fixed uid
     * "StreamBroker" and "C" to "StreamCluster". Any other type, matched case-sensitively, returns
     * false.
     */
    public boolean checkBrokerAndClusterRight(String uid, String taskType, User user, int... rightTypes) throws SQLException {
        if (accessRightUtil.checkRightBasic(uid, user, rightTypes)) {
            return true;
        }
        switch (taskType) {
            case "B":
                return accessRightUtil.checkRightBasic("StreamBroker", user, rightTypes);
            case "C":
                return accessRightUtil.checkRightBasic("StreamCluster", user, rightTypes);
            default:
                return false;
        }
    }

    /**
     * Three passes, each shrinking a copy of the requested uids so the caller's set is never
     * changed: a direct check on each uid, then a check on each item's category, then a check on
     * that category's business entity. Requests a, b, c and d might end as follows: a passes
     * directly, b passes through its category, c's category has no entity and gets false, and d is
     * not returned by the lookup and also gets false.
     */
    public Map<String, Boolean> checkJobAndFlowsRight(Set<String> jobAndFlowUids, String taskType, User user, int... rightTypes) throws SQLException {
        Set<String> copyJobAndFlowUids = new HashSet<>(jobAndFlowUids);
        Map<String, Boolean> result = new HashMap<>();
        Iterator<String> jobAndFlowUidIte = copyJobAndFlowUids.iterator();
        // first check directly job/flow/dag category path
        while (jobAndFlowUidIte.hasNext()) {
            String jobAndFlowUid = jobAndFlowUidIte.next();
            if (accessRightUtil.checkRightBasic(jobAndFlowUid, user, rightTypes)) {
                jobAndFlowUidIte.remove();
                result.put(jobAndFlowUid, true);
            }
        }
        // When every uid passed directly, no lookup is made.
        if (copyJobAndFlowUids.isEmpty()) {
            return result;
        }
        // get parent categories uid
        Map<String, String> jobAndFlowCateMapping;
        // "J", "X" and "Y" share the job lookup. Any other code throws AccessDeniedException here,
        // but only if some uid survived the first pass, so an unsupported code goes unnoticed when
        // every uid passes directly.
        switch (taskType) {
            case "J":
            case "X":
            case "Y":
                // The map step has side effects. An item whose category grants the right is
                // removed from the copy (ignoring case), recorded as true and mapped to null,
                // which is then filtered out. The remaining items are collected as uid to
                // category. Result keys use the uid as stored in the job table, which may differ
                // in case from the requested uid.
                jobAndFlowCateMapping = jobAPI.getJobsByJobUids(copyJobAndFlowUids).stream()
                    .map(job -> {
                        if (accessRightUtil.checkRightBasic(job.categoryuid, user, rightTypes)) {
                            copyJobAndFlowUids.removeIf(uid -> uid.equalsIgnoreCase(job.jobuid));
                            result.put(job.jobuid, true);
                            return null;
                        }
                        return job;
                    })
                    .filter(Objects::nonNull)
                    .collect(HashMap::new, (m, j) -> m.put(j.jobuid, j.categoryuid), HashMap::putAll);
                break;
            case "F":
                jobAndFlowCateMapping = jobFlowAPI.getFlowsByFlowUids(copyJobAndFlowUids).stream()
                    .map(flow -> {
                        if (accessRightUtil.checkRightBasic(flow.getCategoryuid(), user, rightTypes)) {
                            copyJobAndFlowUids.removeIf(uid -> uid.equalsIgnoreCase(flow.getJobflowuid()));
                            result.put(flow.getJobflowuid(), true);
                            return null;
                        }
                        return flow;
                    })
                    .filter(Objects::nonNull)
                    .collect(HashMap::new, (m, f) -> m.put(f.getJobflowuid(), f.getCategoryuid()), HashMap::putAll);
                break;
            case "D":
                jobAndFlowCateMapping = jobDAGAPI.getJobDAGsByDAGUids(copyJobAndFlowUids).stream()
                    .map(dag -> {
                        if (accessRightUtil.checkRightBasic(dag.getCategoryuid(), user, rightTypes)) {
                            copyJobAndFlowUids.removeIf(uid -> uid.equalsIgnoreCase(dag.getJobdaguid()));
                            result.put(dag.getJobdaguid(), true);
                            return null;
                        }
                        return dag;
                    })
                    .filter(Objects::nonNull)
                    .collect(HashMap::new, (m, d) -> m.put(d.getJobdaguid(), d.getCategoryuid()), HashMap::putAll);
                break;
            default:
                throw new AccessDeniedException("Unsupported TaskType : " + taskType);
        }
        // When every remaining uid passed through its category, the business-entity list is not
        // loaded.
        if (copyJobAndFlowUids.isEmpty()) {
            return result;
        }
        // check parent categories
        List<ViewBusEntityCategoryDTO> busEntityCategories = viewBusEntityCategoryAPI.getAll();
        jobAndFlowCateMapping.forEach((jobAndFlowUid, categoryUid) -> {
            // Each uid the lookup returned is removed from the copy here, so afterwards the copy
            // holds only uids the lookup never found, and those are marked false below.
            copyJobAndFlowUids.removeIf(uid -> uid.equalsIgnoreCase(jobAndFlowUid));
            ViewBusEntityCategoryDTO entityDTO = busEntityCategories.stream().filter(dto -> categoryUid.equalsIgnoreCase(dto.getCategoryuid())).findFirst().orElse(null);
            if (entityDTO != null && accessRightUtil.checkRightBasic(entityDTO.getBusentityuid(), user, rightTypes)) {
                result.put(jobAndFlowUid, true);
            } else {
                result.put(jobAndFlowUid, false);
            }
        });
        copyJobAndFlowUids.forEach(jobAndFlowUid -> result.put(jobAndFlowUid, false));
        return result;
    }

    /**
     * Plain uid check, with AccessDeniedException turned into false.
     */
    public boolean checkRight(String targetUid, User user, int... rightTypes) {
        try {
            return accessRightUtil.checkRightBasic(targetUid, user, rightTypes);
        } catch (AccessDeniedException ade) {
            return false;
        }
    }

    /**
     * One checkRight call per uid, so a denial for one uid gives false for it without stopping the
     * others.
     */
    public Map<String, Boolean> batchCheckRight(Set<String> targetUids, User user, int... rightTypes) {
        Map<String, Boolean> map = new HashMap<>();
        for (String targetUid : targetUids) {
            map.put(targetUid, checkRight(targetUid, user, rightTypes));
        }
        return map;
    }

    /**
     * Each single-object wrapper below delegates to the matching AccessRightUtil method and turns
     * AccessDeniedException into false.
     */
    public boolean checkJobAndFlowRight(String jobAndFlowUid, String taskType, User user, int... rightTypes) throws SQLException {
        try {
            return accessRightUtil.checkJobAndFlowRight(jobAndFlowUid, taskType, user, rightTypes);
        } catch (AccessDeniedException ade) {
            return false;
        }
    }

    public boolean checkMutexRight(String mutexUid, User user, int... rightTypes) throws SQLException {
        try {
            return accessRightUtil.checkMutexRight(mutexUid, user, rightTypes);
        } catch (AccessDeniedException ade) {
            return false;
        }
    }

    public boolean checkMutexCategoryRight(String mutexcategoryUid, User user, int... rightTypes) throws SQLException {
        try {
            return accessRightUtil.checkMutexCategoryRight(mutexcategoryUid, user, rightTypes);
        } catch (AccessDeniedException ade) {
            return false;
        }
    }

    public boolean checkPluginletRight(String pluginletUid, User user, int... rightTypes) throws SQLException {
        try {
            return accessRightUtil.checkPluginletRight(pluginletUid, user, rightTypes);
        } catch (AccessDeniedException ade) {
            return false;
        }
    }

    /**
     * Returns every access-right row, with no filtering by object or people uid.
     */
    public List<AccessRightDTOEx> getAllAccessRights() throws SQLException {
        try (Connection connection = getConnection()) {
            Vector<Map<String, Object>> records = new Vector<>();
            dbAccessRight.getRecords(connection, records);
            return records.stream().map(this::convertToDTO).collect(Collectors.toList());
        }
    }

    /**
     * Builds the permission report by writing the label, then the job rows, stream-job rows and
     * other rows in that order. The StreamJob sheet is dropped when there are no stream rows. The
     * bytes are read only after close.
     */
    public byte[] exportAccessRight(String viewName, String viewType, List<List<String>> trinityAccessRights, List<List<String>> streamDataAccessRights, List<List<String>> otherAccessRights) {
        PermissionReportExcel excel = new PermissionReportExcel("PermissionView");
        excel.writeLabel(viewType, viewName);
        for (List<String> trintiy : trinityAccessRights) {
            excel.writeJob(trintiy);
        }
        for (List<String> streamData : streamDataAccessRights) {
            excel.writeStreamJob(streamData);
        }
        for (List<String> other : otherAccessRights) {
            excel.writeOther(other);
        }
        if (streamDataAccessRights.size() < 1) {
            excel.removeSheet("StreamJob");
        }
        excel.close();
        return excel.getData();
    }

    /**
     * The user id is trimmed before the lookup, and the factory's map for that user is returned.
     */
    public Map<String, String> getAccessRightByUser() throws SQLException {
        User user = authenticationProvider.getUser();
        String userid = user.getUserid().trim();
        try (Connection connection = getConnection()) {
            return accessRightFactory.getAccessRight(connection, userid);
        }
    }

    /**
     * On AccessDeniedException this returns an empty list rather than a list of false values, so
     * callers cannot index the result by right type in that case.
     */
    public List<Boolean> checkRights(String targetUid, User user, List<Integer> rightTypes) {
        try {
            return accessRightUtil.checkRightsBasic(targetUid, user, rightTypes);
        } catch (AccessDeniedException ade) {
            return new ArrayList<>();
        }
    }

    /**
     * Checks one right type per call, so result i answers rightTypes.get(i). AccessDeniedException
     * from checkJobCategoryRight is not caught and propagates.
     */
    public List<Boolean> checkJobCategoryRights(String categoryUid, User user, List<Integer> rightTypes) throws SQLException {
        List<Boolean> retList = new ArrayList<>();
        for (Integer type: rightTypes) {
            retList.add(checkJobCategoryRight(categoryUid, user, type));
        }
        return retList;
    }

    /**
     * Like the other list forms below, this calls AccessRightUtil directly, so
     * AccessDeniedException propagates instead of becoming false.
     */
    public List<Boolean> checkJobAndFlowRights(String jobAndFlowUid, String taskType, User user, List<Integer> rightTypes) throws SQLException {
        List<Boolean> retList = new ArrayList<>();
        for (Integer type: rightTypes) {
            retList.add(accessRightUtil.checkJobAndFlowRight(jobAndFlowUid, taskType, user, type));
        }
        return retList;
    }

    public List<Boolean> checkMutexRights(String mutexUid, User user, List<Integer> rightTypes) throws SQLException {
        List<Boolean> retList = new ArrayList<>();
        for (Integer type: rightTypes) {
            retList.add(accessRightUtil.checkMutexRight(mutexUid, user, type));
        }
        return retList;
    }

    public List<Boolean> checkMutexCategoryRights(String mutexUid, User user, List<Integer> rightTypes) throws SQLException {
        List<Boolean> retList = new ArrayList<>();
        for (Integer type: rightTypes) {
            retList.add(accessRightUtil.checkMutexCategoryRight(mutexUid, user, type));
        }
        return retList;
    }

    public List<Boolean> checkPluginletRights(String pluginletUid, User user, List<Integer> rightTypes) throws SQLException {
        List<Boolean> retList = new ArrayList<>();
        for (Integer type: rightTypes) {
            retList.add(accessRightUtil.checkPluginletRight(pluginletUid, user, type));
        }
        return retList;
    }

    public boolean checkStreamApiRight(String streamApiUid, User user, int... rightTypes) throws SQLException {
        try {
            return accessRightUtil.checkStreamApiRights(streamApiUid, user, rightTypes);
        } catch (AccessDeniedException ade) {
            return false;
        }
    }

    /**
     * The map form does not catch AccessDeniedException, so one denied uid ends the whole call.
     */
    public Map<String, Boolean> checkStreamApisRight(Set<String> streamApiUids, User user, int... rightTypes) throws SQLException {
        Map<String, Boolean> result = new HashMap<>();
        for (String apiUid: streamApiUids) {
            result.put(apiUid, accessRightUtil.checkStreamApiRights(apiUid, user, rightTypes));
        }
        return result;
    }

    public List<Boolean> checkStreamApiRights(String streamApiUid, User user, List<Integer> rightTypes) throws SQLException {
        List<Boolean> retList = new ArrayList<>();
        for (Integer type: rightTypes) {
            retList.add(accessRightUtil.checkStreamApiRights(streamApiUid, user, type));
        }
        return retList;
    }

    /**
     * The category type passed to the check is built from the auth record: "STREAMAPI" followed by
     * that record's auth type.
     */
    public boolean checkStreamApiAuthRight(String streamApiAuthUid, User user, int... rightTypes) {
        try {
            return accessRightUtil.checkRightWithCategory(streamApiAuthUid, getAuthType(streamApiAuthUid), user, rightTypes);
        } catch (AccessDeniedException ade) {
            return false;
        }
    }

    /**
     * getAuthType runs once per uid, which means one auth-record lookup per entry.
     * AccessDeniedException is not caught here.
     */
    public Map<String, Boolean> checkStreamApiAuthsRight(Set<String> streamApiAuthUid, User user, int ... rightTypes) {
        Map<String, Boolean> result = new HashMap<>();
        for (String authUid: streamApiAuthUid) {
            result.put(authUid, accessRightUtil.checkRightWithCategory(authUid, getAuthType(authUid), user, rightTypes));
        }
        return result;
    }

    public List<Boolean> checkStreamApiAuthRights(String streamApiAuthUid, User user, List<Integer> rightTypes) {
        List<Boolean> retList = new ArrayList<>();
        for (Integer type: rightTypes) {
            retList.add(accessRightUtil.checkRightWithCategory(streamApiAuthUid, getAuthType(streamApiAuthUid), user, type));
        }
        return retList;
    }

    /**
     * Each map entry is one target: the key is its uid and the value is the type passed to the
     * option4 check. The result is keyed by uid.
     */
    public Map<String, Boolean> checkRightByFunctionSettingOpt4(Map<String, String> targets, User user, int rightType) throws SQLException {
        Map<String, Boolean> retMap = new HashMap<>();
        for (Map.Entry<String, String> entry : targets.entrySet()) {
            String targetUid = entry.getKey();
            String targetType = entry.getValue();
            retMap.put(targetUid, accessRightUtil.checkRightByFunctionSettingOpt4(targetUid, targetType, user, rightType));
        }
        return retMap;
    }

    /**
     * Only the character '1' selects the option4 check. Any other value uses the normal job/flow
     * check, with targetType serving as the task type.
     */
    public boolean checkJobAndFlowRightWithOpt4(String targetUid, String targetType, User user, int rightType) throws SQLException {
        // option4 enabled: use the option4 right check, otherwise the regular job/flow check
        if (functionSettingAPI.getSetting().getOption4() == '1') {
            return accessRightUtil.checkRightByFunctionSettingOpt4(targetUid, targetType, user, rightType);
        } else {
            return accessRightUtil.checkJobAndFlowRight(targetUid, targetType, user, rightType);
        }
    }

    /**
     * Reads the API auth record by uid and prefixes its auth type with "STREAMAPI" to form the
     * object type for the category-aware check.
     */
    private String getAuthType(String authUid) {
        ApiAuthDTO apiAuthDTO = apiGatewayAuthAPI.get(authUid);
        return "STREAMAPI" + apiAuthDTO.getAuthtype();
    }
}
