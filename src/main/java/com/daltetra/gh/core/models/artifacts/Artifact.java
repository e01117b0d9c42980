package com.daltetra.gh.core.models.artifacts;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.commons.HasInfoRevisions;
import com.daltetra.gh.core.models.commons.InfoRevision;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * An item governed under a blueprint version; its field values are keyed by field id. Stored as
 * JSON in the artifacts table, where the id and the blueprint version id are read from the document.
 */
public class Artifact implements HasInfoRevisions {
    public String id;
    public BlueprintVersionId blueprintVersionId;
    @Nullable
    public String name;
    /**
     * Values may be of any JSON type. equals and hashCode compare them through the map.
     */
    public Map<String, Object> fields = new HashMap<>();
    @Nullable
    public InfoRevision creationRevision;
    @Nullable
    public InfoRevision lastModificationRevision;

    @Override
    public void setCreationRevision(@Nullable InfoRevision infoRevision) {
        this.creationRevision = infoRevision;
    }

    @Override
    public void setLastModificationRevision(@Nullable InfoRevision infoRevision) {
        this.lastModificationRevision = infoRevision;
    }

    /**
     * Every field counts, revisions included, so two reads of one artifact compare unequal once
     * its last-modification revision differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Artifact that = (Artifact) o;
        return Objects.equals(id, that.id) && Objects.equals(blueprintVersionId, that.blueprintVersionId)
                && Objects.equals(name, that.name) && Objects.equals(fields, that.fields)
                && Objects.equals(creationRevision, that.creationRevision)
                && Objects.equals(lastModificationRevision, that.lastModificationRevision);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. The hash moves when a field changes, so don't change an
        // artifact while it is a key in a hash set or map.
        return Objects.hash(id, blueprintVersionId, name, fields, creationRevision, lastModificationRevision);
    }
}
