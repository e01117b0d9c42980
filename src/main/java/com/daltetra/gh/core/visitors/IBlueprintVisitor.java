/*
 * Callback for code that walks a Blueprint, receiving it through visit.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.blueprints.Blueprint;

public interface IBlueprintVisitor {
    void visit(Blueprint blueprint);
}
