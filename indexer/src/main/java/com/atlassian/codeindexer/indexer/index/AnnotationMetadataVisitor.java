/*
 * Records the element values of one annotation into an AnnotationData as ASM reports them. Each
 * visit, visitEnum and visitAnnotation call builds its value pair lazily through
 * addAnnotationValue, which first asks the shared AnnotationSuppressor whether
 * "annotationClass#element" is suppressed and then stores either a value-less placeholder or the
 * real pair. A nested annotation gets its own AnnotationData and a new visitor of this class
 * sharing the same suppressor, so suppression applies at every nesting level. Calls with null
 * arguments or unsupported value types are logged and dropped.
 */
package com.atlassian.codeindexer.indexer.index;

import com.atlassian.codeindexer.model.AnnotationData;
import com.atlassian.codeindexer.model.AnnotationElementValuePair;
import com.atlassian.codeindexer.model.AnnotationRetentionPolicy;
import com.atlassian.codeindexer.model.AnnotationValuedAnnotationElementData;
import com.atlassian.codeindexer.model.EnumValuedAnnotationElementData;
import com.atlassian.codeindexer.model.LiteralValuedAnnotationElementData;
import com.atlassian.codeindexer.model.SuppressedValueAnnotationElementData;
import com.atlassian.codeindexer.model.ValueType;

import java.util.function.Supplier;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * A {@link AnnotationVisitor} that records the element values of an annotation.
 */
class AnnotationMetadataVisitor extends AnnotationVisitor
{
    /**
     * Receives every element pair; its descriptor also names the annotation class used for
     * suppression lookups.
     */
    final AnnotationData annotationData;

    /**
     * Handed on unchanged to the visitors created for nested annotations.
     */
    final AnnotationSuppressor annotationSuppressor;

    private static final Logger log = LoggerFactory.getLogger(AnnotationMetadataVisitor.class);

    /**
     * Creates a new {@link AnnotationVisitor}.
     * @param api              the ASM API version implemented by this visitor.
     * @param annotationData   where the annotation being visited is being recorded.
     * @param annotationSuppressor the annotation suppressor.
     */
    public AnnotationMetadataVisitor(
            int api,
            AnnotationData annotationData,
            AnnotationSuppressor annotationSuppressor)
    {
        super(api);
        this.annotationData = annotationData;
        this.annotationSuppressor = annotationSuppressor;
    }


    /**
     * see {@link AnnotationVisitor#visit(String, Object)}
     */
    @Override
    public void visit(String name, Object value)
    {
        // Both arguments are needed: the name keys the pair and the value's runtime class selects
        // its ValueType.
        if (name == null || value == null)
        {
            log.error("visit() called with a null argument, the call won't be recorded. "
                    + "Call arguments: name={},value={}", name, value);
            return;
        }
        try
        {
            // The supplier runs synchronously inside addAnnotationValue, so an
            // IllegalArgumentException from calculateValueToRecord lands in the catch below; when
            // the element is suppressed the supplier never runs, so an unsupported value is not
            // reported.
            addAnnotationValue(name, () -> {
                String valueToRecord = calculateValueToRecord(value);
                ValueType valueType = ValueType.getByClass(value.getClass());
                return new LiteralValuedAnnotationElementData(name, valueType, valueToRecord);
            });
        }
        catch (IllegalArgumentException exc)
        {
            log.error("visit() called with a value of a not supported type, the call won't be recorded. "
                    + "Call arguments: name={},value={}. "
                            + "Value type is {}"
                    , name, value, value.getClass());
        }
    }

    /**
     * see {@link AnnotationVisitor#visitEnum(String, String, String)}
     */
    @Override
    public void visitEnum(String name, String descriptor, String value)
    {
        if (name == null || descriptor == null || value == null)
        {
            log.error("visitEnum() called with a null argument, the call won't be recorded. "
                    + "Call arguments: name={}, descriptor={}, value={}.", name, descriptor, value);
            return;
        }
        // Enum values are stored as given: the enum type descriptor in internal form and the
        // constant's name, e.g. "Ljava/util/concurrent/TimeUnit;" and "SECONDS".
        addAnnotationValue(name, () -> new EnumValuedAnnotationElementData(name, descriptor, value));
    }

    /**
     * see {@link AnnotationVisitor#visitAnnotation(String, String)}
     */
    @Override
    public AnnotationVisitor visitAnnotation(String name, String desc)
    {
        if (name == null || desc == null)
        {
            log.error("visitAnnotation() called with a null argument, the call won't be recorded. "
                    + "Call arguments: name={}, desc={}.", name, desc);
            // Returning null makes ASM skip the nested annotation's values.
            return null;
        }
        // The nested AnnotationData is created first so the pair and the returned visitor share
        // it; values visited later through that visitor show up inside the pair. If the element is
        // suppressed, the visitor still fills nestedAnnotationData but nothing in annotationData
        // refers to it.
        AnnotationData nestedAnnotationData = new AnnotationData(desc, AnnotationRetentionPolicy.NESTED);
        addAnnotationValue(name, () -> new AnnotationValuedAnnotationElementData(name, nestedAnnotationData));
        return new AnnotationMetadataVisitor(api, nestedAnnotationData, annotationSuppressor);
    }

    private void addAnnotationValue(String fieldName, Supplier<AnnotationElementValuePair> valueSupplier)
    {
        // Suppressed elements are recorded without their value; the supplier is then never invoked.
        annotationData.addElementValuePair(isSuppressed(fieldName)
                ? new SuppressedValueAnnotationElementData(fieldName) : valueSupplier.get());
    }

    private boolean isSuppressed(String fieldName)
    {
        String descriptor = annotationData.getDescriptor();
        // getClassName turns the descriptor into a dotted name, e.g. "Ljavax/ejb/Stateless;"
        // becomes "javax.ejb.Stateless", so element "name" is checked as
        // "javax.ejb.Stateless#name".
        String className = Type.getType(descriptor).getClassName();
        return annotationSuppressor.isSuppressed(className, fieldName);
    }

    @SuppressWarnings({"unchecked"})
    private String calculateValueToRecord(Object value)
    {
        // Support is checked before getByClass, so an unsupported class produces this method's own
        // IllegalArgumentException, which visit() catches and logs.
        if (!ValueType.isSupported(value.getClass()))
        {
            throw new IllegalArgumentException("An element of type {}"+value.getClass() +" cannot be recorded");
        }
        ValueType valueType = ValueType.getByClass(value.getClass());
        String valueToRecord;
        switch (valueType)
        {
            // ASM passes primitive-array element values such as int[] through visit(); only the
            // ValueType name of the component type is recorded, not the array contents.
            case TYPE_ARRAY:
                Class elementsType = value.getClass().getComponentType();
                if (!ValueType.isSupported(elementsType))
                {
                    throw new IllegalArgumentException("An array of elements of type "+elementsType +" cannot be recorded");
                }
                ValueType elementsValueType = ValueType.getByClass(elementsType);
                valueToRecord = elementsValueType.name();
                break;
            case TYPE_CLASS:
                // The canonical name uses dots for nested classes, e.g. "a.Outer.Inner" rather
                // than the binary "a.Outer$Inner".
                valueToRecord = ((Class)value).getCanonicalName();
                break;
            // Remaining supported values are recorded by their toString() text.
            default:
                valueToRecord = value.toString();
        }
        return valueToRecord;
    }
}
