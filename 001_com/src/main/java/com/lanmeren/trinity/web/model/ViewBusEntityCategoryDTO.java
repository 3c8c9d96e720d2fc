/*
 * Pairs a business entity's uid and name with a category's uid and name, as a mutable Jackson bean
 * with XML root ViewBusEntityCategory that ignores unknown properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A row of view_busentitycategory: a job category with its business entity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "ViewBusEntityCategory")
public class ViewBusEntityCategoryDTO {

    /**
     * Each name travels beside its uid as a separate String, and nothing here keeps a name
     * consistent with its uid.
     */
    private String busentityuid;
    private String busentityname;
    private String categoryuid;
    private String categoryname;

    public String getBusentityuid() {
        return busentityuid;
    }

    public void setBusentityuid(String busentityuid) {
        this.busentityuid = busentityuid;
    }

    public String getBusentityname() {
        return busentityname;
    }

    public void setBusentityname(String busentityname) {
        this.busentityname = busentityname;
    }

    public String getCategoryuid() {
        return categoryuid;
    }

    public void setCategoryuid(String categoryuid) {
        this.categoryuid = categoryuid;
    }

    public String getCategoryname() {
        return categoryname;
    }

    public void setCategoryname(String categoryname) {
        this.categoryname = categoryname;
    }

    /**
     * Joins all four fields in declaration order. With busentityuid b1, busentityname Sales,
     * categoryuid c1 and categoryname Daily it prints ViewBusEntityCategoryDTO [busentityuid=b1,
     * busentityname=Sales, categoryuid=c1, categoryname=Daily].
     */
    @Override
    public String toString() {
        return "ViewBusEntityCategoryDTO [" + "busentityuid=" + busentityuid + ", " + "busentityname=" + busentityname + ", " + "categoryuid=" + categoryuid + ", " + "categoryname=" + categoryname + "]";
    }
}
