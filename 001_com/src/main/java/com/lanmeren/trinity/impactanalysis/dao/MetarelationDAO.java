/*
 * Declares the storage contract for Metarelation records, their Metarelationmapping rows, and
 * helpers that read table layouts and attributes. Lookups come in source and target pairs, keyed
 * by relation uid, step uid, table uid, column names or column indexes. The parse methods convert
 * between a table's column names and Integer indexes, so callers can switch between the two forms.
 * Writes and deletes take lists of records or uids, and two further deletes are keyed by step uid.
 */
package com.lanmeren.trinity.impactanalysis.dao;

import com.lanmeren.trinity.impactanalysis.vo.Metaattribute;
import com.lanmeren.trinity.impactanalysis.vo.Metarelation;
import com.lanmeren.trinity.impactanalysis.vo.Metarelationmapping;
import com.lanmeren.trinity.impactanalysis.vo.Metatablelayout;
import com.lanmeren.trinity.impactanalysis.vo.ViewMetarelation;

import java.util.List;

public abstract interface MetarelationDAO {

    public abstract Metarelation queryMetarelationByUid(String uid);

    /**
     * The source and target forms mirror each other, each taking a column name plus that side's
     * table uid.
     */
    public abstract List<Metarelation> queryMetarelationBySourceName(String columnName, String sourceTableUid);

    public abstract List<Metarelation> queryMetarelationByTargetName(String columnName, String targetTableUid);

    /**
     * Overloaded to take one relation uid or a list of them; both return the mappings as one flat
     * list.
     */
    public abstract List<Metarelationmapping> queryMetarelationmapping(String metarelationuid);

    public abstract List<Metarelationmapping> queryMetarelationmapping(List<String> metarelationuid);

    public abstract List<Metarelation> queryMetarelationByStepUid(String stepuid);

    public abstract List<Metarelation> queryMetarelationByTargetTableUid(String targettableUid);

    public abstract List<Metarelation> queryMetarelationBySourceTableUid(String sourcetableUid);

    /**
     * These return step uids as strings, not relation objects, for a table uid and a list of its
     * column names.
     */
    public abstract List<String> queryTargetJobStepUid(String targettableUid, List<String> columns);

    public abstract List<String> querySourceJobStepUid(String sourcetableUid, List<String> columns);

    /**
     * The three-argument variants add a database uid and take column names or, in the
     * UseColumnIndex form, Integer column indexes.
     */
    public abstract List<Metarelation> queryMetarelationBySourceTableUid(String sourcetableUid, String sourceeqdbuuid, List<String> columnNames);

    public abstract List<Metarelation> queryMetarelationBySourceTableUidUseColumnIndex(String sourcetableUid, String sourceeqdbuuid, List<Integer> columnNames);

    public abstract List<Metarelation> queryMetarelationByTargetTableUid(String targettableUid, String targeteqdbuuid, List<String> columnNames);

    public abstract void saveMetarelation(List<Metarelation> metarelation);

    public abstract void saveMetarelationmapping(List<Metarelationmapping> metarelationmapping);

    public abstract void deleteMetarelation(List<String> metarelationuids);

    public abstract void deleteMetarelationmapping(List<String> metarelationmappinguids);

    /**
     * Returns ViewMetarelation rather than Metarelation, for a table uid and a list of column
     * indexes.
     */
    public abstract List<ViewMetarelation> queryMetarelationmappingIncludeSourceColumns(String targetTableUid, List<Integer> columnIndexs);

    public abstract List<Metarelation> queryMetarelationByStepUidAndTableUidForTarget(String jobStepUid, String sourceTableUid);

    /**
     * Each parse method takes a table uid and a database uid and maps a list of column names to
     * Integer indexes, or indexes back to names.
     */
    public abstract List<Integer> parseTargetColumnNameToIndex(String targetTableUid, String databaseUid, List<String> columns);

    public abstract List<String> parseTargetColumnIndexToName(String targetTableUid, String databaseUid, List<Integer> columnIndexs);

    public abstract List<Metarelation> queryMetarelationByStepUidAndTableUidForSource(String jobStepUid, String sourceTableUid);

    /**
     * The columns argument here is one String, unlike the List parameters elsewhere.
     */
    public abstract List<Metarelationmapping> queryMetamappingByMetarelationUidForColumns(String metarelationUid, String columns);

    public abstract List<String> queyMetaTableForLayoutByTableUid(String DBuid);

    public abstract List<String> queyMetaAttribuateByTableUid(String tableuid);

    public abstract List<String> queyMetaTableForKeyColByTableUid(String tableuid);
    public abstract List<String> queyMetaAttribuateForKeyColByTableUid(String tableuid);

    public abstract List<Metatablelayout> queyMetaTableLayoutByTableUid(String tableuid);

    public abstract List<Metaattribute> queyMetaAttributeByTableUid(String tableuid);

    public abstract List<Integer> parseSourceColumnNameToIndex(String sourceTableUid, String databaseUid, List<String> columns);

    public abstract List<String> parseSourceColumnIndexToName(String sourceTableUid, String databaseUid, List<Integer> columnIndexs);

    public abstract List<Metarelation> queryMetarelationByTargetTableUidUseColumnIndex(String targettableUid, String targeteqdbuuid, List<Integer> columnIndexs);
    public abstract List<ViewMetarelation> queryMetarelationmappingIncludeTargetColumns(String sourceTableUid, List<Integer> columnIndexs);

    /**
     * Both take a job step uid: one returns the target tables as strings, the other returns their
     * Metarelation records.
     */
    public abstract List<String> queryJobStepTargetTable(String jsUid);

    public abstract List<Metarelation> queryJobStepTargetTableMetarelation(String jsUid);

    /**
     * Deletes by one step uid or by a list of step uids, alongside the uid-list deletes above.
     */
    public abstract void deleteMetarelationByStepUid(String stepuid);

    public abstract void deleteMetarelationByStepUidList(List<String> stepuidlist);

}
