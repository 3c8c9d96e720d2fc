/*
 * Columns of TrinityTableEnum.ROLEMEMBER, keyed by ROLEUID and USERUID together; column names
 * equal the enum names.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum TrinityRolememberColumnDefinition implements ColumnDefinition {

  ROLEUID,
  USERUID,
  LASTUPDATETIME;

  @Override
  public String getColumnName() {
    return this.name();
  }

} //enum TrinityRolememberColumnDefinition
