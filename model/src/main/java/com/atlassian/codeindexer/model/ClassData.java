/*
 * Mutable holder filled while one class file is read. Header values are set through setters, while
 * fields, methods, annotations, class usages and string literals are appended one by one, each
 * collection keeping the order of its add calls. Every getter hands out the live collection, so
 * whoever holds it can change the index, and only interfaces can be replaced as a whole.
 */
package com.atlassian.codeindexer.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The index of one class file: its header, fields, methods and annotations, the classes it uses
 * and its string literals. Names are dotted, e.g. "java.lang.Object".
 */
public class ClassData {
    /**
     * Version and access are stored as the raw ints read from the class header.
     */
    private int version;
    private int access;
    private String name;
    private String signature;
    private String superName;
    /**
     * Not final: setInterfaces replaces this list with the caller's own list, which is then
     * shared, not copied.
     */
    private List<String> interfaces = new ArrayList<String>();
    private final List<FieldData> fields = new ArrayList<FieldData>();
    private final List<MethodData> methods = new ArrayList<MethodData>();
    private final List<AnnotationData> annotations = new ArrayList<AnnotationData>();
    private final Set<String> classUsages = new LinkedHashSet<String>();
    /**
     * A list, unlike classUsages, so a literal added twice is kept twice.
     */
    private final List<String> stringLiterals = new ArrayList<String>();

    public ClassData() {
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(final int access) {
        this.access = access;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(final String signature) {
        this.signature = signature;
    }

    public String getSuperName() {
        return superName;
    }

    public void setSuperName(final String superName) {
        this.superName = superName;
    }

    public List<String> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(final List<String> interfaces) {
        this.interfaces = interfaces;
    }

    public List<FieldData> getFields() {
        return fields;
    }

    /**
     * Each add method appends in call order without checking for duplicates or null.
     */
    public void addField(final FieldData field) {
        fields.add(field);
    }

    public List<MethodData> getMethods() {
        return methods;
    }

    public void addMethod(final MethodData method) {
        methods.add(method);
    }

    public List<AnnotationData> getAnnotations() {
        return annotations;
    }

    public void addAnnotation(final AnnotationData annotation) {
        annotations.add(annotation);
    }

    /**
     * In order of first use; a class that is used again is not added twice.
     */
    public Set<String> getClassUsages() {
        return classUsages;
    }

    public void addClassUsage(final String className) {
        classUsages.add(className);
    }

    public List<String> getStringLiterals() {
        return stringLiterals;
    }

    public void addStringLiteral(final String stringLiteral) {
        stringLiterals.add(stringLiteral);
    }

    @Override
    public String toString() {
        return "ClassData{" +
                "version=" + version +
                ", access=" + access +
                ", name='" + name + '\'' +
                ", signature='" + signature + '\'' +
                ", superName='" + superName + '\'' +
                ", interfaces=" + interfaces +
                ", fields=" + fields +
                ", methods=" + methods +
                ", annotations=" + annotations +
                ", classUsages=" + classUsages +
                ", stringLiterals=" + stringLiterals +
                '}';
    }
}
