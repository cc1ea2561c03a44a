// Stand-in for the Bugfender remote logging SDK, which the registry does not serve in the form the
// app calls. It sends nothing anywhere: each message goes to android.util.Log under its tag.
package com.bugfender.sdk

import android.app.Application
import android.content.Context
import android.util.Log

object Bugfender {
    fun init(context: Context, appKey: String, printToLogcat: Boolean, enableDefaultReason: Boolean) {
        Log.i("Bugfender", "stand-in initialised, no remote logging")
    }

    /**
     * Does nothing here; the real SDK starts reporting uncaught crashes to its service.
     */
    fun enableCrashReporting() {}

    fun enableUIEventLogging(application: Application) {}

    fun d(tag: String, text: String) { Log.d(tag, text) }

    fun i(tag: String, text: String) { Log.i(tag, text) }

    fun w(tag: String, text: String) { Log.w(tag, text) }

    fun e(tag: String, text: String) { Log.e(tag, text) }
}
