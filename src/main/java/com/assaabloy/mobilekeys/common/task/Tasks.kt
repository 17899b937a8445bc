package com.assaabloy.mobilekeys.common.task

import android.os.AsyncTask

public class Tasks {
    internal class BackgroundCallTask(private val action:() -> Any, private val onSuccess:(Any) -> Unit, private val onError:(Throwable) -> Unit):AsyncTask<Unit, Unit, Any?>() {
        private lateinit var error:Throwable
        private fun runAction(vararg params      : Unit) : Any? {
            var result:Any?
            try {
                // Run the lambda in background and return the result.
                result = action.invoke()
            } catch (t:Throwable) {
                // Save the error for later, when it's executed in the UI thread.
                error = t
                result = null
            }
            return result
        }

        override fun doInBackground(vararg params      : Unit) : Any? {
            // Run the action in background
            return runAction(*params)
        }

        override fun onPostExecute(result:Any?) {
            // This is run in UI thread
            val success = result
            // If there was no result - there was an error
            if (success != null) {
                onSuccess(success)
            } else {
                onError(error)
            }
        }
    }
}
