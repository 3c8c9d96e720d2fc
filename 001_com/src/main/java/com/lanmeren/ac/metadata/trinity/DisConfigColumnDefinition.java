/*
 * Columns of TrinityTableEnum.DISCONFIG, keyed by MODULE and CONFIGNAME. Each name is the enum
 * name, except VALUE, whose override returns it lowercase inside double quotes.
 */
package com.lanmeren.ac.metadata.trinity;

import com.lanmeren.ac.metadata.ColumnDefinition;

public enum DisConfigColumnDefinition implements ColumnDefinition {

  MODULE,
  CONFIGNAME,
  VALUE {
    @Override
    public String getColumnName() {
      return "\"value\"";/*quoted column name*/
    }
  },
  INSTANCE;

  @Override
  public String getColumnName() {
    return this.name();
  }

} // enum DisConfigColumnDefinition
