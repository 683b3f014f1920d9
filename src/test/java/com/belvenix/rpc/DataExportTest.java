/*
 * Exports fetch results from the testSimpleCriteria DataSource as CSV, XML, JSON and XLSX, and
 * checks the headers, file names and content that come back. Requests go in two ways: as
 * RESTHandler query strings through export, and as IDACall transactions through rpc. Both send the
 * fetch sorted by pk and filtered on the class-wide tag. So every test sees only the two rows that
 * addRows stores once before the tests, in the same order. The XLSX answers are read back with
 * Apache POI to check cells, styles and formulas.
 */
package com.belvenix.rpc;

import static org.junit.Assert.*;

import com.belvenix.WebappServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/** exportResults on the sample SQL DataSource through the REST and RPC endpoints. */
public class DataExportTest {

    /**
     * nanoTime makes the value differ on each run. Filtering on it leaves out rows stored by
     * earlier runs or by other tests, so each export holds exactly the two rows added here.
     */
    static String tag = "exp" + System.nanoTime();

    @BeforeClass
    public static void addRows() throws Exception {
        // Only this row sets price, so 12.5 is the one price value the XLSX formatting test reads
        // back.
        rest("operationType=add&strval=first&numval=7&price=12.5&ignoretms=" + tag);
        // %22 decodes to a double quote, so strval is sec"ond. This checks the escaping of each
        // format: CSV doubles the quote, XML writes &quot; and JSON uses a backslash.
        rest("operationType=add&strval=sec%22ond&numval=8&ignoretms=" + tag);
    }

    static WebappServer.Response rest(String query) throws Exception {
        // query is appended after a trailing &, so callers pass parameters without a leading
        // separator.
        return WebappServer.get("/isomorphic/RESTHandler?isc_dataFormat=json&dataSource=testSimpleCriteria&" + query);
    }

    static WebappServer.Response export(String query) throws Exception {
        // _sortBy=pk fixes the row order the assertions expect. query comes last, so each test
        // adds only its _export* parameters.
        return rest("operationType=fetch&_exportResults=true&_sortBy=pk&ignoretms=" + tag + "&" + query);
    }

    static WebappServer.Response rpc(String operationId, String export) throws Exception {
        // The transaction is built by string concatenation. export is spliced in as bare
        // "key":value pairs after the criteria and a comma, so it must be non-empty and carry no
        // leading comma of its own.
        String tx = "{\"transactionNum\":1,\"operations\":[{\"appID\":\"x\",\"operation\":\"" + operationId + "\","
                + "\"dataSource\":\"testSimpleCriteria\",\"operationType\":\"fetch\",\"exportResults\":true,"
                + "\"sortBy\":\"pk\",\"criteria\":{\"ignoretms\":\"" + tag + "\"}," + export + "}]}";
        // The transaction is sent the way a form would send it: URL-encoded in the _transaction
        // parameter.
        return WebappServer.post("/isomorphic/IDACall?isc_rpc=1&isc_v=1.0", "application/x-www-form-urlencoded",
                "_transaction=" + URLEncoder.encode(tx, "UTF-8"));
    }

    @Test
    public void csvAttachmentInFieldOrderUnderTitles() throws Exception {
        WebappServer.Response r = export("_exportFields=numval,strval,createdBy&_exportDelimiter=%3B"
                + "&_exportHeader=HEAD&_exportFooter=FOOT&_lineBreakStyle=dos&_exportFilename=rows");
        assertEquals("attachment; fileName=rows.csv", r.header("Content-Disposition"));
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/csv"));
        // numval's exportTitle, strval's title, the hidden creator field under its name
        assertEquals("HEAD\r\n\"Number value\";\"String value\";\"createdBy\"\r\n\"7\";\"first\";\"\"\r\n"
                + "\"8\";\"sec\"\"ond\";\"\"\r\nFOOT\r\n", r.body);

        // _exportHeaderless drops the title line, and unix gives plain \n line ends.
        String plain = export("_exportFields=strval&_exportHeaderless=true&_lineBreakStyle=unix").body;
        assertEquals("\"first\"\n\"sec\"\"ond\"\n", plain);
    }

    @Test
    public void xmlInline() throws Exception {
        // exportDisplay window makes the disposition inline instead of attachment. With no
        // exportFilename the name defaults to export.
        WebappServer.Response r = rpc("testSimpleCriteria_fetch",
                "\"exportAs\":\"xml\",\"exportDisplay\":\"window\",\"exportFields\":[\"strval\",\"numval\"]");
        assertEquals("inline; fileName=export.xml", r.header("Content-Disposition"));
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/xml"));
        // Removing all whitespace keeps the check independent of indentation. It also removes the
        // space inside the titles, which is why the element names read Stringvalue and
        // Numbervalue.
        String body = r.body.replaceAll("\\s+", "");
        assertTrue(r.body, body.contains("<List><testSimpleCriteria><Stringvalue>first</Stringvalue>"
                + "<Numbervalue>7</Numbervalue></testSimpleCriteria><testSimpleCriteria><Stringvalue>sec&quot;ond"));
    }

    @Test
    public void jsonOnlyThroughItsBinding() throws Exception {
        // The REST form may not pick the json format itself; the answer body is a refusal message
        // instead of data.
        WebappServer.Response refused = export("_exportAs=json");
        assertTrue(refused.body, refused.body.startsWith("For security reasons, client is not allowed to specify exportAs: 'json'"));

        // The same format is accepted when it is requested through the jsonExport operation.
        WebappServer.Response r = rpc("jsonExport", "\"exportAs\":\"json\",\"exportFields\":[\"strval\",\"numval\"]");
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("application/json"));
        // Keys are field titles, numbers stay unquoted, and the embedded quote is
        // backslash-escaped.
        assertEquals("[{\"String value\":\"first\",\"Number value\":7},{\"String value\":\"sec\\\"ond\",\"Number value\":8}]", r.body);
    }

    @Test
    public void xlsxReadsBackWithPOI() throws Exception {
        // ooxml produces an .xlsx file, and the file name gets that extension.
        WebappServer.Response r = export("_exportAs=ooxml&_exportFields=strval,numval&_exportFilename=book");
        assertEquals("attachment; fileName=book.xlsx", r.header("Content-Disposition"));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", r.header("Content-Type"));
        // Row 0 holds the titles and rows 1 and 2 hold the data. getLastRowNum of 2 shows that no
        // header or footer rows were added.
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(r.bytes))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("String value", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Number value", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("first", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(8.0, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    public void xlsxAppliesFormattingSettings() throws Exception {
        WebappServer.Response r = rpc("testSimpleCriteria_fetch", "\"exportAs\":\"ooxml\","
                + "\"exportFields\":[\"strval\",\"numval\",\"price\",\"twice\"],\"exportDefaultBGColor\":\"#FFFF00\","
                + "\"exportAlternateRowBGColor\":\"#00FF00\",\"exportColumnBGColors\":[null,null,null,\"#0000FF\"],"
                + "\"exportHeaderHeight\":40,\"exportHeaderSpans\":[{\"title\":\"Values\",\"fields\":[\"numval\",\"price\"]}],"
                + "\"exportFieldPixelWidths\":[70,140],\"exportWidthScale\":2,\"exportWrapHeaderTitles\":true,"
                + "\"exportAlignments\":[\"left\",\"right\"],\"exportCurrencySymbol\":\"$\","
                + "\"formulaFields\":{\"twice\":\"N*2\"},\"formulaRemap\":{\"N\":\"numval\"}");
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(r.bytes))) {
            Sheet sheet = book.getSheetAt(0);
            // The header span puts Values in row 0 and merges it over the numval and price
            // columns, B and C. That moves the field titles to row 1 and the data to row 2.
            assertEquals("Values", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals("B1:C1", sheet.getMergedRegion(0).formatAsString());
            // A header height of 40 comes out as 30 points, which is 40 × 0.75, the pixel-to-point
            // ratio at 96 dpi.
            assertEquals(30f, sheet.getRow(1).getHeightInPoints(), 0);
            assertTrue(sheet.getRow(1).getCell(0).getCellStyle().getWrapText());
            // POI measures column width in 1/256 of a character. 70 px × scale 2 = 140 px, and 140
            // / 7 px per character = 20 characters, so 20 × 256 = 5120. The second column works
            // the same way: 140 × 2 / 7 × 256 = 10240.
            assertEquals(5120, sheet.getColumnWidth(0));
            assertEquals(10240, sheet.getColumnWidth(1));
            assertEquals(HorizontalAlignment.LEFT, sheet.getRow(2).getCell(0).getCellStyle().getAlignment());
            assertEquals(HorizontalAlignment.RIGHT, sheet.getRow(2).getCell(1).getCellStyle().getAlignment());
            assertEquals(12.5, sheet.getRow(2).getCell(2).getNumericCellValue(), 0);
            // The currency symbol becomes a quoted literal in a two-decimal number format.
            assertEquals("\"$\"#,##0.00", sheet.getRow(2).getCell(2).getCellStyle().getDataFormatString());
            // twice is N*2 with N remapped to numval, which is column B. Sheet row index 2 is
            // Excel row 3, so the formula is B3*2, and the next row gives B4*2.
            assertEquals("B3*2", sheet.getRow(2).getCell(3).getCellFormula());
            assertEquals("B4*2", sheet.getRow(3).getCell(3).getCellFormula());
            // Row 2 shows the default colour in column 0 and the column colour in column 3. Row 3
            // is an alternate row, and its colour wins over the column colour too. getARGBHex
            // prefixes each colour with the alpha byte FF.
            assertEquals("FFFFFF00 FF0000FF FF00FF00 FF00FF00", fill(sheet, 2, 0) + " " + fill(sheet, 2, 3)
                    + " " + fill(sheet, 3, 0) + " " + fill(sheet, 3, 3));
        }
        // %23 and %24 decode to # and $. With _exportRawValues the price cell keeps the General
        // format even though a currency symbol is given.
        r = export("_exportAs=ooxml&_exportFields=strval,price&_exportRowBGColors=%23FF0000&_exportRawValues=true"
                + "&_exportCurrencySymbol=%24");
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(r.bytes))) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("FFFF0000", fill(sheet, 1, 0));
            assertEquals("General", sheet.getRow(1).getCell(1).getCellStyle().getDataFormatString());
        }
    }

    static String fill(Sheet sheet, int row, int column) {
        // The cast holds because cell styles in an XSSF workbook report XSSFColor fills.
        return ((XSSFColor) sheet.getRow(row).getCell(column).getCellStyle().getFillForegroundColorColor()).getARGBHex();
    }

    @Test
    public void toFilesystem() throws Exception {
        // The export path given by each request resolves inside this folder, so the test creates
        // it under the tag and removes it afterwards.
        File folder = new File("src/main/webapp/WEB-INF/export/" + tag).getAbsoluteFile();
        folder.mkdirs();
        try {
            // With _exportToClient=false the file goes only to disk. The response is an RPC answer
            // whose data names the full path written.
            WebappServer.Response r = export("_exportToFilesystem=true&_exportToClient=false&_exportPath=" + tag
                    + "&_exportFilename=saved&_exportFields=strval");
            File saved = new File(folder, "saved.csv");
            assertTrue(r.body, r.body.contains("\"data\":\"Successfully exported " + saved.getPath() + "\""));
            // No _lineBreakStyle is given here, and the expected file uses the platform line
            // separator.
            String expected = "\"String value\"" + System.lineSeparator() + "\"first\"" + System.lineSeparator()
                    + "\"sec\"\"ond\"" + System.lineSeparator();
            assertEquals(expected, Files.readString(saved.toPath()));

            // A file name that already ends in .csv gets no second extension. Without
            // _exportToClient=false the same content is both saved and returned as the body.
            r = export("_exportToFilesystem=true&_exportPath=" + tag + "&_exportFilename=both.csv&_exportFields=strval");
            assertEquals(expected, r.body);
            assertEquals(expected, Files.readString(new File(folder, "both.csv").toPath()));
        } finally {
            // The cleanup runs in finally, so a failed assertion still removes both files and the
            // folder.
            for (File f : folder.listFiles()) f.delete();
            folder.delete();
        }
    }

    @Test
    public void failedFetchAnswersWithTheFailure() throws Exception {
        // Sorting on an unknown field makes the fetch fail. The answer is then the failure with
        // status -1, not an attachment.
        WebappServer.Response r = rest("operationType=fetch&_exportResults=true&_sortBy=noSuchField");
        assertNull(r.header("Content-Disposition"));
        assertTrue(r.body, r.body.contains("\"status\":-1") && r.body.contains("noSuchField"));
    }
}
