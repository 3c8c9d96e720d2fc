/*
 * Manages the tree of stream job categories, in which each row names its parent through parentuid.
 * Most methods open a connection from the inherited getConnection, delegate to
 * StreamJobCategoryService and rethrow failures as JCSRuntimeException. moveJobCategoryByUid
 * instead takes a connection from ConnectionUtil. It validates the uid, confirms the target parent
 * exists unless the target is the literal "STREAMJOB", and collects all descendants with recursive
 * SQL run through StreamDBUtil. It then rejects moves into the category itself or any descendant,
 * and rejects a name clash under the new parent. It finishes with one UPDATE of ParentUID that
 * must touch exactly one row.
 */
package com.lanmeren.trinity.lib.api.streamjob;

import com.lanmeren.trinity.lib.api.AbstractAPI;
import com.lanmeren.trinity.lib.model.User;
import com.lanmeren.trinity.lib.util.ConnectionUtil;
import com.lanmeren.trinity.lib.util.StrUtil;
import com.lanmeren.trinity.lib.util.StreamDBUtil;
import com.lanmeren.trinity.web.model.streamjob.StreamJobCategoryDTO;
import com.lanmeren.trinity.streamjob.service.StreamJobCategoryService;
import com.lanmeren.trinity.web.controller.advice.JCSRuntimeException;

import jakarta.validation.Valid;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StreamJobCategoryAPI extends AbstractAPI<StreamJobCategoryDTO> {

    /**
     * Runs all category reads and writes except the descendant query and the final parent update
     * in the move.
     */
    @Autowired
    private StreamJobCategoryService categoryService;

    /**
     * Runs the raw SQL that moveJobCategoryByUid builds.
     */
    @Autowired
    private StreamDBUtil dbUtil;

    /**
     * Returns the String the service produces for the inserted category.
     */
    public String insertJobCategory(@Valid StreamJobCategoryDTO jobCategoryDTO) throws JCSRuntimeException {
        try (Connection con = getConnection()){
           return categoryService.insertJobCategory(con, jobCategoryDTO);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<StreamJobCategoryDTO> getAllJobCategory() throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return categoryService.getAllJobCategory(con);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public StreamJobCategoryDTO getJobCategoryByUid(String categoryuid) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return categoryService.getJobCategoryByUid(con, categoryuid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Looks up a set of uids in one call; duplicates are already removed by the Set.
     */
    public List<StreamJobCategoryDTO> getJobCategoryByUids(Set<String> categoryuids) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return categoryService.getJobCategoryByUids(con, categoryuids);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public List<StreamJobCategoryDTO> getJobCategoryByParent(String parentuid) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return categoryService.getJobCategoryByParent(con, parentuid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * Removes only the named category; removeJobCategoryRecursivelyByUid is the variant that takes
     * its subtree too.
     */
    public int removeJobCategoryByUid(String categoryuid) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return categoryService.removeJobCategoryByUid(con, categoryuid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    public int removeJobCategoryRecursivelyByUid(String categoryuid) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return categoryService.removeJobCategoryRecursivelyByUid(con, categoryuid);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }

    /**
     * The uid to edit is passed separately from the dto, so any uid inside the dto is not used to
     * choose the row.
     */
    public int editJobCategoryByUid(String categoryuid, @Valid StreamJobCategoryDTO jobCategoryDTO) throws JCSRuntimeException {
        try (Connection con = getConnection()){
            return categoryService.editJobCategoryByUid(con, categoryuid, jobCategoryDTO);
        } catch (RuntimeException re) {
            throw new JCSRuntimeException(re.getMessage());
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }




    public String moveJobCategoryByUid(String categoryUid, String parentUid, User user) throws SQLException {
        // Only the moved category's uid is format-checked; parentUid is checked by the lookup
        // below or by matching "STREAMJOB".
        if (!StrUtil.checkUUID(categoryUid)) {
            throw new JCSRuntimeException("Invalid value of categoryuid : " + categoryUid);
        }

        // All steps of the move share this one connection.
        try (Connection connection = ConnectionUtil.getConnection();){
            // The lookup's return value is discarded; the call is made only for its failure when
            // the parent is missing, and a null parentUid fails here with an exception that the
            // outer catch wraps.
            if(!parentUid.trim().equals("STREAMJOB"))  {
              // verifies that the target parent category exists
              categoryService.getJobCategoryByUid(connection, parentUid);
            }
            //1. get category subset
            String sqlCategoryPath = "WITH RECURSIVE categorypath(categoryuid, parentuid) AS " +
                    "(SELECT categoryuid, parentuid, array[CONCAT(categoryuid, parentuid)] AS couple FROM streamjob.jobcategory " +
                    "WHERE parentuid = ? UNION ALL " +
                    "SELECT jc.categoryuid, jc.parentuid, cp.couple||array[CONCAT(jc.categoryuid, jc.parentuid)] FROM streamjob.jobcategory jc JOIN categorypath cp ON jc.parentuid = cp.categoryuid " +
                    "WHERE CONCAT(cp.categoryuid, jc.parentuid) != ALL(cp.couple)) " +
                    "SELECT DISTINCT categoryuid, parentuid FROM categorypath;";

            // The recursive query starts from the direct children of categoryUid and repeatedly
            // joins their children, accumulating categoryuid+parentuid strings in an array that
            // the WHERE clause checks before recursing; DISTINCT returns each descendant pair
            // once.
            List<Map<String,Object>> categoryList = dbUtil.executeSELECT(connection,sqlCategoryPath,categoryUid);
            //2. both categoryUid and parentUid in same subset.
            if (parentUid.equals(categoryUid)) {
                throw new JCSRuntimeException("Target category is under the category!");
            }
            // Making any descendant the new parent would create a loop: with A above B above C,
            // moving A under C is rejected because C is in A's subtree.
            for(int i = 0; i < categoryList.size(); i++){
                String categoryuid = (String) categoryList.get(i).get("categoryuid");
                if (parentUid.equals(categoryuid)) {
                    throw new JCSRuntimeException("Target category is under the category!");
                }
            }
            //3. check category name duplication in target category uid, if not, then move to folder
            String categoryName = categoryService.getJobCategoryByUid(connection, categoryUid).getCategoryname();
            if (categoryService.isNameExisting(connection, parentUid, categoryName)) {
                throw new JCSRuntimeException("Category name has already existed in target parent category.");
            }

            // 4. change category parent UID
            String sql = "UPDATE StreamJob.JobCategory" +
                    " SET ParentUID = ?" +
                    " WHERE CategoryUID = ?";
            // A count other than 1 means the row was not updated as expected, so the move is
            // reported as failed.
            int ret = dbUtil.executeUPDATE(connection,sql, parentUid, categoryUid);
            if(ret != 1)
                throw new JCSRuntimeException("Move stream job category failed!");
            return categoryUid;
        } catch (Exception e) {
            throw new JCSRuntimeException(e);
        }
    }


}
