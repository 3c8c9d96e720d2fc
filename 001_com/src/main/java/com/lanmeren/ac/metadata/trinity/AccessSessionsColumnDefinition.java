/*
 * Columns of TrinityTableEnum.ACCESSSESSIONS, keyed by USERUID and JTI; column names equal the
 * enum names.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum AccessSessionsColumnDefinition implements ColumnDefinition {

  USERUID,
  JTI,
  REVOKED,
  ACCESSTOKEN,
  UPDATETS;

  @Override
  public String getColumnName() {
    return this.name();
  }

} //enum AccessSessionsColumnDefinition
