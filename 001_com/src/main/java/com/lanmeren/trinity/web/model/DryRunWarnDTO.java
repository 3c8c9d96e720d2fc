/*
 * Carries one warning raised by a dry run for a job named by business entity, category and name,
 * with its type, status, schedule, start and the warning text. All eight fields are Strings, so
 * any unset one stays null; it is a Jackson bean under a DryRunWarnDTO root that skips unknown
 * properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "DryRunWarnDTO")
public class DryRunWarnDTO {

    private String busEntity;
    private String category;
    private String name;
    private String type;
    /**
     * Free text rather than an enum, so no set of status values is enforced here.
     */
    private String status;
    private String schedule;
    private String start;
    /**
     * No length or format limit is applied to this text in this class.
     */
    private String message;

    public String getBusEntity() {
        return busEntity;
    }

    public void setBusEntity(String busEntity) {
        this.busEntity = busEntity;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSchedule() {
        return schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
