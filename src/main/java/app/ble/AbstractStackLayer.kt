/*
 * Abstract BaseStackLayer subclass that carries a late-initialized ErrorCodeException named
 * callback.
 */
package app.ble

import errors.ErrorCodeException

abstract class AbstractStackLayer : BaseStackLayer() {
    lateinit var callback: ErrorCodeException

    companion object AbstractStackLayerCompanion
}
