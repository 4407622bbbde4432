package com.lordalio.listener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

/**
 * Simple HTTP server; run it to listen for requests and hand each connection
 * to a {@link Responser}.
 *
 */
public class SimpleHttpServer implements Runnable {

    private ServerSocket server;
    /**
     * Fixed port, bound only to the loopback address, so only local clients can connect.
     */
    private int httpPort=22222;

    @Override
    public void run() {
        initServer();
        // Each accepted socket gets its own thread, so one slow request does not hold up accept.
        while (true) {
            try {
                Socket socket = server.accept();
                Responser responser = new Responser(socket.getInputStream(), socket.getOutputStream(), this);
                Thread th = new Thread(responser);
                th.start();
            } catch (Exception e) {
                e.printStackTrace();
                // After any failure the listening socket is closed and rebound. If rebinding
                // fails, server stays null and the loop keeps failing.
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
            // Backlog of 50 pending connections.
            server = new ServerSocket(httpPort, 50, InetAddress.getLoopbackAddress());
            System.out.println("Listening for connection on port " + httpPort + " ....");
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    public static HashMap<String, String> getHeaderToArrayOld(InputStream inputStream) {
        String headerTempData = "";
        Reader reader = new InputStreamReader(inputStream);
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
                        if (lastLine.contains(":")) {
                            // Splitting on every colon keeps only the text before the second
                            // colon, so "Host: localhost:22222" is stored as "localhost".
                            pieces = lastLine.split(":");
                        } else {
                            // A line without a colon is the request line. "GET /path HTTP/1.1"
                            // maps "GET" to "/path", which becomes URLPATH later.
                            pieces = lastLine.split(" ");
                        }
                        String field = pieces[0].trim();
                        String value = "";
                        try {
                            value = pieces[1].trim();
                        } catch (Exception e) {

                        }
                        headerFields.put(field, value);

                        if (field.equals("Content-Length")) {
                            // A non-numeric length throws, and the outer catch silently skips it,
                            // leaving the length at 0.
                            contentLength = Integer.valueOf(value);
                        }

                    } catch (Exception e) {

                    }
                    lastLine = "";
                }
                if (headerTempData.contains("\r\n\r\n")) {

                    // Body characters are collected one per read after the blank line, skipping
                    // every newline.
                    if ((char) c != '\n') {
                        content += (char) c;
                    }

                    if (contentLength == content.length()) {
                        String verb = "";
                        // The verb is found by searching the whole header text, not only the
                        // request line.
                        if (headerTempData.contains("POST")) {
                            verb = "POST";
                            headerFields.put("URLPATH", headerFields.get("POST"));

                        } else if (headerTempData.contains("GET")) {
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
        return headerFields;
    }

    public static HashMap<String, String> getHeaderToArray(InputStream inputStream) {
        String headerTempData = "";
        String verb = "";
        // The platform default charset is used here, while the body below is decoded as UTF-8.
        Reader reader = new InputStreamReader(inputStream);
        String lastLine = "";

        HashMap<String, String> headerFields = new HashMap<String, String>();
        int contentLength = 0;
        long ini = System.currentTimeMillis();
        try {
            int c;
            // Characters are appended one at a time until the header block ends with a blank line.
            while ((c = reader.read()) != -1) {
                headerTempData += (char) c;
                lastLine += (char) c;
                if (lastLine.contains("\r\n")) {
                    String[] pieces;
                    try {
                        if (lastLine.contains(":")) {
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
                        headerFields.put(field, value);

                        if (field.equals("Content-Length")) {
                            contentLength = Integer.valueOf(value);
                        }

                    } catch (Exception e) {

                    }
                    lastLine = "";
                }
                // The verb is chosen by a substring search. A GET whose headers contain "POST"
                // anywhere is treated as POST.
                if (headerTempData.contains("\r\n\r\n")) {
                    if (headerTempData.contains("POST")) {
                        verb = "POST";
                        // URLPATH is the text after the verb on the request line, including any
                        // query string.
                        headerFields.put("URLPATH", headerFields.get("POST"));

                    } else if (headerTempData.contains("GET")) {
                        verb = "GET";
                        headerFields.put("URLPATH", headerFields.get("GET"));
                    }
                    headerFields.put("VERB", verb);
                    break;
                }

            }
        } catch (IOException ex) {
            System.err.println(ex.getMessage());
        }

        // Only POST bodies are read. Their length is taken from Content-Length, and 0 gives an
        // empty body.
        if (verb.equals("POST") ) {
        	int total = 0;
            total = contentLength;
            

            byte[] stringBytes = new byte[total];
            for (int i = 0; i < total; i++) {
                try {
                    // Each read returns a decoded char, not a raw byte, so a multibyte character
                    // is cut to its low byte. At end of stream -1 becomes 0xFF.
                    stringBytes[i] = (byte) reader.read();
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
            try {
                String content = new String(stringBytes, "UTF-8");
                headerFields.put("CONTENT", content);
                // Elapsed time is measured from the start of header parsing, not from the body.
                double diff = (double) (System.currentTimeMillis() - ini);
                System.out.format("POST DATA received in %f milliseconds\n", diff);
                return headerFields;

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        return headerFields;

    }
}
