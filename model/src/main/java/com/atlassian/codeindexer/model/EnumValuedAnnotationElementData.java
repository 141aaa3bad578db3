/*
 * An element/value pair whose value is an enum constant, stored as two strings: the enum's type
 * name and the constant's name. Both stay null after the no-arg constructor until their setters
 * are called.
 */
package com.atlassian.codeindexer.model;

public class EnumValuedAnnotationElementData extends AnnotationElementValuePair {
    private String typeName;
    private String constantName;

    public EnumValuedAnnotationElementData() {
    }

    public EnumValuedAnnotationElementData(final String elementName, final String typeName, final String constantName) {
        super(elementName);
        this.typeName = typeName;
        this.constantName = constantName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(final String typeName) {
        this.typeName = typeName;
    }

    public String getConstantName() {
        return constantName;
    }

    public void setConstantName(final String constantName) {
        this.constantName = constantName;
    }

    @Override
    public String toString() {
        // Both names are wrapped in single quotes, so a null name prints as 'null'.
        return "EnumValuedAnnotationElementData{" +
                "typeName='" + typeName + '\'' +
                ", constantName='" + constantName + '\'' +
                "} " + super.toString();
    }
}
