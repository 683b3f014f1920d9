/*
 * Sends IDACall transactions and RESTHandler requests to the webapp that WebappServer starts, and
 * checks the framing and content of the answers. IDACall answers are cut out between
 * RPCManager.structuredRPCStart and structuredRPCEnd and decoded with JSTranslater into one map
 * per operation. Transactions are sent as JSON or XML, in both the XHR and the form-post (iframe)
 * style. One test runs its own Jetty server to set RESTHandler init parameters, and another calls
 * RPCManager.filterDSResponseData directly on beans. Tests that change global Config restore it in
 * finally, so later tests see the original settings.
 */
package com.belvenix.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.WebappServer;
import com.belvenix.WebappServer.Response;
import com.belvenix.base.Config;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.servlet.RESTHandler;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The IDACall and RESTHandler servlets, through the webapp in Jetty. */
public class EndpointsTest {

	static final String FORM = "application/x-www-form-urlencoded";
	/**
	 * A fetch of the files DataSource listing /isomorphic, used wherever a successful operation is
	 * needed.
	 */
	static final String FILES = "{\"appID\":\"builtinApplication\",\"operation\":\"files_fetch\","
		+ "\"operationConfig\":{\"dataSource\":\"files\",\"operationType\":\"fetch\"},\"criteria\":{\"parentID\":\"/isomorphic\"}}";
	/**
	 * Names an undefined DataSource, so this operation always fails.
	 */
	static final String NO_DS = "{\"appID\":\"builtinApplication\",\"operation\":\"noSuchDS_fetch\","
		+ "\"operationConfig\":{\"dataSource\":\"noSuchDS\",\"operationType\":\"fetch\"},\"criteria\":{}}";

	@BeforeClass
	public static void start() throws Exception {
		WebappServer.start();
	}

	/**
	 * query is appended right after isc_rpc=1, so it must be empty or start with &. Adding
	 * isc_xhr=1 asks for the XHR answer instead of the iframe page.
	 */
	static Response rpc(String query, String transaction) throws Exception {
		return WebappServer.post("/isomorphic/IDACall?isc_rpc=1" + query, FORM,
			"_transaction=" + URLEncoder.encode(transaction, "UTF-8"));
	}

	static String between(String body, String start, String end) {
		// Takes the first start marker and the last end marker, so nested occurrences inside the
		// payload stay in the result.
		int s = body.indexOf(start), e = body.lastIndexOf(end);
		assertTrue(body, s >= 0 && e > s);
		return body.substring(s + start.length(), e);
	}

	@Test
	public void rpcQueueAnswersEachOperationInOneStructuredResponse() throws Exception {
		// Four operations in one queue: a working fetch, a fetch on a missing DataSource, a
		// builtin method that is enabled and one that is not.
		String tx = "{\"transactionNum\":7,\"operations\":[" + FILES + "," + NO_DS
			+ ",{\"methodName\":\"getAvailableScriptEngines\",\"arguments\":[]},{\"methodName\":\"getScript\",\"arguments\":[\"groovy\"]}]}";
		Response r = rpc("&isc_xhr=1", tx);
		assertEquals(200, r.status);
		// The decoded list holds one answer per operation, in the order of the transaction.
		List answers = (List)JSTranslater.get().fromJS(between(r.body, RPCManager.structuredRPCStart, RPCManager.structuredRPCEnd));
		assertEquals(4, answers.size());
		Map files = (Map)answers.get(0), noDS = (Map)answers.get(1), engines = (Map)answers.get(2), refused = (Map)answers.get(3);
		assertEquals(0L, files.get("status"));
		assertEquals("/isomorphic/login", ((Map)((List)files.get("data")).get(0)).get("path"));
		assertEquals(-1L, noDS.get("status"));
		assertTrue((String)noDS.get("data"), ((String)noDS.get("data")).contains("No DataSource named 'noSuchDS'"));
		assertEquals(0L, engines.get("status"));
		assertEquals("Groovy", ((Map)engines.get("data")).get("groovy"));
		assertEquals(-1L, refused.get("status"));
		assertEquals("Builtin RPC method getScript is not enabled", refused.get("data"));
		// the failure made onFailure run: it marks every DSResponse of the queue
		assertEquals(-1L, files.get("queueStatus"));
	}

	@Test
	public void formPostAnswersWithTheIframePage() throws Exception {
		// Without isc_xhr the answer is an HTML page. The results sit in a textarea, and the
		// jscallback runs in the ONLOAD attribute.
		Response r = rpc("", "{\"transactionNum\":1,\"jscallback\":\"parent.done(results)\",\"operations\":[" + FILES + "]}");
		assertEquals(200, r.status);
		assertTrue(r.body, r.body.contains("<TEXTAREA readonly name='results'>"));
		assertTrue(r.body, r.body.contains("parent.done(results)"));
		assertTrue(r.body, between(r.body, "<TEXTAREA readonly name='results'>", "</TEXTAREA>").contains(RPCManager.structuredRPCStart));
		// a quote in the callback must not end the ONLOAD attribute
		r = rpc("", "{\"transactionNum\":1,\"jscallback\":\"parent.done(results,'ok')\",\"operations\":[" + FILES + "]}");
		// Single quotes in the callback come out as &apos;, which keeps the single-quoted
		// attribute intact.
		assertTrue(r.body, r.body.contains("value;parent.done(results,&apos;ok&apos;)'>"));
	}

	@Test
	public void xmlTransactionIsParsed() throws Exception {
		// An XML transaction with xsi:type hints is accepted like the JSON form and gives the same
		// structured answer.
		String tx = "<transaction xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><transactionNum xsi:type=\"xsd:long\">3</transactionNum>"
			+ "<operations xsi:type=\"xsd:List\"><elem xsi:type=\"xsd:Object\"><appID>builtinApplication</appID><operation>files_fetch</operation>"
			+ "<operationConfig><dataSource>files</dataSource><operationType>fetch</operationType></operationConfig>"
			+ "<criteria><parentID>/isomorphic</parentID></criteria></elem></operations></transaction>";
		Response r = rpc("&isc_xhr=1", tx);
		assertTrue(r.body, between(r.body, RPCManager.structuredRPCStart, RPCManager.structuredRPCEnd).contains("\"status\":0"));
	}

	@Test
	public void emptyTransactionAsksForRetryOrReportsMaxPostSize() throws Exception {
		// An empty _transaction gives different scripts by style: the form post is told to retry,
		// while XHR is told that the maximum post size was exceeded.
		assertTrue(rpc("", "").body.contains("parent.isc.RPCManager.retryOperation(window.name);"));
		assertTrue(rpc("&isc_xhr=1", "").body.contains("parent.isc.RPCManager.handleMaxPostSizeExceeded(window.name);"));
	}

	@Test
	public void malformedTransactionAndNonRPCRequestAreErrors() throws Exception {
		// Truncated JSON and unclosed XML both give HTTP 500.
		assertEquals(500, rpc("&isc_xhr=1", "{\"operations\":[{\"appID\":").status);
		assertEquals(500, rpc("&isc_xhr=1", "<transaction><operations>").status);
		// Without isc_rpc the post is not taken as an RPC request and also gives 500.
		assertEquals(500, WebappServer.post("/isomorphic/IDACall", FORM, "_transaction=" + URLEncoder.encode(FILES, "UTF-8")).status);
	}

	@Test
	public void restJsonIsWrappedInPrefixAndSuffix() throws Exception {
		Response r = WebappServer.get("/isomorphic/RESTHandler?_dataSource=files&_operationType=fetch&parentID=/isomorphic&isc_dataFormat=json");
		assertEquals(200, r.status);
		// JSON answers are wrapped in a script prefix and a trailing comment marker, so the body
		// is not run as plain JavaScript.
		assertTrue(r.body, r.body.startsWith("<SCRIPT>//'\"]]>>isc_JSONResponseStart>>{\"response\":{"));
		assertTrue(r.body, r.body.endsWith("//isc_JSONResponseEnd"));
		assertTrue(r.body, r.body.contains("\"status\":0"));
		assertTrue(r.header("Content-Type"), r.header("Content-Type").startsWith("application/json"));
	}

	@Test
	public void restXmlAndJsonBodies() throws Exception {
		// An XML request body gives an XML answer with one element per line.
		Response x = WebappServer.post("/isomorphic/RESTHandler", "text/xml", "<request><dataSource>files</dataSource>"
			+ "<operationType>fetch</operationType><data><parentID>/isomorphic</parentID></data></request>");
		assertTrue(x.body, x.body.startsWith("<?xml version=\"1.0\"?>\n<response>\n<status>0</status>"));
		assertTrue(x.body, x.body.contains("<data>\n<record>"));
		Response j = WebappServer.post("/isomorphic/RESTHandler?isc_dataFormat=json", "application/json",
			"{\"dataSource\":\"files\",\"operationType\":\"fetch\",\"data\":{\"parentID\":\"/isomorphic\"}}");
		assertTrue(j.body, j.body.contains("\"status\":0") && j.body.contains("login"));
	}

	@Test
	public void restParameterStringsAreConvertedByFieldType() throws Exception {
		// the add2arg DMI answers with the request's criteria as text
		Response r = WebappServer.get("/isomorphic/RESTHandler?_dataSource=testSimpleCriteria&_operationType=fetch"
			+ "&_operationId=add2arg&datetimeval=2024-03-05T10:20:30&isc_dataFormat=json");
		// 1709634030000 ms is 2024-03-05T10:20:30Z. A datetime without an offset must reach the
		// criteria as that same instant.
		assertTrue(r.body, r.body.contains("fieldName=datetimeval, operator=equals, value=" + new java.util.Date(1709634030000L)));
		// XML Schema offsets "Z" and "+hh:mm" keep the time
		for (String datetime : new String[] {"2024-03-05T10:20:30Z", "2024-03-05T11:20:30.000%2B01:00"}) {
			r = WebappServer.get("/isomorphic/RESTHandler?_dataSource=testSimpleCriteria&_operationType=fetch"
				+ "&_operationId=add2arg&datetimeval=" + datetime + "&isc_dataFormat=json");
			assertTrue(r.body, r.body.contains("fieldName=datetimeval, operator=equals, value=" + new java.util.Date(1709634030000L)));
		}
	}

	@Test
	public void noNullUpdatesDataSourceTakesANullForAKeyThatIsNoField() throws Exception {
		// The temporary definition inherits files and turns on noNullUpdates. Its folder is added
		// to project.datasources so the DataSource can be found by its ID.
		File dir = Files.createTempDirectory("noNull").toFile(), definition = new File(dir, "filesNoNull.ds.xml");
		Files.writeString(definition.toPath(), "<DataSource ID=\"filesNoNull\" inheritsFrom=\"files\" noNullUpdates=\"true\"/>");
		String folders = Config.getGlobal().getString("project.datasources");
		Config.getGlobal().put("project.datasources", folders + "," + dir.getPath());
		try {
			// The replacements rename the DataSource and its operation, and add "noSuchField":null
			// to the criteria, which end at the last }}.
			Response r = rpc("&isc_xhr=1", "{\"transactionNum\":1,\"operations\":["
				+ FILES.replace("files", "filesNoNull").replace("}}", ",\"noSuchField\":null}}") + "]}");
			assertTrue(r.body, r.body.contains("\"status\":0"));
		} finally {
			// Restores the original folder list, then deletes the file before its folder, since a
			// non-empty directory cannot be deleted.
			Config.getGlobal().put("project.datasources", folders);
			definition.delete();
			dir.delete();
		}
	}

	@Test
	public void xmlRestQueueWithUnknownDataSourceFailsOnlyThatOperation() throws Exception {
		// %s receives the DataSource ID, so both requests are the same fetch except for the
		// source.
		String op = "<request><dataSource>%s</dataSource><operationType>fetch</operationType><data><parentID>/isomorphic</parentID></data></request>";
		Response r = WebappServer.post("/isomorphic/RESTHandler", "text/xml",
			"<transaction><operations>"
			+ String.format(op, "files") + String.format(op, "noSuchDS") + "</operations></transaction>");
		// Splitting on <response> leaves the text before the first one at index 0, so two
		// responses give three pieces.
		String[] responses = between(r.body, "<responses>", "</responses>").split("<response>");
		assertEquals(3, responses.length);
		// The first fetch succeeds but carries queueStatus -1, because the other operation in the
		// queue failed.
		assertTrue(responses[1], responses[1].startsWith("\n<status>0</status>") && responses[1].contains("<queueStatus>-1</queueStatus>"));
		assertTrue(responses[2], responses[2].startsWith("\n<status>-1</status>") && responses[2].contains("noSuchDS"));
	}

	@Test
	public void jsonPrefixCanBeTurnedOff() throws Exception {
		// The connector has no port set, so Jetty binds a free one, which getLocalPort reads after
		// start.
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase("src/main/webapp");
		ServletHolder holder = context.addServlet(RESTHandler.class, "/rest");
		// defaultDataFormat json lets the URL leave out isc_dataFormat. wrapJSONResponses false
		// removes the script prefix and suffix.
		holder.setInitParameter("defaultDataFormat", "json");
		holder.setInitParameter("wrapJSONResponses", "false");
		server.setHandler(context);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + connector.getLocalPort() + "/rest?_dataSource=files&_operationType=fetch&parentID=/isomorphic");
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			String body = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(body, body.startsWith("{\"response\":{") && body.endsWith("}"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Person offers getExtra, which no field declares, and nests the city inside Address. Address
	 * has no zip property.
	 */
	public static class Address { public String getCity() { return "Oslo"; } }
	public static class Person {
		public String getName() { return "Ann"; }
		public Address getAddress() { return new Address(); }
		public int getExtra() { return 5; }
	}

	static String beanJS(String zipField) throws Exception {
		// city is read through valueXPath address/city. zipField supplies a third field.
		// dropExtraFields keeps extra out of the output.
		DataSource ds = DataSource.fromXML("<DataSource ID=\"people\" dropExtraFields=\"true\"><fields><field name=\"name\"/>"
			+ "<field name=\"city\" valueXPath=\"address/city\"/>" + zipField + "</fields></DataSource>");
		DSResponse response = new DSResponse(ds);
		response.setData(Arrays.asList(new Person()));
		return JSTranslater.instance().toJS(RPCManager.filterDSResponseData(response, ds));
	}

	@Test
	public void beansAreWrittenByTheDataSourceFieldsWithValueXPath() throws Exception {
		// With lenientXPath, the missing address/zip gives null instead of an error.
		assertEquals("[{\"name\":\"Ann\",\"city\":\"Oslo\",\"zip\":null}]",
			beanJS("<field name=\"zip\" valueXPath=\"address/zip\" lenientXPath=\"true\"/>"));
		try {
			// Without lenientXPath, the same missing property throws UnconvertableException.
			beanJS("<field name=\"zip\" valueXPath=\"address/zip\"/>");
			fail("a valueXPath naming a missing property must fail unless lenientXPath");
		} catch (UnconvertableException expected) {
		}
	}

	@Test
	public void trackedTimingsEndWithTheSerializationStep() throws Exception {
		// The setting is removed in finally, so the timing block does not show up in other tests'
		// answers.
		Config.getGlobal().put("DSRequest.trackTimings", "true");
		try {
			Response r = rpc("&isc_xhr=1", "{\"transactionNum\":1,\"operations\":[" + FILES + "]}");
			Map answer = (Map)((List)JSTranslater.get().fromJS(between(r.body, RPCManager.structuredRPCStart, RPCManager.structuredRPCEnd))).get(0);
			Map timing = (Map)answer.get("timing");
			// The serialization step is expected as the last child, with a valid start and end.
			Map last = (Map)((List)timing.get("children")).get(((List)timing.get("children")).size() - 1);
			assertEquals("DSResponse serialization", last.get("name"));
			assertTrue(timing.toString(), (Long)last.get("end") >= (Long)last.get("start"));
			assertTrue(timing.get("end") instanceof Long);
		} finally {
			Config.getGlobal().remove("DSRequest.trackTimings");
		}
	}
}
