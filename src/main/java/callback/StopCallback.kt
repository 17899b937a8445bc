package callback

// Called once a controller has stopped
typealias StopCallback = () -> Unit
