package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.relationships.ListFieldRelationshipDataDetails;
import com.daltetra.gh.core.models.relationships.PlainFieldRelationshipDataDetails;

/**
 * Visits the details of a field relationship, parent being the value the relationship belongs to;
 * a visitor overrides only the kinds it looks at.
 */
public interface IFieldRelationshipDataDetailsVisitor {
    default void visit(PlainFieldRelationshipDataDetails details, Object parent, String fieldId) {}

    default void visit(ListFieldRelationshipDataDetails details, Object parent, String fieldId) {}
}
