/*
 * Describes a class for kotlinx.serialization using element data taken from a
 * ClassDescriptorBuilder when the descriptor is constructed. Names, descriptors, annotations and
 * optional flags are kept in parallel arrays indexed by element position. Name lookups go through
 * a map from name to index. Equality checks the serial name, the type parameters and each
 * element's descriptor name and kind. The hash code is computed once, on first use.
 */
package serialization

import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.SerialDescriptor
import support.DescriptorArrays
import support.ElementNamesHolder

/**
 * [SerialDescriptor] built from the elements collected in a [ClassDescriptorBuilder].
 */
class ClassSerialDescriptor(
    override val serialName: String,
    override val kind: SerialKind,
    override val elementsCount: Int,
    typeParameters: List<SerialDescriptor>,
    builder: ClassDescriptorBuilder
) : SerialDescriptor, ElementNamesHolder {
    /**
     * This set is for membership checks only. Element order comes from `elementNameArray`.
     */
    override val elementNames: Set<String> = builder.elementNames.toHashSet()

    val elementNameArray: Array<String> = builder.elementNames.toTypedArray()

    val typeParameterDescriptors: Array<SerialDescriptor> = DescriptorArrays.toDescriptorArray(typeParameters)

    val elementDescriptors: Array<SerialDescriptor> =
        DescriptorArrays.toDescriptorArray(builder.elementDescriptors)

    val elementAnnotations: Array<List<Annotation>> = builder.elementAnnotations.toTypedArray()

    val elementOptional: BooleanArray = builder.elementOptionality.toBooleanArray()

    /**
     * Maps each name to its position. For example, ["id", "name"] gives id→0 and name→1, and "age"
     * then yields -3. With duplicate names, `toMap` keeps the last index.
     */
    val elementIndices = elementNameArray.withIndex().map { it.value to it.index }.toMap()

    // -3 marks a name that is not an element of this descriptor
    override fun getElementIndex(name: String): Int = elementIndices[name] ?: -3

    /**
     * The index-based getters expect 0 until `elementsCount`. Any index outside the arrays throws
     * ArrayIndexOutOfBoundsException.
     */
    override fun getElementName(index: Int): String = elementNameArray[index]

    override fun getElementAnnotations(index: Int): List<Annotation> = elementAnnotations[index]

    override fun getElementDescriptor(index: Int): SerialDescriptor = elementDescriptors[index]

    override fun isElementOptional(index: Int): Boolean = elementOptional[index]

    override val isNullable: Boolean
        get() = false

    override val isInline: Boolean
        get() = false

    // Compares name, type parameters and the name and kind of every element
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClassSerialDescriptor || serialName != other.serialName) return false
        if (!other.typeParameterDescriptors.contentEquals(typeParameterDescriptors)) return false
        if (elementsCount != other.elementsCount) return false
        // Element names, annotations and optional flags are not compared. Two descriptors whose
        // elements differ only in name are therefore equal.
        for (index in 0 until elementsCount) {
            if (getElementDescriptor(index).serialName != other.getElementDescriptor(index).serialName) return false
            if (getElementDescriptor(index).kind != other.getElementDescriptor(index).kind) return false
        }
        return true
    }

    /**
     * `lazy` uses synchronized initialisation by default, so `hashCodeImpl` runs at most once per
     * instance.
     */
    val hashCodeDelegate = lazy { hashCodeImpl() }

    override fun hashCode(): Int = hashCodeDelegate.value

    override fun toString(): String {
        // Example output: "User(id: kotlin.Int, name: kotlin.String)". With no elements it prints
        // "User()".
        return (0 until elementsCount).joinToString(", ", "$serialName(", ")") { i: Int -> getElementName(i) + ": " + getElementDescriptor(i).serialName }
    }
}
