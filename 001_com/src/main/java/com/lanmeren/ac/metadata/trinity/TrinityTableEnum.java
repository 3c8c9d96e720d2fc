/*
 * Catalog of tables as enum constants, each pairing an optional schema with a table name. Each
 * constant overrides getPrimaryKeys to return an EnumSet of its key columns, drawn from the
 * matching column enum. getFullName joins schema and table with a dot when a schema is given, and
 * otherwise returns the bare table name. getPrimaryKeys builds a new EnumSet on every call, so a
 * caller that changes its set does not affect later calls.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;
import com.lanmeren.ac.metadata.TableDefinition;

import java.util.EnumSet;
import java.util.Set;

public enum TrinityTableEnum implements TableDefinition {

  AUDITING("AUDITING") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(AuditingColumnDefinition.AUDITINGID);
    } //getPrimaryKeys
  }, //AUDITING
  TRINITYCONFIG("TRINITYCONFIG") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(TrinityConfigColumnDefinition.VERSIONID);
    } //getPrimaryKeys
  }, //TRINITYCONFIG
  TRINITYUSER("TRINITYUSER") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(TrinityUserColumnDefinition.USERUID);
    } //getPrimaryKeys
  }, //TRINITYUSER
  /**
   * Composite key: one user's rows are told apart by LASTUPDATETIME, the same pair
   * TrinityUserPwdColumnDefinition.getPrimaryKeys returns.
   */
  TRINITYUSERPWD("TRINITYUSERPWD") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(TrinityUserPwdColumnDefinition.USERUID, TrinityUserPwdColumnDefinition.LASTUPDATETIME);
    } //getPrimaryKeys
  }, //TRINITYUSERPWD
  DISCONFIG("DISCONFIG") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(DisConfigColumnDefinition.MODULE, DisConfigColumnDefinition.CONFIGNAME);
    } //getPrimaryKeys
  }, //DISCONFIG
  /**
   * Two-argument constants set a schema; this one resolves to "ac.acctcreds" in getFullName.
   */
  ACCOUNTCREDENTIALS("ac", "acctcreds") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(AccountCredentialsColumnDefinition.USERUID, AccountCredentialsColumnDefinition.UPDATETS);
    } //getPrimaryKeys
  }, //ACCOUNTCREDENTIALS
  CREDENTIALSBLACKLIST("ac", "credblklist") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(CredentialsBlackListColumnDefinition.CREDBLKLISTUID);
    } //getPrimaryKeys
  }, //CREDENTIALSBLACKLIST
  ACCESSDETAILS("ac", "accessdetails") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(AccessDetailsColumnDefinition.USERUID);
    } //getPrimaryKeys
  }, //ACCESSDETAILS
  DISSCHEDULE("disschedule") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(DisScheduleColumnDefinition.SCHEDULEUUID);
    } //getPrimaryKeys
  }, //DISSCHEDULE
  ACCESSSESSIONS("ac", "accesssessions") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(AccessSessionsColumnDefinition.USERUID, AccessSessionsColumnDefinition.JTI);
    } //getPrimaryKeys
  }, //ACCESSSESSIONS
  ROLEMEMBER("rolemember") {
    @Override
    public Set<? extends ColumnDefinition> getPrimaryKeys() {
      return EnumSet.of(TrinityRolememberColumnDefinition.ROLEUID, TrinityRolememberColumnDefinition.USERUID);
    } //getPrimaryKeys
  }, //ROLEMEMBER
    ;

  /**
   * Null for constants built with one argument, which tells getFullName to leave out the prefix.
   */
  private final String schemaName;
  private final String tableName;

  /**
   * Single-argument constants get a null schema, so AUDITING's full name is just "AUDITING".
   */
  TrinityTableEnum(final String tableName) {
    this(null, tableName);
  } //constructor(String)

  TrinityTableEnum(final String schemaName, final String tableName) {
    this.schemaName = schemaName;
    this.tableName = tableName;
  } //constructor(String, String)

  /**
   * Example: ACCESSSESSIONS gives "ac.accesssessions", while ROLEMEMBER, with no schema, gives
   * "rolemember".
   */
  @Override
  public String getFullName() {
    return this.schemaName == null
        ? this.tableName
        : this.schemaName + "." + this.tableName;
  } //getFullName

} // enum TrinityTableEnum
