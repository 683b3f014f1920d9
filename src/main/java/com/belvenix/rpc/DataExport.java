/*
 * Turns an iterator of record Maps into csv, xml, json or an xlsx workbook and writes it to one
 * output stream, optionally duplicated onto a second. getDataExport checks the format and wraps
 * the caller's settings Map; exportResultSet resolves the field list and the matching titles once,
 * then hands off to one writer per format. csv, xml and json go through a UTF-8 Writer, while
 * ooxml builds the whole workbook in memory and writes it in one go at the end. Small helpers read
 * the settings on demand, and formatValue gives dates the same text form in every text output.
 */
package com.belvenix.rpc;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the records of an export (RPCManager's export branch) as csv, xml, json or ooxml (xlsx).
 * The settings are the ones RPCManager collects: exportAs, exportFields, exportOtherFields (field
 * name to title), exportDelimiter, exportHeader, exportFooter, exportHeaderless, lineBreakStyle,
 * exportDatesAsFormattedString and dataSource.
 * <p>ooxml also applies the formatting settings. Colours are CSS "#RRGGBB"; a data cell takes its row's
 * exportRowBGColors entry, else exportAlternateRowBGColor (2nd, 4th... row), else its exportColumnBGColors
 * entry, else exportDefaultBGColor. Lists (a String is split at commas) follow exportFields except
 * exportRowBGColors (by data row): exportFieldPixelWidths (times exportWidthScale), exportAlignments
 * (left, center, right). exportHeaderSpans: [{"title": t, "fields": [names]}], merged in a row above the
 * titles; exportHeaderHeight in pixels. exportCurrencySymbol $ formats currency fields "$"#,##0.00;
 * exportRawValues drops number and date formats (dates show as serial numbers). formulaFields: {field:
 * formula}; formulaRemap: {token: field}, the token becoming that field's cell in the row ("N" -> "B3").
 */
public class DataExport {

    private static Logger log = new Logger(DataExport.class.getName());

    private Map settings;
    /**
     * Lowercase and one of csv, xml, json or ooxml when built by getDataExport; the protected
     * constructor itself does not check it.
     */
    private String format;

    protected DataExport(String format, Map settings) {
        this.format = format;
        this.settings = settings;
    }

    public static DataExport getDataExport(Map settings, DSRequest dsRequest) throws Exception {
        String format = (String) settings.get("exportAs");
        // A missing or empty exportAs falls back to csv, and lowercasing makes the check
        // case-insensitive, so "OOXML" is accepted as "ooxml".
        if (format == null || format.length() == 0) format = "csv";
        format = format.toLowerCase();
        // Any other format throws here, before anything has been written.
        if (!format.equals("csv") && !format.equals("xml") && !format.equals("json") && !format.equals("ooxml")) {
            throw new Exception("Unsupported export format: " + format);
        }
        return new DataExport(format, settings);
    }

    public static String getMimeTypeForFormat(String format) {
        if ("xml".equals(format)) return "text/xml";
        if ("json".equals(format)) return "application/json";
        if ("ooxml".equals(format)) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        // Null and unknown formats both map to text/csv.
        return "text/csv";
    }

    /**
     * Writes the records to fileStream and, when given, to clientStream as well. Both are flushed,
     * neither closed.
     */
    public void exportResultSet(Iterator records, Map fieldMap, OutputStream fileStream, OutputStream clientStream,
                                DSResponse dsResponse) throws Exception {
        // With a client stream, every byte goes to the file stream first and then to the client
        // stream.
        OutputStream out = clientStream == null ? fileStream : tee(fileStream, clientStream);

        List fields = (List) settings.get("exportFields");
        // Without exportFields, every key of fieldMap is exported, in that map's iteration order.
        if (fields == null || fields.isEmpty()) fields = new ArrayList(fieldMap.keySet());
        Map titles = (Map) settings.get("exportOtherFields");
        // titles stays parallel to fields by index; a field with no exportOtherFields entry keeps
        // its name, e.g. fields [id, name] with {name: "Full Name"} give titles [id, Full Name].
        List fieldTitles = new ArrayList();
        for (int i = 0; i < fields.size(); i++) {
            Object title = titles == null ? null : titles.get(fields.get(i));
            fieldTitles.add(title == null ? fields.get(i) : title);
        }

        log.debug("Exporting as " + format + " fields " + fields);
        if (format.equals("ooxml")) exportXLSX(records, fields, fieldTitles, out);
        else {
            // The Writer is flushed but never closed, since closing it would also close the
            // caller's stream.
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            if (format.equals("xml")) exportXML(records, fields, fieldTitles, writer);
            else if (format.equals("json")) exportJSON(records, fields, fieldTitles, writer);
            else exportCSV(records, fields, fieldTitles, writer);
            writer.flush();
        }
        out.flush();
    }

    private void exportCSV(Iterator records, List fields, List titles, Writer out) throws IOException {
        String delimiter = string("exportDelimiter");
        // A missing or empty exportDelimiter becomes a comma.
        if (delimiter == null || delimiter.length() == 0) delimiter = ",";
        String lineBreak = lineBreak();
        String header = string("exportHeader");
        String footer = string("exportFooter");

        // Header and footer are written as given, unquoted, each followed by the chosen line
        // break.
        if (header != null) out.write(header + lineBreak);
        if (!DataTools.getBoolean(settings, "exportHeaderless")) writeCSVLine(titles, delimiter, lineBreak, out);
        while (records.hasNext()) {
            Map record = (Map) records.next();
            List values = new ArrayList();
            // Values follow the field order; a key missing from the record becomes an empty quoted
            // value.
            for (int i = 0; i < fields.size(); i++) values.add(formatValue(record.get(fields.get(i))));
            writeCSVLine(values, delimiter, lineBreak, out);
        }
        if (footer != null) out.write(footer + lineBreak);
    }

    private void writeCSVLine(List values, String delimiter, String lineBreak, Writer out) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.write(delimiter);
            Object value = values.get(i);
            // Every value is quoted and inner quotes are doubled: a"b becomes "a""b", and null
            // becomes "".
            out.write('"' + (value == null ? "" : value.toString().replace("\"", "\"\"")) + '"');
        }
        out.write(lineBreak);
    }

    private void exportXML(Iterator records, List fields, List titles, Writer out) throws IOException {
        DataSource ds = (DataSource) settings.get("dataSource");
        // Each record element is named after the DataSource ID, or "Record" when there is no
        // DataSource.
        String recordTag = ds != null ? ds.getID() : "Record";
        String lineBreak = lineBreak();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + lineBreak + "<List>" + lineBreak);
        while (records.hasNext()) {
            Map record = (Map) records.next();
            out.write("<" + recordTag + ">" + lineBreak);
            for (int i = 0; i < fields.size(); i++) {
                Object value = formatValue(record.get(fields.get(i)));
                // A null value leaves its element out entirely rather than writing an empty one.
                if (value == null) continue;
                // Element names are the titles, not the field names, and only the text content is
                // escaped.
                out.write("    <" + titles.get(i) + ">" + StringEscapeUtils.escapeXml(value.toString())
                          + "</" + titles.get(i) + ">" + lineBreak);
            }
            out.write("</" + recordTag + ">" + lineBreak);
        }
        out.write("</List>" + lineBreak);
    }

    private void exportJSON(Iterator records, List fields, List titles, Writer out) throws Exception {
        // All rows are collected in memory before any JSON is written.
        List rows = new ArrayList();
        while (records.hasNext()) {
            Map record = (Map) records.next();
            Map row = new LinkedHashMap();
            // Keys are titles in field order; values go in raw, without formatValue, so dates
            // reach the translator as Date objects and are written as XML Schema dates.
            for (int i = 0; i < fields.size(); i++) row.put(titles.get(i), record.get(fields.get(i)));
            rows.add(row);
        }
        JSTranslater jsTrans = JSTranslater.instance();
        jsTrans.strictJSONMode();
        jsTrans.setWriteXMLSchemaDate(true);
        jsTrans.toJS(rows, out);
    }

    private void exportXLSX(Iterator records, List fields, List titles, OutputStream out) throws IOException {
        boolean datesAsStrings = DataTools.getBoolean(settings, "exportDatesAsFormattedString");
        boolean rawValues = DataTools.getBoolean(settings, "exportRawValues");
        XSSFWorkbook workbook = new XSSFWorkbook();
        try {
            Sheet sheet = workbook.createSheet("Sheet1");
            DataFormat dataFormat = workbook.createDataFormat();
            // Registered once per workbook; the returned indexes are reused by every cached style.
            short dateFormat = dataFormat.getFormat("yyyy-mm-dd");
            short timeFormat = dataFormat.getFormat("hh:mm:ss");
            short datetimeFormat = dataFormat.getFormat("yyyy-mm-dd hh:mm:ss");
            String symbol = string("exportCurrencySymbol");
            // -1 means no currency format, which turns off currency styling in every column; it
            // applies when exportCurrencySymbol is absent or raw values are asked for.
            short currencyFormat = symbol == null || rawValues ? -1 : dataFormat.getFormat("\"" + symbol + "\"#,##0.00");

            // per exported field: width, background, alignment, currency
            List widths = DataTools.splitIfString(settings.get("exportFieldPixelWidths"));
            Double scale = number(settings.get("exportWidthScale"));
            List columnColors = DataTools.splitIfString(settings.get("exportColumnBGColors"));
            List alignments = DataTools.splitIfString(settings.get("exportAlignments"));
            DataSource ds = (DataSource) settings.get("dataSource");
            XSSFColor[] columnColor = new XSSFColor[fields.size()];
            HorizontalAlignment[] alignment = new HorizontalAlignment[fields.size()];
            boolean[] currency = new boolean[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                Double pixels = number(at(widths, i));
                if (pixels != null) {
                    // Converts pixels to Excel width units, 256 per character at 7 pixels each:
                    // 140 px at scale 1 gives round(140*256/7) = 5120. The cap, 255*256 = 65280,
                    // is the largest width POI accepts.
                    long width = Math.round(pixels * (scale == null ? 1 : scale) * 256 / 7);
                    sheet.setColumnWidth(i, (int) Math.min(width, 255 * 256));
                }
                columnColor[i] = color(at(columnColors, i));
                Object align = at(alignments, i);
                // Matching is case-sensitive; any other value leaves the column's alignment unset.
                alignment[i] = "left".equals(align) ? HorizontalAlignment.LEFT : "center".equals(align)
                        ? HorizontalAlignment.CENTER : "right".equals(align) ? HorizontalAlignment.RIGHT : null;
                // Currency comes from the DataSource field type, so without a DataSource no column
                // is currency.
                DSField field = ds == null ? null : ds.getField(String.valueOf(fields.get(i)));
                String type = field == null ? null : field.getType();
                currency[i] = currencyFormat >= 0 && ("currency".equals(type) || "localeCurrency".equals(type));
            }
            XSSFColor defaultColor = color(settings.get("exportDefaultBGColor"));
            XSSFColor alternateColor = color(settings.get("exportAlternateRowBGColor"));
            List rowColors = DataTools.splitIfString(settings.get("exportRowBGColors"));
            // Each formula setting is used only when it is a Map; any other value is ignored.
            Map formulas = settings.get("formulaFields") instanceof Map ? (Map) settings.get("formulaFields") : null;
            Map remap = settings.get("formulaRemap") instanceof Map ? (Map) settings.get("formulaRemap") : null;
            // Styles are reused by their key from dataStyle, so cells with equal settings share
            // one style instead of each creating its own.
            Map styles = new HashMap();

            int rowNum = 0;
            String header = string("exportHeader");
            // The header text goes in the first cell of a row of its own.
            if (header != null) sheet.createRow(rowNum++).createCell(0).setCellValue(header);
            if (!DataTools.getBoolean(settings, "exportHeaderless")) {
                CellStyle titleStyle = workbook.createCellStyle();
                Font bold = workbook.createFont();
                bold.setBold(true);
                titleStyle.setFont(bold);
                if (DataTools.getBoolean(settings, "exportWrapHeaderTitles")) titleStyle.setWrapText(true);
                // The span row goes above the title row and only exists when titles are shown.
                List spans = DataTools.splitIfString(settings.get("exportHeaderSpans"));
                if (spans != null && !spans.isEmpty()) {
                    Row row = sheet.createRow(rowNum++);
                    for (int s = 0; s < spans.size(); s++) {
                        if (!(spans.get(s) instanceof Map)) continue;
                        Map span = (Map) spans.get(s);
                        List spanFields = DataTools.splitIfString(span.get("fields"));
                        int first = -1, last = -1;
                        for (int f = 0; spanFields != null && f < spanFields.size(); f++) {
                            // first and last are the lowest and highest exported columns among the
                            // span's fields; with fields [a, b, c, d] and span fields [c, b],
                            // first is 1 and last is 2, so B and C merge.
                            int column = fields.indexOf(spanFields.get(f));
                            if (column < 0) continue;
                            if (first < 0 || column < first) first = column;
                            if (column > last) last = column;
                        }
                        // A span naming no exported field is skipped; entries that are not Maps
                        // were already skipped above.
                        if (first < 0) continue;
                        Cell cell = row.createCell(first);
                        cell.setCellValue(String.valueOf(span.get("title")));
                        cell.setCellStyle(titleStyle);
                        // A span over one column gets its cell but no merged region.
                        if (last > first) sheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), first, last));
                    }
                }
                Row row = sheet.createRow(rowNum++);
                Double height = number(settings.get("exportHeaderHeight"));
                // Pixels to points at 0.75, so 40 px gives a 30 pt row.
                if (height != null) row.setHeightInPoints((float) (height * 0.75));
                for (int i = 0; i < titles.size(); i++) {
                    Cell cell = row.createCell(i);
                    cell.setCellValue(String.valueOf(titles.get(i)));
                    cell.setCellStyle(titleStyle);
                }
            }
            for (int dataRow = 0; records.hasNext(); dataRow++) {
                Map record = (Map) records.next();
                Row row = sheet.createRow(rowNum++);
                // exportRowBGColors is indexed by data row from 0, so header, span and title rows
                // do not shift it.
                XSSFColor rowColor = color(at(rowColors, dataRow));
                if (rowColor == null && dataRow % 2 == 1) rowColor = alternateColor;
                for (int i = 0; i < fields.size(); i++) {
                    Object value = record.get(fields.get(i));
                    Object formula = formulas == null ? null : formulas.get(fields.get(i));
                    XSSFColor color = rowColor != null ? rowColor : columnColor[i] != null ? columnColor[i] : defaultColor;
                    // A cell with no value, formula or colour is not created, leaving a gap in the
                    // row.
                    if (value == null && formula == null && color == null) continue;
                    Cell cell = row.createCell(i);
                    short format = -1;
                    // Currency formatting takes precedence over any date format.
                    if (currency[i]) {
                        format = currencyFormat;
                    } else if (value instanceof Date && !datesAsStrings && !rawValues) {
                        // The date kind picks the pattern: a date, a time, or otherwise date and
                        // time together.
                        format = isDateOnly(value) ? dateFormat : isTimeOnly(value) ? timeFormat : datetimeFormat;
                    }
                    // A style is attached only when it changes something; styles come from the
                    // shared cache.
                    if (color != null || alignment[i] != null || format >= 0) {
                        cell.setCellStyle(dataStyle(workbook, styles, color, alignment[i], format));
                    }
                    if (formula != null) {
                        // A formula overrides the value; the sheet row is 1-based, so row index 2
                        // is passed as 3.
                        cell.setCellFormula(formula(formula.toString(), remap, fields, row.getRowNum() + 1));
                    } else if (value == null) {
                        // A null value with only a colour leaves an empty coloured cell.
                        continue;
                    } else if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        cell.setCellValue(((Boolean) value).booleanValue());
                    } else if (value instanceof Date && !datesAsStrings) {
                        cell.setCellValue((Date) value);
                    } else {
                        // Strings, other objects and dates under exportDatesAsFormattedString go
                        // in as text, dates through formatValue.
                        cell.setCellValue(String.valueOf(formatValue(value)));
                    }
                }
            }
            String footer = string("exportFooter");
            // rowNum already points past the last data row, so the footer takes the next row.
            if (footer != null) sheet.createRow(rowNum).createCell(0).setCellValue(footer);
            // The workbook lives wholly in memory until here; closing in finally releases it even
            // when writing fails.
            workbook.write(out);
        } finally {
            workbook.close();
        }
    }

    /** One style per combination of fill, alignment and data format (-1: none). */
    private static CellStyle dataStyle(XSSFWorkbook workbook, Map styles, XSSFColor color,
                                       HorizontalAlignment alignment, short format) {
        // The key joins fill, alignment and format, e.g. "null|LEFT|-1" for no fill, left
        // alignment and no format.
        String key = (color == null ? null : color.getARGBHex()) + "|" + alignment + "|" + format;
        XSSFCellStyle style = (XSSFCellStyle) styles.get(key);
        if (style == null) {
            style = workbook.createCellStyle();
            if (color != null) {
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                style.setFillForegroundColor(color);
            }
            if (alignment != null) style.setAlignment(alignment);
            if (format >= 0) style.setDataFormat(format);
            styles.put(key, style);
        }
        return style;
    }

    /** The formula with each formulaRemap token replaced by the cell of its field in this row. */
    private static String formula(String formula, Map remap, List fields, int sheetRow) {
        if (remap == null) return formula;
        for (Iterator it = remap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            // A token whose field is not exported stays in the formula unchanged.
            int column = fields.indexOf(entry.getValue());
            if (column < 0) continue;
            // The word boundaries keep "N" from matching inside "NN", and Pattern.quote makes the
            // token literal: "N*2" with {N: price}, price in column 1, row 3, becomes "B3*2".
            formula = formula.replaceAll("\\b" + Pattern.quote(String.valueOf(entry.getKey())) + "\\b",
                                         CellReference.convertNumToColString(column) + sheetRow);
        }
        return formula;
    }

    /** A CSS "#RRGGBB" colour; null when absent or not such a colour. */
    private static XSSFColor color(Object css) {
        if (css == null) return null;
        String hex = css.toString().trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        // Exactly six hex digits, with or without '#'; a shorthand like "#fff" is rejected with a
        // warning, a blank string silently.
        if (!hex.matches("[0-9a-fA-F]{6}")) {
            if (hex.length() > 0) log.warn("Ignoring export colour " + css + ": not #RRGGBB");
            return null;
        }
        int rgb = Integer.parseInt(hex, 16);
        // The int is split into red, green and blue bytes: "#FF8000" gives FF, 80 and 00.
        return new XSSFColor(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}, null);
    }

    private static Object at(List list, int index) {
        // A null list or an index past its end yields null, so a short list leaves later columns
        // unset.
        return list == null || index >= list.size() ? null : list.get(index);
    }

    private static Double number(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value == null || value.toString().trim().length() == 0) return null;
        // A non-numeric string throws NumberFormatException, which ends the export.
        return Double.valueOf(value.toString().trim());
    }

    private String string(String key) {
        Object value = settings.get(key);
        return value == null ? null : value.toString();
    }

    private String lineBreak() {
        String style = string("lineBreakStyle");
        if ("unix".equals(style)) return "\n";
        if ("mac".equals(style)) return "\r";
        if ("dos".equals(style)) return "\r\n";
        // A missing or unknown lineBreakStyle uses the platform's line separator.
        return System.lineSeparator();
    }

    private static boolean isDateOnly(Object value) {
        return value instanceof ISCDate || value instanceof java.sql.Date;
    }

    private static boolean isTimeOnly(Object value) {
        return value instanceof ISCTime || value instanceof java.sql.Time;
    }

    /** Dates as text by their kind (date, time or datetime); everything else as is. */
    private static Object formatValue(Object value) {
        if (!(value instanceof Date)) return value;
        String pattern = isDateOnly(value) ? "yyyy-MM-dd" : isTimeOnly(value) ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
        // A new formatter per value, in the default time zone, so no formatter is shared between
        // calls.
        return new SimpleDateFormat(pattern).format((Date) value);
    }

    private static OutputStream tee(final OutputStream first, final OutputStream second) {
        return new OutputStream() {
            public void write(int b) throws IOException {
                // Each write goes to the first stream before the second; if the first throws, the
                // second gets nothing.
                first.write(b);
                second.write(b);
            }
            public void write(byte[] b, int off, int len) throws IOException {
                first.write(b, off, len);
                second.write(b, off, len);
            }
            public void flush() throws IOException {
                first.flush();
                second.flush();
            }
        };
    }
}
