// Stand-in for ML Kit's MlKitException: a message and an error code.
package errors

class DetectorException(message: String, val code: Int) : Exception(message)
