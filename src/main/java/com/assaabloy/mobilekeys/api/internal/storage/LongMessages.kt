package com.assaabloy.mobilekeys.api.internal.storage

/**
 * Log texts of the secure element session.
 */
internal object LongMessages {
    const val SESSION_NOT_OPEN = "Secure element session is not open"
    const val CLOSING_SESSION = "Closing secure element session"
    const val OPENING_SESSION = "Opening secure element session"
    const val SELECTING_APPLET = "Selecting applet, logical channel: {}"
    const val UNKNOWN_APPLET = "Select of an unknown applet"
    const val SESSION_ALREADY_CLOSED = "Secure element session already closed"
    const val SESSION_NAME = "Software secure element"
    const val APPLET_ALREADY_SELECTED = "Seos applet already selected"
    const val SESSION_ALREADY_OPEN = "Secure element session already open"
    const val COMMAND = "Command: {}"
    const val COMMAND_APDU = "Command APDU: {}"
    const val RESULT = "Result: {}"
    const val RESULT_APDU = "Result APDU: {}"
}
