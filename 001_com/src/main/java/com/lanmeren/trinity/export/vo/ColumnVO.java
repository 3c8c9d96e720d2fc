package com.lanmeren.trinity.export.vo;

/**
 * One column of an exported or imported row: its name and its value as text. A null value is
 * kept as "", which the import reads as "not set".
 */
public class ColumnVO {

	private String name;
	private String value;

	public ColumnVO(String name, Object value) {
		this.name = name;
		this.value = value == null ? "" : String.valueOf(value);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
