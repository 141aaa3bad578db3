/*
 * An element/value pair whose value is itself an annotation, held as an AnnotationData that may
 * carry its own pairs, so annotations can nest to any depth.
 */
package com.atlassian.codeindexer.model;

public class AnnotationValuedAnnotationElementData extends AnnotationElementValuePair {
    private AnnotationData annotationValue;

    public AnnotationValuedAnnotationElementData() {
    }

    public AnnotationValuedAnnotationElementData(final String elementName, final AnnotationData annotationValue) {
        super(elementName);
        this.annotationValue = annotationValue;
    }

    public AnnotationData getAnnotationValue() {
        return annotationValue;
    }

    public void setAnnotationValue(final AnnotationData annotationValue) {
        this.annotationValue = annotationValue;
    }

    @Override
    public String toString() {
        // Prints the nested annotation first, then appends the superclass's own text.
        return "AnnotationValuedAnnotationElementData{" +
                "annotationValue=" + annotationValue +
                "} " + super.toString();
    }
}
