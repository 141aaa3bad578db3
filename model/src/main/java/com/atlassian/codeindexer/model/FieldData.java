/*
 * Immutable apart from its annotation list. The constructor takes every scalar part of the field
 * at once and there are no setters; annotations are appended afterwards through addAnnotation, and
 * getAnnotations returns that live list.
 */
package com.atlassian.codeindexer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a class with its annotations. value is the constant initial value of a static
 * field, or null.
 */
public class FieldData {
    /**
     * access is the raw modifier bit mask. descriptor is in type-descriptor form, for example
     * [Ljava/lang/Number; for an array of Number, as the indexer test shows.
     */
    private int access;
    private String name;
    private String descriptor;
    private String signature;
    /**
     * Typed Object, so the kind of constant is known only from its runtime class.
     */
    private Object value;
    private final List<AnnotationData> annotations = new ArrayList<AnnotationData>();

    public FieldData() {
    }

    public FieldData(final int access, final String name, final String descriptor, final String signature,
            final Object value) {
        this.access = access;
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.value = value;
    }

    public int getAccess() {
        return access;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public String getSignature() {
        return signature;
    }

    public Object getValue() {
        return value;
    }

    public List<AnnotationData> getAnnotations() {
        return annotations;
    }

    public void addAnnotation(final AnnotationData annotation) {
        annotations.add(annotation);
    }

    @Override
    public String toString() {
        return "FieldData{" +
                "access=" + access +
                ", name='" + name + '\'' +
                ", descriptor='" + descriptor + '\'' +
                ", signature='" + signature + '\'' +
                ", value=" + value +
                ", annotations=" + annotations +
                '}';
    }
}
