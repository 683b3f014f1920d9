package com.belvenix.rpc;

import static org.junit.Assert.*;

import com.belvenix.WebappServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

/** exportResults on the sample SQL DataSource through the REST and RPC endpoints. */
public class DataExportTest {

    static String tag = "exp" + System.nanoTime();

    @BeforeClass
    public static void addRows() throws Exception {
        rest("operationType=add&strval=first&numval=7&ignoretms=" + tag);
        rest("operationType=add&strval=sec%22ond&numval=8&ignoretms=" + tag);
    }

    static WebappServer.Response rest(String query) throws Exception {
        return WebappServer.get("/isomorphic/RESTHandler?isc_dataFormat=json&dataSource=testSimpleCriteria&" + query);
    }

    static WebappServer.Response export(String query) throws Exception {
        return rest("operationType=fetch&_exportResults=true&_sortBy=pk&ignoretms=" + tag + "&" + query);
    }

    static WebappServer.Response rpc(String operationId, String export) throws Exception {
        String tx = "{\"transactionNum\":1,\"operations\":[{\"appID\":\"x\",\"operation\":\"" + operationId + "\","
                + "\"dataSource\":\"testSimpleCriteria\",\"operationType\":\"fetch\",\"exportResults\":true,"
                + "\"sortBy\":\"pk\",\"criteria\":{\"ignoretms\":\"" + tag + "\"}," + export + "}]}";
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

        String plain = export("_exportFields=strval&_exportHeaderless=true&_lineBreakStyle=unix").body;
        assertEquals("\"first\"\n\"sec\"\"ond\"\n", plain);
    }

    @Test
    public void xmlInline() throws Exception {
        WebappServer.Response r = rpc("testSimpleCriteria_fetch",
                "\"exportAs\":\"xml\",\"exportDisplay\":\"window\",\"exportFields\":[\"strval\",\"numval\"]");
        assertEquals("inline; fileName=export.xml", r.header("Content-Disposition"));
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("text/xml"));
        String body = r.body.replaceAll("\\s+", "");
        assertTrue(r.body, body.contains("<List><testSimpleCriteria><Stringvalue>first</Stringvalue>"
                + "<Numbervalue>7</Numbervalue></testSimpleCriteria><testSimpleCriteria><Stringvalue>sec&quot;ond"));
    }

    @Test
    public void jsonOnlyThroughItsBinding() throws Exception {
        WebappServer.Response refused = export("_exportAs=json");
        assertTrue(refused.body, refused.body.startsWith("For security reasons, client is not allowed to specify exportAs: 'json'"));

        WebappServer.Response r = rpc("jsonExport", "\"exportAs\":\"json\",\"exportFields\":[\"strval\",\"numval\"]");
        assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("application/json"));
        assertEquals("[{\"String value\":\"first\",\"Number value\":7},{\"String value\":\"sec\\\"ond\",\"Number value\":8}]", r.body);
    }

    @Test
    public void xlsxReadsBackWithPOI() throws Exception {
        WebappServer.Response r = export("_exportAs=ooxml&_exportFields=strval,numval&_exportFilename=book");
        assertEquals("attachment; fileName=book.xlsx", r.header("Content-Disposition"));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", r.header("Content-Type"));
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
    public void toFilesystem() throws Exception {
        File folder = new File("src/main/webapp/WEB-INF/export/" + tag).getAbsoluteFile();
        folder.mkdirs();
        try {
            WebappServer.Response r = export("_exportToFilesystem=true&_exportToClient=false&_exportPath=" + tag
                    + "&_exportFilename=saved&_exportFields=strval");
            File saved = new File(folder, "saved.csv");
            assertTrue(r.body, r.body.contains("\"data\":\"Successfully exported " + saved.getPath() + "\""));
            String expected = "\"String value\"" + System.lineSeparator() + "\"first\"" + System.lineSeparator()
                    + "\"sec\"\"ond\"" + System.lineSeparator();
            assertEquals(expected, Files.readString(saved.toPath()));

            r = export("_exportToFilesystem=true&_exportPath=" + tag + "&_exportFilename=both.csv&_exportFields=strval");
            assertEquals(expected, r.body);
            assertEquals(expected, Files.readString(new File(folder, "both.csv").toPath()));
        } finally {
            for (File f : folder.listFiles()) f.delete();
            folder.delete();
        }
    }

    @Test
    public void failedFetchAnswersWithTheFailure() throws Exception {
        WebappServer.Response r = rest("operationType=fetch&_exportResults=true&_sortBy=noSuchField");
        assertNull(r.header("Content-Disposition"));
        assertTrue(r.body, r.body.contains("\"status\":-1") && r.body.contains("noSuchField"));
    }
}
