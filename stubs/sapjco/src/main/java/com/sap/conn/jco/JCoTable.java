/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no registry serves: only the members that the
 * project calls, written from its callers. A SAP system is not rebuilt: a destination is known by
 * its properties, but every call that would reach the system fails with JCoException.
 */
package com.sap.conn.jco;

public interface JCoTable extends JCoRecord {
	int getNumRows();

	void setRow(int row);

	boolean nextRow();

	void appendRow();
}
