/*
 * Contract for a table column that reports its name as a string.
 */
package com.lanmeren.ac.metadata;

public interface ColumnDefinition {

  String getColumnName();

} //interface ColumnDefinition
