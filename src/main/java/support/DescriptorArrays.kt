package support

import kotlinx.serialization.descriptors.SerialDescriptor

object DescriptorArrays {
    /** The list's descriptors as an array; an empty list gives an empty array. */
    fun toDescriptorArray(list: List<SerialDescriptor>?): Array<SerialDescriptor> =
        list?.toTypedArray() ?: emptyArray()
}
