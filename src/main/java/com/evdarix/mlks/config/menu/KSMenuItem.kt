/*
 * Mutable menu entry; a null titleResId or iconResId makes hasTitle or hasIcon return false, while
 * -1 still counts as present.
 */
package com.evdarix.mlks.config.menu

data class KSMenuItem(
        val type: KSMenuTypeItem,
        var index: Int,
        var extra: String? = null,
        var titleResId: Int? = null,
        var iconResId: Int? = null,
        var isSelectable: Boolean = true
) {
    fun hasIcon() = iconResId != null

    fun hasTitle() = titleResId != null
}
