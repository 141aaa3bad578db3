/*
 * A location to scan, given as a URI, together with the archive entries found under it; the no-arg
 * constructor leaves the URI null and starts with an empty list.
 */
package com.atlassian.codeindexer.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScanRoot {
    private URI uri;

    private final List<ArchiveEntry> entries;

    public ScanRoot() {
        this(null, Collections.<ArchiveEntry>emptyList());
    }

    public ScanRoot(final URI uri, final List<ArchiveEntry> entries) {
        this.uri = uri;
        // Copied into an ArrayList so addEntry can append even when the given list is immutable.
        this.entries = new ArrayList<ArchiveEntry>(entries);
    }

    public URI getUri() {
        return uri;
    }

    public void setUri(final URI uri) {
        this.uri = uri;
    }

    public List<ArchiveEntry> getEntries() {
        return entries;
    }

    public void addEntry(ArchiveEntry entry) {
        entries.add(entry);
    }
}
