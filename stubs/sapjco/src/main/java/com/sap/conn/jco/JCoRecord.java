/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no registry serves: only the members that the
 * project calls, written from its callers. A SAP system is not rebuilt: a destination is known by
 * its properties, but every call that would reach the system fails with JCoException.
 */
package com.sap.conn.jco;

public interface JCoRecord {
	JCoRecordMetaData getRecordMetaData();

	int getNumColumns();

	Object getValue(int index);

	Object getValue(String name);

	String getString(String name);

	void setValue(String name, Object value);

	void setValue(String name, int value);

	void setValue(String name, String value);

	JCoTable getTable(String name);
}
