package com.atlassian.codeindexer.indexer.scan;

import com.atlassian.codeindexer.indexer.PatternList;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.function.Predicate;

public class RegexListPredicate implements Predicate<Path> {

    final PatternList patternList;

    public RegexListPredicate(URL regexList) throws IOException {
        this.patternList = new PatternList(regexList);
    }

    /**
     * @param path to test
     * @return True if the path's file name matches any of the patterns, False otherwise.
     */
    @Override
    public boolean test(final Path path) {
        // Only the last name element is matched, e.g. "lib/foo-1.0.jar" is tested as
        // "foo-1.0.jar".
        return patternList.anyMatch(path.getFileName().toString());
    }
}
