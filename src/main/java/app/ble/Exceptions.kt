package app.ble

class SspException(s: String) : RuntimeException(s)

class ProtocolLayerException(s: String) : RuntimeException(s)

class InvalidEventException(s: String) : RuntimeException(s)
