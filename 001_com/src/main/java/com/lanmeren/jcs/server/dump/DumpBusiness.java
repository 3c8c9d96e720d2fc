/*
 * Groups the categories of one business entity inside the job relation tree that DumpInfo builds.
 * Categories are kept twice. cateList is written by Jackson after bEUID and bEName. categoryMap,
 * keyed by category UID, is excluded from the JSON and serves only to find a category that already
 * exists.
 */
package com.lanmeren.jcs.server.dump;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonPropertyOrder({
    "bEUID",
    "bEName",
    "cateList"
})

public class DumpBusiness {

    private String bEUID;
    private String bEName;
    private List cateList = new ArrayList();
    @JsonIgnore
    private Map categoryMap = new HashMap();

    public String getbEUID() {
        return bEUID;
    }

    public void setbEUID(String bEUID) {
        this.bEUID = bEUID;
    }

    public String getbEName() {
        return bEName;
    }

    public void setbEName(String bEName) {
        this.bEName = bEName;
    }

    public List getCateList() {
        return cateList;
    }

    public void setCateList(DumpCategory cateList) {
        // Adds to both the list and the map. A repeated category UID adds a second list entry,
        // while the map keeps only the newest one.
        this.cateList.add(cateList);;
        setCategoryMap(cateList);
    }
    
    @JsonIgnore
    public Map getCategoryMap() {
    		return categoryMap;
    }
    
    @JsonIgnore
    public void setCategoryMap(DumpCategory dumpCategory) {
    		
    		String categoryUID = dumpCategory.getCateUID();
    		categoryMap.put(categoryUID, dumpCategory);
    		
    }
}
