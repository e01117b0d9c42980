package com.daltetra.gh.core.services.utils;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.services.validation.errors.ValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BlueprintVersionsDependencySortHelper {

    /**
     * Orders the versions so that each one comes after the version it names as origin, when that
     * origin is in the list too; otherwise the input order is kept. A cycle of origins is refused.
     */
    public static List<BlueprintVersionExport> sortBlueprintVersionsWithOriginVersion(List<BlueprintVersionExport> blueprintVersionExports) {
        List<BlueprintVersionExport> sorted = new ArrayList<>();
        if (blueprintVersionExports == null) {
            return sorted;
        }
        Map<String, BlueprintVersionExport> byVersionId = new LinkedHashMap<>();
        for (BlueprintVersionExport export : blueprintVersionExports) {
            if (export == null || export.blueprintVersion == null || export.blueprintVersion.id == null || StringUtils.isBlank(export.blueprintVersion.id.versionId)) {
                throw new ValidationException("blueprintVersion.id.versionId is required in every exported version");
            }
            if (byVersionId.put(export.blueprintVersion.id.versionId, export) != null) {
                throw new ValidationException("Blueprint version exported twice: " + export.blueprintVersion.id.versionId);
            }
        }
        Set<String> done = new HashSet<>();
        for (String versionId : byVersionId.keySet()) {
            visit(versionId, byVersionId, done, new HashSet<>(), sorted);
        }
        return sorted;
    }

    private static void visit(String versionId, Map<String, BlueprintVersionExport> byVersionId, Set<String> done, Set<String> inProgress, List<BlueprintVersionExport> sorted) {
        if (done.contains(versionId)) {
            return;
        }
        if (!inProgress.add(versionId)) {
            throw new ValidationException("Cycle in the origin versions of blueprint version: " + versionId);
        }
        BlueprintVersionExport export = byVersionId.get(versionId);
        if (export.originVersionId != null && byVersionId.containsKey(export.originVersionId)) {
            visit(export.originVersionId, byVersionId, done, inProgress, sorted);
        }
        done.add(versionId);
        sorted.add(export);
    }
}
