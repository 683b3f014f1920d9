package com.belvenix.rpc;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the records of an export (RPCManager's export branch) as csv, xml, json or ooxml (xlsx).
 * The settings are the ones RPCManager collects: exportAs, exportFields, exportOtherFields (field
 * name to title), exportDelimiter, exportHeader, exportFooter, exportHeaderless, lineBreakStyle,
 * exportDatesAsFormattedString and dataSource.
 */
public class DataExport {

    private static Logger log = new Logger(DataExport.class.getName());

    private Map settings;
    private String format;

    protected DataExport(String format, Map settings) {
        this.format = format;
        this.settings = settings;
    }

    public static DataExport getDataExport(Map settings, DSRequest dsRequest) throws Exception {
        String format = (String) settings.get("exportAs");
        if (format == null || format.length() == 0) format = "csv";
        format = format.toLowerCase();
        if (!format.equals("csv") && !format.equals("xml") && !format.equals("json") && !format.equals("ooxml")) {
            throw new Exception("Unsupported export format: " + format);
        }
        return new DataExport(format, settings);
    }

    public static String getMimeTypeForFormat(String format) {
        if ("xml".equals(format)) return "text/xml";
        if ("json".equals(format)) return "application/json";
        if ("ooxml".equals(format)) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "text/csv";
    }

    /**
     * Writes the records to fileStream and, when given, to clientStream as well. Both are flushed,
     * neither closed.
     */
    public void exportResultSet(Iterator records, Map fieldMap, OutputStream fileStream, OutputStream clientStream,
                                DSResponse dsResponse) throws Exception {
        OutputStream out = clientStream == null ? fileStream : tee(fileStream, clientStream);

        List fields = (List) settings.get("exportFields");
        if (fields == null || fields.isEmpty()) fields = new ArrayList(fieldMap.keySet());
        Map titles = (Map) settings.get("exportOtherFields");
        List fieldTitles = new ArrayList();
        for (int i = 0; i < fields.size(); i++) {
            Object title = titles == null ? null : titles.get(fields.get(i));
            fieldTitles.add(title == null ? fields.get(i) : title);
        }

        log.debug("Exporting as " + format + " fields " + fields);
        if (format.equals("ooxml")) exportXLSX(records, fields, fieldTitles, out);
        else {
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
        if (delimiter == null || delimiter.length() == 0) delimiter = ",";
        String lineBreak = lineBreak();
        String header = string("exportHeader");
        String footer = string("exportFooter");

        if (header != null) out.write(header + lineBreak);
        if (!DataTools.getBoolean(settings, "exportHeaderless")) writeCSVLine(titles, delimiter, lineBreak, out);
        while (records.hasNext()) {
            Map record = (Map) records.next();
            List values = new ArrayList();
            for (int i = 0; i < fields.size(); i++) values.add(formatValue(record.get(fields.get(i))));
            writeCSVLine(values, delimiter, lineBreak, out);
        }
        if (footer != null) out.write(footer + lineBreak);
    }

    private void writeCSVLine(List values, String delimiter, String lineBreak, Writer out) throws IOException {
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.write(delimiter);
            Object value = values.get(i);
            out.write('"' + (value == null ? "" : value.toString().replace("\"", "\"\"")) + '"');
        }
        out.write(lineBreak);
    }

    private void exportXML(Iterator records, List fields, List titles, Writer out) throws IOException {
        DataSource ds = (DataSource) settings.get("dataSource");
        String recordTag = ds != null ? ds.getID() : "Record";
        String lineBreak = lineBreak();
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + lineBreak + "<List>" + lineBreak);
        while (records.hasNext()) {
            Map record = (Map) records.next();
            out.write("<" + recordTag + ">" + lineBreak);
            for (int i = 0; i < fields.size(); i++) {
                Object value = formatValue(record.get(fields.get(i)));
                if (value == null) continue;
                out.write("    <" + titles.get(i) + ">" + StringEscapeUtils.escapeXml(value.toString())
                          + "</" + titles.get(i) + ">" + lineBreak);
            }
            out.write("</" + recordTag + ">" + lineBreak);
        }
        out.write("</List>" + lineBreak);
    }

    private void exportJSON(Iterator records, List fields, List titles, Writer out) throws Exception {
        List rows = new ArrayList();
        while (records.hasNext()) {
            Map record = (Map) records.next();
            Map row = new LinkedHashMap();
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
        XSSFWorkbook workbook = new XSSFWorkbook();
        try {
            Sheet sheet = workbook.createSheet("Sheet1");
            short dateFormat = workbook.createDataFormat().getFormat("yyyy-mm-dd");
            short timeFormat = workbook.createDataFormat().getFormat("hh:mm:ss");
            short datetimeFormat = workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss");
            CellStyle dateStyle = workbook.createCellStyle();
            dateStyle.setDataFormat(dateFormat);
            CellStyle timeStyle = workbook.createCellStyle();
            timeStyle.setDataFormat(timeFormat);
            CellStyle datetimeStyle = workbook.createCellStyle();
            datetimeStyle.setDataFormat(datetimeFormat);

            int rowNum = 0;
            String header = string("exportHeader");
            if (header != null) sheet.createRow(rowNum++).createCell(0).setCellValue(header);
            if (!DataTools.getBoolean(settings, "exportHeaderless")) {
                CellStyle titleStyle = workbook.createCellStyle();
                Font bold = workbook.createFont();
                bold.setBold(true);
                titleStyle.setFont(bold);
                Row row = sheet.createRow(rowNum++);
                for (int i = 0; i < titles.size(); i++) {
                    Cell cell = row.createCell(i);
                    cell.setCellValue(String.valueOf(titles.get(i)));
                    cell.setCellStyle(titleStyle);
                }
            }
            while (records.hasNext()) {
                Map record = (Map) records.next();
                Row row = sheet.createRow(rowNum++);
                for (int i = 0; i < fields.size(); i++) {
                    Object value = record.get(fields.get(i));
                    if (value == null) continue;
                    Cell cell = row.createCell(i);
                    if (value instanceof Number) {
                        cell.setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        cell.setCellValue(((Boolean) value).booleanValue());
                    } else if (value instanceof Date && !datesAsStrings) {
                        cell.setCellValue((Date) value);
                        cell.setCellStyle(isDateOnly(value) ? dateStyle : isTimeOnly(value) ? timeStyle : datetimeStyle);
                    } else {
                        cell.setCellValue(String.valueOf(formatValue(value)));
                    }
                }
            }
            String footer = string("exportFooter");
            if (footer != null) sheet.createRow(rowNum).createCell(0).setCellValue(footer);
            workbook.write(out);
        } finally {
            workbook.close();
        }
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
        return new SimpleDateFormat(pattern).format((Date) value);
    }

    private static OutputStream tee(final OutputStream first, final OutputStream second) {
        return new OutputStream() {
            public void write(int b) throws IOException {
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
