/*
 * Holds one table's name and its rows in insertion order; getRow returns the live list, and
 * toString prints the name, then each row on its own line, inside braces.
 */
package com.lanmeren.trinity.export.vo;

import java.util.ArrayList;
import java.util.List;

public class TableVO {
	
	private String tableName;
	private List<RowVO> rows = new ArrayList<>();
	public TableVO() {
		
	}
	public TableVO(String tableName) {
		this.tableName = tableName;
	}
	
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public List<RowVO> getRow() {
		return rows;
	}

	public void addRow(RowVO row) {
		this.rows.add(row);
	}
	
	@Override
	public String toString() {
		String ret = "\n" + this.tableName + " {\n";
		for(RowVO row : rows) {
			ret += row.toString() + "\n";
		}
		ret += "\n}";
		return ret;
	}
}
