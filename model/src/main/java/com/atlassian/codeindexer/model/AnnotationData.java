/*
 * Holds one annotation occurrence: its descriptor string, its retention policy and the
 * element/value pairs attached to it, which callers append one at a time through
 * addElementValuePair. A nested annotation value points back to this type through
 * AnnotationValuedAnnotationElementData, so a whole annotation tree is built from these objects.
 */
package com.atlassian.codeindexer.model;

import java.util.ArrayList;
import java.util.List;

public class AnnotationData {
    private String descriptor;
    private AnnotationRetentionPolicy retentionPolicy;
    /**
     * Created once and never replaced; getElementValuePairs hands out this same list, so changes
     * made through it show up here.
     */
    private final List<AnnotationElementValuePair> elementValuePairs = new ArrayList<AnnotationElementValuePair>();

    public AnnotationData() {
    }

    public AnnotationData(final String descriptor, final AnnotationRetentionPolicy retentionPolicy) {
        this.descriptor = descriptor;
        this.retentionPolicy = retentionPolicy;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(final String descriptor) {
        this.descriptor = descriptor;
    }

    public AnnotationRetentionPolicy getRetentionPolicy() {
        return retentionPolicy;
    }

    public void setRetentionPolicy(final AnnotationRetentionPolicy retentionPolicy) {
        this.retentionPolicy = retentionPolicy;
    }

    public List<AnnotationElementValuePair> getElementValuePairs() {
        return elementValuePairs;
    }

    public void addElementValuePair(final AnnotationElementValuePair elementValuePair) {
        elementValuePairs.add(elementValuePair);
    }

    @Override
    public String toString() {
        return "AnnotationData{" +
                "descriptor='" + descriptor + '\'' +
                ", retentionPolicy=" + retentionPolicy +
                ", elementValuePairs=" + elementValuePairs +
                '}';
    }
}
