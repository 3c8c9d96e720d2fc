/*
 * Validated carrier for a mutex, read and written by Jackson as JSON or XML rooted at Mutex, and
 * linked to a category through mutexcategoryuid.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.FlagChar;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "Mutex")
public class MutexDTO {
  @NotNull
  @Uuid
  private String mutexuid;

  @NotNull
  private String mutexname;

  @Size(max = 255)
  private String description;

  @NotNull
  @FlagChar
  private String activate;

  /**
   * This reference carries no constraint, so null or any text is accepted.
   */
  private String mutexcategoryuid;

  public String getMutexuid() {
    return mutexuid;
  }

  public void setMutexuid(String mutexuid) {
    this.mutexuid = mutexuid;
  }

  public String getMutexname() {
    return mutexname;
  }

  public void setMutexname(String mutexname) {
    this.mutexname = mutexname;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getActivate() {
    return activate;
  }

  public void setActivate(String activate) {
    this.activate = activate;
  }

  public String getMutexcategoryuid() {
    return mutexcategoryuid;
  }

  public void setMutexcategoryuid(String mutexcategoryuid) {
    // The setter trims surrounding whitespace, so " c1 " is stored as "c1" and a blank value
    // becomes the empty string; null passes through unchanged.
    this.mutexcategoryuid = mutexcategoryuid == null ? null : mutexcategoryuid.trim();
  }

  @Override
  public String toString() {
    return "MutexDTO [mutexuid=" + mutexuid + ", mutexname=" + mutexname
        + ", description=" + description + ", activate=" + activate + "]";
  }

}
