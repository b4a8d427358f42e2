/*
 * Converts the KSMenuConfiguration bottom and drawer lists into HomeMenuItemModel lists sorted by
 * index, and finds the home and news items, searching bottom entries before drawer ones;
 * getHomeItem throws NoSuchElementException when no entry is selectable.
 */
package com.evdarix.mlks.module.home.interactors

import com.evdarix.mlks.config.menu.KSMenuConfiguration
import com.evdarix.mlks.config.menu.KSMenuItem
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.module.home.models.HomeMenuItemModel

class HomeMenuInteractor(private val menuConfiguration: KSMenuConfiguration) {

    fun getBottomMenu() = toModels(menuConfiguration.mBottomMenu)

    fun getDrawerMenu() = toModels(menuConfiguration.mDrawerMenu)

    /** The first selectable bottom item, else the first selectable drawer item. */
    fun getHomeItem(bottomMenu: List<HomeMenuItemModel>, drawerMenu: List<HomeMenuItemModel>) =
        (bottomMenu + drawerMenu).first { it.isSelectable() && it.type != KSMenuTypeItem.SEPARATOR }

    /**
     * Returns null when neither menu has a NEWS entry.
     */
    fun getNewsItem(bottomMenu: List<HomeMenuItemModel>, drawerMenu: List<HomeMenuItemModel>) =
        (bottomMenu + drawerMenu).firstOrNull { it.type == KSMenuTypeItem.NEWS }

    /**
     * sortedBy is stable, so entries with an equal index keep their configuration order; a missing
     * title or icon takes the configuration's default for that item.
     */
    private fun toModels(menu: List<KSMenuItem>) = menu.sortedBy { it.index }.map {
        HomeMenuItemModel(
            type = it.type,
            extra = it.extra,
            titleResId = it.titleResId ?: menuConfiguration.getDefaultTitle(it),
            iconResId = it.iconResId ?: menuConfiguration.getDefaultIcon(it),
            selectable = it.isSelectable
        )
    }
}
