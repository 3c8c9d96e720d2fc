/*
 * Carries a pair of uids, mutexcategoryuid and mutexuid, as a bean with getters and setters.
 * Jackson reads and writes it through those accessors and names its XML root MutexRelation.
 * Unknown input properties are skipped rather than failing.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MutexRelation")
public class MutexRelationDTO {
    private String mutexcategoryuid;
    private String mutexuid;

    public String getMutexcategoryuid() {
        return mutexcategoryuid;
    }

    public void setMutexcategoryuid(String mutexcategoryuid) {
        this.mutexcategoryuid = mutexcategoryuid;
    }

    public String getMutexuid() {
        return mutexuid;
    }

    public void setMutexuid(String mutexuid) {
        this.mutexuid = mutexuid;
    }

	@Override
	public String toString() {
		// A null field prints as "null" through string concatenation.
		return "MutexRelationDTO [mutexcategoryuid=" + mutexcategoryuid + ", mutexuid=" + mutexuid + "]";
	}
}
