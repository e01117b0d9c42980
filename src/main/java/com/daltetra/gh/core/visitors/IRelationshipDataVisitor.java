package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.AttachmentRelationshipData;
import com.daltetra.gh.core.models.relationships.FieldRelationshipData;

/**
 * Visits relationship data; a field relationship hands its details to the same visitor first.
 */
public interface IRelationshipDataVisitor extends IFieldRelationshipDataDetailsVisitor {
    /**
     * As with the details overloads, the declared type of the argument, not its runtime class,
     * picks the overload.
     */
    void visit(AttachmentRelationshipData attachmentRelationshipData, Object value);

    void visit(FieldRelationshipData fieldRelationshipData, Object value);
}
