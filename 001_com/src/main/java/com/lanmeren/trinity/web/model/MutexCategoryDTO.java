/*
 * Validated carrier for a mutex category, read and written by Jackson as JSON or XML rooted at
 * MutexCategory; Bean Validation checks the uid, name and description once a validator runs on an
 * instance.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "MutexCategory")
public class MutexCategoryDTO {

  @Uuid
  private String mutexcategoryuid;

  @NotBlank
  private String mutexcategoryname;

  @Size(max = 255)
  private String description;

  public String getMutexcategoryuid() {
    return mutexcategoryuid;
  }

  public void setMutexcategoryuid(String mutexcategoryuid) {
    this.mutexcategoryuid = mutexcategoryuid;
  }

  public String getMutexcategoryname() {
    return mutexcategoryname;
  }

  public void setMutexcategoryname(String mutexcategoryname) {
    this.mutexcategoryname = mutexcategoryname;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String toString() {
    return "MutexCategoryDTO [mutexcategoryuid=" + mutexcategoryuid
        + ", mutexcategoryname=" + mutexcategoryname + ", description="
        + description + "]";
  }
}
