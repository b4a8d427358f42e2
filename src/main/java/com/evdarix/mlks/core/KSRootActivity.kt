/*
 * Exposes KSApplication's configuration and KCContext to subclasses, re-read on each access; the
 * cast throws unless the application is a KSApplication.
 */
package com.evdarix.mlks.core

import androidx.appcompat.app.AppCompatActivity

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.mlks.config.KSConfiguration

open class KSRootActivity : AppCompatActivity() {

    val appConfiguration: KSConfiguration get() = (application as KSApplication).configuration

    val kcContext: KCContext get() = (application as KSApplication).kcContext
}
