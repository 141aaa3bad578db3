/*
 * Contract for a per-file indexer: name, raw flag, path filter, index.
 */
package com.atlassian.codeindexer.indexer.index;

import java.nio.file.Path;

public interface Indexer
{
    String getName();

    boolean keepRaw();

    Object index(Path file);

    boolean handles(Path path);
}
