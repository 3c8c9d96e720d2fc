/*
 * Describes where metadata came from, as a source label plus a version string.
 */
package com.lanmeren.md;

public interface MetadataSourceDescription {

	public abstract String getMetadataSource();

	public abstract String getFullVersionString();

}
