/*
 * Columns of TrinityTableEnum.CREDENTIALSBLACKLIST, keyed by CREDBLKLISTUID; column names equal
 * the enum names.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum CredentialsBlackListColumnDefinition implements ColumnDefinition {

  CREDBLKLISTUID,
  SECRET,
  HASH,
  UPDATETS,
  DESCRIPTION;

  @Override
  public String getColumnName() {
    return this.name();
  }

} // enum CredentialsBlackListColumnDefinition
