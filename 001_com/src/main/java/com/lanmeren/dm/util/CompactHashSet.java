package com.lanmeren.dm.util;

import java.util.HashSet;

/**
 * The set of group keys (digest strings) an aggregation has seen.
 */
public class CompactHashSet extends HashSet<String> {
	private static final long serialVersionUID = 1L;

	public CompactHashSet() {
		super();
	}

	public CompactHashSet(int initialCapacity) {
		super(initialCapacity);
	}
}
