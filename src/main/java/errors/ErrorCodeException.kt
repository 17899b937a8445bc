package errors

/**
 * A failure of the JustIN Mobile BLE unlocking, carried as its numeric code
 * (400 unexpected, 401 already running, 402 invalid key, 403 no Bluetooth, 404 permissions,
 * 405 Bluetooth off, 406 disconnected, 407 not connected, 409 no services, 410 timeout,
 * 412 unsupported version, 413 protocol error, 416 scan failed, 500-507 service and permissions).
 */
class ErrorCodeException(val code: Int) : RuntimeException("JustIN Mobile error $code")
