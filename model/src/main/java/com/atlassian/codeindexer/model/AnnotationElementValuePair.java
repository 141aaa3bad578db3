package com.atlassian.codeindexer.model;

/**
 * Base of the element values of an annotation; each subclass adds the value in its own form.
 */
public abstract class AnnotationElementValuePair {
    private String elementName;

    public AnnotationElementValuePair() {
    }

    public AnnotationElementValuePair(final String elementName) {
        this.elementName = elementName;
    }

    public String getElementName() {
        return elementName;
    }

    @Override
    public String toString() {
        return "AnnotationElementValuePair{" +
                "elementName='" + elementName + '\'' +
                '}';
    }
}
