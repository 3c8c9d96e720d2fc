/*
 * Groups the outcome of a dry run into a list of finished records and a list of warnings, exposed
 * to Jackson through accessors.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "DryRunResultDTO")
public class DryRunResultDTO {

    /**
     * Both lists are null until set. The getters hand back the stored list itself, so changes made
     * to it show in this object.
     */
    private List<DryRunRecordDTO> finishList;
    private List<DryRunWarnDTO> warnList;

    public List<DryRunRecordDTO> getFinishList() {
        return finishList;
    }

    public void setFinishList(List<DryRunRecordDTO> finishList) {
        this.finishList = finishList;
    }

    public List<DryRunWarnDTO> getWarnList() {
        return warnList;
    }

    public void setWarnList(List<DryRunWarnDTO> warnList) {
        this.warnList = warnList;
    }
}
