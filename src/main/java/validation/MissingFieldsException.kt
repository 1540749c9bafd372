package validation

// Carries the names of the fields that were missing
class MissingFieldsException(val missingFields: ArrayList<String>, message: String?, cause: MissingFieldsException?): ValidationException(message, cause)
