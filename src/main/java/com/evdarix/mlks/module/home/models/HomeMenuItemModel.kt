/*
 * One menu entry for HomeActivity; data-class equality over all fields is what indexOf in
 * showDestination matches on.
 */
package com.evdarix.mlks.module.home.models

import com.evdarix.mlks.config.menu.KSMenuTypeItem

data class HomeMenuItemModel(
    val type: KSMenuTypeItem,
    val extra: String?,
    val titleResId: Int,
    val iconResId: Int,
    private val selectable: Boolean
) {
    fun isSelectable() = selectable
}
