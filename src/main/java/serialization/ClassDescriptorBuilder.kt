package serialization

import kotlinx.serialization.descriptors.SerialDescriptor

/** Collects the elements of a class descriptor in declaration order. */
class ClassDescriptorBuilder(val serialName: String) {
    val elementNames = ArrayList<String>()
    val elementDescriptors = ArrayList<SerialDescriptor>()
    val elementAnnotations = ArrayList<List<Annotation>>()
    val elementOptionality = ArrayList<Boolean>()

    /** Adds an element; a name given twice is refused. */
    fun element(name: String, descriptor: SerialDescriptor, annotations: List<Annotation> = emptyList(), isOptional: Boolean = false) {
        require(name !in elementNames) { "Element with name '$name' is already registered in $serialName" }
        elementNames += name
        elementDescriptors += descriptor
        elementAnnotations += annotations
        elementOptionality += isOptional
    }
}
