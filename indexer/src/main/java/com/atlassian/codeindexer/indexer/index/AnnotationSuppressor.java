package com.atlassian.codeindexer.indexer.index;

import com.atlassian.codeindexer.indexer.PatternList;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;

/***
 * A class to hold properties related to suppressing annotation fields from the index based on their qualified field names
 * built as: annotationName + "#" + fieldName. Where annotationName is the binary name of an annotation: e.g. javax.ejb.Stateless
 */

@Named
public class AnnotationSuppressor
{
    /**
     * Falls back to suppressed-annotations.txt when the property is unset. The resource must
     * resolve to a URL, or init fails with IOException.
     */
    @Value("${com.atlassian.codeindexer.suppressedAnnotations:suppressed-annotations.txt}")
    private Resource suppressedAnnotationsResource;

    PatternList qualifiedFieldNamePredicate;

    /**
     * Runs after injection. The pattern list is null until this runs, so isSuppressed must not be
     * called before it.
     */
    @PostConstruct
    public void init() throws IOException
    {
        qualifiedFieldNamePredicate = new PatternList(suppressedAnnotationsResource.getURL());
    }

    /***
     * Given an annotationName and a field name (usually of an annotation) determines if these are
     * suppressed in the index.
     *
     * @param annotationName the fully qualified name of an annotation: e.g. javax.ejb.Stateless
     * @param annotationElementName the name of an annotation field.
     * @return true if the annotation is suppressed.
     */
    public boolean isSuppressed(String annotationName, String annotationElementName)
    {
        // Patterns must match the whole key, e.g. "javax.ejb.Stateless#name". Nested class names
        // keep '$', which has to be escaped in a pattern.
        return qualifiedFieldNamePredicate.anyMatch(annotationName + '#' + annotationElementName);
    }
}
