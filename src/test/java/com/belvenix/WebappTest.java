package com.belvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

/** The webapp starts from src/main/webapp and answers one real RPC and one real REST request. */
public class WebappTest {

    @Test
    public void webappAnswersRpcAndRest() throws Exception {
        String transaction = "{\"operations\":[{\"appID\":\"builtinApplication\",\"operation\":\"files_fetch\","
                + "\"dataSource\":\"files\",\"operationType\":\"fetch\",\"criteria\":{\"parentID\":\"/isomorphic\"}}]}";
        WebappServer.Response rpc = WebappServer.post("/isomorphic/IDACall?isc_rpc=1&isc_xhr=1",
                "application/x-www-form-urlencoded", "_transaction=" + URLEncoder.encode(transaction, "UTF-8"));
        assertEquals(200, rpc.status);
        assertTrue(rpc.body, rpc.body.contains("//isc_RPCResponseStart-->"));
        assertTrue(rpc.body, rpc.body.contains("\"status\":0") && rpc.body.contains("webRoot.marker"));

        WebappServer.Response rest = WebappServer.get(
                "/isomorphic/RESTHandler?_dataSource=files&_operationType=fetch&parentID=/isomorphic&isc_dataFormat=json");
        assertEquals(200, rest.status);
        assertTrue(rest.body, rest.body.contains("\"status\":0") && rest.body.contains("webRoot.marker"));
    }
}
