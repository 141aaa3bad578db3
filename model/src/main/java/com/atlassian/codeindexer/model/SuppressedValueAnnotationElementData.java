/*
 * An element/value pair that records only the element name and holds no value of its own.
 */
package com.atlassian.codeindexer.model;

public class SuppressedValueAnnotationElementData extends AnnotationElementValuePair {

    public SuppressedValueAnnotationElementData() {
    }

    public SuppressedValueAnnotationElementData(final String elementName) {
        super(elementName);
    }

    @Override
    public String toString() {
        return "SuppressedValueAnnotationElementData{} " + super.toString();
    }
}
