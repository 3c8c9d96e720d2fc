/*
 * Columns of TrinityTableEnum.TRINITYCONFIG, whose primary key is VERSIONID alone; each column
 * name is exactly the enum constant's declared name, unquoted.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum TrinityConfigColumnDefinition implements ColumnDefinition {

  VERSIONID,
  DUALSERVERMODE,
  PRIMARYHOST,
  PRIMARYPORT,
  STANDBYHOST,
  STANDBYPORT,
  SMTPSERVER,
  SMTPUSER,
  SMTPPASSWORD,
  AUTHMODE,
  LDAPSERVER,
  DEFAULTDOMAIN,
  METAAUTOCOMPARE,
  METACOMPARETIME,
  METADOCUMENTTYPE,
  METACOMPAREKEEPPERIOD,
  PWDENFORCE,
  PWDLEVEL,
  PWDMINLEN,
  PWDCYCLE,
  PWDEXPIREDAY;

  @Override
  public String getColumnName() {
    return this.name();
  }

} //TrinityConfigColumnDefinition
