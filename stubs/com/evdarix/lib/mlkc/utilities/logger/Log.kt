// Stand-in for the kiosk library's logger (com.evdarix.lib.mlkc): writes to android.util.Log.
package com.evdarix.lib.mlkc.utilities.logger

object Log {
    fun d(tag: String, message: String) = android.util.Log.d(tag, message)

    fun i(tag: String, message: String) = android.util.Log.i(tag, message)

    fun e(tag: String, message: String) = android.util.Log.e(tag, message)
}
