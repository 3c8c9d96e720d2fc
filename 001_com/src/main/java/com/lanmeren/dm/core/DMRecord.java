/*
 * Holds a record's column values by index in a growable list; values may be text, bytes or other
 * objects, and getData and getDataBytes convert between text and UTF-8 bytes.
 */
package com.lanmeren.dm.core;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A record of column values; rawText holds the source text of the record when the reader had one.
 */
public class DMRecord implements IDMRecord, Serializable {
	private static final long serialVersionUID = 1L;

	public String rawText;
	public final ArrayList<Object> data;

	public DMRecord() {
		this(16);
	}

	public DMRecord(int columns) {
		// Sets only the starting capacity; a zero or negative count becomes 1, since ArrayList
		// rejects a negative capacity.
		data = new ArrayList<Object>(Math.max(columns, 1));
	}

	public int size() {
		return data.size();
	}

	public String getData(int col) {
		Object o = data.get(col);
		if (o == null)
			return null;
		if (o instanceof byte[])
			return new String((byte[]) o, StandardCharsets.UTF_8);
		return o.toString();
	}

	public Object getDataObject(int col) {
		return data.get(col);
	}

	public byte[] getDataBytes(int col) {
		Object o = data.get(col);
		if (o == null || o instanceof byte[])
			return (byte[]) o;
		return o.toString().getBytes(StandardCharsets.UTF_8);
	}

	public void setData(int col, Object value) {
		// Pads with nulls up to col, so setData(3, x) on an empty record gives [null, null, null,
		// x].
		while (data.size() <= col)
			data.add(null);
		data.set(col, value);
	}

	public void addData(String value) {
		data.add(value);
	}

	public void addData(Object value) {
		data.add(value);
	}

	public Object getKeyColumn() {
		return data.isEmpty() ? null : data.get(0);
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
