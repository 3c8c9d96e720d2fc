/*
 * Columns of TrinityTableEnum.TRINITYUSERPWD, with column names equal to the enum names.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

import java.util.EnumSet;

public enum TrinityUserPwdColumnDefinition implements ColumnDefinition {

  USERUID, LASTUPDATETIME, PASSWORD;

  @Override
  public String getColumnName() {
    return this.name();
  }

  /**
   * Same USERUID and LASTUPDATETIME pair as TrinityTableEnum.TRINITYUSERPWD, built anew on each
   * call.
   */
  public EnumSet<? extends ColumnDefinition> getPrimaryKeys() {
    return EnumSet.of(USERUID, LASTUPDATETIME);
  } //getPrimaryKeys

} //enum TrinityUserPwdColumnDefinition
