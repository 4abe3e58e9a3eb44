// Stand-in for the OneSignal push SDK: there is no push service here, so it registers nothing
// and no notification ever arrives.
package com.onesignal

import android.content.Context

object OneSignal {

    enum class LOG_LEVEL { NONE, VERBOSE }

    fun setLogLevel(logCatLevel: LOG_LEVEL, visualLevel: LOG_LEVEL) {}

    fun initWithContext(context: Context) {}

    fun setAppId(appId: String) {}
}
