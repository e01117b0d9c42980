package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;

/**
 * Visits the details of a field relationship; parent is the value the relationship belongs to.
 */
public interface IFieldRelationshipDataDetailsVisitor {
    default void visit(PlainFieldRelationshipDataDetails details, Object parent, String fieldId) {}

    default void visit(ListFieldRelationshipDataDetails details, Object parent, String fieldId) {}
}
