/*
 * Builds a single-table PDF of exported artifacts in memory. The constructor creates an A4
 * document, loads regular and bold font families into it and sets up a boxable table; the write
 * methods append rows, and getStream draws the table and serializes the document. Every piece of
 * cell text goes through resolveText, which uses ICU4J to reorder right-to-left lines and shape
 * Arabic, then picks the first font in a fixed priority list that can encode the whole string.
 * Rows use four columns whose widths are percentages of the table width. Callers write headers and
 * rows, call getStream, and then close.
 */
package com.daltetra.gh.core.services.export.writers;

import be.quodlibet.boxable.BaseTable;
import be.quodlibet.boxable.Cell;
import be.quodlibet.boxable.HorizontalAlignment;
import be.quodlibet.boxable.Row;
import be.quodlibet.boxable.VerticalAlignment;
import be.quodlibet.boxable.line.LineStyle;

import com.daltetra.dip.DKUApp;
import com.daltetra.gh.core.services.export.ArtifactExportRow;
import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.ArabicShapingException;
import com.ibm.icu.text.Bidi;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

/**
 * Export artifacts as tabular PDF file
 */
public class ArtifactExportPDFWriter implements IArtifactExportWriter {
    private static final ArtifactExportWriterConfiguration ARTIFACT_PDF_CONFIG = new ArtifactExportWriterConfiguration(true, true, true, true, true);

    private static final String FONT_REGULAR_RESOURCE = "noto/Noto_Sans/NotoSans-Regular.ttf";
    private static final String FONT_BOLD_RESOURCE = "noto/Noto_Sans/NotoSans-Bold.ttf";
    private static final String FONT_CJK_KR_REGULAR_RESOURCE = "nanumgothic/NanumGothic-Regular.ttf";
    private static final String FONT_CJK_KR_BOLD_RESOURCE = "nanumgothic/NanumGothic-Bold.ttf";
    private static final String FONT_CJK_SC_REGULAR_RESOURCE = "noto/Noto_Sans_SC/NotoSansSC-Regular.ttf";
    private static final String FONT_CJK_SC_BOLD_RESOURCE = "noto/Noto_Sans_SC/NotoSansSC-Bold.ttf";
    private static final String FONT_CJK_JP_REGULAR_RESOURCE = "noto/Noto_Serif_JP/NotoSerifJP-Regular.ttf";
    private static final String FONT_CJK_JP_BOLD_RESOURCE = "noto/Noto_Serif_JP/NotoSerifJP-Bold.ttf";
    private static final String FONT_ARABIC_REGULAR_RESOURCE = "noto/Noto_Naskh_Arabic/NotoNaskhArabic-Regular.ttf";
    private static final String FONT_ARABIC_BOLD_RESOURCE = "noto/Noto_Naskh_Arabic/NotoNaskhArabic-Bold.ttf";
    private static final String FONT_HEBREW_REGULAR_RESOURCE = "noto/Noto_Serif_Hebrew/NotoSerifHebrew-Regular.ttf";
    private static final String FONT_HEBREW_BOLD_RESOURCE = "noto/Noto_Serif_Hebrew/NotoSerifHebrew-Bold.ttf";
    /**
     * A white line of zero width, used to hide cell borders.
     */
    private static final LineStyle INVISIBLE_STYLE = new LineStyle(Color.WHITE, 0F);
    private static final float FONT_SIZE = 8.0f;
    /**
     * Percent widths for the Type, ID, Label and Value columns, in that order; they sum to 100, so
     * each row fills the full table width.
     */
    private static final float[] COLUMN_WIDTH = new float[]{15F, 15F, 15F, 55F};
    private static final String UNICODE_FALLBACK_CHARACTER = "\uFFFD"; // Unicode replacement character
    /**
     * Line separator inside cell text: sanitize turns newlines into it, multi-value cells are
     * joined with it, and prepareTextForPdfRendering splits on it so each line is reordered on its
     * own.
     */
    private static final String PDF_LINE_BREAK = "<br />";
    /**
     * The paragraph direction is taken from the first strong character, defaulting to
     * left-to-right when there is none.
     */
    private static final byte BIDI_DEFAULT_PARAGRAPH_LEVEL = Bidi.LEVEL_DEFAULT_LTR;
    /**
     * Mirrors paired characters such as brackets in right-to-left runs, and strips bidi control
     * marks from the output.
     */
    private static final int BIDI_WRITE_OPTIONS = Bidi.DO_MIRRORING | Bidi.REMOVE_BIDI_CONTROLS;
    /**
     * Shaping runs on text that is still in logical order, so it must happen before Bidi
     * reordering.
     */
    private static final int ARABIC_SHAPING_OPTIONS = ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL;

    /**
     * Owns every loaded font and the drawn page; close releases it.
     */
    private final PDDocument document = new PDDocument();
    private final BaseTable table;
    private final List<PDFont> regularFonts;
    private final List<PDFont> boldFonts;
    private final PDFont defaultRegularFont;
    private final PDFont defaultBoldFont;

    /**
     * With A4 at about 595 by 842 points and a 15-point margin, the table starts about 827 points
     * up and is about 565 points wide. All twelve fonts are loaded here, so a single missing
     * resource makes construction fail with IOException.
     */
    public ArtifactExportPDFWriter() throws IOException {
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        float margin = 15F;
        float yStart = page.getMediaBox().getHeight() - margin;
        float tableWidth = page.getMediaBox().getWidth() - 2 * margin;
        float bottomMargin = 0F;
        defaultRegularFont = loadFont(FONT_REGULAR_RESOURCE);
        defaultBoldFont = loadFont(FONT_BOLD_RESOURCE);
        // Order is priority: resolveText takes the first font that can encode the text, so Noto
        // Sans wins whenever it covers every character. Korean, Simplified Chinese, Japanese,
        // Arabic and Hebrew fonts are tried after it in that order.
        regularFonts = Arrays.asList(
            defaultRegularFont,
            loadFont(FONT_CJK_KR_REGULAR_RESOURCE),
            loadFont(FONT_CJK_SC_REGULAR_RESOURCE),
            loadFont(FONT_CJK_JP_REGULAR_RESOURCE),
            loadFont(FONT_ARABIC_REGULAR_RESOURCE),
            loadFont(FONT_HEBREW_REGULAR_RESOURCE)
        );
        boldFonts = Arrays.asList(
            defaultBoldFont,
            loadFont(FONT_CJK_KR_BOLD_RESOURCE),
            loadFont(FONT_CJK_SC_BOLD_RESOURCE),
            loadFont(FONT_CJK_JP_BOLD_RESOURCE),
            loadFont(FONT_ARABIC_BOLD_RESOURCE),
            loadFont(FONT_HEBREW_BOLD_RESOURCE)
        );
        table = new BaseTable(yStart, yStart, bottomMargin, tableWidth, margin, document, page, true, true);
    }

    @Override
    public ArtifactExportWriterConfiguration getConfig() {
        return ARTIFACT_PDF_CONFIG;
    }

    @Override
    public void writeSectionHeader(String title, String subtitle) {
        // A row with no cells, acting as vertical spacing before each section.
        table.createRow(10F);
        List<String> headers = Arrays.asList("Type", "ID", "Label", "Value");
        try {
            ResolvedText resolvedTitle = resolveText(title, true);
            ResolvedText resolvedSubtitle = resolveText(subtitle, false);
            // Example: a title measuring 12,000 glyph units becomes 12 × 2 + 3 = 27, so the title
            // takes 27% of the row and the subtitle 73%.
            float titleWidth = getStringWidthInPixels(resolvedTitle);
            // With no subtitle the title always spans the whole row. With a subtitle its share is
            // capped at 50%.
            if (titleWidth > 100F || StringUtils.isEmpty(subtitle)) {
                titleWidth = 100f;
            }
            if (titleWidth > 50F && StringUtils.isNotEmpty(subtitle)) {
                titleWidth = 50f;
            }
            Row<PDPage> titleRow = table.createRow(15F);
            Cell<PDPage> titleCell = titleRow.createCell(titleWidth, resolvedTitle.text);
            Cell<PDPage> subtitleCell = titleRow.createCell(100F - titleWidth, resolvedSubtitle.text);
            styleTitleRow(titleCell, subtitleCell, resolvedTitle, resolvedSubtitle);
        } catch (IOException e) {
            // The overridden method declares no checked exceptions, so the font measurement
            // failure is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        Row<PDPage> headerRow = table.createRow(15F);
        for (int i = 0; i < headers.size(); i++) {
            String header = headers.get(i);
            ResolvedText resolvedHeader = resolveText(header, false);
            Cell<PDPage> cell = headerRow.createCell(COLUMN_WIDTH[i], resolvedHeader.text);
            styleHeaderCell(cell, resolvedHeader);
        }
    }

    @Override
    public void writeAttachments(String attachmentType, List<String> attachmentValues) {
        Row<PDPage> pdRow = table.createRow(10F);
        // Unlike writeRow, attachment values get no bullet prefix. The ID and Label columns are
        // left as empty cells so the values still line up under the Value header.
        String sanitizedValue = attachmentValues.stream().map(ArtifactExportPDFWriter::sanitize)
                .collect(Collectors.joining(PDF_LINE_BREAK));
        attachmentType = sanitize(attachmentType);
        ResolvedText resolvedAttachmentType = resolveText(attachmentType, false);
        ResolvedText resolvedValue = resolveText(sanitizedValue, false);
        ResolvedText resolvedEmpty = resolveText("", false);
        Cell<PDPage> typeCell = pdRow.createCell(COLUMN_WIDTH[0], resolvedAttachmentType.text);
        Cell<PDPage> emptyCell1 = pdRow.createCell(COLUMN_WIDTH[1], resolvedEmpty.text);
        Cell<PDPage> emptyCell2 = pdRow.createCell(COLUMN_WIDTH[2], resolvedEmpty.text);
        Cell<PDPage> valuesCell = pdRow.createCell(COLUMN_WIDTH[3], resolvedValue.text);
        styleBodyCell(typeCell, resolvedAttachmentType);
        styleBodyCell(emptyCell1, resolvedEmpty);
        styleBodyCell(emptyCell2, resolvedEmpty);
        styleBodyCell(valuesCell, resolvedValue);
    }

    @Override
    public void writeRow(ArtifactExportRow exportRow) {
        Row<PDPage> pdRow = table.createRow(10F);
        String type = sanitize(exportRow.type);
        String id = sanitize(exportRow.id);
        String label = sanitize(exportRow.label);
        ResolvedText resolvedType = resolveText(type, false);
        ResolvedText resolvedId = resolveText(id, false);
        ResolvedText resolvedLabel = resolveText(label, false);
        Cell<PDPage> typeCell = pdRow.createCell(COLUMN_WIDTH[0], resolvedType.text);
        Cell<PDPage> idCell = pdRow.createCell(COLUMN_WIDTH[1], resolvedId.text);
        Cell<PDPage> labelCell = pdRow.createCell(COLUMN_WIDTH[2], resolvedLabel.text);
        // A bullet is added only when there are two or more values. A single value is shown bare,
        // and an empty list gives an empty cell.
        String sanitizedValue = exportRow.values.stream().map(val -> {
            String prefix = exportRow.values.size() > 1 ? "• ": "";
            return prefix + sanitize(val);
        }).collect(Collectors.joining(PDF_LINE_BREAK));
        ResolvedText resolvedValue = resolveText(sanitizedValue, false);
        Cell<PDPage> valuesCell = pdRow.createCell(COLUMN_WIDTH[3], resolvedValue.text);
        styleBodyCell(typeCell, resolvedType);
        styleBodyCell(idCell, resolvedId);
        styleBodyCell(labelCell, resolvedLabel);
        styleBodyCell(valuesCell, resolvedValue);
    }

    @Override
    public InputStream getStream() {
        try {
            // The table is drawn only here, so all rows must be written first. The whole PDF is
            // buffered in memory before being returned as a stream.
            table.draw();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            document.save(outputStream);
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        document.close();
    }

    private static String sanitize(String value) {
        // Null and empty both become "". The \r\n alternative is tried first, so a Windows line
        // ending yields one break rather than leaving a stray \r; a lone \r is kept.
        return StringUtils.defaultIfEmpty(value, "").replaceAll("(\r\n|\n)", PDF_LINE_BREAK);
    }

    private void styleTitleRow(Cell<PDPage> titleCell, Cell<PDPage> subtitleCell,
                               ResolvedText title, ResolvedText subtitle) {
        titleCell.setAlign(HorizontalAlignment.LEFT);
        titleCell.setValign(VerticalAlignment.MIDDLE);
        titleCell.setFontSize(12F);
        titleCell.setFont(title.font);
        titleCell.setTextColor(Color.BLACK);
        titleCell.setFillColor(Color.WHITE);
        titleCell.setBorderStyle(INVISIBLE_STYLE);
        titleCell.setBottomBorderStyle(new LineStyle(Color.BLACK, 1F));
        titleCell.setLineSpacing(2.1F);
        // copyCellStyle also copies the title's font, so the subtitle font and bottom border are
        // set again after the copy.
        subtitleCell.copyCellStyle(titleCell);
        subtitleCell.setBottomBorderStyle(new LineStyle(Color.BLACK, 1F));
        subtitleCell.setFont(subtitle.font);
        subtitleCell.setAlign(HorizontalAlignment.LEFT);
    }

    private void styleHeaderCell(Cell<PDPage> cell, ResolvedText text) {
        cell.setAlign(HorizontalAlignment.LEFT);
        cell.setValign(VerticalAlignment.MIDDLE);
        cell.setBorderStyle(INVISIBLE_STYLE);
        cell.setFont(text.font);
        cell.setFontSize(FONT_SIZE);
        cell.setTextColor(Color.BLACK);
        // The Color(int) constructor reads only the RGB bits, so the zero top byte does not make
        // this fill transparent.
        cell.setFillColor(new Color(0x00F6F6F6));
    }

    private void styleBodyCell(Cell<PDPage> cell, ResolvedText text) {
        cell.setAlign(HorizontalAlignment.LEFT);
        cell.setValign(VerticalAlignment.MIDDLE);
        cell.setFontSize(FONT_SIZE);
        cell.setFont(text.font);
        cell.setFillColor(Color.WHITE);
        cell.setTextColor(Color.BLACK);
        // Only the top and bottom borders are drawn, in light gray, so body rows are separated by
        // horizontal rules only.
        cell.setLeftBorderStyle(INVISIBLE_STYLE);
        cell.setRightBorderStyle(INVISIBLE_STYLE);
        cell.setTopBorderStyle(new LineStyle(new Color(0x00DFDFDF), 1F));
        cell.setBottomBorderStyle(new LineStyle(new Color(0x00DFDFDF), 1F));
        cell.setLineSpacing(2.1F);
    }

    private float getStringWidthInPixels(ResolvedText resolvedText) throws IOException {
        // PDFBox widths are in thousandths of a unit of font size. Scaling by 2 and adding 3
        // produces the percentage used as the title column width.
        float stringWidthInPoints = resolvedText.font.getStringWidth(resolvedText.text);
        return (stringWidthInPoints / 1000F) * 2F + 3F;
    }

    private PDType0Font loadFont(String resourcePath) throws IOException {
        File fontFile = DKUApp.getResourceFile("govern", "fonts", resourcePath);
        if (!fontFile.exists()) {
            throw new IOException("Missing font resource: " + fontFile.getAbsolutePath());
        }
        // Subsets of the font are embedded in this document. The file stream is closed once
        // loading returns.
        try (InputStream fontStream = new FileInputStream(fontFile)) {
            return PDType0Font.load(document, fontStream, true);
        }
    }

    private ResolvedText resolveText(String text, boolean bold) {
        // The text is prepared before fonts are tried, so encoding is checked against the
        // reordered, shaped form that will actually be drawn.
        final String nonNullText = StringUtils.defaultString(text);
        final PreparedText preparedText = prepareTextForPdfRendering(nonNullText);
        final List<PDFont> fonts = bold ? boldFonts : regularFonts;
        // Each font must encode the whole string. A cell mixing scripts that no single font in the
        // list covers gets no partial rendering.
        for (PDFont font : fonts) {
            if (canEncode(font, preparedText.text)) {
                return new ResolvedText(font, preparedText.text);
            }
        }
        PDFont defaultFont = bold ? defaultBoldFont : defaultRegularFont;
        // The entire cell text is replaced by one replacement character in the default font.
        return new ResolvedText(defaultFont, UNICODE_FALLBACK_CHARACTER);
    }

    /**
     * Convert logical text to visual text before passing to PDFBox,
     * using ICU4J to perform BiDi reordering and Arabic shaping.
     */
    private PreparedText prepareTextForPdfRendering(String text) {
        if (StringUtils.isEmpty(text)) {
            return new PreparedText(text);
        }
        // Empty tokens are preserved, so consecutive separators keep blank lines and the line
        // count survives rejoining.
        String[] logicalLines = StringUtils.splitByWholeSeparatorPreserveAllTokens(text, PDF_LINE_BREAK);
        boolean hasAnyRtl = false;
        List<String> visualLines = new ArrayList<>(logicalLines.length);
        for (String line : logicalLines) {
            LineAnalysis lineAnalysis = analyzeLine(line);
            if (!lineAnalysis.hasRtl) {
                visualLines.add(line);
            } else {
                hasAnyRtl = true;
                // Hebrew and other non-Arabic right-to-left lines are reordered without shaping.
                String shapedLine = lineAnalysis.hasArabic ? shapeArabic(line) : line;
                Bidi bidi = new Bidi();
                bidi.setPara(shapedLine, BIDI_DEFAULT_PARAGRAPH_LEVEL, null);
                visualLines.add(bidi.writeReordered(BIDI_WRITE_OPTIONS));
            }
        }
        // Returns the input unchanged when nothing needed reordering, rather than a rejoined copy.
        if (!hasAnyRtl) {
            return new PreparedText(text);
        }
        return new PreparedText(String.join(PDF_LINE_BREAK, visualLines));
    }

    private String shapeArabic(String text) {
        try {
            return new ArabicShaping(ARABIC_SHAPING_OPTIONS).shape(text);
        } catch (ArabicShapingException e) {
            // On shaping failure the line is still reordered, just with unshaped letters.
            return text;
        }
    }

    private LineAnalysis analyzeLine(String text) {
        boolean hasRtl = false;
        boolean hasArabic = false;
        // Steps by code point rather than by char, so surrogate pairs are read as one character.
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            byte directionality = Character.getDirectionality(codePoint);
            if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                hasRtl = true;
            }
            Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
            if (block == Character.UnicodeBlock.ARABIC
                    || block == Character.UnicodeBlock.ARABIC_SUPPLEMENT
                    || block == Character.UnicodeBlock.ARABIC_EXTENDED_A
                    || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
                    || block == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B) {
                hasArabic = true;
            }
            // Both flags are final once set, so scanning stops early.
            if (hasRtl && hasArabic) {
                break;
            }
            i += Character.charCount(codePoint);
        }
        return new LineAnalysis(hasRtl, hasArabic);
    }

    private boolean canEncode(PDFont font, String text) {
        if (StringUtils.isEmpty(text)) {
            return true;
        }
        try {
            // Measuring is used as a probe: any failure to measure is taken to mean the font lacks
            // a glyph for some character.
            font.getStringWidth(text);
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    /**
     * Pairs the chosen font with the text to draw, which may be the replacement character rather
     * than the input.
     */
    private static class ResolvedText {
        private final PDFont font;
        private final String text;

        private ResolvedText(PDFont font, String text) {
            this.font = font;
            this.text = text;
        }
    }

    private static class PreparedText {
        private final String text;

        private PreparedText(String text) {
            this.text = text;
        }
    }

    private static class LineAnalysis {
        private final boolean hasRtl;
        private final boolean hasArabic;

        private LineAnalysis(boolean hasRtl, boolean hasArabic) {
            this.hasRtl = hasRtl;
            this.hasArabic = hasArabic;
        }
    }
}
