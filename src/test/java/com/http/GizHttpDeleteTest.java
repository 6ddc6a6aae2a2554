/*
 * Starts a JDK HttpServer on a free loopback port and checks that a GizHttpDelete request sent
 * through Apache HttpClient carries its JSON entity to the server. The handler records the method
 * and body and answers 200 with no body; the test compares the recorded text once the server has
 * stopped.
 */
package com.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;

public class GizHttpDeleteTest {

    @Test
    public void deleteCarriesItsJsonBody() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/bindings", exchange -> {
            received.set(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 means the response has no body, so the client has no content to wait
            // for.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            GizHttpDelete delete = new GizHttpDelete("http://127.0.0.1:" + server.getAddress().getPort() + "/app/bindings");
            delete.setEntity(new StringEntity("{\"devices\":[{\"did\":\"d1\"}]}", ContentType.APPLICATION_JSON));
            HttpResponse response = client.execute(delete);
            assertEquals(200, response.getStatusLine().getStatusCode());
        } finally {
            server.stop(0);
        }
        // Checked after execute has returned a response, so the handler has already stored the
        // method and body.
        assertEquals("DELETE {\"devices\":[{\"did\":\"d1\"}]}", received.get());
    }
}
