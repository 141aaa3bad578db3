/*
 * Hashes every file met during a walk with SHA-1 and writes one JSON entry per distinct content,
 * keyed by the hash, holding its size and the results of the indexers that claim the path.
 * Archives are opened as file systems and walked recursively through the base class, with their
 * entry list stored as ArchiveData. A map shared across all scans in one run records the hashes
 * already written, so repeated content is written once. Files that any indexer wants kept are also
 * copied raw into a directory, each named by its hash.
 */
package com.atlassian.codeindexer.indexer.scan;

import com.atlassian.codeindexer.indexer.Util;
import com.atlassian.codeindexer.indexer.index.Indexer;
import com.atlassian.codeindexer.model.ArchiveData;
import com.atlassian.codeindexer.model.ArchiveEntry;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.FileSystemUtils;

/**
 * A Scanner that invokes the {@link Indexer}s injected into it on any non-directories
 * visited and adds the results to the indexes section of the resulting JSON.
 *
 * If any of the indexers require the raw resource it's written to disk.
 *
 * Resources in archives are found recursively with a strategy injected by Spring.
 */
@Named
public class IndexScanner extends AbstractArchiveWalkingPathScanner {

    private static final Logger log = LoggerFactory.getLogger(IndexScanner.class);

    private final List<Indexer> indexers;
    private final File rawDirectory;
    /**
     * Maps each content hash to the hyphen-joined indexer names it was written under. It lives for
     * the whole run and spans every scan root.
     */
    private final Map<String, String> handledResources;

    @Inject
    public IndexScanner(
            final ScannerConfiguration scannerConfiguration,
            @Value("${com.atlassian.codeindexer.rawOutput}") final File rawDirectory,
            final Indexer... indexers) throws IOException {
        super(scannerConfiguration);
        this.indexers = ImmutableList.copyOf(indexers);
        this.rawDirectory = rawDirectory;
        // The raw directory is wiped and recreated on each construction, so raw files from an
        // earlier run never clash with the CREATE_NEW writes below. mkdir returns false, and the
        // constructor throws, if the parent directory is missing.
        FileSystemUtils.deleteRecursively(this.rawDirectory);
        if (!this.rawDirectory.mkdir()) {
            throw new IOException("Cannot create '" + rawDirectory + "' for raw storage");

        }
        handledResources = new HashMap<>();
    }

    @Override
    protected String doVisitArchive(final Path archivePath, final JsonGenerator jsonGenerator) throws IOException {
        final byte[] archiveBytes = Files.readAllBytes(archivePath);
        final String resourceHash = Util.calculateSha1ForBytes(archiveBytes);
        final String theseIndexers = ArchiveData.INDEX_NAME;
        // Claiming the hash before the walk means a second copy of the same archive, met later in
        // this or another root, is not walked again.
        final String priorIndexers = handledResources.putIfAbsent(resourceHash, theseIndexers);
        if (priorIndexers == null) {
            final int size = archiveBytes.length;
            try (FileSystem archiveFileSystem = getFileSystemForArchive(archivePath)) {
                // Nested files are written to the generator during this scan, so they appear in
                // the JSON before the archive's own entry.
                final List<ArchiveEntry> entries = scan(archiveFileSystem.getPath("/"), jsonGenerator);
                final ArchiveData archiveData = new ArchiveData(entries);
                writeResourceAndIndexes(jsonGenerator, resourceHash, size, Collections.singletonMap(ArchiveData.INDEX_NAME, archiveData));
            }
        } else {
            // Bytes already written under file indexers, or the reverse, are logged and not
            // rewritten. The hash is still returned for the listing.
            if (!theseIndexers.equals(priorIndexers)) {
                log.error("Resource '{}' appeared at '{}' for indexers '{}', but already indexed as '{}'", resourceHash, archivePath, theseIndexers, priorIndexers);
            }
        }
        return resourceHash;
    }

    @Override
    protected String doVisitFile(final Path path, final JsonGenerator jsonGenerator) throws IOException {
        byte[] resource;
        try {
            resource = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new IOException("Error processing '" + path + "'", e);
        }
        final String resourceHash = Util.calculateSha1ForBytes(resource);
        final List<Indexer> handlingIndexers = indexers.stream().filter(indexer -> indexer.handles(path)).collect(Collectors.toList());
        // A path that no indexer handles writes nothing, but its hash is still returned so the
        // enclosing listing records it.
        if (!handlingIndexers.isEmpty()) {
            // The dedupe key is the indexer names in injection order: indexers "a" and "b" give
            // "a-b".
            final String theseIndexers = handlingIndexers.stream().map(Indexer::getName).collect(Collectors.joining("-"));
            final String priorIndexers = handledResources.putIfAbsent(resourceHash, theseIndexers);
            if (priorIndexers == null) {
                // Null index results are dropped from the written "indexes" map. When several
                // indexers fail, the first failure is kept under "error"; all of them are logged.
                final Map<String, Object> indexes = handlingIndexers.stream()
                        .map(indexer -> indexWithErrorHandling(indexer, path))
                        .filter(entry -> Objects.nonNull(entry.getValue()))
                        .collect(Collectors.toMap(Entry::getKey, Entry::getValue, (first, later) -> first));
                if (handlingIndexers.stream().anyMatch(Indexer::keepRaw)) {
                    File rawFile = new File(rawDirectory, resourceHash);
                    // CREATE_NEW would throw if the file existed. The first-claim check above
                    // ensures each hash reaches this write at most once per run.
                    Files.write(rawFile.toPath(), resource, StandardOpenOption.CREATE_NEW);
                }

                writeResourceAndIndexes(jsonGenerator, resourceHash, resource.length, indexes);
            } else {
                if (!priorIndexers.equals(theseIndexers)) {
                    log.error("Resource '{}' appeared at '{}' for indexers '{}', but already indexed as '{}'", resourceHash, path, theseIndexers, priorIndexers);
                }
            }
        }
        return resourceHash;
    }

    /**
     * JSON body stored under the "error" key when an indexer throws. The no-argument constructor
     * and the getters suit Jackson.
     */
    public static class IndexerFailure {
        private String indexer;
        private String exceptionClass;
        private String message;

        public IndexerFailure() {
        }

        public IndexerFailure(String indexer, String exceptionClass, String message) {
            this.indexer = indexer;
            this.exceptionClass = exceptionClass;
            this.message = message;
        }

        public IndexerFailure(Indexer indexer, Throwable throwable) {
            this(indexer.getName(), throwable.getClass().getName(), throwable.getMessage());
        }

        public String getIndexer() {
            return indexer;
        }

        public String getExceptionClass() {
            return exceptionClass;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Only RuntimeException is caught. The entry pairs the indexer's name with its result, or
     * "error" with an IndexerFailure, so one failing indexer does not stop the others or the walk.
     */
    private Entry<String, Object> indexWithErrorHandling(Indexer indexer, Path path) {
        try {
            return new SimpleImmutableEntry<>(
                    indexer.getName(),
                    indexer.index(path));
        } catch (RuntimeException runtime) {
            //Keep scanning but log the error
            log.error("Indexer {} failed at {}: {}", indexer.getName(), path.toString(), runtime.getMessage(), runtime);
            return new SimpleImmutableEntry<>("error", new IndexerFailure(indexer, runtime));
        }
    }


    /**
     * Writes "hash": {"size": n, "indexes": {...}} into the currently open resources object. The
     * indexes map is serialized through the generator's codec.
     */
    private static void writeResourceAndIndexes(final JsonGenerator jsonGenerator, final String resourceHash, final int size, final Map<String, Object> indexes) throws IOException {
        jsonGenerator.writeObjectFieldStart(resourceHash);
        jsonGenerator.writeNumberField("size", size);
        jsonGenerator.writeObjectField("indexes", indexes);
        jsonGenerator.writeEndObject(); //resourceHash
    }
}
