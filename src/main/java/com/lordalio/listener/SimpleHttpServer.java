/*
 * Listens on the loopback port 22222 and gives each accepted socket to a new Responser on its own
 * thread. The static parsers read a request head one character at a time into a map. Each header
 * line becomes name to value, and the request line maps its verb to the path. After the blank
 * line, VERB and URLPATH are added. getHeaderToArray stops at the head and then reads a POST body
 * of Content-Length bytes into CONTENT. getHeaderToArrayOld collects body characters in the same
 * loop.
 */
package com.lordalio.listener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Simple HTTP server; run it to listen for requests and hand each connection
 * to a {@link Responser}.
 *
 */
public class SimpleHttpServer implements Runnable {

    private ServerSocket server;
    private int httpPort=22222;

    @Override
    public void run() {
        initServer();
        // server stays null if the first bind fails, and then the loop never runs.
        while (server != null && !server.isClosed()) {
            try {
                Socket socket = server.accept();
                Responser responser = new Responser(socket.getInputStream(), socket.getOutputStream(), this);
                Thread th = new Thread(responser);
                th.start();
            } catch (Exception e) {
                e.printStackTrace();
                // After any failure the listening socket is closed and rebound. If binding or
                // rebinding fails, the loop ends.
                initServer();
            }
        }
    }

    private void initServer() {
        if (server != null) {
            try {
                server.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // With a backlog of 50 and a loopback-only bind, only connections from this machine
            // are accepted.
            server = new ServerSocket(httpPort, 50, InetAddress.getLoopbackAddress());
            System.out.println("Listening for connection on port " + httpPort + " ....");
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Reads the head and body in one pass and returns as soon as the body's UTF-8 length equals
     * Content-Length.
     */
    public static HashMap<String, String> getHeaderToArrayOld(InputStream inputStream) {
        String headerTempData = "";
        Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        String lastLine = "";

        HashMap<String, String> headerFields = new HashMap<String, String>();
        try {
            int c;
            String content = "";
            int contentLength = 0;
            while ((c = reader.read()) != -1) {
                headerTempData += (char) c;
                lastLine += (char) c;
                if (lastLine.contains("\r\n")) {
                    String[] pieces;
                    try {
                        // On the first line lastLine and headerTempData are the same string, so
                        // only later lines can take the colon split.
                        if (lastLine.contains(":") && !lastLine.equals(headerTempData)) {
                            // Only the text between the first and second colon is kept. For "Host:
                            // localhost:22222" the value is "localhost".
                            pieces = lastLine.split(":");
                        } else {
                            // The first line is the request line. "GET /path HTTP/1.1"
                            // maps "GET" to "/path", which becomes URLPATH later.
                            pieces = lastLine.split(" ");
                        }
                        String field = pieces[0].trim();
                        String value = "";
                        try {
                            value = pieces[1].trim();
                        } catch (Exception e) {

                        }
                        // A repeated header name overwrites the earlier value.
                        headerFields.put(field, value);

                        if (field.equals("Content-Length")) {
                            // A non-numeric value throws here, the outer catch swallows it, and
                            // contentLength stays at its previous value.
                            contentLength = Integer.valueOf(value);
                        }

                    } catch (Exception e) {

                    }
                    lastLine = "";
                }
                if (headerTempData.contains("\r\n\r\n")) {

                    // Every '\n' read after the blank line is left out of content, including the
                    // '\n' that ends the blank line.
                    if (c != '\n') {
                        content += (char) c;
                    }

                    // Content-Length counts the body's UTF-8 bytes.
                    if (contentLength == content.getBytes(StandardCharsets.UTF_8).length) {
                        String verb = "";
                        // The verb is the first word of the request line.
                        if (headerTempData.startsWith("POST ")) {
                            verb = "POST";
                            headerFields.put("URLPATH", headerFields.get("POST"));

                        } else if (headerTempData.startsWith("GET ")) {
                            verb = "GET";
                            headerFields.put("URLPATH", headerFields.get("GET"));
                        }
                        headerFields.put("VERB", verb);
                        headerFields.put("CONTENT", content);
                        return headerFields;
                    }
                }

            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
        // Reached only at end of stream, so the map may lack VERB, URLPATH and CONTENT.
        return headerFields;
    }

    public static HashMap<String, String> getHeaderToArray(InputStream inputStream) {
        String headerTempData = "";
        String verb = "";
        // Headers and body are decoded as UTF-8.
        Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        String lastLine = "";

        HashMap<String, String> headerFields = new HashMap<String, String>();
        int contentLength = 0;
        // Start of the timing that is logged after a POST body has been read.
        long startTime = System.currentTimeMillis();
        try {
            int c;
            while ((c = reader.read()) != -1) {
                headerTempData += (char) c;
                lastLine += (char) c;
                if (lastLine.contains("\r\n")) {
                    String[] pieces;
                    try {
                        // The request line, the first, is split on spaces even when its path holds a colon.
                        if (lastLine.contains(":") && !lastLine.equals(headerTempData)) {
                            pieces = lastLine.split(":");
                        } else {
                            pieces = lastLine.split(" ");
                        }
                        String field = pieces[0].trim();
                        String value = "";
                        try {
                            value = pieces[1].trim();
                        } catch (Exception e) {

                        }
                        // A repeated header name overwrites the earlier value. A line with no
                        // value maps to "".
                        headerFields.put(field, value);

                        if (field.equals("Content-Length")) {
                            // A malformed length throws, the surrounding catch swallows it, and
                            // the body length stays 0.
                            contentLength = Integer.valueOf(value);
                        }

                    } catch (Exception e) {

                    }
                    lastLine = "";
                }
                // The verb is the first word of the request line.
                if (headerTempData.contains("\r\n\r\n")) {
                    if (headerTempData.startsWith("POST ")) {
                        verb = "POST";
                        headerFields.put("URLPATH", headerFields.get("POST"));

                    } else if (headerTempData.startsWith("GET ")) {
                        verb = "GET";
                        headerFields.put("URLPATH", headerFields.get("GET"));
                    }
                    headerFields.put("VERB", verb);
                    // Leaving here keeps the reader just past the blank line, so the body loop
                    // below continues from the same reader.
                    break;
                }

            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        // A GET, any other verb, or a head that never ended (verb "") returns without CONTENT.
        if (verb.equals("POST") ) {
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < contentLength; i++) {
                try {
                    // Each read returns a decoded char, and Content-Length counts its UTF-8 bytes:
                    // two or three from 0x80, two for each half of a surrogate pair. The body stops
                    // short at end of stream.
                    int c = reader.read();
                    if (c == -1) {
                        break;
                    }
                    content.append((char) c);
                    // Worked example: "é" (U+00E9) adds 1 here plus the loop's 1, which equals its
                    // 2 UTF-8 bytes. "€" (U+20AC) counts 3. Each half of a surrogate pair counts
                    // 2, so the pair counts 4.
                    i += c < 0x80 ? 0 : c < 0x800 || Character.isSurrogate((char) c) ? 1 : 2;
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            headerFields.put("CONTENT", content.toString());
            // Elapsed milliseconds since the parse began, covering both the head and the body.
            double diff = System.currentTimeMillis() - startTime;
            System.out.format("POST DATA received in %f milliseconds\n", diff);
            return headerFields;

        }
        return headerFields;

    }
}
