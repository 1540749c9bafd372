package support

/** A descriptor that keeps the set of its element names. */
interface ElementNamesHolder {
    val elementNames: Set<String>
}
