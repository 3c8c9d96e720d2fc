/*
 * Validated link between a mutex and a job, read and written by Jackson as JSON or XML rooted at
 * MutexJob; all four fields are @NotNull, and each uid must also pass the @Uuid constraint.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.FlagChar;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MutexJob")
public class MutexJobDTO {

  @NotNull
  @Uuid
  private String mutexuid;

  @NotNull
  @Uuid
  private String jobuid;

  @NotNull
  @FlagChar
  private String activate;

  @NotNull
  @FlagChar
  private String majorjob;

  public String getMutexuid() {
    return mutexuid;
  }

  public void setMutexuid(String mutexuid) {
    this.mutexuid = mutexuid;
  }

  public String getJobuid() {
    return jobuid;
  }

  public void setJobuid(String jobuid) {
    this.jobuid = jobuid;
  }

  public String getActivate() {
    return activate;
  }

  public void setActivate(String activate) {
    this.activate = activate;
  }

  public String getMajorjob() {
    return majorjob;
  }

  public void setMajorjob(String majorjob) {
    this.majorjob = majorjob;
  }

  @Override
  public String toString() {
    return "MutexJobDTO [mutexuid=" + mutexuid + ", jobuid=" + jobuid
        + ", activate=" + activate + ", majorjob=" + majorjob + "]";
  }

}
