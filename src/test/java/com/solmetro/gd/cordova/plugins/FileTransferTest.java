/*
 * Tests of the GDFileTransfer plugin against a local HttpServer started fresh before each test and
 * stopped after it. The upload handler stores the request body and the X-Custom header in fields,
 * so assertions can check what actually went over the wire. The two files contexts serve a fixed
 * text and fixed binary bytes for download. Container files are made with the secure File class
 * before each call, because the plugin reads uploads from, and writes downloads into, existing
 * container paths.
 */
package com.solmetro.gd.cordova.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmetro.gd.cordova.example.App;
import com.solmetro.gd.file.File;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GDFileTransfer against a small HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    /**
     * Created in startServer and stopped in stopServer, so each test gets its own server.
     */
    private HttpServer server;
    /**
     * Scheme, host and port of the running server, which the tests prefix to each path.
     */
    private String base;
    /**
     * Written by the upload handler with the request body decoded as UTF-8.
     */
    private String uploaded;
    private String customHeader;
    /**
     * Body of logo.png, compared byte for byte after download, so any text conversion along the
     * way would fail the test.
     */
    private static final byte[] LOGO = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, (byte) 0xfe, (byte) 0x80};

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back once the server has
        // started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the body and header, then answers 201 with body "stored".
        server.createContext("/upload", exchange -> {
            uploaded = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            customHeader = exchange.getRequestHeaders().getFirst("X-Custom");
            reply(exchange, 201, "stored");
        });
        server.createContext("/files/report.txt", exchange -> reply(exchange, 200, "served report"));
        server.createContext("/files/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, LOGO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(LOGO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sends the status and exact body length first, then the body; closing the stream finishes the
     * exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int code, String body)
            throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Parent directories are created first, or the write to a new folder such as /docs would fail.
     */
    private static File containerFile(String path, String content) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void uploadPostsTheFileWithParamsHeadersAndProgress() throws Exception {
        App app = App.start();
        containerFile("/docs/notes.txt", "secret notes");
        // Argument order: container path, URL, form field name, file name, MIME type, form params,
        // two unused slots passed as null, and headers.
        List<App.Result> results = app.exec("GDFileTransfer", "upload", "['/docs/notes.txt', '" + base + "/upload',"
                + " 'attachment', 'notes.txt', 'text/plain', {'title': 'Notes'}, null, null, {'X-Custom': 'yes'}]");

        // Results come in order: progress entries kept open, then the final answer, so the last
        // progress entry is second to last.
        JSONObject progress = new JSONObject(results.get(results.size() - 2).message);
        assertTrue(results.get(0).keep);
        assertEquals(100, progress.getInt("lengthComputable"));
        // 12 is the length of "secret notes".
        assertEquals(12, progress.getLong("loaded"));
        assertEquals(12, progress.getLong("total"));
        JSONObject done = new JSONObject(results.get(results.size() - 1).message);
        assertEquals("stored", done.getString("response"));
        assertEquals(201, done.getInt("responseCode"));
        // bytesSent equals the length of the whole multipart body the server received, and with
        // ASCII content characters and bytes count the same.
        assertEquals(uploaded.length(), done.getLong("bytesSent"));

        assertTrue(uploaded.contains("name=\"attachment\"; filename=\"notes.txt\""));
        assertTrue(uploaded.contains("secret notes"));
        // The title part has its header lines, a blank line, then the value Notes.
        assertTrue(Pattern.compile("name=\"title\"\r\n(.+\r\n)*\r\nNotes\r\n").matcher(uploaded).find());
        assertEquals("yes", customHeader);
    }

    @Test
    public void downloadWritesTheServedBytesIntoTheContainerFile() throws Exception {
        App app = App.start();
        // The target file must already exist, as the missing-target case in the error test shows.
        File target = containerFile("/docs/report.txt", "");
        JSONObject entry = new JSONObject(app.exec("GDFileTransfer", "download",
                "['" + base + "/files/report.txt', '/docs/report.txt']").get(0).message);
        assertEquals("report.txt", entry.getString("name"));
        assertEquals("served report", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        File logo = containerFile("/docs/logo.png", "");
        app.exec("GDFileTransfer", "download", "['" + base + "/files/logo.png', '/docs/logo.png']");
        assertArrayEquals(LOGO, Files.readAllBytes(logo.toPath()));
    }

    @Test
    public void badUrlsAndMissingFilesAreErrors() throws Exception {
        App app = App.start();
        containerFile("/docs/notes.txt", "x");
        // An empty URL fails, and so does a URL with no scheme.
        assertEquals("ERROR", app.exec("GDFileTransfer", "upload", "['/docs/notes.txt', '']").get(0).status);
        assertEquals("ERROR", app.exec("GDFileTransfer", "upload",
                "['/docs/notes.txt', '127.0.0.1/upload', 'f', 'n', 'text/plain']").get(0).status);
        assertEquals("ERROR", app.exec("GDFileTransfer", "download",
                "['" + base + "/files/report.txt', '/docs/none.txt']").get(0).status);
        // No context serves /files/none.txt, so the server answers an error status and the
        // download fails without touching the existing file.
        assertEquals("ERROR", app.exec("GDFileTransfer", "download", "['" + base + "/files/none.txt', '/docs/notes.txt']").get(0).status);
        assertEquals("x", new String(Files.readAllBytes(new File("/docs/notes.txt").toPath()), StandardCharsets.UTF_8));
    }
}
