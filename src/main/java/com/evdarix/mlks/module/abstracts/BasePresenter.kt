/*
 * Base presenter keeping its view, a TAG from the runtime class name, and disposables that
 * HomeActivity clears in onDestroy.
 */
package com.evdarix.mlks.module.abstracts

import io.reactivex.disposables.CompositeDisposable

open class BasePresenter<V : BaseContract.View>(val mView: V) : BaseContract.Presenter {

    val TAG: String = javaClass.simpleName
    val disposables = CompositeDisposable()

    override fun onViewCreated() {}
}
