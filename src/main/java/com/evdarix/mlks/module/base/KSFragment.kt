/*
 * Fragment base giving access to the host as a KSRootActivity: rootActivity throws when detached
 * or hosted elsewhere, and mRootActivity gives null instead.
 */
package com.evdarix.mlks.module.base

import android.content.Context

import androidx.fragment.app.Fragment

import com.evdarix.mlks.core.KSRootActivity

open class KSFragment : Fragment() {

    val rootActivity: KSRootActivity get() = requireActivity() as KSRootActivity

    val mRootActivity: KSRootActivity? get() = activity as? KSRootActivity

    /** The action bar title while this fragment is shown; null keeps the menu's title. */
    open fun getTitle(ctx: Context): String? = null
}
