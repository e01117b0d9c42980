/*
 * Spring component mapping each row to a BlueprintVersionTrace parsed through JsonColumnRowMapper
 * from the trace JSON column path.
 */
package com.daltetra.gh.core.storage.sql.blueprints;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionTrace;
import com.daltetra.gh.core.storage.sql.model.QBlueprintVersionTraces;
import com.daltetra.gh.core.storage.sql.utils.JsonColumnRowMapper;

import org.springframework.stereotype.Component;

@Component
public class BlueprintVersionTraceRowMapper extends JsonColumnRowMapper<BlueprintVersionTrace> {
    public BlueprintVersionTraceRowMapper() {
        // Only the column and the class differ between these JsonColumnRowMapper subclasses.
        super(QBlueprintVersionTraces.blueprintVersionTraces.blueprintVersionTraceJson, BlueprintVersionTrace.class);
    }
}
