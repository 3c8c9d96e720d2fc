package com.lanmeren.trinity.export.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a TableVO: its columns in the order they were added, and the same values by lower-case
 * column name. The map is the row's own, so a value put into it is what the import writes.
 */
public class RowVO {

	private List<ColumnVO> columns = new ArrayList<>();
	private Map<String, String> mapColumns = new LinkedHashMap<>();

	public void addColumn(ColumnVO column) {
		columns.add(column);
		mapColumns.put(column.getName().toLowerCase(), column.getValue());
	}

	public List<ColumnVO> getColumns() {
		return columns;
	}

	public Map<String, String> getMapColumns() {
		return mapColumns;
	}

	@Override
	public String toString() {
		return columns.toString();
	}
}
