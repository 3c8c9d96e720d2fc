/*
 * Columns of TrinityTableEnum.ACCOUNTCREDENTIALS, keyed by USERUID and UPDATETS; column names
 * equal the enum names.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum AccountCredentialsColumnDefinition implements ColumnDefinition {

  USERUID,
  UPDATETS,
  SECRET;

  @Override
  public String getColumnName() {
    return this.name();
  }

} //enum AccountCredentialsColumnDefinition
