/*
 * Holds the app-wide state that KSRootActivity reaches by casting the application: a replaceable
 * configuration, plus a Dependencies and a KCContext that are each created on first access and
 * then reused.
 */
package com.evdarix.mlks.core

import android.app.Application
import android.content.Context

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.mlks.config.KSConfiguration

class KSApplication : Application() {

    class Dependencies(context: Context) {
        val preferencesManager = PreferencesManager(context)
    }

    var configuration = KSConfiguration()
    val dependencies by lazy { Dependencies(this) }
    val kcContext by lazy { KCContext(this) }
}
