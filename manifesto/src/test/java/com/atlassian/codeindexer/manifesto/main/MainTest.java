/*
 * Exercises the manifesto program end to end. Before each test an HTTP server on a free loopback
 * port serves files from work/served by request path, and after each test it is stopped. serve()
 * places the responses, and run() starts Main against that server with a version, output locations
 * under work and a product name, returning the exit code. The tests serve an env entry that maps a
 * name to a hash, and the manifest under static/ plus that hash.
 */
package com.atlassian.codeindexer.manifesto.main;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the manifesto program as Main starts it, against a manifesto server of the test's own on
 * 127.0.0.1 and the build host stand-in of stubs/ (its ssh and scp first on PATH, see the pom).
 */
class MainTest {

    @TempDir
    Path work;

    private HttpServer server;

    @BeforeEach
    void startManifestoServer() throws IOException {
        // Port 0 takes a free port, and run() reads the one chosen from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final Path file = work.resolve("served" + exchange.getRequestURI().getPath());
            // The request path starts with a slash, so it resolves under work/served. A missing or
            // empty file is answered with 404 and no body (length -1).
            final byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopManifestoServer() {
        server.stop(0);
    }

    @Test
    void downloadsTheNamedProductWithItsPluginsAndKeepsThemOnTheNextRun() throws Exception {
        serve("api/env/jirastudio-test", "{\"hash\": \"h1\"}");
        final String manifest = "{\"tracker::version\": \"1.0\", \"wiki::version\": \"3.0\",\n"
                + " \"tracker::psd\": {\"reports\": {\"artifact\": \"tracker-reports\", \"version\": \"2.1\"}}}\n";
        serve("static/h1", manifest);
        final Path downloads = work.resolve("downloads");

        assertEquals(0, run("jirastudio-test", "tracker"));
        assertEquals(manifest, new String(Files.readAllBytes(work.resolve("manifest.json")), StandardCharsets.UTF_8));
        assertTrue(Files.isRegularFile(downloads.resolve("tracker/1.0/bin/start.sh")));
        assertTrue(Files.isRegularFile(downloads.resolve("plugins/tracker-reports-2.1.jar")));
        assertFalse(Files.exists(downloads.resolve("wiki")));

        final Path kept = Files.createFile(downloads.resolve("tracker/1.0/kept"));
        final Path stale = Files.createFile(downloads.resolve("stale"));
        // The second run passes the hash itself, for which no env entry is served, and must still
        // succeed. Files inside the product's version directory are kept, while others at the
        // download root are removed.
        assertEquals(0, run("h1", "tracker"));
        assertTrue(Files.exists(kept));
        assertTrue(Files.isRegularFile(downloads.resolve("plugins/tracker-reports-2.1.jar")));
        assertFalse(Files.exists(stale));
    }

    @Test
    void failsForAnUnknownProductAndForAPluginThatTheHostLacks() throws Exception {
        serve("static/h2", "{\"wiki::version\": \"3.0\", \"wiki::psd\": {\"gone\": {\"artifact\": \"wiki-gone\", \"version\": \"9.9\"}}}");

        // An unknown product makes the run throw, with the message on the exception's cause.
        final IllegalStateException unknown = assertThrows(IllegalStateException.class, () -> run("h2", "tracker"));
        assertEquals("Product 'tracker' not present in manifesto version 'h2'", unknown.getCause().getMessage());

        // A plugin that the host lacks gives exit status 1, but the product itself is still
        // downloaded.
        assertEquals(1, run("h2", "wiki"));
        assertTrue(Files.isRegularFile(work.resolve("downloads/wiki/3.0/VERSION")));
    }

    private void serve(final String path, final String content) throws IOException {
        final Path file = work.resolve("served").resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    private int run(final String version, final String productName) {
        // exit() closes the context and returns its exit code.
        return SpringApplication.exit(SpringApplication.run(Main.class,
                "--com.atlassian.codeindexer.manifesto.url=http://127.0.0.1:" + server.getAddress().getPort(),
                "--com.atlassian.codeindexer.manifesto.version=" + version,
                "--com.atlassian.codeindexer.manifesto.manifestOutput=" + work.resolve("manifest.json"),
                "--com.atlassian.codeindexer.manifesto.downloadOutput=" + work.resolve("downloads"),
                "--com.atlassian.codeindexer.manifesto.unicornInstance=127.0.0.1",
                productName));
    }
}
