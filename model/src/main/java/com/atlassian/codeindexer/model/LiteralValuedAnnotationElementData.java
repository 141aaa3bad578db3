/*
 * An element/value pair whose value is a literal, kept as a ValueType tag plus the value rendered
 * as a string; the tag says how that string should be read back.
 */
package com.atlassian.codeindexer.model;

public class LiteralValuedAnnotationElementData extends AnnotationElementValuePair {
    /**
     * ValueType.toString returns its readable name, so the toString below prints Integer rather
     * than TYPE_INTEGER.
     */
    private ValueType valueType;
    private String stringifiedValue;

    public LiteralValuedAnnotationElementData() {
    }

    public LiteralValuedAnnotationElementData(final String elementName, final ValueType valueType, final String stringifiedValue) {
        super(elementName);
        this.valueType = valueType;
        this.stringifiedValue = stringifiedValue;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(final ValueType valueType) {
        this.valueType = valueType;
    }

    public String getStringifiedValue() {
        return stringifiedValue;
    }

    public void setStringifiedValue(final String stringifiedValue) {
        this.stringifiedValue = stringifiedValue;
    }

    @Override
    public String toString() {
        return "LiteralValuedAnnotationElementData{" +
                "valueType=" + valueType +
                ", stringifiedValue='" + stringifiedValue + '\'' +
                "} " + super.toString();
    }
}
