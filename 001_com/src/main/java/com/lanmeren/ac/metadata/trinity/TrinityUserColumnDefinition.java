/*
 * Columns of TrinityTableEnum.TRINITYUSER, keyed by USERUID alone; each column name is exactly the
 * enum constant's name as declared.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum TrinityUserColumnDefinition implements ColumnDefinition {

  USERUID,
  USERID,
  USERNAME,
  DESCRIPTION,
  USERTYPE,
  PASSWORD,
  ACTIVATE,
  EMAIL,
  MOBILE,
  DEFAULTLANG,
  CREATEDUSERUID,
  SSOID,
  LOCALACCOUNT,
  ONLYFOREXECUTION,
  HOMEDIR,
  PWDCHANGETIME,
  XMLDATA,
  LASTUPDATETIME;

  @Override
  public String getColumnName() {
    return this.name();
  }

} //enum TrinityUserColumnDefinition
