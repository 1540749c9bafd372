package serialization

import kotlinx.serialization.descriptors.SerialDescriptor

/** Hash of the serial name and of every element's name and kind, matching equals. */
fun ClassSerialDescriptor.hashCodeImpl(): Int {
    var result = serialName.hashCode()
    result = 31 * result + typeParameterDescriptors.contentHashCode()
    for (index in 0 until elementsCount) {
        val element: SerialDescriptor = getElementDescriptor(index)
        result = 31 * result + element.serialName.hashCode()
        result = 31 * result + element.kind.hashCode()
    }
    return result
}
