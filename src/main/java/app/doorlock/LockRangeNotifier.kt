package app.doorlock

import com.assaabloy.mobilekeys.api.ble.OpeningTrigger

/** The closest-lock trigger: tells its listener when a lock comes into range (true) and when none is left (false). */
class LockRangeNotifier(private val listener: (Boolean) -> Unit) : OpeningTrigger() {

    override fun onReadersInRange() = listener(true)

    override fun onNoReadersInRange() = listener(false)
}
