/*
 * Reads, stores and deletes blueprints and their versions, and returns them in enriched form. A
 * version is addressed by a BlueprintVersionId, which pairs a blueprint id with a version id.
 */
package com.daltetra.gh.core.services.blueprints;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersion;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprint;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

public interface IBlueprintsDataService {

    EnrichedBlueprint getBlueprint(String blueprintId) throws IOException;

    /**
     * Returns null when the blueprint does not exist, for callers where absence is an expected
     * case.
     */
    @Nullable
    EnrichedBlueprint getBlueprintOrNull(String blueprintId) throws IOException;

    List<EnrichedBlueprint> listBlueprints() throws IOException;

    EnrichedBlueprint storeBlueprint(Blueprint blueprint, boolean creation) throws IOException;

    void deleteBlueprint(String blueprintId) throws IOException;

    EnrichedBlueprintVersion getBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    /**
     * Returns null for a version that is not stored, as when the analysis service checks a
     * proposed version.
     */
    @Nullable
    EnrichedBlueprintVersion getBlueprintVersionOrNull(BlueprintVersionId blueprintVersionId) throws IOException;

    List<EnrichedBlueprintVersion> listBlueprintVersions() throws IOException;

    List<EnrichedBlueprintVersion> listBlueprintVersionsByBlueprint(String blueprintId) throws IOException;

    /**
     * originVersionId is optional and may be null.
     */
    EnrichedBlueprintVersion createBlueprintVersion(BlueprintVersion blueprintVersion, @Nullable String originVersionId) throws IOException;

    EnrichedBlueprintVersion saveBlueprintVersion(BlueprintVersion blueprintVersion, boolean dangerZoneAccepted) throws IOException;

    EnrichedBlueprintVersion updateBlueprintVersionStatus(BlueprintVersionId blueprintVersionId, BlueprintVersionStatus blueprintVersionStatus) throws IOException;

    void deleteBlueprintVersion(BlueprintVersionId blueprintVersionId) throws IOException;

    /**
     * The analysis service reports this number as a warning whenever it is above zero.
     */
    long countBlueprintVersionExistingArtifacts(BlueprintVersionId blueprintVersionId) throws IOException;
}
