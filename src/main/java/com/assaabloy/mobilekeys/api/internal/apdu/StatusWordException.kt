package com.assaabloy.mobilekeys.api.internal.apdu

import com.assaabloy.seos.access.apdu.StatusWord

/**
 * A reader's APDU could not reach the credential applet; the status word is the answer the reader gets.
 */
class StatusWordException(message: String, cause: Throwable?, val statusWord: StatusWord) : RuntimeException(message, cause) {

    constructor(message: String, statusWord: StatusWord) : this(message, null, statusWord)
}
