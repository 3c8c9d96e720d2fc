/*
 * Columns of TrinityTableEnum.ACCESSDETAILS, keyed by USERUID; each constant's column name is
 * exactly its enum name.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum AccessDetailsColumnDefinition implements ColumnDefinition {

  USERUID,
  ACCESSTS,
  LASTACCESSTS,
  LOCKED,
  RESETCRED,
  INVALIDCREDCNT,
  ACCESSTOKEN,
  UPDATETS;

  @Override
  public String getColumnName() {
    return this.name();
  }

} //enum AccessDetailsColumnDefinition
