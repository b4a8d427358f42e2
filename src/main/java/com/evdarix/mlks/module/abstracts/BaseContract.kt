/*
 * Marker View and Navigation contracts, and a Presenter that is told once its view exists.
 */
package com.evdarix.mlks.module.abstracts

interface BaseContract {

    interface View

    interface Navigation

    interface Presenter {
        fun onViewCreated()
    }
}
