/*
 * Answers one request on a connection accepted by SimpleHttpServer. It parses the request head
 * with SimpleHttpServer.getHeaderToArray, then decides the reply. Only a GET whose path before any
 * "?" is exactly "/openLicenseForm" calls GuiLicense.go(false) and gets the body "OK"; every other
 * request gets "NOK". Both replies use the same 200 JSON header.
 */
package com.lordalio.listener;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.elneza.gui.GuiLicense;

/**
 * Fetch information from the post request This class implements a simple
 * implementation to get headers and post/get data.
 *
 */
public class Responser implements Runnable {

    private OutputStream out;
    private InputStream input;
    private HashMap<String, String> headerFields;
    /**
     * The status and header lines end in CRLF, and a blank line ends the header.
     */
    private static final String RESPONSEHEADER = "HTTP/1.1 200 OK\r\n" + "Access-Control-Allow-Origin: *\r\n"
            + "Content-type:" + "application/json\r\n\r\n";

    public Responser(InputStream input, OutputStream outputStream, SimpleHttpServer simpleHttpServer) {
        this.out = outputStream;
        this.input = input;

    }

    @Override
    public void run() {
        // parseHeader reads headerFields, so this map must be filled before it runs.
        headerFields = SimpleHttpServer.getHeaderToArray(input);
        String httpResponse = "";
        boolean openForm = parseHeader();
        if (openForm) {
        	System.err.println("openForm");
            GuiLicense gi = new GuiLicense();
            gi.go(false);
            httpResponse = RESPONSEHEADER + "OK";
            System.out.println("Response to " + headerFields.get("URLPATH") + ": OK");
        } else {
        	System.err.println("NO openForm");
            httpResponse = RESPONSEHEADER + "NOK";
            System.out.println("Response to " + headerFields.get("URLPATH") + ": NOK");
        }

        try {
            out.write(httpResponse.getBytes("UTF-8"));
            out.flush();
            // Closing a socket's output stream also closes the socket, which ends the connection.
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean parseHeader() {
        boolean ret = false;
        String verb = headerFields.get("VERB");
        // VERB is missing when the stream ends before the blank line that closes the head; such a
        // request answers NOK.
        if (verb == null) {
            return false;
        }
        System.out.println(">>>>>>>>>>>>>>>>>>>>>>> Processing " + headerFields.get("URLPATH"));
        switch (verb) {
            case "GET":
                // For "GET /openLicenseForm?x=1 HTTP/1.1", key "GET" holds "/openLicenseForm?x=1",
                // and splitting leaves "/openLicenseForm". Pattern.quote is needed because split
                // takes a regex, where "?" alone is a quantifier.
                ret = "/openLicenseForm".equals(headerFields.get("GET").split(Pattern.quote("?"))[0]);
                break;
        }
        return ret;
    }
}
