package app.ble

import ua.ErrorCodeException

abstract class AbstractStackLayer : BaseStackLayer() {
    lateinit var callback: ErrorCodeException

    companion object AbstractStackLayerCompanion
}
