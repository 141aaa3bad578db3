/*
 * Retention categories an indexed annotation can carry.
 */
package com.atlassian.codeindexer.model;

public enum AnnotationRetentionPolicy {
    RUNTIME,
    CLASS,
    NESTED;

    /**
     * True maps to RUNTIME and false to CLASS; NESTED never comes from here.
     */
    public static AnnotationRetentionPolicy getByRuntimeVisibility(boolean visible) {
        return visible ? RUNTIME : CLASS;
    }
}
