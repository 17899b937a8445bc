package app.ble

/**
 * Extends RuntimeException, so callers are never forced to catch it.
 */
class ProtocolException(message: String): RuntimeException(message) //Not checked
