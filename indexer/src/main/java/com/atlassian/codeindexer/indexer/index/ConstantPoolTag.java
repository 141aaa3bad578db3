/*
 * Names the JVM constant pool tag bytes that processConstantPool switches on; fromTagValue maps a
 * numeric tag back to its constant through a map built once at class initialisation.
 */
package com.atlassian.codeindexer.indexer.index;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Arrays;

public enum ConstantPoolTag
{
    TAG_UTF8(1),
    TAG_INTEGER(3),
    TAG_FLOAT(4),
    TAG_LONG(5),
    TAG_DOUBLE(6),
    TAG_CLASS(7),
    TAG_STRING(8),
    TAG_FIELDREF(9),
    TAG_METHODREF(10),
    TAG_INTERFACE_METHODREF(11),
    TAG_NAME_AND_TYPE(12),
    TAG_METHOD_HANDLE(15),
    TAG_METHOD_TYPE(16),
    TAG_INVOKE_DYNAMIC(18);

    /**
     * uniqueIndex rejects duplicate keys, so two constants sharing a tag value would fail class
     * initialisation.
     */
    private final static ImmutableMap<Integer, ConstantPoolTag> tagValueMap =
            Maps.uniqueIndex(Arrays.asList(values()), constantPoolTag -> constantPoolTag.tagValue);

    private final int tagValue;

    ConstantPoolTag(int tagValue) {this.tagValue = tagValue;}

    public static ConstantPoolTag fromTagValue(int tagValue)
    {
        // Values not listed, e.g. 2, yield null.
        return tagValueMap.get(tagValue);
    }
}
