/*
 * Tests a local HTTP listener on port 22222 that listen() starts once, on a daemon thread, for the
 * whole class. The tests check that /openLicenseForm answers only after the SWT window it opens
 * has closed, and that any other path gets NOK with CORS and JSON headers. They also check that
 * both header parsers turn a raw request into a field map, and that a second listener on the taken
 * port ends. Each request test relies on that one shared listener being up.
 */
package com.lordalio.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Display;
import org.elneza.gui.GuiLicenseTest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class SimpleHttpServerTest {

    @BeforeAll
    static void listen() {
        Thread th = new Thread(new SimpleHttpServer());
        // A daemon thread does not keep the test JVM alive once the tests are done, even though
        // the listener never returns.
        th.setDaemon(true);
        th.start();
    }

    @Test
    @Timeout(60)
    void openLicenseFormOpensTheActivationWindowAndAnswersOkOnceItCloses() throws Exception {
        // The request runs on another thread because its reply is expected to wait while the
        // window stays open; sending it here would block before the window could be closed.
        CompletableFuture<HttpResponse<String>> reply = CompletableFuture.supplyAsync(() -> send("/openLicenseForm"));
        Display display = GuiLicenseTest.waitForDisplay();
        // Half a second after the window is up, the reply must still be pending, which shows the
        // answer waits on the window and not on the request.
        Thread.sleep(500);
        assertFalse(reply.isDone());
        // asyncExec makes close run on the display's own thread, the only thread SWT lets touch
        // it.
        display.asyncExec(display::close);
        // get blocks until the window has closed and the listener has answered.
        assertEquals("OK", reply.get().body());
    }

    @Test
    @Timeout(30)
    void anyOtherRequestGetsNokWithHeadersAClientReads() throws Exception {
        HttpResponse<String> reply = send("/other");
        // The status is 200 even though the body reports NOK.
        assertEquals(200, reply.statusCode());
        assertEquals("*", reply.headers().firstValue("Access-Control-Allow-Origin").get());
        assertEquals("application/json", reply.headers().firstValue("Content-type").get());
        assertEquals("NOK", reply.body());
    }

    @Test
    void bothParsersReadAPostsBody() {
        // Content-Length 11 is the byte count of the JSON body, whose value holds a colon that
        // must come through whole.
        String post = "POST /data?x=1 HTTP/1.1\r\nHost: localhost:22222\r\nContent-Length: 11\r\n\r\n{\"a\":\"b:c\"}";
        HashMap<String, String> fields = SimpleHttpServer.getHeaderToArray(stream(post));
        assertEquals("POST", fields.get("VERB"));
        assertEquals("/data?x=1", fields.get("URLPATH"));
        assertEquals("{\"a\":\"b:c\"}", fields.get("CONTENT"));
        fields = SimpleHttpServer.getHeaderToArrayOld(stream(post));
        assertEquals("POST", fields.get("VERB"));
        assertEquals("/data?x=1", fields.get("URLPATH"));
        assertEquals("{\"a\":\"b:c\"}", fields.get("CONTENT"));
    }

    @Test
    void theVerbAndPathComeFromTheRequestLine() {
        HashMap<String, String> fields = SimpleHttpServer.getHeaderToArray(
                stream("OPTIONS /openLicenseForm HTTP/1.1\r\nAccess-Control-Request-Method: GET\r\n\r\n"));
        // For an OPTIONS request this parser leaves VERB empty.
        assertEquals("", fields.get("VERB"));
        // The X-Note header holds POST, yet VERB must stay GET, so the verb comes only from the
        // request line.
        fields = SimpleHttpServer.getHeaderToArray(stream("GET /openLicenseForm?a=b:c HTTP/1.1\r\nX-Note: POST\r\n\r\n"));
        assertEquals("GET", fields.get("VERB"));
        // The path is also stored under the verb's own name as key.
        assertEquals("/openLicenseForm?a=b:c", fields.get("GET"));
        assertEquals("/openLicenseForm?a=b:c", fields.get("URLPATH"));
        fields = SimpleHttpServer.getHeaderToArrayOld(stream("GET /openLicenseForm?a=b:c HTTP/1.1\r\nX-Note: POST\r\n\r\n"));
        assertEquals("GET", fields.get("VERB"));
        assertEquals("/openLicenseForm?a=b:c", fields.get("URLPATH"));
    }

    @Test
    void aSecondListenerOnTheTakenPortEnds() throws Exception {
        // Answering a request first proves the shared listener already holds port 22222 before the
        // second one starts.
        assertEquals("NOK", send("/other").body());
        Thread th = new Thread(new SimpleHttpServer());
        th.setDaemon(true);
        th.start();
        // The second listener must have ended within the 10 s wait, not gone on listening.
        th.join(10000);
        assertFalse(th.isAlive());
    }

    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** A strict client: it reads no header whose line lacks its CRLF. */
    private static HttpResponse<String> send(String path) {
        // Checked exceptions are wrapped so that send can run inside supplyAsync, whose Supplier
        // may not throw them.
        try {
            return HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:22222" + path)).build(), BodyHandlers.ofString());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
