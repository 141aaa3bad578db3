/*
 * Holds one method. Its signature parts are fixed by the constructor, while invocations, field
 * accesses and annotations are appended afterwards through the add methods. The collection getters
 * return the live lists, and toString renders the exceptions array element by element through
 * Arrays.toString.
 */
package com.atlassian.codeindexer.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One method of a class with its annotations, the methods it invokes and the fields it accesses,
 * each list in instruction order. exceptions is null when the method declares none.
 */
public class MethodData {
    private int access;
    private String name;
    private String descriptor;
    private String signature;
    /**
     * Kept as the very array passed in, and getExceptions returns that same array, so a change
     * made through either side is shared. Names keep slashes, for example java/lang/Exception in
     * the indexer test.
     */
    private String[] exceptions;
    /**
     * Final and created empty, so these lists are never null; each add method appends in call
     * order without checking for duplicates.
     */
    private final List<MethodInstructionData> invocations = new ArrayList<MethodInstructionData>();
    private final List<FieldInstructionData> fieldAccesses = new ArrayList<FieldInstructionData>();
    private final List<AnnotationData> annotations = new ArrayList<AnnotationData>();

    public MethodData() {
    }

    public MethodData(final int access, final String name, final String descriptor, final String signature,
            final String[] exceptions) {
        this.access = access;
        this.name = name;
        this.descriptor = descriptor;
        this.signature = signature;
        this.exceptions = exceptions;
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

    public String[] getExceptions() {
        return exceptions;
    }

    public List<MethodInstructionData> getInvocations() {
        return invocations;
    }

    public void addInvocation(final MethodInstructionData invocation) {
        invocations.add(invocation);
    }

    public List<FieldInstructionData> getFieldAccesses() {
        return fieldAccesses;
    }

    public void addFieldAccess(final FieldInstructionData fieldAccess) {
        fieldAccesses.add(fieldAccess);
    }

    public List<AnnotationData> getAnnotations() {
        return annotations;
    }

    public void addAnnotation(final AnnotationData annotation) {
        annotations.add(annotation);
    }

    @Override
    public String toString() {
        return "MethodData{" +
                "access=" + access +
                ", name='" + name + '\'' +
                ", descriptor='" + descriptor + '\'' +
                ", signature='" + signature + '\'' +
                ", exceptions=" + Arrays.toString(exceptions) +
                ", invocations=" + invocations +
                ", fieldAccesses=" + fieldAccesses +
                ", annotations=" + annotations +
                '}';
    }
}
