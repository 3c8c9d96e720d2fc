/*
 * Columns of TrinityTableEnum.AUDITING, keyed by AUDITINGID; each constant's column name is
 * exactly its enum name, unquoted.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum AuditingColumnDefinition implements ColumnDefinition {

  AUDITINGID,
  MODULE,
  USERID,
  ACTION,
  TARGETTYPE,
  PARAMETERUID,
  PARAMETERDESCRIPTION,
  LEVEL,
  IP,
  TIMESTAMP;

  @Override
  public String getColumnName() {
    return this.name();
  }

} //enum AuditingColumnDefinition
