package app.ble

class ProtocolException(s: String): RuntimeException(s) //Not checked
