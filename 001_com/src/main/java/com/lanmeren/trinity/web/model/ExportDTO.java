/*
 * Request body for one export: a uid that must pass both @NotNull and the project's @Uuid
 * constraint, four required Boolean switches, a required type string, and two optional sets of uid
 * strings. The constraints act only when a caller runs Jakarta Bean Validation on the object;
 * deserializing alone accepts any values. Unknown properties are ignored, and the XML root is
 * Export.
 */
package com.lanmeren.trinity.web.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanmeren.trinity.validation.constraints.Uuid;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonXmlRootElement(localName = "Export")
public class ExportDTO {

    @NotNull
    @Uuid
    private String uid;

    @NotNull
    private Boolean relationsJobDependency;

    /**
     * Carries no constraint, so it may be null or empty after validation passes; being a Set, it
     * keeps each uid from the input once even if it appears twice.
     */
    private Set<String> depJobUidSet;

    @NotNull
    private Boolean relationsJobStream;

    private Set<String> streamJobUidSet;

    @NotNull
    private Boolean isLastVersion;

    @NotNull
    private Boolean exportRelationJobs;

    @NotNull
    private String type;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Boolean getRelationsJobDependency() {
        return relationsJobDependency;
    }

    public void setRelationsJobDependency(Boolean relationsJobDependency) {
        this.relationsJobDependency = relationsJobDependency;
    }

    public Set<String> getDepJobUidSet() {
        return depJobUidSet;
    }

    public void setDepJobUidSet(Set<String> depJobUidSet) {
        this.depJobUidSet = depJobUidSet;
    }

    public Boolean getRelationsJobStream() {
        return relationsJobStream;
    }

    public void setRelationsJobStream(Boolean relationsJobStream) {
        this.relationsJobStream = relationsJobStream;
    }

    public Set<String> getStreamJobUidSet() {
        return streamJobUidSet;
    }

    public void setStreamJobUidSet(Set<String> streamJobUidSet) {
        this.streamJobUidSet = streamJobUidSet;
    }

    public Boolean getIsLastVersion() {
        return isLastVersion;
    }

    public void setIsLastVersion(Boolean isLastVersion) {
        this.isLastVersion = isLastVersion;
    }

    public Boolean getExportRelationJobs() {
        return exportRelationJobs;
    }

    public void setExportRelationJobs(Boolean exportRelationJobs) {
        this.exportRelationJobs = exportRelationJobs;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
