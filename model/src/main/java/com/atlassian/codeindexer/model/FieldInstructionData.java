/*
 * Value object set once by its constructor and only read afterwards; toString lists all four
 * parts.
 */
package com.atlassian.codeindexer.model;

/**
 * One field access instruction, such as GETFIELD, with the owner, name and descriptor of the field.
 */
public class FieldInstructionData {
    /**
     * opcode is the raw JVM instruction number. The indexer test expects owner in slash-separated
     * form here, unlike the dotted owners of invocations.
     */
    private int opcode;
    private String owner;
    private String name;
    private String descriptor;

    public FieldInstructionData() {
    }

    public FieldInstructionData(final int opcode, final String owner, final String name, final String descriptor) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
    }

    public int getOpcode() {
        return opcode;
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return "FieldInstructionData{" +
                "opcode=" + opcode +
                ", owner='" + owner + '\'' +
                ", name='" + name + '\'' +
                ", descriptor='" + descriptor + '\'' +
                '}';
    }
}
