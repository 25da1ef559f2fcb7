package com.renlavan.batchmanager.fragments

/**
 * Base Interface for view (Fragments )
 *
 * This is used to implement the View
 */
interface BaseView<T> {

    /**
     * Sets Presenter.
     *
     * @param presenter the presenter
     */
    fun setPresenter(presenter: T)


    /**
     * @return true if the fragment/activity is active and visible.
     */
    fun isActive(): Boolean
}
