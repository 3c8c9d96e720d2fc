/*
 * Holds a versioned copy of a job step's zip flag and XML data under a step-version uid, with
 * plain accessors and a toString that prints the full XML.
 */
package com.lanmeren.trinity.web.model;

/**
 * Because no annotations are declared, handling of unknown properties depends on the mapper's
 * settings.
 */
public class JobStepDMVersionDTO {

  private String jobstepversionuid;
  private String zipflag;
  private String xmldata;

  @Override
    public String toString() {
        return "JobStepDMVersionDTO [jobstepversionuid=" + jobstepversionuid + ", zipflag=" + zipflag + ", xmldata=" + xmldata + "]";
    }

  public String getJobstepversionuid() {
    return jobstepversionuid;
  }

  public String getZipflag() {
    return zipflag;
  }

  public String getXmldata() {
    return xmldata;
  }

  public void setJobstepversionuid(String jobstepversionuid) {
    this.jobstepversionuid = jobstepversionuid;
  }

  public void setZipflag(String zipflag) {
    this.zipflag = zipflag;
  }

  public void setXmldata(String xmldata) {
    this.xmldata = xmldata;
  }
}
