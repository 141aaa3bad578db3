/*
 * Spring bean that approves a path unless its file name matches a regex from a list, which is
 * loaded once at startup from a configurable resource.
 */
package com.atlassian.codeindexer.indexer.scan;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;

/**
 * {@link java.util.function.Predicate} of {@link java.nio.file.Path} whose function returns true if the {@code Path} is not blacklisted
 */
@Named
public class Blacklist implements Predicate<Path> {

    @Value("${com.atlassian.codeindexer.blacklist:index-blacklist.txt}")
    private Resource blacklist;

    RegexListPredicate regexListPredicate;

    @PostConstruct
    public void init() throws IOException {
        regexListPredicate = new RegexListPredicate(blacklist.getURL());
    }

    @Override
    public boolean test(final Path path) {
        // Inverts the match: a file name matching any listed pattern yields false.
        return !regexListPredicate.test(path);
    }
}
