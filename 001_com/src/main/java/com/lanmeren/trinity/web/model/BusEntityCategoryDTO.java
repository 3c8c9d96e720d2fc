/*
 * Links a business entity to a job category by their two uids, written by Jackson under a
 * BusEntityCategory root, with unknown properties skipped on read.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A job category of a business entity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "BusEntityCategory")
public class BusEntityCategoryDTO {

    private String busentityuid;
    private String categoryuid;

    public String getBusentityuid() {
        return busentityuid;
    }

    public void setBusentityuid(String busentityuid) {
        this.busentityuid = busentityuid;
    }

    public String getCategoryuid() {
        return categoryuid;
    }

    public void setCategoryuid(String categoryuid) {
        this.categoryuid = categoryuid;
    }

    @Override
    public String toString() {
        // A null uid prints as the text null, e.g. BusEntityCategoryDTO [busentityuid=b1,
        // categoryuid=null].
        return "BusEntityCategoryDTO [" + "busentityuid=" + busentityuid + ", " + "categoryuid=" + categoryuid + "]";
    }
}
