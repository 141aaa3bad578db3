/*
 * Keeps a growable list of archive entries, with the constant INDEX_NAME set to "archive".
 */
package com.atlassian.codeindexer.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArchiveData {
    public static final String INDEX_NAME = "archive";

    private final List<ArchiveEntry> entries;

    public ArchiveData() {
        this(Collections.<ArchiveEntry>emptyList());
    }

    public ArchiveData(final List<ArchiveEntry> entries) {
        // Copied into a new ArrayList so addEntry still works when the input is the immutable
        // empty list from the no-arg constructor.
        this.entries = new ArrayList<ArchiveEntry>(entries);
    }

    public List<ArchiveEntry> getEntries() {
        return entries;
    }

    public void addEntry(ArchiveEntry entry) {
        entries.add(entry);
    }
}
