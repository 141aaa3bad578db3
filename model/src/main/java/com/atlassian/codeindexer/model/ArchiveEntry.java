package com.atlassian.codeindexer.model;

/**
 * One visited file: its path relative to the walked root and the hash of its content. The hash is
 * null for a file that was skipped.
 */
public class ArchiveEntry {
    private String path;
    private String hash;

    public ArchiveEntry() {
    }

    public ArchiveEntry(final String path, final String hash) {
        this.path = path;
        this.hash = hash;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String toString() {
        return "ArchiveEntry{" +
                "path='" + path + '\'' +
                ", hash='" + hash + '\'' +
                '}';
    }
}
