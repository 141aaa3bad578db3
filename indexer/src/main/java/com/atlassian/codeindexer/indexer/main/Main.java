/*
 * Spring Boot entry point whose runner scans each non-option command-line argument as a URI and
 * writes one pretty-printed UTF-8 JSON file. The argument's scheme picks a UriScanner from the
 * ScannerRegistry. That scanner writes its resource entries straight into the shared "resources"
 * object and returns a ScanRoot. The ScanRoots are kept until every argument is scanned and then
 * written as "roots", giving {"resources": {...}, "roots": [...]}.
 */
package com.atlassian.codeindexer.indexer.main;

import com.atlassian.codeindexer.indexer.scan.ScannerRegistry;
import com.atlassian.codeindexer.indexer.scan.UriScanner;
import com.atlassian.codeindexer.model.ScanRoot;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * An executable that indexes resources using the {@link IndexScanner}.
 */
@SpringBootApplication
@ComponentScan(basePackages = {"com.atlassian.codeindexer.indexer"})
public class Main {

    private static final Logger log = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        SpringApplication.run(Main.class, args);
    }

    @Bean
    public CommandLineRunner run(final ScannerRegistry scannerRegistry,
                                 @Value("${com.atlassian.codeindexer.jsonOutput}") final File outputFile,
                                 @Value("${nonOptionArgs:}") final String[] uriArgs) {
        return (args) -> {
            // The generator comes from an ObjectMapper's factory, so it carries that mapper as its
            // codec, which writeObjectField needs to serialize the ScanRoot list. The
            // try-with-resources block closes and flushes the file.
            try (final JsonGenerator jsonGenerator = new ObjectMapper().getFactory()
                    .createGenerator(outputFile, JsonEncoding.UTF8)
                    .useDefaultPrettyPrinter()
            ) {
                final List<ScanRoot> scanRoots = new ArrayList<>();

                jsonGenerator.writeStartObject();
                jsonGenerator.writeObjectFieldStart("resources");

                for (final String uriArg : uriArgs) {
                    URI uri = new URI(uriArg);
                    // An argument without a scheme is taken as a file path, so "target/app.jar"
                    // becomes an absolute file: URI resolved against the working directory. A
                    // string that new URI rejects throws URISyntaxException out of the runner.
                    if (uri.getScheme() == null) {
                        uri = Paths.get(uriArg).toUri();
                    }

                    log.info("Scanning {}", uri);

                    final UriScanner scanner = scannerRegistry.getScannerForScheme(uri.getScheme());
                    if (scanner == null) {
                        log.error("No scanner is registered for scheme:{}", uri.getScheme());
                        log.error("Candidates are:{}", scannerRegistry.getAllScannersForScheme(uri.getScheme()));
                        // An unknown scheme ends the whole process with status 1, so later
                        // arguments are never scanned.
                        System.exit(1);
                    }

                    scanRoots.add(scanner.scan(uri, jsonGenerator));
                }

                jsonGenerator.writeEndObject();

                jsonGenerator.writeObjectField("roots", scanRoots);

                jsonGenerator.writeEndObject();
            }
        };
    }
}
