package com.daltetra.gh.core.services.export.writers;

/**
 * What a writer's format holds, so that an export leaves out what its writer cannot show.
 */
public class ArtifactExportWriterConfiguration {
    public final boolean sectionHeaders;
    public final boolean attachments;
    public final boolean ids;
    public final boolean labels;
    public final boolean multipleValues;

    /**
     * Five positional booleans in field order; swapping two gives a valid but wrong configuration
     * with no error.
     */
    public ArtifactExportWriterConfiguration(boolean sectionHeaders, boolean attachments, boolean ids, boolean labels, boolean multipleValues) {
        this.sectionHeaders = sectionHeaders;
        this.attachments = attachments;
        this.ids = ids;
        this.labels = labels;
        this.multipleValues = multipleValues;
    }
}
