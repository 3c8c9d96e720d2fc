package com.lanmeren.md;

/**
 * An entity (record layout, e.g. a COBOL file description) of a metadata instance; entities are
 * ordered by name.
 */
public class MetadataEntityObject implements Comparable<MetadataEntityObject> {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int compareTo(MetadataEntityObject o) {
		return String.valueOf(name).compareTo(String.valueOf(o.name));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MetadataEntityObject && compareTo((MetadataEntityObject) o) == 0;
	}

	@Override
	public int hashCode() {
		return String.valueOf(name).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
