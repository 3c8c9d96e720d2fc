package com.lanmeren.md;

/** 
 * Metadata instance is the top level object during all transformation procedure
 */
public class MetadataInstanceObject {
	
	/**
	 * Both fields stay null until set; nothing here checks them.
	 */
	private MetadataSourceDescription sourceDescription;
	private String name;

	public MetadataSourceDescription getSourceDescription() {
		return sourceDescription;
	}

	public void setSourceDescription(MetadataSourceDescription sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
