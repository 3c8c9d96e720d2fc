/*
 * Holds one access-right row for Jackson JSON or XML under an AccessRight root and constrains it
 * for Bean Validation: both uids must be non-blank and each of the eight flags must be exactly one
 * character. Unknown properties are ignored on read, and toString lists every field for logging.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

/**
 * A row of accessright: the rights of a user or role (peopleuid) on an object, one flag per right, "1" granted and "0" not.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "AccessRight")
public class AccessRightDTOEx {

    @NotBlank
    private String peopleuid;
    @NotBlank
    private String objectuid;
    @Pattern(regexp = "[01]")
    private String flag1;
    @Pattern(regexp = "[01]")
    private String flag2;
    @Pattern(regexp = "[01]")
    private String flag3;
    @Pattern(regexp = "[01]")
    private String flag4;
    @Pattern(regexp = "[01]")
    private String flag5;
    @Pattern(regexp = "[01]")
    private String flag6;
    @Pattern(regexp = "[01]")
    private String flag7;
    @Pattern(regexp = "[01]")
    private String flag8;

    public String getPeopleuid() {
        return peopleuid;
    }

    public void setPeopleuid(String peopleuid) {
        this.peopleuid = peopleuid;
    }

    public String getObjectuid() {
        return objectuid;
    }

    public void setObjectuid(String objectuid) {
        this.objectuid = objectuid;
    }

    public String getFlag1() {
        return flag1;
    }

    public void setFlag1(String flag1) {
        this.flag1 = flag1;
    }

    public String getFlag2() {
        return flag2;
    }

    public void setFlag2(String flag2) {
        this.flag2 = flag2;
    }

    public String getFlag3() {
        return flag3;
    }

    public void setFlag3(String flag3) {
        this.flag3 = flag3;
    }

    public String getFlag4() {
        return flag4;
    }

    public void setFlag4(String flag4) {
        this.flag4 = flag4;
    }

    public String getFlag5() {
        return flag5;
    }

    public void setFlag5(String flag5) {
        this.flag5 = flag5;
    }

    public String getFlag6() {
        return flag6;
    }

    public void setFlag6(String flag6) {
        this.flag6 = flag6;
    }

    public String getFlag7() {
        return flag7;
    }

    public void setFlag7(String flag7) {
        this.flag7 = flag7;
    }

    public String getFlag8() {
        return flag8;
    }

    public void setFlag8(String flag8) {
        this.flag8 = flag8;
    }

    @Override
    public String toString() {
        // Joins the fields in declaration order and prints a null as the text null, e.g.
        // AccessRightDTOEx [peopleuid=u1, objectuid=o1, flag1=1, flag2=null, ...].
        return "AccessRightDTOEx [" + "peopleuid=" + peopleuid + ", " + "objectuid=" + objectuid + ", " + "flag1=" + flag1 + ", " + "flag2=" + flag2 + ", " + "flag3=" + flag3 + ", " + "flag4=" + flag4 + ", " + "flag5=" + flag5 + ", " + "flag6=" + flag6 + ", " + "flag7=" + flag7 + ", " + "flag8=" + flag8 + "]";
    }
}
