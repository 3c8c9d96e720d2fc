/*
 * Contract for a table that reports its full name and primary-key columns.
 */
package com.lanmeren.ac.metadata;

import java.util.Set;

public interface TableDefinition {

  String getFullName();

  Set<? extends ColumnDefinition> getPrimaryKeys();

} //interface TableDefinition
