/*
 * Orders exported blueprint versions so that each origin version comes before the versions derived
 * from it. It requires every export to have a unique version id, indexes the exports by id in
 * input order, and adds an edge only when the origin is also exported. Jetty's TopologicalSort
 * then reorders the list.
 */
package com.daltetra.gh.core.services.utils;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.TopologicalSort;

public class BlueprintVersionsDependencySortHelper {

    /**
     * Orders the versions so that each one comes after the version it names as origin, when that
     * origin is in the list too; otherwise the input order is kept. A cycle of origins is refused.
     */
    public static List<BlueprintVersionExport> sortBlueprintVersionsWithOriginVersion(List<BlueprintVersionExport> blueprintVersionExports) {
        List<BlueprintVersionExport> sorted = new ArrayList<>();
        // A null list gives an empty result instead of an error.
        if (blueprintVersionExports == null) {
            return sorted;
        }
        Map<String, BlueprintVersionExport> byVersionId = new LinkedHashMap<>();
        for (BlueprintVersionExport export : blueprintVersionExports) {
            if (export == null || export.blueprintVersion == null || export.blueprintVersion.id == null || StringUtils.isBlank(export.blueprintVersion.id.versionId)) {
                throw new ValidationException("blueprintVersion.id.versionId is required in every exported version");
            }
            // put returns the earlier export when an id repeats, which is how duplicates are
            // caught.
            if (byVersionId.put(export.blueprintVersion.id.versionId, export) != null) {
                throw new ValidationException("Blueprint version exported twice: " + export.blueprintVersion.id.versionId);
            }
        }
        TopologicalSort<BlueprintVersionExport> sorter = new TopologicalSort<>();
        for (BlueprintVersionExport export : byVersionId.values()) {
            // An origin outside the export adds no edge. Example: given [v2, v3, v1], where v2 has
            // origin v1 and v3 has origin v0, only v2 depends on v1, so v1 is placed before v2.
            if (export.originVersionId != null && byVersionId.containsKey(export.originVersionId)) {
                sorter.addDependency(export, byVersionId.get(export.originVersionId));
            }
        }
        sorted.addAll(byVersionId.values());
        try {
            sorter.sort(sorted);
        } catch (IllegalStateException e) {
            throw new ValidationException("Cycle in the origin versions of the exported blueprint versions");
        }
        return sorted;
    }
}
