package com.assaabloy.mobilekeys.api.ble.timer

/** The link's timers; a session that lets one of them expire ends timed out. */
enum class LinkPacket(val label: String) {
    /** The reader's next command after the phone answered. */
    TIMER_A("response"),
    /** The next frame of a message whose first frames came. */
    TIMER_B("fragment"),
    /** The reader's first command once the link is open. */
    TIMER_D("first command"),
    /** The whole session, from the open link to EOT. */
    TIMER_E("session")
}
