/*
 * Declares storage for Blueprint items keyed by String, with EnrichedBlueprint as third type
 * parameter, plus a table-locking call that can throw IOException.
 */
package com.daltetra.gh.core.storage.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.storage.IItemBasedDAO;

import java.io.IOException;

public interface IBlueprintDAO extends IItemBasedDAO<String, Blueprint, EnrichedBlueprint> {
  void lockBlueprintsTable() throws IOException;
}
