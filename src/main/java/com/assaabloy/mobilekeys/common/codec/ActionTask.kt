/*
 * Runs a no-argument action in AsyncTask's background step; the task's result is always null.
 */
package com.assaabloy.mobilekeys.common.codec

import android.os.AsyncTask

internal class ActionTask(private val action:() -> Unit):AsyncTask<Unit, Unit, Any?>() {
    override fun doInBackground(vararg params      : Unit) : Any? {
        action()
        return null
    }
}
