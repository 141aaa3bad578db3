package com.atlassian.codeindexer.indexer.scan;

import com.atlassian.codeindexer.indexer.Util;
import com.atlassian.codeindexer.model.ArchiveEntry;
import com.atlassian.codeindexer.model.ScanRoot;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * Base class for scanners that walk an archive.
 * You should not change the JsonGenerator outside of a visit method - there's no guarantee scanner order.
 */
public abstract class AbstractArchiveWalkingPathScanner implements UriScanner {

    private static final Logger log = LoggerFactory.getLogger(AbstractArchiveWalkingPathScanner.class);

    /**
     * Matched against the lowercased extension, so "App.JAR" also counts as an archive.
     */
    private static final List<String> ARCHIVE_FILE_EXTENSIONS = Arrays.asList("jar", "war", "zip", "ear");

    private final ScannerConfiguration scannerConfiguration;

    /**
     * allowRecursePredicate decides, by file name only, whether an archive is opened. archiveLimit
     * caps how many archives one walk opens. The defaults are the blacklist bean and
     * Integer.MAX_VALUE.
     */
    @Named
    public static class ScannerConfiguration {
        final Predicate<Path> allowRecursePredicate;
        final int archiveLimit;

        @Inject
        public ScannerConfiguration(
                @Value("#{${com.atlassian.codeindexer.scanner.recursionStrategy:blacklist}}") final Predicate<Path> allowRecursePredicate,
                @Value("#{${com.atlassian.codeindexer.core.archiveIndexLimit:T(java.lang.Integer).MAX_VALUE}}") final int archiveLimit
        ) {
            this.allowRecursePredicate = allowRecursePredicate;
            this.archiveLimit = archiveLimit;
        }
    }

    public AbstractArchiveWalkingPathScanner(final ScannerConfiguration scannerConfiguration) {
        this.scannerConfiguration = scannerConfiguration;
    }

    @Override
    public String getScheme() {
        return "file";
    }

    /**
     * Paths.get(URI) needs an installed provider for the URI's scheme, which is why only "file" is
     * declared.
     */
    @Override
    public ScanRoot scan(final URI scanUri, JsonGenerator jsonGenerator) throws IOException {
        final List<ArchiveEntry> entries = scan(Paths.get(scanUri), jsonGenerator);
        return new ScanRoot(scanUri, entries);
    }

    /**
     * Also used for the inside of archives, where scanRoot is "/" of a zip file system and entries
     * are relative to that archive.
     */
    protected List<ArchiveEntry> scan(final Path scanRoot, JsonGenerator jsonGenerator) throws IOException {
        log.debug("Scanning path: '{}' in filesystem '{}'", scanRoot, scanRoot.getFileSystem());
        final long startTime = System.currentTimeMillis();
        List<ArchiveEntry> entries = walkFileTree(scanRoot, jsonGenerator);
        final double scanningTime = (System.currentTimeMillis() - startTime) / 1000.0;
        log.debug("Completed scan in {} seconds", scanningTime);
        return entries;
    }

    private List<ArchiveEntry> walkFileTree(final Path root, final JsonGenerator jsonGenerator) throws IOException {
        final List<ArchiveEntry> entries = new ArrayList<>();
        Files.walkFileTree(root, new FileVisitor<Path>() {

            // The count is per walk. Each nested archive scan starts its own counter, so a limit
            // of 2 allows two archives at this level and two inside each opened one.
            private int archiveCount = 0;

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                log.debug("Visiting file: '{}' in filesystem '{}' using {}", file, file.getFileSystem(), AbstractArchiveWalkingPathScanner.this.getClass());
                String resourceHash = null;
                // The dangling-link check must come first, because isDirectory on a broken link is
                // false. Skipped links are still listed, with a null hash.
                if (Files.isSymbolicLink(file) && !Files.exists(file)) {
                    log.info("Skipping dangling symlink: {}", file);
                } else if (Files.isSymbolicLink(file) && Files.isDirectory(file)) {
                    log.info("Skipping symlink to directory: {}", file);
                } else if (isArchive(file)) {
                    if (scannerConfiguration.allowRecursePredicate.test(file.getFileName())) {
                        final int archiveLimit = scannerConfiguration.archiveLimit;
                        if (archiveCount < archiveLimit) {
                            archiveCount++;
                            log.info("Scanning archive:'{}'", file.getFileName());
                            resourceHash = doVisitArchive(file, jsonGenerator);
                        } else {
                            log.info("Skipping archive (over limit {}):'{}'", archiveLimit, file.getFileName());
                        }
                    } else {
                        log.info("Skipping archive (recursion disallowed):'{}'", file.getFileName());
                    }
                } else {
                    resourceHash = doVisitFile(file, jsonGenerator);
                }
                // Every visited file is recorded relative to the walk root. For root /a, the file
                // /a/lib/x.jar gives "lib/x.jar".
                entries.add(new ArchiveEntry(root.relativize(file).toString(), resourceHash));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            // Any file that cannot be read aborts the whole walk and the scan of this URI.
            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException exc) throws IOException {
                throw exc;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir, final IOException exc) throws IOException {
                return FileVisitResult.CONTINUE;
            }
        });

        return entries;
    }

    /**
     * Called when a Path has been determined to be an archive.
     * It's up to the subclasses to open the archive and traverse it - and write further JSON to the jsonGenerator as necessary
     *
     * @param archivePath  a Path that is an archive file, without any sub-paths
     * @param jsonGenerator a JsonGenerator to extend with any JSON discovered by visiting directly
     * @throws IOException if there's any problem with any operations performed on the Path - the traversal will terminate immediately
     * @return the hash of the visited archive
     */
    protected abstract String doVisitArchive(Path archivePath, JsonGenerator jsonGenerator) throws IOException;


    /**
     * Called after the Path's extension has been determined. It's up to the subclasses to do something with a non-archive
     *
     * @param path a Path that has a type that isn't a known archive
     * @param jsonGenerator a JsonGenerator to extend with any JSON discovered by visiting directly
     * @throws IOException if there's a problem with the Path - the traversal is terminated immediately
     * @return the hash of the visited file
     */
    protected abstract String doVisitFile(Path path, final JsonGenerator jsonGenerator) throws IOException;


    private static boolean isArchive(final Path path) {
        final String fileExtension = Util.getFileExtensionForPath(path).toLowerCase();
        return ARCHIVE_FILE_EXTENSIONS.contains(fileExtension);
    }

    /**
     * Obtain a java.nio.file.FileSystem from a java.nio.file.Path that denotes an archive.
     *
     * This is usually a Zip File System Provider, but if the path lies inside another archive, it's first copied to a temporary zip file.
     *
     * @param path A Path that denotes an archive
     * @return a FileSystem constructed from a Path
     * @throws IOException is the filesystem can't be created or the zip can't be found.
     */
    protected static FileSystem getFileSystemForArchive(final Path path) throws IOException {
        Path zipPath = path;
        // A path inside an already opened archive is copied to a temporary file first, so the zip
        // provider opens a file on the default file system. The copy is deleted when the JVM exits.
        if ("jar".equals(path.getFileSystem().provider().getScheme())) {
            zipPath = Files.createTempFile(path.getFileName().toString(), ".zip").toAbsolutePath();
            zipPath.toFile().deleteOnExit();
            log.debug("Copying {} to temporary file {} for traversal", path, zipPath);
            Files.copy(path, zipPath, StandardCopyOption.REPLACE_EXISTING);
        }
        // The caller owns the returned file system and must close it.
        return FileSystems.newFileSystem(zipPath, null);
    }
}
