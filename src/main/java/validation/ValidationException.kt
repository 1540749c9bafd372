package validation

/** A value that failed validation. */
open class ValidationException(message: String?, cause: Throwable?) : IllegalArgumentException(message, cause)
