/*
 * Carries a job step's XML data with its step uid and a zip flag, guarded by Jakarta Bean
 * Validation annotations that apply once a validator runs on the object.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.FlagChar;
import com.lanmeren.trinity.validation.constraints.Uuid;
import com.lanmeren.trinity.validation.constraints.XmlData;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "JobStepDM")
public class JobStepDMDTO {
  @NotNull
  @Uuid
  private String stepuid;
  /**
   * Unlike activate in JobSourceMetaTableDTO, this flag is a String, and its FlagChar constraint
   * is given the flags array {'N'}.
   */
  @NotNull
  @FlagChar(flags = {'N'})
  private String zipflag;
  /**
   * NotBlank rejects null, empty and whitespace-only text, and XmlData adds its own check on the
   * content.
   */
  @NotBlank
  @XmlData
  private String xmldata;

  public String getStepuid() {
    return stepuid;
  }

  public void setStepuid(String stepuid) {
    this.stepuid = stepuid;
  }

  public String getZipflag() {
    return zipflag;
  }

  public void setZipflag(String zipflag) {
    this.zipflag = zipflag;
  }

  public String getXmldata() {
    return xmldata;
  }

  public void setXmldata(String xmldata) {
    this.xmldata = xmldata;
  }

  @Override
  public String toString() {
    return "JobStepDMDTO [stepuid=" + stepuid + ", zipflag=" + zipflag + ", xmldata=" + xmldata + "]";
  }
}
