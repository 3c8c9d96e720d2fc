/*
 * Columns of TrinityTableEnum.DISSCHEDULE, keyed by SCHEDULEUUID; each column name is exactly its
 * enum name.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum DisScheduleColumnDefinition implements ColumnDefinition {

  SCHEDULEUUID,
  JOBNAME,
  DESCRIPTION,
  ACTIVATE,
  JOBGROUP,
  CRONEXPRESSION,
  JOBTYPE,
  XMLDATA;

  @Override
  public String getColumnName() {
    return this.name();
  }

} //enum DisScheduleColumnDefinition
