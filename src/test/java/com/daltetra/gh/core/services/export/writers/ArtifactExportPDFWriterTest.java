/*
 * Tests that the PDF export writer shows text from several scripts with fonts able to display it.
 * Each test writes a section header, the given rows and a fixed attachment list, then loads the
 * resulting bytes with PDFBox. It checks the extracted text and the names of the fonts used on the
 * first page.
 */
package com.daltetra.gh.core.services.export.writers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.gh.core.services.export.ArtifactExportRow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * Needs the fonts of scripts/setup-fonts.sh under the install folder.
 */
class ArtifactExportPDFWriterTest {

    /**
     * Writes in a fixed order (header, each row, attachments) and reads the stream inside the try
     * block, so the bytes are taken before the writer is closed.
     */
    private static byte[] export(List<ArtifactExportRow> rows) throws IOException {
        try (ArtifactExportPDFWriter writer = new ArtifactExportPDFWriter()) {
            writer.writeSectionHeader("Artifacts", "Export");
            rows.forEach(writer::writeRow);
            writer.writeAttachments("Attachments", List.of("report.pdf", "notes.txt"));
            return writer.getStream().readAllBytes();
        }
    }

    /**
     * Builds a row of type "Field" whose id is the lowercased label, for example "Chinese list"
     * gives id "chinese list", holding every given value in order.
     */
    private static ArtifactExportRow row(String label, String... values) {
        return new ArtifactExportRow("Field", label.toLowerCase(), label, List.of(values));
    }

    /**
     * Lists only the fonts in the resources of page 0, so the tests assume the whole export fits
     * on one page.
     */
    private static List<String> fontNames(PDDocument document) throws IOException {
        List<String> names = new ArrayList<>();
        PDResources resources = document.getPage(0).getResources();
        for (COSName name : resources.getFontNames()) {
            names.add(resources.getFont(name).getName());
        }
        return names;
    }

    @Test
    void eachScriptIsWrittenInAFontThatHoldsIt() throws IOException {
        byte[] pdf = export(List.of(
                row("Latin", "Crème brûlée"),
                row("Korean", "안녕하세요 세계"),
                row("Chinese", "简体中文测试"),
                row("Japanese", "ひらがなとカタカナ"),
                row("Arabic", "مرحبا بالعالم"),
                row("Hebrew", "שלום עולם"),
                row("Chinese list", "简体", "中文"),
                row("Lines", "first line", "second\nline")));
        try (PDDocument document = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(document);
            // U+FFFD in the extracted text would mean some value was shown in no suitable font.
            assertFalse(text.contains("\uFFFD"), text);
            // The "Lines" row has two values, and the test expects the first to be shown as a
            // bullet item ("• first line").
            for (String s : List.of("Crème brûlée", "안녕하세요", "简体中文测试", "ひらがなとカタカナ", "• first line", "report.pdf", "notes.txt")) {
                assertTrue(text.contains(s), s + " in " + text);
            }
            List<String> fonts = fontNames(document);
            // Fonts embedded as subsets carry a six-letter tag and "+" before their name, so the
            // match is on the part after "+".
            for (String font : List.of("NotoSans-Bold", "NotoSans-Regular", "NanumGothic", "Amiri-Regular", "FreeSerif")) {
                assertTrue(fonts.stream().anyMatch(f -> f.endsWith("+" + font)), font + " in " + fonts);
            }
        }
    }

    @Test
    void textThatNoFontHoldsWhollyBecomesTheReplacementCharacter() throws IOException {
        // Hebrew and Korean in one value: no font holds both.
        try (PDDocument document = PDDocument.load(export(List.of(row("Mixed", "שלום 안녕"))))) {
            String text = new PDFTextStripper().getText(document);
            // The mixed value must become exactly one U+FFFD, not one per unsupported glyph, and
            // the header and attachment names add none.
            assertEquals(1, text.chars().filter(c -> c == '\uFFFD').count(), text);
            assertFalse(text.contains("안녕"), text);
        }
    }
}
