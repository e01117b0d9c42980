package com.daltetra.gh.core.models.relationships;

import java.util.Objects;

/**
 * A reference from one artifact to another, carried by a field or an attachment of the source.
 */
public class ReferenceRelationship {
    public String artifactIdFrom;
    public String artifactIdTo;
    public RelationshipData relationshipData;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReferenceRelationship that = (ReferenceRelationship) o;
        // All three parts count, so the same pair of artifacts linked through two different
        // relationship data gives two distinct relationships.
        return Objects.equals(artifactIdFrom, that.artifactIdFrom) && Objects.equals(artifactIdTo, that.artifactIdTo)
                && Objects.equals(relationshipData, that.relationshipData);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts as equals, so sets and maps agree.
        return Objects.hash(artifactIdFrom, artifactIdTo, relationshipData);
    }
}
