package app.ble

class SspException(message: String) : RuntimeException(message)

class ProtocolLayerException(message: String) : RuntimeException(message)

class InvalidEventException(message: String) : RuntimeException(message)
