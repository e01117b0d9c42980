package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;

/**
 * Visits the details of a field relationship, parent being the value the relationship belongs to.
 */
public interface IFieldRelationshipDataDetailsVisitor {
    /**
     * Overloads, not one method: the declared type of the details at the call site picks which one
     * runs.
     */
    void visit(PlainFieldRelationshipDataDetails details, Object parent, String fieldId);

    void visit(ListFieldRelationshipDataDetails details, Object parent, String fieldId);
}
