/*
 * Spring component that turns result rows into ReferenceRelationship objects by handing
 * JsonColumnRowMapper one column path and the target class.
 */
package com.daltetra.gh.core.storage.sql.artifacts.relationships;

import com.daltetra.gh.core.models.relationships.ReferenceRelationship;
import com.daltetra.gh.core.storage.sql.model.QReferenceRelationships;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class ReferenceRelationshipsRowMapper extends JsonColumnRowMapper<ReferenceRelationship> {
    public ReferenceRelationshipsRowMapper() {
        // Queries used with this mapper must select this column.
        super(QReferenceRelationships.referenceRelationships.referenceRelationshipJson, ReferenceRelationship.class);
    }
}
