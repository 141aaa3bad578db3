/*
 * Value object for one call site, set once by its constructor and read through getters; isItf
 * exposes the interface flag.
 */
package com.atlassian.codeindexer.model;

/**
 * One method invocation, such as INVOKEVIRTUAL, with the owner, name and descriptor of the method;
 * itf tells whether the owner is an interface.
 */
public class MethodInstructionData {
    /**
     * opcode is the raw JVM instruction number. The indexer test expects owner dotted here, while
     * descriptor keeps slashes, for example ()Ljava/lang/String;.
     */
    private int opcode;
    private String owner;
    private String name;
    private String descriptor;
    private boolean itf;

    public MethodInstructionData() {
    }

    /**
     * Parameters come in the order opcode, owner, name, descriptor, itf, which is also the
     * property order the indexer test expects in the JSON.
     */
    public MethodInstructionData(final int opcode, final String owner, final String name, final String descriptor,
            final boolean itf) {
        this.opcode = opcode;
        this.owner = owner;
        this.name = name;
        this.descriptor = descriptor;
        this.itf = itf;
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

    public boolean isItf() {
        return itf;
    }

    @Override
    public String toString() {
        return "MethodInstructionData{" +
                "opcode=" + opcode +
                ", owner='" + owner + '\'' +
                ", name='" + name + '\'' +
                ", descriptor='" + descriptor + '\'' +
                ", itf=" + itf +
                '}';
    }
}
