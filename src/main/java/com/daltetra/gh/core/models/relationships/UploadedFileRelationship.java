/*
 * Value object linking an artifact to an uploaded file through relationship data. Equality and
 * hash cover all three fields, so equal links collapse to one in a hash set.
 */
package com.daltetra.gh.core.models.relationships;

import java.util.Objects;

/**
 * A link from an artifact, through a field or an attachment, to an uploaded file.
 */
public class UploadedFileRelationship {
    public String artifactId;
    public String uploadedFileId;
    public RelationshipData relationshipData;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadedFileRelationship that = (UploadedFileRelationship) o;
        // Objects.equals lets any of the fields be null; two nulls count as equal.
        return Objects.equals(artifactId, that.artifactId) && Objects.equals(uploadedFileId, that.uploadedFileId)
                && Objects.equals(relationshipData, that.relationshipData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(artifactId, uploadedFileId, relationshipData);
    }
}
