package com.daltetra.gh.core.services.export;

import java.util.List;

/**
 * One exported line of an artifact: the kind of entry, its id, its label and its values.
 */
public class ArtifactExportRow {
    public final String type;
    public final String id;
    public final String label;
    public final List<String> values;

    /**
     * The fields are final, but values keeps the list it is given, not a copy.
     */
    public ArtifactExportRow(String type, String id, String label, List<String> values) {
        this.type = type;
        this.id = id;
        this.label = label;
        this.values = values;
    }
}
