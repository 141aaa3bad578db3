package com.atlassian.codeindexer.indexer;

import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads one regular expression per line from a URL and tests strings against them. An empty list
 * matches nothing.
 */
public class PatternList
{
    private final List<Pattern> patterns;

    private static final Logger log = LoggerFactory.getLogger(PatternList.class);

    public PatternList(URL patternListUrl) throws IOException
    {
        // Lines starting with "#" are skipped. Blank or indented lines are compiled as patterns,
        // and an invalid one throws PatternSyntaxException here. The file is decoded with the
        // JVM's default charset.
        this.patterns = Resources.readLines(patternListUrl, Charset.defaultCharset())
                .stream()
                .filter(s -> !s.startsWith("#"))
                .map(Pattern::compile)
                .collect(Collectors.toList());
        log.debug("Patterns loaded from '{}' are: {}", patternListUrl, patterns);
    }

    /**
     * Check if the supplied object matches any of the given patterns. For a pattern to match, the whole string needs to
     * match the pattern.
     *
     * @param obj the object that needs to be tested.
     * @return true if any of the patterns matches the object.
     */
    public boolean anyMatch(final String obj)
    {
        boolean matches = this.patterns.stream().anyMatch(p -> p.matcher(obj).matches());
        log.debug("Result for anyMatch on '{}' is: {}", obj, matches);
        return matches;
    }

}
