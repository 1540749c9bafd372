package serialization

import kotlin.jvm.internal.Lambda

// Builder action that adds nothing
object UnitLambda : Lambda<Unit>(1), (ClassDescriptorBuilder) -> Unit {
   /**
    * Does nothing; arity 1 matches the single builder argument.
    */
   override fun invoke(value: ClassDescriptorBuilder) {
    }
}
