/*
 * Builds a ClassData for one compiled class: index(Path) opens the file and index(InputStream)
 * fills a fresh ClassData in two passes over the same bytes. processConstantPool walks the raw
 * constant pool for class names, descriptors and string literals; an ASM ClassVisitor then records
 * the header, fields, methods, class and member annotations, and each method's field accesses and
 * invocations, including targets of javac lambdas. Both passes register referenced classes through
 * scanTypeForClassUsage, which uses DescriptorContext to reject type sorts that cannot occur at
 * that spot. Annotation element values are delegated to AnnotationMetadataVisitor with the
 * injected AnnotationSuppressor.
 */
package com.atlassian.codeindexer.indexer.index;

import com.atlassian.codeindexer.indexer.Util;
import com.atlassian.codeindexer.model.AnnotationData;
import com.atlassian.codeindexer.model.AnnotationRetentionPolicy;
import com.atlassian.codeindexer.model.ClassData;
import com.atlassian.codeindexer.model.FieldData;
import com.atlassian.codeindexer.model.FieldInstructionData;
import com.atlassian.codeindexer.model.MethodData;
import com.atlassian.codeindexer.model.MethodInstructionData;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.invoke.MethodHandleInfo.REF_getField;
import static java.lang.invoke.MethodHandleInfo.REF_getStatic;
import static java.lang.invoke.MethodHandleInfo.REF_invokeInterface;
import static java.lang.invoke.MethodHandleInfo.REF_invokeSpecial;
import static java.lang.invoke.MethodHandleInfo.REF_invokeStatic;
import static java.lang.invoke.MethodHandleInfo.REF_invokeVirtual;
import static java.lang.invoke.MethodHandleInfo.REF_newInvokeSpecial;
import static java.lang.invoke.MethodHandleInfo.REF_putField;
import static java.lang.invoke.MethodHandleInfo.REF_putStatic;
import static org.objectweb.asm.Opcodes.ASM5;
import static org.objectweb.asm.Opcodes.GETFIELD;
import static org.objectweb.asm.Opcodes.GETSTATIC;
import static org.objectweb.asm.Opcodes.INVOKEINTERFACE;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.INVOKEVIRTUAL;
import static org.objectweb.asm.Opcodes.PUTFIELD;
import static org.objectweb.asm.Opcodes.PUTSTATIC;

/**
 * The class that creates {@link ClassData} based on class files within jar archives.
 * Collects the header, fields, methods, annotations, instructions, referenced classes and string
 * literals of one class file.
 */
@Named
public class ClassIndexer implements Indexer
{

    /**
     * Maps method-handle reference kinds to the opcode with the same effect, so a lambda or
     * method-reference target is recorded like a direct instruction; e.g. String::length has kind
     * REF_invokeVirtual and becomes INVOKEVIRTUAL. All nine JVM reference kinds are keys, and
     * constructor references (REF_newInvokeSpecial) become INVOKESPECIAL, as a call to a
     * constructor would.
     */
    private final Map<Integer, Integer> TAG_TO_OPCODE =
            ImmutableMap.<Integer, Integer>builder()
                        .put(REF_getField, GETFIELD)
                        .put(REF_getStatic, GETSTATIC)
                        .put(REF_putField, PUTFIELD)
                        .put(REF_putStatic, PUTSTATIC)
                        .put(REF_invokeVirtual, INVOKEVIRTUAL)
                        .put(REF_invokeStatic, INVOKESTATIC)
                        .put(REF_invokeSpecial, INVOKESPECIAL)
                        .put(REF_newInvokeSpecial, INVOKESPECIAL)
                        .put(REF_invokeInterface, INVOKEINTERFACE)
                        .build();

    private static final Logger log = LoggerFactory.getLogger(ClassIndexer.class);

    /**
     * Shared by every AnnotationMetadataVisitor this indexer creates.
     */
    final AnnotationSuppressor annotationSuppressor;

    @Inject
    public ClassIndexer(AnnotationSuppressor annotationSuppressor)
    {
        this.annotationSuppressor = annotationSuppressor;
    }

    @Override
    public String getName()
    {
        // Identifies this indexer; XmlIndexer uses "xml".
        return "class";
    }

    @Override
    public boolean keepRaw()
    {
        return false;
    }

    @Override
    public boolean handles(Path path)
    {
        // A case-sensitive suffix test on the whole path string, so "Foo.CLASS" is not handled.
        return path.toString().endsWith(".class");
    }

    @Override
    public Object index(Path path)
    {
        // try-with-resources closes the file stream whether parsing succeeds or not.
        try (InputStream inputStream = Files.newInputStream(path))
        {
            return index(inputStream);
        }
        catch (IOException e)
        {
            // Read failures yield null instead of an exception, and only the path is logged, not
            // the exception.
            log.error("Failed to index class in path:'{}'", path);
            return null;
        }
    }

    @VisibleForTesting
    ClassData index(final InputStream stream) throws IOException
    {
        // ClassReader reads the whole stream into memory; an IOException from that read propagates
        // to the caller.
        ClassReader classReader = new ClassReader(stream);
        ClassData classData = new ClassData();

        // The constant-pool scan is independent of the visitor below and is where string literals
        // are collected; class usages from both passes land in the same classData.
        processConstantPool(classReader, classData);

        classReader.accept(new ClassVisitor(ASM5)
        {
            @Override
            public void visit(final int version, final int access, final String name, final String signature,
                    final String superName, final String[] interfaces)
            {
                // version and access are kept as the raw class-file values.
                classData.setVersion(version);
                classData.setAccess(access);
                classData.setName(Util.internalNameToExternalName(name));
                classData.setSignature(signature);
                // superName is null for java.lang.Object, and internalNameToExternalName passes
                // that null through.
                classData.setSuperName(Util.internalNameToExternalName(superName));
                // Each interface name is converted separately, e.g. "java/io/Serializable" to
                // "java.io.Serializable".
                List<String> interfacesExternalNames = Arrays.stream(interfaces)
                        .map(Util::internalNameToExternalName)
                        .collect(Collectors.toList());
                classData.setInterfaces(interfacesExternalNames);
            }

            @Override
            public FieldVisitor visitField(final int access, final String name, final String descriptor,
                    final String signature, final Object value)
            {
                // FIELD context accepts objects, arrays and primitives, e.g. "[Ljava/util/List;"
                // records java.util.List while "J" records nothing.
                scanDescriptorForClassUsage(classData, descriptor, DescriptorContext.FIELD);
                // value is the constant initializer ASM reports from a ConstantValue attribute,
                // and null for fields without one.
                final FieldData fieldData = new FieldData(access, name, descriptor, signature, value);
                classData.addField(fieldData);

                // Scan the annotations on the field
                return new FieldVisitor(ASM5)
                {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible)
                    {
                        // An annotation descriptor names a single class, hence OBJECT_OR_BASE; the
                        // annotation type itself is counted as a used class.
                        scanDescriptorForClassUsage(classData, descriptor, DescriptorContext.OBJECT_OR_BASE);
                        AnnotationData annotationData = new AnnotationData(descriptor,
                                AnnotationRetentionPolicy.getByRuntimeVisibility(visible));
                        fieldData.addAnnotation(annotationData);
                        // The returned visitor fills annotationData after it has already been
                        // attached to fieldData.
                        return createAnnotationMetadataVisitor(annotationData);
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
                    final String signature, final String[] exceptions)
            {
                // Parameter and return types are scanned here; the thrown exceptions are stored in
                // MethodData, and their names also appear as class entries in the constant pool.
                scanDescriptorForClassUsage(classData, descriptor, DescriptorContext.METHOD);
                final MethodData methodData = new MethodData(access, name, descriptor, signature, exceptions);
                classData.addMethod(methodData);

                // Scan the instructions for gets, sets and invocations
                return new MethodVisitor(ASM5)
                {
                    @Override
                    public void visitMethodInsn(final int opcode, final String owner, final String name,
                            final String descriptor, final boolean itf)
                    {
                        // Array receivers keep their descriptor shape apart from the slash
                        // replacement, e.g. "[Ljava/lang/String;" becomes "[Ljava.lang.String;".
                        String ownerExternal = Util.internalNameToExternalName(owner);
                        MethodInstructionData methodInstructionData = new MethodInstructionData(opcode, ownerExternal,
                                name, descriptor, itf);
                        methodData.addInvocation(methodInstructionData);
                    }

                    @Override
                    public void visitFieldInsn(final int opcode, final String owner, final String name,
                            final String descriptor)
                    {
                        // Field owners stay in internal slash form, e.g. "java/lang/System",
                        // unlike method owners, which are converted to dotted form.
                        FieldInstructionData fieldInstructionData = new FieldInstructionData(opcode, owner, name,
                                descriptor);
                        methodData.addFieldAccess(fieldInstructionData);
                    }

                    // Scan the annotations on the method:
                    @Override
                    public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible)
                    {
                        // Method annotations take the same path as field and class annotations,
                        // attached to methodData.
                        scanDescriptorForClassUsage(classData, descriptor, DescriptorContext.OBJECT_OR_BASE);
                        AnnotationData annotationData = new AnnotationData(descriptor,
                                AnnotationRetentionPolicy.getByRuntimeVisibility(visible));
                        methodData.addAnnotation(annotationData);
                        return createAnnotationMetadataVisitor(annotationData);
                    }

                    @Override
                    public void visitInvokeDynamicInsn(final String name, final String desc, final Handle bsm,
                            final Object... bsmArgs)
                    {
                        // Deal with the kind of lambda expression produced by javac through LambdaMetafactory.
                        if ("java/lang/invoke/LambdaMetafactory".equals(bsm.getOwner())
                                && ("metafactory".equals(bsm.getName())
                                        || "altMetafactory".equals(bsm.getName()))
                                && bsmArgs.length > 1 && bsmArgs[1] instanceof Handle)
                        {
                            // For a lambda expression we are mainly interested in the reference handle (literally
                            // usage of a reference to other classes) and if that handle is providing an invocation,
                            // set or get action then we want to know about it.
                            Handle handle = (Handle) bsmArgs[1];
                            // For a LambdaMetafactory bootstrap, bsmArgs[0] is the erased
                            // functional-interface signature and bsmArgs[1] the implementation
                            // handle; for a javac lambda body that handle points at a synthetic
                            // method of this class, for a method reference at the referenced
                            // member.
                            String ownerExternal = Util.internalNameToExternalName(handle.getOwner());
                            // The handle's reference kind becomes an opcode through TAG_TO_OPCODE,
                            // and the interface flag is true only for REF_invokeInterface, e.g.
                            // List::size yields INVOKEINTERFACE with itf true.
                            MethodInstructionData methodInstructionData = new MethodInstructionData(
                                    TAG_TO_OPCODE.get(handle.getTag()), ownerExternal, handle.getName(), handle.getDesc(),
                                    REF_invokeInterface == handle.getTag());
                            methodData.addInvocation(methodInstructionData);
                        }
                        else if ("scala/runtime/LambdaDeserialize".equals(bsm.getOwner())
                                && "bootstrap".equals(bsm.getName()))
                        {
                            // Lambda expression compiled by scalac: nothing is recorded for it.
                        }
                        else
                        {
                            // bsmArgs[1] is read only when at least two arguments exist, keeping
                            // the index in range.
                            if (bsmArgs.length > 1)
                            {
                                log.warn("Found an unexpected invokedynamic with class {}, method {},"
                                        + " bsmArgs of length {} with a {} in the 1th slot.",
                                bsm.getOwner(), bsm.getName(), bsmArgs.length, bsmArgs[1].getClass());
                            }
                            else
                            {
                                log.warn("Found an unexpected invokedynamic with class {}, method {}, bsmArgs of length {}.",
                                        bsm.getOwner(), bsm.getName(), bsmArgs.length);
                            }
                        }
                        // Other patterns are only logged.
                    }
                };
            }

            // Scan the annotations on the class:
            @Override
            public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible)
            {
                scanDescriptorForClassUsage(classData, descriptor, DescriptorContext.OBJECT_OR_BASE);
                AnnotationData annotationData = new AnnotationData(descriptor,
                        AnnotationRetentionPolicy.getByRuntimeVisibility(visible));
                classData.addAnnotation(annotationData);
                return createAnnotationMetadataVisitor(annotationData);
            }
        }, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
        return classData;
    }

    /**
     * A fresh visitor per annotation, each bound to the annotationData it fills.
     */
    private AnnotationMetadataVisitor createAnnotationMetadataVisitor(final AnnotationData annotationData)
    {
        return new AnnotationMetadataVisitor(ASM5, annotationData, annotationSuppressor);
    }

    private void processConstantPool(ClassReader classReader, ClassData classData)
    {
        // readUTF8 decodes into this caller-supplied buffer, which must hold the longest UTF8
        // constant of the class; one buffer is reused for every entry.
        char[] buffer = new char[classReader.getMaxStringLength()];
        // Index 0 of the constant pool is unused in the class-file format, so the walk starts at
        // 1.
        for (int constantPoolIndex = 1; constantPoolIndex < classReader.getItemCount(); constantPoolIndex++)
        {
            // getItem gives the offset just past the entry's tag byte, which is why the tag is
            // read at itemOffset - 1.
            int itemOffset = classReader.getItem(constantPoolIndex);
            // A zero offset marks the second slot of a long or double entry, which spans two
            // indices and has no entry of its own.
            if (0 != itemOffset)
            {
                // Tags that reach default, such as numbers, member refs or raw UTF8 text, are not
                // examined.
                switch (ConstantPoolTag.fromTagValue(classReader.b[itemOffset - 1]))
                {
                    case TAG_CLASS:
                    {
                        /* Class info:
                         * u1: tag
                         * u2: name_index 
                         */
                        String name = classReader.readUTF8(itemOffset, buffer);
                        // A class entry may hold an array descriptor such as
                        // "[Ljava/lang/String;", which getObjectType turns into an array type;
                        // FIELD allows it and the recursion records java.lang.String.
                        scanTypeForClassUsage(classData,
                                Type.getObjectType(name),
                                DescriptorContext.FIELD);
                        break;
                    }
                    // descriptor_index sits two bytes after name_index, hence itemOffset + 2; it
                    // may be a field or a method descriptor, so ANY context is used.
                    case TAG_NAME_AND_TYPE:
                    {
                        /* Name and type info:
                         * u1: tag
                         * u2: name_index 
                         * u2: descriptor_index
                         */
                        String descriptor = classReader.readUTF8(itemOffset + 2, buffer);
                        scanDescriptorForClassUsage(classData, descriptor, DescriptorContext.ANY);
                        break;
                    }
                    case TAG_METHOD_TYPE:
                    {
                        /* Method type info:
                         * u1: tag
                         * u2: method_descriptor_index 
                         */
                        String descriptor = classReader.readUTF8(itemOffset, buffer);
                        // Method type entries hold method descriptors only, e.g.
                        // "(Ljava/lang/String;)V" records java.lang.String.
                        scanDescriptorForClassUsage(classData,
                                descriptor,
                                DescriptorContext.METHOD);
                        break;
                    }
                    case TAG_STRING:
                    {
                        /* String literal:
                         * u1: tag
                         * u2: string_index 
                         */
                        String literal = classReader.readUTF8(itemOffset, buffer);
                        // Class files store strings in modified UTF-8, which can encode U+0000, so
                        // a decoded literal may contain a null character; such literals are
                        // dropped and only their length and the class name are logged.
                        if (literal.contains("\0"))
                        {
                            log.warn(
                                    "Skipped string literal of length {} containing null byte in class with name {}",
                                    literal.length(),
                                    Util.internalNameToExternalName(classReader.getClassName()));
                        }
                        else
                        {
                            classData.addStringLiteral(literal);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * During parsing we need to know where we encounter a type so we know whether what we're
     * looking at is a field, method, both, or none!
     */
    private enum DescriptorContext
    {
        /**
         * A type which resides on an object or as a base type. e.g. "B" or "Ljava/lang/Object;"
         * The type can be of any primitive or a reference to another class
         */
        OBJECT_OR_BASE
                {
                    // Built on FIELD, so changing FIELD changes this context too; it serves
                    // annotation descriptors and array element types, and getElementType strips
                    // every dimension, so an element type is never an array.
                    @Override
                    public boolean allow(int sort)
                    {
                        // Describes anything except methods and arrays
                        return FIELD.allow(sort) && Type.ARRAY != sort;
                    }
                },
        /**
         * The type of a field which resides on an object. So this should describe a reference to another class as
         * well as arrays. e.g. "Ljava/lang/Object;" or "[[Ljava/lang/Object;".
         */
        FIELD
                {
                    // Void and primitives pass too and fall through to the default branch of
                    // scanTypeForClassUsage.
                    @Override
                    public boolean allow(int sort)
                    {
                        // Describes anything except methods
                        return Type.METHOD != sort;
                    }
                },
        /**
         * Describes a method, such as
         * (Ljava/lang/Object;I)Ljava/lang/String;
         */
        METHOD
                {
                    @Override
                    public boolean allow(int sort)
                    {
                        // Describes only methods
                        return Type.METHOD == sort;
                    }
                },
        /**
         * Allow anything.
         */
        ANY
                {
                    @Override
                    public boolean allow(int sort)
                    {
                        // Used for name-and-type entries, whose descriptor may describe either a
                        // field or a method.
                        return true;
                    }
                };

        /**
         * Should the given sort be allowed given the current context?
         * The sort can be obtained from a type as follows:
         * <code>
         * org.objectweb.asm.Type type = org.objectweb.asm.Type.getType("Ljava/lang/String;");
         * int sort = type.getSort(); // Gets the sort of object or primitive.
         * </code>
         *
         * @param sort of the type to evaluate
         * @return whether the type should be allowed
         */
        public abstract boolean allow(int sort);
    }

    private void scanDescriptorForClassUsage(ClassData classData, String descriptor,
            DescriptorContext descriptorContext)
    {
        // Type.getType parses descriptor text, e.g. "(Ljava/lang/Object;I)[Ljava/lang/String;"
        // gives a METHOD-sort type.
        scanTypeForClassUsage(classData, Type.getType(descriptor), descriptorContext);
    }

    /**
     * Recursively scans a type and dives into arrays to find references to other types.
     *
     * @param classData         the current class data being collected
     * @param type              the type to scan
     * @param descriptorContext used to filter out types that shouldn't be possible within the current usage context
     */
    private void scanTypeForClassUsage(
            ClassData classData,
            Type type,
            DescriptorContext descriptorContext)
    {
        final int sort = type.getSort();

        // A rejected sort is logged and nothing beneath it is recorded.
        if (!descriptorContext.allow(sort))
        {
            log.error("Sort {} not allowed in this context, type = '{}'", sort, type);
            return;
        }

        switch (sort)
        {
            case Type.ARRAY:
            {
                // All dimensions are stripped in one step: "[[I" yields an INT element and records
                // nothing, "[[Ljava/lang/Object;" records java.lang.Object.
                scanTypeForClassUsage(classData, type.getElementType(), DescriptorContext.OBJECT_OR_BASE);
                break;
            }
            case Type.OBJECT:
            {
                // getClassName gives the dotted binary name, e.g. "java.util.Map$Entry" for a
                // nested class.
                classData.addClassUsage(type.getClassName());
                break;
            }
            case Type.METHOD:
            {
                // For "(Ljava/lang/Object;I)[Ljava/lang/String;" this records java.lang.Object,
                // skips I, and records java.lang.String through the array return type; a void
                // return has its own sort, passes FIELD and records nothing.
                for (Type argumentType : type.getArgumentTypes())
                {
                    scanTypeForClassUsage(classData, argumentType, DescriptorContext.FIELD);
                }
                scanTypeForClassUsage(classData, type.getReturnType(), DescriptorContext.FIELD);
                break;
            }
            default:
                // Nothing to do for void and primitives (sorts 0 to 8).
        }
    }

}
