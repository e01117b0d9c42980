package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;

/**
 * Visits relationship data; a field relationship hands its details to the same visitor first. A
 * visitor overrides only the kinds it looks at.
 */
public interface IRelationshipDataVisitor extends IFieldRelationshipDataDetailsVisitor {
    default void visit(AttachmentRelationshipData attachmentRelationshipData, Object value) {}

    default void visit(FieldRelationshipData fieldRelationshipData, Object value) {}
}
