// Stand-in for the Apptimize server: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver)
// that serves the metadata file given to it, keeps the events posted to it and serves image files.
// Start: java -cp <classes> com.apptimize.StubServer <metadata.json> [imageDir] [port], or StubServer.start(..) in tests.
package com.apptimize;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {
    private final HttpServer server;
    private final File imageDir;
    private volatile byte[] metadata;
    private volatile int status = 200;
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile int metadataRequests;

    private StubServer(HttpServer server, byte[] metadata, File imageDir) {
        this.server = server;
        this.metadata = metadata;
        this.imageDir = imageDir;
    }

    public static StubServer start(int port, File metadataFile, File imageDir) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer stub = new StubServer(http, metadataFile == null ? new byte[0] : Files.readAllBytes(metadataFile.toPath()), imageDir);
        http.createContext("/", stub::handle);
        http.start();
        return stub;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setMetadata(String json) {
        metadata = json.getBytes(StandardCharsets.UTF_8);
    }

    /** The HTTP status the metadata is served with (200 unless set). */
    public void setStatus(int status) {
        this.status = status;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        String type = "application/json";
        if ("POST".equals(ex.getRequestMethod())) {
            events.add(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/images/") && imageDir != null) {
            File f = new File(imageDir, new File(path).getName());
            body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            code = f.isFile() ? 200 : 404;
            type = "image/png";
        } else {
            metadataRequests++;
            body = metadata;
            code = status;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(args.length > 2 ? Integer.parseInt(args[2]) : 8080, new File(args[0]), args.length > 1 ? new File(args[1]) : null);
        System.out.println("stub server at " + stub.getUrl());
    }
}
