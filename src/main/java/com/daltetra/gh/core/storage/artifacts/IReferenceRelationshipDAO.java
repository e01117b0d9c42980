package com.daltetra.gh.core.storage.artifacts;

import com.daltetra.gh.core.models.relationships.ReferenceRelationship;

import java.io.IOException;
import java.util.List;

/**
 * References between artifacts, stored beside the artifacts; each write records its history and
 * updates the cache.
 */
public interface IReferenceRelationshipDAO {
    void create(List<ReferenceRelationship> relationships) throws IOException;

    void delete(List<ReferenceRelationship> relationships) throws IOException;
}
