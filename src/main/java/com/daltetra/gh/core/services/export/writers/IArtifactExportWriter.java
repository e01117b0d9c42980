package com.daltetra.gh.core.services.export.writers;

import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.io.Closeable;
import java.io.InputStream;
import java.util.List;

/**
 * Writes exported artifacts, section by section, into one file that getStream hands out.
 */
public interface IArtifactExportWriter extends Closeable {
    /**
     * Read before writing, so that headers, attachments and other content the format cannot hold
     * are left out.
     */
    ArtifactExportWriterConfiguration getConfig();

    void writeSectionHeader(String title, String subtitle);

    void writeAttachments(String attachmentType, List<String> attachmentValues);

    void writeRow(ArtifactExportRow exportRow);

    InputStream getStream();
}
