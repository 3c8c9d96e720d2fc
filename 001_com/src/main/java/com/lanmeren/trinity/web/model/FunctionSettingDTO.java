/*
 * Holds a set of single-character switches: thirteen step fields, an optionusealiasonly field and
 * five numbered option fields, each a nullable Character with a plain getter and setter. Jackson
 * binds it to JSON or to XML under root FunctionSetting through those accessors, skipping unknown
 * properties on read. Nothing here limits which characters are allowed, so what each value means
 * is decided wherever it is read.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "FunctionSetting")
public class FunctionSettingDTO {

    /**
     * Boxed Character rather than char, so a switch absent from the input stays null instead of
     * becoming the zero char; compare with Character.valueOf(c).equals(field) so a null field
     * yields false instead of a NullPointerException from unboxing. Jackson reads a one-character
     * JSON string into a Character and rejects a longer one.
     */
    private Character stepextcmd;

    private Character stepdm;

    private Character steprdm;

    private Character stepemail;

    private Character stepftp;

    private Character steptdscript;

    private Character stepsqlscript;

    private Character stepbigdata;

    /**
     * The five numbered step fields, like the five numbered option fields below, have no behaviour
     * of their own here; each is stored and returned unchanged like the named switches.
     */
    private Character stepother1;

    private Character stepother2;

    private Character stepother3;

    private Character stepother4;

    private Character stepother5;

    /**
     * Jackson derives each property name from its getter, so getOptionusealiasonly gives the
     * property optionusealiasonly; renaming a getter changes the name on the wire even if the
     * field keeps its name.
     */
    private Character optionusealiasonly;

    private Character option1;

    private Character option2;

    private Character option3;

    private Character option4;

    private Character option5;

    /**
     * Each accessor pair only reads or writes its field, with no conversion or default, so a null
     * passed to a setter comes back null from the getter.
     */
    public Character getStepextcmd() {
        return stepextcmd;
    }

    public void setStepextcmd(Character stepextcmd) {
        this.stepextcmd = stepextcmd;
    }

    public Character getStepdm() {
        return stepdm;
    }

    public void setStepdm(Character stepdm) {
        this.stepdm = stepdm;
    }

    public Character getSteprdm() {
        return steprdm;
    }

    public void setSteprdm(Character steprdm) {
        this.steprdm = steprdm;
    }

    public Character getStepemail() {
        return stepemail;
    }

    public void setStepemail(Character stepemail) {
        this.stepemail = stepemail;
    }

    public Character getStepftp() {
        return stepftp;
    }

    public void setStepftp(Character stepftp) {
        this.stepftp = stepftp;
    }

    public Character getSteptdscript() {
        return steptdscript;
    }

    public void setSteptdscript(Character steptdscript) {
        this.steptdscript = steptdscript;
    }

    public Character getStepsqlscript() {
        return stepsqlscript;
    }

    public void setStepsqlscript(Character stepsqlscript) {
        this.stepsqlscript = stepsqlscript;
    }

    public Character getStepbigdata() {
        return stepbigdata;
    }

    public void setStepbigdata(Character stepbigdata) {
        this.stepbigdata = stepbigdata;
    }

    public Character getStepother1() {
        return stepother1;
    }

    public void setStepother1(Character stepother1) {
        this.stepother1 = stepother1;
    }

    public Character getStepother2() {
        return stepother2;
    }

    public void setStepother2(Character stepother2) {
        this.stepother2 = stepother2;
    }

    public Character getStepother3() {
        return stepother3;
    }

    public void setStepother3(Character stepother3) {
        this.stepother3 = stepother3;
    }

    public Character getStepother4() {
        return stepother4;
    }

    public void setStepother4(Character stepother4) {
        this.stepother4 = stepother4;
    }

    public Character getStepother5() {
        return stepother5;
    }

    public void setStepother5(Character stepother5) {
        this.stepother5 = stepother5;
    }

    public Character getOptionusealiasonly() {
        return optionusealiasonly;
    }

    public void setOptionusealiasonly(Character optionusealiasonly) {
        this.optionusealiasonly = optionusealiasonly;
    }

    public Character getOption1() {
        return option1;
    }

    public void setOption1(Character option1) {
        this.option1 = option1;
    }

    public Character getOption2() {
        return option2;
    }

    public void setOption2(Character option2) {
        this.option2 = option2;
    }

    public Character getOption3() {
        return option3;
    }

    public void setOption3(Character option3) {
        this.option3 = option3;
    }

    public Character getOption4() {
        return option4;
    }

    public void setOption4(Character option4) {
        this.option4 = option4;
    }

    public Character getOption5() {
        return option5;
    }

    public void setOption5(Character option5) {
        this.option5 = option5;
    }

    /**
     * Prints every field in declaration order; a null switch appears as the text null and a set
     * one as its single character.
     */
    @Override
    public String toString() {
        return "FunctionSettingDTO [stepextcmd=" + stepextcmd + ", stepdm=" + stepdm + ", steprdm=" + steprdm
                + ", stepemail=" + stepemail + ", stepftp=" + stepftp + ", steptdscript=" + steptdscript
                + ", stepsqlscript=" + stepsqlscript + ", stepbigdata=" + stepbigdata + ", stepother1=" + stepother1
                + ", stepother2=" + stepother2 + ", stepother3=" + stepother3 + ", stepother4=" + stepother4
                + ", stepother5=" + stepother5 + ", optionuseraliasonly=" + optionusealiasonly + ", option1=" + option1
                + ", option2=" + option2 + ", option3=" + option3 + ", option4=" + option4 + ", option5=" + option5
                + "]";
    }
}
