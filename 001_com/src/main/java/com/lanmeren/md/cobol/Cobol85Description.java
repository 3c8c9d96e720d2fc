/*
 * Describes COBOL 85 as a metadata source by returning the fixed strings "cobol" and "85".
 */
package com.lanmeren.md.cobol;

import com.lanmeren.md.MetadataSourceDescription;

public class Cobol85Description implements MetadataSourceDescription {

	@Override
	public String getMetadataSource() {
		return "cobol";
	}

	@Override
	public String getFullVersionString() {
		return "85";
	}

}
