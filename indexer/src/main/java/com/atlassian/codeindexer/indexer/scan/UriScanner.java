package com.atlassian.codeindexer.indexer.scan;

import com.atlassian.codeindexer.model.ScanRoot;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.net.URI;

/**
 * A Scanner scans a URI, adds it to the resources section of the output, and the contents of the resource might be added to the indexes section of the output.
 * Each type of resource URI should describe the URI scheme and how its URI should be specified
 * (in order to support multiple URIs for the same scheme)
 *
 */
@Deprecated
public interface UriScanner {

    /**
     * @return The scheme that this Scanner can handle
     */
    String getScheme();


    /**
     * Outputs a ScanRoot (that includes its ArchiveEntries) and writes any indexes not already written to the given jsonGenerator.
     *
     * @param scanUri a {@link java.net.URI} that is an artefact e.g. JAR or collection of resources e.g. WAR
     * @param jsonGenerator a JsonGenerator to add this scanUri's ScanRoots and ArchiveEntries - and to release any indexes
     * @return the ScanRoot representing the scanned result
     * @throws {@link IOException} if there are any of problems with the jsonGenerator or when reading the URI
     */
    ScanRoot scan(final URI scanUri, final JsonGenerator jsonGenerator) throws IOException;
}
