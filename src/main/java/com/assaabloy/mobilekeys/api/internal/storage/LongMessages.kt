package com.assaabloy.mobilekeys.api.internal.storage

/**
 * Log texts of the secure element session.
 */
internal object LongMessages {
    const val L1631 = "Secure element session is not open"
    const val L1632 = "Closing secure element session"
    const val L1633 = "Opening secure element session"
    const val L1634 = "Selecting applet, logical channel: {}"
    const val L1635 = "Select of an unknown applet"
    const val L1636 = "Secure element session already closed"
    const val L1637 = "Software secure element"
    const val L1638 = "Seos applet already selected"
    const val L1639 = "Secure element session already open"
    const val L1640 = "Command: {}"
    const val L1641 = "Command APDU: {}"
    const val L1642 = "Result: {}"
    const val L1643 = "Result APDU: {}"
}
