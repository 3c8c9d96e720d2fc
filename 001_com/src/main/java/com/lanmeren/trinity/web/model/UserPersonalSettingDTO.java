/*
 * Ties a configname and its value to a useruid, as a mutable Jackson bean with XML root
 * UserPersonalSetting that skips unknown input properties.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * One personal setting of a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "UserPersonalSetting")
public class UserPersonalSettingDTO {

    private String useruid;
    private String configname;
    private String value;

    public String getUseruid() {
        return useruid;
    }

    public void setUseruid(String useruid) {
        this.useruid = useruid;
    }

    public String getConfigname() {
        return configname;
    }

    public void setConfigname(String configname) {
        this.configname = configname;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Concatenates the three fields in order. A setting with useruid u1, configname lang and value
     * en prints UserPersonalSettingDTO [useruid=u1, configname=lang, value=en], and unset fields
     * print as null.
     */
    @Override
    public String toString() {
        return "UserPersonalSettingDTO [" + "useruid=" + useruid + ", " + "configname=" + configname + ", " + "value=" + value + "]";
    }
}
